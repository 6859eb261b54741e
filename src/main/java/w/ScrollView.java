/*
 * Extends the vertical ScrollView to forward every scroll change to one optional listener and to
 * answer visibility questions about descendants. The visible area and a child's bounds are both in
 * the scroll content's coordinates. The area is the view's size offset by its scroll position; the
 * child's rectangle is built by walking up through its parents.
 */
package w;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/** ScrollView that reports its scrolling and tells how much of a child view is on screen. */
public class ScrollView extends android.widget.ScrollView {

    public interface OnScrollViewListener {
        void onScrollChanged(ScrollView who, int scrollX, int scrollY, int oldScrollX, int oldScrollY);
    }

    private OnScrollViewListener onScrollViewListener;

    public ScrollView(Context context) {
        super(context);
    }

    public ScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnScrollViewListener(OnScrollViewListener listener) {
        this.onScrollViewListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The listener hears the change after the superclass has handled it, with this view and
        // the new and old positions.
        if (onScrollViewListener != null) {
            onScrollViewListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }

    /** True when some of the view shows in the scrolled area. */
    public boolean isPartiallyVisible(View view) {
        Rect bounds = visibleArea();
        // Hidden or zero-height views count as not visible. Rect.intersects needs real overlap, so
        // a view that only touches the edge of the visible area does not count.
        return view.getVisibility() == VISIBLE && view.getHeight() > 0
                && Rect.intersects(bounds, boundsInContent(view));
    }

    /** True when all of the view shows in the scrolled area. */
    public boolean isFullyVisible(View view) {
        // For example, scrollY 450 with height 400 gives an area of 450..850, so a child spanning
        // 500..600 is contained and counts as fully visible.
        return view.getVisibility() == VISIBLE && view.getHeight() > 0 && visibleArea().contains(boundsInContent(view));
    }

    /** True when the view's bottom edge shows in the scrolled area. */
    public boolean isBottomVisible(View view) {
        // Unlike the other two checks, this one does not look at the view's visibility flag; it
        // only rejects views of zero height.
        if (view.getHeight() == 0) {
            return false;
        }
        Rect bounds = boundsInContent(view);
        Rect area = visibleArea();
        // Both edges are inclusive, so a bottom exactly at the area's top or bottom still counts.
        return bounds.bottom >= area.top && bounds.bottom <= area.bottom;
    }

    private Rect visibleArea() {
        return new Rect(getScrollX(), getScrollY(), getScrollX() + getWidth(), getScrollY() + getHeight());
    }

    /** The view's bounds in this scroll view's content coordinates. */
    private Rect boundsInContent(View view) {
        Rect rect = new Rect(0, 0, view.getWidth(), view.getHeight());
        View current = view;
        // Each step adds the view's offset in its parent and subtracts the scroll of parents in
        // between, but never this view's scroll, because visibleArea already includes it. For a
        // view outside this scroll view, the walk runs to the root and the result is in the root's
        // coordinates.
        while (current != null && current != this) {
            rect.offset(current.getLeft(), current.getTop());
            Object parent = current.getParent();
            if (parent instanceof View && parent != this) {
                rect.offset(-((View) parent).getScrollX(), -((View) parent).getScrollY());
            }
            current = parent instanceof View ? (View) parent : null;
        }
        return rect;
    }
}

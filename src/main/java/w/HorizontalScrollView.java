/*
 * Subclass of the platform HorizontalScrollView that forwards each scroll change to one listener,
 * passing only the new and old horizontal offsets.
 */
package w;

import android.content.Context;
import android.util.AttributeSet;

/** HorizontalScrollView that reports when its scroll position changes. */
public class HorizontalScrollView extends android.widget.HorizontalScrollView {

    public interface OnScrollChangedListener {
        void onScrollChanged(HorizontalScrollView who, int scrollX, int oldScrollX);
    }

    private OnScrollChangedListener onScrollChangedListener;

    public HorizontalScrollView(Context context) {
        super(context);
    }

    public HorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        this.onScrollChangedListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Called after super has processed the change; the vertical offsets t and oldt are not
        // passed on.
        if (onScrollChangedListener != null) {
            onScrollChangedListener.onScrollChanged(this, l, oldl);
        }
    }
}

/*
 * Horizontal strip that asks the adapter for one child per position and adds it to an inner
 * LinearLayout, with no view recycling. It listens to the adapter: every change or invalidation
 * removes all children, builds them again and reapplies the selection. For a FileObj adapter that
 * selection is taken from the adapter, so the checked item survives notifyDataSetChanged. Clicks
 * go to one listener with the item's position, while setSelection and selectItem only change the
 * checked state and scrolling and never call that listener.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * Horizontal item strip of the live panels (colors, patterns): one view per adapter position,
 * rebuilt when the adapter's data change, with one selected (checked) item.
 */
public class LiveItemListView extends HorizontalScrollView {

    public interface OnItemClickListener {
        void onItemClick(LiveItemListView list, View itemView, int position);
    }

    private final LinearLayout strip;
    private BaseAdapter adapter;
    private OnItemClickListener listener;
    private int selectedPosition = -1;
    /**
     * Registered only on the current adapter; setAdapter moves it, so a replaced adapter no longer
     * rebuilds this strip.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuild();
        }

        @Override
        public void onInvalidated() {
            rebuild();
        }
    };

    public LiveItemListView(Context context) {
        this(context, null);
    }

    public LiveItemListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        strip = new LinearLayout(context);
        strip.setOrientation(LinearLayout.HORIZONTAL);
        // The inner strip is the scroll view's single child, since HorizontalScrollView takes one
        // direct child.
        addView(strip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setAdapter(BaseAdapter adapter) {
        // Unregister first so the old adapter's changes stop reaching this view.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        // Rebuilds even for a null adapter, which leaves the strip empty.
        rebuild();
    }

    public BaseAdapter getAdapter() {
        return adapter;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public int getItemCount() {
        return strip.getChildCount();
    }

    public View getItemView(int position) {
        // Positions outside the strip, including -1, give null.
        return position >= 0 && position < strip.getChildCount() ? strip.getChildAt(position) : null;
    }

    /** Marks the item selected without telling the listener. */
    public void setSelection(int position) {
        // Any int is stored; a position outside the strip just unchecks every child.
        selectedPosition = position;
        for (int i = 0; i < strip.getChildCount(); i++) {
            View child = strip.getChildAt(i);
            boolean selected = i == position;
            // Checkable children get the checked state, others the View selected state.
            if (child instanceof Checkable) {
                ((Checkable) child).setChecked(selected);
            } else {
                child.setSelected(selected);
            }
            // Unselected items are made clickable; the selected item's clickable flag is left as
            // it was.
            if (!selected) {
                child.setClickable(true);
            }
        }
    }

    /** Marks the item selected and, if asked, scrolls it into view; the listener is not told. */
    public void selectItem(int position, boolean scrollTo) {
        setSelection(position);
        if (scrollTo) {
            scrollToItem(position);
        }
    }

    public void scrollToItem(int position) {
        scrollToItem(position, false);
    }

    /** Scrolls so that the item is centred, where the strip allows. */
    public void scrollToItem(int position, boolean smooth) {
        View child = getItemView(position);
        if (child == null) {
            return;
        }
        // Centers the item: with left 300, width 100 and a view 400 wide, x = 300 + 50 - 200 =
        // 150. A negative result is clamped to 0, and HorizontalScrollView itself limits the right
        // end.
        int x = Math.max(0, child.getLeft() + child.getWidth() / 2 - getWidth() / 2);
        if (smooth) {
            smoothScrollTo(x, 0);
        } else {
            scrollTo(x, 0);
        }
    }

    private void rebuild() {
        strip.removeAllViews();
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each click lambda captures its own position.
            final int position = i;
            // No convertView is passed, so every rebuild gets fresh views from the adapter.
            final View child = adapter.getView(i, null, strip);
            child.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onItemClick(LiveItemListView.this, v, position);
                }
            });
            strip.addView(child);
        }
        // A FileObj adapter's own selection wins; other adapters keep the strip's last
        // setSelection value.
        setSelection(adapter instanceof FileObj ? ((FileObj) adapter).getSelectedPosition() : selectedPosition);
    }
}


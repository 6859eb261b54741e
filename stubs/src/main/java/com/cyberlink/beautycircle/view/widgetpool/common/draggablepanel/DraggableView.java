// Replaces the BeautyCircle draggable panel: a layout whose top view can be maximised or minimised.
package com.cyberlink.beautycircle.view.widgetpool.common.draggablepanel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class DraggableView extends FrameLayout {
    private boolean topViewResize;
    private int topViewHeight;
    private int topViewMarginBottom;
    private boolean minimized;

    public DraggableView(Context context) {
        super(context);
    }

    public DraggableView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTopViewResize(boolean resize) {
        topViewResize = resize;
    }

    public void setTopViewHeight(int height) {
        topViewHeight = height;
    }

    public void setTopViewMarginBottom(int margin) {
        topViewMarginBottom = margin;
    }

    public boolean isMinimized() {
        return minimized;
    }

    public void maximize() {
        minimized = false;
        applyTopView(topViewHeight, 0);
    }

    public void minimize() {
        minimized = true;
        applyTopView(topViewHeight, topViewMarginBottom);
    }

    private void applyTopView(int height, int marginBottom) {
        if (getChildCount() == 0 || !topViewResize) {
            return;
        }
        View top = getChildAt(0);
        ViewGroup.LayoutParams params = top.getLayoutParams();
        if (params != null && height > 0) {
            params.height = height;
            if (params instanceof MarginLayoutParams) {
                ((MarginLayoutParams) params).bottomMargin = marginBottom;
            }
            top.setLayoutParams(params);
        }
    }
}

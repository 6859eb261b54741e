// Replaces the BeautyCircle widget: a RelativeLayout that reports when its pressed state changes.
package com.cyberlink.beautycircle.view.widgetpool.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ObservableRelativeLayout extends RelativeLayout {
    public interface OnPressStateChangeListener {
        void onPressStateChanged(ObservableRelativeLayout sender, boolean isPressed);
    }

    private OnPressStateChangeListener pressListener;

    public ObservableRelativeLayout(Context context) {
        super(context);
    }

    public ObservableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPressStateChangeListener(OnPressStateChangeListener listener) {
        pressListener = listener;
    }

    @Override
    public void setPressed(boolean pressed) {
        boolean changed = pressed != isPressed();
        super.setPressed(pressed);
        if (changed && pressListener != null) {
            pressListener.onPressStateChanged(this, pressed);
        }
    }
}

// Replaces the BeautyCircle launcher camera view: a frame that follows a reference view and forwards touches to it.
package com.cyberlink.beautycircle.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class LauncherCameraView extends FrameLayout {
    private View touchReferenceView;
    private View dragLayout;
    private View infoView;

    public LauncherCameraView(Context context) {
        super(context);
    }

    public LauncherCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void attach(View touchReferenceView, View dragLayout, View infoView) {
        this.touchReferenceView = touchReferenceView;
        this.dragLayout = dragLayout;
        this.infoView = infoView;
    }

    public void setTouchReferenceView(View view) {
        touchReferenceView = view;
    }

    public View getTouchReferenceView() {
        return touchReferenceView;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (touchReferenceView != null && touchReferenceView != this) {
            return touchReferenceView.dispatchTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }
}

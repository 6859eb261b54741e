// Stand-in for the camera device helpers of the live-makeup engine; plain Java.
package com.pf.makeupcam.camera;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

/** The focus ring over the preview: a plain view that remembers where focus was shown. */
public class FocusAreaView extends View {
    private PointF focusPoint;
    private boolean started;

    public FocusAreaView(Context context) {
        super(context);
    }

    public FocusAreaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onStart() {
        started = true;
    }

    public void onStop() {
        started = false;
        focusPoint = null;
    }

    public boolean isStarted() {
        return started;
    }

    public void showFocusAt(PointF point) {
        focusPoint = point;
        invalidate();
    }

    public PointF getFocusPoint() {
        return focusPoint;
    }
}

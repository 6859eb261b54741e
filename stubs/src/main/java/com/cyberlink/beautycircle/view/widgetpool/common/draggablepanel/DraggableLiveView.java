// Replaces the BeautyCircle draggable live view: a DraggableView whose content can be moved back.
package com.cyberlink.beautycircle.view.widgetpool.common.draggablepanel;

import android.content.Context;
import android.util.AttributeSet;

public class DraggableLiveView extends DraggableView {
    public DraggableLiveView(Context context) {
        super(context);
    }

    public DraggableLiveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Puts the content back where it started. */
    public void resetPosition() {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setTranslationX(0f);
            getChildAt(i).setTranslationY(0f);
        }
    }
}

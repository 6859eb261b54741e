// Stand-in for the camera device view library: a plain view with no camera device behind it.
package com.pf.cameraview;

import android.content.Context;
import android.util.AttributeSet;

public class TextureViewCamera extends BaseCamera {
    public TextureViewCamera(Context context) {
        super(context);
    }

    public TextureViewCamera(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

/*
 * Holds a before and an after bitmap and a flag choosing between them. Every setter and show call
 * goes through refresh, which puts the chosen bitmap in the view. Setting an image therefore
 * changes the screen only when that image is the one showing.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The skin care result image: shows the analysed ("after") image, and the "before" image while
 * the user holds the compare button.
 */
public class SkinCareCompareView extends ImageView {

    private Bitmap beforeImage;
    private Bitmap afterImage;
    private boolean showingBefore;

    public SkinCareCompareView(Context context) {
        super(context);
    }

    public SkinCareCompareView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SkinCareCompareView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setBeforeImage(Bitmap image) {
        beforeImage = image;
        refresh();
    }

    public void setAfterImage(Bitmap image) {
        afterImage = image;
        refresh();
    }

    /** Back to the "after" image, before new images are set. */
    public void reset() {
        // Has the same effect as showAfter.
        showingBefore = false;
        refresh();
    }

    public void showBefore() {
        showingBefore = true;
        refresh();
    }

    public void showAfter() {
        showingBefore = false;
        refresh();
    }

    public boolean isShowingBefore() {
        return showingBefore;
    }

    /** Lets go of both images. */
    public void clear() {
        beforeImage = null;
        afterImage = null;
        showingBefore = false;
        // Clears the view directly; refresh would show the now-null after image anyway.
        setImageDrawable(null);
    }

    private void refresh() {
        // A null chosen image leaves the view empty.
        setImageBitmap(showingBefore ? beforeImage : afterImage);
    }
}

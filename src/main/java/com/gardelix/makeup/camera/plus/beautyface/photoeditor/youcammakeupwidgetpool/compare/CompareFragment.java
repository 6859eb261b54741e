/*
 * Keeps one bitmap and shows it in an ImageView that onCreateView builds, scaled to fit inside the
 * view without cropping. setBitmap may come before or after the view exists: the field is what a
 * new view starts from, and a live view is updated at once. onDestroyView drops only the view, so
 * the bitmap returns when the view is built again.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.compare;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/** Shows a comparison image (the look before the colour picker's change) over the photo. */
public class CompareFragment extends Fragment {
    private ImageView imageView;
    private Bitmap bitmap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        imageView = new ImageView(inflater.getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The bitmap may still be null here, which leaves the view empty until setBitmap is
        // called.
        imageView.setImageBitmap(bitmap);
        return imageView;
    }

    @Override
    public void onDestroyView() {
        // After this, setBitmap only stores the bitmap, so a destroyed view is never touched.
        imageView = null;
        super.onDestroyView();
    }

    /** The bitmap stays owned by the caller, which recycles it after {@link #clear()}. */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        // imageView is null before onCreateView and after onDestroyView; in both cases the stored
        // field alone carries the bitmap.
        if (imageView != null) {
            imageView.setImageBitmap(bitmap);
        }
    }

    public void clear() {
        // Passing null makes a live view let go of the bitmap, since drawing a recycled bitmap
        // throws.
        setBitmap(null);
    }
}

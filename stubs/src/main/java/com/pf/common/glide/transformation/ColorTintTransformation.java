// Replaces the maker's common library (com.pf.common.glide.transformation.ColorTintTransformation): draws the image at a given opacity.
package com.pf.common.glide.transformation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.Charset;
import java.security.MessageDigest;

public final class ColorTintTransformation extends BitmapTransformation {

    private final double strength;

    /** @param strength opacity of the image, 0 to 1 */
    public ColorTintTransformation(double strength) {
        this.strength = Math.max(0, Math.min(1, strength));
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        Bitmap result = pool.get(toTransform.getWidth(), toTransform.getHeight(), Bitmap.Config.ARGB_8888);
        result.eraseColor(0);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setAlpha((int) Math.round(strength * 255));
        new Canvas(result).drawBitmap(toTransform, 0, 0, paint);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ColorTintTransformation && ((ColorTintTransformation) o).strength == strength;
    }

    @Override
    public int hashCode() {
        return Double.valueOf(strength).hashCode();
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(("ColorTintTransformation" + strength).getBytes(Charset.forName("UTF-8")));
    }
}

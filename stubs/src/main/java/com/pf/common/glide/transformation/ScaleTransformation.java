// Replaces the maker's common library (com.pf.common.glide.transformation.ScaleTransformation): shrinks the image inside its frame.
package com.pf.common.glide.transformation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.support.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.Charset;
import java.security.MessageDigest;

public final class ScaleTransformation extends BitmapTransformation {

    private final double scale;

    /** @param scale size of the image relative to the frame, e.g. 0.75; it stays centred */
    public ScaleTransformation(double scale) {
        this.scale = scale;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        int width = toTransform.getWidth();
        int height = toTransform.getHeight();
        Bitmap result = pool.get(width, height, Bitmap.Config.ARGB_8888);
        result.eraseColor(0);
        Matrix matrix = new Matrix();
        matrix.setScale((float) scale, (float) scale, width / 2f, height / 2f);
        new Canvas(result).drawBitmap(toTransform, matrix, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ScaleTransformation && ((ScaleTransformation) o).scale == scale;
    }

    @Override
    public int hashCode() {
        return Double.valueOf(scale).hashCode();
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(("ScaleTransformation" + scale).getBytes(Charset.forName("UTF-8")));
    }
}

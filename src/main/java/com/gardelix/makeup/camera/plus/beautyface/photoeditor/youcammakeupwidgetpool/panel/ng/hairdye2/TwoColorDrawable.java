/*
 * Draws two bitmaps in the same oval: the upper bitmap fills the whole oval, and the lower one is
 * painted over it through a vertical alpha ramp. The top half therefore shows the upper bitmap and
 * the bottom half the lower one, with a soft seam between them. onBoundsChange scales both bitmaps
 * to the bounds and builds the faded lower paint, so bounds must be set before draw; until then
 * fadePaint has no shader.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.hairdye2;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import com.pf.common.utility.PaintUtils;

import w.drawable.BaseDrawable;

public final class TwoColorDrawable extends BaseDrawable
{
    /**
     * Colour 0 is fully transparent. Above 45% of the height the lower bitmap is hidden, below 55%
     * it is fully opaque, and in between it blends.
     */
    private static final int[] GRADIENT_COLORS = {0, 0xFFFFFFFF};
    private static final float[] GRADIENT_POSITIONS = {.45f, .55f};

    private final Bitmap upperBitmap;
    private final Bitmap lowerBitmap;
    private final Shader upperShader;
    private final Shader lowerShader;
    private final Paint bitmapPaint = PaintUtils.newPaint();
    private final Paint fadePaint = PaintUtils.newPaint();
    private final RectF bounds = new RectF();

    public TwoColorDrawable(final Bitmap upperBitmap, final Bitmap lowerBitmap)
    {
        this.upperBitmap = upperBitmap;
        this.lowerBitmap = lowerBitmap;
        // CLAMP repeats the edge pixels instead of tiling, though the FILL scaling in
        // onBoundsChange makes each bitmap exactly cover the bounds.
        upperShader = new BitmapShader(upperBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        lowerShader = new BitmapShader(lowerBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

        // The upper shader is applied to the bitmapPaint directly.
        // It has no fade effect, so no compose shader is required.
        bitmapPaint.setShader(upperShader);
    }

    Bitmap getUpperBitmap()
    {
        return upperBitmap;
    }

    Bitmap getLowerBitmap()
    {
        return lowerBitmap;
    }

    @Override
    protected void onBoundsChange(final Rect bounds)
    {
        super.onBoundsChange(bounds);

        final int width = bounds.width();
        final int height = bounds.height();

        final Matrix upperMatrix = new Matrix();
        // FILL stretches without keeping the aspect ratio. For example, a 200x100 bitmap in 50x50
        // bounds is scaled by 0.25 horizontally and 0.5 vertically.
        upperMatrix.setRectToRect(new RectF(0, 0, upperBitmap.getWidth(), upperBitmap.getHeight()),
                                  new RectF(0, 0, width, height),
                                  Matrix.ScaleToFit.FILL);
        upperShader.setLocalMatrix(upperMatrix);

        final Matrix lowerMatrix = new Matrix();
        lowerMatrix.setRectToRect(new RectF(0, 0, lowerBitmap.getWidth(), lowerBitmap.getHeight()),
                                  new RectF(0, 0, width, height),
                                  Matrix.ScaleToFit.FILL);
        lowerShader.setLocalMatrix(lowerMatrix);

        final Shader gradientShader =
                new LinearGradient(0, 0, 0, height, GRADIENT_COLORS, GRADIENT_POSITIONS, Shader.TileMode.CLAMP);

        // The gradient depends on the height, so it is rebuilt on every bounds change. DST_IN
        // keeps the lower bitmap's pixels weighted by the gradient's alpha.
        fadePaint.setShader(new ComposeShader(lowerShader, gradientShader, PorterDuff.Mode.DST_IN));
    }

    @Override
    public void draw(final Canvas canvas)
    {
        super.draw(canvas);

        // The bounds are copied into a reused RectF so draw allocates nothing.
        bounds.set(getBounds());
        canvas.drawOval(bounds, bitmapPaint);
        canvas.drawOval(bounds, fadePaint);
    }
}

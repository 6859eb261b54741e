/*
 * Draws one bitmap through imageMatrix, which fitImage rebuilds from the view size, the bitmap
 * size and the fit option. The matrix is refitted when the options, the bitmap or the view size
 * change. touchInfo uses the matrix's inverse to turn view coordinates into image pixels.
 * loadBuffer pulls a bitmap from ImageLoader, tells StatusManager which buffer is shown, and keeps
 * the existing matrix when the new bitmap has the same size, so subclasses that pan and zoom by
 * editing imageMatrix keep their view. FaceState is a separate holder for the faces detected on
 * the shown image.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.panzoomviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager;
import com.pf.ymk.engine.DetectedFace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Shows a buffer of the edited image, fitted into the view; {@link #imageMatrix} maps image
 * pixels to view pixels.
 */
public class ImageViewer extends View {

    public enum FitOption {
        /** The whole image is inside the view. */
        TOUCH_FROM_INSIDE,
        /** The image covers the whole view. */
        TOUCH_FROM_OUTSIDE
    }

    public static class Options {
        public FitOption fitOption = FitOption.TOUCH_FROM_INSIDE;
    }

    /** Where a touch fell: view coordinates and the matching image coordinates. */
    public static class ViewerTouchInfo {
        public float viewX;
        public float viewY;
        public float imageX;
        public float imageY;
    }

    /** The faces found on the shown image and the one being edited. */
    public static class FaceState {
        private List<DetectedFace> faces = Collections.emptyList();
        /**
         * -1 means no face is selected; setFaceIndex does not check the index against the list.
         */
        private int faceIndex = -1;

        public void setFaces(List<DetectedFace> faces) {
            // Copies the list so later changes by the caller do not show; null becomes an empty
            // list.
            this.faces = faces != null ? new ArrayList<>(faces) : Collections.<DetectedFace>emptyList();
        }

        public List<DetectedFace> getFaces() {
            return faces;
        }

        public void setFaceIndex(int faceIndex) {
            this.faceIndex = faceIndex;
        }

        public int getFaceIndex() {
            return faceIndex;
        }
    }

    public final FaceState faceState = new FaceState();

    /**
     * Protected so subclasses can post scale and translation onto the fitted matrix; any later
     * fitImage call discards those changes.
     */
    protected final Matrix imageMatrix = new Matrix();
    /**
     * FILTER_BITMAP_FLAG smooths the bitmap when the matrix scales it.
     */
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Options options = new Options();
    private Bitmap bitmap;
    /**
     * Starts at curView and is changed only by loadBuffer, not by setImageBitmap.
     */
    private ImageLoader.BufferName bufferName = ImageLoader.BufferName.curView;

    public ImageViewer(Context context) {
        super(context);
    }

    public ImageViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ImageViewer(Context context, Options options) {
        super(context);
        // Refitting here has no effect yet because a new view has no size; onSizeChanged fits
        // again once it is measured.
        setOptions(options);
    }

    public void setOptions(Options options) {
        // A null argument falls back to default options (TOUCH_FROM_INSIDE) rather than being
        // stored.
        this.options = options != null ? options : new Options();
        fitImage();
    }

    public Options getOptions() {
        return options;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public ImageLoader.BufferName getBufferName() {
        return bufferName;
    }

    /** Shows the given image, fitted into the view. */
    public void setImageBitmap(Bitmap image) {
        bitmap = image;
        // Refits unconditionally, so any pan or zoom a subclass applied is lost.
        fitImage();
        invalidate();
    }

    /** Shows the buffer of the current image; the previous pan and zoom stay unless asked. */
    public void loadBuffer(ImageLoader.BufferName name, ImageLoader.LoadOptions loadOptions) {
        bufferName = name;
        Bitmap loaded = ImageLoader.load(name);
        // Example: a 1080x1440 buffer replacing one of the same size keeps the matrix. A 1080x1920
        // buffer, or a null on either side, refits.
        boolean sizeChanged = loaded == null || bitmap == null
                || loaded.getWidth() != bitmap.getWidth() || loaded.getHeight() != bitmap.getHeight();
        bitmap = loaded;
        if (sizeChanged || (loadOptions != null && loadOptions.resetZoom)) {
            fitImage();
        }
        // Notifies only after the bitmap and matrix are set, so listeners see the new state.
        StatusManager.getInstance().notifyBufferChanged(name);
        invalidate();
    }

    /** The matrix that fits the image into the view by the fit option. */
    protected void fitImage() {
        // Resets first, so a missing bitmap or an unmeasured view leaves the identity matrix
        // rather than a stale fit.
        imageMatrix.reset();
        // Width and height are 0 before layout; onSizeChanged calls back here once they are known.
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float sx = (float) getWidth() / bitmap.getWidth();
        float sy = (float) getHeight() / bitmap.getHeight();
        // Example: a 2000x1000 image in a 1000x1000 view gives sx 0.5 and sy 1.0. The inside fit
        // takes 0.5, giving 1000x500 with 250 px bands top and bottom. The outside fit takes 1.0,
        // keeping 2000x1000 with 500 px cropped on each side.
        float scale = options.fitOption == FitOption.TOUCH_FROM_OUTSIDE ? Math.max(sx, sy) : Math.min(sx, sy);
        imageMatrix.setScale(scale, scale);
        // Centres the scaled image; a negative offset crops equally on both sides.
        imageMatrix.postTranslate((getWidth() - bitmap.getWidth() * scale) / 2f,
                (getHeight() - bitmap.getHeight() * scale) / 2f);
    }

    /** The image bounds in view coordinates. */
    public RectF getImageRect() {
        // Returns an all-zero rect when no bitmap is set.
        RectF rect = new RectF();
        if (bitmap != null) {
            rect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
            // mapRect gives the axis-aligned bounds after the matrix's scale and translation.
            imageMatrix.mapRect(rect);
        }
        return rect;
    }

    protected ViewerTouchInfo touchInfo(float x, float y) {
        ViewerTouchInfo info = new ViewerTouchInfo();
        info.viewX = x;
        info.viewY = y;
        Matrix inverse = new Matrix();
        // Example: with scale 0.5 and offset (0, 250), a touch at (500, 500) maps to image (1000,
        // 500).
        float[] point = {x, y};
        // If the matrix cannot be inverted, the image coordinates are left equal to the view
        // coordinates.
        if (imageMatrix.invert(inverse)) {
            inverse.mapPoints(point);
        }
        info.imageX = point[0];
        info.imageY = point[1];
        return info;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Refits on every size change, so any pan or zoom on the matrix is lost.
        fitImage();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Skips a recycled bitmap, which Canvas cannot draw and would throw on.
        if (bitmap != null && !bitmap.isRecycled()) {
            canvas.drawBitmap(bitmap, imageMatrix, paint);
        }
    }
}

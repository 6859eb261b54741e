/*
 * Holds a bitmap and an optional NativeImageBuffer for the same image and keeps them in step.
 * Setting one updates the other where it can, and getImageBuffer makes a buffer from the bitmap
 * when needed. A reference count starting at 1 decides when both are dropped. Every method is
 * synchronized on the instance.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.viewengine;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.cyberlink.youcammakeup.jniproxy.NativeImageBuffer;
import com.cyberlink.youcammakeup.jniproxy.UIImageOrientation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An image handed between the editor and the engine: a bitmap and, when the engine made one,
 * its native buffer. Holders count references with {@link #retain()} and {@link #release()};
 * the last release drops the image.
 */
public class EngineImageInput {

    private Bitmap bitmap;
    private NativeImageBuffer imageBuffer;
    /**
     * Starts at 1 for the creator. retain adds one and release removes one, and the image is
     * cleared when the count reaches zero.
     */
    private int references = 1;

    public EngineImageInput() {
    }

    public EngineImageInput(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public synchronized void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        // Points an existing buffer at the new bitmap so that the two stay the same image.
        if (imageBuffer != null) {
            imageBuffer.setBitmap(bitmap);
        }
    }

    public synchronized Bitmap getBitmap() {
        return bitmap;
    }

    public synchronized void setImageBuffer(NativeImageBuffer imageBuffer) {
        this.imageBuffer = imageBuffer;
        // A buffer with no bitmap leaves the current bitmap in place.
        if (imageBuffer != null && imageBuffer.getBitmap() != null) {
            this.bitmap = imageBuffer.getBitmap();
        }
    }

    /** The engine buffer of this image; one holding the bitmap is made when only a bitmap was set. */
    public synchronized NativeImageBuffer getImageBuffer() {
        if (imageBuffer == null && bitmap != null) {
            imageBuffer = new NativeImageBuffer(bitmap);
        }
        return imageBuffer;
    }

    /**
     * Takes the image (and native buffer) of another input.
     */
    public synchronized void copyFrom(EngineImageInput other) {
        if (other != null) {
            // Takes the other input's objects rather than copying pixels. Calling
            // other.getImageBuffer may first create a buffer on that input from its bitmap.
            this.bitmap = other.getBitmap();
            this.imageBuffer = other.getImageBuffer();
        }
    }

    /**
     * Draws this image into {@code target}, scaled to its size.
     */
    public synchronized boolean copyToBitmap(Bitmap target) {
        if (bitmap == null || target == null) {
            return false;
        }
        Canvas canvas = new Canvas(target);
        // Scales to the target's width and height and draws at the origin, so the target's shape
        // decides the aspect ratio.
        canvas.drawBitmap(Bitmap.createScaledBitmap(bitmap, target.getWidth(), target.getHeight(), true), 0, 0, null);
        return true;
    }

    /** Makes an empty image of the given size; bytes per pixel 4 is ARGB. */
    public synchronized void allocate(long width, long height, long bytesPerPixel) {
        // Any bytesPerPixel other than 4, such as 1 or 3, gives ALPHA_8. The long sizes are cast
        // to int. setBitmap updates any old buffer, and then a new buffer replaces it.
        setBitmap(Bitmap.createBitmap((int) width, (int) height, bytesPerPixel == 4 ? Bitmap.Config.ARGB_8888 : Bitmap.Config.ALPHA_8));
        imageBuffer = new NativeImageBuffer(bitmap);
    }

    public synchronized int getWidth() {
        return bitmap != null ? bitmap.getWidth() : 0;
    }

    public synchronized int getHeight() {
        return bitmap != null ? bitmap.getHeight() : 0;
    }

    public synchronized boolean isEmpty() {
        // Empty only when neither a bitmap nor a buffer is set.
        return bitmap == null && imageBuffer == null;
    }

    /**
     * Writes the image as JPEG; the orientation is recorded by the caller's file name or EXIF.
     */
    public synchronized boolean saveToFile(String path, UIImageOrientation orientation) {
        if (bitmap == null) {
            return false;
        }
        File file = new File(path);
        File parent = file.getParentFile();
        // Creates missing parent folders. If that fails, opening the stream throws, and the method
        // returns false.
        if (parent != null) {
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            // Writes JPEG at quality 95 and returns the result of compress.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (IOException e) {
            return false;
        }
    }

    public synchronized EngineImageInput retain() {
        references++;
        return this;
    }

    public synchronized void release() {
        // The count never goes below zero, so releases after it reaches zero do nothing. At zero,
        // both references are dropped.
        if (references > 0 && --references == 0) {
            bitmap = null;
            imageBuffer = null;
        }
    }

    public synchronized int getReferenceCount() {
        return references;
    }
}

// Stand-in for the native makeup and face engine (JNI proxy); plain Java, no native code.
package com.cyberlink.youcammakeup.jniproxy;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** An image buffer: really holds the pixels it is given and hands them back. */
public class NativeImageBuffer {
    private Bitmap bitmap;

    public NativeImageBuffer() {
    }

    public NativeImageBuffer(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** Holds a copy of the given ARGB pixels. */
    public NativeImageBuffer(int[] pixels, int width, int height) {
        this.bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    public synchronized Bitmap getBitmap() {
        return bitmap;
    }

    public synchronized void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public synchronized int[] getPixels() {
        if (bitmap == null) {
            return new int[0];
        }
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    public synchronized int getWidth() {
        return bitmap == null ? 0 : bitmap.getWidth();
    }

    public synchronized int getHeight() {
        return bitmap == null ? 0 : bitmap.getHeight();
    }

    public synchronized void release() {
        bitmap = null;
    }

    /** Writes the held image as JPEG; false when there is none or writing fails. */
    public synchronized boolean saveToFile(String path) {
        if (bitmap == null) {
            return false;
        }
        File parent = new File(path).getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (IOException e) {
            return false;
        }
    }

    /** Loads the image file into this buffer; false when it cannot be decoded. */
    public synchronized boolean loadFromFile(String path) {
        Bitmap decoded = BitmapFactory.decodeFile(path);
        if (decoded == null) {
            return false;
        }
        bitmap = decoded;
        return true;
    }

    /** Reads only the size of an image file into info; false when the file is not an image. */
    public static boolean readImageInfo(String path, NativeImageInfo info) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return false;
        }
        info.set(options.outWidth, options.outHeight, 4);
        return true;
    }
}

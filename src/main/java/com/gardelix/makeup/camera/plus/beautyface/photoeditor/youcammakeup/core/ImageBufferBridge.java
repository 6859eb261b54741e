/*
 * Gives callers a bitmap of an engine buffer that they own: the buffer's bitmap is copied into a
 * new, immutable ARGB_8888 bitmap, so later changes to the buffer don't reach it.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.core;

import android.graphics.Bitmap;
import android.support.annotation.Nullable;

import com.cyberlink.youcammakeup.jniproxy.NativeImageBuffer;

/**
 * Turns engine image buffers into bitmaps.
 */
public final class ImageBufferBridge {

    private ImageBufferBridge() {
    }

    /** A copy of the buffer's pixels, or null when there is no image or no memory for one. */
    @Nullable
    public static Bitmap toBitmap(@Nullable NativeImageBuffer buffer) {
        if (buffer == null) {
            return null;
        }
        Bitmap source = buffer.getBitmap();
        if (source == null) {
            return null;
        }
        try {
            // Running out of memory while copying a large photo becomes null, the same as a
            // missing image, so callers handle only one case.
            return source.copy(Bitmap.Config.ARGB_8888, false);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }
}

// Replaces the maker's common library (com.pf.common.utility.Bitmaps): creating, checking, converting and writing bitmaps.
package com.pf.common.utility;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class Bitmaps {

    private Bitmaps() {
    }

    public static Bitmap createBitmap(int width, int height, Bitmap.Config config) {
        return Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), config != null ? config : Bitmap.Config.ARGB_8888);
    }

    public static boolean isValid(Bitmap bitmap) {
        return bitmap != null && !bitmap.isRecycled() && bitmap.getWidth() > 0 && bitmap.getHeight() > 0;
    }

    /** The drawable drawn into a new bitmap of its intrinsic size (a BitmapDrawable's own bitmap is returned as is). */
    public static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        Bitmap bitmap = createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /** Writes bitmaps to files. */
    public enum Writer {
        /** Lossless PNG. */
        DEFAULT(Bitmap.CompressFormat.PNG, 100),
        JPEG(Bitmap.CompressFormat.JPEG, 95);

        private final Bitmap.CompressFormat format;
        private final int quality;

        Writer(Bitmap.CompressFormat format, int quality) {
            this.format = format;
            this.quality = quality;
        }

        public void write(Bitmap bitmap, File file) throws IOException {
            File parent = file.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("Can't create " + parent);
            }
            try (OutputStream out = new FileOutputStream(file)) {
                if (!bitmap.compress(format, quality, out)) {
                    throw new IOException("Can't encode bitmap to " + file);
                }
            }
        }

        public void write(Bitmap bitmap, String path) throws IOException {
            write(bitmap, new File(path));
        }
    }
}

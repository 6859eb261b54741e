// Stand-in for the native face engine's face finding; plain Java, no native code. The one face it finds is
// the middle of the photo or frame, and what it reads of the face is measured on that region's pixels.
package com.pf.ymk.engine;

import android.graphics.Bitmap;
import android.graphics.Rect;

/** The face in an image: the middle of it, with its mean colour and simple measures of its brightness. */
public final class FaceRegion {
    /** Where the face is, in image pixels. */
    public final Rect rect;
    /** The region's mean colour (opaque ARGB). */
    public final int colour;
    /** The region's mean luma (0-255), and how far its pixels' luma lies from that on average. */
    public final int luma;
    public final int spread;
    /** Mean luma of the region's left, right, upper and lower halves. */
    public final int left;
    public final int right;
    public final int upper;
    public final int lower;

    /** The middle of a width x height image: a quarter of each side in from every edge. */
    public static Rect middle(int width, int height) {
        return new Rect(width / 4, height / 4, width - width / 4, height - height / 4);
    }

    /** The face in a bitmap; null when there is none to read. */
    public static FaceRegion of(Bitmap image) {
        if (image == null) {
            return null;
        }
        int[] argb = new int[image.getWidth() * image.getHeight()];
        image.getPixels(argb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return of(argb, image.getWidth(), image.getHeight());
    }

    /** The face in ARGB pixels of a width x height image, row by row; null for an image too small to hold one. */
    public static FaceRegion of(int[] argb, int width, int height) {
        return argb == null || width < 2 || height < 2 || argb.length < width * height ? null : new FaceRegion(argb, width, middle(width, height));
    }

    private FaceRegion(int[] argb, int stride, Rect rect) {
        this.rect = rect;
        int[] lumas = new int[rect.width() * rect.height()];
        long red = 0;
        long green = 0;
        long blue = 0;
        long[] halves = new long[4];
        long[] counts = new long[4];
        int i = 0;
        for (int y = rect.top; y < rect.bottom; y++) {
            for (int x = rect.left; x < rect.right; x++) {
                int c = argb[y * stride + x];
                int r = (c >> 16) & 0xff;
                int g = (c >> 8) & 0xff;
                int b = c & 0xff;
                red += r;
                green += g;
                blue += b;
                int l = (299 * r + 587 * g + 114 * b) / 1000;
                lumas[i++] = l;
                int side = x < rect.centerX() ? 0 : 1;
                int level = y < rect.centerY() ? 2 : 3;
                halves[side] += l;
                counts[side]++;
                halves[level] += l;
                counts[level]++;
            }
        }
        int n = lumas.length;
        colour = 0xff000000 | (int) (red / n) << 16 | (int) (green / n) << 8 | (int) (blue / n);
        luma = (int) ((halves[0] + halves[1]) / n);
        long distance = 0;
        for (int l : lumas) {
            distance += Math.abs(l - luma);
        }
        spread = (int) (distance / n);
        left = (int) (halves[0] / counts[0]);
        right = (int) (halves[1] / counts[1]);
        upper = (int) (halves[2] / counts[2]);
        lower = (int) (halves[3] / counts[3]);
    }
}

/*
 * Crops a face region out of a bitmap into a new bitmap with the same pixel config. getFaceImage
 * picks a target aspect ratio of 211:211 when large and 172:211 otherwise, and asks
 * computeFaceRect for the region. It then copies that region at its own size onto a fresh canvas.
 * computeFaceRect can widen the face box, then trims or extends one side so the box matches the
 * target ratio.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.cyberlink.youcammakeup.jniproxy.UIImageOrientation;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.Log;

public class BitmapRotator {
    public static Bitmap getFaceImage(Bitmap srcImage, Rect faceRect, UIImageOrientation ori, boolean bEnlargeFaceArea, boolean isLarge) {
        Log.debug("FaceImageHelper", " getFaceImage with faceRect " + faceRect + " source width " + srcImage.getWidth() + " height " + srcImage.getHeight() + " bEnlargeFaceArea " + bEnlargeFaceArea);
        Rect resultRect;
        if (isLarge) {
            resultRect = computeFaceRect(faceRect, 211, 211, srcImage.getWidth(), srcImage.getHeight(), bEnlargeFaceArea);
        } else {
            resultRect = computeFaceRect(faceRect, 172, 211, srcImage.getWidth(), srcImage.getHeight(), bEnlargeFaceArea);
        }

        // The output has exactly the region's size, so drawBitmap copies pixels without scaling.
        int width = resultRect.right - resultRect.left;
        int height = resultRect.bottom - resultRect.top;
        RectF rectDst = new RectF(0.0F, 0.0F, (float)width, (float)height);
        Canvas canvas = new Canvas();
        Bitmap outBitmap = Bitmaps.createBitmap(width, height, srcImage.getConfig());
        canvas.setBitmap(outBitmap);
        canvas.drawBitmap(srcImage, resultRect, rectDst, new Paint());
        return outBitmap;
    }

    // Optionally enlarges the face area within the source bounds, then fits it to the target aspect ratio.
    private static Rect computeFaceRect(Rect faceRect, int targetWidth, int targetHeight, int srcWidth, int srcHeight, boolean bEnlargeFaceArea) {
        Rect resultRect = new Rect(faceRect);
        if (bEnlargeFaceArea) {
            // Enlarging adds a quarter of the face width on each side and half its height above,
            // keeps the bottom edge, then clamps each edge to the source bounds.
            int left = faceRect.left - faceRect.width() / 4;
            int right = faceRect.right + faceRect.width() / 4;
            int top = faceRect.top - faceRect.height() / 2;
            int bottom = faceRect.bottom;
            if (left <= 0) {
                left = 0;
            }

            if (right >= srcWidth) {
                right = srcWidth;
            }

            if (top <= 0) {
                top = 0;
            }

            if (bottom >= srcHeight) {
                bottom = srcHeight;
            }

            resultRect.left = left;
            resultRect.right = right;
            resultRect.top = top;
            resultRect.bottom = bottom;
        }

        // Example: an enlarged face (100,100)-(200,200) in a 1000x1000 source becomes
        // (75,50)-(225,200), 150x150 with ratio 1.0. Against the 172:211 target (about 0.815), the
        // else branch keeps the width and sets bottom to 50 + (int)(150/0.815) = 234.
        int trueWidth = resultRect.right - resultRect.left;
        int trueHeight = resultRect.bottom - resultRect.top;
        float targetRatio = (float)targetWidth / (float)targetHeight;
        float srcRatio = (float)trueWidth / (float)trueHeight;
        // The width is narrowed when the region is no wider than the target, and also when a
        // landscape region meets a portrait target, which would otherwise grow taller. Truncating
        // casts can leave the result a pixel off the exact ratio.
        if (srcRatio <= targetRatio || srcRatio > 1.0F && targetRatio < 1.0F) {
            int newWidth = (int)((float)trueHeight * targetRatio);
            // If the narrowed width would reach the right edge, the height is grown downward from
            // the top instead, to trueWidth / targetRatio.
            if (resultRect.left + newWidth < srcWidth) {
                resultRect.left += (int)((double)(trueWidth - newWidth) / 2.0D);
                resultRect.right = resultRect.left + newWidth;
            } else {
                resultRect.bottom = resultRect.top + (int)((float)trueWidth / targetRatio);
            }
        } else {
            if (srcRatio > targetRatio) {
                int newHeight = (int)((float)trueWidth / targetRatio);
                // When the taller region would reach the bottom edge, it falls back to narrowing
                // the width, centred on the old box.
                if (resultRect.top + newHeight < srcHeight) {
                    resultRect.bottom = resultRect.top + newHeight;
                } else {
                    int newWidth = (int)((float)trueHeight * targetRatio);
                    resultRect.left += (int)((double)(trueWidth - newWidth) / 2.0D);
                    resultRect.right = resultRect.left + newWidth;
                }
            }
        }

        return resultRect;
    }
}

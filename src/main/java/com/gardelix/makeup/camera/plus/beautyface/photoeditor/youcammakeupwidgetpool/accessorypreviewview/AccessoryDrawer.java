/*
 * Static helper that paints an overlay bitmap onto a target bitmap, scaled to the target's full
 * size.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.accessorypreviewview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.EditBuffers;

/**
 * Draws a rendered accessory layer (eyewear, earrings, necklace, hat...) over the photo. The
 * overlay is the layer rendered at the photo's frame, so it is stretched over the whole photo.
 */
public final class AccessoryDrawer {

    private AccessoryDrawer() {
    }

    public static void drawLayer(Bitmap target, Bitmap overlay, EditBuffers.LayerBuffer layer) {
        // Does nothing on missing or recycled input or on an immutable target, since a Canvas
        // cannot wrap an immutable bitmap.
        if (target == null || overlay == null || overlay.isRecycled() || layer == null || !target.isMutable()) {
            return;
        }
        Canvas canvas = new Canvas(target);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        // A null source rect takes the whole overlay. For example, a 540×720 overlay on a
        // 1080×1440 photo is drawn at twice its size, with bitmap filtering smoothing the scaling.
        canvas.drawBitmap(overlay, null, new Rect(0, 0, target.getWidth(), target.getHeight()), paint);
    }
}

/*
 * This Glide target finishes a push started by PushImageLoadTask, posting through the task's
 * notification manager under a fresh id from PushIdGenerator.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.push;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.pf.common.utility.Log;

/**
 * Image callback for a push: it posts the notification with the loaded bitmap as the large icon,
 * or without it on failure, so the notification is posted either way.
 */
class PushImageTarget extends SimpleTarget<Bitmap> {
    final PushImageLoadTask outer;

    PushImageTarget(PushImageLoadTask loadTask) {
        this.outer = loadTask;
    }

    @Override
    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
        Log.debug("PushListener", "PushListener load image succeed");
        // A null manager means none was found; then nothing is posted, on success or on failure.
        if (outer.notificationManager != null) {
            // A new id for every post, so this notification never replaces an earlier push still
            // on screen.
            outer.notificationManager.notify(
                    PushIdGenerator.nextId(),
                    outer.builder
                            .setLargeIcon(resource)
                            .build());
        }
    }

    @Override
    public void onLoadFailed(Drawable error) {
        Log.error("PushListener", "PushListener load image failed");
        if (outer.notificationManager != null) {
            // The builder already carries the title, text and click intent, so only the large icon
            // is missing.
            outer.notificationManager.notify(
                    PushIdGenerator.nextId(),
                    outer.builder.build());
        }
    }
}

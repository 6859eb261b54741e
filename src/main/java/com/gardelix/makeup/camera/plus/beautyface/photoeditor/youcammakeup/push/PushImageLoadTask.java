/*
 * This Runnable starts a Glide bitmap load of the message's image URL. It hands the result to a
 * PushImageTarget that holds this task and reads its manager and builder to post the notification.
 * PushListener posts the task to the UI thread.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.push;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import com.bumptech.glide.Glide;

/**
 * Loads the message's image as a bitmap through Glide and then hands off to PushImageTarget to
 * post the notification built by the caller.
 */
class PushImageLoadTask implements Runnable {
    /**
     * The fields are package-visible so that PushImageTarget, which keeps a reference to this
     * task, can read them.
     */
    final PushListener listener;
    final Context context;
    final com.pf.common.push.PushData.Message message;
    final NotificationManager notificationManager;
    final NotificationCompat.Builder builder;

    PushImageLoadTask(PushListener listener, Context context, com.pf.common.push.PushData.Message message, NotificationManager notificationManager, NotificationCompat.Builder builder) {
        this.listener = listener;
        this.context = context;
        this.message = message;
        this.notificationManager = notificationManager;
        this.builder = builder;

    }

    @Override
    public void run() {
        // The notification manager and builder captured here are read by the callback once the
        // image loads or fails.
        Glide.with(context).asBitmap().load(message.getImageUrl()).into(new PushImageTarget(this));
    }
}

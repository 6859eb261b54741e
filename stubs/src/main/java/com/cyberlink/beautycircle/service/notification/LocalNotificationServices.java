// Replaces the BeautyCircle local-notification job: counts the refresh requests (BeautyCircle content to remind of is not available, so none is posted).
package com.cyberlink.beautycircle.service.notification;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

public class LocalNotificationServices extends JobIntentService {
    public static final String ACTION_REQUEST = "com.cyberlink.beautycircle.service.notification.REQUEST";
    private static volatile int refreshCount;
    private static volatile long lastRefreshTime;

    /** Re-plans the local notifications; force ignores the last plan's age. */
    public static synchronized void refresh(boolean force) {
        long now = System.currentTimeMillis();
        if (force || now - lastRefreshTime > 60L * 60L * 1000L) {
            refreshCount++;
            lastRefreshTime = now;
        }
    }

    public static int getRefreshCount() {
        return refreshCount;
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        if (ACTION_REQUEST.equals(intent.getAction())) {
            refresh(false);
        }
    }
}

// Replaces the BeautyCircle "live now" notification job: hides the notification while the app shows the live panel; no live show is known here, so none is posted.
package com.cyberlink.beautycircle.service.notification;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.view.View;

public class OnGoingLiveNotificationService extends JobIntentService {
    static final int NOTIFICATION_ID = 1002;
    private static final String EXTRA_PANEL_VISIBILITY = "panelVisibility";

    /** panelVisibility is the View visibility of the app's live panel. */
    public static Intent createIntent(Context context, int panelVisibility) {
        return new Intent(context, OnGoingLiveNotificationService.class).putExtra(EXTRA_PANEL_VISIBILITY, panelVisibility);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        int visibility = intent.getIntExtra(EXTRA_PANEL_VISIBILITY, View.GONE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null && visibility == View.VISIBLE) {
            manager.cancel(NOTIFICATION_ID);
        }
    }
}

/*
 * Runs in the background when the promotion alarm fires. It picks the next promotional message in
 * the sequence, posts it as a notification that opens a deep link, and schedules the following
 * alarm. All state lives in DauPromoteUnit: the saved index gives the next message, the index is
 * advanced before posting, and the launch time is then recorded so the next alarm lands four
 * evenings later. Analytics receive a received event for every message picked, including ones held
 * back by brand mode or disabled notifications.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.dau;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.PfSafeJobIntentService;
import android.util.Log;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKPushNotificationReceivedEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.push.PushListener;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.push.PushIdGenerator;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.DeepLinkActivity;
import com.pf.common.AppContext;

public class DauPromoteService extends PfSafeJobIntentService {

    @Override
    protected void onHandleWork(final Intent intent) {
        Log.d("DauPromoteService", "DauPromoteService::onHandleWork in");
        Context context = Globals.getInstance().getApplicationContext();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            Log.d("DauPromoteService", "DauPromoteService::onHandleWork failed since NotificationManager is null");
            return;
        }

        // Only intents tagged by DauPromoteUnit.scheduleAlarm go on; any other intent is dropped
        // without rescheduling.
        if (!DauPromoteUnit.isDauPromoteIntent(intent)) {
            return;
        }

        // Null means every message for this app version was already shown, so nothing is posted
        // and no further alarm is scheduled.
        DauPromoteUnit.Notification notification = DauPromoteUnit.getNextNotification();
        if (notification == null) {
            Log.d("DauPromoteService", "DauPromoteService::onHandleWork in");
            return;
        }

        // save last show notification index
        DauPromoteUnit.saveLastShowIndex(notification.ordinal());

        // Copies the alarm's extras, then attachNotificationExtras adds the message name and sets
        // the deep link as data. DauPromoteUnit.handleNotificationIntent later reads that name to
        // report the tap.
        Intent deeplinkIntent = new Intent(context, DeepLinkActivity.class).putExtras(intent);
        DauPromoteUnit.attachNotificationExtras(deeplinkIntent, notification);// start from notification

        // Tap the notification will start an activity.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, deeplinkIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        final String pushContent = context.getString(notification.contentRes);
        // The received event below is sent whatever the reason, so held-back messages are still
        // counted; only NONE posts a notification.
        PushListener.FilteredReason reason = getFilteredReason();

        new YMKPushNotificationReceivedEvent(null, YMKPushNotificationReceivedEvent.Provider.APP,
                notification.initialId, reason.getValue()).send();

        if (reason == PushListener.FilteredReason.NONE) {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.mipmap.ic_stat_notification)
                    .setAutoCancel(true)
                    .setLights(0xe63082, 1000, 1000)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(pushContent))
                    .setContentText(pushContent)
                    .setContentIntent(contentIntent)
                    .setTicker(pushContent);

            // On Android O and later a notification needs a channel id to be shown, and the
            // builder gets none when AppContext returns no channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = AppContext.getNotificationChannel();
                if (channel != null) {
                    mBuilder.setChannelId(channel.getId());
                }
            }
            manager.notify(PushIdGenerator.nextId(), mBuilder.build());
        }

        // Recording now as the launch time makes the next alarm count four days from this one
        // rather than from the last app use. It runs even when the notification was held back.
        DauPromoteUnit.recordLaunchTime();
        DauPromoteUnit.scheduleDailyPromotion("DauPromoteService");
    }

    /**
     * Brand mode is checked first, so it is the reason reported even when notifications are also
     * turned off.
     */
    private static PushListener.FilteredReason getFilteredReason() {
        if (QuickLaunchPreferenceHelper.QuickLaunchSettings2.isBrandMode()) {
            return PushListener.FilteredReason.IN_BRAND_MODE;
        } else if (!PreferenceHelper.isNotificationEnabled()) {
            return PushListener.FilteredReason.NOTIFICATION_OFF;
        }

        return PushListener.FilteredReason.NONE;
    }
}

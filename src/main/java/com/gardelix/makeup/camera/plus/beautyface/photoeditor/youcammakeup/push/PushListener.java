/*
 * Turns a received push message into a posted notification. It first sends a received event with
 * the filter reason, and stops there if brand mode or disabled notifications filter the message.
 * The click intent is a broadcast to NotificationReceiver carrying the provider, iid and nid
 * extras, with the message link as data. handleClick reads these back to send the click event, and
 * processIntent reads them on the opened page. A message without an image is posted at once; one
 * with an image is posted after PushImageLoadTask and PushImageTarget have loaded it.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.PushNotificationClickedEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKPushNotificationReceivedEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.deeplink.NotificationReceiver;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.pf.common.AppContext;
import com.pf.common.push.PushData;
import com.pf.common.push.PushProvider;
import com.pf.common.utility.Log;

/**
 * Shows the notifications of received push messages and reports their clicks. A tapped
 * notification goes to {@link NotificationReceiver}, which calls {@link #handleClick} and opens
 * the link page with the push's extras, where {@link #processIntent} takes them.
 */
public final class PushListener {

    private static final String TAG = "PushListener";

    /**
     * These extra keys are shared by the click intent and the getters below. A non-null
     * EXTRA_PROVIDER is how an intent is recognized as coming from a push.
     */
    static final String EXTRA_PROVIDER = "PushProvider";
    static final String EXTRA_IID = "PushIId";
    static final String EXTRA_NID = "PushNId";

    /** Why a received push was not shown, as reported with the received event. */
    public enum FilteredReason {
        /**
         * The value string is what goes into the received event, not the constant name.
         */
        NONE("none"),
        IN_BRAND_MODE("in_brand_mode"),
        NOTIFICATION_OFF("notification_off");

        private final String value;

        FilteredReason(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * volatile, so a token set on one thread is seen by reads on any other without locking.
     */
    private static volatile String pushId;

    /** The token the push provider registered this device with; null before registration. */
    public static String getPushId() {
        return pushId;
    }

    public static void setPushId(String id) {
        pushId = id;
    }

    /**
     * Reports the received message and, unless filtered, posts its notification. A message with
     * an image is posted once the image has loaded (or failed to), off the calling thread.
     */
    public void onMessageReceived(Context context, PushData.Message message, PushProvider provider) {
        FilteredReason reason = getFilteredReason();
        // The received event is sent for every message, filtered or not, so filtered pushes are
        // still counted along with their reason.
        new YMKPushNotificationReceivedEvent(message.getNid(), provider, message.getIid(), reason).send();
        if (reason != FilteredReason.NONE) {
            return;
        }

        // All three extras are put on every notification's intent, so the static getters can read
        // them back on click.
        Intent clickIntent = new Intent(context, NotificationReceiver.class)
                .putExtra(EXTRA_PROVIDER, provider.name())
                .putExtra(EXTRA_IID, message.getIid())
                .putExtra(EXTRA_NID, message.getNid());
        if (!TextUtils.isEmpty(message.getLink())) {
            clickIntent.setData(Uri.parse(message.getLink()));
        }
        // Each PendingIntent gets its own request code. With one shared code and the same data,
        // FLAG_UPDATE_CURRENT would replace the extras of an earlier notification that is still
        // shown.
        PendingIntent contentIntent = PendingIntent.getBroadcast(context, PushIdGenerator.nextId(), clickIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // A null or empty title falls back to the app name, so the notification always has a
        // title.
        String title = !TextUtils.isEmpty(message.getTitle()) ? message.getTitle() : context.getString(R.string.app_name);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.mipmap.ic_stat_notification)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(message.getText())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message.getText()))
                .setContentIntent(contentIntent)
                .setTicker(message.getText());
        // Notification channels exist only from Android O; when AppContext has no channel, no
        // channel id is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = AppContext.getNotificationChannel();
            if (channel != null) {
                builder.setChannelId(channel.getId());
            }
        }

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without an image the notification is posted right away; with one, posting waits until
        // the image load succeeds or fails.
        if (TextUtils.isEmpty(message.getImageUrl())) {
            if (manager != null) {
                manager.notify(PushIdGenerator.nextId(), builder.build());
            }
        } else {
            // Glide's into must be called on the main thread, so the load is posted there instead
            // of being started here.
            Globals.postToUiThread(new PushImageLoadTask(this, context, message, manager, builder));
        }
    }

    /**
     * Reports the click of a push notification; intents of other notifications are ignored.
     */
    public static void handleClick(Intent intent) {
        String provider = getProvider(intent);
        // Intents without the provider extra did not come from a push notification, so they send
        // no event.
        if (provider == null) {
            return;
        }
        Log.debug(TAG, "handleClick " + provider);
        new PushNotificationClickedEvent(getNId(intent), provider, getIId(intent)).send();
    }

    /**
     * Takes the push extras a link page was opened with (copied by {@link NotificationReceiver},
     * whose {@link #handleClick} already reported the click): logs which push opened the page.
     * Sends no click event. Returns whether the intent came from a push notification.
     */
    public static boolean processIntent(Intent intent) {
        String provider = getProvider(intent);
        if (provider == null) {
            return false;
        }
        Log.debug(TAG, "processIntent " + provider + " nid=" + getNId(intent) + " iid=" + getIId(intent));
        return true;
    }

    /**
     * A null intent gives null, so callers may pass the intent of any page.
     */
    public static String getProvider(Intent intent) {
        return intent != null ? intent.getStringExtra(EXTRA_PROVIDER) : null;
    }

    public static String getIId(Intent intent) {
        return intent != null ? intent.getStringExtra(EXTRA_IID) : null;
    }

    public static String getNId(Intent intent) {
        return intent != null ? intent.getStringExtra(EXTRA_NID) : null;
    }

    /** Brand mode is checked first, so it is reported even when notifications are also off. */
    private static FilteredReason getFilteredReason() {
        if (QuickLaunchPreferenceHelper.QuickLaunchSettings2.isBrandMode()) {
            return FilteredReason.IN_BRAND_MODE;
        } else if (!PreferenceHelper.isNotificationEnabled()) {
            return FilteredReason.NOTIFICATION_OFF;
        }
        return FilteredReason.NONE;
    }
}

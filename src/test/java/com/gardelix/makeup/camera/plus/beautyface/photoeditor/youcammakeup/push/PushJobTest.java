/*
 * Feeds PushData.Message values straight into PushListener and inspects Robolectric's shadow
 * NotificationManager for what was posted: title, text, large icon and tap intent. The first test
 * follows a tap through NotificationReceiver to DeepLinkActivity and on to LauncherActivity,
 * checking the extras carried and a single click event. The second covers a picture loaded off the
 * main thread, which needs polling, then a picture that cannot be read, then messages sent after
 * notifications are disabled in preferences. Each message gives title, text, link, image URI, then
 * the ids reported as Nid and PushIId.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.deeplink.NotificationReceiver;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.DeepLinkActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.LauncherActivity;
import com.cyberlink.uma.UMA;
import com.pf.common.push.PushData;
import com.pf.common.push.PushProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PushJobTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private NotificationManager manager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Idles the main thread until the count of posted notifications is reached (image loads run off it). */
    private void awaitNotifications(int count) throws InterruptedException {
        // Up to 100 rounds of idling plus 50 ms, about 5 seconds; it returns quietly if the count
        // is not reached, leaving the caller's assertion to report it.
        for (int i = 0; i < 100 && shadowOf(manager()).size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void pushMessageIsShownAndItsTapOpensTheLinkedPage() {
        // No image URI, and the count is asserted right away without idling, so this message is
        // expected to post on the calling thread.
        new PushListener().onMessageReceived(app,
                new PushData.Message("Big sale", "All looks half price", "ymk://action/launcher", null, "n-1", "i-1"),
                PushProvider.FCM);

        assertEquals(1, shadowOf(manager()).size());
        Notification shown = shadowOf(manager()).getAllNotifications().get(0);
        assertEquals("Big sale", shadowOf(shown).getContentTitle().toString());
        assertEquals("All looks half price", shadowOf(shown).getContentText().toString());

        // The tap is a broadcast to the notification receiver, which opens the link page.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertTrue(shadowOf(shown.contentIntent).isBroadcastIntent());
        assertEquals(NotificationReceiver.class.getName(), tap.getComponent().getClassName());
        // The receiver is invoked directly with the saved intent, and the activity it starts is
        // read from the application's shadow.
        new NotificationReceiver().onReceive(app, tap);
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(DeepLinkActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("ymk://action/launcher", page.getDataString());
        // The provider arrives as the enum name and the second id as PushIId, so the link page can
        // attribute the click.
        assertEquals("FCM", page.getStringExtra("PushProvider"));
        assertEquals("i-1", page.getStringExtra("PushIId"));

        // setup drives the activity to resumed; idling lets posted main-thread work run before the
        // next started activity is read.
        DeepLinkActivity link = Robolectric.buildActivity(DeepLinkActivity.class, page).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent launcher = shadowOf(link).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), launcher.getComponent().getClassName());
        // One tap, one click event.
        assertEquals(1, UMA.getLoggedEvents().stream()
                .filter(e -> e.startsWith("YMK_Push_Notification_Clicked") && e.contains("Nid=n-1,")).count());
    }

    @Test
    public void imageMessageIsShownWithOrWithoutItsPictureAndNothingWhenTurnedOff() throws Exception {
        // An 8×8 PNG in the cache directory gives the message a file: URI that can be loaded.
        File png = new File(app.getCacheDir(), "push.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        new PushListener().onMessageReceived(app,
                new PushData.Message(null, "New looks", null, png.toURI().toString(), "n-2", "i-2"), PushProvider.FCM);
        awaitNotifications(1);
        assertEquals(1, shadowOf(manager()).size());
        Notification withPicture = shadowOf(manager()).getAllNotifications().get(0);
        assertNotNull(withPicture.getLargeIcon());
        // No title: the app's name.
        assertEquals(app.getString(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R.string.app_name),
                shadowOf(withPicture).getContentTitle().toString());

        // A picture that cannot be had: the notification still shows, without it.
        new PushListener().onMessageReceived(app,
                new PushData.Message("T", "No picture", null, new File(app.getCacheDir(), "missing.png").toURI().toString(), "n-3", "i-3"),
                PushProvider.JPUSH);
        // The missing file makes the picture load fail; the wait still expects a second
        // notification.
        awaitNotifications(2);
        assertEquals(2, shadowOf(manager()).size());
        Notification withoutPicture = null;
        // Searches by content text rather than index, so the order of the shadow's notification
        // list does not matter.
        for (Notification n : shadowOf(manager()).getAllNotifications()) {
            if ("No picture".equals(shadowOf(n).getContentText().toString())) {
                withoutPicture = n;
            }
        }
        assertNotNull(withoutPicture);
        assertNull(withoutPicture.getLargeIcon());

        // Notifications turned off in the settings: nothing more is shown.
        PreferenceHelper.setPushNotificationEnabled(false);
        new PushListener().onMessageReceived(app,
                new PushData.Message("T", "Hidden", null, null, "n-4", "i-4"), PushProvider.FCM);
        // Idling first lets any queued main-thread work run, so an unchanged count of 2 means
        // nothing was posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, shadowOf(manager()).size());
    }
}

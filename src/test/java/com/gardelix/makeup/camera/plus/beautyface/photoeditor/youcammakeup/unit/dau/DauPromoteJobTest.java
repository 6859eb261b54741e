/*
 * Checks the daily promotion chain. A boot broadcast or scheduleDailyPromotion sets an RTC_WAKEUP
 * alarm aimed at DauPromoteReceiver, and fire() replays that alarm by broadcasting its saved
 * intent and then running DauPromoteService.onHandleWork on the same intent. Each run moves the
 * saved show index through notifications A, B and C, posts the notification unless push
 * notifications are off, and schedules the next one until none is left. The posted content intents
 * go to DeepLinkActivity, and the activity it starts next is checked. Each test starts from show
 * index -1, reset in @Before.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.dau;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.CameraActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.DeepLinkActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.ExtraDownloadActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.types.CategoryType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DauPromoteJobTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @org.junit.Before
    public void startFromTheFirstPromotion() {
        // An index of -1 means nothing has been shown yet, so the first fire posts A and
        // getNextNotification then gives B.
        DauPromoteUnit.saveLastShowIndex(-1);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The alarm fires: its broadcast reaches the receiver, which hands the alarm intent to the job
     * service (answering OK); the job service then runs it.
     */
    private Intent fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        // The broadcast intent wrapped in the alarm's PendingIntent.
        Intent alarmIntent = shadowOf(alarm.operation).getSavedIntent();
        // A one-element array lets the anonymous receiver write the result; it starts at 0, which
        // is RESULT_CANCELED, so a broadcast that never sets OK fails the check below.
        final int[] result = {0};
        // In an ordered broadcast this final receiver runs last and sees the result code
        // DauPromoteReceiver left.
        app.sendOrderedBroadcast(alarmIntent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                result[0] = getResultCode();
            }
        }, null, 0, null, null);
        // Idling the main looper delivers the broadcast to both receivers before the result is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, result[0]);
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
        // The service is built and called directly with the alarm intent instead of through a job
        // queue.
        DauPromoteService service = Robolectric.setupService(DauPromoteService.class);
        service.onHandleWork(alarmIntent);
        return alarmIntent;
    }

    @Test
    public void rebootReschedulesThePromotionWhichPostsANotificationThatOpensTheCamera() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();

        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        // The alarm is due at 18:00 local time.
        assertEquals(18, at.get(Calendar.HOUR_OF_DAY));
        // The alarm is more than three days out: 3 * 24 * 3600_000 = 259,200,000 ms.
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis() + 3 * 24 * 3600_000L);
        Intent alarmIntent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(DauPromoteReceiver.class.getName(), alarmIntent.getComponent().getClassName());

        fire(alarm);

        List<Notification> posted = shadowOf(notifications()).getAllNotifications();
        assertEquals(1, posted.size());
        Notification shown = posted.get(0);
        assertEquals(app.getString(R.string.dau_promotion_a), shadowOf(shown).getContentText().toString());
        assertEquals(app.getString(R.string.app_name), shadowOf(shown).getContentTitle().toString());
        // The next promotion is scheduled right away.
        assertNotNull(alarms().getNextScheduledAlarm());

        // Tapping it opens the link page, which opens the camera with the promoted look.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(DeepLinkActivity.class.getName(), tap.getComponent().getClassName());
        // The tap intent's data is notification A's deeplink string.
        assertEquals(DauPromoteUnit.Notification.A.deeplink, tap.getDataString());
        DeepLinkActivity page = Robolectric.buildActivity(DeepLinkActivity.class, tap).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent camera = shadowOf(page).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals("thumb_live_1", camera.getStringExtra("Guid"));
    }

    @Test
    public void promotionsRunOutAndStaySilentWhenNotificationsAreOff() {
        // Another intent reaching the service changes nothing.
        Robolectric.setupService(DauPromoteService.class).onHandleWork(new Intent("other"));
        assertEquals(0, shadowOf(notifications()).size());
        assertNull(alarms().getNextScheduledAlarm());

        // With push notifications off, fire still runs the service.
        PreferenceHelper.setPushNotificationEnabled(false);
        DauPromoteUnit.scheduleDailyPromotion("test");
        fire(alarms().getNextScheduledAlarm());
        // Turned off: nothing is posted, but the sequence moves on to the next one.
        assertEquals(0, shadowOf(notifications()).size());
        // The index has still moved past A even though nothing was posted.
        assertEquals(DauPromoteUnit.Notification.B, DauPromoteUnit.getNextNotification());

        PreferenceHelper.setPushNotificationEnabled(true);
        fire(alarms().getNextScheduledAlarm());
        // B links to the lipstick in the camera, in the older "action_<page>" form.
        Notification b = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.dau_promotion_b), shadowOf(b).getContentText().toString());
        DeepLinkActivity page = Robolectric.buildActivity(DeepLinkActivity.class,
                shadowOf(b.contentIntent).getSavedIntent()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent camera = shadowOf(page).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        // The camera receives B's palette through the PaletteGuid extra.
        assertEquals("lipstick_palette_01_19", camera.getStringExtra("PaletteGuid"));

        fire(alarms().getNextScheduledAlarm());
        // B's notification stays posted, so C makes two.
        assertEquals(2, shadowOf(notifications()).size());
        // C opens the download page of the natural looks.
        Notification c = null;
        // The loop keeps the last notification whose text is C's promotion text.
        for (Notification n : shadowOf(notifications()).getAllNotifications()) {
            if (app.getString(R.string.dau_promotion_c).equals(shadowOf(n).getContentText().toString())) {
                c = n;
            }
        }
        assertNotNull(c);
        DeepLinkActivity extraPage = Robolectric.buildActivity(DeepLinkActivity.class,
                shadowOf(c.contentIntent).getSavedIntent()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent extras = shadowOf(extraPage).getNextStartedActivity();
        assertEquals(ExtraDownloadActivity.class.getName(), extras.getComponent().getClassName());
        assertEquals(CategoryType.NATURAL_LOOKS, extras.getSerializableExtra(ExtraDownloadActivity.KEY_CATEGORY_TYPE));
        // The category id reaches ExtraDownloadActivity as a long extra; -1 is only the default
        // for a missing one.
        assertEquals(7420059L, extras.getLongExtra(ExtraDownloadActivity.KEY_CATEGORY_ID, -1L));
        // After the last promotion (C) nothing is left to schedule.
        assertNull(DauPromoteUnit.getNextNotification());
        // With no next notification, firing C leaves no alarm behind.
        assertNull(alarms().getNextScheduledAlarm());
    }
}

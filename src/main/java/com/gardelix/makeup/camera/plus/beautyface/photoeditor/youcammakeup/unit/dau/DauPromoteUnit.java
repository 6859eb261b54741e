/*
 * Keeps the state and timing of a fixed sequence of three promotional messages. It stores in
 * shared preferences the ordinal of the last message shown, the last launch time, and an app
 * version stamp that clears both when the major or minor version changes. scheduleDailyPromotion
 * works out an evening alarm from that state and registers a broadcast to DauPromoteReceiver.
 * DauPromoteService then calls getNextNotification, saveLastShowIndex, attachNotificationExtras,
 * recordLaunchTime and scheduleDailyPromotion in that order. Once all messages are shown,
 * scheduling stops until the version stamp changes.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.dau;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.common.collect.ImmutableSet;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKPushNotificationReceivedEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.PushNotificationClickedEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.AnalyticsEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.AppVersionHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.AppInfo;
import com.perfectcorp.tracking.ClickTracker;
import com.pf.common.AppContext;
import com.pf.common.debug.NotAnError;
import com.pf.common.utility.Log;
import com.pf.common.utility.IdParser;
import com.pf.common.utility.SharedPrefsWrapper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Schedules the daily promotion notifications.
 */
public final class DauPromoteUnit {

    /**
     * Declaration order is the show order, because the saved index is an ordinal; reordering or
     * inserting constants changes which message a stored index points to. initialId is the
     * analytics id, while name() is what travels in the intent extra.
     */
    public enum Notification {
        A("app_1", R.string.dau_promotion_a, "ymk://action/trymakeupcamlooks/?Guid=thumb_live_1"),
        B("app_2", R.string.dau_promotion_b, "ymk://action_makeupcam/lipstick?PaletteGuid=lipstick_palette_01_19&PatternGuid=patten_lipstick_03"),
        C("app_3", R.string.dau_promotion_c, "ymk://extra/NATURAL_LOOKS?categoryId=7420059");

        @NonNull
        public final String initialId;
        public final int contentRes;
        public final String deeplink;

        Notification(@NonNull final String name, final int contentRes, final String deeplink) {
            this.initialId = name;
            this.contentRes = contentRes;
            this.deeplink = deeplink;
        }
    }

    /**
     * The length of the delivery window of the alarm.
     */
    private static final long WINDOW_MILLIS = TimeUnit.MINUTES.toMillis(30);

    private static final String TAG = "DauPromoteUnit";
    private static final SharedPrefsWrapper PREFS = new SharedPrefsWrapper(TAG);
    /**
     * Holds the same strings as the three key constants below. All of them, including the version
     * stamp, are cleared together when the version changes.
     */
    private static final Set<String> PREFERENCE_KEYS = ImmutableSet.of("KEY_LAST_SHOW_INDEX",
            "KEY_LAST_LAUNCH_TIME",
            "KEY_LAST_SHOW_VERSION");

    /**
     * the key for launch time in the preferences.
     */
    private static final String KEY_LAST_LAUNCH_TIME = "KEY_LAST_LAUNCH_TIME";
    /**
     * the key for last show index in the preferences.
     */
    private static final String KEY_LAST_SHOW_INDEX = "KEY_LAST_SHOW_INDEX";

    /**
     * the key for current version in the preferences.
     */
    private static final String KEY_LAST_SHOW_VERSION = "KEY_LAST_SHOW_VERSION";
    /**
     * The key used in notification intent.
     */
    private static final String INTENT_EXTRA_NOTIFICATION = "INTENT_EXTRA_NOTIFICATION";
    /**
     * The key of the [Notification] name in the deep link intent.
     */
    private static final String INTENT_EXTRA_NOTIFICATION_NAME = "INTENT_EXTRA_NOTIFICATION_NAME";

    /**
     * Returns without scheduling once the sequence is finished. Otherwise it registers one alarm,
     * and a later call replaces the pending one, because the PendingIntent has the same request
     * code and intent each time.
     */
    public static void scheduleDailyPromotion(final String source) {
        final Notification next = getNextNotification();
        if (next == null) {
            // No notification left to show.
            return;
        }

        final Calendar now = Calendar.getInstance();
        Calendar latest = getLatestLaunchTime();

        // at the evening, four days after the last launch time
        Calendar scheduled = latest;
        // scheduled and latest are the same object, and setEveningTime changes it in place. A
        // launch on Monday at 10:00 becomes Friday at 18:00, with minutes and seconds zeroed and
        // milliseconds kept.
        scheduled = setEveningTime(scheduled, 4);

        // Use [now] to schedule if that time has already passed
        if (scheduled.compareTo(now) < 0) {
            // Restarts from the current time: at Saturday 09:00 the result is Wednesday 18:00, so
            // even after a long absence the alarm waits four days.
            scheduled = now;
            scheduled = setEveningTime(scheduled, 4);
        }

        // Notification should NOT be shown at the same day with the last launch
        if (isLastLaunchOnDay(scheduled)) {
            // The check reads PreferenceHelper's launch time, not KEY_LAST_LAUNCH_TIME, and moves
            // the alarm to the next evening when both fall on the same calendar day.
            scheduled = setEveningTime(scheduled, 1);
        }

        formatTime(scheduled);

        scheduleAlarm(scheduled);
    }

    /**
     * Schedules the promotion broadcast.
     *
     * @param calendar the time the notification will be triggered at.
     */
    private static void scheduleAlarm(final Calendar calendar) {
        final Context ctx = AppContext.getContext();
        final Intent alarmIntent =
                new Intent(ctx, DauPromoteReceiver.class)
                        .putExtra(INTENT_EXTRA_NOTIFICATION, TAG);
        // Request code 0 with the same intent each time lets every call update the single pending
        // broadcast instead of adding another.
        final PendingIntent pendingIntent =
                PendingIntent.getBroadcast(ctx,
                        0,
                        alarmIntent,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | 2);

        // RTC_WAKEUP follows wall-clock time and wakes the device, so a change of clock or time
        // zone shifts when the alarm fires.
        setAlarm(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
    }

    /**
     * Any failure is logged and swallowed, including a missing AlarmManager that requireNonNull
     * turns into a NullPointerException, so the caller never learns that no alarm was set.
     */
    private static void setAlarm(final int optin, final long triggerAtMillis, final PendingIntent pending) {
        Log.debug(TAG, "the notification will show at " + SimpleDateFormat.getDateTimeInstance().format(new Date(triggerAtMillis)), new NotAnError());
        AlarmManager am = (AlarmManager) AppContext.getContext().getSystemService(Context.ALARM_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                // setWindow lets the system deliver the broadcast at any point in the 30 minutes
                // after the trigger, for example between 18:00 and 18:30.
                Objects.requireNonNull(am).setWindow(optin, triggerAtMillis, WINDOW_MILLIS, pending);
            } catch (Throwable e) {
                Log.error(TAG, e);
            }
        } else {
            try {
                // Releases before KitKat use set, which fires at the exact time.
                Objects.requireNonNull(am).set(optin, triggerAtMillis, pending);
            } catch (Throwable e) {
                Log.error(TAG, e);
            }
        }
    }

    /**
     * Changes and returns the same Calendar. Adding to DATE rolls over months and years, so
     * January 30 plus 4 days is February 3.
     */
    private static Calendar setEveningTime(final Calendar calendar, final int afterDay) {
        calendar.add(Calendar.DATE, afterDay);
        calendar.set(Calendar.HOUR_OF_DAY, 18);
        calendar.clear(Calendar.MINUTE);
        calendar.clear(Calendar.SECOND);
        return calendar;
    }

    static Notification getNextNotification() {
        // Runs first so that a new version starts the sequence over before the index is read.
        resetIfVersionChanged();

        Notification[] values = Notification.values();
        // A missing index reads as -1, which gives index 0 and message A. After C (ordinal 2) is
        // saved the index is 3, which is past the three values and yields null.
        int nextIndex = PREFS.getInt(KEY_LAST_SHOW_INDEX, -1) + 1;

        return nextIndex < values.length ? values[nextIndex] : null;
    }

    private static void resetIfVersionChanged() {
        AppVersionHelper.Version app = AppVersionHelper.parse(AppInfo.getVersionName());
        int version = PREFS.getInt(KEY_LAST_SHOW_VERSION, -1);
        // Only major and minor count, so 5.23.1 and 5.23.7 both give 52300 and a patch update
        // keeps the sequence going.
        int versionBy4Digits = app.major * 10000 + app.minor * 100;
        if (version != versionBy4Digits) {
            // Also removes the last index and launch time, so after an update the sequence starts
            // again at A and the next alarm is timed from now.
            PREFS.removeKeys(PREFERENCE_KEYS);
            PREFS.putInt(KEY_LAST_SHOW_VERSION, versionBy4Digits);
        }
    }

    /**
     * Called before the notification is posted, so a held-back message still counts as shown.
     */
    static void saveLastShowIndex(final int index) {
        PREFS.putInt(KEY_LAST_SHOW_INDEX, index);
    }

    /**
     * @param intent may be Intent.ACTION_VIEW or NOT
     */
    public static void handleNotificationIntent(final Intent intent) {
        // Returns quietly for any intent that did not come from this promotion, so callers can
        // pass whatever intent they have.
        if (intent == null || !hasValidNotificationName(intent)) {
            return;
        }

        // The name was already matched against the constants, so valueOf does not throw
        // IllegalArgumentException here.
        final Notification notification = Notification.valueOf(intent.getStringExtra(INTENT_EXTRA_NOTIFICATION_NAME));
        AnalyticsEvent.trackPushClick(notification.initialId);
        ClickTracker.trackClick(notification.initialId);
        new PushNotificationClickedEvent(null, YMKPushNotificationReceivedEvent.Provider.APP.getName(),
                notification.initialId).send();
    }

    /**
     * @param intent do NOT have to require ACTION_VIEW
     */
    static boolean isDauPromoteIntent(final Intent intent) {
        // Matches the extra that scheduleAlarm puts on the alarm intent; an intent without it, or
        // with another value, gives false.
        return intent.hasExtra(INTENT_EXTRA_NOTIFICATION) &&
                TAG.equals(intent.getStringExtra(INTENT_EXTRA_NOTIFICATION));
    }

    private static boolean hasValidNotificationName(final Intent intent) {
        String pushName = intent.getStringExtra(INTENT_EXTRA_NOTIFICATION_NAME);
        // A null or empty name, or one that matches no constant, fails this check.
        return !TextUtils.isEmpty(pushName) && isNotificationName(pushName);
    }

    private static boolean isNotificationName(@NonNull final String pushName) {
        for (final Notification value : Notification.values()) {
            if (value.name().equals(pushName)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isLastLaunchOnDay(final Calendar calendar) {
        // An empty value means no launch has been recorded, and then no day counts as already
        // taken.
        final String lastLaunch = PreferenceHelper.getLastLaunchTime();
        if (TextUtils.isEmpty(lastLaunch)) {
            return false;
        }

        final Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(Long.valueOf(lastLaunch));

        return isSameDay(cal, calendar);
    }

    private static boolean isSameDay(final Calendar cal1, final Calendar cal2) {
        if (cal1 == null || cal2 == null) {
            return false;
        }

        // Each Calendar's fields are read in its own time zone; both calendars here are created
        // with the default zone.
        return (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH) &&
                cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH));
    }

    static void attachNotificationExtras(final Intent intent, final Notification notification) {
        // The deep link is set as the data DeepLinkActivity is opened with, and the name extra is
        // what handleNotificationIntent checks later.
        intent.putExtra(INTENT_EXTRA_NOTIFICATION_NAME, notification.name())
                .setData(Uri.parse(notification.deeplink));
    }

    private static String formatTime(final Calendar calendar) {
        return calendar != null ? new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", IdParser.getLocale()).format(calendar.getTime()) : "";
    }

    /**
     * Update the last launch time to preferences.
     * It will be used to schedule the notification.
     */
    public static void recordLaunchTime() {
        // Stored as epoch milliseconds in decimal text, the form getLatestLaunchTime parses back.
        final Calendar cal = Calendar.getInstance();
        saveLaunchTime(String.valueOf(cal.getTimeInMillis()));
    }

    private static void saveLaunchTime(@NonNull final String milliseconds) {
        PREFS.putString(KEY_LAST_LAUNCH_TIME, milliseconds);
    }

    @NonNull
    private static Calendar getLatestLaunchTime() {
        final Calendar latestLaunch = Calendar.getInstance();
        try {
            // On a fresh install or after a version reset the string is empty, so Long.valueOf
            // throws NumberFormatException and the Calendar keeps the current time. The first
            // alarm is then set four evenings from now.
            latestLaunch.setTimeInMillis(Long.valueOf(loadLaunchTimeString()));
        } catch (Exception e) {
            Log.error(TAG, "getLatestLaunchTime() fail, e=" + e);
        }
        return latestLaunch;
    }

    @NonNull
    private static String loadLaunchTimeString() {
        // If it is a fresh install, we able to get an empty string. When we convert it to Long, it will throw NumberFormatException.
        return PREFS.getString(KEY_LAST_LAUNCH_TIME, "");
    }
}

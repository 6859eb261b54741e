/*
 * Stores the brand ids the user asked to be reminded about in a private shared-preferences file,
 * and posts one notification while any brand is registered. Every read takes a fresh copy of the
 * stored set. register and unregister edit that copy and write it back with a blocking commit
 * inside a Single, so the write happens on subscription, on whatever scheduler the subscriber
 * uses. remind checks the set before posting and always uses the same notification id, so a new
 * reminder replaces an unread one.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.doserver;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;

import java.util.HashSet;
import java.util.Set;

import io.reactivex.Single;

/**
 * "Remind me" for one-on-one consultations: the brands the user asked to be reminded of (kept on
 * the device), and the daily reminder notification while any are registered.
 */
public final class OneOnOneRemindService {
    private static final String PREFS = "one_on_one_remind";
    private static final String KEY_BRANDS = "brands";
    private static final int NOTIFICATION_ID = 0x1011;

    private OneOnOneRemindService() {
    }

    private static SharedPreferences prefs() {
        return Globals.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static Set<String> brands() {
        // Copied because SharedPreferences forbids changing the set it returns; register and
        // unregister edit the copy and store it whole.
        return new HashSet<>(prefs().getStringSet(KEY_BRANDS, new HashSet<String>()));
    }

    public static boolean isRegistered(String brandId) {
        return brands().contains(brandId);
    }

    /** Whether a reminder is registered for any brand. */
    public static boolean isRegistered() {
        return !brands().isEmpty();
    }

    /**
     * Reminders have no separate switch: they are on exactly while at least one brand is
     * registered.
     */
    public static boolean isRemindEnabled() {
        return isRegistered();
    }

    /** Registers the brand; emits whether the registration is stored. */
    public static Single<Boolean> register(final String brandId) {
        // Nothing runs until subscription; registering a brand that is already stored leaves the
        // set unchanged but still commits and emits the commit's result.
        return Single.fromCallable(() -> {
            Set<String> brands = brands();
            brands.add(brandId);
            return prefs().edit().putStringSet(KEY_BRANDS, brands).commit();
        });
    }

    public static Single<Boolean> unregister(final String brandId) {
        return Single.fromCallable(() -> {
            Set<String> brands = brands();
            brands.remove(brandId);
            return prefs().edit().putStringSet(KEY_BRANDS, brands).commit();
        });
    }

    /** Posts the reminder notification, when any brand is registered. */
    public static void remind() {
        if (!isRemindEnabled()) {
            return;
        }
        Context context = Globals.getInstance();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        // The preferences file name doubles as the notification channel id.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, PREFS)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText("Beauty advisors are available for a one-on-one consultation.")
                .setAutoCancel(true);
        // The fixed id means repeated calls replace the earlier notification instead of stacking
        // up.
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}

/*
 * A static helper with three parts. A waiting view and an error dialog are kept per ActivityType
 * in EnumMaps, found through the activity Globals returns for that type. The "new_badge"
 * preferences record when a category was last viewed (key_categoryId to millis) and which launcher
 * badges were seen (seen_NAME to true). hasNewItems compares that time with the category's
 * last-modified value in the database. These methods touch views and dialogs, which Android allows
 * only on the main thread.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.moreview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import java.util.EnumMap;
import java.util.Map;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.YmkDatabase;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.category.CategoryDao;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.category.CategoryItem;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.types.CategoryType;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.state.NewBadgeState;

/**
 * The "new" marks of the download and tips pages: when the user last looked at a category, and
 * which launcher badges were seen (kept in the "new_badge" preferences).
 */
public final class LoadingState {
    /**
     * Holds the view that show made visible, so hide needs only the type; an entry lasts until
     * hide.
     */
    private static final Map<Globals.ActivityType, View> WAITING_VIEWS = new EnumMap<>(Globals.ActivityType.class);
    /**
     * The latest dialog per type. Entries are replaced but never removed, so isShowing asks the
     * dialog whether it is still up.
     */
    private static final Map<Globals.ActivityType, android.app.AlertDialog> ERROR_DIALOGS = new EnumMap<>(Globals.ActivityType.class);

    private LoadingState() {
    }

    /** Shows the waiting cursor (the view with the id) of the page of that type. */
    public static void show(Globals.ActivityType type, int waitingViewId) {
        Activity activity = Globals.getInstance().getActivity(type);
        // With no activity, or no view with that id, nothing is shown or remembered.
        View view = activity == null ? null : activity.findViewById(waitingViewId);
        if (view != null) {
            view.setVisibility(View.VISIBLE);
            WAITING_VIEWS.put(type, view);
        }
    }

    /** Hides the waiting cursor of the page of that type. */
    public static void hide(Globals.ActivityType type) {
        // The entry is removed, so a second hide for the same type does nothing.
        View view = WAITING_VIEWS.remove(type);
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    /** Whether the network error of the page of that type is showing. */
    public static boolean isShowing(Globals.ActivityType type) {
        android.app.AlertDialog dialog = ERROR_DIALOGS.get(type);
        return dialog != null && dialog.isShowing();
    }

    /** Hides the waiting cursor and tells of the network error; the retry button calls the listener. */
    public static void showNetworkError(Globals.ActivityType type, final View.OnClickListener retryListener, String message) {
        hide(type);
        Activity activity = Globals.getInstance().getActivity(type);
        // Skipped when the page is gone or closing, or when its earlier error is still up, so
        // error dialogs never stack.
        if (activity == null || activity.isFinishing() || isShowing(type)) {
            return;
        }
        android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    if (retryListener != null) {
                        // The retry listener gets a null view.
                        retryListener.onClick(null);
                    }
                })
                .create();
        ERROR_DIALOGS.put(type, dialog);
        dialog.show();
    }

    private static SharedPreferences prefs() {
        return Globals.getInstance().getSharedPreferences("new_badge", Context.MODE_PRIVATE);
    }

    /** Remembers that the user looked at the category now. */
    public static void updateLastViewed(String key, long categoryId) {
        // The key is the caller's key, "_" and the id; for example key "k" and id 12 give "k_12".
        // The value is the current wall-clock time in milliseconds.
        prefs().edit().putLong(key + "_" + categoryId, System.currentTimeMillis()).apply();
    }

    /** Whether the category changed on the server since the user last looked at it. */
    public static boolean hasNewItems(String key, CategoryType category) {
        long categoryId = CategoryType.getCategoryId(category);
        // 0 for a category never viewed, so any positive last-modified value counts as new.
        long lastViewed = prefs().getLong(key + "_" + categoryId, 0);
        // Without a readable database, nothing is reported as new.
        if (YmkDatabase.readableDatabase() == null) {
            return false;
        }
        // Scans every category; a category id that isn't found gives false.
        for (CategoryItem item : CategoryDao.queryAll(YmkDatabase.readableDatabase())) {
            if (item.getId() == categoryId) {
                // Example: last viewed at 1000 and modified at 1500 gives true. This holds only if
                // lastModified is in the same unit as System.currentTimeMillis.
                return item.getLastModified() > lastViewed;
            }
        }
        return false;
    }

    /** Whether the launcher badge of the item is still unseen. */
    public static boolean shouldShowBadge(NewBadgeState.BadgeItemType type) {
        // A badge stays unseen until showBadge stores seen_<name>. The key uses the enum
        // constant's name, so renaming a constant makes its badge count as unseen again.
        return !prefs().getBoolean("seen_" + type.name(), false);
    }

    /** Shows the badge view and marks the badge seen. */
    public static void showBadge(Activity activity, View badge, NewBadgeState.BadgeItemType type) {
        // The badge is marked seen even when the badge view is null, so the next shouldShowBadge
        // for this type returns false.
        if (badge != null) {
            badge.setVisibility(View.VISIBLE);
        }
        prefs().edit().putBoolean("seen_" + type.name(), true).apply();
    }
}

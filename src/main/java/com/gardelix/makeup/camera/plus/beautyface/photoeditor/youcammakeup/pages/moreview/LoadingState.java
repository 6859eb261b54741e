package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.moreview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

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
    private LoadingState() {
    }

    private static SharedPreferences prefs() {
        return Globals.getInstance().getSharedPreferences("new_badge", Context.MODE_PRIVATE);
    }

    /** Remembers that the user looked at the category now. */
    public static void updateLastViewed(String key, long categoryId) {
        prefs().edit().putLong(key + "_" + categoryId, System.currentTimeMillis()).apply();
    }

    /** Whether the category changed on the server since the user last looked at it. */
    public static boolean hasNewItems(String key, CategoryType category) {
        long categoryId = CategoryType.getCategoryId(category);
        long lastViewed = prefs().getLong(key + "_" + categoryId, 0);
        if (YmkDatabase.readableDatabase() == null) {
            return false;
        }
        for (CategoryItem item : CategoryDao.queryAll(YmkDatabase.readableDatabase())) {
            if (item.getId() == categoryId) {
                return item.getLastModified() > lastViewed;
            }
        }
        return false;
    }

    /** Whether the launcher badge of the item is still unseen. */
    public static boolean shouldShowBadge(NewBadgeState.BadgeItemType type) {
        return !prefs().getBoolean("seen_" + type.name(), false);
    }

    /** Shows the badge view and marks the badge seen. */
    public static void showBadge(Activity activity, View badge, NewBadgeState.BadgeItemType type) {
        if (badge != null) {
            badge.setVisibility(View.VISIBLE);
        }
        prefs().edit().putBoolean("seen_" + type.name(), true).apply();
    }
}

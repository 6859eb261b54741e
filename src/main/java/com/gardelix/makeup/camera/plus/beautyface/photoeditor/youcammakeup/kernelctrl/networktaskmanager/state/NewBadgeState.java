/*
 * Keeps badge flags, content timestamps, view times and last-seen ids in one private
 * SharedPreferences file. Each value sits under a key built from a prefix plus an enum name or
 * category. Server answers arrive through update and updateServerValue, which call
 * updateTimestamp. A time newer than the stored one is saved, and, if a time was stored before,
 * the NEW_ flag of the matching item type is set. That flag stays on until clearNewBadge. Every
 * write uses apply, so later reads see it at once while the disk write happens asynchronously.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.state;

import android.content.Context;
import android.content.SharedPreferences;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.NetworkManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.CategoryListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.InitResponse;
import com.pf.common.AppContext;

import java.util.Collection;
import java.util.Map;

/**
 * Which "new" badges to show: an item is new once the server reports content newer than what the
 * user last saw, until the user opens it. Kept in the preferences.
 */
public final class NewBadgeState {

    /**
     * Constants of these enums become part of preference keys through name(), so renaming one
     * leaves values stored under the old name unread.
     */
    public enum BadgeItemType {
        ExtrasItem, LauncherSettingItem, NoticeItem, MoreItem
    }

    public enum BadgeDataType {
        BeautyTip, Extra, Notice, Category
    }

    public enum BadgeViewType {
        NoticeView, BeautyTipView
    }

    private static final String PREF_NAME = "NewBadgeState";

    private final NetworkManager networkManager;

    public NewBadgeState(NetworkManager networkManager) {
        this.networkManager = networkManager;
    }

    /**
     * Looks the preferences up on each call; the platform returns the same instance for a given
     * name within a process.
     */
    private static SharedPreferences prefs() {
        return AppContext.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public boolean hasNewBadge(BadgeItemType type) {
        // Returns false until markNew sets the flag, which includes a first run.
        return prefs().getBoolean("NEW_" + type.name(), false);
    }

    /**
     * Puts all flags into one editor so they are applied together. An empty collection applies no
     * change, and a null one throws.
     */
    public void markNew(Collection<BadgeItemType> types) {
        SharedPreferences.Editor editor = prefs().edit();
        for (BadgeItemType type : types) {
            editor.putBoolean("NEW_" + type.name(), true);
        }
        editor.apply();
    }

    public void clearNewBadge(BadgeItemType type) {
        prefs().edit().putBoolean("NEW_" + type.name(), false).apply();
    }

    /**
     * Stores the time of the newest content of a kind; a newer time than before marks its badge new.
     */
    public void updateTimestamp(BadgeDataType type, long timestamp) {
        // Example: with 1000 stored, a timestamp of 2000 saves 2000 and marks the badge. A
        // timestamp of 1000 or 500 changes nothing. On the first call, with 0 stored, the value is
        // only saved.
        long old = prefs().getLong("TIME_" + type.name(), 0L);
        if (timestamp > old) {
            prefs().edit().putLong("TIME_" + type.name(), timestamp).apply();
            // With no earlier time stored (0), the first value only sets a baseline, so a fresh
            // install shows no badge.
            if (old > 0L) {
                // itemOf maps the content kind to its badge item: BeautyTip and Extra share
                // ExtrasItem.
                markNew(java.util.Collections.singletonList(itemOf(type)));
            }
        }
    }

    /**
     * Like {@link #updateTimestamp}, also keeping the newest id of each category.
     */
    public void updateBadge(BadgeDataType type, long timestamp, String category, Map<Long, Long> newestIds) {
        SharedPreferences.Editor editor = prefs().edit();
        for (Map.Entry<Long, Long> e : newestIds.entrySet()) {
            // Keys take the form MAX_<category>_<id>. For example, category "look" with entry
            // 12→340 stores 340 under MAX_look_12, replacing any earlier value.
            editor.putLong("MAX_" + category + "_" + e.getKey(), e.getValue());
        }
        // The ids are applied before updateTimestamp runs, so they are stored even when the
        // timestamp is not newer.
        editor.apply();
        updateTimestamp(type, timestamp);
    }

    public void update(CategoryListResponse response) {
        if (response != null) {
            // A null answer is ignored; the last-modified value goes through the same
            // newer-than-stored test.
            updateTimestamp(BadgeDataType.Category, response.getLastModified());
        }
    }

    public void updateServerValue(InitResponse response) {
        if (response != null) {
            // When noticeTimestamp is absent and 0 comes back, nothing changes, since 0 is never
            // newer than a stored time.
            updateTimestamp(BadgeDataType.Notice, response.getJson().optLong("noticeTimestamp"));
        }
    }

    public long getLastViewTime(String key, long categoryId) {
        // The key combines the caller's string and the category id, e.g. VIEW_tips_3; 0 means
        // never viewed.
        return prefs().getLong("VIEW_" + key + "_" + categoryId, 0L);
    }

    public void markViewed(String key, long categoryId) {
        // Records the device clock in milliseconds at the moment of the call.
        prefs().edit().putLong("VIEW_" + key + "_" + categoryId, System.currentTimeMillis()).apply();
    }

    public long getLastSeenId(BadgeViewType type) {
        // Returns 0 when no id has been recorded for the view.
        return prefs().getLong("SEEN_" + type.name(), 0L);
    }

    public void setLastSeenId(BadgeViewType type, long id) {
        // Overwrites unconditionally, so a smaller id moves the mark back.
        prefs().edit().putLong("SEEN_" + type.name(), id).apply();
    }

    private static BadgeItemType itemOf(BadgeDataType type) {
        // Category, the only data type not listed, falls to MoreItem.
        switch (type) {
            case Notice:
                return BadgeItemType.NoticeItem;
            case Extra:
            case BeautyTip:
                return BadgeItemType.ExtrasItem;
            default:
                return BadgeItemType.MoreItem;
        }
    }
}

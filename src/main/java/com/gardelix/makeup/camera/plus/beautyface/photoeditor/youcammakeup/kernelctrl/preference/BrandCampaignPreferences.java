/*
 * Keeps the last brand campaign event in its own SharedPreferences file, BrandCampaignPreference,
 * which is separate from the general preference file. One write stores all six fields of an event
 * together. Each getter reads its field back, with an empty string when the key is absent.
 * isBrandCampaignActive treats a non-empty stored event id as the sign that a campaign exists, so
 * the other getters only carry meaning once it returns true.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.event.EventUnit;
import com.pf.common.AppContext;

/**
 * The brand campaign event the app last received: its id, texts and where its share goes.
 */
public final class BrandCampaignPreferences {

    /**
     * Changing this name opens a different, empty file, and every getter below would then return
     * the empty string.
     */
    private static final String PREF_NAME = "BrandCampaignPreference";
    private static final String KEY_EVENT_ID = "EVENT_ID";
    private static final String KEY_TITLE = "TITLE";
    private static final String KEY_SHARE_BUTTON = "SHARE_BUTTON";
    private static final String KEY_SHARE_TEXT = "SHARE_TEXT";
    private static final String KEY_SHARE_TYPE = "SHARE_TYPE";
    private static final String KEY_PAGE_ID = "PAGE_ID";
    private static final BrandCampaignPreferences INSTANCE = new BrandCampaignPreferences();

    private BrandCampaignPreferences() {
    }

    public static BrandCampaignPreferences getInstance() {
        return INSTANCE;
    }

    private static SharedPreferences prefs() {
        return AppContext.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * All six values go into one editor with a single apply, so readers see the whole event at
     * once. The share type and page id come only from the event's first share target. That target
     * must be non-null, because its getters are called without a check; event must be non-null
     * too. Nothing in this class clears a stored event, so a later call simply overwrites it.
     */
    public void setBrandCampaignEvent(EventUnit.Event event) {
        EventUnit.ShareTo shareTo = event.getFirstShareTo();
        prefs().edit()
                .putString(KEY_EVENT_ID, event.getEventId())
                .putString(KEY_TITLE, event.getEventSlogan())
                .putString(KEY_SHARE_BUTTON, event.getShareButton())
                .putString(KEY_SHARE_TEXT, event.getDefaultPostTitle())
                .putString(KEY_SHARE_TYPE, shareTo.getShareType().getKey())
                .putString(KEY_PAGE_ID, shareTo.getPageId())
                .apply();
    }

    /** True once a brand campaign event has been stored. */
    public boolean isBrandCampaignActive() {
        // An event stored with an empty id reads as inactive, the same as when nothing was ever
        // stored.
        return !getBrandCampaignEventId().isEmpty();
    }

    public String getBrandCampaignEventId() {
        return prefs().getString(KEY_EVENT_ID, "");
    }

    public String getTitle() {
        return prefs().getString(KEY_TITLE, "");
    }

    public String getShareButtonText() {
        return prefs().getString(KEY_SHARE_BUTTON, "");
    }

    public String getShareText() {
        return prefs().getString(KEY_SHARE_TEXT, "");
    }

    public String getShareType() {
        return prefs().getString(KEY_SHARE_TYPE, "");
    }

    public String getPageId() {
        return prefs().getString(KEY_PAGE_ID, "");
    }
}

/*
 * Gives each named server answer its own cached text in one shared-preferences file, stored under
 * NAME_VALUE, with a timestamp under NAME_TIME. The text is read from preferences on the first get
 * and kept in memory afterwards; set, save(Object) and clear update memory and preferences
 * together. save(Object) writes the value and then stamps the time, whereas set leaves the time
 * alone, so an entry that was set but never stamped counts as expired.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility;

import com.google.gson.Gson;
import com.pf.common.utility.SharedPrefsWrapper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.TimeUnit;

/**
 * Server answers kept in shared preferences, one entry per key, with the time they were last
 * stamped. {@link #set} stores a value; {@link #save()} stamps the entry with the current time,
 * which starts its one-day life.
 */
public enum CacheKeys {
    LAUNCHER_BANNER,
    LAUNCHER_BANNER_ALT,
    NEXT_LAUNCHER_BANNER,
    LAUNCHER_BANNER_EXTRA,
    CONSULTATION_LAUNCHER_BANNER,
    YMK_LAUNCHER_LIVE_BANNER,
    SHOP_ITEMS,
    TUTORIAL_POST_IDS,
    PRODUCT_PREVIEW,
    SKU_STATUS,
    PROMOTION_PAYLOADS,
    PROMOTION_COLLECTIONS,
    INPLACE_PAYLOADS,
    INPLACE_COLLECTIONS,
    LOOK_UPLOAD,
    AD_UNIT_LIST,
    AD_UNIT_CONTENT,
    NATIVE_AD,
    YCS_TILE,
    INPLACE_MAKEUP_COLLECTION_NETWORK_CACHE,
    INPLACE_MAKEUP_COLLECTION,
    INPLACE_MAKEUP_COLLECTION_METADATA,
    TOP_N_MAKEUP_COLLECTION,
    TOP_N_MAKEUP_COLLECTION_METADATA,
    BC_POST;

    /**
     * One day, 86,400,000 ms, measured from the last stamp.
     */
    private static final long TIME_TO_LIVE = TimeUnit.DAYS.toMillis(1);
    private static final SharedPrefsWrapper PREFS = new SharedPrefsWrapper("CacheKeys");
    private static final Gson GSON = new Gson();

    private String value;
    /**
     * Set once the value has been read from or written to preferences, so a stored null is not
     * read again on every get.
     */
    private boolean loaded;

    private String valueKey() {
        return name() + "_VALUE";
    }

    private String timeKey() {
        return name() + "_TIME";
    }

    /** The stored text, null when nothing is stored. */
    public synchronized String get() {
        if (!loaded) {
            value = PREFS.getString(valueKey(), null);
            loaded = true;
        }
        return value;
    }

    /** Stores the value (its text); the stored time is left as it was. */
    public synchronized void set(Object newValue) {
        value = newValue != null ? newValue.toString() : null;
        loaded = true;
        if (value == null) {
            PREFS.remove(valueKey());
        } else {
            PREFS.putString(valueKey(), value);
        }
    }

    /** Stamps the entry with the current time. */
    public void save() {
        markUpdated();
    }

    /** Stores the value: text and JSON as they are, other objects as JSON. */
    public synchronized void save(Object newValue) {
        // Text and org.json values keep their own toString form; anything else goes through Gson,
        // so an Integer 5 is stored as "5" and a plain object as its JSON text.
        if (newValue == null || newValue instanceof CharSequence || newValue instanceof JSONObject || newValue instanceof JSONArray) {
            set(newValue);
        } else {
            set(GSON.toJson(newValue));
        }
        // set re-enters the lock this method already holds, and the stamp is taken only after the
        // value is written.
        save();
    }

    public JSONObject getJson() {
        String text = get();
        try {
            // Text that is not a JSON object, such as an array or plain words, gives null, as does
            // an empty entry.
            return text != null ? new JSONObject(text) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    public void setJson(JSONObject json) {
        save(json);
    }

    public JSONArray getJsonArray() {
        String text = get();
        try {
            return text != null ? new JSONArray(text) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    /** The stored time is renewed, the value kept. */
    public void markUpdated() {
        PREFS.putLong(timeKey(), System.currentTimeMillis());
    }

    /** When the entry was last stamped, null if never. */
    public Long getQueryTime() {
        // contains is checked first because getLong needs a default, and 0 would otherwise look
        // like a real stamp.
        return PREFS.contains(timeKey()) ? PREFS.getLong(timeKey(), 0L) : null;
    }

    /** Nothing stored, or stored longer ago than a day (or in the future). */
    public boolean isExpired() {
        if (isInvalidated()) {
            return true;
        }
        // A missing stamp reads as 0, so the age is the whole clock value and the entry counts as
        // expired. Example: stamped 25 hours ago, the age is 90,000,000 ms, which is over the
        // 86,400,000 limit.
        long age = System.currentTimeMillis() - PREFS.getLong(timeKey(), 0L);
        // A negative age means the stamp lies in the future, for instance after the device clock
        // moved back, and this also counts as expired.
        return age < 0 || age > TIME_TO_LIVE;
    }

    /** Nothing is stored: never saved, or cleared. */
    public boolean isInvalidated() {
        return get() == null;
    }

    public synchronized void clear() {
        value = null;
        loaded = true;
        // Removes both keys, so afterwards isInvalidated and isExpired are true and getQueryTime
        // is null.
        PREFS.remove(valueKey());
        PREFS.remove(timeKey());
    }
}

/*
 * Keeps, for each numeric id, an ordered list of look ids as one comma-joined string in a private
 * SharedPreferences file. SavedLookStore parses that string into a list, and each add or remove
 * rewrites the whole string. Its methods are synchronized, so the read and the rewrite do not
 * interleave with each other. clear drops every id's entry at once.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.AppContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Looks saved during video consultations, by customer (or call) id.
 */
public final class SavedLookPreference {

    private static final String PREF_NAME = "SavedLookPreference";

    private SavedLookPreference() {
    }

    static SharedPreferences prefs() {
        return AppContext.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static ListenableFuture<Void> clear() {
        // commit writes synchronously, so the returned future is already complete.
        prefs().edit().clear().commit();
        return Futures.immediateFuture(null);
    }

    public static final class SavedLookStore {
        private SavedLookStore() {
        }

        private static String key(long id) {
            return "LOOKS_" + id;
        }

        public static synchronized List<String> getSavedLooks(long id) {
            String value = prefs().getString(key(id), "");
            // A missing or empty entry gives a new empty list, and both branches return a mutable
            // copy that removeSavedLook can change.
            return TextUtils.isEmpty(value) ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(value.split(",")));
        }

        public static synchronized void put(long id, String lookId) {
            // The LinkedHashSet keeps the stored order and skips duplicates, so adding "a" to
            // "a,b" still stores "a,b".
            Set<String> looks = new LinkedHashSet<>(getSavedLooks(id));
            looks.add(lookId);
            prefs().edit().putString(key(id), TextUtils.join(",", looks)).apply();
        }

        public static synchronized void removeSavedLook(long id, String lookId) {
            List<String> looks = getSavedLooks(id);
            // List.remove takes out only the first matching entry.
            looks.remove(lookId);
            prefs().edit().putString(key(id), TextUtils.join(",", looks)).apply();
        }
    }
}

/*
 * The base for named settings stores, each backed by a private SharedPreferences file. The
 * constructor loads every stored entry into a HashMap, subclasses read and write that map through
 * the typed getters and put(), and save() replaces the whole file with the map. All access is
 * synchronized on the instance. The __saved entry records that save() ran at least once.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.pf.common.AppContext;

import java.util.Map;

/**
 * A set of developer settings kept in its own preferences file. Changes are held in memory until
 * {@link #save()}; {@link #reload()} drops them.
 */
public abstract class BaseConfigHelper {

    public static final String ROOT_FOLDER = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MakeupCam/";
    public static final String CONFIG_DIR = ROOT_FOLDER + "config/";

    private static final String KEY_SAVED = "__saved";

    private final String name;
    private final java.util.HashMap<String, Object> values = new java.util.HashMap<>();

    protected BaseConfigHelper(String name) {
        this.name = name;
        reload();
    }

    private SharedPreferences prefs() {
        return AppContext.getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public final synchronized void reload() {
        // Clearing first makes keys that were removed from the file since the last load disappear
        // from the map too.
        values.clear();
        try {
            values.putAll(prefs().getAll());
        } catch (RuntimeException e) {
            // No context yet: the defaults apply.
        }
    }

    public final synchronized void save() {
        // clear() before writing drops keys that put(key, null) removed, so the file mirrors the
        // map exactly.
        SharedPreferences.Editor editor = prefs().edit().clear();
        for (Map.Entry<String, ?> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof Boolean) {
                editor.putBoolean(e.getKey(), (Boolean) v);
            } else if (v instanceof Integer) {
                editor.putInt(e.getKey(), (Integer) v);
            } else if (v instanceof Long) {
                editor.putLong(e.getKey(), (Long) v);
            } else if (v instanceof Float) {
                editor.putFloat(e.getKey(), (Float) v);
            } else if (v != null) {
                // Any other type, such as a Set, is stored as its toString() text and is read back
                // as a String.
                editor.putString(e.getKey(), v.toString());
            }
        }
        // commit() writes synchronously, so the values and the marker are on disk when save()
        // returns.
        editor.putBoolean(KEY_SAVED, true).commit();
        // Mirrors the marker into the map so that hasConfigFile() is true without a reload.
        values.put(KEY_SAVED, true);
    }

    public final synchronized void delete() {
        values.clear();
        prefs().edit().clear().commit();
    }

    /**
     * True once settings were saved (and not deleted since).
     */
    public final synchronized boolean hasConfigFile() {
        return Boolean.TRUE.equals(values.get(KEY_SAVED));
    }

    protected final synchronized boolean getBoolean(String key) {
        Object v = values.get(key);
        // A missing or non-Boolean value reads as false; there is no default parameter.
        return v instanceof Boolean && (Boolean) v;
    }

    protected final synchronized int getInt(String key, int def) {
        Object v = values.get(key);
        // A value of another type, such as a Long under this key, returns def and is not
        // converted.
        return v instanceof Integer ? (Integer) v : def;
    }

    protected final synchronized String getString(String key, String def) {
        Object v = values.get(key);
        return v instanceof String ? (String) v : def;
    }

    protected final synchronized void put(String key, Object value) {
        // Null removes the key, so the next save() also drops it from the file.
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }
}

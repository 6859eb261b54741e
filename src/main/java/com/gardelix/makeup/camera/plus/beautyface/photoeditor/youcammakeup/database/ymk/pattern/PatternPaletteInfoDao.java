/*
 * Looks up how patterns and palettes are paired in the PatternPalette table, in either direction.
 * Both public methods call one query helper with the result column and key column swapped. Each
 * call runs a single DISTINCT query whose IN list has one bound parameter per key, and the cursor
 * is always closed before the list is returned.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.pattern;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/** Which patterns and palettes go together (table PatternPalette). */
public final class PatternPaletteInfoDao {
    private PatternPaletteInfoDao() {
    }

    /**
     * Returns the distinct values of column from rows whose keyColumn matches any key; the order
     * is whatever SQLite returns, since no ORDER BY is given.
     */
    private static List<String> query(SQLiteDatabase db, String column, String keyColumn, List<String> keys) {
        List<String> out = new ArrayList<>();
        // An empty key list returns an empty list without touching the database.
        if (keys.isEmpty()) {
            return out;
        }
        // Builds one placeholder per key, so the keys are bound rather than written into the SQL;
        // for three keys the selection is "PatternGUID IN (?,?,?)".
        StringBuilder selection = new StringBuilder(keyColumn).append(" IN (");
        for (int i = 0; i < keys.size(); i++) {
            selection.append(i == 0 ? "?" : ",?");
        }
        selection.append(')');
        Cursor c = null;
        try {
            // The leading true makes the query DISTINCT, so a palette paired with two of the given
            // patterns appears only once.
            c = db.query(true, "PatternPalette", new String[]{column}, selection.toString(), keys.toArray(new String[0]), null, null, null, null);
            while (c.moveToNext()) {
                out.add(c.getString(0));
            }
        } finally {
            // c stays null if db.query throws, hence the check before closing.
            if (c != null) {
                c.close();
            }
        }
        return out;
    }

    /** The palettes paired with any of the patterns. */
    public static List<String> getPaletteIds(SQLiteDatabase db, List<String> patternIds) {
        return query(db, "PaletteGUID", "PatternGUID", patternIds);
    }

    /** The patterns paired with any of the palettes. */
    public static List<String> getPatternIds(SQLiteDatabase db, List<String> paletteIds) {
        return query(db, "PatternGUID", "PaletteGUID", paletteIds);
    }
}

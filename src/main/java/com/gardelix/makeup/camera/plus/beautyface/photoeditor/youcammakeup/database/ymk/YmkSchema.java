/*
 * Defines every makeup table as a name mapped to its SQL column list, kept in insertion order so
 * tables are created and listed in the same order each time. The same map serves three uses:
 * create issues the CREATE statements, getTableNames lists the tables, and columns parses a
 * definition back into plain column names.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The tables of the makeup database (youcammakeup.sqlite and youcammakeup-live.sqlite), in the
 * columns the DAOs read and write. Both files get the same tables, so the union connection can
 * show each table as one view over both.
 */
public final class YmkSchema {
    /**
     * Each value is pasted as-is into CREATE TABLE, so it must stay valid SQL with each column's
     * name as the first word of its comma-separated entry, which columns relies on.
     */
    private static final Map<String, String> TABLES = new LinkedHashMap<>();

    static {
        TABLES.put("Category", "CategoryId INTEGER, SortIndex INTEGER, Json TEXT");
        TABLES.put("BeautyFilm", "CategoryId INTEGER, SortIndex INTEGER, FilmId INTEGER, Json TEXT");
        TABLES.put("PatternInfo", "GUID TEXT, Name TEXT, BeautyMode TEXT, SubType TEXT, Source TEXT, SkuGUID TEXT, ItemGUID TEXT,"
                + " ColorCount INTEGER, Unlocked INTEGER DEFAULT 1, Removable INTEGER DEFAULT 1, SupportMode TEXT, Json TEXT");
        TABLES.put("PaletteInfo", "GUID TEXT, Name TEXT, ColorNumber TEXT, BeautyMode TEXT, Source TEXT, SkuGUID TEXT, ItemGUID TEXT,"
                + " ColorCount INTEGER, Removable INTEGER DEFAULT 1, Json TEXT");
        TABLES.put("PatternPalette", "PatternGUID TEXT, PaletteGUID TEXT, Source TEXT, TextureType TEXT, TextureMode TEXT,"
                + " ColorIds TEXT, ColorIndices TEXT, V0 TEXT, V1 TEXT, V2 TEXT, V3 TEXT, V4 TEXT, V5 TEXT, V6 TEXT, V7 TEXT, Extra TEXT");
        TABLES.put("PanelProduct", "PanelId TEXT, Sku TEXT, PatternGUID TEXT, SortOrder INTEGER");
        TABLES.put("LookInfo", "GUID TEXT, Name TEXT, LookType TEXT, Source TEXT, SupportMode TEXT, Thumbnail TEXT, MetadataId INTEGER,"
                + " Favorite INTEGER DEFAULT 0, Visible INTEGER DEFAULT 1, SortOrder INTEGER, Json TEXT");
        TABLES.put("MakeupItemMetadata", "ItemId INTEGER, GUID TEXT, Json TEXT");
        TABLES.put("MakeupCategory", "CategoryId INTEGER, Json TEXT, Updated INTEGER DEFAULT 0");
        TABLES.put("MakeupItem", "ItemId INTEGER, CategoryId INTEGER");
        TABLES.put("SkuSet", "GUID TEXT, Json TEXT");
        TABLES.put("SkuSetPattern", "SkuSetGUID TEXT, PatternGUID TEXT, Json TEXT");
        TABLES.put("TemplateRecord", "GUID TEXT, Path TEXT, Version INTEGER");
        TABLES.put("EventItem", "EventKey TEXT, ItemId INTEGER");
        TABLES.put("EventTemplate", "EventId TEXT, TemplateGUID TEXT");
        TABLES.put("QuickLaunch", "Id TEXT, Json TEXT");
        TABLES.put("MakeupCollection", "CollectionGUID TEXT, CollectionMeta TEXT, is_read INTEGER DEFAULT 0");
        TABLES.put("SkuItem", "ItemGUID TEXT, SkuGUID TEXT, Json TEXT");
    }

    private YmkSchema() {
    }

    public static List<String> getTableNames() {
        // Returns a fresh copy wrapped read-only, so callers cannot change the table set through
        // it.
        return Collections.unmodifiableList(new ArrayList<>(TABLES.keySet()));
    }

    /** The column names of a table. */
    public static String[] columns(String table) {
        String definition = TABLES.get(table);
        if (definition == null) {
            // Only names in TABLES are accepted; any other name, null included, throws instead of
            // giving an empty array.
            throw new IllegalArgumentException("unknown table " + table);
        }
        // Splitting on commas assumes no column definition holds a comma of its own. For
        // TemplateRecord, "GUID TEXT, Path TEXT, Version INTEGER" gives GUID, Path and Version,
        // and a type or DEFAULT clause after a name is dropped.
        String[] parts = definition.split(",");
        String[] names = new String[parts.length];
        for (int i = 0; i < parts.length; i++) {
            names[i] = parts[i].trim().split("\\s+")[0];
        }
        return names;
    }

    /** Creates every table that is missing. */
    public static void create(SQLiteDatabase db) {
        for (Map.Entry<String, String> table : TABLES.entrySet()) {
            // IF NOT EXISTS leaves an existing table untouched, so a table that already exists
            // keeps its old columns even when its definition here has changed.
            db.execSQL("CREATE TABLE IF NOT EXISTS '" + table.getKey() + "' (" + table.getValue() + ")");
        }
    }
}

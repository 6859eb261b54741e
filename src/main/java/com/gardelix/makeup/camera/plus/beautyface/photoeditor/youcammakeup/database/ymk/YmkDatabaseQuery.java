/*
 * Reads and writes the makeup tables through static methods grouped in nested DAO classes, with
 * nested value classes for their rows. Most reads follow one pattern: return an empty result for a
 * null database, open a cursor, copy one column into a list, catch and log any Throwable, and
 * close the cursor in finally. Callers therefore get an empty list or null instead of an
 * exception. The LipstickDao writes do not catch. Before use, they pass the table name through
 * YmkDatabase.queryDatabaseString, while the reads name tables directly. LipstickData moves in and
 * out of PatternPalette as all-text columns, with V0 to V7 as its eight value slots.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.YmkDatabase;
import com.pf.common.utility.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Queries on the makeup tables (see {@link YmkSchema}): pattern and palette rows, the per
 * pattern-palette values ("lipstick data") and the products placed on the panels.
 */
public final class YmkDatabaseQuery {
    private static final String TAG = "YmkDatabaseQuery";

    private YmkDatabaseQuery() {
    }

    /**
     * Runs a DISTINCT query for one column and returns its values in orderBy order, or in no set
     * order when orderBy is null. Any failure is caught and logged: a null db or args, a bad
     * column or a SQL error. The list then holds the rows read before the failure, usually none.
     * The number of arguments must match the ? placeholders in selection.
     */
    static List<String> strings(SQLiteDatabase db, String table, String column, String selection, List<String> args, String orderBy) {
        List<String> out = new ArrayList<>();
        Cursor c = null;
        try {
            // Distinct collapses repeats. For example, two PatternPalette rows pairing the same
            // pattern with one palette under different sources yield that pattern once.
            c = db.query(true, table, new String[]{column}, selection, args.toArray(new String[0]), null, null, orderBy, null);
            while (c.moveToNext()) {
                out.add(c.getString(0));
            }
        } catch (Throwable e) {
            Log.error(TAG, "query " + table + "." + column, e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return out;
    }

    /** The name a source (a SourceType or its name) is stored under. */
    static String sourceName(Object source) {
        // An enum is stored under name() and any other value under String.valueOf, so an enum
        // constant and its name() string select the same rows.
        return source instanceof Enum ? ((Enum<?>) source).name() : String.valueOf(source);
    }

    /**
     * Builds one placeholder per argument: inClause("GUID", 3) gives "GUID IN (?,?,?)". With count
     * 0 it gives "GUID IN ()", so the callers skip empty input before calling it.
     */
    static String inClause(String column, int count) {
        StringBuilder sb = new StringBuilder(column).append(" IN (");
        for (int i = 0; i < count; i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.append(')').toString();
    }

    /** A product placed on a panel (palette): which SKU item it is and its pattern. */
    public static final class LipstickResult {
        /**
         * Every field is empty, so the numeric getters return their fallbacks. NOT_FOUND and NONE
         * refer to this same object, so a reference comparison cannot tell a missing row from an
         * empty one.
         */
        public static final LipstickData EMPTY = new LipstickData("", "", "", "", "", "", "", "", "", "", "", "", "", "");
        public static final LipstickData NOT_FOUND = EMPTY;
        public static final LipstickData NONE = EMPTY;

        private final String panelId;
        private final String sku;
        private final String patternGuid;
        private final int sortOrder;

        public LipstickResult(String panelId, String sku, String patternGuid, int sortOrder) {
            this.panelId = panelId;
            this.sku = sku;
            this.patternGuid = patternGuid;
            this.sortOrder = sortOrder;
        }

        public String getPanelId() {
            return panelId;
        }

        public String getSku() {
            return sku;
        }

        public String getPatternGuid() {
            return patternGuid;
        }

        public int getSortOrder() {
            return sortOrder;
        }

        /**
         * The keys are the PanelProduct columns of YmkSchema, and LipstickDao.insert stores this
         * map as the whole row.
         */
        ContentValues toContentValues() {
            ContentValues values = new ContentValues();
            values.put("PanelId", panelId);
            values.put("Sku", sku);
            values.put("PatternGUID", patternGuid);
            values.put("SortOrder", sortOrder);
            return values;
        }

        /**
         * The values stored for one pattern on one palette. All are kept as the strings of the
         * table; the numeric getters give -1000 (colors and positions) or -1 (shape) when a value
         * is empty. Slots: colorOne, colorTwo, colorThree (arch), colorFour (thickness), shape,
         * opacity (horizontal position), gloss (animation delay), shape intensity (vertical
         * position, animation repeat).
         */
        public static final class LipstickData {
            private final String patternGuid;
            private final String paletteGuid;
            private final String textureType;
            private final String colorIds;
            private final String colorIndices;
            /**
             * The eight slots map in order to columns V0 to V7. Every numeric getter below reads
             * one slot as an int under a feature-specific name.
             */
            private final String[] values;
            private final String extra;

            public LipstickData(String patternGuid, String paletteGuid, String textureType, String colorIds, String colorIndices,
                                String colorOne, String colorTwo, String colorThree, String colorFour, String shape,
                                String opacity, String gloss, String shapeIntensity, String extra) {
                // Null inputs become empty strings, so the getters and toContentValues never see
                // null. A row read with NULL columns is therefore written back with empty strings.
                this.patternGuid = nonNull(patternGuid);
                this.paletteGuid = nonNull(paletteGuid);
                this.textureType = nonNull(textureType);
                this.colorIds = nonNull(colorIds);
                this.colorIndices = nonNull(colorIndices);
                this.values = new String[]{nonNull(colorOne), nonNull(colorTwo), nonNull(colorThree), nonNull(colorFour),
                        nonNull(shape), nonNull(opacity), nonNull(gloss), nonNull(shapeIntensity)};
                this.extra = nonNull(extra);
            }

            private static String nonNull(String s) {
                return s == null ? "" : s;
            }

            private int value(int slot, int fallback) {
                try {
                    // Trims before parsing, so " 42 " gives 42. Empty or blank text gives the
                    // fallback, and so does text that is not an int, such as "4.5" or a number
                    // past the int range; nothing is thrown.
                    return TextUtils.isEmpty(values[slot]) ? fallback : Integer.parseInt(values[slot].trim());
                } catch (NumberFormatException e) {
                    return fallback;
                }
            }

            public String getPatternGuid() {
                return patternGuid;
            }

            public String getPaletteGuid() {
                return paletteGuid;
            }

            public String getTextureType() {
                return textureType;
            }

            public String getColorIds() {
                return colorIds;
            }

            public String getColorId() {
                // Returns the text before the first comma: "12,7,3" gives "12". A list without
                // commas is returned whole, and an empty list gives "".
                return colorIds.contains(",") ? colorIds.substring(0, colorIds.indexOf(',')) : colorIds;
            }

            public String getColorIndices() {
                return colorIndices;
            }

            public String getExtra() {
                return extra;
            }

            public int getColor() {
                return getColorOne();
            }

            public int getColorOne() {
                return value(0, -1000);
            }

            public int getColorTwo() {
                return value(1, -1000);
            }

            public int getColorThree() {
                return value(2, -1000);
            }

            public int getColorFour() {
                return value(3, -1000);
            }

            public int getShape() {
                return value(4, -1);
            }

            public int getOpacity() {
                return value(5, -1000);
            }

            public int getGloss() {
                return value(6, -1000);
            }

            public int getShapeIntensity() {
                return value(7, -1000);
            }

            /**
             * The named getters are aliases of the eight slots, so several names read one value.
             * For example, getShapeIntensity, getVerticalPosition, getAnimationRepeat,
             * getShimmerIntensity and getShadowIntensity all return slot 7.
             */
            public int getArch() {
                return getColorThree();
            }

            public int getThickness() {
                return getColorFour();
            }

            public int getHorizontalPosition() {
                return getOpacity();
            }

            public int getVerticalPosition() {
                return getShapeIntensity();
            }

            public int getAnimationDelay() {
                return getGloss();
            }

            public int getAnimationRepeat() {
                return getShapeIntensity();
            }

            public int getShimmerColor() {
                return getColorTwo();
            }

            public int getShimmerDensity() {
                return getColorThree();
            }

            public int getShimmerSize() {
                return getColorFour();
            }

            public int getShimmerIntensity() {
                return getShapeIntensity();
            }

            public int getShimmerGranularity() {
                // Returns slot 3, the same value as getShimmerSize, getThickness and getColorFour.
                return getShimmerSize();
            }

            public String getTexture() {
                return textureType;
            }

            public String getColorNumbers() {
                return colorIndices;
            }

            /** Eyebrow values: alpha, smoothness, highlight, shadow, (shape), surface and the two intensities. */
            public int getAlpha() {
                return getColorOne();
            }

            public int getSmoothness() {
                return getColorTwo();
            }

            public int getHighlight() {
                return getColorThree();
            }

            public int getShadow() {
                return getColorFour();
            }

            public int getSurface() {
                return getOpacity();
            }

            public int getHighlightIntensity() {
                return getGloss();
            }

            public int getShadowIntensity() {
                return getShapeIntensity();
            }

            /** Lipstick adjustment values: color, tone, highlight, brightness and finish. */
            public int getColorValue() {
                return getColorOne();
            }

            public int getTone() {
                return getColorTwo();
            }

            public int getBrightness() {
                return getColorFour();
            }

            public int getFinish() {
                return getOpacity();
            }

            /**
             * Returns the raw text of slot 7 without parsing it, so it can be "" where
             * getShapeIntensity gives -1000.
             */
            public String getShineIntensityText() {
                return values[7];
            }

            /**
             * Writes slot i as column "V" + i, the same names that from reads. Source is left out,
             * and saveLipstick adds it.
             */
            ContentValues toContentValues() {
                ContentValues cv = new ContentValues();
                cv.put("PatternGUID", patternGuid);
                cv.put("PaletteGUID", paletteGuid);
                cv.put("TextureType", textureType);
                cv.put("ColorIds", colorIds);
                cv.put("ColorIndices", colorIndices);
                for (int i = 0; i < values.length; i++) {
                    cv.put("V" + i, values[i]);
                }
                cv.put("Extra", extra);
                return cv;
            }

            /**
             * Finds columns by name, so the cursor can come from a query of all columns in any
             * order. A missing column throws IllegalArgumentException, which queryLipstick catches
             * and turns into EMPTY.
             */
            static LipstickData from(Cursor c) {
                String[] v = new String[8];
                for (int i = 0; i < v.length; i++) {
                    v[i] = c.getString(c.getColumnIndexOrThrow("V" + i));
                }
                return new LipstickData(c.getString(c.getColumnIndexOrThrow("PatternGUID")), c.getString(c.getColumnIndexOrThrow("PaletteGUID")),
                        c.getString(c.getColumnIndexOrThrow("TextureType")), c.getString(c.getColumnIndexOrThrow("ColorIds")),
                        c.getString(c.getColumnIndexOrThrow("ColorIndices")), v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7],
                        c.getString(c.getColumnIndexOrThrow("Extra")));
            }

            @Override
            public String toString() {
                return "LipstickData{" + patternGuid + "/" + paletteGuid + "}";
            }
        }
    }

    /** The PanelProduct and PatternPalette tables. */
    public static final class LipstickDao {
        private LipstickDao() {
        }

        /**
         * Reads every PanelProduct row ordered by SortOrder. A null db throws inside the try, and
         * that error, like any other, is logged and leaves the rows read so far, usually none.
         */
        public static List<LipstickResult> queryAll(SQLiteDatabase db) {
            List<LipstickResult> out = new ArrayList<>();
            Cursor c = null;
            try {
                c = db.query("PanelProduct", new String[]{"PanelId", "Sku", "PatternGUID", "SortOrder"}, null, null, null, null, "SortOrder");
                while (c.moveToNext()) {
                    out.add(new LipstickResult(c.getString(0), c.getString(1), c.getString(2), c.getInt(3)));
                }
            } catch (Throwable e) {
                Log.error(TAG, "queryAll", e);
            } finally {
                if (c != null) {
                c.close();
            }
            }
            return out;
        }

        public static boolean insert(SQLiteDatabase db, LipstickResult product) {
            // SQLiteDatabase.insert returns -1 on failure instead of throwing, so the result is
            // true only when a row id came back. YmkSchema declares no constraint on PanelProduct,
            // so duplicate products are all stored.
            return db.insert(YmkDatabase.queryDatabaseString(db, "PanelProduct"), null, product.toContentValues()) >= 0;
        }

        public static int deleteAll(SQLiteDatabase db) {
            // The null where-clause removes every row, and the return value is the number of rows
            // removed.
            return db.delete(YmkDatabase.queryDatabaseString(db, "PanelProduct"), null, null);
        }

        /** The patterns (templates) paired with the palette, of the source when one is given. */
        public static List<String> queryStringList(SQLiteDatabase db, String paletteGuid, com.pf.ymk.model.YMKPrimitiveData.SourceType source) {
            // Reads the PatternGUID column one value per row, without DISTINCT or ordering, so a
            // pattern paired twice with the palette appears twice.
            return queryPaletteColumn(db, "PatternGUID", paletteGuid, source);
        }

        public static List<String> getPatternIds(SQLiteDatabase db, String paletteGuid, com.pf.ymk.model.YMKPrimitiveData.SourceType source) {
            // Same result as queryStringList.
            return queryStringList(db, paletteGuid, source);
        }

        /** The palettes paired with the pattern, of the source when one is given. */
        public static List<String> getPaletteIds(SQLiteDatabase db, String patternGuid, com.pf.ymk.model.YMKPrimitiveData.SourceType source) {
            List<String> out = new ArrayList<>();
            if (db == null) {
                return out;
            }
            Cursor c = null;
            try {
                // Unlike queryPalettes, this is neither distinct nor ordered, and it matches the
                // source by source.getName() rather than sourceName. String.valueOf makes a null
                // guid the text "null", which matches only rows holding that text.
                c = source != null
                        ? db.query("PatternPalette", new String[]{"PaletteGUID"}, "PatternGUID=? AND Source=?",
                        new String[]{String.valueOf(patternGuid), source.getName()}, null, null, null)
                        : db.query("PatternPalette", new String[]{"PaletteGUID"}, "PatternGUID=?",
                        new String[]{String.valueOf(patternGuid)}, null, null, null);
                while (c.moveToNext()) {
                    out.add(c.getString(0));
                }
            } catch (Throwable e) {
                Log.error(TAG, "getPaletteIds", e);
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            return out;
        }

        public static List<String> queryPrimitiveNames(SQLiteDatabase db, String paletteGuid, com.pf.ymk.model.YMKPrimitiveData.SourceType source) {
            // Same result as queryStringList: pattern guids, not names.
            return queryStringList(db, paletteGuid, source);
        }

        /** The lipstick texture names stored for the palette, of the source when one is given. */
        public static List<String> queryColorNames(SQLiteDatabase db, String paletteGuid, com.pf.ymk.model.YMKPrimitiveData.SourceType source) {
            // Reads the TextureType column, one entry per row, so repeats and empty strings are
            // kept.
            return queryPaletteColumn(db, "TextureType", paletteGuid, source);
        }

        /**
         * The column is inserted as a name rather than bound as an argument, so it must be a real
         * PatternPalette column. Otherwise the query fails and the empty list is returned after
         * logging.
         */
        private static List<String> queryPaletteColumn(SQLiteDatabase db, String column, String paletteGuid, com.pf.ymk.model.YMKPrimitiveData.SourceType source) {
            List<String> out = new ArrayList<>();
            if (db == null) {
                return out;
            }
            Cursor c = null;
            try {
                c = source != null
                        ? db.query("PatternPalette", new String[]{column}, "PaletteGUID=? AND Source=?",
                        new String[]{String.valueOf(paletteGuid), source.getName()}, null, null, null)
                        : db.query("PatternPalette", new String[]{column}, "PaletteGUID=?",
                        new String[]{String.valueOf(paletteGuid)}, null, null, null);
                while (c.moveToNext()) {
                    out.add(c.getString(0));
                }
            } catch (Throwable e) {
                Log.error(TAG, "queryPaletteColumn", e);
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            return out;
        }

        /** The values of a pattern on a palette, or {@link LipstickResult#EMPTY}. */
        public static LipstickResult.LipstickData queryLipstick(SQLiteDatabase db, String patternGuid, String paletteGuid) {
            // With several rows for the same pattern and palette only the first is read.
            // saveLipstick deletes before inserting so that it leaves one row per pair.
            if (db == null) {
                return LipstickResult.EMPTY;
            }
            Cursor c = null;
            try {
                c = db.query("PatternPalette", null, "PatternGUID=? AND PaletteGUID=?",
                        new String[]{String.valueOf(patternGuid), String.valueOf(paletteGuid)}, null, null, null);
                return c.moveToFirst() ? LipstickResult.LipstickData.from(c) : LipstickResult.EMPTY;
            } catch (Throwable e) {
                Log.error(TAG, "queryLipstick", e);
                return LipstickResult.EMPTY;
            } finally {
                if (c != null) {
                c.close();
            }
            }
        }

        /** Replaces the values of the data's pattern on its palette. */
        public static boolean saveLipstick(SQLiteDatabase db, LipstickResult.LipstickData data, String source) {
            String table = YmkDatabase.queryDatabaseString(db, "PatternPalette");
            // The delete removes the pair's rows of every source, not only this one. After a
            // successful save the pair exists once, under the given source.
            db.delete(table, "PatternGUID=? AND PaletteGUID=?", new String[]{data.getPatternGuid(), data.getPaletteGuid()});
            ContentValues cv = data.toContentValues();
            // Added here because LipstickData carries no source of its own.
            cv.put("Source", source);
            return db.insert(table, null, cv) >= 0;
        }

        /**
         * A palette with the given number of colors: one paired with the pattern, or with a null
         * pattern any such palette; null when none.
         */
        public static String queryPaletteId(SQLiteDatabase db, String patternGuid, int colorCount) {
            // With a pattern it joins PaletteInfo to PatternPalette; without one it searches
            // PaletteInfo alone. LIMIT 1 with no ORDER BY means that among several matches, which
            // one comes back is not fixed.
            if (db == null) {
                return null;
            }
            Cursor c = null;
            try {
                c = patternGuid != null
                        ? db.rawQuery("SELECT p.GUID FROM PaletteInfo p JOIN PatternPalette pp ON pp.PaletteGUID = p.GUID"
                                + " WHERE pp.PatternGUID=? AND p.ColorCount=? LIMIT 1",
                        new String[]{patternGuid, String.valueOf(colorCount)})
                        : db.rawQuery("SELECT GUID FROM PaletteInfo WHERE ColorCount=? LIMIT 1",
                        new String[]{String.valueOf(colorCount)});
                return c.moveToFirst() ? c.getString(0) : null;
            } catch (Throwable e) {
                Log.error(TAG, "queryPaletteId", e);
                return null;
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        /** The patterns paired with a palette, of one source or (null) of all. */
        public static List<String> queryGuids(SQLiteDatabase db, String paletteGuid, Object source) {
            // Accepts the source as an enum or a string through sourceName. Returns distinct guids
            // in rowid order, and a null db gives an immutable empty list that callers must not
            // add to.
            List<String> args = new ArrayList<>();
            args.add(String.valueOf(paletteGuid));
            String selection = "PaletteGUID=?";
            if (source != null) {
                selection += " AND Source=?";
                args.add(sourceName(source));
            }
            return db == null ? Collections.<String>emptyList() : strings(db, "PatternPalette", "PatternGUID", selection, args, "rowid");
        }

        /** The palettes paired with a pattern, of one source or (null) of all. */
        public static List<String> queryPalettes(SQLiteDatabase db, String patternGuid, Object source) {
            List<String> args = new ArrayList<>();
            args.add(String.valueOf(patternGuid));
            String selection = "PatternGUID=?";
            if (source != null) {
                selection += " AND Source=?";
                args.add(sourceName(source));
            }
            return db == null ? Collections.<String>emptyList() : strings(db, "PatternPalette", "PaletteGUID", selection, args, "rowid");
        }

        /**
         * The patterns of a palette that have the color (when given), of one source (when given),
         * of the texture types (a name or a collection, when given) and of one of the texture modes (when given).
         */
        public static List<String> queryPatterns(SQLiteDatabase db, String paletteGuid, Object colorId, Object source,
                                                 Object textureTypes, Collection<?> textureModes) {
            List<String> args = new ArrayList<>();
            args.add(String.valueOf(paletteGuid));
            StringBuilder selection = new StringBuilder("PaletteGUID=?");
            if (colorId != null && !TextUtils.isEmpty(colorId.toString())) {
                // Wrapping ColorIds in commas matches whole ids only. With colorId 7, "17,7,3"
                // becomes ",17,7,3," and matches "%,7,%", while "17,27" does not match.
                selection.append(" AND (',' || ColorIds || ',') LIKE ?");
                args.add("%," + colorId + ",%");
            }
            if (source != null) {
                selection.append(" AND Source=?");
                args.add(sourceName(source));
            }
            // A String type adds an equality test and a non-empty Collection adds an IN list. An
            // empty string, an empty collection, null or any other type adds no texture filter.
            if (textureTypes instanceof String && !((String) textureTypes).isEmpty()) {
                selection.append(" AND TextureType=?");
                args.add((String) textureTypes);
            } else if (textureTypes instanceof Collection && !((Collection<?>) textureTypes).isEmpty()) {
                selection.append(" AND ").append(inClause("TextureType", ((Collection<?>) textureTypes).size()));
                for (Object type : (Collection<?>) textureTypes) {
                    args.add(String.valueOf(type));
                }
            }
            // Each mode is bound as String.valueOf of the element, so an enum element is compared
            // by its toString.
            if (textureModes != null && !textureModes.isEmpty()) {
                selection.append(" AND ").append(inClause("TextureMode", textureModes.size()));
                for (Object mode : textureModes) {
                    args.add(String.valueOf(mode));
                }
            }
            return db == null ? Collections.<String>emptyList() : strings(db, "PatternPalette", "PatternGUID", selection.toString(), args, "rowid");
        }

        /** The texture (lipstick) types used by the patterns of a palette. */
        public static List<String> queryLipstickTypes(SQLiteDatabase db, String paletteGuid, Object source) {
            List<String> args = new ArrayList<>();
            args.add(String.valueOf(paletteGuid));
            // TextureType<>'' drops empty types. Rows with a NULL TextureType are dropped too,
            // because NULL<>'' is not true. The result is distinct and unordered.
            String selection = "PaletteGUID=? AND TextureType<>''";
            if (source != null) {
                selection += " AND Source=?";
                args.add(sourceName(source));
            }
            return db == null ? Collections.<String>emptyList() : strings(db, "PatternPalette", "TextureType", selection, args, null);
        }
    }

    /** A row of the PatternInfo table. */
    public static final class PatternInfo {
        private final String guid;
        private final String name;
        private final String skuGuid;
        private final boolean unlocked;

        PatternInfo(String guid, String name, String skuGuid, boolean unlocked) {
            this.guid = guid;
            this.name = name;
            this.skuGuid = skuGuid;
            this.unlocked = unlocked;
        }

        public String getGuid() {
            return guid;
        }

        public String getName() {
            return name;
        }

        public String getSkuGuid() {
            return skuGuid;
        }

        public boolean isUnlocked() {
            return unlocked;
        }
    }

    /** A row of the PaletteInfo table. */
    public static final class PaletteInfo {
        private final String guid;
        private final String name;
        private final String colorNumber;
        private final String skuGuid;

        PaletteInfo(String guid, String name, String colorNumber, String skuGuid) {
            this.guid = guid;
            this.name = name;
            this.colorNumber = colorNumber;
            this.skuGuid = skuGuid;
        }

        public String getGuid() {
            return guid;
        }

        public String getName() {
            return name;
        }

        public String getColorNumber() {
            return colorNumber;
        }

        public String getSkuGuid() {
            return skuGuid;
        }
    }

    /**
     * Lookups on PatternInfo. get and Queries.findPatternInfo both delegate to getPatternInfo and
     * give the same result.
     */
    public static final class PatternInfoDao {
        private PatternInfoDao() {
        }

        /** The pattern with the guid, or null. */
        public static PatternInfo getPatternInfo(SQLiteDatabase db, String guid) {
            if (db == null) {
                return null;
            }
            Cursor c = null;
            try {
                c = db.query("PatternInfo", new String[]{"GUID", "Name", "SkuGUID", "Unlocked"}, "GUID=?",
                        new String[]{String.valueOf(guid)}, null, null, null);
                // Reads the first row with the guid, and any non-zero Unlocked value counts as
                // unlocked.
                return c.moveToFirst() ? new PatternInfo(c.getString(0), c.getString(1), c.getString(2), c.getInt(3) != 0) : null;
            } catch (Throwable e) {
                Log.error(TAG, "getPatternInfo", e);
                return null;
            } finally {
                if (c != null) {
                c.close();
            }
            }
        }

        public static PatternInfo get(SQLiteDatabase db, String guid) {
            return getPatternInfo(db, guid);
        }

        /** The guids of the patterns of a SKU. */
        public static List<String> getBySkuGuid(SQLiteDatabase db, String skuGuid) {
            // Distinct guids of every pattern with this SkuGUID. A null sku becomes the text
            // "null".
            return strings(db, "PatternInfo", "GUID", "SkuGUID=?", Collections.singletonList(String.valueOf(skuGuid)), null);
        }

        public static List<String> getNotRemovablePatternIds(SQLiteDatabase db) {
            // The schema defaults Removable to 1, so only rows stored with an explicit 0 are
            // returned.
            return strings(db, "PatternInfo", "GUID", "Removable=0", Collections.<String>emptyList(), null);
        }

        /** The SKUs the given patterns belong to. */
        public static List<String> getSkuIds(SQLiteDatabase db, List<String> patternGuids) {
            // Empty input returns an immutable empty list without touching the database.
            if (patternGuids.isEmpty()) {
                return Collections.emptyList();
            }
            // SkuGUID<>'' skips patterns without a SKU, and the distinct query collapses shared
            // SKUs. Three patterns of one SKU give one entry, so the result can be shorter than
            // the input and is unordered.
            return strings(db, "PatternInfo", "SkuGUID", inClause("GUID", patternGuids.size()) + " AND SkuGUID<>''", patternGuids, null);
        }

        public static final class Queries {
            private Queries() {
            }

            public static PatternInfo findPatternInfo(SQLiteDatabase db, String guid) {
                return getPatternInfo(db, guid);
            }
        }
    }

    /**
     * Lookups on PaletteInfo, shaped like PatternInfoDao. getPaletteInfo and
     * Queries.findPaletteInfo give the same result.
     */
    public static final class PaletteInfoDao {
        private PaletteInfoDao() {
        }

        /** The palette with the guid, or null. */
        public static PaletteInfo getPaletteInfo(SQLiteDatabase db, String guid) {
            if (db == null) {
                return null;
            }
            Cursor c = null;
            try {
                c = db.query("PaletteInfo", new String[]{"GUID", "Name", "ColorNumber", "SkuGUID"}, "GUID=?",
                        new String[]{String.valueOf(guid)}, null, null, null);
                return c.moveToFirst() ? new PaletteInfo(c.getString(0), c.getString(1), c.getString(2), c.getString(3)) : null;
            } catch (Throwable e) {
                Log.error(TAG, "getPaletteInfo", e);
                return null;
            } finally {
                if (c != null) {
                c.close();
            }
            }
        }

        public static List<String> getNotRemovablePaletteIds(SQLiteDatabase db) {
            // Only palettes stored with Removable 0 are returned, since the column defaults to 1.
            return strings(db, "PaletteInfo", "GUID", "Removable=0", Collections.<String>emptyList(), null);
        }

        /** The SKUs the given palettes belong to. */
        public static List<String> getSkuIds(SQLiteDatabase db, List<String> paletteGuids) {
            if (paletteGuids.isEmpty()) {
                return Collections.emptyList();
            }
            // As in PatternInfoDao.getSkuIds, palettes without a SKU are skipped and shared SKUs
            // appear once.
            return strings(db, "PaletteInfo", "SkuGUID", inClause("GUID", paletteGuids.size()) + " AND SkuGUID<>''", paletteGuids, null);
        }

        public static final class Queries {
            private Queries() {
            }

            public static PaletteInfo findPaletteInfo(SQLiteDatabase db, String guid) {
                return getPaletteInfo(db, guid);
            }
        }
    }
}

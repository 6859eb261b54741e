/*
 * Reads and writes the database rows behind the editor panels: patterns, palettes and their
 * colors, the pairings of patterns with palettes, looks, SKU sets and collections. Almost every
 * read goes through strings and string. These run a DISTINCT query on the readable database and
 * answer with an empty list or null when the database is missing or the query fails, so callers
 * see absence rather than errors. Many values live as JSON in a Json column and are parsed on each
 * call. Writes use the writable database, with table names resolved through
 * YmkDatabase.queryDatabaseString. Most writes are wrapped in deferred Rx types, so nothing
 * happens until they are subscribed, and only some pin themselves to the query scheduler. Shared
 * state is limited to the singleton INSTANCE and the per-feature map of selected patterns.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.YmkDatabase;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.YmkDatabaseQuery;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.favorite.FavoriteLook;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.skuset.SkuSet;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.skuset.SkuSetProduct;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.skuset.SkuSetSupportedPattern;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Answers the panels' questions about patterns, palettes, their colors and looks from the makeup
 * database (tables PatternInfo, PaletteInfo, PatternPalette, PanelProduct and LookInfo of
 * {@link com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.YmkSchema}),
 * and stores what the user makes (custom looks, favorites, lipstick values).
 */
public final class PanelDataCenter {
    private static final String TAG = "PanelDataCenter";

    /**
     * Single shared instance; the few instance methods (querySkuSets, getSkuSetProducts and the
     * like) are reached through it, while most members are static.
     */
    public static final PanelDataCenter INSTANCE = new PanelDataCenter();

    private PanelDataCenter() {
    }

    public static PanelDataCenter getInstance() {
        return INSTANCE;
    }

    /** Where a look comes from, as far as the user is concerned. */
    public enum LookType {
        /**
         * Stored by exact constant name in the LookType column; addCustomLook writes USERMADE for
         * looks the user saves.
         */
        NONE, DEFAULT, DOWNLOAD, USERMADE, COSTUME;

        /** The name the database stores for this type. */
        public String getTypeName() {
            return name();
        }

        /**
         * Matches the stored text ignoring case; null or unknown text gives NONE rather than an
         * error, so getLookType never returns null. Example: "usermade" gives USERMADE, "other"
         * gives NONE.
         */
        static LookType of(String name) {
            for (LookType type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return NONE;
        }
    }

    /** Which camera a pattern or look supports: the photo editor, the live camera or both. */
    public enum SupportMode {
        /**
         * Stored by name in the SupportMode column; the listing methods compare those names as
         * exact text, and treat ALL as matching any requested mode.
         */
        ALL, LIVE, EDIT
    }

    /** Which image of a downloaded item to show. */
    public enum ImageType {
        THUMBNAIL, INPLACE
    }

    /** A text that may carry one value per locale, as a JSON object such as {"en_US":"Red","default":"Red"}. */
    public static class LocalizedText {
        /**
         * Never null: the constructor turns null into empty text, so getLocaleText can trim and
         * test it without checks.
         */
        private final String raw;

        public LocalizedText(String raw) {
            this.raw = raw == null ? "" : raw;
        }

        public String getLocaleText() {
            // The trimmed copy only decides whether the text is a JSON object; non-JSON text is
            // returned untrimmed, as stored.
            String text = raw.trim();
            if (!text.startsWith("{")) {
                return raw;
            }
            try {
                JSONObject json = new JSONObject(text);
                Locale locale = Locale.getDefault();
                // Lookup runs from most to least specific key. Example: with default locale fr_FR
                // and {"fr":"Rouge","default":"Red"}, fr_FR misses, fr hits and "Rouge" is
                // returned; an en_GB device given only en_US and default keys gets the default
                // value, because default is tried before en_US.
                String[] keys = {locale.toString(), locale.getLanguage(), "default", "en_US", "en"};
                for (String key : keys) {
                    if (json.has(key)) {
                        return json.optString(key);
                    }
                }
                // When no preferred key is present, the first key the object's iterator yields is
                // used; an empty object gives empty text.
                return json.length() > 0 ? json.optString(json.keys().next()) : "";
            } catch (JSONException e) {
                // Text that starts with a brace but is not valid JSON is shown as stored.
                return raw;
            }
        }

        @Override
        public String toString() {
            return getLocaleText();
        }
    }

    // ---- database access ----

    private static SQLiteDatabase db() {
        // May return null; every reader checks for that and answers empty or null instead of
        // failing.
        return YmkDatabase.readableDatabase();
    }

    /**
     * Runs a DISTINCT single-column query, so repeated values collapse into one entry: two rows
     * with the same Name give one name. A missing database gives an empty list, and any failure is
     * logged and returns the values read before it. The list is a fresh ArrayList that callers may
     * change.
     */
    private static List<String> strings(String table, String column, String selection, String[] args, String orderBy) {
        List<String> out = new ArrayList<>();
        SQLiteDatabase db = db();
        if (db == null) {
            return out;
        }
        Cursor c = null;
        try {
            c = db.query(true, table, new String[]{column}, selection, args, null, null, orderBy, null);
            while (c.moveToNext()) {
                out.add(c.getString(0));
            }
        } catch (Throwable e) {
            Log.error(TAG, "query " + table, e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return out;
    }

    private static String string(String table, String column, String selection, String[] args) {
        List<String> values = strings(table, column, selection, args, null);
        // Takes the first value only; without an orderBy, the row picked among several is
        // whichever the query yields first. Null means no row, or a null first value.
        return values.isEmpty() ? null : values.get(0);
    }

    private static boolean exists(String table, String guid) {
        // Empty or null guids are rejected before querying, so they never match a row.
        return !TextUtils.isEmpty(guid) && string(table, "GUID", "GUID=?", new String[]{guid}) != null;
    }

    private static String source(YMKPrimitiveData.SourceType sourceType) {
        // Source columns hold the enum's name, so every filter by source passes it through here.
        return sourceType.name();
    }

    // ---- patterns ----

    public static boolean hasPattern(String patternGuid) {
        return exists("PatternInfo", patternGuid);
    }

    /**
     * Availability here is nothing more than the pattern's presence in PatternInfo.
     */
    public static boolean isPatternAvailable(String patternGuid) {
        return hasPattern(patternGuid);
    }

    /** The pattern with the name, feature, source and thumbnail of its row, or null when the database has no such pattern. */
    public static YMKPrimitiveData.PatternPrimitive getPattern(String patternGuid) {
        // The existence check comes first, so a missing pattern costs one query and yields null
        // instead of a primitive filled with fallbacks.
        if (!hasPattern(patternGuid)) {
            return null;
        }
        String[] guid = {patternGuid};
        // The thumbnail comes from the row's JSON; a missing or unparsable JSON gives a null
        // thumbnail rather than an error.
        JSONObject json = json("PatternInfo", patternGuid);
        // Each column is read by its own query. BeautyMode and Source fall back to UNDEFINED and
        // DEFAULT when the stored text names no constant (case is ignored), and the name is
        // localized through LocalizedText. The remaining arguments are fixed values and are not
        // read from the row.
        return new YMKPrimitiveData.PatternPrimitive(patternGuid, 1.0F,
                enumOf(BeautyMode.class, string("PatternInfo", "BeautyMode", "GUID=?", guid), BeautyMode.UNDEFINED),
                enumOf(YMKPrimitiveData.SourceType.class, string("PatternInfo", "Source", "GUID=?", guid), YMKPrimitiveData.SourceType.DEFAULT),
                false, "", json == null ? null : json.optString("thumbnail", null),
                new LocalizedText(string("PatternInfo", "Name", "GUID=?", guid)).getLocaleText(), null, YMKPrimitiveData.EyebrowMode.NONE, "",
                YMKPrimitiveData.TextureSupportedMode.ALL, YMKPrimitiveData.HiddenInRoom.NO, true, YMKPrimitiveData.WigColoringMode.NONE,
                YMKPrimitiveData.FaceArtLayer2.NO, YMKPrimitiveData.WigModelMode.NONE, YMKPrimitiveData.EyebrowMode.NONE,
                YMKPrimitiveData.HairDyePatternType.NONE, -1.0F, -1.0F);
    }

    /** As getPattern; the none pattern's empty id gives the none pattern. */
    public static YMKPrimitiveData.PatternPrimitive getPatternPrimitive(String patternGuid) {
        // The NONE pattern is recognized by its guid before any query, so it is returned even
        // though the database has no row for it.
        return YMKPrimitiveData.PatternPrimitive.NONE.getGuid().equals(patternGuid) ? YMKPrimitiveData.PatternPrimitive.NONE : getPattern(patternGuid);
    }

    /** The patterns of a feature that come from one source, in insertion order. */
    public static List<String> getPatternGuids(BeautyMode beautyMode, YMKPrimitiveData.SourceType sourceType) {
        // Ordered by rowid, which is insertion order; the list is mutable, which getPatternIds
        // relies on when it appends extras.
        return strings("PatternInfo", "GUID", "BeautyMode=? AND Source=?", new String[]{beautyMode.name(), source(sourceType)}, "rowid");
    }

    /** The built-in patterns of a feature, followed, with extras, by its other patterns. */
    public static List<String> getPatternIds(BeautyMode beautyMode, boolean withExtras) {
        // Built-in patterns lead the list, and patterns of every other source (in SourceType
        // order) are appended after them.
        List<String> patterns = getPatternGuids(beautyMode, YMKPrimitiveData.SourceType.DEFAULT);
        if (withExtras) {
            patterns.addAll(getExtraPatternGuids(beautyMode));
        }
        return patterns;
    }

    public static List<String> getPatternIdsBySource(BeautyMode beautyMode, YMKPrimitiveData.SourceType sourceType) {
        return getPatternGuids(beautyMode, sourceType);
    }

    public static List<String> getIds(BeautyMode beautyMode, YMKPrimitiveData.SourceType sourceType) {
        return getPatternGuids(beautyMode, sourceType);
    }

    /** The patterns paired with a palette, of one source. */
    public static List<String> getPatternIds(String paletteGuid, YMKPrimitiveData.SourceType sourceType) {
        // A null source is handed to the DAO as null; a given source is passed by name.
        return YmkDatabaseQuery.LipstickDao.queryGuids(db(), paletteGuid, sourceType == null ? null : source(sourceType));
    }

    /** {@link #getPatternIds(String, YMKPrimitiveData.SourceType)}, read on the database scheduler. */
    public static io.reactivex.Single<List<String>> getPatternIdsSingle(final String paletteGuid, final YMKPrimitiveData.SourceType sourceType) {
        // Deferred: the query runs again on each subscription, on YmkDatabase.queryScheduler.
        return io.reactivex.Single.fromCallable(() -> getPatternIds(paletteGuid, sourceType)).subscribeOn(YmkDatabase.queryScheduler);
    }

    public static List<String> getPatternGuidsByPalette(String paletteGuid, YMKPrimitiveData.SourceType sourceType) {
        return getPatternIds(paletteGuid, sourceType);
    }

    /** The first palette paired with a pattern, or "" when none is. */
    public static String getDefaultPaletteIdForPattern(String patternGuid) {
        // The DAO's order decides which palette counts as first; findIndex uses the same list, so
        // the default palette is at index 0 there.
        List<String> palettes = YmkDatabaseQuery.LipstickDao.queryPalettes(db(), patternGuid, null);
        return palettes.isEmpty() ? "" : palettes.get(0);
    }

    // ---- palettes ----

    public static boolean hasPalette(String paletteGuid) {
        return exists("PaletteInfo", paletteGuid);
    }

    public static boolean hasPalettes(BeautyMode beautyMode, YMKPrimitiveData.SourceType sourceType) {
        // True as soon as one palette row matches both the feature and the source.
        return string("PaletteInfo", "GUID", "BeautyMode=? AND Source=?", new String[]{beautyMode.name(), source(sourceType)}) != null;
    }

    /** The palette with its colors, or null when the database has no such palette. */
    public static YMKPrimitiveData.PalettePrimitive getPalette(String paletteGuid) {
        // Colors are read right away with a second query, so the primitive holds a snapshot of the
        // palette's JSON at this moment.
        return hasPalette(paletteGuid) ? new YMKPrimitiveData.PalettePrimitive(paletteGuid, getColors(paletteGuid)) : null;
    }

    /** The palette; with {@code orEmpty}, PalettePrimitive.NONE instead of null when it is missing. */
    public static YMKPrimitiveData.PalettePrimitive getPalette(String paletteGuid, boolean orEmpty) {
        YMKPrimitiveData.PalettePrimitive palette = getPalette(paletteGuid);
        // orEmpty only replaces a missing palette; an existing one is returned unchanged either
        // way.
        return palette == null && orEmpty ? YMKPrimitiveData.PalettePrimitive.NONE : palette;
    }

    public static YMKPrimitiveData.PalettePrimitive getPalettePrimitive(String paletteGuid) {
        return getPalette(paletteGuid);
    }

    /** The non-SKU palettes of a feature with the given number of colors. */
    public static List<String> getPaletteIds(BeautyMode beautyMode, int colorCount) {
        // Palettes of the SKU source are excluded by Source<>?. Example: a lipstick palette with
        // ColorCount 2 is found by (LIP_STICK, 2) unless its source is SKU.
        return strings("PaletteInfo", "GUID", "BeautyMode=? AND ColorCount=? AND Source<>?",
                new String[]{beautyMode.name(), String.valueOf(colorCount), source(YMKPrimitiveData.SourceType.SKU)}, "rowid");
    }

    public static List<String> getFeatureIDs(BeautyMode beautyMode, int colorCount) {
        return getPaletteIds(beautyMode, colorCount);
    }

    public static List<String> getPaletteIdsBySource(BeautyMode beautyMode, YMKPrimitiveData.SourceType sourceType, int colorCount) {
        return strings("PaletteInfo", "GUID", "BeautyMode=? AND Source=? AND ColorCount=?",
                new String[]{beautyMode.name(), source(sourceType), String.valueOf(colorCount)}, "rowid");
    }

    /** The first palette of a feature of one source with the number of colors, or null. */
    public static String getDefaultPaletteId(BeautyMode beautyMode, YMKPrimitiveData.SourceType sourceType, int colorCount) {
        List<String> ids = getPaletteIdsBySource(beautyMode, sourceType, colorCount);
        return ids.isEmpty() ? null : ids.get(0);
    }

    /** The palettes of a SKU (of one of the sub types, when given). */
    public static List<String> getPaletteIdsForSku(String skuGuid, com.pf.ymk.model.ItemSubType... subTypes) {
        List<String> out = new ArrayList<>();
        for (String guid : strings("PaletteInfo", "GUID", "SkuGUID=?", new String[]{String.valueOf(skuGuid)}, "rowid")) {
            // With no sub types, every palette of the SKU is returned in insertion order.
            if (subTypes.length == 0) {
                out.add(guid);
                continue;
            }
            // The sub type test is a plain substring search in the palette's raw JSON text: a
            // palette is kept when any sub type's name appears anywhere in it, and one match is
            // enough.
            String json = String.valueOf(string("PaletteInfo", "Json", "GUID=?", new String[]{guid}));
            for (com.pf.ymk.model.ItemSubType subType : subTypes) {
                if (json.contains(subType.name())) {
                    out.add(guid);
                    break;
                }
            }
        }
        return out;
    }

    /**
     * The colors of a palette, in order; empty when the palette is unknown. The elements are
     * {@link YMKPrimitiveData.MakeupColor}s, so the list serves callers of either color type.
     */
    @SuppressWarnings("unchecked")
    public static <T extends YMKPrimitiveData.ColorPrimitive> List<T> getColors(String paletteGuid) {
        // Always returns a fresh mutable list, even when it is empty.
        List<T> colors = new ArrayList<>();
        String json = string("PaletteInfo", "Json", "GUID=?", new String[]{String.valueOf(paletteGuid)});
        if (TextUtils.isEmpty(json)) {
            return colors;
        }
        try {
            JSONArray array = new JSONObject(json).optJSONArray("colors");
            // A palette JSON without a "colors" array gives no colors.
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject color = array.getJSONObject(i);
                // Every element is a MakeupColor wrapping a ColorPrimitive. The intensity defaults
                // to 50 when absent, while a missing "color" throws and ends parsing, leaving the
                // colors read so far. The cast to T is unchecked, so callers must ask for a type
                // that MakeupColor satisfies.
                colors.add((T) new YMKPrimitiveData.MakeupColor(new YMKPrimitiveData.ColorPrimitive(color.getInt("color"), color.optInt("intensity", 50))));
            }
        } catch (JSONException e) {
            Log.error(TAG, "colors of " + paletteGuid, e);
        }
        return colors;
    }

    public static <T extends YMKPrimitiveData.ColorPrimitive> List<T> getColors(YMKPrimitiveData.Primitive palette) {
        // A null palette gives an empty list without touching the database.
        return palette == null ? new ArrayList<T>() : PanelDataCenter.<T>getColors(palette.getGuid());
    }

    /** The colors of a palette with their ids (the index of each color). */
    public static List<YMKPrimitiveData.ColorEntry> getColorEntries(YMKPrimitiveData.PalettePrimitive palette) {
        List<YMKPrimitiveData.ColorPrimitive> colors = getColors(palette);
        List<YMKPrimitiveData.ColorEntry> entries = new ArrayList<>();
        for (int i = 0; i < colors.size(); i++) {
            // Each color's id is its position as text, so ids run "0", "1", "2" and follow the
            // palette's order.
            entries.add(new YMKPrimitiveData.ColorEntry(String.valueOf(i), colors.get(i)));
        }
        return entries;
    }

    public static List<YMKPrimitiveData.ColorPrimitive> getPaletteColors(YMKPrimitiveData.PalettePrimitive palette) {
        return getColors(palette);
    }

    // ---- pattern on palette ----

    /** The values of a pattern on a palette, or {@link YmkDatabaseQuery.LipstickResult#EMPTY}. */
    public static YmkDatabaseQuery.LipstickResult.LipstickData getLipstickData(String patternGuid, String paletteGuid) {
        // Reads from the readable database on each call; nothing is cached between calls.
        return YmkDatabaseQuery.LipstickDao.queryLipstick(db(), patternGuid, paletteGuid);
    }

    public static YmkDatabaseQuery.LipstickResult.LipstickData getPatternPalette(String patternGuid, String paletteGuid) {
        return getLipstickData(patternGuid, paletteGuid);
    }

    /** Stores the values of a pattern on a palette; fails when the database can't be written. */
    public static io.reactivex.Completable saveLipstickData(final String patternGuid, final String paletteGuid,
                                                            final YmkDatabaseQuery.LipstickResult.LipstickData data) {
        return io.reactivex.Completable.fromAction(() -> {
            // The database is opened inside the action, so a database unavailable at subscription
            // time fails the Completable with IllegalStateException.
            SQLiteDatabase db = YmkDatabase.writableDatabase();
            if (db == null) {
                throw new IllegalStateException("database not available");
            }
            // Integer fields pass through text(), so fields the caller left unset are stored as
            // empty text rather than as the sentinel number. The row is always saved with the
            // CUSTOM source.
            YmkDatabaseQuery.LipstickResult.LipstickData row = new YmkDatabaseQuery.LipstickResult.LipstickData(patternGuid, paletteGuid,
                    data.getTextureType(), data.getColorIds(), data.getColorIndices(), text(data.getColorOne()), text(data.getColorTwo()),
                    text(data.getColorThree()), text(data.getColorFour()), text(data.getShape()), text(data.getOpacity()),
                    text(data.getGloss()), text(data.getShapeIntensity()), data.getExtra());
            // A false result from the DAO becomes an error, so subscribers can tell the save
            // failed.
            if (!YmkDatabaseQuery.LipstickDao.saveLipstick(db, row, source(YMKPrimitiveData.SourceType.CUSTOM))) {
                throw new IllegalStateException("can't save " + patternGuid + "/" + paletteGuid);
            }
        });
    }

    /**
     * -1000 is the number this class treats as an unset value: it becomes empty text, and any
     * other number becomes its decimal form. Example: 45 gives "45", -1000 gives "".
     */
    private static String text(int value) {
        return value == -1000 ? "" : String.valueOf(value);
    }

    /** The lipstick style of a palette: 2D unless its patterns carry a texture type. */
    public static YMKPrimitiveData.LipstickStyle getLipstickStyle(String paletteGuid) {
        // Only the first texture type the DAO returns decides the style.
        List<String> types = YmkDatabaseQuery.LipstickDao.queryLipstickTypes(db(), paletteGuid, null);
        YMKPrimitiveData.LipstickStyle.Style[] styles = YMKPrimitiveData.LipstickStyle.Style.values();
        // The style defaults to the enum's first constant when the palette has no texture type.
        YMKPrimitiveData.LipstickStyle.Style style = styles[0];
        if (!types.isEmpty()) {
            // Names are compared ignoring case; if several constants match, the last one in
            // declaration order wins.
            for (YMKPrimitiveData.LipstickStyle.Style candidate : styles) {
                if (candidate.name().equalsIgnoreCase(types.get(0))) {
                    style = candidate;
                }
            }
        }
        return new YMKPrimitiveData.LipstickStyle(style);
    }

    // ---- looks ----

    public static boolean hasLook(String lookGuid) {
        return exists("LookInfo", lookGuid);
    }

    /** The look, or null when the database has no such look. */
    public static YMKPrimitiveData.LookPrimitive getLookPrimitive(String lookGuid) {
        // An empty or null guid returns null without a query; otherwise lookFromRow checks that
        // the row exists.
        return TextUtils.isEmpty(lookGuid) ? null : lookFromRow(lookGuid);
    }

    public static YMKPrimitiveData.LookPrimitive getLook(String lookGuid) {
        return getLookPrimitive(lookGuid);
    }

    /** The fun filter of a look ("" when it has none). */
    public static com.google.common.util.concurrent.ListenableFuture<String> queryFilterGuid(String lookGuid) {
        // The filter is read synchronously, and the future is already complete when returned, so
        // listeners run at once.
        String json = string("LookInfo", "Json", "GUID=?", new String[]{String.valueOf(lookGuid)});
        String filter = "";
        if (!TextUtils.isEmpty(json)) {
            try {
                // A look whose JSON lacks the key keeps empty text through the default; an
                // unparsable JSON is logged and also gives empty text.
                filter = new JSONObject(json).optString("funFilterGuid", "");
            } catch (JSONException e) {
                Log.error(TAG, "queryFilterGuid " + lookGuid, e);
            }
        }
        return com.google.common.util.concurrent.Futures.immediateFuture(filter);
    }

    public static LookType getLookType(String lookGuid) {
        // A missing look reads as null and so maps to NONE.
        return LookType.of(string("LookInfo", "LookType", "GUID=?", new String[]{String.valueOf(lookGuid)}));
    }

    public static String getLookName(YMKPrimitiveData.LookPrimitive look) {
        // A null look gives empty text without a query; a look whose row is gone also gives empty
        // text, through LocalizedText.
        if (look == null) {
            return "";
        }
        return new LocalizedText(string("LookInfo", "Name", "GUID=?", new String[]{look.getGuid()})).getLocaleText();
    }

    /** The names of the looks of one source. */
    public static List<String> getLookNames(YMKPrimitiveData.SourceType sourceType) {
        // Ordered by SortOrder. DISTINCT means two looks with the same name appear once, which is
        // enough for the membership test in uniqueLookName.
        return strings("LookInfo", "Name", "Source=?", new String[]{source(sourceType)}, "SortOrder");
    }

    /** The visible looks of the sources that support one of the modes. */
    public static List<String> getLookGuids(Collection<YMKPrimitiveData.SourceType> sources, Collection<SupportMode> modes) {
        List<String> out = new ArrayList<>();
        for (YMKPrimitiveData.SourceType sourceType : sources) {
            // Only visible looks are listed: each source in the order given, and its looks by
            // SortOrder.
            for (String guid : strings("LookInfo", "GUID", "Source=? AND Visible=1", new String[]{source(sourceType)}, "SortOrder")) {
                // One extra query per look reads its support mode.
                String mode = string("LookInfo", "SupportMode", "GUID=?", new String[]{guid});
                // A look is included when the first of these holds: no mode filter, no stored
                // mode, a request that includes ALL, a look stored as ALL, or an exact name match.
                // Example: modes {LIVE} keeps LIVE and ALL looks and drops EDIT looks. The
                // contains check stops a source given twice from repeating its looks.
                if (!out.contains(guid) && (modes == null || mode == null || modes.contains(SupportMode.ALL)
                        || SupportMode.ALL.name().equals(mode) || containsMode(modes, mode))) {
                    out.add(guid);
                }
            }
        }
        return out;
    }

    private static boolean containsMode(Collection<SupportMode> modes, String mode) {
        // Compares enum names with the stored text exactly and case-sensitively, unlike the
        // case-insensitive enumOf.
        for (SupportMode m : modes) {
            if (m.name().equals(mode)) {
                return true;
            }
        }
        return false;
    }

    public static List<String> getLookGuidsBySourceTypes(Collection<YMKPrimitiveData.SourceType> sources, Collection<SupportMode> modes) {
        return getLookGuids(sources, modes);
    }

    /**
     * Saves (or replaces) a look the user made: its row with the makeup settings it is made of (storeEffects)
     * and its thumbnail (files/looks/GUID.png). Emits the look's guid.
     */
    public static io.reactivex.Single<String> addCustomLook(final String lookGuid, final String name, final android.graphics.Bitmap thumbnail,
                                                           final SupportMode supportMode, final com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter makeupSettings, final boolean visible) {
        return io.reactivex.Single.fromCallable(() -> {
            // All work happens when the Single is subscribed, on the subscriber's scheduler unless
            // one is chosen, as saveLookTemplate does.
            SQLiteDatabase db = YmkDatabase.writableDatabase();
            if (db == null) {
                throw new IllegalStateException("database not available");
            }
            // Thumbnails live in the "looks" folder under the app files folder. mkdirs runs on
            // every save and its result is not checked, so a folder that cannot be created
            // surfaces as an exception from the file stream.
            File folder = new File(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals.getInstance().getFilesDir(), "looks");
            folder.mkdirs();
            // The path is kept even when no bitmap is given, so the row may point at a file that
            // was never written, or at an older thumbnail for the same guid.
            File thumbnailFile = new File(folder, lookGuid + ".png");
            if (thumbnail != null) {
                // try-with-resources closes the stream even if compress throws; an IOException
                // fails the Single.
                try (java.io.FileOutputStream out = new java.io.FileOutputStream(thumbnailFile)) {
                    thumbnail.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
                }
            }
            String table = YmkDatabase.queryDatabaseString(db, "LookInfo");
            // The favorite mark is read before the old row is deleted, so replacing a look keeps
            // it a favorite.
            boolean favorite = string("LookInfo", "GUID", "GUID=? AND Favorite=1", new String[]{lookGuid}) != null;
            // Delete then insert replaces any earlier row with this guid, including its Json
            // column, which storeEffects rewrites below.
            db.delete(table, "GUID=?", new String[]{lookGuid});
            ContentValues values = new ContentValues();
            values.put("GUID", lookGuid);
            values.put("Name", name);
            values.put("LookType", LookType.USERMADE.name());
            values.put("Source", source(YMKPrimitiveData.SourceType.CUSTOM));
            values.put("SupportMode", supportMode.name());
            values.put("Thumbnail", thumbnailFile.getPath());
            values.put("Visible", visible ? 1 : 0);
            // SortOrder is the save time in milliseconds, so lists ordered by SortOrder show the
            // newest look last.
            values.put("SortOrder", System.currentTimeMillis());
            if (favorite) {
                values.put("Favorite", 1);
            }
            // insert returns -1 on failure, which is turned into an error before any effects are
            // written.
            if (db.insert(table, null, values) < 0) {
                throw new IllegalStateException("can't save look " + lookGuid);
            }
            // Must follow the insert: storeEffects updates the existing row by guid and would
            // change nothing without it.
            storeEffects(lookGuid, makeupSettings);
            return lookGuid;
        });
    }

    /**
     * Writes one integer column of one look. Returns true only when a row changed, and false when
     * the database is missing or no look has the guid.
     */
    private static boolean updateLook(String lookGuid, String column, int value) {
        SQLiteDatabase db = YmkDatabase.writableDatabase();
        if (db == null) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put(column, value);
        return db.update(YmkDatabase.queryDatabaseString(db, "LookInfo"), values, "GUID=?", new String[]{lookGuid}) > 0;
    }

    public static boolean setLookVisible(String lookGuid, boolean visible) {
        return updateLook(lookGuid, "Visible", visible ? 1 : 0);
    }

    public static boolean setLookFavorite(YMKPrimitiveData.LookPrimitive look, boolean favorite) {
        // The look must not be null; its guid selects the row.
        return updateLook(look.getGuid(), "Favorite", favorite ? 1 : 0);
    }

    /** Marks the look favorite; fails when there is no such look. */
    public static io.reactivex.Single<FavoriteLook> addFavoriteLook(final String lookGuid) {
        return io.reactivex.Single.fromCallable(() -> {
            // A false update means the database is missing or no such look exists; both surface as
            // NoSuchElementException.
            if (!updateLook(lookGuid, "Favorite", 1)) {
                throw new java.util.NoSuchElementException(lookGuid);
            }
            return new FavoriteLook(new YMKPrimitiveData.LookPrimitive(lookGuid));
        });
    }

    /**
     * Clears the look's favorite mark. Emits (removed, needs reload): the list needs reloading when the
     * look was removed and is hidden, so that it leaves the looks with the mark.
     */
    public static io.reactivex.Single<android.util.Pair<Boolean, Boolean>> removeFavoriteLook(final String lookGuid) {
        return io.reactivex.Single.fromCallable(() -> {
            boolean removed = updateLook(lookGuid, "Favorite", 0);
            // The look's visibility is checked only after a successful update; isUsable is false
            // for a hidden look. Example: clearing the mark of a hidden look emits (true, true),
            // of a visible look (true, false), and of a missing look (false, false).
            return android.util.Pair.create(removed, removed && !isUsable(lookGuid));
        });
    }

    public static io.reactivex.Single<Boolean> isFavoriteLook(final String lookGuid) {
        return io.reactivex.Single.fromCallable(
                () -> string("LookInfo", "GUID", "GUID=? AND Favorite=1", new String[]{String.valueOf(lookGuid)}) != null);
    }

    public static io.reactivex.Single<Boolean> hasFavoriteLooks() {
        // The condition has no placeholders, so the args are null; any favorite row answers true.
        return io.reactivex.Single.fromCallable(() -> string("LookInfo", "GUID", "Favorite=1", null) != null);
    }

    /** The favorite looks of the sources, newest last. */
    public static io.reactivex.Single<List<String>> getFavoriteLooks(final Collection<?> sources) {
        return io.reactivex.Single.fromCallable(() -> {
            List<String> out = new ArrayList<>();
            for (Object sourceType : sources) {
                // Accepts SourceType values or plain names: anything that is not a SourceType is
                // turned to text with String.valueOf and compared with the Source column.
                String name = sourceType instanceof YMKPrimitiveData.SourceType ? source((YMKPrimitiveData.SourceType) sourceType) : String.valueOf(sourceType);
                // Each source's favorites are ordered by SortOrder and appended after those of the
                // previous source.
                out.addAll(strings("LookInfo", "GUID", "Favorite=1 AND Source=?", new String[]{name}, "SortOrder"));
            }
            return out;
        });
    }

    // ---- panels ----

    /** A panel (palette) is enabled while its palette is in the database. */
    public static boolean isPanelEnabled(String panelId) {
        return hasPalette(panelId);
    }

    /** A SKU item is enabled while a pattern or palette of the database belongs to it. */
    public static boolean isSkuEnabled(String sku) {
        if (TextUtils.isEmpty(sku)) {
            return false;
        }
        // The SKU text is matched against the SkuGUID, ItemGUID and GUID columns of both tables;
        // the palette table is queried only when no pattern matches.
        return string("PatternInfo", "GUID", "SkuGUID=? OR ItemGUID=? OR GUID=?", new String[]{sku, sku, sku}) != null
                || string("PaletteInfo", "GUID", "SkuGUID=? OR ItemGUID=? OR GUID=?", new String[]{sku, sku, sku}) != null;
    }

    /** Removes every product from the panels. */
    public static void resetPanelData(SQLiteDatabase db) {
        // loadPanelData only inserts, so this is how earlier product rows are dropped.
        YmkDatabaseQuery.LipstickDao.deleteAll(db);
    }

    /**
     * Loads the panel configuration file of the download folder, when there is one: a JSON object
     * {"panels":[{"panelId":..., "products":[{"sku":..., "pattern":...}]}]}.
     */
    public static void loadPanelData(SQLiteDatabase db, String panelConfigFile) {
        File file = new File(panelConfigFile);
        // A missing path or a directory is ignored without logging.
        if (!file.isFile()) {
            return;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // The buffer is sized from the file length. The loop repeats because a read may return
            // fewer bytes than asked, and an early end of stream stops it, leaving only the bytes
            // read to be decoded.
            byte[] bytes = new byte[(int) file.length()];
            int read = 0;
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            // Decoded as UTF-8 from exactly the bytes read; a file without a "panels" array loads
            // nothing.
            JSONArray panels = new JSONObject(new String(bytes, 0, read, "UTF-8")).optJSONArray("panels");
            for (int i = 0; panels != null && i < panels.length(); i++) {
                JSONObject panel = panels.getJSONObject(i);
                JSONArray products = panel.optJSONArray("products");
                for (int j = 0; products != null && j < products.length(); j++) {
                    JSONObject product = products.getJSONObject(j);
                    // The product's index j within its panel is stored with it, keeping the file's
                    // order. A panel without "panelId" throws, which ends the whole load at that
                    // point while the rows inserted before it remain. A missing "sku" or "pattern"
                    // becomes empty text.
                    YmkDatabaseQuery.LipstickDao.insert(db, new YmkDatabaseQuery.LipstickResult(panel.getString("panelId"),
                            product.optString("sku"), product.optString("pattern"), j));
                }
            }
        } catch (Throwable e) {
            // Any failure, whether JSON, I/O or database, is logged and not passed to the caller.
            Log.error(TAG, "loadPanelData " + panelConfigFile, e);
        } finally {
            if (in != null) {
                try {
                    // Closing is attempted once; its failure is ignored because the data was
                    // already read or the load already failed.
                    in.close();
                } catch (java.io.IOException ignored) {
                }
            }
        }
    }

    // ---- SKU sets ----

    /** The SKU sets of the database (table SkuSet, each the JSON of the server's SKU set) and their patterns (SkuSetPattern). */
    public static final class SkuSets {
        private SkuSets() {
        }

        /** Stores the SKU sets (replacing sets with the same id) and their supported patterns. */
        public static io.reactivex.Completable save(final List<com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.SkuSetListResponse.SkuSet2> skuSets,
                                                    final boolean replacePatterns) {
            // Deferred; runs on the subscriber's scheduler.
            return io.reactivex.Completable.fromAction(() -> {
                SQLiteDatabase db = YmkDatabase.writableDatabase();
                if (db == null) {
                    throw new IllegalStateException("database not available");
                }
                // Each set is stored whole, as Gson JSON in the Json column; find and
                // getSkuSetProducts later parse that text.
                com.google.gson.Gson gson = new com.google.gson.Gson();
                String setTable = YmkDatabase.queryDatabaseString(db, "SkuSet");
                String patternTable = YmkDatabase.queryDatabaseString(db, "SkuSetPattern");
                for (com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.SkuSetListResponse.SkuSet2 skuSet : skuSets) {
                    // Delete then insert replaces a stored set that has the same id.
                    db.delete(setTable, "GUID=?", new String[]{skuSet.skuSetId});
                    ContentValues values = new ContentValues();
                    values.put("GUID", skuSet.skuSetId);
                    values.put("Json", gson.toJson(skuSet));
                    db.insert(setTable, null, values);
                    // Without replacePatterns, only the set rows change, and the set's stored
                    // patterns stay as they were.
                    if (!replacePatterns) {
                        continue;
                    }
                    // With replacePatterns, all stored patterns of the set are removed before the
                    // server's list is written.
                    db.delete(patternTable, "SkuSetGUID=?", new String[]{skuSet.skuSetId});
                    for (com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.SkuSetListResponse.SupportedPattern pattern : skuSet.getSupportedPatterns()) {
                        // Metadata keys keep insertion order; the ombre range and offset are
                        // stored as text, and the color references as a JSON string.
                        java.util.Map<String, Object> metadata = new java.util.LinkedHashMap<>();
                        metadata.put(SkuSetSupportedPattern.MetadataKeys.OMBRE_RANGE, String.valueOf(pattern.ombreRange));
                        metadata.put(SkuSetSupportedPattern.MetadataKeys.OMBRE_LINE_OFFSET, String.valueOf(pattern.ombreLineOffset));
                        metadata.put(SkuSetSupportedPattern.MetadataKeys.COLOR_REFERENCES, gson.toJson(pattern.getColorReferences()));
                        insertPattern(db, new SkuSetSupportedPattern.Builder(skuSet.skuSetId).setPatternGuid(pattern.patternGuid)
                                .setMetadata(metadata).build());
                    }
                }
            });
        }

        private static void insertPattern(SQLiteDatabase db, SkuSetSupportedPattern pattern) {
            ContentValues values = new ContentValues();
            values.put("SkuSetGUID", pattern.getSkuSetGuid());
            values.put("PatternGUID", pattern.getPatternGuid());
            // The metadata is stored as one JSON object in Json; getSupportedPatterns rebuilds the
            // map from it.
            values.put("Json", new JSONObject(pattern.getMetadataMap()).toString());
            db.insert(YmkDatabase.queryDatabaseString(db, "SkuSetPattern"), null, values);
        }

        /** The SKUs of the sets' items. */
        public static io.reactivex.Single<java.util.Set<String>> getSkuGuids(final Collection<String> skuSetIds) {
            return io.reactivex.Single.fromCallable(() -> {
                // LinkedHashSet drops SKUs shared by several sets and keeps the order of first
                // appearance; ids with no stored set are skipped.
                java.util.Set<String> guids = new java.util.LinkedHashSet<>();
                for (String id : skuSetIds) {
                    SkuSet skuSet = find(id);
                    if (skuSet != null) {
                        guids.addAll(skuSet.getSkuGuids());
                    }
                }
                return guids;
            });
        }

        static SkuSet find(String skuSetId) {
            // Parses the Gson JSON that save stored. A missing row gives null, and JSON that does
            // not parse gives null and is logged.
            String json = string("SkuSet", "Json", "GUID=?", new String[]{String.valueOf(skuSetId)});
            if (json == null) {
                return null;
            }
            try {
                return new SkuSet(new JSONObject(json));
            } catch (JSONException e) {
                Log.error(TAG, "SkuSet " + skuSetId, e);
                return null;
            }
        }
    }

    /** The stored patterns of SKU sets. */
    public static final class SkuSetPatterns {
        private SkuSetPatterns() {
        }

        /** The metadata of a pattern with the ombre range, line offset and color references given. */
        public static java.util.Map<String, Object> buildMetadata(SkuSetSupportedPattern pattern, String ombreRange, String ombreLineOffset,
                                                                  String colorReferences) {
            // Starts from a copy of the pattern's map, so the pattern itself is unchanged; the
            // three keys given replace any existing values, and other keys are kept.
            java.util.Map<String, Object> metadata = new java.util.LinkedHashMap<>(pattern.getMetadataMap());
            metadata.put(SkuSetSupportedPattern.MetadataKeys.OMBRE_RANGE, ombreRange);
            metadata.put(SkuSetSupportedPattern.MetadataKeys.OMBRE_LINE_OFFSET, ombreLineOffset);
            metadata.put(SkuSetSupportedPattern.MetadataKeys.COLOR_REFERENCES, colorReferences);
            return metadata;
        }

        /** Replaces the stored pattern of the set with the same pattern guid. */
        public static io.reactivex.Completable save(final SkuSetSupportedPattern pattern) {
            return io.reactivex.Completable.fromAction(() -> {
                SQLiteDatabase db = YmkDatabase.writableDatabase();
                if (db == null) {
                    throw new IllegalStateException("database not available");
                }
                // Only the row of this set and pattern is removed before insertPattern adds the
                // new one, so the set's other patterns stay.
                db.delete(YmkDatabase.queryDatabaseString(db, "SkuSetPattern"), "SkuSetGUID=? AND PatternGUID=?",
                        new String[]{pattern.getSkuSetGuid(), pattern.getPatternGuid()});
                SkuSets.insertPattern(db, pattern);
            });
        }
    }

    /** The stored SKU sets of a type. */
    public io.reactivex.Observable<List<SkuSet>> querySkuSets(final String type) {
        return io.reactivex.Observable.fromCallable(() -> {
            List<SkuSet> sets = new ArrayList<>();
            // Every stored set is loaded and parsed, then filtered by type in memory;
            // TextUtils.equals treats two nulls as equal.
            for (String id : strings("SkuSet", "GUID", null, null, "rowid")) {
                SkuSet skuSet = SkuSets.find(id);
                if (skuSet != null && TextUtils.equals(skuSet.getType(), type)) {
                    sets.add(skuSet);
                }
            }
            return sets;
        });
    }

    public io.reactivex.Completable updateSkuSets(List<com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.SkuSetListResponse.SkuSet2> skuSets) {
        // Always replaces the sets' patterns as well.
        return SkuSets.save(skuSets, true);
    }

    /** The products (SKU items) of a stored set. */
    public io.reactivex.Single<Collection<SkuSetProduct>> getSkuSetProducts(final String skuSetId) {
        return io.reactivex.Single.fromCallable(() -> {
            List<SkuSetProduct> products = new ArrayList<>();
            String json = string("SkuSet", "Json", "GUID=?", new String[]{String.valueOf(skuSetId)});
            // A missing set gives an empty list, while JSON that does not parse fails the Single.
            // Items lacking a guid field get empty text.
            JSONArray items = json == null ? null : new JSONObject(json).optJSONArray("items");
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                products.add(new SkuSetProduct(item.optString("sku_guid"), item.optString("item_guid")));
            }
            return products;
        });
    }

    /** The stored patterns of a set. */
    public io.reactivex.Single<Collection<SkuSetSupportedPattern>> getSupportedPatterns(final String skuSetId) {
        return io.reactivex.Single.fromCallable(() -> {
            List<SkuSetSupportedPattern> patterns = new ArrayList<>();
            // A missing database gives an empty list rather than an error.
            SQLiteDatabase db = db();
            if (db == null) {
                return patterns;
            }
            Cursor c = null;
            try {
                c = db.query("SkuSetPattern", new String[]{"PatternGUID", "Json"}, "SkuSetGUID=?", new String[]{String.valueOf(skuSetId)},
                        null, null, "rowid");
                while (c.moveToNext()) {
                    // Any JSON failure propagates and fails the Single; the cursor is still closed
                    // in finally.
                    JSONObject json = new JSONObject(c.getString(1));
                    java.util.Map<String, Object> metadata = new java.util.LinkedHashMap<>();
                    for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        // Values keep the JSON types json.get returns, such as strings, numbers
                        // and nested objects.
                        metadata.put(key, json.get(key));
                    }
                    patterns.add(new SkuSetSupportedPattern.Builder(skuSetId).setPatternGuid(c.getString(0)).setMetadata(metadata).build());
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            return patterns;
        });
    }

    // ---- makeup collections ----

    private static java.util.Collection<com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.collection.MakeupCollectionInfo> collections() {
        List<com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.collection.MakeupCollectionInfo> out = new ArrayList<>();
        SQLiteDatabase db = db();
        if (db == null) {
            return out;
        }
        Cursor c = null;
        try {
            // Reads the collections in rowid order; query failures propagate to the caller.
            c = db.query("MakeupCollection", new String[]{"CollectionGUID", "CollectionMeta", "is_read"}, null, null, null, null, "rowid");
            while (c.moveToNext()) {
                // is_read is stored as an integer, and any positive value counts as read.
                out.add(new com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.collection.MakeupCollectionInfo(
                        c.getString(0), c.getString(1), c.getInt(2) > 0));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return out;
    }

    /** The makeup collections the user has (bought or downloaded), in storage order. */
    public static io.reactivex.Single<List<com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.collection.MakeupCollectionInfo>> getCollectionItems() {
        // Runs when subscribed and hands back a new list.
        return io.reactivex.Single.fromCallable(() -> new ArrayList<>(collections()));
    }

    /** Whether the collection is stored. */
    public static boolean isCollectionDownloaded(String collectionGuid) {
        // Loads every collection and compares guids in memory; a null collectionGuid never
        // matches.
        for (com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.collection.MakeupCollectionInfo info : collections()) {
            if (info.getCollectionGUID().equals(collectionGuid)) {
                return true;
            }
        }
        return false;
    }

    public static io.reactivex.Single<Boolean> checkCollectionExists(final String collectionGuid) {
        return io.reactivex.Single.fromCallable(() -> isCollectionDownloaded(collectionGuid));
    }

    /** The stored collection; fails with NoSuchElementException when it is not stored. */
    public static io.reactivex.Single<com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.collection.MakeupCollectionInfo> getCollectionRecord(final String collectionGuid) {
        return io.reactivex.Single.fromCallable(() -> {
            for (com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.collection.MakeupCollectionInfo info : collections()) {
                if (info.getCollectionGUID().equals(collectionGuid)) {
                    return info;
                }
            }
            // Reaching this point means no stored guid matched.
            throw new java.util.NoSuchElementException(collectionGuid);
        });
    }

    /** Stores (or replaces) a collection the user got, under its own guid. */
    public static io.reactivex.Completable saveCollection(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap.IAPWebStoreHelper.Payload payload) {
        // The payload's own collectionGUID is used as the key.
        return saveCollectionWithGuid(payload, payload.collectionGUID);
    }

    public static io.reactivex.Completable insertCollection(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap.IAPWebStoreHelper.Payload payload) {
        return saveCollection(payload);
    }

    /** Stores (or replaces) a collection under the given guid; its payload is kept as JSON. */
    public static io.reactivex.Completable saveCollectionWithGuid(final com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap.IAPWebStoreHelper.Payload payload,
                                                                  final String collectionGuid) {
        return io.reactivex.Completable.fromAction(() -> {
            SQLiteDatabase db = YmkDatabase.writableDatabase();
            if (db == null) {
                throw new IllegalStateException("database not available");
            }
            String table = YmkDatabase.queryDatabaseString(db, "MakeupCollection");
            // Delete then insert replaces an earlier record with the same guid.
            db.delete(table, "CollectionGUID=?", new String[]{collectionGuid});
            ContentValues values = new ContentValues();
            values.put("CollectionGUID", collectionGuid);
            // The payload is serialized with Gson. is_read is reset to 0 on every save, so a
            // replaced collection reads as unread again.
            values.put("CollectionMeta", new com.google.gson.Gson().toJson(payload));
            values.put("is_read", 0);
            if (db.insert(table, null, values) < 0) {
                // insert returns -1 on failure, which becomes an error for subscribers.
                throw new IllegalStateException("can't save collection " + collectionGuid);
            }
        });
    }

    public static io.reactivex.Completable deleteCollection(final String collectionGuid) {
        return io.reactivex.Completable.fromAction(() -> {
            SQLiteDatabase db = YmkDatabase.writableDatabase();
            // Without a database the deletion is skipped, and the Completable still completes.
            if (db != null) {
                db.delete(YmkDatabase.queryDatabaseString(db, "MakeupCollection"), "CollectionGUID=?", new String[]{collectionGuid});
            }
        });
    }

    /**
     * Brings the collections a non-subscriber has (the promotion payloads) up to date. A failed refresh (no
     * network) is logged by the helper and completes: the purchase check caches this chain and the editor panels
     * load their template after it, so an error would leave every panel unset until the app restarts.
     */
    public static io.reactivex.Completable updateMakeupCollection() {
        return com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap.IapPromotionHelper.refreshAll().onErrorComplete();
    }

    /** Removes every stored collection (when the subscription that gave them has ended). */
    public static io.reactivex.Completable deleteMakeupCollection() {
        return io.reactivex.Completable.fromAction(() -> {
            SQLiteDatabase db = YmkDatabase.writableDatabase();
            if (db != null) {
                // A null where-clause removes every row of the table.
                db.delete(YmkDatabase.queryDatabaseString(db, "MakeupCollection"), null, null);
            }
        });
    }

    /** Parses and saves the template of the downloaded makeup item with this guid; fails with the parse error. */
    public static io.reactivex.Completable loadTemplate(final String guid, final String fileName) {
        return io.reactivex.Completable.fromAction(() -> {
            // The item's folder is built from the storage folder, download/makeup and the guid,
            // and ends with a separator so the template file name can be joined to it.
            String folder = com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper.getStorageFolder()
                    + "/download/makeup/" + guid + File.separator;
            // A parse error is wrapped, so the Completable fails with the original cause attached.
            Throwable error = loadTemplate(folder, fileName, YMKPrimitiveData.SourceType.DOWNLOAD, null).getError();
            if (error != null) {
                throw new IllegalStateException("template of " + guid + " not loaded", error);
            }
        });
    }

    /** Parses the template of a folder and saves its rows; the result carries any error. */
    public static TemplateUtils.TemplateProcessResult loadTemplate(String folder, String fileName,
                                                                   YMKPrimitiveData.SourceType sourceType, Object transactionSource) {
        // Parsing and saving are separate steps: rows are saved only when parsing reported no
        // error, so a failed parse stores nothing. The result is returned either way, for the
        // caller to inspect.
        TemplateUtils.TemplateProcessResult result = TemplateUtils.parseTemplate(folder, fileName, sourceType, true, null, null);
        if (result.getError() == null) {
            TemplateUtils.saveTemplate(result);
        }
        return result;
    }

    /** The products placed on a panel. */
    public static List<YmkDatabaseQuery.LipstickResult> getPanelProducts(String panelId) {
        List<YmkDatabaseQuery.LipstickResult> out = new ArrayList<>();
        SQLiteDatabase db = db();
        if (db == null) {
            // A missing database gives an immutable empty list; otherwise the list is mutable.
            return Collections.emptyList();
        }
        // Every product row is read and filtered by panel id in memory; TextUtils.equals lets a
        // null id match products that have none.
        for (YmkDatabaseQuery.LipstickResult product : YmkDatabaseQuery.LipstickDao.queryAll(db)) {
            if (TextUtils.equals(product.getPanelId(), panelId)) {
                out.add(product);
            }
        }
        return out;
    }
    // ---- masks and item groups ----

    private static JSONObject json(String table, String guid) {
        // Shared reader for the Json column of any table keyed by GUID: empty text or invalid JSON
        // (logged) gives null.
        String text = string(table, "Json", "GUID=?", new String[]{String.valueOf(guid)});
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            Log.error(TAG, table + " " + guid, e);
            return null;
        }
    }

    /** The "masks" array of a pattern (or, when no pattern has the guid, of the palette). */
    private static JSONArray maskArray(String guid) {
        // The pattern is tried first; when the guid has no pattern row, or its JSON lacks "masks",
        // the palette row with the same guid is used.
        JSONObject json = json("PatternInfo", guid);
        if (json == null || !json.has("masks")) {
            json = json("PaletteInfo", guid);
        }
        return json == null ? null : json.optJSONArray("masks");
    }

    /**
     * Looks names up ignoring case; a null or unknown name gives the fallback, which may itself be
     * null.
     */
    private static <E extends Enum<E>> E enumOf(Class<E> type, String name, E fallback) {
        for (E value : type.getEnumConstants()) {
            if (value.name().equalsIgnoreCase(name)) {
                return value;
            }
        }
        return fallback;
    }

    private static YMKPrimitiveData.Mask mask(JSONObject json) {
        // A missing "image" becomes empty text, an unknown position becomes NONE, and an unknown
        // eyebrow mode becomes null.
        return new YMKPrimitiveData.Mask(json.optString("image"),
                enumOf(YMKPrimitiveData.Mask.Position.class, json.optString("position"), YMKPrimitiveData.Mask.Position.NONE),
                enumOf(YMKPrimitiveData.EyebrowMode.class, json.optString("eyebrowMode"), null));
    }

    /**
     * Uses the same layout as getColors: "color" is required and "intensity" defaults to 50; a
     * null array gives an empty list.
     */
    private static List<YMKPrimitiveData.ColorPrimitive> colors(JSONArray array) throws JSONException {
        List<YMKPrimitiveData.ColorPrimitive> colors = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject color = array.getJSONObject(i);
            colors.add(new YMKPrimitiveData.ColorPrimitive(color.getInt("color"), color.optInt("intensity", 50)));
        }
        return colors;
    }

    /** The masks of a pattern, in order; empty when it has none. */
    public static List<YMKPrimitiveData.Mask> getMasks(String guid) {
        List<YMKPrimitiveData.Mask> masks = new ArrayList<>();
        JSONArray array = maskArray(guid);
        for (int i = 0; array != null && i < array.length(); i++) {
            // Entries that are not objects are skipped rather than failing the whole list.
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                masks.add(mask(item));
            }
        }
        return masks;
    }

    /** The items of an accessory pattern: one mask per item, each with the colors it is shown in. */
    public static final class ItemGroup extends ArrayList<YMKPrimitiveData.Mask> {
        /**
         * Runs parallel to the list itself: index i holds the colors of mask i. Only add(mask,
         * colors) keeps the two lists the same length.
         */
        private final List<List<YMKPrimitiveData.ColorPrimitive>> itemColors = new ArrayList<>();

        void add(YMKPrimitiveData.Mask mask, List<YMKPrimitiveData.ColorPrimitive> colors) {
            add(mask);
            itemColors.add(colors);
        }

        public int getColorCount() {
            // The number of items (masks), which equals the number of color lists.
            return size();
        }

        public List<YMKPrimitiveData.ColorPrimitive> getColors(int position) {
            // Returns a copy, so callers cannot change the stored colors; an index past the items
            // throws.
            return new ArrayList<>(itemColors.get(position));
        }
    }

    /** The item group of an accessory pattern (empty when the pattern has no masks). */
    public static ItemGroup getItemGroup(String patternGuid) {
        ItemGroup group = new ItemGroup();
        JSONArray array = maskArray(patternGuid);
        try {
            for (int i = 0; array != null && i < array.length(); i++) {
                // getJSONObject throws on an entry that is not an object; the catch below then
                // ends parsing and returns the items read so far.
                JSONObject item = array.getJSONObject(i);
                group.add(mask(item), colors(item.optJSONArray("colors")));
            }
        } catch (JSONException e) {
            Log.error(TAG, "getItemGroup " + patternGuid, e);
        }
        return group;
    }

    /** How a SKU's panel presents it. */
    public enum PanelType {
        NONE, PALETTE, PATTERN, PATTERN_PALETTE
    }

    // ---- palettes and colors ----

    /** The palettes of a feature with the number of colors. */
    public static List<YMKPrimitiveData.PalettePrimitive> getPalettes(BeautyMode beautyMode, int colorCount) {
        List<YMKPrimitiveData.PalettePrimitive> palettes = new ArrayList<>();
        // Each palette's colors need one more query, so the cost grows with the number of
        // palettes.
        for (String guid : getPaletteIds(beautyMode, colorCount)) {
            palettes.add(new YMKPrimitiveData.PalettePrimitive(guid, getColors(guid)));
        }
        return palettes;
    }

    /** The colors of a palette, read on the database scheduler. */
    public static io.reactivex.Single<List<YMKPrimitiveData.ColorPrimitive>> loadColors(final YMKPrimitiveData.PalettePrimitive palette) {
        // Deferred; runs on the subscriber's scheduler when subscribed.
        return io.reactivex.Single.fromCallable(() -> getColors(palette));
    }

    /** The colors of a palette (or SKU item) as a primitive list. */
    public static YMKPrimitiveData.PrimitiveList getPrimitiveList(String guid) {
        List<YMKPrimitiveData.ColorPrimitive> colors = getColors(guid);
        // When the guid gives no colors as a palette, it is treated as an item guid, and the
        // colors of all that item's palettes are joined in insertion order.
        if (colors.isEmpty()) {
            for (String palette : strings("PaletteInfo", "GUID", "ItemGUID=?", new String[]{String.valueOf(guid)}, "rowid")) {
                colors.addAll(getColors(palette));
            }
        }
        return new YMKPrimitiveData.PrimitiveList(colors);
    }

    public static List<YMKPrimitiveData.ColorPrimitive> getColors(YMKPrimitiveData.PrimitiveList colors) {
        // Copies into a new mutable list; null gives an empty one.
        return colors == null ? new ArrayList<YMKPrimitiveData.ColorPrimitive>() : new ArrayList<>(colors);
    }

    /** The colors of every palette of a feature, palette after palette. */
    public static List<YMKPrimitiveData.ColorPrimitive> getColorsForMode(BeautyMode beautyMode) {
        List<YMKPrimitiveData.ColorPrimitive> colors = new ArrayList<>();
        for (String guid : strings("PaletteInfo", "GUID", "BeautyMode=?", new String[]{beautyMode.name()}, "rowid")) {
            colors.addAll(getColors(guid));
        }
        return colors;
    }

    /** Copies of the colors (color primitives, or ARGB integers). */
    public static List<YMKPrimitiveData.ColorPrimitive> toColorPrimitives(Iterable<?> colors) {
        List<YMKPrimitiveData.ColorPrimitive> out = new ArrayList<>();
        if (colors == null) {
            return out;
        }
        for (Object color : colors) {
            // ColorPrimitive entries are copied through the copy constructor, and numbers are
            // taken as int colors; any other entry is skipped without error.
            if (color instanceof YMKPrimitiveData.ColorPrimitive) {
                out.add(new YMKPrimitiveData.ColorPrimitive((YMKPrimitiveData.ColorPrimitive) color));
            } else if (color instanceof Number) {
                out.add(new YMKPrimitiveData.ColorPrimitive(((Number) color).intValue()));
            }
        }
        return out;
    }

    /** The colors of a pattern on a palette: the palette's colors with the pattern's intensities. */
    public static io.reactivex.Single<List<YMKPrimitiveData.ColorPrimitive>> getPatternColors(final String patternGuid, final String paletteGuid) {
        return io.reactivex.Single.fromCallable(() -> patternColors(patternGuid, paletteGuid));
    }

    /** The colors of a pattern on its first palette. */
    public static List<YMKPrimitiveData.ColorPrimitive> getPatternColors(String patternGuid) {
        // Uses the palette that getDefaultPaletteIdForPattern picks: the first one the DAO lists
        // for the pattern.
        return patternColors(patternGuid, getDefaultPaletteIdForPattern(patternGuid));
    }

    private static List<YMKPrimitiveData.ColorPrimitive> patternColors(String patternGuid, String paletteGuid) {
        // The palette's colors come back as a fresh list, so setting intensities here does not
        // touch stored data.
        List<YMKPrimitiveData.ColorPrimitive> colors = getColors(paletteGuid);
        List<Integer> intensities = getIntensities(patternGuid, paletteGuid);
        // Intensities are applied by position, up to the shorter list. Example: three colors with
        // intensities [60, 40] set the first two and leave the third at its parsed intensity.
        for (int i = 0; i < colors.size() && i < intensities.size(); i++) {
            colors.get(i).setIntensity(intensities.get(i));
        }
        return colors;
    }

    /** The item (SKU item) a pattern or palette belongs to; throws when no pattern or palette has the guid. */
    public static YMKPrimitiveData.SkuItemInfo getItemInfo(String guid) {
        for (String table : new String[]{"PatternInfo", "PaletteInfo"}) {
            // Matches the guid as the row's own guid or as its item guid; the pattern table wins
            // when both tables match.
            String item = string(table, "ItemGUID", "GUID=? OR ItemGUID=?", new String[]{guid, guid});
            if (item != null) {
                // The name and SKU are read with the same condition, in separate queries.
                return new YMKPrimitiveData.SkuItemInfo(item, string(table, "Name", "GUID=? OR ItemGUID=?", new String[]{guid, guid}),
                        string(table, "SkuGUID", "GUID=? OR ItemGUID=?", new String[]{guid, guid}));
            }
        }
        // Reached when neither table has the guid in either column.
        throw new java.util.NoSuchElementException(guid);
    }

    // ---- pattern on palette: index-based queries ----

    private static final String PATTERN_PALETTE = "PatternPalette";

    /** The position value (TemplateConsts.PatternPosition bits) of a pattern: the union of its masks' positions. */
    private static int positionOf(String patternGuid) {
        // Only CONTOUR and HIGHLIGHT masks add bits, so a pattern with neither gives 0.
        int value = 0;
        for (YMKPrimitiveData.Mask mask : getMasks(patternGuid)) {
            if (mask.getPosition() == YMKPrimitiveData.Mask.Position.CONTOUR) {
                value |= com.pf.ymk.template.TemplateConsts.PatternPosition.CONTOUR.getValue();
            } else if (mask.getPosition() == YMKPrimitiveData.Mask.Position.HIGHLIGHT) {
                value |= com.pf.ymk.template.TemplateConsts.PatternPosition.HIGHLIGHT.getValue();
            }
        }
        return value;
    }

    private static boolean atPositions(String patternGuid, List<Integer> positions) {
        // No positions means no filter. Otherwise the pattern's combined value must equal a listed
        // value exactly: a pattern with both CONTOUR and HIGHLIGHT masks matches only the OR of
        // both bits, not either bit alone.
        return positions == null || positions.isEmpty() || positions.contains(positionOf(patternGuid));
    }

    /** Pattern guids found by a query. */
    public static final class PatternIds {
        /**
         * All three getters return this same list object, not copies.
         */
        private final List<String> results;

        PatternIds(List<String> results) {
            this.results = results;
        }

        public List<String> getResults() {
            return results;
        }

        public List<String> getValues() {
            return results;
        }

        public List<String> getList() {
            return results;
        }
    }

    /**
     * The patterns that use the palette, at one of the positions when some are given; the pattern given
     * comes first when it is among them. A source type, when given, is not used to narrow them.
     */
    public static PatternIds getPatternIds(String paletteGuid, String patternGuid, List<Integer> positions,
                                           YMKPrimitiveData.SourceType sourceType) {
        List<String> out = new ArrayList<>();
        // The pairing table is read in rowid order; when positions are given, each candidate costs
        // a mask lookup in the pattern's JSON.
        for (String pattern : strings(PATTERN_PALETTE, "PatternGUID", "PaletteGUID=?", new String[]{String.valueOf(paletteGuid)}, "rowid")) {
            if (!out.contains(pattern) && atPositions(pattern, positions)) {
                out.add(pattern);
            }
        }
        // The requested pattern moves to the front only when it passed the filters; a pattern
        // absent from the list is not added. Example: [A, B, C] with B given becomes [B, A, C].
        if (patternGuid != null && out.remove(patternGuid)) {
            out.add(0, patternGuid);
        }
        return new PatternIds(out);
    }

    /**
     * The color index sets ("0", "0,1" ...) under which a palette's patterns use its colors, in storage
     * order; with positions, only those of patterns at one of them.
     */
    public static List<String> getPatternIdsForPalette(String paletteGuid, List<Integer> positions) {
        List<String> out = new ArrayList<>();
        SQLiteDatabase db = db();
        if (db == null) {
            return out;
        }
        Cursor c = null;
        try {
            // Both the pattern guid (for the position test) and its index set are read for each
            // pairing of the palette.
            c = db.query(PATTERN_PALETTE, new String[]{"PatternGUID", "ColorIndices"}, "PaletteGUID=?",
                    new String[]{String.valueOf(paletteGuid)}, null, null, "rowid");
            while (c.moveToNext()) {
                String indexes = c.getString(1);
                // Empty index sets are skipped, and each distinct set is kept once, in the order
                // first seen.
                if (!TextUtils.isEmpty(indexes) && !out.contains(indexes) && atPositions(c.getString(0), positions)) {
                    out.add(indexes);
                }
            }
        } catch (Throwable e) {
            // Failures are logged; the sets collected before the failure are returned.
            Log.error(TAG, "getPatternIdsForPalette " + paletteGuid, e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return out;
    }

    /**
     * The patterns that use a palette's colors under the index set (all, when it is empty), at one of
     * the positions (any, when none are given), of one source (any, when null).
     */
    public static List<String> queryPatternIdsForPalette(String paletteGuid, String colorIndexes, List<Integer> positions,
                                                         YMKPrimitiveData.SourceType sourceType) {
        List<String> args = new ArrayList<>();
        args.add(String.valueOf(paletteGuid));
        // The selection grows with the filters given, and the args list grows alongside it,
        // keeping placeholders and values in the same order. Example: with both indexes and a
        // source, the query is PaletteGUID=? AND ColorIndices=? AND Source=? with three args.
        String selection = "PaletteGUID=?";
        if (!TextUtils.isEmpty(colorIndexes)) {
            selection += " AND ColorIndices=?";
            args.add(colorIndexes);
        }
        if (sourceType != null) {
            selection += " AND Source=?";
            args.add(source(sourceType));
        }
        List<String> out = new ArrayList<>();
        for (String guid : strings(PATTERN_PALETTE, "PatternGUID", selection, args.toArray(new String[0]), "rowid")) {
            // Positions come from the masks in each pattern's JSON, so this filter runs per row in
            // memory after the query.
            if (atPositions(guid, positions)) {
                out.add(guid);
            }
        }
        return out;
    }

    /**
     * The patterns of one source paired with the palette or with any palette of the same name, at
     * one of the positions (any, when none are given).
     */
    public static List<String> getPatternGuids(String paletteGuid, String paletteName, List<Integer> positions,
                                               YMKPrimitiveData.SourceType sourceType) {
        return getPatternGuidsByPaletteName(paletteGuid, paletteName, positions, sourceType);
    }

    /** The patterns paired with the palette at the positions given. */
    public static PatternNames queryPatternNames(String paletteGuid, String paletteName, List<Integer> positions,
                                                 YMKPrimitiveData.SourceType sourceType) {
        return new PatternNames(getPatternGuidsByPaletteName(paletteGuid, paletteName, positions, sourceType));
    }

    public static final class PatternNames {
        private final List<String> names;

        PatternNames(List<String> names) {
            this.names = names;
        }

        public List<String> getNames() {
            return names;
        }
    }

    public static List<String> getPatternGuidsByPaletteName(String paletteGuid, String paletteName, List<Integer> positions,
                                                            YMKPrimitiveData.SourceType sourceType) {
        List<String> palettes = new ArrayList<>();
        // The given palette comes first, so its patterns lead the result. Palettes with the same
        // name follow in insertion order, and the given palette may appear again among them.
        palettes.add(paletteGuid);
        if (!TextUtils.isEmpty(paletteName)) {
            palettes.addAll(strings("PaletteInfo", "GUID", "Name=?", new String[]{paletteName}, "rowid"));
        }
        List<String> out = new ArrayList<>();
        for (String palette : palettes) {
            for (String pattern : getPatternIds(palette, sourceType)) {
                // A pattern paired with several of these palettes is listed once, at its first
                // place.
                if (!out.contains(pattern) && atPositions(pattern, positions)) {
                    out.add(pattern);
                }
            }
        }
        return out;
    }

    /** The names of a palette's colors (of the patterns at the positions, when given), in order. */
    public static List<String> queryItemNames(String paletteGuid, List<Integer> positions) {
        List<String> names = new ArrayList<>();
        JSONObject json = json("PaletteInfo", paletteGuid);
        JSONArray colors = json == null ? null : json.optJSONArray("colors");
        List<Integer> indexes = null;
        // With positions, colors are limited to the indexes named by the index sets of patterns at
        // those positions. Example: sets "0,1" and "2" allow colors 0, 1 and 2. If no set matches,
        // the allowed list is empty and no names are returned.
        if (positions != null && !positions.isEmpty()) {
            indexes = new ArrayList<>();
            for (String set : getPatternIdsForPalette(paletteGuid, positions)) {
                indexes.addAll(parseInts(set));
            }
        }
        for (int i = 0; colors != null && i < colors.length(); i++) {
            JSONObject color = colors.optJSONObject(i);
            // Colors without a "name" key give no entry, so the result can be shorter than the
            // palette; names are localized like the other stored texts.
            if (color != null && color.has("name") && (indexes == null || indexes.contains(i))) {
                names.add(new LocalizedText(color.optString("name")).getLocaleText());
            }
        }
        return names;
    }

    /**
     * Splits on commas and trims each part; parts that are not integers are dropped silently.
     * Example: "0, 2,x" gives [0, 2], and null or empty text gives an empty list.
     */
    private static List<Integer> parseInts(String text) {
        List<Integer> out = new ArrayList<>();
        if (TextUtils.isEmpty(text)) {
            return out;
        }
        for (String part : text.split(",")) {
            try {
                out.add(Integer.parseInt(part.trim()));
            } catch (NumberFormatException ignored) {
            }
        }
        return out;
    }

    // ---- pattern on palette: stored values ----

    /** The per-color intensities of a pattern on a palette (the stored color values that are set). */
    public static List<Integer> getIntensities(String patternGuid, String paletteGuid) {
        YmkDatabaseQuery.LipstickResult.LipstickData data = getLipstickData(patternGuid, paletteGuid);
        List<Integer> out = new ArrayList<>();
        // Takes the four color values in order and leaves out the unset value -1000, so later
        // values move up. Example: values 70, -1000, 30, -1000 give [70, 30], and patternColors
        // then puts 30 on the second color.
        for (int value : new int[]{data.getColorOne(), data.getColorTwo(), data.getColorThree(), data.getColorFour()}) {
            if (value != -1000) {
                out.add(value);
            }
        }
        return out;
    }

    /** {@link #getIntensities}, read on the database scheduler. */
    public static io.reactivex.Single<List<Integer>> loadIntensities(final String patternGuid, final String paletteGuid) {
        return io.reactivex.Single.fromCallable(() -> getIntensities(patternGuid, paletteGuid));
    }

    /**
     * The stored color indexes (makeup indexes) of a pattern on a palette.
     * The color indexes the palette takes in the pattern (the layer does not narrow them).
     */
    public static com.google.common.base.Optional<List<Integer>> getColorIndices(String patternGuid, String paletteGuid, String layerId) {
        // The Optional is always present; an unknown pairing yields an empty list inside it rather
        // than an absent value.
        return com.google.common.base.Optional.of(getMakeupIndexes(patternGuid, paletteGuid));
    }

    public static com.google.common.base.Optional<List<Integer>> getPatternColorIndexes(String patternGuid, String paletteGuid, String itemGuid) {
        return getColorIndices(patternGuid, paletteGuid, itemGuid);
    }

    public static List<Integer> getMakeupIndexes(String patternGuid, String paletteGuid) {
        // The stored ColorIndices text, such as "0,1", parsed into integers.
        return parseInts(getLipstickData(patternGuid, paletteGuid).getColorIndices());
    }

    /** The color ids of a pattern on a palette. */
    public static List<Integer> getColorIds(String patternGuid, String paletteGuid) {
        return parseInts(getLipstickData(patternGuid, paletteGuid).getColorIds());
    }

    private static int stored(int value) {
        // Turns the unset value -1000 into -1, the "not set" answer of the getters below; other
        // values pass through.
        return value == -1000 ? -1 : value;
    }

    /** The stored main scale (shape) of a pattern on a palette, or -1. */
    public static int getMainScale(String patternGuid, String paletteGuid) {
        return stored(getLipstickData(patternGuid, paletteGuid).getShape());
    }

    /** The stored sub scale (shape intensity) of a pattern on a palette, or -1. */
    public static int getSubScale(String patternGuid, String paletteGuid) {
        return stored(getLipstickData(patternGuid, paletteGuid).getShapeIntensity());
    }

    /** The stored matting (opacity) index of a pattern on a palette, or -1. */
    public static int getMattingIndex(String patternGuid, String paletteGuid) {
        return stored(getLipstickData(patternGuid, paletteGuid).getOpacity());
    }

    /** The stored gloss index of a pattern on a palette, or -1. */
    public static int getGlossIndex(String patternGuid, String paletteGuid) {
        return stored(getLipstickData(patternGuid, paletteGuid).getGloss());
    }

    /** The position of the palette among the palettes paired with the pattern, or -1. */
    public static int findIndex(String patternGuid, String paletteGuid) {
        // Uses the same list as getDefaultPaletteIdForPattern, so index 0 is the default palette.
        return YmkDatabaseQuery.LipstickDao.queryPalettes(db(), patternGuid, null).indexOf(paletteGuid);
    }

    /** The values of the palette's patterns with the texture type (for example a holographic gloss), or EMPTY. */
    public static YmkDatabaseQuery.LipstickResult.LipstickData queryLipstickData(String textureType, String paletteGuid) {
        // The first pattern the DAO returns for that texture supplies the values.
        List<String> patterns = YmkDatabaseQuery.LipstickDao.queryPatterns(db(), paletteGuid, null, null, textureType, null);
        return patterns.isEmpty() ? YmkDatabaseQuery.LipstickResult.EMPTY : getLipstickData(patterns.get(0), paletteGuid);
    }

    // ---- looks and their effects ----

    private static YMKPrimitiveData.LookPrimitive lookFromRow(String lookGuid) {
        // Returns null when no row exists; getLookPrimitive, loadLookPrimitive and
        // getLookPrimitives rely on that.
        if (!hasLook(lookGuid)) {
            return null;
        }
        String name = string("LookInfo", "Name", "GUID=?", new String[]{lookGuid});
        String thumbnail = string("LookInfo", "Thumbnail", "GUID=?", new String[]{lookGuid});
        String sourceName = string("LookInfo", "Source", "GUID=?", new String[]{lookGuid});
        // The source falls back to DEFAULT for unknown text, a missing thumbnail becomes empty
        // text, and the name is localized.
        YMKPrimitiveData.LookPrimitive look = new YMKPrimitiveData.LookPrimitive(lookGuid, new LocalizedText(name).getLocaleText(),
                thumbnail == null ? "" : thumbnail, 1.0F, null, null,
                enumOf(YMKPrimitiveData.SourceType.class, sourceName, YMKPrimitiveData.SourceType.DEFAULT), false);
        // The favorite mark is read in a separate query after construction.
        look.setFavorite(string("LookInfo", "GUID", "GUID=? AND Favorite=1", new String[]{lookGuid}) != null);
        return look;
    }

    /** The look read on the database scheduler; emits nothing when the database has no such look. */
    public static io.reactivex.Observable<YMKPrimitiveData.LookPrimitive> loadLookPrimitive(final String lookGuid) {
        // defer builds the Observable per subscription, so the row is read again each time, and a
        // missing look completes without emitting.
        return io.reactivex.Observable.defer(() -> {
            YMKPrimitiveData.LookPrimitive look = lookFromRow(String.valueOf(lookGuid));
            return look == null ? io.reactivex.Observable.<YMKPrimitiveData.LookPrimitive>empty() : io.reactivex.Observable.just(look);
        });
    }

    /** The looks of the guids that the database has, in the order given. */
    public static io.reactivex.Observable<List<YMKPrimitiveData.LookPrimitive>> getLookPrimitives(final List<String> lookGuids) {
        return io.reactivex.Observable.fromCallable(() -> {
            List<YMKPrimitiveData.LookPrimitive> looks = new ArrayList<>();
            // Guids without a row are skipped, so the result can be shorter than the input.
            for (String guid : lookGuids) {
                YMKPrimitiveData.LookPrimitive look = lookFromRow(guid);
                if (look != null) {
                    looks.add(look);
                }
            }
            return looks;
        });
    }

    /** Whether the look ships with the app. */
    public static boolean isBuiltIn(YMKPrimitiveData.LookPrimitive look) {
        // Decided from the primitive's source type alone, without reading the database.
        return look != null && look.getSourceType() == YMKPrimitiveData.SourceType.DEFAULT;
    }

    /** Whether the look is in the database and not hidden. */
    public static boolean isUsable(String lookGuid) {
        return string("LookInfo", "GUID", "GUID=? AND Visible=1", new String[]{String.valueOf(lookGuid)}) != null;
    }

    /** Whether the look can be worn in the live camera (it supports LIVE or ALL). */
    public static io.reactivex.Single<Boolean> isLiveLookSingle(final String lookGuid) {
        return io.reactivex.Single.fromCallable(() -> {
            String mode = string("LookInfo", "SupportMode", "GUID=?", new String[]{String.valueOf(lookGuid)});
            // A look with no stored mode gives false here, whereas getMakeupCamFavoriteLookGuids
            // keeps such looks.
            return SupportMode.LIVE.name().equals(mode) || SupportMode.ALL.name().equals(mode);
        });
    }

    /** Marks a downloaded look as saved, so that it shows in the looks. */
    public static io.reactivex.Completable markLookSaved(final String lookGuid) {
        // Only sets Visible; the Completable completes even when no row changed.
        return io.reactivex.Completable.fromAction(() -> setLookVisible(lookGuid, true));
    }

    public static boolean setLookName(String lookGuid, String name) {
        SQLiteDatabase db = YmkDatabase.writableDatabase();
        if (db == null) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("Name", name);
        // True only when a row with the guid was updated.
        return db.update(YmkDatabase.queryDatabaseString(db, "LookInfo"), values, "GUID=?", new String[]{lookGuid}) > 0;
    }

    /** Names the look after the look info. */
    public static boolean setLookInfo(String lookGuid, com.pf.ymk.template.LookInfo info) {
        return setLookName(lookGuid, info.getName());
    }

    /** Reads the look's type on the database scheduler and hands it to the callback on the main thread. */
    public static io.reactivex.disposables.Disposable queryLookType(final String lookGuid, io.reactivex.functions.Consumer<LookType> callback) {
        // The type is read on the query scheduler and delivered on the main thread; errors are
        // logged instead of reaching the callback. The caller owns the returned Disposable and can
        // stop delivery with it.
        return io.reactivex.Single.fromCallable(() -> getLookType(lookGuid))
                .subscribeOn(YmkDatabase.queryScheduler)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(callback, e -> Log.error(TAG, "queryLookType " + lookGuid, e));
    }

    /** The visible looks of one source whose type and support mode are among those given, in order. */
    public static List<String> getLookGuids(Collection<String> lookTypes, Collection<String> supportModes, YMKPrimitiveData.SourceType sourceType) {
        List<String> out = new ArrayList<>();
        for (String guid : strings("LookInfo", "GUID", "Source=? AND Visible=1", new String[]{source(sourceType)}, "SortOrder")) {
            String type = string("LookInfo", "LookType", "GUID=?", new String[]{guid});
            String mode = string("LookInfo", "SupportMode", "GUID=?", new String[]{guid});
            // A null or empty type filter lets every type through. Support modes are matched as
            // exact text, and a null filter or a look without a stored mode passes. Each look
            // costs two extra queries.
            if ((lookTypes == null || lookTypes.isEmpty() || lookTypes.contains(type))
                    && (supportModes == null || mode == null || supportModes.contains(mode))) {
                out.add(guid);
            }
        }
        return out;
    }

    /** The visible looks of the sources (by name), read on the database scheduler. */
    public static io.reactivex.Single<List<String>> queryLookGuidsBySourceTypes(final List<String> sourceNames) {
        return io.reactivex.Single.fromCallable(() -> {
            List<String> out = new ArrayList<>();
            for (String name : sourceNames) {
                // Names are matched directly against the Source column, so they must be SourceType
                // names.
                out.addAll(strings("LookInfo", "GUID", "Source=? AND Visible=1", new String[]{name}, "SortOrder"));
            }
            return out;
        });
    }

    /**
     * The effects a look puts on: its "effects" (each {"beautyMode", "pattern", "palette", "subType"})
     * with the palette's colors.
     */
    public static List<YMKPrimitiveData.Effect> getEffects(YMKPrimitiveData.LookPrimitive look) {
        List<YMKPrimitiveData.Effect> effects = new ArrayList<>();
        // Reads the JSON that storeEffects writes; a null look, a missing row or no "effects"
        // array gives an empty list.
        JSONObject json = look == null ? null : json("LookInfo", look.getGuid());
        JSONArray array = json == null ? null : json.optJSONArray("effects");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject effect = array.optJSONObject(i);
            if (effect == null) {
                continue;
            }
            // Entries whose beautyMode names no constant (case ignored) are skipped.
            BeautyMode mode = enumOf(BeautyMode.class, effect.optString("beautyMode"), null);
            if (mode != null) {
                String pattern = effect.optString("pattern");
                // The effect's colors are the palette's colors with the pattern's stored
                // intensities; the palette id is set on the effect afterwards.
                YMKPrimitiveData.Effect built = new YMKPrimitiveData.Effect(mode, pattern, patternColors(pattern, effect.optString("palette")), null,
                        effect.optString("subType", null), null);
                built.setPaletteId(effect.optString("palette"));
                effects.add(built);
            }
        }
        return effects;
    }
    // ---- custom colors ----

    private static JSONArray colorArray(List<YMKPrimitiveData.ColorPrimitive> colors) throws JSONException {
        JSONArray array = new JSONArray();
        for (YMKPrimitiveData.ColorPrimitive color : colors) {
            // Writes the same layout getColors parses, so colors stored here read back unchanged.
            array.put(new JSONObject().put("color", color.getColor()).put("intensity", color.getIntensity()));
        }
        return array;
    }

    /**
     * Stores colors the user picked for a palette (its colors become these) and their intensities as
     * the values of the pattern on the palette.
     */
    public static io.reactivex.Completable saveCustomColors(final String paletteGuid, final String patternGuid,
                                                            final List<YMKPrimitiveData.ColorPrimitive> colors) {
        return io.reactivex.Completable.fromAction(() -> {
            SQLiteDatabase db = YmkDatabase.writableDatabase();
            if (db == null) {
                throw new IllegalStateException("database not available");
            }
            // The existing palette JSON is kept and only its "colors" key is replaced; a palette
            // without JSON starts from an empty object.
            JSONObject json = json("PaletteInfo", paletteGuid);
            if (json == null) {
                json = new JSONObject();
            }
            json.put("colors", colorArray(colors));
            String table = YmkDatabase.queryDatabaseString(db, "PaletteInfo");
            ContentValues values = new ContentValues();
            values.put("Json", json.toString());
            // Update first; when no row has the guid, a new CUSTOM palette row is inserted with
            // the color count.
            if (db.update(table, values, "GUID=?", new String[]{paletteGuid}) == 0) {
                values.put("GUID", paletteGuid);
                values.put("Source", source(YMKPrimitiveData.SourceType.CUSTOM));
                values.put("ColorCount", colors.size());
                db.insert(table, null, values);
            }
            // With no pattern, only the palette's colors change.
            if (!TextUtils.isEmpty(patternGuid)) {
                YmkDatabaseQuery.LipstickResult.LipstickData old = getLipstickData(patternGuid, paletteGuid);
                // Always four slots: the intensities of the first colors, and empty text for
                // missing ones. Example: two colors at 70 and 30 give "70", "30", "", "".
                String[] intensities = new String[4];
                for (int i = 0; i < intensities.length; i++) {
                    intensities[i] = i < colors.size() ? String.valueOf(colors.get(i).getIntensity()) : "";
                }
                // The other stored values are carried over from the existing pairing through
                // text(), so unset values stay unset; the row is saved as CUSTOM.
                YmkDatabaseQuery.LipstickDao.saveLipstick(db, new YmkDatabaseQuery.LipstickResult.LipstickData(patternGuid, paletteGuid,
                        old.getTextureType(), old.getColorIds(), old.getColorIndices(), intensities[0], intensities[1], intensities[2],
                        intensities[3], text(old.getShape()), text(old.getOpacity()), text(old.getGloss()), text(old.getShapeIntensity()),
                        old.getExtra()), source(YMKPrimitiveData.SourceType.CUSTOM));
            }
        });
    }

    /** Stores the palette's (picked) colors for the pattern and puts them on the feature in the live camera. */
    public static io.reactivex.Completable saveCustomColorSetting(final YMKPrimitiveData.PalettePrimitive palette,
                                                                  final YMKPrimitiveData.PatternPrimitive pattern,
                                                                  final com.pf.makeupcam.camera.EffectManager effectManager, final BeautyMode beautyMode) {
        // Colors are taken from the palette at call time, before subscription, and the same list
        // is both stored and applied.
        final List<YMKPrimitiveData.ColorPrimitive> colors = palette.getColors();
        // andThen starts the camera update only after the colors are stored, so a failed store
        // skips it.
        return saveCustomColors(palette.getGuid(), pattern.getGuid(), colors).andThen(io.reactivex.Completable.fromAction(() -> {
            effectManager.setPatternGuid(beautyMode, pattern.getGuid());
            effectManager.setPaletteGuid(beautyMode, palette.getGuid());
            effectManager.setColors(beautyMode, colors);
            // apply runs only after all three settings are set.
            effectManager.apply();
        }));
    }
    // ---- live effects ----

    /** Keeps the effect parameters (setting, request, result ...) last built for the feature, for the live camera to use. */
    public static void saveEffectParam(BeautyMode beautyMode, Object params) {
        saveEffectParams(beautyMode, params);
    }

    /** The SKU the parameters were built for is already part of them. */
    public static void saveEffectParam(BeautyMode beautyMode, Object params, com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata metadata) {
        saveEffectParams(beautyMode, params);
    }

    public static void saveEffectParams(BeautyMode beautyMode, Object params) {
        // Hands the parameters to the shared EffectManager for the feature; nothing is written to
        // the database.
        com.pf.makeupcam.camera.EffectManager.getInstance().setEffect(beautyMode, params);
    }
    // ---- features and lipstick lists ----

    /** The feature a pattern belongs to, or null when the database has no such pattern. */
    public static BeautyMode getPatternBeautyMode(String patternGuid) {
        String mode = string("PatternInfo", "BeautyMode", "GUID=?", new String[]{String.valueOf(patternGuid)});
        return mode == null ? null : enumOf(BeautyMode.class, mode, BeautyMode.UNDEFINED);
    }

    /** The SKUs whose panel data (patterns or palettes) are in the database. */
    public Collection<String> getDownloadedIds() {
        // LinkedHashSet removes SKUs that have both patterns and palettes, and SKUs from patterns
        // come first.
        java.util.Set<String> ids = new java.util.LinkedHashSet<>();
        for (String table : new String[]{"PatternInfo", "PaletteInfo"}) {
            ids.addAll(strings(table, "SkuGUID", "SkuGUID IS NOT NULL AND SkuGUID<>''", null, null));
        }
        return ids;
    }

    /** The two-color lipstick palettes. */
    public static List<String> getLipstickPaletteIds() {
        // Fixed to two-color LIP_STICK palettes, excluding the SKU source as getPaletteIds does.
        return getPaletteIds(BeautyMode.LIP_STICK, 2);
    }

    /** The two-color lipstick palettes of the style. */
    public static List<String> getLipstickIdsByStyle(YMKPrimitiveData.LipstickStyle.Style style) {
        List<String> out = new ArrayList<>();
        for (String guid : getLipstickPaletteIds()) {
            // Costs one style lookup (a DAO query) per palette.
            if (getLipstickStyle(guid).getStyle() == style) {
                out.add(guid);
            }
        }
        return out;
    }

    /** The first built-in eye shadow palette, or "" when there is none. */
    public static String getDefaultEyeShadowPaletteId() {
        String guid = string("PaletteInfo", "GUID", "BeautyMode=? AND Source=?",
                new String[]{BeautyMode.EYE_SHADOW.name(), source(YMKPrimitiveData.SourceType.DEFAULT)});
        // With no built-in eye shadow palette, empty text is returned instead of null.
        return guid == null ? "" : guid;
    }
    // ---- deleting patterns and SKUs ----

    /** Whether a look of the database puts the pattern on. */
    private static boolean usedByLook(String patternGuid) {
        // LIKE narrows the looks to those whose JSON mentions the guid anywhere. The effects are
        // then parsed to confirm it is an effect's pattern, so a match in another field, or
        // through LIKE wildcards in the guid, does not count.
        for (String json : strings("LookInfo", "Json", "Json LIKE ?", new String[]{"%" + patternGuid + "%"}, null)) {
            try {
                JSONArray effects = new JSONObject(json).optJSONArray("effects");
                for (int i = 0; effects != null && i < effects.length(); i++) {
                    JSONObject effect = effects.optJSONObject(i);
                    if (effect != null && patternGuid.equals(effect.optString("pattern"))) {
                        return true;
                    }
                }
            } catch (JSONException e) {
                // A look whose JSON does not parse is logged and skipped, and the search
                // continues.
                Log.error(TAG, "usedByLook " + patternGuid, e);
            }
        }
        return false;
    }

    /** Whether a look uses the pattern (so deleting it needs the user's word). */
    public static io.reactivex.Single<Boolean> isPatternInUse(final String patternGuid) {
        return io.reactivex.Single.fromCallable(() -> usedByLook(String.valueOf(patternGuid)));
    }

    /** Whether a look uses one of the SKU's patterns. */
    public static io.reactivex.Observable<Boolean> observeDownloaded(final String skuGuid) {
        return io.reactivex.Observable.fromCallable(() -> {
            // True as soon as one of the SKU's patterns is used by a look.
            for (String pattern : strings("PatternInfo", "GUID", "SkuGUID=?", new String[]{String.valueOf(skuGuid)}, null)) {
                if (usedByLook(pattern)) {
                    return true;
                }
            }
            return false;
        });
    }

    private static int deleteRows(SQLiteDatabase db, String table, String selection, String[] args) {
        // Resolves the actual table name before deleting, and returns the number of rows removed.
        return db.delete(YmkDatabase.queryDatabaseString(db, table), selection, args);
    }

    /** Removes a pattern; with its pairings, also its values on every palette. Emits whether the pattern was removed. */
    public static io.reactivex.Single<Boolean> deletePattern(final String patternGuid, final boolean withPairings) {
        return io.reactivex.Single.fromCallable(() -> {
            SQLiteDatabase db = YmkDatabase.writableDatabase();
            if (db == null) {
                return false;
            }
            if (withPairings) {
                // Pairings are removed before the pattern, so no pairing is left pointing at a
                // removed pattern.
                deleteRows(db, PATTERN_PALETTE, "PatternGUID=?", new String[]{patternGuid});
            }
            // True only when a pattern row was deleted.
            return deleteRows(db, "PatternInfo", "GUID=?", new String[]{patternGuid}) > 0;
        });
    }

    /**
     * Items the user downloaded are no longer built-in defaults: the looks are shown, the palettes
     * and patterns may be removed, and the SKUs are no longer marked deleted.
     */
    public static io.reactivex.Completable unmarkDefault(final Collection<String> lookGuids, final Collection<String> paletteGuids,
                                                         final Collection<String> patternGuids, final List<String> skuGuids) {
        return io.reactivex.Completable.fromAction(() -> {
            // The database may be null; setFlag then does nothing, while the SKU call below still
            // runs.
            SQLiteDatabase db = YmkDatabase.writableDatabase();
            setFlag(db, "LookInfo", "Visible", lookGuids);
            setFlag(db, "PaletteInfo", "Removable", paletteGuids);
            setFlag(db, "PatternInfo", "Removable", patternGuids);
            // A null or empty SKU list skips the SKU manager.
            if (skuGuids != null && !skuGuids.isEmpty()) {
                com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuManager2.unmarkDeleted(skuGuids);
            }
        });
    }

    private static void setFlag(SQLiteDatabase db, String table, String column, Collection<String> guids) {
        if (db == null || guids == null) {
            return;
        }
        ContentValues values = new ContentValues();
        // Every flag column is set to 1; guids without a row are ignored.
        values.put(column, 1);
        for (String guid : guids) {
            db.update(YmkDatabase.queryDatabaseString(db, table), values, "GUID=?", new String[]{guid});
        }
    }

    /** Removes the patterns, palettes and their pairings of the SKUs, keeping the rows whose guid may not be removed. */
    public static boolean deleteSkuTemplates(SQLiteDatabase db, Collection<String> skuGuids, Collection<String> notRemovableGuids) {
        if (db == null) {
            return false;
        }
        for (String sku : skuGuids) {
            for (String table : new String[]{"PatternInfo", "PaletteInfo"}) {
                // Pairings reference patterns and palettes in different columns, so the column is
                // chosen by the table being cleared.
                String column = "PatternInfo".equals(table) ? "PatternGUID" : "PaletteGUID";
                for (String guid : strings(table, "GUID", "SkuGUID=?", new String[]{sku}, null)) {
                    // Protected guids keep both their row and their pairings.
                    if (notRemovableGuids != null && notRemovableGuids.contains(guid)) {
                        continue;
                    }
                    // Pairings are removed first, then the row itself.
                    deleteRows(db, PATTERN_PALETTE, column + "=?", new String[]{guid});
                    deleteRows(db, table, "GUID=?", new String[]{guid});
                }
            }
        }
        // Returns true whenever the database exists, whether or not any rows were removed.
        return true;
    }

    /** Removes the SKU's panel data; emits whether anything was removed. */
    public static io.reactivex.Single<Boolean> deleteSku(final boolean localSource, final String skuGuid) {
        return io.reactivex.Single.fromCallable(() -> {
            SQLiteDatabase db = YmkDatabase.writableDatabase();
            if (db == null) {
                return false;
            }
            // The check runs before deleting, so the result reports whether the SKU had any data;
            // no guid is protected from the deletion.
            boolean had = string("PatternInfo", "GUID", "SkuGUID=?", new String[]{skuGuid}) != null
                    || string("PaletteInfo", "GUID", "SkuGUID=?", new String[]{skuGuid}) != null;
            deleteSkuTemplates(db, Collections.singletonList(skuGuid), Collections.<String>emptySet());
            return had;
        });
    }
    // ---- saving a look the user made ----

    private static android.graphics.Bitmap orient(android.graphics.Bitmap bitmap, com.cyberlink.youcammakeup.jniproxy.UIImageOrientation orientation) {
        // A missing bitmap, a missing orientation or no rotation returns the same bitmap
        // untouched.
        if (bitmap == null || orientation == null || orientation == com.cyberlink.youcammakeup.jniproxy.UIImageOrientation.ImageRotate0) {
            return bitmap;
        }
        String name = orientation.name();
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        // Rotation is chosen by the constant's name prefix and the mirror by its suffix; a name
        // matching no prefix gets only the mirror, or no change.
        if (name.startsWith("ImageRotate90")) {
            matrix.postRotate(90);
        } else if (name.startsWith("ImageRotate180")) {
            matrix.postRotate(180);
        } else if (name.startsWith("ImageRotate270")) {
            matrix.postRotate(270);
        }
        // postScale after the rotation mirrors the already rotated image horizontally.
        if (name.endsWith("FlipHorizontal")) {
            matrix.postScale(-1, 1);
        }
        // Creates a new, filtered bitmap from the whole source.
        return android.graphics.Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** The name, or the name with " (2)", " (3)" ... when a look the user made already has it. */
    private static String uniqueLookName(String name) {
        List<String> existing = getLookNames(YMKPrimitiveData.SourceType.CUSTOM);
        String unique = name;
        // Counts up from 2 until a free name is found. Example: with "Look" and "Look (2)" taken,
        // "Look" becomes "Look (3)". Only looks of the CUSTOM source are compared.
        for (int i = 2; existing.contains(unique); i++) {
            unique = name + " (" + i + ")";
        }
        return unique;
    }

    /** Writes the effects and the retouch values of the edit center into the look's row. */
    private static void storeEffects(String lookGuid, com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter editCenter)
            throws JSONException {
        SQLiteDatabase db = YmkDatabase.writableDatabase();
        if (db == null) {
            throw new IllegalStateException("database not available");
        }
        JSONArray effects = new JSONArray();
        // TemplateEffects decides which effects the edit center holds. The palette comes from that
        // feature's editor, empty text when there is none, and a missing sub type is stored as
        // empty text.
        for (YMKPrimitiveData.Effect effect : TemplateEffects.buildEffects(editCenter)) {
            com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter.DataEditor editor =
                    editCenter.getEditor(effect.getBeautyMode());
            effects.put(new JSONObject().put("beautyMode", effect.getBeautyMode().name()).put("pattern", effect.getPatternId())
                    .put("palette", editor == null ? "" : editor.getPaletteGuid()).put("subType", effect.getSubType() == null ? "" : effect.getSubType()));
        }
        ContentValues values = new ContentValues();
        // Replaces the whole Json column with the effects and retouch values; getEffects,
        // usedByLook and getLookRetouchValues read this layout back.
        values.put("Json", new JSONObject().put("effects", effects).put("retouch", editCenter.getRetouchValues()).toString());
        // Updates by guid, so the look row must already exist, as addCustomLook ensures.
        db.update(YmkDatabase.queryDatabaseString(db, "LookInfo"), values, "GUID=?", new String[]{lookGuid});
    }

    /** The retouch values a look the user saved keeps (storeEffects); null for any other look. */
    public static JSONObject getLookRetouchValues(String lookGuid) {
        JSONObject json = json("LookInfo", lookGuid);
        // Null when the look has no JSON or no "retouch" object.
        return json == null ? null : json.optJSONObject("retouch");
    }

    /** Saves the look as below, for a thumbnail that is already upright. */
    public static com.google.common.util.concurrent.ListenableFuture<String> saveLookTemplate(
            final String lookGuid, String name, android.graphics.Bitmap thumbnail, SupportMode supportMode,
            final com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter editCenter,
            boolean avoidAddName) {
        // ImageRotate0 leaves the thumbnail as given.
        return saveLookTemplate(lookGuid, name, thumbnail, supportMode, editCenter,
                com.cyberlink.youcammakeup.jniproxy.UIImageOrientation.ImageRotate0, avoidAddName);
    }

    /**
     * Saves the edit center's makeup as a look the user made, with the thumbnail turned upright; the
     * name gets a number when a look already has it, unless avoidAddName. Completes with the look's guid.
     */
    public static com.google.common.util.concurrent.ListenableFuture<String> saveLookTemplate(
            final String lookGuid, String name, android.graphics.Bitmap thumbnail, SupportMode supportMode,
            final com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter editCenter,
            com.cyberlink.youcammakeup.jniproxy.UIImageOrientation orientation, boolean avoidAddName) {
        final com.google.common.util.concurrent.SettableFuture<String> future = com.google.common.util.concurrent.SettableFuture.create();
        // The unique name is worked out on the calling thread, before the save is scheduled.
        String lookName = avoidAddName ? name : uniqueLookName(name);
        // The look is always saved visible. The save runs on the query scheduler, and its guid or
        // error completes the future. The subscription is not kept, so cancelling the future does
        // not stop the save.
        addCustomLook(lookGuid, lookName, orient(thumbnail, orientation), supportMode, editCenter, true)
                .subscribeOn(YmkDatabase.queryScheduler)
                .subscribe(future::set, future::setException);
        return future;
    }
    // ---- pattern flags ----

    private static boolean putPatternFlag(String patternGuid, String key, boolean value) {
        SQLiteDatabase db = YmkDatabase.writableDatabase();
        // The pattern must have a row with JSON; otherwise nothing is written and false is
        // returned.
        JSONObject json = json("PatternInfo", patternGuid);
        if (db == null || json == null) {
            return false;
        }
        try {
            // The flag is stored inside the pattern's JSON rather than in a column, and the whole
            // JSON is written back.
            json.put(key, value);
        } catch (JSONException e) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("Json", json.toString());
        return db.update(YmkDatabase.queryDatabaseString(db, "PatternInfo"), values, "GUID=?", new String[]{patternGuid}) > 0;
    }

    /** Sets or clears the "new" mark of a pattern. */
    public static boolean setItemFlag(String patternGuid, boolean isNew) {
        return putPatternFlag(patternGuid, "isNew", isNew);
    }

    /** Remembers whether a downloaded pattern is selected. */
    public static boolean setPatternSelected(String patternGuid, boolean selected) {
        return putPatternFlag(patternGuid, "selected", selected);
    }
    /** The favorite looks that the live (makeup) camera can wear, newest last. */
    public static io.reactivex.Single<List<String>> getMakeupCamFavoriteLookGuids() {
        return io.reactivex.Single.fromCallable(() -> {
            List<String> out = new ArrayList<>();
            // Only visible favorites are listed, in SortOrder; each costs one more query for its
            // mode.
            for (String guid : strings("LookInfo", "GUID", "Favorite=1 AND Visible=1", null, "SortOrder")) {
                String mode = string("LookInfo", "SupportMode", "GUID=?", new String[]{guid});
                // No stored mode, ALL or LIVE counts as wearable in the live camera.
                if (mode == null || SupportMode.ALL.name().equals(mode) || SupportMode.LIVE.name().equals(mode)) {
                    out.add(guid);
                }
            }
            return out;
        });
    }

    /** The first pattern paired with the palette; fails when there is none. */
    public static io.reactivex.Single<YMKPrimitiveData.PatternPrimitive> getPatternByPalette(final String paletteGuid) {
        return io.reactivex.Single.fromCallable(() -> {
            // Pairings of any source are considered; a pairing whose pattern row is gone is
            // skipped for the next one.
            for (String pattern : getPatternIds(paletteGuid, null)) {
                YMKPrimitiveData.PatternPrimitive primitive = getPattern(pattern);
                if (primitive != null) {
                    return primitive;
                }
            }
            // Reached when no paired pattern has a row.
            throw new java.util.NoSuchElementException(paletteGuid);
        });
    }
    public static io.reactivex.Completable updatePattern(String oldPatternGuid, String paletteGuid, String newPatternGuid) {
        return changeLipstickPattern(oldPatternGuid, paletteGuid, newPatternGuid);
    }

    /** Stores the picked colors of the palette on the pattern, as the preview of the session's edit. */
    public static io.reactivex.Completable createPreview(YMKPrimitiveData.PalettePrimitive palette, YMKPrimitiveData.PatternPrimitive pattern,
                                                         com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.SessionState state,
                                                         BeautyMode beautyMode) {
        // Stores through savePaletteColors, which writes the palette's colors and, for a non-null
        // pattern, their intensities on it.
        return savePaletteColors(palette, pattern, state, beautyMode);
    }

    /** Moves the values the user set for a palette from one lipstick pattern onto another. */
    public static io.reactivex.Completable changeLipstickPattern(final String oldPatternGuid, final String paletteGuid,
                                                                 final String newPatternGuid) {
        return io.reactivex.Completable.fromAction(() -> {
            // The old values are read before the database check; a pairing that does not exist
            // (EMPTY, compared by identity) changes nothing.
            YmkDatabaseQuery.LipstickResult.LipstickData old = getLipstickData(oldPatternGuid, paletteGuid);
            SQLiteDatabase db = YmkDatabase.writableDatabase();
            if (old == YmkDatabaseQuery.LipstickResult.EMPTY || db == null) {
                return;
            }
            // The values are copied onto the new pattern as a CUSTOM row, and the old pattern's
            // row is left in place.
            YmkDatabaseQuery.LipstickDao.saveLipstick(db, new YmkDatabaseQuery.LipstickResult.LipstickData(newPatternGuid, paletteGuid,
                    old.getTextureType(), old.getColorIds(), old.getColorIndices(), text(old.getColorOne()), text(old.getColorTwo()),
                    text(old.getColorThree()), text(old.getColorFour()), text(old.getShape()), text(old.getOpacity()),
                    text(old.getGloss()), text(old.getShapeIntensity()), old.getExtra()), source(YMKPrimitiveData.SourceType.CUSTOM));
        });
    }

    // ---- extra patterns, eyelash and mascara ----

    /** The patterns of a feature that do not ship with the app (downloaded and the like), in insertion order. */
    public static List<String> getExtraPatternGuids(BeautyMode beautyMode) {
        List<String> out = new ArrayList<>();
        // Sources are taken in SourceType declaration order, each in insertion order.
        for (YMKPrimitiveData.SourceType sourceType : YMKPrimitiveData.SourceType.values()) {
            if (sourceType != YMKPrimitiveData.SourceType.DEFAULT) {
                out.addAll(getPatternGuids(beautyMode, sourceType));
            }
        }
        return out;
    }

    /** Whether the eyelash feature has a pattern of the mascara pattern's name to take it over. */
    public static boolean isReadyForMascara(String patternName) {
        // Matches the name exactly against eyelash patterns; empty names never match.
        return !TextUtils.isEmpty(patternName) && string("PatternInfo", "GUID", "BeautyMode=? AND Name=?",
                new String[]{BeautyMode.EYE_LASHES.name(), patternName}) != null;
    }

    /** Whether the eyelash feature has a palette of the name for the mascara to take over. */
    public static boolean isReadyForEyelash(String paletteName) {
        return !TextUtils.isEmpty(paletteName) && string("PaletteInfo", "GUID", "BeautyMode=? AND Name=?",
                new String[]{BeautyMode.EYE_LASHES.name(), paletteName}) != null;
    }

    // ---- primitive sets (the patterns and palettes of one item) ----

    /** The patterns and palettes of an item; type 2 when a pattern is among them, else 1. */
    public static YMKPrimitiveData.PrimitiveSet getPrimitiveSet(String itemGuid) {
        // The item's patterns, in insertion order.
        List<String> patterns = strings("PatternInfo", "GUID", "ItemGUID=?", new String[]{String.valueOf(itemGuid)}, "rowid");
        // The set's type is 2 when at least one pattern exists and 1 otherwise; patterns are added
        // before palettes, and palettes carry their colors.
        YMKPrimitiveData.PrimitiveSet set = new YMKPrimitiveData.PrimitiveSet(itemGuid, patterns.isEmpty() ? 1 : 2);
        for (String pattern : patterns) {
            set.getPrimitives().add(new YMKPrimitiveData.PatternPrimitive(pattern));
        }
        for (String palette : strings("PaletteInfo", "GUID", "ItemGUID=?", new String[]{String.valueOf(itemGuid)}, "rowid")) {
            set.getPrimitives().add(new YMKPrimitiveData.PalettePrimitive(palette, getColors(palette)));
        }
        return set;
    }

    /**
     * Stores the colors of the set's palettes (on the set's pattern, when it has one) and keeps the
     * effect setting for the feature.
     */
    public static io.reactivex.Completable updatePrimitiveSet(final YMKPrimitiveData.PrimitiveSet set, final Object effectSetting,
                                                              final BeautyMode beautyMode) {
        String pattern = null;
        List<YMKPrimitiveData.PalettePrimitive> palettes = new ArrayList<>();
        for (YMKPrimitiveData.Primitive primitive : set.getPrimitives()) {
            // Only the first pattern counts; later patterns, and any primitive that is not a
            // palette, are not used.
            if (primitive instanceof YMKPrimitiveData.PatternPrimitive && pattern == null) {
                pattern = primitive.getGuid();
            } else if (primitive instanceof YMKPrimitiveData.PalettePrimitive) {
                palettes.add((YMKPrimitiveData.PalettePrimitive) primitive);
            }
        }
        io.reactivex.Completable result = io.reactivex.Completable.complete();
        for (YMKPrimitiveData.PalettePrimitive palette : palettes) {
            // Chained with andThen, so palettes are stored one after another in set order, and the
            // first failure stops the rest. With no pattern, each save writes only colors.
            result = result.andThen(saveCustomColors(palette.getGuid(), pattern, palette.getColors()));
        }
        return result.andThen(io.reactivex.Completable.fromAction(() -> {
            // The setting is skipped when it is null or when it is an EffectManager itself.
            if (effectSetting != null && !(effectSetting instanceof com.pf.makeupcam.camera.EffectManager)) {
                saveEffectParams(beautyMode, effectSetting);
            }
        }));
    }

    // ---- pattern on palette: more stored values ----

    /**
     * The intensities of a pattern on a sub palette (the pattern's values on the sub palette, or on
     * the palette when the sub palette has none).
     */
    public static List<Integer> getSubPaletteIntensities(String patternGuid, String paletteGuid, String subPaletteGuid) {
        // An empty sub palette id, or a sub palette with no set intensities, falls back to the
        // main palette.
        List<Integer> intensities = TextUtils.isEmpty(subPaletteGuid) ? new ArrayList<Integer>() : getIntensities(patternGuid, subPaletteGuid);
        return intensities.isEmpty() ? getIntensities(patternGuid, paletteGuid) : intensities;
    }

    /** The rotation (degrees) of a pattern on a palette, or -1 when the pattern sets none. */
    public static int getRotation(String patternGuid, String paletteGuid) {
        JSONObject json = json("PatternInfo", patternGuid);
        // Read from the pattern's JSON "rotation"; -1 when the key is absent or the pattern has no
        // JSON.
        return json == null ? -1 : json.optInt("rotation", -1);
    }

    /** Puts the pattern on the feature in the live camera and remembers it as selected. */
    public static io.reactivex.Completable savePattern(final YMKPrimitiveData.PatternPrimitive pattern,
                                                       final com.pf.makeupcam.camera.EffectManager effectManager, final BeautyMode beautyMode) {
        return io.reactivex.Completable.fromAction(() -> {
            // The selection is stored before the camera is updated, and apply follows
            // setPatternGuid.
            setPatternSelected(pattern.getGuid(), true);
            effectManager.setPatternGuid(beautyMode, pattern.getGuid());
            effectManager.apply();
        });
    }

    /** The texture types of a palette's patterns (for example a holographic gloss). */
    public static io.reactivex.Single<List<String>> queryTextureIds(final String paletteGuid) {
        return io.reactivex.Single.fromCallable(() -> YmkDatabaseQuery.LipstickDao.queryLipstickTypes(db(), paletteGuid, null));
    }

    /**
     * The alpha maps (mask images) of a pattern for a texture on a palette: those of the palette's
     * patterns with the texture, or the pattern's own when the texture names none.
     */
    public static io.reactivex.Single<List<String>> queryAlphaMaps(final String patternGuid, final String paletteGuid, final String textureId) {
        return io.reactivex.Single.fromCallable(() -> {
            // The palette's patterns with that texture, in the DAO's order; when there are none,
            // the given pattern's masks are used.
            List<String> patterns = YmkDatabaseQuery.LipstickDao.queryPatterns(db(), paletteGuid, null, null, textureId, null);
            if (patterns.isEmpty()) {
                patterns = Collections.singletonList(patternGuid);
            }
            List<String> maps = new ArrayList<>();
            for (String pattern : patterns) {
                for (YMKPrimitiveData.Mask mask : getMasks(pattern)) {
                    // The image paths of every mask of each pattern, concatenated in order.
                    maps.add(mask.getImagePath());
                }
            }
            return maps;
        });
    }

    // ---- collages ----

    /** The collage templates of an event (table EventTemplate). */
    public static Collection<com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.collageBasicView.CollageTemplateSource.CollageTemplate>
    getEventCollageTemplates(String eventId) {
        // The template guids linked to the event, in insertion order; CollageTemplateSource
        // resolves them.
        List<String> guids = strings("EventTemplate", "TemplateGUID", "EventId=?", new String[]{String.valueOf(eventId)}, "rowid");
        return com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.collageBasicView.CollageTemplateSource.getInstance()
                .findByGuids(guids);
    }

    // ---- live camera requests ----

    /** The settings the template stores for the request's pattern on its palette (EMPTY when none). */
    public static YmkDatabaseQuery.LipstickResult.LipstickData getSettings(com.pf.makeupcam.camera.ApplyEffectCtrl.ApplyEffectInput input) {
        return getLipstickData(input.getPatternGuid(), input.getPaletteGuid());
    }

    /** The string naming a lipstick texture (lipstick_type_NAME), or the texture category's when there is none. */
    public static int getLipstickTypeNameResId(YMKPrimitiveData.LipstickType type) {
        android.content.Context context = com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals.getAppContext();
        // getIdentifier returns 0 when no such string resource exists, and a null type also gives
        // 0, so both fall back to the texture category string.
        int id = type == null ? 0 : context.getResources().getIdentifier("lipstick_type_" + type.getName(), "string", context.getPackageName());
        return id != 0 ? id : com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R.string.lipstick_category_texture;
    }

    // ---- palettes the user changed ----

    /**
     * Stores the palette's (picked) colors and their intensities as the values of the pattern on it,
     * for the edit session given.
     */
    public static io.reactivex.Completable savePaletteColors(YMKPrimitiveData.PalettePrimitive palette, YMKPrimitiveData.PatternPrimitive pattern,
                                                             Object editSession, BeautyMode beautyMode) {
        // A null pattern becomes a null guid, which saveCustomColors treats as no pattern, so only
        // the colors are written.
        return saveCustomColors(palette.getGuid(), pattern == null ? null : pattern.getGuid(), palette.getColors());
    }

    /** Stores the palette's current colors as a custom template of the palette, for the edit session given. */
    public static io.reactivex.Completable createTemplate(YMKPrimitiveData.PalettePrimitive palette, Object editSession, BeautyMode beautyMode) {
        // Goes through the overload that writes only the palette's colors, with no pattern.
        return savePaletteColors(palette, palette.getColors(), editSession, beautyMode);
    }

    /** Stores the colors given as the palette's colors, for the edit session given. */
    public static io.reactivex.Completable savePaletteColors(YMKPrimitiveData.PalettePrimitive palette, List<YMKPrimitiveData.ColorPrimitive> colors,
                                                             Object editSession, BeautyMode beautyMode) {
        return saveCustomColors(palette.getGuid(), null, colors);
    }

    /** Stores the palette's colors for the SKU's feature (on the SKU's pattern of the feature, when it has one). */
    public static io.reactivex.Completable savePaletteColors(YMKPrimitiveData.PalettePrimitive palette, String skuGuid, BeautyMode beautyMode) {
        // The SKU's first pattern for that feature, or null, in which case only the colors are
        // stored.
        String pattern = string("PatternInfo", "GUID", "SkuGUID=? AND BeautyMode=?", new String[]{String.valueOf(skuGuid), beautyMode.name()});
        return saveCustomColors(palette.getGuid(), pattern, palette.getColors());
    }

    /** Keeps the live color of a feature worn from a SKU set, and the set as the feature's focus. */
    public static void saveLiveColor(BeautyMode beautyMode, YMKPrimitiveData.ColorPrimitive color, String skuSetGuid) {
        // Sets the color as the feature's effect, then the SKU set focus; only the shared
        // EffectManager changes.
        saveEffectParams(beautyMode, color);
        com.pf.makeupcam.camera.EffectManager.getInstance().setFocusSkuSetGuid(beautyMode, skuSetGuid);
    }

    /**
     * Shared across threads, so reads and writes go through a lock on the map itself; EnumMap
     * keeps one selected pattern per feature.
     */
    private static final java.util.Map<BeautyMode, String> selectedPatterns = new java.util.EnumMap<>(BeautyMode.class);

    /** Remembers the pattern as the feature's selected one (clearing the mark of the one before). */
    public static void selectPattern(BeautyMode beautyMode, String patternGuid) {
        String previous;
        // Only the map swap is locked; the database writes below run outside the lock.
        synchronized (selectedPatterns) {
            previous = selectedPatterns.put(beautyMode, patternGuid);
        }
        // The previous pattern loses its selected flag only when it differs, so selecting the same
        // pattern again keeps the flag set.
        if (previous != null && !previous.equals(patternGuid)) {
            setPatternSelected(previous, false);
        }
        // An empty guid clears the feature's entry without marking any pattern.
        if (!TextUtils.isEmpty(patternGuid)) {
            setPatternSelected(patternGuid, true);
        }
    }

    // ---- looks: listing, downloads and removal ----

    /** The visible looks, in their order. */
    public static io.reactivex.Single<List<String>> getMakeupLookGuids() {
        // Visible looks of every source, ordered by SortOrder.
        return io.reactivex.Single.fromCallable(() -> strings("LookInfo", "GUID", "Visible=1", null, "SortOrder"));
    }

    /** Whether a downloaded look has no record of its template (so it must be downloaded again). */
    public static boolean requiresDownload(YMKPrimitiveData.LookPrimitive look) {
        // A null look requires download; only DOWNLOAD looks are checked for a template record,
        // and other sources never require it.
        return look == null || (look.getSourceType() == YMKPrimitiveData.SourceType.DOWNLOAD
                && string("TemplateRecord", "GUID", "GUID=?", new String[]{look.getGuid()}) == null);
    }

    /** Whether the look is not in the database, or the folder its template was unpacked to is gone. */
    public static boolean isContentMissing(String lookGuid) {
        if (!hasLook(lookGuid)) {
            return true;
        }
        // A look without a recorded path, or with an empty one, counts as present.
        String path = string("TemplateRecord", "Path", "GUID=?", new String[]{lookGuid});
        return !TextUtils.isEmpty(path) && !new File(path).exists();
    }

    /** Shows the looks in the looks list. */
    public static void updateLooks(Collection<String> lookGuids) {
        for (String guid : lookGuids) {
            // One update per look; guids without a row change nothing.
            setLookVisible(guid, true);
        }
    }

    /**
     * Removes one look (its row and thumbnail) of the given source; emits hideRedDot afterwards, so
     * the caller can hide the new-look mark once the look is gone.
     */
    public static io.reactivex.Single<Boolean> deleteLook(final String lookGuid, final YMKPrimitiveData.SourceType sourceType, final boolean hideRedDot) {
        // toSingleDefault emits hideRedDot only after the deletion completes, and errors from the
        // deletion pass through.
        return deleteLooks(java.util.Collections.singletonList(lookGuid)).toSingleDefault(hideRedDot);
    }

    /** The settings an effect request carries (for eye shadow: its shades). */
    public static Object createColorSelection(com.pf.makeupcam.camera.ApplyEffectCtrl.ApplyEffectInput input) {
        // Returns the input's settings object as it is, without a copy.
        return input.getSettings();
    }

    /** The intensities of a pattern on a sub palette, see {@link #getSubPaletteIntensities}. */
    public static IntensityQuery queryIntensities(String patternGuid, String paletteGuid, String subPaletteGuid) {
        return new IntensityQuery(getSubPaletteIntensities(patternGuid, paletteGuid, subPaletteGuid));
    }

    /** The result of {@link #queryIntensities}. */
    public static final class IntensityQuery {
        private final List<Integer> value;

        IntensityQuery(List<Integer> value) {
            this.value = value;
        }

        public List<Integer> getValue() {
            return value;
        }
    }

    /** The palette's colors with the pattern's intensities on the sub palette. */
    public static io.reactivex.Single<List<YMKPrimitiveData.ColorPrimitive>> getSubPaletteColors(final String patternGuid, final String paletteGuid, final String subPaletteGuid) {
        return io.reactivex.Single.fromCallable(() -> {
            // Works like patternColors, but takes the intensities from the sub palette when it has
            // any.
            List<YMKPrimitiveData.ColorPrimitive> colors = getColors(paletteGuid);
            List<Integer> intensities = getSubPaletteIntensities(patternGuid, paletteGuid, subPaletteGuid);
            for (int i = 0; i < colors.size() && i < intensities.size(); i++) {
                colors.get(i).setIntensity(intensities.get(i));
            }
            return colors;
        });
    }

    /** Removes the looks (their rows and thumbnails). */
    public static io.reactivex.Completable deleteLooks(final Collection<String> lookGuids) {
        return io.reactivex.Completable.fromAction(() -> {
            SQLiteDatabase db = YmkDatabase.writableDatabase();
            if (db == null) {
                throw new IllegalStateException("database not available");
            }
            for (String guid : lookGuids) {
                // The thumbnail path is read before the row is deleted, because it lives only in
                // the row. A look without a path leaves the files alone, and a failed file delete
                // is ignored.
                String thumbnail = string("LookInfo", "Thumbnail", "GUID=?", new String[]{guid});
                db.delete(YmkDatabase.queryDatabaseString(db, "LookInfo"), "GUID=?", new String[]{guid});
                if (!TextUtils.isEmpty(thumbnail)) {
                    new File(thumbnail).delete();
                }
            }
        });
    }

    /** The intensities of a pattern on a palette; the SKU item does not narrow them. */
    public static IntensityQuery getColorIntensities(String patternGuid, String paletteGuid, String skuItemGuid) {
        return new IntensityQuery(getIntensities(patternGuid, paletteGuid));
    }

    /**
     * The colors (ARGB) a palette style gives: the palette's colors at the style's indexes ("0,2"), in
     * the style's order; indexes past the palette's colors are left out. The pattern does not change them.
     */
    public static PaletteColors getPaletteColors(String patternGuid, String paletteGuid, String paletteStyle) {
        List<YMKPrimitiveData.ColorPrimitive> colors = getColors(paletteGuid);
        List<Integer> values = new ArrayList<>();
        // The style's indexes are walked in the style's own order, so reordering and repeats carry
        // through. Example: three colors with style "2,0,5" give colors 2 and 0, and 5 is out of
        // range and dropped.
        for (int index : parseInts(paletteStyle)) {
            if (index >= 0 && index < colors.size()) {
                values.add(colors.get(index).getColor());
            }
        }
        return new PaletteColors(values);
    }

    public static PaletteColors loadPaletteColors(String patternGuid, String paletteGuid, String templateName) {
        return getPaletteColors(patternGuid, paletteGuid, templateName);
    }

    /** The result of {@link #getPaletteColors(String, String, String)}. */
    public static final class PaletteColors {
        private final List<Integer> value;

        PaletteColors(List<Integer> value) {
            this.value = value;
        }

        public List<Integer> getValue() {
            return value;
        }

        /**
         * Both getters return the same list.
         */
        public List<Integer> getResult() {
            return value;
        }
    }

    /** The patterns that use the palette's colors under the index set, at the positions; see {@link #queryPatternIdsForPalette}. */
    public static PatternIds getPatternList(String paletteGuid, String colorIndexes, List<Integer> positions,
                                            YMKPrimitiveData.SourceType sourceType) {
        return new PatternIds(queryPatternIdsForPalette(paletteGuid, colorIndexes, positions, sourceType));
    }

    public static PatternIds queryPatterns(String paletteGuid, String colorIndexes, List<Integer> positions,
                                           YMKPrimitiveData.SourceType sourceType) {
        return getPatternList(paletteGuid, colorIndexes, positions, sourceType);
    }

    /** The stored SKU set with the id; {@link SkuSet#EMPTY} when none is stored. */
    public static SkuSet getSkuSet(String skuSetId) {
        // SkuSet.EMPTY replaces null, so callers need no null check.
        SkuSet skuSet = SkuSets.find(skuSetId);
        return skuSet != null ? skuSet : SkuSet.EMPTY;
    }

    /** The first stored SKU set that lists the SKU item among its products; null when none does. */
    public static SkuSet findSkuSet(String skuGuid, String itemGuid) {
        for (String id : strings("SkuSet", "GUID", null, null, "rowid")) {
            // Each stored set is parsed until one lists an item with both the SKU and the item
            // guid; the matching set is then parsed again through find.
            String json = string("SkuSet", "Json", "GUID=?", new String[]{id});
            try {
                JSONArray items = json == null ? null : new JSONObject(json).optJSONArray("items");
                for (int i = 0; items != null && i < items.length(); i++) {
                    JSONObject item = items.optJSONObject(i);
                    if (item != null && TextUtils.equals(item.optString("sku_guid"), skuGuid)
                            && TextUtils.equals(item.optString("item_guid"), itemGuid)) {
                        return SkuSets.find(id);
                    }
                }
            } catch (JSONException e) {
                // A set whose JSON does not parse is logged and skipped.
                Log.error(TAG, "SkuSet " + id, e);
            }
        }
        return null;
    }
}

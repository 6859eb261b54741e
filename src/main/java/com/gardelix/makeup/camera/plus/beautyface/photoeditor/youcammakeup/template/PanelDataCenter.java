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

    public static final PanelDataCenter INSTANCE = new PanelDataCenter();

    private PanelDataCenter() {
    }

    public static PanelDataCenter getInstance() {
        return INSTANCE;
    }

    /** Where a look comes from, as far as the user is concerned. */
    public enum LookType {
        NONE, DEFAULT, DOWNLOAD, USERMADE, COSTUME;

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
        ALL, LIVE, EDIT
    }

    /** Which image of a downloaded item to show. */
    public enum ImageType {
        THUMBNAIL, INPLACE
    }

    /** A text that may carry one value per locale, as a JSON object such as {"en_US":"Red","default":"Red"}. */
    public static class LocalizedText {
        private final String raw;

        public LocalizedText(String raw) {
            this.raw = raw == null ? "" : raw;
        }

        public String getLocaleText() {
            String text = raw.trim();
            if (!text.startsWith("{")) {
                return raw;
            }
            try {
                JSONObject json = new JSONObject(text);
                Locale locale = Locale.getDefault();
                String[] keys = {locale.toString(), locale.getLanguage(), "default", "en_US", "en"};
                for (String key : keys) {
                    if (json.has(key)) {
                        return json.optString(key);
                    }
                }
                return json.length() > 0 ? json.optString(json.keys().next()) : "";
            } catch (JSONException e) {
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
        return YmkDatabase.readableDatabase();
    }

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
        return values.isEmpty() ? null : values.get(0);
    }

    private static boolean exists(String table, String guid) {
        return !TextUtils.isEmpty(guid) && string(table, "GUID", "GUID=?", new String[]{guid}) != null;
    }

    private static String source(YMKPrimitiveData.SourceType sourceType) {
        return sourceType.name();
    }

    // ---- patterns ----

    public static boolean hasPattern(String patternGuid) {
        return exists("PatternInfo", patternGuid);
    }

    public static boolean isPatternAvailable(String patternGuid) {
        return hasPattern(patternGuid);
    }

    /** The pattern, or null when the database has no such pattern. */
    public static YMKPrimitiveData.PatternPrimitive getPattern(String patternGuid) {
        return hasPattern(patternGuid) ? new YMKPrimitiveData.PatternPrimitive(patternGuid) : null;
    }

    public static YMKPrimitiveData.PatternPrimitive getPatternPrimitive(String patternGuid) {
        return getPattern(patternGuid);
    }

    /** The patterns of a feature that come from one source, in insertion order. */
    public static List<String> getPatternGuids(BeautyMode beautyMode, YMKPrimitiveData.SourceType sourceType) {
        return strings("PatternInfo", "GUID", "BeautyMode=? AND Source=?", new String[]{beautyMode.name(), source(sourceType)}, "rowid");
    }

    public static List<String> getPatternIdsBySource(BeautyMode beautyMode, YMKPrimitiveData.SourceType sourceType) {
        return getPatternGuids(beautyMode, sourceType);
    }

    public static List<String> getIds(BeautyMode beautyMode, YMKPrimitiveData.SourceType sourceType) {
        return getPatternGuids(beautyMode, sourceType);
    }

    /** The patterns paired with a palette, of one source. */
    public static List<String> getPatternIds(String paletteGuid, YMKPrimitiveData.SourceType sourceType) {
        return YmkDatabaseQuery.LipstickDao.queryGuids(db(), paletteGuid, sourceType == null ? null : source(sourceType));
    }

    public static List<String> getPatternGuidsByPalette(String paletteGuid, YMKPrimitiveData.SourceType sourceType) {
        return getPatternIds(paletteGuid, sourceType);
    }

    /** The first palette paired with a pattern, or "" when none is. */
    public static String getDefaultPaletteIdForPattern(String patternGuid) {
        List<String> palettes = YmkDatabaseQuery.LipstickDao.queryPalettes(db(), patternGuid, null);
        return palettes.isEmpty() ? "" : palettes.get(0);
    }

    // ---- palettes ----

    public static boolean hasPalette(String paletteGuid) {
        return exists("PaletteInfo", paletteGuid);
    }

    public static boolean hasPalettes(BeautyMode beautyMode, YMKPrimitiveData.SourceType sourceType) {
        return string("PaletteInfo", "GUID", "BeautyMode=? AND Source=?", new String[]{beautyMode.name(), source(sourceType)}) != null;
    }

    /** The palette, or null when the database has no such palette. */
    public static YMKPrimitiveData.PalettePrimitive getPalette(String paletteGuid) {
        return hasPalette(paletteGuid) ? new YMKPrimitiveData.PalettePrimitive(paletteGuid) : null;
    }

    public static YMKPrimitiveData.PalettePrimitive getPalettePrimitive(String paletteGuid) {
        return getPalette(paletteGuid);
    }

    /** The palettes of a feature with the given number of colors. */
    public static List<String> getPaletteIds(BeautyMode beautyMode, int colorCount) {
        return strings("PaletteInfo", "GUID", "BeautyMode=? AND ColorCount=?",
                new String[]{beautyMode.name(), String.valueOf(colorCount)}, "rowid");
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
            if (subTypes.length == 0) {
                out.add(guid);
                continue;
            }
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

    /** The colors of a palette, in order; empty when the palette is unknown. */
    public static List<YMKPrimitiveData.ColorPrimitive> getColors(String paletteGuid) {
        List<YMKPrimitiveData.ColorPrimitive> colors = new ArrayList<>();
        String json = string("PaletteInfo", "Json", "GUID=?", new String[]{String.valueOf(paletteGuid)});
        if (TextUtils.isEmpty(json)) {
            return colors;
        }
        try {
            JSONArray array = new JSONObject(json).optJSONArray("colors");
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject color = array.getJSONObject(i);
                colors.add(new YMKPrimitiveData.ColorPrimitive(color.getInt("color"), color.optInt("intensity", 50)));
            }
        } catch (JSONException e) {
            Log.error(TAG, "colors of " + paletteGuid, e);
        }
        return colors;
    }

    public static List<YMKPrimitiveData.ColorPrimitive> getColors(YMKPrimitiveData.PalettePrimitive palette) {
        return palette == null ? new ArrayList<YMKPrimitiveData.ColorPrimitive>() : getColors(palette.getGuid());
    }

    public static List<YMKPrimitiveData.ColorPrimitive> getPaletteColors(YMKPrimitiveData.PalettePrimitive palette) {
        return getColors(palette);
    }

    // ---- pattern on palette ----

    /** The values of a pattern on a palette, or {@link YmkDatabaseQuery.LipstickResult#EMPTY}. */
    public static YmkDatabaseQuery.LipstickResult.LipstickData getLipstickData(String patternGuid, String paletteGuid) {
        return YmkDatabaseQuery.LipstickDao.queryLipstick(db(), patternGuid, paletteGuid);
    }

    public static YmkDatabaseQuery.LipstickResult.LipstickData getPatternPalette(String patternGuid, String paletteGuid) {
        return getLipstickData(patternGuid, paletteGuid);
    }

    /** Stores the values of a pattern on a palette; false when the database can't be written. */
    public static boolean saveLipstickData(String patternGuid, String paletteGuid, YmkDatabaseQuery.LipstickResult.LipstickData data) {
        SQLiteDatabase db = YmkDatabase.writableDatabase();
        if (db == null) {
            return false;
        }
        YmkDatabaseQuery.LipstickResult.LipstickData row = new YmkDatabaseQuery.LipstickResult.LipstickData(patternGuid, paletteGuid,
                data.getTextureType(), data.getColorIds(), data.getColorIndices(), text(data.getColorOne()), text(data.getColorTwo()),
                text(data.getColorThree()), text(data.getColorFour()), text(data.getShape()), text(data.getOpacity()),
                text(data.getGloss()), text(data.getShapeIntensity()), data.getExtra());
        return YmkDatabaseQuery.LipstickDao.saveLipstick(db, row, source(YMKPrimitiveData.SourceType.CUSTOM));
    }

    private static String text(int value) {
        return value == -1000 ? "" : String.valueOf(value);
    }

    /** The lipstick style of a palette: 2D unless its patterns carry a texture type. */
    public static YMKPrimitiveData.LipstickStyle getLipstickStyle(String paletteGuid) {
        List<String> types = YmkDatabaseQuery.LipstickDao.queryLipstickTypes(db(), paletteGuid, null);
        YMKPrimitiveData.LipstickStyle.Style[] styles = YMKPrimitiveData.LipstickStyle.Style.values();
        YMKPrimitiveData.LipstickStyle.Style style = styles[0];
        if (!types.isEmpty()) {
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
        return hasLook(lookGuid) ? new YMKPrimitiveData.LookPrimitive(lookGuid) : null;
    }

    public static YMKPrimitiveData.LookPrimitive getLook(String lookGuid) {
        return getLookPrimitive(lookGuid);
    }

    /** The fun filter of a look ("" when it has none). */
    public static com.google.common.util.concurrent.ListenableFuture<String> queryFilterGuid(String lookGuid) {
        String json = string("LookInfo", "Json", "GUID=?", new String[]{String.valueOf(lookGuid)});
        String filter = "";
        if (!TextUtils.isEmpty(json)) {
            try {
                filter = new JSONObject(json).optString("funFilterGuid", "");
            } catch (JSONException e) {
                Log.error(TAG, "queryFilterGuid " + lookGuid, e);
            }
        }
        return com.google.common.util.concurrent.Futures.immediateFuture(filter);
    }

    public static LookType getLookType(String lookGuid) {
        return LookType.of(string("LookInfo", "LookType", "GUID=?", new String[]{String.valueOf(lookGuid)}));
    }

    public static String getLookName(YMKPrimitiveData.LookPrimitive look) {
        if (look == null) {
            return "";
        }
        return new LocalizedText(string("LookInfo", "Name", "GUID=?", new String[]{look.getGuid()})).getLocaleText();
    }

    /** The names of the looks of one source. */
    public static List<String> getLookNames(YMKPrimitiveData.SourceType sourceType) {
        return strings("LookInfo", "Name", "Source=?", new String[]{source(sourceType)}, "SortOrder");
    }

    /** The visible looks of the sources that support one of the modes. */
    public static List<String> getLookGuids(Collection<YMKPrimitiveData.SourceType> sources, Collection<SupportMode> modes) {
        List<String> out = new ArrayList<>();
        for (YMKPrimitiveData.SourceType sourceType : sources) {
            for (String guid : strings("LookInfo", "GUID", "Source=? AND Visible=1", new String[]{source(sourceType)}, "SortOrder")) {
                String mode = string("LookInfo", "SupportMode", "GUID=?", new String[]{guid});
                if (!out.contains(guid) && (modes == null || mode == null || modes.contains(SupportMode.ALL)
                        || SupportMode.ALL.name().equals(mode) || containsMode(modes, mode))) {
                    out.add(guid);
                }
            }
        }
        return out;
    }

    private static boolean containsMode(Collection<SupportMode> modes, String mode) {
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
     * Saves (or replaces) a look the user made: its row and its thumbnail (files/looks/GUID.png).
     * Emits the look's guid.
     */
    public static io.reactivex.Single<String> addCustomLook(final String lookGuid, final String name, final android.graphics.Bitmap thumbnail,
                                                           final SupportMode supportMode, final Object makeupSettings, final boolean visible) {
        return io.reactivex.Single.fromCallable(() -> {
            SQLiteDatabase db = YmkDatabase.writableDatabase();
            if (db == null) {
                throw new IllegalStateException("database not available");
            }
            File folder = new File(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals.getInstance().getFilesDir(), "looks");
            folder.mkdirs();
            File thumbnailFile = new File(folder, lookGuid + ".png");
            if (thumbnail != null) {
                try (java.io.FileOutputStream out = new java.io.FileOutputStream(thumbnailFile)) {
                    thumbnail.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
                }
            }
            String table = YmkDatabase.queryDatabaseString(db, "LookInfo");
            db.delete(table, "GUID=?", new String[]{lookGuid});
            ContentValues values = new ContentValues();
            values.put("GUID", lookGuid);
            values.put("Name", name);
            values.put("LookType", LookType.USERMADE.name());
            values.put("Source", source(YMKPrimitiveData.SourceType.CUSTOM));
            values.put("SupportMode", supportMode.name());
            values.put("Thumbnail", thumbnailFile.getPath());
            values.put("Visible", visible ? 1 : 0);
            values.put("SortOrder", System.currentTimeMillis());
            if (db.insert(table, null, values) < 0) {
                throw new IllegalStateException("can't save look " + lookGuid);
            }
            return lookGuid;
        });
    }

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
        return updateLook(look.getGuid(), "Favorite", favorite ? 1 : 0);
    }

    /** Marks the look favorite; fails when there is no such look. */
    public static io.reactivex.Single<FavoriteLook> addFavoriteLook(final String lookGuid) {
        return io.reactivex.Single.fromCallable(() -> {
            if (!updateLook(lookGuid, "Favorite", 1)) {
                throw new java.util.NoSuchElementException(lookGuid);
            }
            return new FavoriteLook(new YMKPrimitiveData.LookPrimitive(lookGuid));
        });
    }

    public static io.reactivex.Single<Boolean> removeFavoriteLook(final String lookGuid) {
        return io.reactivex.Single.fromCallable(() -> updateLook(lookGuid, "Favorite", 0));
    }

    public static io.reactivex.Single<Boolean> isFavoriteLook(final String lookGuid) {
        return io.reactivex.Single.fromCallable(
                () -> string("LookInfo", "GUID", "GUID=? AND Favorite=1", new String[]{String.valueOf(lookGuid)}) != null);
    }

    public static io.reactivex.Single<Boolean> hasFavoriteLooks() {
        return io.reactivex.Single.fromCallable(() -> string("LookInfo", "GUID", "Favorite=1", null) != null);
    }

    /** The favorite looks of the sources, newest last. */
    public static io.reactivex.Single<List<String>> getFavoriteLooks(final Collection<YMKPrimitiveData.SourceType> sources) {
        return io.reactivex.Single.fromCallable(() -> {
            List<String> out = new ArrayList<>();
            for (YMKPrimitiveData.SourceType sourceType : sources) {
                out.addAll(strings("LookInfo", "GUID", "Favorite=1 AND Source=?", new String[]{source(sourceType)}, "SortOrder"));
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
        return string("PatternInfo", "GUID", "SkuGUID=? OR ItemGUID=? OR GUID=?", new String[]{sku, sku, sku}) != null
                || string("PaletteInfo", "GUID", "SkuGUID=? OR ItemGUID=? OR GUID=?", new String[]{sku, sku, sku}) != null;
    }

    /** Removes every product from the panels. */
    public static void resetPanelData(SQLiteDatabase db) {
        YmkDatabaseQuery.LipstickDao.deleteAll(db);
    }

    /**
     * Loads the panel configuration file of the download folder, when there is one: a JSON object
     * {"panels":[{"panelId":..., "products":[{"sku":..., "pattern":...}]}]}.
     */
    public static void loadPanelData(SQLiteDatabase db, String panelConfigFile) {
        File file = new File(panelConfigFile);
        if (!file.isFile()) {
            return;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] bytes = new byte[(int) file.length()];
            int read = 0;
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            JSONArray panels = new JSONObject(new String(bytes, 0, read, "UTF-8")).optJSONArray("panels");
            for (int i = 0; panels != null && i < panels.length(); i++) {
                JSONObject panel = panels.getJSONObject(i);
                JSONArray products = panel.optJSONArray("products");
                for (int j = 0; products != null && j < products.length(); j++) {
                    JSONObject product = products.getJSONObject(j);
                    YmkDatabaseQuery.LipstickDao.insert(db, new YmkDatabaseQuery.LipstickResult(panel.getString("panelId"),
                            product.optString("sku"), product.optString("pattern"), j));
                }
            }
        } catch (Throwable e) {
            Log.error(TAG, "loadPanelData " + panelConfigFile, e);
        } finally {
            if (in != null) {
                try {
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
            return io.reactivex.Completable.fromAction(() -> {
                SQLiteDatabase db = YmkDatabase.writableDatabase();
                if (db == null) {
                    throw new IllegalStateException("database not available");
                }
                com.google.gson.Gson gson = new com.google.gson.Gson();
                String setTable = YmkDatabase.queryDatabaseString(db, "SkuSet");
                String patternTable = YmkDatabase.queryDatabaseString(db, "SkuSetPattern");
                for (com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.SkuSetListResponse.SkuSet2 skuSet : skuSets) {
                    db.delete(setTable, "GUID=?", new String[]{skuSet.skuSetId});
                    ContentValues values = new ContentValues();
                    values.put("GUID", skuSet.skuSetId);
                    values.put("Json", gson.toJson(skuSet));
                    db.insert(setTable, null, values);
                    if (!replacePatterns) {
                        continue;
                    }
                    db.delete(patternTable, "SkuSetGUID=?", new String[]{skuSet.skuSetId});
                    for (com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.SkuSetListResponse.SupportedPattern pattern : skuSet.getSupportedPatterns()) {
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
            values.put("Json", new JSONObject(pattern.getMetadataMap()).toString());
            db.insert(YmkDatabase.queryDatabaseString(db, "SkuSetPattern"), null, values);
        }

        /** The SKUs of the sets' items. */
        public static io.reactivex.Single<java.util.Set<String>> getSkuGuids(final Collection<String> skuSetIds) {
            return io.reactivex.Single.fromCallable(() -> {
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
                db.delete(YmkDatabase.queryDatabaseString(db, "SkuSetPattern"), "SkuSetGUID=? AND PatternGUID=?",
                        new String[]{pattern.getSkuSetGuid(), pattern.getPatternGuid()});
                SkuSets.insertPattern(db, pattern);
            });
        }
    }

    /** The stored SKU sets of a type. */
    public io.reactivex.Observable<SkuSet> querySkuSets(final String type) {
        return io.reactivex.Observable.fromCallable(() -> {
            List<SkuSet> sets = new ArrayList<>();
            for (String id : strings("SkuSet", "GUID", null, null, "rowid")) {
                SkuSet skuSet = SkuSets.find(id);
                if (skuSet != null && TextUtils.equals(skuSet.getType(), type)) {
                    sets.add(skuSet);
                }
            }
            return sets;
        }).flatMapIterable(sets -> sets);
    }

    public io.reactivex.Completable updateSkuSets(List<com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.SkuSetListResponse.SkuSet2> skuSets) {
        return SkuSets.save(skuSets, true);
    }

    /** The products (SKU items) of a stored set. */
    public io.reactivex.Single<Collection<SkuSetProduct>> getSkuSetProducts(final String skuSetId) {
        return io.reactivex.Single.fromCallable(() -> {
            List<SkuSetProduct> products = new ArrayList<>();
            String json = string("SkuSet", "Json", "GUID=?", new String[]{String.valueOf(skuSetId)});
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
            SQLiteDatabase db = db();
            if (db == null) {
                return patterns;
            }
            Cursor c = null;
            try {
                c = db.query("SkuSetPattern", new String[]{"PatternGUID", "Json"}, "SkuSetGUID=?", new String[]{String.valueOf(skuSetId)},
                        null, null, "rowid");
                while (c.moveToNext()) {
                    JSONObject json = new JSONObject(c.getString(1));
                    java.util.Map<String, Object> metadata = new java.util.LinkedHashMap<>();
                    for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                        String key = keys.next();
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
        SQLiteDatabase db = db();
        return db == null ? Collections.<com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.collection.MakeupCollectionInfo>emptyList()
                : com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.collection.MakeupCollectionInfoDao.Companion.getAll(db);
    }

    /** The makeup collections the user has (bought or downloaded), in storage order. */
    public static io.reactivex.Single<List<com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.collection.MakeupCollectionInfo>> getCollectionItems() {
        return io.reactivex.Single.fromCallable(() -> new ArrayList<>(collections()));
    }

    /** Whether the collection is stored. */
    public static boolean isCollectionDownloaded(String collectionGuid) {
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
            throw new java.util.NoSuchElementException(collectionGuid);
        });
    }

    /** Stores (or replaces) a collection the user got, under its own guid. */
    public static io.reactivex.Completable saveCollection(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap.IAPWebStoreHelper.Payload payload) {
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
            db.delete(table, "CollectionGUID=?", new String[]{collectionGuid});
            ContentValues values = new ContentValues();
            values.put("CollectionGUID", collectionGuid);
            values.put("CollectionMeta", new com.google.gson.Gson().toJson(payload));
            values.put("is_read", 0);
            if (db.insert(table, null, values) < 0) {
                throw new IllegalStateException("can't save collection " + collectionGuid);
            }
        });
    }

    public static io.reactivex.Completable deleteCollection(final String collectionGuid) {
        return io.reactivex.Completable.fromAction(() -> {
            SQLiteDatabase db = YmkDatabase.writableDatabase();
            if (db != null) {
                db.delete(YmkDatabase.queryDatabaseString(db, "MakeupCollection"), "CollectionGUID=?", new String[]{collectionGuid});
            }
        });
    }

    /** Removes every stored collection (when the subscription that gave them has ended). */
    public static io.reactivex.Completable deleteMakeupCollection() {
        return io.reactivex.Completable.fromAction(() -> {
            SQLiteDatabase db = YmkDatabase.writableDatabase();
            if (db != null) {
                db.delete(YmkDatabase.queryDatabaseString(db, "MakeupCollection"), null, null);
            }
        });
    }

    /** Parses the template of a folder and saves its rows; the result carries any error. */
    public static TemplateUtils.TemplateProcessResult loadTemplate(String folder, String fileName,
                                                                   YMKPrimitiveData.SourceType sourceType, Object transactionSource) {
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
            return Collections.emptyList();
        }
        for (YmkDatabaseQuery.LipstickResult product : YmkDatabaseQuery.LipstickDao.queryAll(db)) {
            if (TextUtils.equals(product.getPanelId(), panelId)) {
                out.add(product);
            }
        }
        return out;
    }
}

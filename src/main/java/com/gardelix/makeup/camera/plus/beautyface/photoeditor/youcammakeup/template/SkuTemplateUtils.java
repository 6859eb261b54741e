/*
 * Groups static helpers around SKU templates. Two fixed feature sets decide whether a feature's
 * SKU items are palettes shown on a template pattern or are patterns themselves. Database helpers
 * resolve a SKU item or SKU to its pattern, palette, intensities or first row through YmkDatabase.
 * SkuTryItUrl is the serializable request an activity may receive under the extra "URL_CONTENT":
 * getSkuTryItUrl reads it, and prepareTemplate consumes it once and raises the shared
 * templateApplied flag. Paths to built-in template images all sit under a "template" folder in the
 * app's files directory.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.YmkDatabase;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.YmkDatabaseQuery;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.SkuBeautyMode;

import java.io.File;
import java.io.Serializable;
import java.util.EnumSet;
import java.util.Set;

/**
 * SKU templates: which features take their SKU items as patterns or as palettes, how a SKU type
 * maps to a feature, and the "try it" request an activity may carry (extra "URL_CONTENT").
 */
public final class SkuTemplateUtils {
    /** Features whose SKU items are colors only: the pattern is the feature's template. */
    private static final Set<BeautyMode> PALETTE_ONLY = EnumSet.of(BeautyMode.LIP_STICK, BeautyMode.BLUSH, BeautyMode.SKIN_TONER,
            BeautyMode.HAIR_DYE, BeautyMode.EYE_CONTACT);

    /** Features whose SKU items are patterns (shapes, models) given by a template. */
    private static final Set<BeautyMode> PATTERN_BASED = EnumSet.of(BeautyMode.EYE_SHADOW, BeautyMode.EYE_LINES, BeautyMode.EYE_LASHES,
            BeautyMode.EYE_BROW, BeautyMode.FACE_CONTOUR, BeautyMode.FACE_ART, BeautyMode.MUSTACHE, BeautyMode.DOUBLE_EYELID,
            BeautyMode.WIG, BeautyMode.EYE_WEAR, BeautyMode.HAIR_BAND, BeautyMode.NECKLACE, BeautyMode.EARRINGS, BeautyMode.HAT);

    /**
     * Process-wide flag that only prepareTemplate and setTemplateApplied write. It is volatile so
     * a value set on one thread is seen by readers on others; nothing here resets it.
     */
    private static volatile boolean templateApplied;

    private SkuTemplateUtils() {
    }

    /** A request to try a SKU item on, passed between activities. */
    public static final class SkuTryItUrl implements Serializable {
        private static final long serialVersionUID = 1L;

        public final String type;
        public final String skuGuid;
        public final String itemGuid;
        public final String subitemGuid;

        /**
         * Ordered and free of duplicates when filled by the set constructor. Index 0 is the focus
         * set that getFocusSkuSetId returns.
         */
        public final java.util.ArrayList<String> skuSetIds = new java.util.ArrayList<>();
        public final java.util.ArrayList<String> subPalette = new java.util.ArrayList<>();

        /** The names of the SKU items (shades) the link names, for display. */
        public final java.util.ArrayList<String> itemNames = new java.util.ArrayList<>();

        /** The pattern is the SKU's sub item. */
        public String getPatternId() {
            return subitemGuid;
        }

        /** The palette is the SKU's item. */
        public String getPaletteId() {
            return itemGuid;
        }

        /** The first color of the sub palette; empty without one. */
        public String getColorId() {
            // Only the first sub palette entry counts as the color; any later entries are kept but
            // not read here.
            return subPalette.isEmpty() ? "" : subPalette.get(0);
        }

        public java.util.List<String> getItemNames() {
            return itemNames;
        }

        public SkuTryItUrl(String type, String skuGuid, String itemGuid, String subitemGuid) {
            this.type = type;
            this.skuGuid = skuGuid;
            this.itemGuid = itemGuid;
            this.subitemGuid = subitemGuid;
        }

        /**
         * A request for a SKU's palette (item) on a pattern (sub item), or to take the feature off;
         * the sub palette's color indexes come along.
         */
        public SkuTryItUrl(String type, String skuGuid, String paletteGuid, String patternGuid, boolean applyNone,
                           java.util.List<String> subPalette) {
            // When applyNone is true, paletteGuid is dropped and the literal "none" goes into
            // itemGuid, which isApplyNone later recognises. A null subPalette leaves the list
            // empty, so getColorId returns "".
            this(type, skuGuid, applyNone ? "none" : paletteGuid, patternGuid);
            if (subPalette != null) {
                this.subPalette.addAll(subPalette);
            }
        }

        /** A request for SKU sets, the focus set first. */
        public SkuTryItUrl(String type, java.util.List<String> skuSetGuids, String focusSkuSetGuid) {
            // SKU and item guids are empty, so hasSkuItem is false for a set request.
            this(type, "", "", "");
            if (!TextUtils.isEmpty(focusSkuSetGuid)) {
                skuSetIds.add(focusSkuSetGuid);
            }
            // skuSetGuids must not be null. Each guid is added once after the focus guid; for
            // example, focus "b" with sets [a, b, c] yields [b, a, c].
            for (String guid : skuSetGuids) {
                if (!skuSetIds.contains(guid)) {
                    skuSetIds.add(guid);
                }
            }
        }

        /** Whether the request names a SKU item to put on. */
        public boolean hasSkuItem() {
            // True also for an apply-none request, because "none" is a non-empty item guid;
            // callers wanting a real shade should check isApplyNone as well.
            return !TextUtils.isEmpty(skuGuid) && !TextUtils.isEmpty(itemGuid);
        }

        /** Whether the request asks to take the feature off ("none" as the item). */
        public boolean isApplyNone() {
            // Matches "none" in any letter case, so "NONE" from a link also takes the feature off.
            return "none".equalsIgnoreCase(itemGuid);
        }

        public java.util.List<String> getSkuSetIds() {
            return skuSetIds;
        }

        /** The SKU set to show first, or "". */
        public String getFocusSkuSetId() {
            return skuSetIds.isEmpty() ? "" : skuSetIds.get(0);
        }
    }

    /** The try-it request the activity was started with, or null. */
    public static SkuTryItUrl getSkuTryItUrl(Activity activity) {
        // Returns null for a null activity, for a missing extra, and for an extra of any other
        // type, so callers need only one null check.
        Intent intent = activity == null ? null : activity.getIntent();
        Object extra = intent == null ? null : intent.getSerializableExtra("URL_CONTENT");
        return extra instanceof SkuTryItUrl ? (SkuTryItUrl) extra : null;
    }

    /** The feature of a SKU type ("lipstick", "eye_shadow", ...), or UNDEFINED. */
    public static BeautyMode toBeautyMode(String skuType) {
        return BeautyMode.valueOfDeepLinkType(skuType);
    }

    public static BeautyMode getBeautyMode(String skuType) {
        return toBeautyMode(skuType);
    }

    public static boolean isPaletteOnlyMode(BeautyMode mode) {
        return PALETTE_ONLY.contains(mode);
    }

    public static boolean isPatternBased(BeautyMode mode) {
        return PATTERN_BASED.contains(mode);
    }

    /** Whether a feature's SKU items are patterns: the pattern decides the palette and stands in as the item guid. */
    public static boolean isTemplateMode(BeautyMode mode) {
        return isPatternBased(mode);
    }

    /** Whether a SKU item of the feature is stored under its pattern guid. */
    public static boolean usesPatternGuid(BeautyMode mode) {
        return isPatternBased(mode);
    }

    public static void setTemplateApplied(boolean applied) {
        templateApplied = applied;
    }

    public static boolean isTemplateApplied() {
        return templateApplied;
    }

    /** The SKU a pattern or palette belongs to, or "" when unknown. */
    public static String skuGuidOf(String guid) {
        // Palettes are checked before patterns, so a guid present in both tables resolves to the
        // palette's SKU. An empty SKU guid on the palette falls through to the pattern lookup.
        YmkDatabaseQuery.PaletteInfo palette = YmkDatabaseQuery.PaletteInfoDao.getPaletteInfo(YmkDatabase.readableDatabase(), guid);
        if (palette != null && !TextUtils.isEmpty(palette.getSkuGuid())) {
            return palette.getSkuGuid();
        }
        YmkDatabaseQuery.PatternInfo pattern = YmkDatabaseQuery.PatternInfoDao.getPatternInfo(YmkDatabase.readableDatabase(), guid);
        return pattern != null && pattern.getSkuGuid() != null ? pattern.getSkuGuid() : "";
    }

    /** Whether a SKU is for the sub type (NONE matches every SKU). */
    public static boolean matchesSubType(SkuMetadata sku, ItemSubType subType) {
        // Lenient on both sides: a null or NONE sub type, or a SKU with an empty sub type, always
        // matches. Otherwise the enum name is compared to the SKU's text ignoring case.
        return subType == null || subType == ItemSubType.NONE || TextUtils.isEmpty(sku.getSubType())
                || subType.name().equalsIgnoreCase(sku.getSubType());
    }

    public static SkuBeautyMode.FeatureMode getFeatureMode(String featureType, String subType) {
        // Scans the enum in declaration order and returns the first hit. The feature type must
        // match exactly, but the sub type is compared ignoring case. An empty subType matches any
        // mode of the feature, so the first one declared wins. UNDEFINED comes back when nothing
        // matches.
        for (SkuBeautyMode.FeatureMode mode : SkuBeautyMode.FeatureMode.values()) {
            if (mode.getFeatureType().toString().equals(featureType)
                    && (TextUtils.isEmpty(subType) || mode.getSubType().name().equalsIgnoreCase(subType))) {
                return mode;
            }
        }
        return SkuBeautyMode.FeatureMode.UNDEFINED;
    }

    /** Folder of the built-in template images. */
    private static File templateFolder() {
        // Resolves the folder afresh on every call from Globals' files directory; the folder is
        // not created here.
        return new File(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals.getInstance().getFilesDir(), "template");
    }

    public static String getImagePath(String fileName) {
        return new File(templateFolder(), fileName).getPath();
    }

    public static String getTemplatePath(SkuBeautyMode.FeatureMode mode) {
        // The folder name is the mode's enum name lowercased in the US locale, so UNDEFINED maps
        // to "template/undefined" on any device locale.
        return new File(templateFolder(), mode.name().toLowerCase(java.util.Locale.US)).getPath();
    }

    /** The picture shown for the "perfect" (no-brand) SKU of the feature. */
    public static String getPerfectRoomImage(SkuBeautyMode.FeatureMode mode) {
        return new File(getTemplatePath(mode), "perfect_room.png").getPath();
    }

    public static String getFeatureIconPath(SkuBeautyMode.FeatureMode mode) {
        return new File(getTemplatePath(mode), "icon.png").getPath();
    }

    public static String getFeatureLabel(SkuBeautyMode.FeatureMode mode) {
        return mode.getFeatureType().toString();
    }

    /** The label of the feature's product button; the resources hold only the "shop" label. */
    public static int getFeatureLabelId(SkuBeautyMode.FeatureMode mode, String buttonImage) {
        return com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R.string.shop;
    }

    /** The pattern of a SKU item: the pattern row whose item guid (or sub item guid) matches. */
    public static String getPatternId(String skuType, String itemGuid, String subitemGuid) {
        return itemRow("PatternInfo", skuType, itemGuid, subitemGuid);
    }

    public static String getPatternGuid(String skuType, String itemGuid, String subitemGuid) {
        return getPatternId(skuType, itemGuid, subitemGuid);
    }

    /** The palette of a SKU item: the palette row whose item guid (or sub item guid) matches. */
    public static String getPaletteId(String skuType, String itemGuid, String subitemGuid) {
        return itemRow("PaletteInfo", skuType, itemGuid, subitemGuid);
    }

    public static String getPaletteGuid(String skuType, String itemGuid, String subitemGuid) {
        return getPaletteId(skuType, itemGuid, subitemGuid);
    }

    /** The per-color intensities stored for a SKU item's pattern on its palette, comma separated; "" when none are stored. */
    public static String getIntensitiesText(String skuType, String itemGuid, String subitemGuid) {
        // The palette is resolved first and an empty palette short-circuits to "". The pattern is
        // looked up separately and may itself be "" when passed to PanelDataCenter.
        String paletteGuid = getPaletteId(skuType, itemGuid, subitemGuid);
        if (TextUtils.isEmpty(paletteGuid)) {
            return "";
        }
        return TextUtils.join(",", PanelDataCenter.getIntensities(getPatternId(skuType, itemGuid, subitemGuid), paletteGuid));
    }

    /** The intensity stored for a SKU item's pattern image (its shape intensity) on its palette; "" when none is stored. */
    public static String getIntensitiesImage(String skuType, String itemGuid, String subitemGuid) {
        String paletteGuid = getPaletteId(skuType, itemGuid, subitemGuid);
        if (TextUtils.isEmpty(paletteGuid)) {
            return "";
        }
        // Any negative sub scale is read as no stored value and yields "". Zero and above are
        // returned as decimal text.
        int intensity = PanelDataCenter.getSubScale(getPatternId(skuType, itemGuid, subitemGuid), paletteGuid);
        return intensity < 0 ? "" : String.valueOf(intensity);
    }

    /** The first palette of a SKU (of one of the sub types, when given), or "" when it has none. */
    public static String getDefaultPaletteId(String skuGuid, ItemSubType... subTypes) {
        return firstOfSku("PaletteInfo", skuGuid, subTypes);
    }

    /** The template pattern of a SKU type: the feature's first built-in pattern, or null. */
    public static String getTemplateId(String skuType, ItemSubType... subTypes) {
        // Unlike getDefaultPaletteId, this returns null rather than "" when the feature has no
        // built-in pattern. The subTypes argument takes no part in the choice.
        java.util.List<String> patterns = PanelDataCenter.getPatternGuids(toBeautyMode(skuType),
                com.pf.ymk.model.YMKPrimitiveData.SourceType.DEFAULT);
        return patterns.isEmpty() ? null : patterns.get(0);
    }

    private static String firstOfSku(String table, String skuGuid, ItemSubType... subTypes) {
        android.database.sqlite.SQLiteDatabase db = YmkDatabase.readableDatabase();
        if (db == null) {
            return "";
        }
        android.database.Cursor c = null;
        try {
            // Rows come back in rowid order, so "first" means first inserted for this SKU. A null
            // skuGuid is bound as the text "null" by String.valueOf.
            c = db.query(table, new String[]{"GUID", "Json"}, "SkuGUID=?", new String[]{String.valueOf(skuGuid)}, null, null, "rowid");
            while (c.moveToNext()) {
                // With no sub types given, the first row wins outright and its Json is not read.
                if (subTypes.length == 0) {
                    return c.getString(0);
                }
                for (ItemSubType subType : subTypes) {
                    // A sub type matches when its enum name appears anywhere in the row's Json
                    // text; a null Json becomes "null" and matches no real name. The first row
                    // with any match wins.
                    if (String.valueOf(c.getString(1)).contains(subType.name())) {
                        return c.getString(0);
                    }
                }
            }
            return "";
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    private static String itemRow(String table, String skuType, String itemGuid, String subitemGuid) {
        android.database.sqlite.SQLiteDatabase db = YmkDatabase.readableDatabase();
        if (db == null) {
            return "";
        }
        // A non-empty sub item guid takes precedence over the item guid as the lookup key.
        String key = TextUtils.isEmpty(subitemGuid) ? itemGuid : subitemGuid;
        android.database.Cursor c = null;
        try {
            // The key may equal either the row's ItemGUID or its own GUID. The second bound value
            // is the raw skuType, so the beauty mode filter is skipped only when skuType is null
            // or empty. For example, skuType "lipstick" requires BeautyMode to equal
            // toBeautyMode("lipstick").name(). Only the first matching row is used, and "" is
            // returned when none match.
            c = db.query(table, new String[]{"GUID"}, "(ItemGUID=? OR GUID=?) AND (BeautyMode=? OR ?='')",
                    new String[]{String.valueOf(key), String.valueOf(key), toBeautyMode(skuType).name(), skuType == null ? "" : skuType},
                    null, null, null);
            return c.moveToFirst() ? c.getString(0) : "";
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
    /** The template of a SKU: the pattern its palettes are shown on. */
    public static final class SkuTemplate {
        private final String key;

        SkuTemplate(String key) {
            this.key = key;
        }

        /** The guid of the template pattern. */
        public String getKey() {
            return key;
        }

        public String getTemplateId() {
            return key;
        }

        /** The feature the template's pattern belongs to, as reported in events. */
        public com.pf.ymk.model.YMKFeatures.EventFeature getEventFeature() {
            // Resolves the feature from the pattern guid on every call, always with sub type NONE.
            return com.pf.ymk.model.YMKFeatures.getEventFeature(PanelDataCenter.getPatternBeautyMode(key), ItemSubType.NONE);
        }
    }

    public static SkuTemplate findSkuTemplate(String templateId) {
        // Builds a wrapper without any lookup, so an unknown or null id still gives a non-null
        // template.
        return new SkuTemplate(templateId);
    }

    /** The template of a SKU (its first pattern), or null when the SKU has no pattern. */
    public static SkuTemplate findTemplate(String skuGuid) {
        // Takes the SKU's first pattern by rowid; an empty result, including a missing database,
        // gives null.
        String pattern = firstOfSku("PatternInfo", skuGuid);
        return TextUtils.isEmpty(pattern) ? null : new SkuTemplate(pattern);
    }

    /**
     * When the activity was opened to try this template's SKU on (a try-it link), marks the
     * template applied and takes the link from the intent, so that it is applied once.
     */
    public static void prepareTemplate(Activity activity, TemplateItem item) {
        SkuTryItUrl tryIt = getSkuTryItUrl(activity);
        // Proceeds only when the link's SKU equals the item's SKU. TextUtils.equals is null-safe,
        // so two null guids also count as equal.
        if (tryIt == null || item == null || !TextUtils.equals(tryIt.skuGuid, item.getSkuId())) {
            return;
        }
        setTemplateApplied(true);
        // Removing the extra means a later call on this same intent finds no link, which keeps the
        // try-it request from being applied twice.
        activity.getIntent().removeExtra("URL_CONTENT");
    }
}

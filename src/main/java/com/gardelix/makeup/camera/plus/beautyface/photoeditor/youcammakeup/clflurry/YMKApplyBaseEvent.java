/*
 * Builds analytics event parameters that describe the makeup edits a user applied. Three static
 * values (look guid, source and favorite use) are shared by every event. The two-argument
 * constructor stamps the first two, plus a version, into each new event. The static applyItem,
 * applyItems, applyBoolean and applyIntensity calls route one feature's editor data to a
 * per-feature helper. Each helper looks up palette and pattern data in PanelDataCenter and writes
 * prefixed keys through the setters. send or commit then passes the collected params to sendEvent.
 * Lists of several values are joined with "^", and a single palette's colours with ",".
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import android.text.TextUtils;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ShadeFinderUtils;
import com.pf.common.checks.Checks;
import com.pf.common.utility.CollectionUtils;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class YMKApplyBaseEvent extends AnalyticsEvent
{
    /**
     * Read only when an event is constructed, so changing it affects events built afterwards, not
     * ones already holding params.
     */
    private static String lookGuid = "original";

    /**
     * Package-private so other events can read it; besides the constructor, applyPalette checks it
     * to add shade-finder data for Foundation.
     */
    static Source source = Source.PHOTO_PICKER;

    /**
     * Written into an event only by putFavoriteUse, using whatever value is current at that call.
     */
    private static FavoriteUse favoriteUse = FavoriteUse.NO;

    /**
     * Supplies the prefix putParam puts before every setter key, so it must be non-null before any
     * setter runs.
     */
    private YMKFeatures.EventFeature feature;

    /**
     * Unlike the two-argument constructor, this adds no version, look or source keys and leaves
     * feature unset, so setFeature must come before any setter.
     */
    public YMKApplyBaseEvent(String name)
    {
        super(name);
    }

    protected YMKApplyBaseEvent(String name, YMKFeatures.EventFeature feature)
    {
        super(name);
        this.feature = feature;

        // putVersion runs first because it calls ensureParams, which creates the map the following
        // puts write into.
        putVersion();
        params.put("look_guid", lookGuid);
        source.addSourceTo(params);

        // The flag is unprefixed, so applyPalette writing it again for Foundation just overwrites
        // the same key.
        if (source == Source.SHADE_FINDER_CAM) {
            putShadeFinder();
        }
    }

    /**
     * Changing the source also clears the save-changed flag in YMKSaveEvent, unlike clearSource.
     */
    public static void setSource(Source newSource)
    {
        source = newSource;

        YMKSaveEvent.setChanged(false);
    }

    /**
     * Returns the source to its default without touching the save-changed flag.
     */
    public static void clearSource()
    {
        source = Source.PHOTO_PICKER;
    }

    public static Source getSource()
    {
        return source;
    }

    /**
     * Skips nulls and puts the separator only after something has been added; join(",", "a", null,
     * "b") gives "a,b", while join(",", "a", "", "b") gives "a,,b" because an empty string still
     * counts once result is non-empty.
     */
    public static String join(String separator, String... strings)
    {
        String result = "";
        for (String x : strings) {
            if (x != null) {
                if (!result.isEmpty()) {
                    result += separator;
                }
                result += x;
            }
        }
        return result;
    }

    /**
     * Goes through joinTail, so each part is cut to its last six characters; colorText output is
     * exactly six characters and passes unchanged.
     */
    public static String joinWithComma(String... strings)
    {
        return joinTail(",", strings);
    }

    // Joins the non-empty strings, keeping only the last 6 characters of each.
    public static String joinTail(String separator, String... strings)
    {
        // A null array yields "", which putParam then treats as no value.
        if (strings == null) {
            return "";
        }
        List<String> tails = new ArrayList<>();
        for (String str : strings) {
            if (!TextUtils.isEmpty(str)) {
                // For example, "ABCDEFGH" becomes "CDEFGH"; null or empty entries were dropped
                // above.
                if (str.length() > 6) {
                    str = str.substring(str.length() - 6);
                }
                tails.add(str);
            }
        }
        return join(separator, tails.toArray(new String[tails.size()]));
    }

    public static void setFavoriteUse(FavoriteUse use)
    {
        favoriteUse = use;
    }

    /**
     * A null guid leaves the previous look in place; the default-look sentinel is reported as
     * "original".
     */
    public static void setLookGuid(String guid)
    {
        if (guid != null) {
            if ("default_original_looks".equals(guid)) {
                lookGuid = "original";
            } else {
                lookGuid = guid;
            }
        }
    }

    /**
     * Clears both the look and the favorite-use state together.
     */
    public static void resetLook()
    {
        lookGuid = "original";
        resetFavoriteUse();
    }

    private static void resetFavoriteUse()
    {
        favoriteUse = FavoriteUse.NO;
    }

    public static String getLookGuid()
    {
        return lookGuid;
    }

    /**
     * Wraps one editor in a list so single- and paired-item features share applyItems.
     */
    public static void applyItem(YMKFeatures.EventFeature feature, DataEditCenter.DataEditor el, YMKApplyBaseEvent event)
    {
        applyItems(feature, Collections.singletonList(el), event);
    }

    public static void applyItems(YMKFeatures.EventFeature feature, List<DataEditCenter.DataEditor> el, YMKApplyBaseEvent event)
    {
        // An empty list or missing event writes nothing.
        if (CollectionUtils.isEmpty(el) || event == null) {
            return;
        }

        // The first switch only validates input. The paired face features need at least one of the
        // first two editors, and every other feature needs the first one.
        switch (feature) {
        case FaceContourPattern:
        case FaceHighlight:
        case HighlightContour:
            // Because && binds tighter than ||, this returns only when both the first and the
            // second editor are null.
            if (CollectionUtils.isEmpty(el) || el.get(0) == null && el.get(1) == null) {
                return;
            }
            break;

        default:
            DataEditCenter.DataEditor singleEl = el.get(0);
            if (singleEl == null) {
                return;
            }
            break;
        }


        // The second switch dispatches by feature; EyeColor and Wig share applyEyeColor, and
        // unlisted features write nothing.
        switch (feature) {
        case EyeShadow:
            applyEyeShadow(feature, el.get(0), event);
            break;

        case HairDye:
            applyHairDye(feature, el.get(0), event);
            break;

        case EyeLiner:
        case Eyebrows:
        case Eyelashes:
        case Foundation:
        case Blush:
            applyPalette(feature, el.get(0), event);
            break;

        case FaceHighlight:
        case HighlightContour:
        case FaceContourPattern:
            applyFacePair(feature, el, event);
            break;

        case EyeColor:
        case Wig:
            applyEyeColor(feature, el.get(0), event);
            break;

        case LipColor:
            applyLipColor(feature, el.get(0), event);
            break;

        case FaceArt:
            applyFaceArt(el.get(0), event);
            break;

        case DoubleEyelid:
            applyDoubleEyelid(feature, el.get(0), event);
            break;

        default:
            break;
        }
    }

    /**
     * Only BlemishRemoval and RedEyeRemoval record anything, as _yn "1" or "0"; a null value
     * writes nothing.
     */
    public static void applyBoolean(YMKFeatures.EventFeature feature, Boolean value, YMKApplyBaseEvent event)
    {
        if (event == null || value == null) {
            return;
        }

        switch (feature) {
        case BlemishRemoval:
        case RedEyeRemoval:
            event.setYn(value);
            break;

        default:
            break;
        }
    }

    public static void applyIntensity(YMKFeatures.EventFeature feature, int intensity, YMKApplyBaseEvent event)
    {
        if (event == null) {
            return;
        }

        // Values are written as plain integers, e.g. 40 gives "40".
        switch (feature) {
        case EyeBagRemoval:
        case EyeSparkle:
        case SkinSmoothener:
        case FaceContour:
        case NoseEnhance:
        case ShineRemoval:
        case TeethWhitener:
            event.setIntensity(String.valueOf(intensity));
            break;

        case EyeEnlarger:
        case FaceReshaper:
            // The value -1000 is reported as "0"; any other value, e.g. 25, is written as "25".
            event.setIntensity(intensity == -1000 ? "0" : String.valueOf(intensity));
            break;

        default:
            break;
        }
    }


    /**
     * Used for eyeliner, eyebrows, eyelashes, foundation and blush: writes sku, item, palette,
     * colours, pattern and intensity for one editor.
     */
    private static void applyPalette(YMKFeatures.EventFeature feature, DataEditCenter.DataEditor el, YMKApplyBaseEvent event)
    {
        if (feature == YMKFeatures.EventFeature.Eyelashes) {
            // Only eyelashes carry a sub type; a missing beauty mode is looked up by "", and NONE
            // is not written.
            ItemSubType subType = ItemSubType.fromName(BeautyMode.EYE_LASHES, el.getBeautyMode() != null ? el.getBeautyMode().getSubTypeName() : "");
            if (subType != ItemSubType.NONE) {
                event.setItemSubType(subType.getName());
            }
        }

        String paletteGuid = el.getPaletteGuid();
        YMKPrimitiveData.Primitive paletteInfo = PanelDataCenter.getPalette(paletteGuid);
        // An unknown palette stops here, after any lash sub type has already been written.
        if (paletteInfo == YMKPrimitiveData.Primitive.UNKNOWN) {
            return;
        }
        List<YMKPrimitiveData.ColorPrimitive> colors = PanelDataCenter.getColors(paletteInfo);


        // Each palette colour becomes RRGGBB and the codes are joined with commas; colours
        // 0xFF112233 and 0x00ABCDEF give "112233,ABCDEF".
        final String[] colorArray = new String[colors.size()];
        for (int i = 0; i < colors.size(); i++) {
            colorArray[i] = colorText(colors.get(i).getColor());
        }
        String colorList = joinWithComma(colorArray);

        String patternGuid = el.getPatternGuid();
        float intensity = el.getIntensity();

        // Sku and item guids are written only when the palette has a sku guid.
        if (paletteInfo.getSkuGuid() != null) {
            String sku = paletteInfo.getSkuGuid();
            String item = paletteInfo.getItemGuid();
            event.setSkuGuid(sku);
            event.setItemGuid(item);
        }

        event.setPaletteGuid(paletteGuid);
        event.setColorCode(colorList);
        event.setPatternGuid(patternGuid);
        // The intensity is a float, so 50 is written as "50.0".
        event.setIntensity(String.valueOf(intensity));
        event.setColorCount(String.valueOf(colors.size()));

        // For Foundation under the shade-finder source, the shade_finder flag and matched
        // categories are added. color_matched is one unprefixed key, so with several categories
        // the last one other than NONE wins.
        if (source == Source.SHADE_FINDER_CAM) {
            if (feature == YMKFeatures.EventFeature.Foundation) {
                event.putShadeFinder();

                String beautyModeJsonKey = el.getBeautyMode().getJsonKey();
                String guid = paletteGuid;
                List<ShadeFinderUtils.ShadeFinderCategory> colorCategories = ShadeFinderUtils.getCategories(beautyModeJsonKey, guid);
                for (ShadeFinderUtils.ShadeFinderCategory colorCategory : colorCategories) {
                    event.putColorMatched(colorCategory);
                }
            }
        }
    }

    /**
     * Reads colours from the editor itself, not from PanelDataCenter. Nothing is written if the
     * colours are null or the pattern is unknown.
     */
    private static void applyEyeColor(YMKFeatures.EventFeature feature, DataEditCenter.DataEditor el, YMKApplyBaseEvent event)
    {
        String paletteGuid = el.getPaletteGuid();
        List<YMKPrimitiveData.ColorPrimitive> colorPrimitive = el.getColors();
        if (colorPrimitive == null) {
            return;
        }

        final String[] colorArray = new String[colorPrimitive.size()];
        for (int i = 0; i < colorPrimitive.size(); i++) {
            colorArray[i] = colorText(colorPrimitive.get(i).getColor());
        }
        final String colorList = joinWithComma(colorArray);

        String patternGuid = el.getPatternGuid();
        YMKPrimitiveData.PatternPrimitive shade = PanelDataCenter.getPattern(patternGuid);
        if (shade == null) {
            return;
        }

        float intensity = el.getIntensity();
        if (feature == YMKFeatures.EventFeature.Wig) {
            // Wig intensity is inverted before reporting, so 30 becomes 70.0.
            intensity = 100 - intensity;
        }
        if (shade.getSkuGuid() != null) {
            String sku = shade.getSkuGuid();
            String item = shade.getItemGuid();
            event.setSkuGuid(sku);
            event.setItemGuid(item);
        }

        event.setPatternGuid(patternGuid);
        event.setPaletteGuid(paletteGuid);
        event.setColorCode(colorList);
        event.setIntensity(String.valueOf(intensity));
        event.setColorCount(String.valueOf(colorPrimitive.size()));
    }

    /**
     * Expects the editor to be a HairItem and writes one "^"-separated entry per colour into each
     * list.
     */
    private static void applyHairDye(YMKFeatures.EventFeature feature, DataEditCenter.DataEditor el, YMKApplyBaseEvent event)
    {
        DataEditCenter.HairItem item = (DataEditCenter.HairItem) el;

        List<String> guids = item.getPaletteGuids();
        List<YMKPrimitiveData.Primitive> paletteInfo = new ArrayList<>();
        for (String guid : guids) {
            paletteInfo.add(PanelDataCenter.getPalette(guid));
        }

        List<Integer> intensities = item.getIntensities();
        List<YMKPrimitiveData.ColorPrimitive> colors = item.getColors();
        boolean reverse = item.isReversed();
        int colorCount = colors.size();
        String skuSet = item.getSkuSetGuid();

        Collection<String> colorList = new ArrayList<>();
        String intensityList = "";
        String patternGuidList = "";
        String skuGuidList = "";
        String itemGuidList = "";
        String colorIndexList = "";
        String paletteGuidList = "";

        for (int i = 0; i < colorCount; i++) {

            YMKPrimitiveData.ColorPrimitive color = colors.get(i);
            // The pattern guid is repeated once per colour only when there are several colours;
            // with one colour the list stays empty, and putParam then omits the key.
            if (colorCount > 1) {
                patternGuidList += TextUtils.isEmpty(patternGuidList) ? item.getPatternGuid() : "^" + item.getPatternGuid();
            }

            int paletteIndex = 0;
            // With a sku set every index is 0. Otherwise it is the colour position, reversed for
            // reversed items, so three reversed colours give "2^1^0".
            if (TextUtils.isEmpty(skuSet)) {
                paletteIndex = reverse ? colorCount - 1 - i : i;
            }
            colorIndexList += TextUtils.isEmpty(colorIndexList) ? paletteIndex : "^" + paletteIndex;
            colorList.add(colorText(color.getColor()));
            // Colours beyond the intensity list are reported with intensity 0.
            int intensityValue = i < intensities.size() ? intensities.get(i) : 0;
            intensityList +=  TextUtils.isEmpty(intensityList) ? String.valueOf(intensityValue) : "^" + String.valueOf(intensityValue);

            // With several palettes the i-th palette and guid go with the i-th colour, so both
            // lists are indexed by i. A single palette is reused for every colour, and with none
            // the palette, sku and item lists stay empty.
            int index = -1;
            if (paletteInfo.size() > 1) {
                index = i;
            } else if (paletteInfo.size() == 1) {
                index = 0;
            }
            if (index != -1) {
                YMKPrimitiveData.Primitive palette = paletteInfo.get(index);
                // Sku and item guids are appended only for palettes that have a sku guid.
                if (palette.getSkuGuid() != null) {
                    skuGuidList += TextUtils.isEmpty(skuGuidList) ? palette.getSkuGuid() : "^" + palette.getSkuGuid();
                    itemGuidList += TextUtils.isEmpty(itemGuidList) ? palette.getItemGuid() : "^" + palette.getItemGuid();
                }
                String paletteGuid = guids.get(index);
                paletteGuidList += TextUtils.isEmpty(paletteGuidList) ? paletteGuid : "^" + paletteGuid;
            }
        }

        final String[] colorArray = new String[colorList.size()];
        colorList.toArray(colorArray);

        event.setFeature(feature);
        event.setPaletteGuidList(paletteGuidList);
        event.setPatternGuidList(patternGuidList);
        event.setPaletteIndexList(colorIndexList);
        event.setPaletteColorList(joinTail("^", colorArray));
        event.setItemGuidList(itemGuidList);
        event.setSkuGuidList(skuGuidList);
        event.setIntensityList(intensityList);
        event.setColorCount(String.valueOf(colorCount));
        if (!TextUtils.isEmpty(skuSet)) {
            event.setSkuSetGuid(skuSet);
        }
    }

    /**
     * Expects an EyeShadowItem and writes one "^"-separated entry per shade, all drawn from a
     * single palette.
     */
    private static void applyEyeShadow(YMKFeatures.EventFeature feature, DataEditCenter.DataEditor el, YMKApplyBaseEvent event)
    {
        DataEditCenter.EyeShadowItem item = (DataEditCenter.EyeShadowItem) el;

        String guidList = "";
        String patternGuidList = "";
        String indexList = "";
        String itemGuidList = "";
        String skuGuidList = "";
        String intensityList = "";
        String shimmerIntensityList = "";

        String paletteGuid = item.getPaletteGuid();
        YMKPrimitiveData.Primitive paletteInfo = PanelDataCenter.getPalette(paletteGuid);

        List<DataEditCenter.EyeShadowItem.ShadeEntry> shades = item.getShades();

        Collection<String> colorList = new ArrayList<>();
        for (int i = 0; i < shades.size(); i++) {
            DataEditCenter.EyeShadowItem.ShadeEntry shade = shades.get(i);
            List<YMKPrimitiveData.ColorPrimitive> colors = shade.getColors();

            patternGuidList += TextUtils.isEmpty(patternGuidList) ? shade.getPatternGuid() : "^" + shade.getPatternGuid();
            // The shade's colour index picks its colour; an index outside the colour list adds ""
            // for colour, shimmer and intensity instead of failing.
            int index = shade.getColorIndex();
            indexList += TextUtils.isEmpty(indexList) ? index : "^" + index;
            colorList.add(index >= 0 && index < colors.size() ? colorText(colors.get(index).getColor()) : "");

            String intensity = index >= 0 && index < colors.size() ? String.valueOf(colors.get(index).getShimmerIntensity()) : "";
            shimmerIntensityList += TextUtils.isEmpty(shimmerIntensityList) ? intensity : "^" + intensity;
            intensity = index >= 0 && index < colors.size() ? String.valueOf(colors.get(index).getIntensity()) : "";
            intensityList += TextUtils.isEmpty(intensityList) ? intensity : "^" + intensity;
            // For a customised item or a custom-source palette, this shade still records pattern,
            // index, colour and intensities but no sku, item or palette guid.
            if (item.isCustomized() || paletteInfo.getSourceType() == YMKPrimitiveData.SourceType.CUSTOM) {
                continue;
            }

            if (paletteInfo.getSkuGuid() != null) {
                skuGuidList += TextUtils.isEmpty(skuGuidList) ? paletteInfo.getSkuGuid() : "^" + paletteInfo.getSkuGuid();
                itemGuidList += TextUtils.isEmpty(itemGuidList) ? paletteInfo.getItemGuid() : "^" + paletteInfo.getItemGuid();
            }
            guidList += TextUtils.isEmpty(guidList) ? paletteGuid : "^" + paletteGuid;
        }

        final String[] colorArray = new String[colorList.size()];
        colorList.toArray(colorArray);

        event.setFeature(feature);
        event.setPaletteGuidList(guidList);
        event.setPatternGuidList(patternGuidList);
        event.setPaletteIndexList(indexList);
        event.setPaletteColorList(joinTail("^", colorArray));
        event.setItemGuidList(itemGuidList);
        event.setSkuGuidList(skuGuidList);
        event.setIntensityList(intensityList);
        event.setShimmerIntensityList(shimmerIntensityList);
        // The count is the number of shades, including any whose colour index was out of range.
        event.setColorCount(String.valueOf(shades.size()));
    }

    /**
     * If both editors are present with different palettes, FaceHighlight keeps only the first and
     * FaceContourPattern only the second. HighlightContour, or matching palettes, keeps both.
     */
    private static void applyFacePair(YMKFeatures.EventFeature feature, List<DataEditCenter.DataEditor> el, YMKApplyBaseEvent event)
    {
        List<DataEditCenter.DataEditor> items = el;

        DataEditCenter.DataEditor item1 = el.get(0);
        DataEditCenter.DataEditor item2 = el.size() > 1 ? el.get(1) : null;
        if (item1 != null && item2 != null && !Checks.isEqual(item1.getPaletteGuid(), item2.getPaletteGuid())) {
            if (feature == YMKFeatures.EventFeature.FaceHighlight) {
                items = Collections.singletonList(el.get(0));
            } else if (feature == YMKFeatures.EventFeature.FaceContourPattern) {
                items = Collections.singletonList(el.get(1));
            }
        }

        String guidList = "";
        String pamtternGuidList = "";
        String indexList = "";
        String itemGuidList = "";
        String skuGuidList = "";
        String intensityList = "";

        Collection<String> colorList = new ArrayList<>();
        int count = 0;
        for (int i = 0; i < items.size(); i++) {
            // Each entry must be a PatternItem; null entries and entries missing a palette or
            // pattern guid are skipped and not counted.
            DataEditCenter.PatternItem item = (DataEditCenter.PatternItem) items.get(i);
            if (item == null || TextUtils.isEmpty(item.getPaletteGuid()) || TextUtils.isEmpty(item.getPatternGuid())) {
                continue;
            }

            YMKPrimitiveData.Primitive pr = PanelDataCenter.getPalette(item.getPaletteGuid());
            guidList += TextUtils.isEmpty(guidList) ? item.getPaletteGuid() : "^" + item.getPaletteGuid();
            pamtternGuidList += TextUtils.isEmpty(pamtternGuidList) ? item.getPatternGuid() : "^" + item.getPatternGuid();
            indexList += TextUtils.isEmpty(indexList) ? item.getColorIndex() : "^" + item.getColorIndex();
            colorList.add(item.getColorIndex() < item.getColors().size() && item.getColorIndex() >= 0 ? colorText(item.getColors().get(item.getColorIndex()).getColor()) : "");

            // Palettes without a sku get the placeholder "Perfect", which holds their place in the
            // list and is stripped below.
            String itemGuid = TextUtils.isEmpty(pr.getSkuGuid()) ? "Perfect" : pr.getItemGuid();
            itemGuidList += TextUtils.isEmpty(itemGuidList) || itemGuid.contains("^") ? itemGuid : "^" + itemGuid;
            // With a first palette lacking a sku and a second with sku S1, the list builds as
            // "Perfect^S1" and is reported as "^S1".
            String skuGuid = TextUtils.isEmpty(pr.getSkuGuid()) ? "Perfect" : pr.getSkuGuid();
            skuGuidList += TextUtils.isEmpty(skuGuidList) || skuGuidList.contains("^") ? skuGuid : "^" + skuGuid;
            String intensity = item.getColorIndex() < item.getColors().size() && item.getColorIndex() >= 0 ? String.valueOf(item.getColors().get(item.getColorIndex()).getIntensity()) : "";
            intensityList += TextUtils.isEmpty(intensityList) ? intensity : "^" + intensity;
            ++count;
        }

        final String[] colorArray = new String[colorList.size()];
        colorList.toArray(colorArray);

        event.setFeature(feature);
        event.setPaletteGuidList(guidList);
        event.setPatternGuidList(pamtternGuidList);
        event.setPaletteIndexList(indexList);
        event.setPaletteColorList(joinTail("^", colorArray));
        if (!TextUtils.isEmpty(itemGuidList)) {
            itemGuidList = itemGuidList.replace("Perfect", "");
            // A list that is empty or only "^" after stripping means no palette had a sku, so the
            // key is not written.
            if (!TextUtils.isEmpty(itemGuidList) && !Checks.isEqual(itemGuidList, "^")) {
                event.setItemGuidList(itemGuidList);
            }
        }
        if (!TextUtils.isEmpty(skuGuidList)) {
            skuGuidList = skuGuidList.replace("Perfect", "");
            if (!TextUtils.isEmpty(skuGuidList) && !Checks.isEqual(skuGuidList, "^")) {
                event.setSkuGuidList(skuGuidList);
            }
        }
        event.setIntensityList(intensityList);
        // Counts only the entries actually processed in the loop.
        event.setColorCount(String.valueOf(count));
    }

    /**
     * Like applyPalette, but also records pattern texture and, for two-colour palettes, a lipstick
     * style; it returns early for an unknown palette or pattern.
     */
    private static void applyLipColor(YMKFeatures.EventFeature feature, DataEditCenter.DataEditor el, YMKApplyBaseEvent event)
    {
        String paletteGuid = el.getPaletteGuid();
        YMKPrimitiveData.Primitive paletteInfo = PanelDataCenter.getPalette(paletteGuid);
        if (paletteInfo == YMKPrimitiveData.Primitive.UNKNOWN) {
            return;
        }
        List<YMKPrimitiveData.ColorPrimitive> colors = PanelDataCenter.getColors(paletteInfo);

        final String[] colorArray = new String[colors.size()];
        for (int i = 0; i < colors.size(); i++) {
            colorArray[i] = colorText(colors.get(i).getColor());
        }
        String colorList = joinWithComma(colorArray);

        String patternGuid = el.getPatternGuid();
        YMKPrimitiveData.PatternPrimitive shade = PanelDataCenter.getPattern(patternGuid);
        if (shade == null) {
            return;
        }

        float intensity = el.getIntensity();
        String texture = null;
        // Texture stays null without texture info, and putParam then omits the key.
        if (shade.getTextureInfo() != null) {
            texture = shade.getTextureInfo().getTexture().getName();
        }

        if (paletteInfo.getSkuGuid() != null) {
            String sku = paletteInfo.getSkuGuid();
            String item = paletteInfo.getItemGuid();
            event.setSkuGuid(sku);
            event.setItemGuid(item);
        }
        event.setPaletteGuid(paletteGuid);
        event.setColorCode(colorList);
        event.setPatternGuid(patternGuid);
        event.setIntensity(String.valueOf(intensity));
        event.setTexture(texture);

        // The style lookup runs only for palettes with exactly two colours, and an empty style
        // name is not written.
        if (colors.size() == 2) {
            YMKPrimitiveData.LipstickStyle lipstickStyle = PanelDataCenter.getLipstickStyle(paletteGuid);
            if (lipstickStyle != null && !TextUtils.isEmpty(lipstickStyle.getName())) {
                event.setStyle(lipstickStyle.getName());
            }
        }

        event.setColorCount(String.valueOf(colors.size()));
    }

    /**
     * Records only pattern guid and intensity, and only when the pattern is known.
     */
    private static void applyDoubleEyelid(YMKFeatures.EventFeature feature, DataEditCenter.DataEditor el, YMKApplyBaseEvent event)
    {
        String patternGuid = el.getPatternGuid();
        YMKPrimitiveData.PatternPrimitive shade = PanelDataCenter.getPattern(patternGuid);
        if (shade == null) {
            return;
        }

        float intensity = el.getIntensity();

        event.setPatternGuid(patternGuid);
        event.setIntensity(String.valueOf(intensity));
    }

    /**
     * Expects a FaceArtItem; its guids are comma-joined with join, so unlike colour lists they are
     * not cut to six characters.
     */
    private static void applyFaceArt(DataEditCenter.DataEditor el, YMKApplyBaseEvent event)
    {
        DataEditCenter.FaceArtItem item = (DataEditCenter.FaceArtItem) el;
        List<String> faceArtGuidList = item.getFaceArtGuids();
        String[] strings = new String[faceArtGuidList.size()];
        faceArtGuidList.toArray(strings);
        event.setPatternGuid(join(",", strings));
    }


    /**
     * Changes the prefix only for keys written later; keys already in params keep their old
     * prefix.
     */
    public void setFeature(YMKFeatures.EventFeature superFeature)
    {
        this.feature = superFeature;
    }

    void ensureParams()
    {
        if (this.params == null) {
            this.params = new HashMap<String, String>();
        }
    }

    /**
     * Null or empty values are dropped, so the key is absent rather than blank; otherwise with
     * prefix p the key becomes p_intensity, for example.
     */
    private void putParam(String key, String value)
    {
        ensureParams();
        if (value == null || value.isEmpty()) {
            return;
        }
        params.put(feature.getPrefix() + key, value);
    }

    /**
     * Writes the unprefixed ver key; the constructor calls it first because of ensureParams.
     */
    void putVersion()
    {
        ensureParams();
        params.put("ver", "7");
    }

    /**
     * The constructor does not call this, so favorite_use appears only when a caller invokes it.
     */
    void putFavoriteUse()
    {
        params.put("favorite_use", favoriteUse.getEventValue());
    }

    /**
     * Returns this so a send can be chained after building.
     */
    public YMKApplyBaseEvent send()
    {
        sendEvent(params);
        return this;
    }

    public void setProductId(String productId)
    {
        putParam("_product_id", productId);
    }

    public void setSkuSetGuid(String productId)
    {
        putParam("_sku_set_guid", productId);
    }

    public void setSkuGuid(String productGuid)
    {
        putParam("_sku_guid", productGuid);
    }

    public void setColorCount(String productGuid)
    {
        putParam("_color_count", productGuid);
    }

    public void setSkuGuidList(String skuGuidList)
    {
        putParam("_sku_guid_list", skuGuidList);
    }

    public void setItemGuid(String itemGuid)
    {
        putParam("_item_guid", itemGuid);
    }

    public void setItemGuidList(String itemGuidList)
    {
        putParam("_item_guid_list", itemGuidList);
    }

    public void setColorCode(String colorGuid)
    {
        putParam("_color_code", colorGuid);
    }

    public void setPaletteColorList(String paletteColorList)
    {
        putParam("_palette_color_list", paletteColorList);
    }

    public void setPaletteGuid(String paletteGuid)
    {
        putParam("_palette_guid", paletteGuid);
    }

    public void setPaletteGuidList(String paletteGuidList)
    {
        putParam("_palette_guid_list", paletteGuidList);
    }

    public void setPaletteIndexList(String paletteIndexList) { putParam("_palette_index_list", paletteIndexList);}

    public void setPatternGuid(String pattern)
    {
        putParam("_pattern_guid", pattern);
    }

    public void setPatternGuidList(String patternGuidList)
    {
        putParam("_pattern_guid_list", patternGuidList);
    }

    public void setIntensity(String intensity)
    {
        putParam("_intensity", intensity);
    }

    public void setIntensityList(String intensityList)
    {
        putParam("_intensity_list", intensityList);
    }

    public void setShimmerIntensityList(String shimmerIntensityList)
    {
        putParam("_shimmer_intensity_list", shimmerIntensityList);
    }

    public void setTexture(String texture)
    {
        putParam("_texture", texture);
    }

    public void setItemSubType(String itemSubType)
    {
        putParam("_item_sub_type", itemSubType);
    }

    /**
     * true is written as "1" and false as "0".
     */
    public void setYn(boolean yn)
    {
        putParam("_yn", yn ? "1" : "0");
    }


    protected void setStyle(String style)
    {
        putParam("_style", style);
    }

    private void putShadeFinder()
    {
        params.put("shade_finder", booleanToString(true));
    }

    /** Sends the event. */
    public void commit() {
        send();
    }

    /** A colour as the events report it: six hex digits, RRGGBB. */
    private static String colorText(int color) {
        // Masking drops the alpha byte and %06X pads to six digits, so 0x80FF0000 gives "FF0000"
        // and 0xFF gives "0000FF".
        return String.format(java.util.Locale.US, "%06X", color & 0xFFFFFF);
    }

    /**
     * A NONE category leaves any existing color_matched value in place.
     */
    private void putColorMatched(ShadeFinderUtils.ShadeFinderCategory colorMatched)
    {
        if (colorMatched != ShadeFinderUtils.ShadeFinderCategory.NONE) {
            params.put("color_matched", colorMatched.getEventValue());
        }
    }

    /**
     * Resets the saving-page event, sets the tryout flags and marks the save as changed.
     */
    public static void finishEditing()
    {
        YMKSavingPageEvent.reset();
        YMKTryoutEvent.setFlags(true, false);
        YMKSaveEvent.setChanged(true);
    }

    /**
     * Clears both tryout flags.
     */
    public static void stopTryout()
    {
        YMKTryoutEvent.setFlags(false, false);
    }

    /**
     * Each constant carries the value written under the unprefixed source key.
     */
    public enum Source
    {
        LIVE_CAM("livecam"),
        RESULT_PAGE("resultpage"),
        PHOTO_PICKER("photo_picker"),
        BARCODE_SCAN("barcode_scan"),
        AI_TRANSFER("ai_transfer"),
        CM_GENERIC("cm_generic"),
        SHADE_FINDER_CAM("shadefinder_cam");

        private final String name;

        Source(String name)
        {
            this.name = name;
        }

        void addSourceTo(Map<String, String> map)
        {
            map.put("source", name);
        }

        /**
         * Removes the source key whatever value it holds.
         */
        void removeSourceFrom(Map<String, String> map)
        {
            map.remove("source");
        }
    }

    /**
     * Each constant carries the value putFavoriteUse writes under favorite_use.
     */
    public enum FavoriteUse {
        NO("no"),
        PF_LOOK("pf_look"),
        MY_LOOK("my_look");

        private final String eventValue;

        FavoriteUse(String eventValue)
        {
            this.eventValue = eventValue;
        }

        public final String getEventValue()
        {
            return eventValue;
        }
    }
}

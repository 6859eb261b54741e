/*
 * Keeps SKU metadata per EffectManager instance, keyed by beauty mode and sub-type, and turns the
 * live effect state of the current EffectManager instance into DataEditCenter items.
 * createDataEditCenter walks every BeautyMode value. It skips modes that are not applied, and
 * non-slider modes that have no pattern guid, then hands each remaining mode to its own builder.
 * Most builders start from buildDataEditor, which gathers colors, guids, metadata and one
 * intensity. The metadata maps are shared static state reached through getMetadataMap, which looks
 * up whatever EffectManager.getInstance() returns at call time, so setMetadata and getMetadata
 * only see each other's values while the same instance is current.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup;

import android.text.TextUtils;

import com.google.common.collect.Lists;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.YmkDatabase;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.YmkDatabaseQuery;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.pf.common.checks.Checks;
import com.pf.common.utility.CollectionUtils;
import com.pf.makeupcam.camera.EffectManager;
import com.pf.makeupcam.camera.EyeShadowSetting;
import com.pf.makeupcam.camera.FaceContourEffect;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter.HairDyeSetting;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.model.YMKPrimitiveData.ColorPrimitive;
import com.pf.ymk.model.YMKPrimitiveData.LipstickStyle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Holds the SKU metadata of the applied makeup and builds the edit data from the current effect settings.
 *
 */
public class EditDataHolder {
    /**
     * The outer key is the EffectManager instance, so metadata stored while one instance is
     * current is not found after getInstance() returns another. The inner maps are EnumMaps
     * created on demand by getMetadataMap and setMetadata.
     */
    private static final Map<EffectManager, Map<BeautyMode, Map<ItemSubType, SkuMetadata>>> metadataByEffect = new HashMap<>();


    /**
     * Only the current instance's metadata map is emptied; maps held for other instances stay
     * until keepCurrentOnly drops them.
     */
    public static void clearAll() {
        getMetadataMap().clear();
        EffectManager.getInstance().reset();
    }
    /**
     * Drops the metadata of every instance except the current one, then lets EffectManager release
     * its unused instances.
     */
    public static void keepCurrentOnly() {

        final EffectManager effectInstance = EffectManager.getInstance();
        // The current map must be read before the clear below so it can be put back; if the
        // current instance never stored metadata, nothing is kept.
        final Map<BeautyMode, Map<ItemSubType, SkuMetadata>> metadataMap = metadataByEffect.get(effectInstance);
        metadataByEffect.clear();
        if (metadataMap != null) {
            metadataByEffect.put(effectInstance, metadataMap);
        }

        EffectManager.releaseUnusedInstances();
    }

    /**
     * Returns null when eye shadow has no colors or its effect is not an EyeShadowSetting;
     * otherwise it pairs the stored eye shadow metadata, possibly null, with one entry per shade.
     */
    public static DataEditCenter.EyeShadowItem getEyeShadowItem() {
        if (EffectManager.getInstance().getColors(BeautyMode.EYE_SHADOW) == null) {
            return null;
        }

        if (!(EffectManager.getInstance().getEffect(BeautyMode.EYE_SHADOW) instanceof EyeShadowSetting)) {
            return null;
        }

        {
            // Guava's Lists.transform returns a lazy view, so toShadeEntry runs on each element
            // access rather than once here.
            final List<DataEditCenter.EyeShadowItem.ShadeEntry> entries = Lists.transform(((EyeShadowSetting) EffectManager.getInstance()
                .getEffect(BeautyMode.EYE_SHADOW))
                .getShades(), EditDataHolder::toShadeEntry);

            final DataEditCenter.EyeShadowItem item = new DataEditCenter.EyeShadowItem(getMetadata(BeautyMode.EYE_SHADOW), entries);

            return item;
        }
    }

    /**
     * Copies the shade's pattern and palette guids, colors, intensity and shimmer intensity into
     * an edit-data entry; a null shade is rejected by Checks.checkNotNull.
     */
    private static DataEditCenter.EyeShadowItem.ShadeEntry toShadeEntry(final EyeShadowSetting.Shade origin) {
        Checks.checkNotNull(origin);
        final DataEditCenter.EyeShadowItem.ShadeEntry e =
            new DataEditCenter.EyeShadowItem.ShadeEntry(origin.getPatternGuid(), origin.getPaletteGuid(),origin.getColors(),origin.getIntensity(),origin.getShimmerIntensity());
        return e;
    }

    /**
     * These alias getters return exactly what the getters they call return; getEyeLinerData hands
     * back the MakeupData from getEyeLinesData under its DataEditor type.
     */
    public static DataEditCenter.EyeShadowItem getEyeShadowData() {
        return getEyeShadowItem();
    }

    public static DataEditCenter.DataEditor getEyeLinerData() {
        return getEyeLinesData();
    }

    public static DataEditCenter.DataEditor getEyelashData() {
        return getEyeLashesData();
    }

    public static DataEditCenter.EyeBrowItem getEyebrowData() {
        return getEyeBrowData();
    }

    /** The live camera's foundation (skin toner) as edit data, with its colors. */
    public static DataEditCenter.EditData getEditData() {
        return new DataEditCenter.EditData(buildDataEditor(BeautyMode.SKIN_TONER));
    }

    /** Foundation is kept as the skin toner setting. */
    public static DataEditCenter.SkinTonerItem getFoundationData() {
        return getSkinTonerData();
    }

    /** The live camera's makeup as an edit center. */
    public static DataEditCenter getCurrent() {
        return createDataEditCenter();
    }

    /**
     * Builds a whole DataEditCenter only to read its setting, so each call rereads every applied
     * mode.
     */
    public static DataEditCenter.Setting getCurrentSetting() {
        return createDataEditCenter().getSetting();
    }

    /** The live hair dye as a setting: its SKU, guids and colours, and the palettes it is drawn with; no palettes while it is off. */
    public static DataEditCenter.HairDyeSetting getHairDyeSetting() {
        Object effect = EffectManager.getInstance().getEffect(BeautyMode.HAIR_DYE);
        // The setting is built from the hair dye editor even when hair dye is off; only the
        // palette guids depend on the check below.
        DataEditCenter.HairDyeSetting setting = new DataEditCenter.HairDyeSetting(buildDataEditor(BeautyMode.HAIR_DYE), 0);
        if (EffectManager.getInstance().isApplied(BeautyMode.HAIR_DYE) && effect instanceof com.pf.makeupcam.camera.LookUpTables.Settings) {
            setting.setPaletteGuids(((com.pf.makeupcam.camera.LookUpTables.Settings) effect).tables.getPaletteGuids());
        }
        return setting;
    }

    /**
     * Like getCurrentSetting, this rebuilds the full edit center on every call.
     */
    public static DataEditCenter.LipstickEditData getLipstickEditData() {
        return createDataEditCenter().getLipstickEditData();
    }

    /**
     * The eye line editor is wrapped in MakeupData, while eyelashes and blush below return the
     * plain DataEditor.
     */
    public static DataEditCenter.MakeupData getEyeLinesData() {
        final DataEditCenter.DataEditor item = buildDataEditor(BeautyMode.EYE_LINES);

        return new DataEditCenter.MakeupData(item);
    }

    public static DataEditCenter.DataEditor getEyeLashesData() {
        final DataEditCenter.DataEditor item = buildDataEditor(BeautyMode.EYE_LASHES);

        return item;
    }

    public static DataEditCenter.DataEditor getBlushData() {
        final DataEditCenter.DataEditor item = buildDataEditor(BeautyMode.BLUSH);

        return item;
    }

    /**
     * Same color and intensity rule as buildDataEditor, plus a database lookup of the lipstick's
     * texture by pattern and palette guid.
     */
    public static DataEditCenter.LipstickDataEditor getLipstickData() {
        final BeautyMode mode = BeautyMode.LIP_STICK;
        // Copying into a new list keeps the item's colors apart from later changes to the effect's
        // own list.
        List colorItems = new ArrayList<>();
        List<ColorPrimitive> ymkColorPrimitives = EffectManager.getInstance().getColors(mode);
        if (ymkColorPrimitives != null) {
            colorItems.addAll(ymkColorPrimitives);
        }

        // The intensity is taken from the first color only. For example, colors whose first
        // intensity is 60 give 60, and a null or empty list gives the default intensity cast to
        // int.
        int colorId = !CollectionUtils.isEmpty(ymkColorPrimitives)
            ? ymkColorPrimitives.get(0).getColorIntensity()
            : (int) EffectManager.getDefaultIntensity(mode);

        final String giid = EffectManager.getInstance().getPatternGuid(mode);
        final String sguid = EffectManager.getInstance().getPaletteGuid(mode);
        final YmkDatabaseQuery.LipstickResult.LipstickData data =
            YmkDatabaseQuery.LipstickDao.queryLipstick(YmkDatabase.readableDatabase(), giid, sguid);

        // The style key is worked out again from the palette guid, which is read a second time
        // from EffectManager.
        final DataEditCenter.LipstickDataEditor item = new DataEditCenter.LipstickDataEditor(
            getMetadata(mode),
            giid,
            sguid,
            getLipstickStyleKey(BeautyMode.LIP_STICK, EffectManager.getInstance().getPaletteGuid(BeautyMode.LIP_STICK)),
            colorItems,
            colorId == -1 ? EffectManager.getDefaultIntensity(mode) : colorId,
            data.getTextureType(),
            new DataEditCenter.LipstickTextureInfo(data.getGloss(), data.getShimmerColor(), data.getShimmerDensity(), data.getShimmerSize()));

        return item;
    }

    /**
     * Collects the current metadata, pattern, palette and SKU guids, style key, colors and
     * intensity for one mode. The style key is non-null only for LIP_STICK.
     */
    private static DataEditCenter.DataEditor buildDataEditor(final BeautyMode mode) {
        List colorItems = new ArrayList<>();
        List<ColorPrimitive> ymkColorPrimitives = EffectManager.getInstance().getColors(mode);
        if (ymkColorPrimitives != null) {
            colorItems.addAll(ymkColorPrimitives);
        }

        // Example: a first color with intensity 40 gives 40; a first color with intensity -1 falls
        // through to the default on the constructor line; no colors give the default intensity
        // cast to int.
        int colorId = !CollectionUtils.isEmpty(ymkColorPrimitives)
            ? ymkColorPrimitives.get(0).getColorIntensity()
            : (int) EffectManager.getDefaultIntensity(mode);

        final DataEditCenter.DataEditor item = new DataEditCenter.DataEditor(
            getMetadata(mode),
            EffectManager.getInstance().getPatternGuid(mode),
            EffectManager.getInstance().getPaletteGuid(mode),
            EffectManager.getInstance().getSkuGuid(mode),
            getLipstickStyleKey(mode, EffectManager.getInstance().getPaletteGuid(mode)),
            colorItems,
            colorId == -1 ? EffectManager.getDefaultIntensity(mode) : colorId);

        return item;
    }

    /**
     * Returns null for any mode other than LIP_STICK, and also when PanelDataCenter has no style
     * for the palette guid.
     */
    private static String getLipstickStyleKey(final BeautyMode mode, final String sguid) {
        if (mode != BeautyMode.LIP_STICK) {
            return null;
        }

        final LipstickStyle style = PanelDataCenter.getLipstickStyle(sguid);
        final String s = (style != null) ? style.getKey() : null;
        return s;
    }

    /**
     * Reuses the base editor's fields and adds the live eyebrow position.
     */
    public static DataEditCenter.EyeBrowItem getEyeBrowData() {
        final DataEditCenter.DataEditor base = buildDataEditor(BeautyMode.EYE_BROW);
        return new DataEditCenter.EyeBrowItem(base.getMetadata(), base.getPatternGuid(), base.getPaletteGuid(), base.getSkuGuid(), base.getIntensity(),
            EffectManager.getInstance().getEyebrowPosition());
    }

    public static DataEditCenter.EyeContactItem getEyeContactData() {
        final DataEditCenter.DataEditor base = buildDataEditor(BeautyMode.EYE_CONTACT);
        // Colors are copied into a fresh list taken directly from the effect manager, not from the
        // base editor.
        final ArrayList colors = new ArrayList(EffectManager.getInstance().getColors(BeautyMode.EYE_CONTACT));
        return new DataEditCenter.EyeContactItem(base.getMetadata(), base.getPatternGuid(), base.getPaletteGuid(), colors, base.getIntensity(),
            EffectManager.getInstance().getEyeContactPosition());
    }

    /**
     * The foundation intensity mode is always NORMAL here, whatever the live effect holds.
     */
    public static DataEditCenter.SkinTonerItem getSkinTonerData() {
        final DataEditCenter.DataEditor base = buildDataEditor(BeautyMode.SKIN_TONER);
        return new DataEditCenter.SkinTonerItem(base.getMetadata(), base.getPaletteGuid(), base.getSkuGuid(), base.getIntensity(),
            YMKPrimitiveData.FoundationIntensityMode.NORMAL);
    }

    /**
     * Adds one pattern guid per mode, in the iterable's order. Called from createDataEditCenter
     * with a HashSet, that order is not fixed by this code.
     */
    private static DataEditCenter.FaceArtItem toFaceArtItem(final Iterable<BeautyMode> modes) {
        final DataEditCenter.FaceArtItem item = new DataEditCenter.FaceArtItem();
        for (final BeautyMode m : modes) {
            item.addPatternGuid(EffectManager.getInstance().getPatternGuid(m));
        }

        return item;
    }

    /**
     * Eyewear, hair band, necklace, earrings and hat commands take only metadata and pattern guid
     * from the live state; every other argument is a fixed literal.
     */
    private static DataEditCenter.EyeWearEditCommand getEyeWearData() {
        final BeautyMode mode = BeautyMode.EYE_WEAR;
        final DataEditCenter.DataEditor item = buildDataEditor(mode);
        return new DataEditCenter.EyeWearEditCommand(item.getMetadata(),item.getPatternGuid(),null,false);
    }

    private static DataEditCenter.HairBandEditCommand getHairBandData() {
        final BeautyMode mode = BeautyMode.HAIR_BAND;
        final DataEditCenter.DataEditor item = buildDataEditor(mode);
        return new DataEditCenter.HairBandEditCommand(item.getMetadata(),item.getPatternGuid(),null,false);
    }

    private static DataEditCenter.NecklaceEditCommand getNecklaceData() {
        final BeautyMode mode = BeautyMode.NECKLACE;
        final DataEditCenter.DataEditor item = buildDataEditor(mode);
        return new DataEditCenter.NecklaceEditCommand(item.getMetadata(),item.getPatternGuid(),null,false);
    }

    private static DataEditCenter.EarringsEditCommand getEarringsData() {
        final BeautyMode mode = BeautyMode.EARRINGS;
        final DataEditCenter.DataEditor item = buildDataEditor(mode);
        // Earrings pass their own fixed set of null and boolean arguments, unlike the
        // four-argument accessory commands.
        return new DataEditCenter.EarringsEditCommand(item.getMetadata(),item.getPatternGuid(),null,null,false,false,true,true);
    }

    private static DataEditCenter.HatEditCommand getHatData() {
        final BeautyMode mode = BeautyMode.HAT;

        final DataEditCenter.DataEditor item = buildDataEditor(mode);

        return new DataEditCenter.HatEditCommand(item.getMetadata(),item.getPatternGuid(),null,false);
    }

    /**
     * Returns null unless the hair dye effect is a lookup-table settings object; otherwise it
     * pairs the base editor with the setting from getHairDyeSetting, which reads the effect again.
     */
    public static DataEditCenter.HairDyeItem getHairDyeData() {
        final BeautyMode mode = BeautyMode.HAIR_DYE;

        // The editor is built before the type check, so its work is discarded when the setting is
        // not a lookup-table settings object.
        final DataEditCenter.DataEditor base = buildDataEditor(mode);
        final Object effectInstance = EffectManager.getInstance().getEffect(mode);
        if (!(effectInstance instanceof com.pf.makeupcam.camera.LookUpTables.Settings)) {
            return null;
        }

        final HairDyeSetting hairDye = getHairDyeSetting();

        {
            DataEditCenter.HairDyeItem item = new DataEditCenter.HairDyeItem(base,hairDye);
            return item;
        }
    }

    /**
     * HIGHLIGHT selects the highlight spec and any other sub-type selects the contour spec. The
     * result is null when the effect is not a FaceContourEffect or the chosen spec is missing.
     */
    public static DataEditCenter.FaceContourItem getFaceContourData(final ItemSubType subType) {
        final DataEditCenter.DataEditor base = buildDataEditor(BeautyMode.FACE_CONTOUR);
        final Object effectInstance = EffectManager.getInstance().getEffect(BeautyMode.FACE_CONTOUR);
        if (!(effectInstance instanceof FaceContourEffect)) {
            return null;
        }

        final FaceContourEffect faceContour = (FaceContourEffect) effectInstance;
        final FaceContourEffect.Spec subTypeItem = (subType == ItemSubType.HIGHLIGHT ? faceContour.getHighlight() : faceContour.getContour());
        if (subTypeItem == null) {
            return null;
        }

        {
            // Metadata is stored per sub-type; when none is stored for this sub-type,
            // PERFECT_METADATA is used instead.
            final SkuMetadata originMetadata = getMetadata(BeautyMode.FACE_CONTOUR, subType);
            final SkuMetadata metadata =  (originMetadata == null) ? SkuManager2.PERFECT_METADATA : getMetadata(BeautyMode.FACE_CONTOUR, subType);
            // Intensity comes from the whole FACE_CONTOUR mode, so highlight and contour items
            // share it.
            final DataEditCenter.FaceContourItem item = new DataEditCenter.FaceContourItem(
                metadata, subTypeItem.getPatternGuid(), subTypeItem.getPaletteGuid(),
                subTypeItem.getColors(),
                base.getIntensity(),
                faceContour.getProfile(),
                (subTypeItem.getPrimaryIndex() == -1) ? ((subType != ItemSubType.HIGHLIGHT) && (subTypeItem.getColors().size() != 1) ? 1 : 0) : subTypeItem.getPrimaryIndex(),
                (subTypeItem.getSecondaryIndex() == -1) ? ((subType != ItemSubType.HIGHLIGHT) && (subTypeItem.getColors().size() != 1) ? 1 : 0) : subTypeItem.getSecondaryIndex()
            );
            return item;
        }
    }

    /**
     * These four modes are handled by createDataEditCenter even when they have no pattern guid.
     */
    private static boolean isSliderMode(final BeautyMode mode) {
        switch (mode) {
            case FACE_RESHAPER:
            case EYE_ENLARGER:
            case SKIN_TONER:
            case HAIR_DYE:
                return true;

            default:
                return false;
        }
    }

    /**
     * Assembles the full edit center from preferences and the current EffectManager instance.
     * Sharpening is set first, so a disabled effect manager still yields a center carrying only
     * the sharpen intensity.
     */
    public static DataEditCenter createDataEditCenter() {
        final DataEditCenter dec = new DataEditCenter();
        if (PreferenceHelper.isSharpenEnabled()) {
            dec.setSharpenIntensity((float)PreferenceHelper.getSharpenIntensity());
        }

        if (EffectManager.getInstance().disabled) {
            return dec;
        }

        // An empty or null look guid leaves the center's look guid unset.
        if (!TextUtils.isEmpty(EffectManager.getInstance().getLookGuid())) {
            dec.setLookGuid(EffectManager.getInstance().getLookGuid());
        }


        dec.setSkinSmoothing(EffectManager.getInstance().getSkinSmoothing());
        dec.setSkinWhitening(EffectManager.getInstance().getSkinWhitening());

        // A look counts as applied whenever the look primitive is anything but NONE, independent
        // of the look guid above.
        dec.setLookApplied(EffectManager.getInstance().getLook() != YMKPrimitiveData.LookPrimitive.NONE);

        dec.setBeautifyMode(EffectManager.getInstance().getBeautifyMode());

        // Face art layers are gathered here and merged into a single item after the loop, so both
        // layers share one FaceArtItem.
        final Collection<BeautyMode> faceArtModes = new HashSet<>();

        for (final BeautyMode mode : BeautyMode.values()) {
            if (!EffectManager.getInstance().isApplied(mode)) {
                // Not applied in makeup.
                continue;
            }

            // Slider modes and FACE_CONTOUR are handled even without a pattern guid.
            if (!isSliderMode(mode) && EffectManager.getInstance().getPatternGuid(mode) == null && mode != BeautyMode.FACE_CONTOUR) {
                continue;
            }

            switch (mode) {
                case FACE_RESHAPER:
                    dec.setFaceReshaperStrength(EffectManager.getInstance().getIntensity(BeautyMode.FACE_RESHAPER));
                    break;

                case EYE_ENLARGER:
                    dec.setEyeEnlargerStrength(EffectManager.getInstance().getIntensity(BeautyMode.EYE_ENLARGER));
                    break;

                case SKIN_TONER:
                    dec.setSkinToner(getSkinTonerData());
                    break;

                case HAIR_DYE:
                    // getHairDyeData may return null here, which is passed on to setHairDye as is.
                    dec.setHairDye(getHairDyeData());
                    break;

                case EYE_SHADOW:
                    dec.setEyeShadow(getEyeShadowItem());
                    break;

                case EYE_LINES:
                    dec.setEyeLines(getEyeLinesData());
                    break;

                case EYE_LASHES:
                    dec.setEyeLashes(getEyeLashesData());
                    break;

                case BLUSH:
                    dec.setBlush(getBlushData());
                    break;

                case LIP_STICK:
                    dec.setLipstick(getLipstickData());
                    break;

                case EYE_BROW:
                    dec.setEyeBrow(getEyeBrowData());
                    break;

                case EYE_CONTACT:
                    dec.setEyeContact(getEyeContactData());
                    break;

                case FACE_ART:
                case FACE_ART_LAYER_2:
                    faceArtModes.add(mode);
                    break;

                case EYE_WEAR:
                    dec.setEyeWear(getEyeWearData());
                    break;

                case HAIR_BAND:
                    dec.setHairBand(getHairBandData());
                    break;

                case NECKLACE:
                    dec.setNecklace(getNecklaceData());
                    break;

                case EARRINGS:
                    dec.setEarrings(getEarringsData());
                    break;

                case HAT:
                    dec.setHat(getHatData());
                    break;

                case FACE_CONTOUR:
                    // Both sub-types are always requested; either may be null when its spec is
                    // missing.
                    dec.setHighlight(getFaceContourData(ItemSubType.HIGHLIGHT));
                    dec.setContour(getFaceContourData(ItemSubType.CONTOUR));
                    break;

                default:
                    break;
            }

        }

        // Face art is set only when at least one layer was applied; otherwise the center's face
        // art is left untouched.
        if (!faceArtModes.isEmpty()) {
            dec.setFaceArt(toFaceArtItem(faceArtModes));
        }
        return dec;
    }

    /**
     * Lazily creates and registers an empty EnumMap for the current EffectManager instance, so a
     * lookup on a fresh instance leaves an empty entry behind.
     */
    private static Map<BeautyMode, Map<ItemSubType, SkuMetadata>> getMetadataMap() {
        Map<BeautyMode, Map<ItemSubType, SkuMetadata>> map = metadataByEffect.get(EffectManager.getInstance());
        if (map == null) {
            map = new EnumMap<>(BeautyMode.class);
            metadataByEffect.put(EffectManager.getInstance(), map);
        }
        return map;
    }

    /** Same as setMetadata. */
    public static void setShadeInfo(final BeautyMode mode, final SkuMetadata metadata) {
        setMetadata(mode, metadata);
    }

    /** Same as setMetadata. */
    public static void setSku(final BeautyMode mode, final SkuMetadata metadata) {
        setMetadata(mode, metadata);
    }

    /** Same as setMetadata. */
    public static void setSku(final BeautyMode mode, final SkuMetadata metadata, final ItemSubType subMode) {
        setMetadata(mode, metadata, subMode);
    }

    public static void setMetadata(final BeautyMode mode, final SkuMetadata metadata) {
        setMetadata(mode, metadata, ItemSubType.NONE);

    }

    /**
     * Creates the sub-type map when the mode has none and always stores it back. A null subMode is
     * rejected by EnumMap with a NullPointerException, and a stored null metadata reads back the
     * same as an absent one.
     */
    public static void setMetadata(final BeautyMode mode, final SkuMetadata metadata, final ItemSubType subMode) {
        Map<ItemSubType, SkuMetadata> map = getMetadataMap().get(mode);
        if (map == null) {
            map = new EnumMap<>(ItemSubType.class);
        }
        map.put(subMode, metadata);
        getMetadataMap().put(mode, map);
    }

    public static SkuMetadata getMetadata(final BeautyMode mode) {
        return getMetadata(mode, ItemSubType.NONE);

    }

    /**
     * Returns null when the mode has no sub-type map or the sub-type has no entry; it also
     * registers an empty map for the current instance through getMetadataMap.
     */
    public static SkuMetadata getMetadata(final BeautyMode mode, final ItemSubType subMode) {
        final Map<ItemSubType, SkuMetadata> map = getMetadataMap().get(mode);
        if (map == null) {
            return null;
        }
        final SkuMetadata metadata = map.get(subMode);
        return metadata;
    }
}

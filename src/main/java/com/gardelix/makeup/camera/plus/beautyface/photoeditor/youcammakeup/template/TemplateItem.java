/*
 * Adapts several unrelated makeup sources into one TemplateItemInfo view: a download-use template,
 * a SKU try-it URL, color-picker arguments, an editing SessionState and a live EffectManager. The
 * view exposes pattern, palette, color and SKU ids, the beauty mode and a display name. Static
 * factories choose the nested subclass, and every subclass extends BaseItem, which keeps the
 * source object and derives the item subtype and toString from the abstract getters. Face-contour
 * items carry an ItemSubType that decides whether the highlight or the contour half is read.
 * Display names are produced only when the current color names exactly match a name that
 * PanelDataCenter.queryItemNames lists for the palette.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template;

import android.app.Activity;
import android.text.TextUtils;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.SessionState;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.DownloadUseUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.EditDataHolder;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.EmptyChecker;
import com.pf.makeupcam.camera.EffectManager;
import com.pf.makeupcam.camera.EyeShadowSetting;
import com.pf.makeupcam.camera.FaceContourEffect;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.template.TemplateConsts;

import java.util.Collections;
import java.util.List;

public abstract class TemplateItem implements TemplateItemInfo {

    /**
     * Checks the activity's sources in a fixed order: a download-use template first, then a SKU
     * try-it URL, then color-picker arguments. The first non-null source wins, so an activity
     * carrying both a template and a try-it URL yields a DownloadUseItem. Returns null when none
     * of the three is present.
     */
    public static TemplateItem fromActivity(Activity act) {
        DownloadUseUtils.UseTemplate useTemplate = DownloadUseUtils.getUseTemplate(act);
        if (useTemplate != null) {
            return new DownloadUseItem(useTemplate);
        }

        final SkuTemplateUtils.SkuTryItUrl skuTryIt = SkuTemplateUtils.getSkuTryItUrl(act);
        if (skuTryIt != null) {
            return new SkuTryItItem(skuTryIt);
        }


        final ColorPickerUnit.ColorPickerArgs colorPickerArgs = ColorPickerUnit.parseArgs(act);
        if (colorPickerArgs != null) {
            return new ColorPickerItem(colorPickerArgs);
        }
        return null;
    }

    public static TemplateItem fromSkuTryIt(final SkuTemplateUtils.SkuTryItUrl temp) {
        return new SkuTryItItem(temp);
    }

    /**
     * Only FACE_CONTOUR keeps the subtype, through the three-argument SessionItem constructor.
     * Every other mode falls through to the two-argument overload, so the subtype is dropped and
     * the item's subType field stays NONE.
     */
    public static TemplateItem create(final SessionState temp, final BeautyMode mode, final ItemSubType subType) {
        if (mode == BeautyMode.FACE_CONTOUR) {
            return new SessionItem(temp, mode, subType);
        }

        return create(temp, mode);
    }

    public static TemplateItem create(final SessionState temp, final BeautyMode mode) {
        return new SessionItem(temp, mode);
    }

    /**
     * Unlike the session factory, the subtype is passed on for every mode, although LiveMakeupItem
     * reads it only on face-contour paths.
     */
    public static TemplateItem createLive(final EffectManager temp, final BeautyMode mode, final ItemSubType subType) {
        return new LiveMakeupItem(temp, mode, subType);
    }

    /**
     * True when a pattern id is set but no palette id is. For example, pattern "p1" with a null or
     * empty palette gives true, while pattern "p1" with palette "c1" gives false. An empty pattern
     * always gives false.
     */
    public boolean isPatternOnly() {
        return !TextUtils.isEmpty(getPatternId()) && TextUtils.isEmpty(getPaletteId());
    }

    /**
     * The private constructor means only the nested classes here can extend TemplateItem, so the
     * factories above are the only way to obtain one.
     */
    private TemplateItem() {}

    /** What the item was made from (a download, a try-it URL, color picker args, a session). */
    public Object getExtra() {
        return getSource();
    }

    public String getPatternGuid() {
        return getPatternId();
    }

    public String getSkuGuid() {
        return getSkuId();
    }

    /** The SKU guid of the item. */
    public String getGuid() {
        return getSkuId();
    }

    /** The look the item belongs to; empty for items that come from no look. */
    public String getLookGuid() {
        return "";
    }

    /**
     * Wraps a download-use template. Pattern, palette and beauty mode are read from it, but it
     * supplies no color id and no item name, and both of those getters return null.
     */
    private static class DownloadUseItem extends BaseItem<DownloadUseUtils.UseTemplate> {

        DownloadUseItem(final DownloadUseUtils.UseTemplate temp) {
            super(temp);
        }

        @Override
        public String getPatternId() {
            return target.getPatternId();
        }

        @Override
        public String getPaletteId() {
            return target.getPaletteId();
        }

        @Override
        public BeautyMode getBeautyMode() {
            return target.beautyMode;
        }

        @Override
        public String getColorId() {
            return null;
        }

        @Override
        public String getSkuId() {
            // This is a fixed literal rather than a lookup. BaseItem.getItemSubType passes it to
            // SkuManager2.findSkuById like any other SKU id.
            return "Perfect";
        }

        @Override
        public String getItemName() {
            return null;
        }

        @Override
        public String toString() {
            return "DownloadUse [" + super.toString() + "]";
        }
    }

    /**
     * Wraps a parsed try-it URL. The SKU guid and the id fields come straight from it, and the
     * beauty mode is converted from the URL's type field.
     */
    private static class SkuTryItItem extends BaseItem<SkuTemplateUtils.SkuTryItUrl> {
        SkuTryItItem(final SkuTemplateUtils.SkuTryItUrl temp) {
            super(temp);
        }

        @Override
        public String getPatternId() {
            return target.getPatternId();
        }

        @Override
        public String getPaletteId() {
            return target.getPaletteId();
        }

        @Override
        public String getColorId() {
            return target.getColorId();
        }

        @Override
        public String getSkuId() {
            return target.skuGuid;
        }

        @Override
        public BeautyMode getBeautyMode() {
            return SkuTemplateUtils.toBeautyMode(target.type);
        }

        @Override
        public String getItemName() {
            // Returns null both when the name list is null and when it is empty, so callers never
            // receive an empty string from an absent list.
            if(CollectionUtils.isEmpty(target.getItemNames())) {
                return null;
            }

            // Trims each name and joins them with ", ". For example, [" Rose", "Gold "] becomes
            // "Rose, Gold". No separator is added while the accumulated name is still empty, so
            // ["", "Gold"] gives "Gold".
            String name = "";
            for(String s : target.getItemNames()) {
                name += TextUtils.isEmpty(name) ? s.trim() : ", "+s.trim();
            }

            return name;
        }

        @Override
        public String toString() {
            return "SkuTryIt [" + super.toString() + "]";
        }
    }

    /**
     * Every field is delegated to the picker arguments. This is the only subclass that reports
     * itself as a color-picker item.
     */
    private static class ColorPickerItem extends BaseItem<ColorPickerUnit.ColorPickerArgs> {
        ColorPickerItem(final ColorPickerUnit.ColorPickerArgs temp) {
            super(temp);
        }

        @Override
        public String getPatternId() {
            return target.getPatternId();
        }

        @Override
        public String getPaletteId() {
            return target.getPaletteId();
        }

        @Override
        public String getColorId() {
            return target.getColorId();
        }

        @Override
        public String getSkuId() {
            return target.getSkuId();
        }

        @Override
        public BeautyMode getBeautyMode() {
            return target.getBeautyMode();
        }

        @Override
        public String toString() {
            return "ColorPickerItem [" + super.toString() + "]";
        }

        @Override
        public String getItemName() {
            return target.getItemName();
        }

        @Override
        public boolean isColorPickerItem() {
            return true;
        }
    }

    /**
     * Reads makeup state from the session's DataEditCenter. The editor for the mode, or the
     * highlight or contour item for face contour, is fetched once in the constructor and held in
     * generalColor. Later getters read through that same object.
     */
    private static class SessionItem extends BaseItem<SessionState> {
        /**
         * Stays NONE unless the three-argument constructor sets it. The face-contour name lookup
         * then falls back to the contour half.
         */
        ItemSubType subType = ItemSubType.NONE;

        @Override
        public String getLookGuid() {
            // Returns an empty string, never null, when there is no edit center or the center has
            // no look guid.
            return editCenter != null && editCenter.getLookGuid() != null ? editCenter.getLookGuid() : "";
        }

        final BeautyMode mode;
        /**
         * When this is null, the id getters return null, the SKU getter returns "NO_SKU_ID" and
         * the mode becomes UNDEFINED.
         */
        final DataEditCenter.DataEditor generalColor;
        final DataEditCenter editCenter;

        /**
         * temp must be non-null, and its data edit center must be non-null, because getEditor is
         * called on that center directly.
         */
        SessionItem(final SessionState temp, final BeautyMode mode) {
            super(temp);
            this.mode = mode;
            this.editCenter = temp.getDataEditCenter();
            this.generalColor = temp.getDataEditCenter().getEditor(mode);
        }

        SessionItem(final SessionState temp, final BeautyMode mode, final ItemSubType subType) {
            super(temp);
            this.mode = mode;
            this.editCenter = temp.getDataEditCenter();
            // HIGHLIGHT selects the highlight item. Any other subtype, including CONTOUR and NONE,
            // selects the contour item.
            this.generalColor = subType == ItemSubType.HIGHLIGHT ? temp.getDataEditCenter().getHighlightItem() : temp.getDataEditCenter().getContourItem();

            this.subType = subType;
        }

        @Override
        public String getPatternId() {
            return null != generalColor ? generalColor.getPatternId() : null;
        }

        @Override
        public String getPaletteId() {
            return null != generalColor ? generalColor.getPaletteId() : null;
        }

        @Override
        public String getColorId() {
            return null != generalColor ? generalColor.getColorId() : null;
        }

        @Override
        public String getSkuId() {
            // Falls back to the literal "NO_SKU_ID" when there is no editor or the editor has no
            // SKU metadata.
            return null != generalColor && null != generalColor.getSkuMetadata() ? generalColor.getSkuMetadata().getSkuGuid() : "NO_SKU_ID";
        }

        @Override
        public BeautyMode getBeautyMode() {
            // A session with no editor for the mode reports UNDEFINED rather than the requested
            // mode.
            return null != generalColor ? mode : BeautyMode.UNDEFINED;
        }

        /**
         * Both halves must exist and both must have a non-empty palette id before the
         * double-pattern lookup is attempted. This guard keeps getPaletteId from being called on a
         * missing item.
         */
        private boolean hasBothColors() {
            return editCenter.getHighlightItem() != null
                    && editCenter.getContourItem() != null
                    && !TextUtils.isEmpty(editCenter.getHighlightItem().getPaletteId())
                    && !TextUtils.isEmpty(editCenter.getContourItem().getPaletteId());
        }

        /**
         * Only EYE_SHADOW, HAIR_DYE and FACE_CONTOUR can produce a name, and every other mode
         * returns null. In every case the name comes from the palette's catalog list and is never
         * built freely.
         */
        @Override
        public String getItemName() {
            String name = null;
            switch (mode) {

                case EYE_SHADOW: {
                    if (null == editCenter) {
                        return null;
                    }
                    DataEditCenter.EyeShadowItem eyeshadowItem = editCenter.getEyeShadowItem();
                    if (null != eyeshadowItem && !eyeshadowItem.isEmpty()) {
                        // Joins the shade color names in entry order. Shades "Rose" and "Gold"
                        // give "Rose, Gold", which then has to equal one catalog name exactly,
                        // including its order and separator.
                        String current = Joiner.on(", ").join(Lists.transform(eyeshadowItem.getEntries(), new Function<DataEditCenter.EyeShadowItem.ShadeEntry, String>() {
                            @Override
                            public String apply(DataEditCenter.EyeShadowItem.ShadeEntry input) {
                                return input.getColorName();
                            }
                        }));

                        List<String> colors = PanelDataCenter.queryItemNames(eyeshadowItem.getPaletteId(), (List<Integer>) null);

                        // Each catalog name is compared in turn, and a matching name is stored. If
                        // nothing matches, name stays null.
                        for (String fullName : colors) {
                            if (current.equals(fullName)) {
                                name = fullName;
                            }
                        }
                    }
                    break;
                }

                case HAIR_DYE: {
                    if (null == editCenter) {
                        return null;
                    }

                    DataEditCenter.DataEditor hairItem = editCenter.getHairDyeItem();

                    // This path requires exactly two colors. It then takes the first catalog name
                    // for the palette without comparing it to the current colors.
                    if (hairItem != null && !hairItem.isEmpty() && !CollectionUtils.isEmpty(hairItem.getColors()) && hairItem.getColors().size() == 2 ) {

                        List<String> colorList = PanelDataCenter.queryItemNames(hairItem.getPaletteId(), null);

                        if (!CollectionUtils.isEmpty(colorList)) {
                            name = colorList.get(0);
                        }
                    }
                    break;
                }

                case FACE_CONTOUR: {

                    if (null == editCenter) {
                        return null;
                    }

                    if (hasBothColors()) {
                        String highPalette = editCenter.getHighlightItem().getPaletteId();
                        String lowPalette = editCenter.getContourItem().getPaletteId();

                        if (!TextUtils.isEmpty(highPalette) && !TextUtils.isEmpty(lowPalette)) {
                            // When both halves share one palette, they are treated as a single
                            // double pattern. That pattern is looked up under the combined CONTOUR
                            // and HIGHLIGHT position, and the highlight must carry at least two
                            // colors.
                            if (highPalette.equals(lowPalette)) { // doublePattern
                                if (editCenter.getHighlightItem().getColors().size() >= 2) {
                                    List<String> colorList = PanelDataCenter.queryItemNames(highPalette, Collections.singletonList(TemplateConsts.PatternPosition.combine(
                                            TemplateConsts.PatternPosition.CONTOUR, TemplateConsts.PatternPosition.HIGHLIGHT)));

                                    if (!CollectionUtils.isEmpty(colorList)) {
                                        // Builds the name as highlight first, then contour. For
                                        // example, "Light" and "Deep" give "Light, Deep", and that
                                        // exact string must be in the list.
                                        String colorName = editCenter.getHighlightItem().getColorName() + ", " + editCenter.getContourItem().getColorName();
                                        if (colorList.contains(colorName)) {
                                            name = colorName;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // 双色无name，尝试单色
                    if (TextUtils.isEmpty(name)) {
                        // The half is chosen the same way as in the constructor: HIGHLIGHT reads
                        // the highlight item, and anything else reads the contour item. The
                        // queried position matches the half that was chosen.
                        DataEditCenter.PatternItem patternItem = subType == ItemSubType.HIGHLIGHT ? editCenter.getHighlightItem() : editCenter.getContourItem();
                        if (patternItem != null && patternItem.getColors().size() >= 2) {
                            TemplateConsts.PatternPosition position = subType == ItemSubType.HIGHLIGHT ? TemplateConsts.PatternPosition.HIGHLIGHT : TemplateConsts.PatternPosition.CONTOUR;
                            List<String> colorList = PanelDataCenter.queryItemNames(patternItem.getPaletteId(), Collections.singletonList(position.getValue()));

                            if (!CollectionUtils.isEmpty(colorList)) {
                                // String.valueOf turns a null color name into the text "null"
                                // instead of throwing.
                                if (colorList.contains(String.valueOf(patternItem.getColorName()))) {
                                    name = String.valueOf(patternItem.getColorName());
                                }
                            }
                        }
                    }

                    break;
                }

                default:
                    break;
            }
            return name;
        }

        @Override
        public String toString() {
            return "Session [mMode=" + mode + ", mGeneralColor=" + generalColor + ", super={" + super.toString() + "}]";
        }
    }

    /**
     * Reads the live camera effect for its mode on every call instead of keeping a copy. When the
     * manager reports the mode as not applied, the id getters return null and the SKU getter
     * returns "NO_SKU_ID".
     */
    private static class LiveMakeupItem extends BaseItem<EffectManager> {
        final BeautyMode mode;
        ItemSubType subType = ItemSubType.NONE;

        LiveMakeupItem(final EffectManager temp, final BeautyMode mode, final ItemSubType subType) {
            super(temp);
            this.mode = mode;
            this.subType = subType;
        }

        @Override
        public String getPatternId() {
            if (!isAvailable()) {
                return null;
            } else if (mode == BeautyMode.FACE_CONTOUR) {
                // A face-contour effect has two halves, and pickPatternName reduces them to one
                // pattern id. This is why the interface warns that the result may be null.
                return pickPatternName(getSource().getEffect(mode));
            } else {
                return getSource().getPatternGuid(mode);
            }
        }

        /**
         * Rules: if both pattern guids are non-empty and equal, that guid is returned. If both are
         * non-empty but differ, or if one is missing, the half named by subType is returned when
         * it is non-empty. Example: highlight "A", contour "B" with subType CONTOUR gives "B", and
         * the same inputs with NONE give null.
         */
        private String pickPatternName(Object asset) {
            FaceContourEffect asset_ = (FaceContourEffect) asset;
            String name = null;
            if (asset_ != null) {
                String highPatternId = null;
                String contourPatternId = null;
                if (asset_.getHighlight() != null) {
                    highPatternId = asset_.getHighlight().getPatternGuid();
                }
                if (asset_.getContour() != null) {
                    contourPatternId = asset_.getContour().getPatternGuid();
                }

                if (!EmptyChecker.isEmpty(highPatternId) && !TextUtils.isEmpty(contourPatternId)) { // double color
                    if (highPatternId.equals(contourPatternId)) {
                        name = highPatternId;
                    } else if (ItemSubType.HIGHLIGHT == subType && !TextUtils.isEmpty(highPatternId)) {
                        name = highPatternId;
                    } else if (ItemSubType.CONTOUR == subType && !TextUtils.isEmpty(contourPatternId)) {
                        name = contourPatternId;
                    }
                } else {
                    if (ItemSubType.HIGHLIGHT == subType && !TextUtils.isEmpty(highPatternId)) {
                        name = highPatternId;
                    } else if (ItemSubType.CONTOUR == subType && !TextUtils.isEmpty(contourPatternId)) {
                        name = contourPatternId;
                    }
                }
            }

            return name;
        }

        /**
         * Applies the same selection rules as pickPatternName, but to palette guids. Equal
         * palettes give the shared id, and otherwise the subtype picks a half or the result is
         * null.
         */
        private String pickPaletteName(Object asset) {
            FaceContourEffect asset_ = (FaceContourEffect) asset;
            String name = null;
            if (asset_ != null) {
                String highPaletteId = null;
                String contourPaletteId = null;
                if (asset_.getHighlight() != null) {
                    highPaletteId = asset_.getHighlight().getPaletteGuid();
                }
                if (asset_.getContour() != null) {
                    contourPaletteId = asset_.getContour().getPaletteGuid();
                }

                if (!EmptyChecker.isEmpty(highPaletteId) && !TextUtils.isEmpty(contourPaletteId)) { // double color
                    if (highPaletteId.equals(contourPaletteId)) {
                        name = highPaletteId;
                    } else if (ItemSubType.HIGHLIGHT == subType && !TextUtils.isEmpty(highPaletteId)) {
                        name = highPaletteId;
                    } else if (ItemSubType.CONTOUR == subType && !TextUtils.isEmpty(contourPaletteId)) {
                        name = contourPaletteId;
                    }
                } else {
                    if (ItemSubType.HIGHLIGHT == subType && !TextUtils.isEmpty(highPaletteId)) {
                        name = highPaletteId;
                    } else if (ItemSubType.CONTOUR == subType && !TextUtils.isEmpty(contourPaletteId)) {
                        name = contourPaletteId;
                    }
                }
            }

            return name;
        }

        @Override
        public String getPaletteId() {
            if (!isAvailable()) {
                return null;
            } else if (mode == BeautyMode.FACE_CONTOUR) {
                return pickPaletteName(getSource().getEffect(mode));
            } else {
                return getSource().getPaletteGuid(mode);
            }
        }

        @Override
        public String getColorId() {
            // The color id is not split by contour half. It is taken for the whole mode, and is
            // null when the mode is not applied.
            return !isAvailable() ? null : getSource().getColorId(mode);
        }

        @Override
        public String getSkuId() {
            // Face-contour metadata is keyed by both mode and subtype, because each half can carry
            // a different SKU. Other modes are keyed by mode alone. The lookup happens even when
            // the mode is not applied.
            SkuMetadata skuMetadata = mode == BeautyMode.FACE_CONTOUR
                    ? EditDataHolder.getMetadata(mode, subType)
                    : EditDataHolder.getMetadata(mode);
            // Reports "NO_SKU_ID" when the effect is not applied, even if metadata exists, and
            // also when no metadata is found.
            return !isAvailable() || null == skuMetadata ? "NO_SKU_ID" : skuMetadata.getSkuGuid();
        }

        @Override
        public BeautyMode getBeautyMode() {
            return mode;
        }

        /**
         * Unlike the id getters, this does not check isAvailable. It reads whatever effect the
         * manager returns and gives a name only when that effect's colors match a catalog entry.
         */
        @Override
        public String getItemName() {
            String name = null;

            switch (mode) {
                case FACE_CONTOUR: {
                    FaceContourEffect asset = (FaceContourEffect) getSource().getEffect(mode);

                    if (asset != null) {
                        if (asset.getHighlight() != null && asset.getContour() != null) {
                            // Despite the local names, these hold palette guids. The
                            // double-pattern lookup is keyed by palette, as it is in SessionItem.
                            String highPatternId = asset.getHighlight().getPaletteGuid();
                            String contourPatternId = asset.getContour().getPaletteGuid();

                            if (!TextUtils.isEmpty(highPatternId) && !TextUtils.isEmpty(contourPatternId)) {
                                if (highPatternId.equals(contourPatternId)) { // doublePattern
                                    // Same rule as the session path: shared palettes with at least
                                    // two highlight colors are looked up under the combined
                                    // position, and the name is formed highlight first, then
                                    // contour.
                                    if (asset.getHighlight().getColors().size() >= 2) {
                                        List<String> colorList = PanelDataCenter.queryItemNames(highPatternId, Collections.singletonList(TemplateConsts.PatternPosition.combine(
                                                TemplateConsts.PatternPosition.CONTOUR, TemplateConsts.PatternPosition.HIGHLIGHT)));

                                        if (!CollectionUtils.isEmpty(colorList)) {
                                            String colorName = asset.getHighlight().getColorName() + ", " + asset.getContour().getColorName();
                                            if (colorList.contains(colorName)) {
                                                name = colorName;
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // 双色无name，尝试单色
                        if(TextUtils.isEmpty(name)) {
                            // HIGHLIGHT reads the highlight spec, and any other subtype reads the
                            // contour spec. A missing spec leaves name null.
                            FaceContourEffect.Spec b = subType == ItemSubType.HIGHLIGHT
                                    ? asset.getHighlight()
                                    : asset.getContour();

                            if(b != null) {
                                if(b.getColors().size() >= 2) {
                                    TemplateConsts.PatternPosition position = subType == ItemSubType.HIGHLIGHT ? TemplateConsts.PatternPosition.HIGHLIGHT : TemplateConsts.PatternPosition.CONTOUR;
                                    List<String> colorList = PanelDataCenter.queryItemNames(b.getPaletteId(), Collections.singletonList(position.getValue()));

                                    if (!CollectionUtils.isEmpty(colorList)) {
                                        String singleName = String.valueOf(b.getColorName());
                                        if (colorList.contains(singleName)) {
                                            name = singleName;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
                }

                case EYE_SHADOW: {
                    // Joins the shade color names with ", ". The first shade's palette is used for
                    // the catalog query, so a list of shades is assumed to share one palette.
                    EyeShadowSetting asset = (EyeShadowSetting) getSource().getEffect(mode);

                    if (asset != null) {
                        List<EyeShadowSetting.Shade> list = asset.getShades();
                        if (!CollectionUtils.isEmpty(list)) {
                            String current = Joiner.on(", ").join(Lists.transform(list, new Function<EyeShadowSetting.Shade, String>() {
                                @Override
                                public String apply(EyeShadowSetting.Shade input) {
                                    return input.getColorName();
                                }
                            }));

                            List<String> colorList = PanelDataCenter.queryItemNames(list.get(0).getPaletteGuid(), (List<Integer>) null);
                            // An exact string match against each catalog entry is required.
                            // Otherwise name stays null.
                            for(String cl : colorList) {
                                if(current.equals(cl)) {
                                    name = cl;
                                }
                            }
                        }
                    }
                    break;
                }
                default: {
                    break;
                }
            }
            return name;
        }

        @Override
        public String toString() {
            return "LiveSetting [mMode=" + mode + ", super={" + super.toString() + "}]";
        }

        /**
         * Gates every id getter and getSkuId. The answer comes from the effect manager each time,
         * so it can change between calls.
         */
        private boolean isAvailable() {
            return getSource().isApplied(mode);
        }
    }

    /**
     * Holds the wrapped source, which cannot be reassigned after construction. It also supplies
     * shared behavior built only on the abstract getters.
     */
    private abstract static class BaseItem<T> extends TemplateItem {
        final T target;

        BaseItem(final T temp) {
            this.target = temp;
        }

        @Override
        public T getSource() {
            return this.target;
        }

        @Override
        public ItemSubType getItemSubType() {
            // Looks the current SKU id up in SkuManager2, passing whether SkuUnit white-lists it.
            // The metadata's subtype name is then mapped within the item's beauty mode. For
            // DownloadUseItem this uses the fixed SKU literal, and for session or live items it
            // may use "NO_SKU_ID".
            SkuMetadata skuMetadata = SkuManager2.getInstance().findSkuById(getSkuId(), SkuUnit.isWhiteListed(getSkuId()));
            return ItemSubType.fromName(getBeautyMode(), skuMetadata.getSubType());
        }


        @Override
        public String toString() {
            // Calls every getter, including getItemSubType, so printing an item also performs a
            // SKU lookup and a live effect query.
            return "PatternId=" + getPatternId()
                    + ", PaletteId=" + getPaletteId()
                    + ", SkuId=" + getSkuId()
                    + ", BeautyMode=" + getBeautyMode()
                    + ", ItemSubType=" + getItemSubType();
        }

        /**
         * Defaults to false. ColorPickerItem is the only class here that overrides it.
         */
        @Override
        public boolean isColorPickerItem() {
            return false;
        }
    }
}

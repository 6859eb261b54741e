/*
 * Builds the item lists for one beauty-tool panel from a beauty mode, a palette and a SKU, and
 * then answers which pattern GUIDs the panel should show. All lists are filled once, when the
 * object is constructed through create; the constructor calls initItems, which takes one of two
 * paths. Built-in or default SKUs take the palette/preset path, and every other SKU goes through
 * initItemsBySku. Both paths may call refreshDeletableItems for downloaded patterns. The three
 * lists are special, default and deletable. getVisibleGuids joins them in that order and, for
 * non-built-in SKUs, removes hidden, excluded and (in consultation mode) off-SKU GUIDs.
 * mCustomized records whether a specific palette shaped the lists.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.a;

import android.text.TextUtils;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.YmkDatabase;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.YmkDatabaseQuery;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.SkuTemplateUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.MakeupItemCatalog;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap.IAPHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap.IAPInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap.IAPStore;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

@Deprecated
public final class BeautyToolPanelItemAdapter {
    private final BeautyMode mBeautyMode;
    private final String mPaletteGUID;
    private final SkuMetadata mSku;
    private final String mPaletteName;
    /**
     * Extra IDs passed through to the palette-name pattern lookup in initItemsBySku; they are not
     * read anywhere else.
     */
    private final List<Integer> mExtraIds;
    /**
     * Filled only for EYE_BROW on the built-in/default SKU path, from the fixed special-eyebrow
     * GUID list; it is shown first in getVisibleGuids.
     */
    private final List<PanelItem> mSpecialItems = new ArrayList<>();
    private final List<PanelItem> mDefaultItems = new ArrayList<>();
    /**
     * Downloaded (and, for purchasers without a palette, collection and premium) patterns that are
     * not built in for the mode; it is rebuilt from scratch by refreshDeletableItems.
     */
    private final List<PanelItem> mDeletableItems = new ArrayList<>();
    /**
     * Set to true whenever a non-original palette, an eye-shadow palette, or a SKU palette other
     * than NULL_PALETTE drove the lists; it is never reset to false.
     */
    private boolean mCustomized;

    private BeautyToolPanelItemAdapter(final BeautyMode beautyMode,
                                       final String paletteGUID,
                                       final SkuMetadata sku,
                                       String paletteName,
                                       final List<Integer> extraIds) {
        mBeautyMode = beautyMode;
        mPaletteGUID = paletteGUID;
        mSku = sku;
        mPaletteName = paletteName;
        mExtraIds = extraIds;
        Log.debug("BeautyToolPanelItemAdapter", "[BeautyToolPanelItemAdapter] mBeautyMode={" + mBeautyMode + "}"
                + ", mPaletteGUID='" + mPaletteGUID + "', mSku={" + mSku + "}");

        // Any failure inside initItems is logged and swallowed, so the object is still built. Its
        // lists keep whatever was added before the failure; for example, the
        // Objects.requireNonNull calls in the wig branch can throw here.
        try {
            initItems();
        } catch (Throwable throwable) {
            Log.error("BeautyToolPanelItemAdapter", throwable.getMessage(), throwable);
        }
        Log.debug("BeautyToolPanelItemAdapter", "[BeautyToolPanelItemAdapter] mSpecialItems={" + mSpecialItems + "}");
        Log.debug("BeautyToolPanelItemAdapter", "[BeautyToolPanelItemAdapter] mDefaultItems={" + mDefaultItems + "}");
        Log.debug("BeautyToolPanelItemAdapter", "[BeautyToolPanelItemAdapter] mDeletableItems={" + mDeletableItems + "}");
    }

    @Deprecated
    public static BeautyToolPanelItemAdapter create(final BeautyMode beautyMode,
                                                    final SkuUnit.Palette palette,
                                                    final SkuMetadata sku,
                                                    final List<Integer> extraIds) {
        // A null palette becomes a null GUID and an empty name. The empty name makes the
        // eye-shadow path in refreshDeletableItems look patterns up by palette GUID rather than by
        // name.
        return new BeautyToolPanelItemAdapter(beautyMode,
                null != palette ? palette.getPaletteGuid() : null,
                sku,
                null != palette ? palette.getPaletteName() : "",
                extraIds);
    }

    /**
     * Lists GUIDs in display order: special items, then deletable, then default. For example, with
     * special [s], deletable [d] and default [a, b], the result before filtering is [s, d, a, b].
     */
    public List<String> getVisibleGuids(final boolean unlockedOnly) {
        final List<PanelItem> deletableItems = mDeletableItems;
        final List<PanelItem> defaultItems = mDefaultItems;
        final List<PanelItem> displayItems = new ArrayList<>();
        displayItems.addAll(mSpecialItems);
        displayItems.addAll(deletableItems);
        displayItems.addAll(defaultItems);

        final List<String> result = new ArrayList<>();
        for (final PanelItem item : displayItems) {
            // With unlockedOnly set, locked items are left out.
            if (!unlockedOnly || !item.locked) {
                result.add(item.guid);
            }
        }

        // Built-in and default SKUs skip the availability, exclusion and consultation filters, so
        // only the lock filter above applies to them.
        if(SkuHelper.isBuiltinSku(mSku) || SkuHelper.isDefaultSku(mSku)) {
            return result;
        }

        // Two filters are applied in turn. For example, [a, b, c] with b hidden for this SKU type
        // becomes [a, c], and if exclusion is enabled and c is excluded, the result is [a].
        final List<String> finalResult = filterExcluded(Lists.newArrayList(Collections2.filter(result, new Predicate<String>() {
            @Override
            public boolean apply(String guid) {
                return isAvailable(guid);
            }
        })));
        // Consultation mode further keeps only GUIDs that belong to this SKU. With SKU items [a,
        // x], the list [a, c] becomes [a]; an empty SKU item list leaves the result unchanged.
        if(!QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled()) {
            return finalResult;
        }

        List<String> skuItems = SkuHelper.getInstance().getItemGuids(mSku.getGuid());
        if(CollectionUtils.isEmpty((Collection<?>)skuItems)) {
            return finalResult;
        }
        final List<String> refinedResult = Lists.newArrayList(Collections2.filter(finalResult, new Predicate<String>() {
            @Override
            public boolean apply(String guid) {
                return isInSkuList(guid);
            }
        }));
        return refinedResult;
    }

    private boolean isAvailable(String guid) {
        // An item counts as available unless SkuHelper marks it hidden for this SKU's type.
        return !SkuHelper.getInstance().isItemHidden(mSku.getType(), guid);
    }

    private boolean isInSkuList(String guid) {
        final String skuId = mSku.getGuid();
        // The SKU's item list is fetched again for every GUID tested. getVisibleGuids calls this
        // only after confirming that the same list is non-empty.
        final List<String> skuItems = SkuHelper.getInstance().getItemGuids(skuId);
        return skuItems.contains(guid);
    }

    /**
     * Returns every default item's GUID, with no lock, hidden, exclusion or SKU filtering applied.
     */
    public List<String> getDefaultGuids() {
        final List<String> result = new ArrayList<>();
        for (final PanelItem item : mDefaultItems) {
            result.add(item.guid);
        }
        return result;
    }

    private List<String> filterExcluded(List<String> guids) {
        // When exclusion is off, the same list object is returned unchanged.
        if (!IAPHelper.isExclusionEnabled()) {
            return guids;
        }
        return Lists.newArrayList(Collections2.filter(guids, new Predicate<String>() {
            @Override
            public boolean apply(String guid) {
                return isNotExcluded(guid);
            }
        }));
    }

    private static boolean isNotExcluded(String guid) {
        return !IAPStore.Cache.getInstance().excludedGuids.contains(guid);
    }

    private void refreshDeletableItems(final BeautyMode beautyMode, final String paletteGUID) {
        // Clearing first keeps repeated calls from stacking duplicates; initItems and
        // initItemsBySku can each reach this method.
        mDeletableItems.clear();
        final List<String> patternGUIDs;
        // Eye shadow with a palette uses that palette's downloaded patterns and drops any GUID
        // already in mDefaultItems. For this reason, callers must fill the default items before
        // calling this method.
        if (null != paletteGUID && beautyMode == BeautyMode.EYE_SHADOW) {
            Log.debug("BeautyToolPanelItemAdapter", "[refreshDeletableItems] EYE_SHADOW");
            mCustomized = true;
            // A non-empty palette name selects the lookup by name, with no extra IDs; otherwise
            // the lookup goes by palette GUID alone.
            final List<String> guids = (false == TextUtils.isEmpty(mPaletteName)) ?
                    PanelDataCenter.getPatternGuidsByPaletteName(mPaletteGUID, mPaletteName, Collections.emptyList(), YMKPrimitiveData.SourceType.DOWNLOAD) :
                    PanelDataCenter.getPatternGuidsByPalette(paletteGUID, YMKPrimitiveData.SourceType.DOWNLOAD);
            patternGUIDs = new ArrayList<>();
            for (String pid : guids) {
                boolean isInDefaultItems = false;
                for (final PanelItem item : mDefaultItems) {
                    if (pid.equals(item.guid)) {
                        isInDefaultItems = true;
                        break;
                    }
                }
                if (!isInDefaultItems) {
                    patternGUIDs.add(pid);
                }
            }
        } else {
            Log.debug("BeautyToolPanelItemAdapter", "[refreshDeletableItems] not EYE_SHADOW");
            patternGUIDs = PanelDataCenter.getPatternGuids(beautyMode, YMKPrimitiveData.SourceType.DOWNLOAD);
        }

        // Outside eye shadow, the downloaded GUIDs are reversed in place, so the last GUID
        // returned by the lookup is listed first.
        if (beautyMode != BeautyMode.EYE_SHADOW) {
            Collections.reverse(patternGUIDs);
        }
        // Purchasers with no palette GUID also get collection and premium patterns. These are
        // appended after the reversal, so they keep their lookup order and always follow the
        // downloads.
        if(IAPInfo.getInstance().isPurchased() && TextUtils.isEmpty(mPaletteGUID)) {
            patternGUIDs.addAll(PanelDataCenter.getPatternGuids(beautyMode, YMKPrimitiveData.SourceType.MAKEUP_COLLECTION));
            patternGUIDs.addAll(PanelDataCenter.getPatternGuids(beautyMode, YMKPrimitiveData.SourceType.MAKEUP_PREMIUM));
        }

        Log.debug("BeautyToolPanelItemAdapter", "[refreshDeletableItems] patternGUIDs={" + patternGUIDs + "}");

        // GUIDs that do not resolve to a pattern, or that MakeupItemCatalog knows as built-in for
        // this mode, are skipped. The non-eye-shadow path removes no duplicates here.
        for (final String patternGUID : patternGUIDs) {
            final YMKPrimitiveData.PatternPrimitive pattern = PanelDataCenter.getPattern(patternGUID);
            if(null != pattern) {
                if(MakeupItemCatalog.findBuiltinPattern(patternGUID, beautyMode) == null) {
                    mDeletableItems.add(new PanelItem(pattern));
                }
            }
        }
        Log.debug("BeautyToolPanelItemAdapter", "[refreshDeletableItems] mDeletableItems={" + mDeletableItems + "}");
    }

    public boolean isCustomized() {
        return mCustomized;
    }

    private void initItems() {
        // Built-in and default SKUs build their lists from the palette preset and local pattern
        // data; all other SKUs build them from SKU data.
        if (SkuHelper.isBuiltinSku(mSku) || SkuHelper.isDefaultSku(mSku)) {
            Log.debug("BeautyToolPanelItemAdapter", "[initItems] isBuiltin");
            final boolean isOriginal = YMKPrimitiveData.PalettePreset.ORIGINAL.getGuid().equals(mPaletteGUID);
            final List<String> patternGUIDs;
            // The ORIGINAL preset palette uses the mode's stock patterns. For eye lines and
            // lashes, the extra patterns come first and the DEFAULT-source patterns follow.
            if (isOriginal) {
                Log.debug("BeautyToolPanelItemAdapter", "[initItems] isOriginal");

                final boolean isEyeLines = mBeautyMode == BeautyMode.EYE_LINES || mBeautyMode == BeautyMode.EYE_LASHES;
                if (isEyeLines) {
                    patternGUIDs = PanelDataCenter.getExtraPatternGuids(mBeautyMode);
                } else {
                    patternGUIDs = new ArrayList<>();
                }
                Log.debug("BeautyToolPanelItemAdapter", "[initItems] isEyeLines::" + "patternGUIDs={" + patternGUIDs + "}");

                patternGUIDs.addAll(PanelDataCenter.getPatternGuids(mBeautyMode, YMKPrimitiveData.SourceType.DEFAULT));
                Log.debug("BeautyToolPanelItemAdapter", "[initItems] getPatternIds::" + "patternGUIDs={" + patternGUIDs + "}");

                // For eye contact, the currently edited pattern is appended when the editor state
                // holds an eye contact whose palette has a non-empty color value. This lets the
                // current selection appear among the defaults.
                if (mBeautyMode == BeautyMode.EYE_CONTACT && StatusManager.getInstance().getDataEditorState() != null && StatusManager.getInstance().getDataEditorState().getEyeContact() != null &&
                        PanelDataCenter.getPalette(StatusManager.getInstance().getDataEditorState().getEyeContact().getPaletteGuid(), true ).getColorValue() != null &&
                        !"".equals(PanelDataCenter.getPalette(StatusManager.getInstance().getDataEditorState().getEyeContact().getPaletteGuid(), true ).getColorValue())) {
                    patternGUIDs.add(StatusManager.getInstance().getDataEditorState().getEyeContact().getPatternGuid());
                    Log.debug("BeautyToolPanelItemAdapter", "[initItems] isEyeColor::" + "patternGUIDs={" + patternGUIDs + "}");
                } else if (mBeautyMode == BeautyMode.WIG && StatusManager.getInstance().getDataEditorState() != null && StatusManager.getInstance().getDataEditorState().getWig() != null && StatusManager.getInstance().getDataEditorState().getWig().getPaletteGuid() != null &&
                        PanelDataCenter.getPalette(StatusManager.getInstance().getDataEditorState().getWig().getPaletteGuid(), true ).getColorValue() != null &&
                        !PanelDataCenter.getPalette(StatusManager.getInstance().getDataEditorState().getWig().getPaletteGuid(), true ).getColorValue().isEmpty() &&
                        (Objects.requireNonNull(PanelDataCenter.getPattern(StatusManager.getInstance().getDataEditorState().getWig().getPatternGuid())).getSkuGuid() == null || Objects.requireNonNull(PanelDataCenter.getPattern(StatusManager.getInstance().getDataEditorState().getWig().getPatternGuid())).getSkuGuid().isEmpty())) {
                    patternGUIDs.add(StatusManager.getInstance().getDataEditorState().getWig().getPatternGuid());
                    Log.debug("BeautyToolPanelItemAdapter", "[initItems] isWig::" + "patternGUIDs={" + patternGUIDs + "}");
                }
            } else {
                Log.debug("BeautyToolPanelItemAdapter", "[initItems] !isOriginal");
                mCustomized = true;
                if (mBeautyMode == BeautyMode.LIP_STICK) {
                    // Lipstick with a non-original palette starts with no default items here, so
                    // the empty-defaults fallback at the end of initItems fills them.
                    patternGUIDs = Collections.emptyList();
                } else {
                    // Other modes take the palette's CUSTOM-source GUIDs first, then append
                    // DEFAULT-source GUIDs not already present. For example, custom [a, b] plus
                    // default [b, c] gives [a, b, c].
                    patternGUIDs = YmkDatabaseQuery.LipstickDao.queryGuids(YmkDatabase.readableDatabase(), mPaletteGUID, YMKPrimitiveData.SourceType.CUSTOM);
                    Log.debug("BeautyToolPanelItemAdapter", "[initItems] getPatternIds::" + "patternGUIDs={" + patternGUIDs + "}");

                    final YMKPrimitiveData.SourceType[] target = {YMKPrimitiveData.SourceType.DEFAULT};
                    for (final YMKPrimitiveData.SourceType sourcetype : target) {
                        final List<String> guids = YmkDatabaseQuery.LipstickDao.queryGuids(YmkDatabase.readableDatabase(), mPaletteGUID, sourcetype);
                        Log.debug("BeautyToolPanelItemAdapter", "[initItems] sourceType=" + sourcetype + ", Guids={" + guids + "}");
                        for (final String guid : guids) {
                            if(!patternGUIDs.contains(guid)) {
                                patternGUIDs.add(guid);
                            }
                        }
                        Log.debug("BeautyToolPanelItemAdapter", "[initItems] sourceType=" + sourcetype + ", patternGUIDs={" + patternGUIDs + "}");
                    }
                }
            }

            // GUIDs that do not resolve to a pattern are skipped, so mDefaultItems can be shorter
            // than patternGUIDs.
            for (int i = 0; i < patternGUIDs.size(); i++) {
                final YMKPrimitiveData.PatternPrimitive pattern = PanelDataCenter.getPattern(patternGUIDs.get(i));
                if(null != pattern) {
                    mDefaultItems.add(new PanelItem(pattern));
                }
            }
            Log.debug("BeautyToolPanelItemAdapter", "[initItems] mDefaultItems={" + mDefaultItems + "}");

            switch (mBeautyMode) {
                case EYE_BROW:
                    for (final String guid : TemplateConsts.SPECIAL_EYEBROW_GUIDS) {
                        final YMKPrimitiveData.PatternPrimitive pattern = PanelDataCenter.getPattern(guid);
                        if(null != pattern) {
                            mSpecialItems.add(new PanelItem(pattern));
                        }
                    }
                    break;
            }

            // This runs after mDefaultItems is filled, because the eye-shadow path in
            // refreshDeletableItems excludes GUIDs already in the defaults.
            refreshDeletableItems(mBeautyMode, mPaletteGUID);
        } else {
            Log.debug("BeautyToolPanelItemAdapter", "[initItems] !isBuiltin");
            initItemsBySku();
        }

        // Fallback for both paths whenever no default item resolved, except for eye shadow. It
        // uses the mode's DEFAULT-source patterns, followed by the extra patterns for EYE_LINES,
        // which reverses the extras-first order used above.
        if (mDefaultItems.isEmpty() && mBeautyMode != BeautyMode.EYE_SHADOW) {
            Log.debug("BeautyToolPanelItemAdapter", "[initItems] mDefaultItems empty and not EYE_SHADOW");
            final List<String> patterns = PanelDataCenter.getPatternGuids(mBeautyMode, YMKPrimitiveData.SourceType.DEFAULT);
            if (mBeautyMode == BeautyMode.EYE_LINES) {
                patterns.addAll(PanelDataCenter.getExtraPatternGuids(mBeautyMode));
            }
            Log.debug("BeautyToolPanelItemAdapter", "[initItems] patterns={" + patterns + "}");
            for (final String pid : patterns) {
                final YMKPrimitiveData.PatternPrimitive pattern = PanelDataCenter.getPattern(pid);
                if(null != pattern) {
                    switch (mBeautyMode) {
                        case EYE_BROW:
                            // Special eyebrow GUIDs are skipped here so that they do not also
                            // appear among the defaults.
                            if (!TemplateConsts.SPECIAL_EYEBROW_GUIDS.contains(pattern.getGuid())) {
                                mDefaultItems.add(new PanelItem(pattern));
                            }
                            break;
                        default:
                            mDefaultItems.add(new PanelItem(pattern));
                            break;
                    }
                }
            }
            Log.debug("BeautyToolPanelItemAdapter", "[initItems] mDefaultItems={" + mDefaultItems + "}");
        }
    }

    private void initItemsBySku() {
        // Any palette other than NULL_PALETTE takes the palette's SKU-source patterns, looked up
        // by GUID, name and extra IDs. Repeated GUIDs are kept only at their first position.
        if (!SkuUnit.Palette.NULL_PALETTE.getPaletteGuid().equals(mPaletteGUID)) {
            Log.debug("BeautyToolPanelItemAdapter", "[initItemsBySku] !isNull");
            mCustomized = true;
            final List<String> paletteGUIDs = new ArrayList<>();
            final YMKPrimitiveData.SourceType[] target = {
                    YMKPrimitiveData.SourceType.SKU,
            };
            for (final YMKPrimitiveData.SourceType sourcetype : target) {
                final List<String> guids = PanelDataCenter.getPatternGuidsByPaletteName(mPaletteGUID, mPaletteName, mExtraIds, sourcetype);
                Log.debug("BeautyToolPanelItemAdapter", "[initItemsBySku] Guids={" + guids + "}");
                for (final String guid : guids) {
                    if(!paletteGUIDs.contains(guid)) {
                        paletteGUIDs.add(guid);
                    }
                }
            }
            Log.debug("BeautyToolPanelItemAdapter", "[initItemsBySku] patternGUIDs={" + paletteGUIDs + "}");

            List<String> patternGUIDs = paletteGUIDs;
            // If the palette yields no patterns, deletable items are loaded and the defaults fall
            // back to the mode's DEFAULT-source patterns.
            if (patternGUIDs.isEmpty()) {
                refreshDeletableItems(mBeautyMode, mPaletteGUID);
                patternGUIDs = PanelDataCenter.getPatternGuids(mBeautyMode, YMKPrimitiveData.SourceType.DEFAULT);
                Log.debug("BeautyToolPanelItemAdapter", "[initItemsBySku] patternGUIDs#isEmpty()={" + patternGUIDs + "}");
            }

            for (final String pid : patternGUIDs) {
                final YMKPrimitiveData.PatternPrimitive pattern = PanelDataCenter.getPattern(pid);
                if(null != pattern) {
                    mDefaultItems.add(new PanelItem(pattern));
                }
            }
            Log.debug("BeautyToolPanelItemAdapter", "[initItemsBySku] mDefaultItems={" + mDefaultItems + "}");
        } else {
            Log.debug("BeautyToolPanelItemAdapter", "[initItemsBySku] isNull");
            // With NULL_PALETTE, the SKU's own items become the defaults, in the SKU's item order;
            // items whose GUID does not resolve to a pattern are dropped.
            final Collection<SkuMetadata.Item> skuItems = mSku.getItems();
            Log.debug("BeautyToolPanelItemAdapter", "[initItemsBySku] skuItems={" + skuItems + "}");
            for (final SkuMetadata.Item skuItem : skuItems) {
                final YMKPrimitiveData.PatternPrimitive pattern = PanelDataCenter.getPattern(skuItem.getGuid());
                if(null != pattern) {
                    mDefaultItems.add(new PanelItem(pattern));
                }
            }
            Log.debug("BeautyToolPanelItemAdapter", "[initItemsBySku] mDefaultItems={" + mDefaultItems + "}");

            // If none of the SKU's items resolved, the defaults come from the SKU type's template
            // instead.
            if(mDefaultItems.isEmpty()) {
                mDefaultItems.addAll(getSkuTemplateItems());
            }
        }
    }

    /**
     * Resolves the template for the SKU's type, with no sub-types, and returns its palette's
     * patterns looked up with no source type. It returns an empty collection when the type has no
     * template ID.
     */
    private Collection<PanelItem> getSkuTemplateItems() {
        Collection<PanelItem> defaultItems = new ArrayList<>();

        final String templateId = SkuTemplateUtils.getTemplateId(mSku.getType(), new ItemSubType[0]);
        if(templateId == null) {
            return defaultItems;
        }

        Collection<String> defaultItemGuids = PanelDataCenter.getPatternGuidsByPalette(templateId, (YMKPrimitiveData.SourceType)null);
        for (final String itemGuid : defaultItemGuids) {
            YMKPrimitiveData.PatternPrimitive patternPrimitive = PanelDataCenter.getPattern(itemGuid);
            if(patternPrimitive != null) {
                defaultItems.add(new PanelItem(patternPrimitive));
            }
        }
        return defaultItems;
    }

    /**
     * Captures a pattern's GUID and its lock state when the item is built. Later permission
     * changes show up only in a newly created adapter.
     */
    private static final class PanelItem {
        public final String guid;
        public final boolean locked;

        public PanelItem(final YMKPrimitiveData.PatternPrimitive item) {
            guid = item.getGuid();
            locked = item.getPermission().isLocked();
        }
    }
}

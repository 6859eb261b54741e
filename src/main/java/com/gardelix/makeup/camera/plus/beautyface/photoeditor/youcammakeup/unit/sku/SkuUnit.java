/*
 * Keeps the brand selection of one makeup feature panel (the current SKU, its pattern and its
 * palette) and derives the lists and defaults the panel shows for them. A SkuUnitBuilder wraps the
 * host panel, picks a subclass by beauty mode and binds the listeners, and the constructor queries
 * the SKUs once. applySku turns a PickItem into a new selection: the SKU is chosen on the caller's
 * thread, pattern and palette are resolved on an io thread, and the result is stored on the main
 * thread through setState. The selection triple sits behind one read-write lock, while the static
 * white lists are shared by every unit.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.cyberlink.beautycircle.model.network.NetworkConfig;
import com.cyberlink.youcammakeup.jniproxy.IntVector;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.primitives.ImmutableIntArray;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.YmkDatabase;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKApplyBaseEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.adunit.AdUnitBanners;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.YmkDatabaseQuery.LipstickDao;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.debug.DebugLog;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.Stylist;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.TestConfigHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.VenusHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuFilterSetting;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SupportedMode;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.ImageStateInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.SessionState;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PickItem;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.SkuTemplateUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.ExclusiveModeUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.MakeupItemCatalog;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.SeekBarUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ModifiedDateCacheUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ShopItemCache;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.VideoConsultationUtility;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.banner.BannerPreferences;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.banner.BannerUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap.CheckPurchaseTask;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap.IAPInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap.IAPPurchasePrefs;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.CameraBasePanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode.MultiBrandBasePanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode.OneBrandBasePanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.EditingSessionPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.a.BeautyToolPanelItemAdapter;
import com.pf.common.checks.Checks;
import com.pf.common.concurrent.ThreadAssert;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.rx.hangup.RxHangUpSingle;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ThrowableUtils;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ListUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.engine.FaceInfo;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;

import io.reactivex.CompletableSource;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of every feature unit; the constructor is private, so only the nested subclasses, created
 * by SkuUnitBuilder.createUnit, can extend it. Subclasses supply pattern and palette lists through
 * the abstract methods at the end, and they read the selection through getState or the lock
 * helpers so that the three fields are seen together.
 */
public abstract class SkuUnit {
    /**
     * Preferred guid for findDefaultSku; while it is null the guid filter there is skipped and the
     * random pick decides.
     */
    private static final String NULL_ID = null;
    /**
     * The three white lists are static, so every unit in the process sees the same contents.
     * skuWhiteList feeds each SKU query through getWhiteList, and the palette and pattern lists
     * are read by isPaletteExcluded and isPatternExcluded.
     */
    private static final List<String> skuWhiteList = new ArrayList<>();
    private static final List<String> paletteWhiteList = new ArrayList<>();
    private static final List<String> patternWhiteList = new ArrayList<>();
    /**
     * The listener fields are filled by SkuUnitBuilder.build after construction, so nothing the
     * constructor runs can reach a listener. Each notify method copies its field into a local
     * before the null check and the call.
     */
    private SeriesChangeListener seriesListener;
    private SeriesChangeCallback seriesCallback;
    private BrandChangeListener brandListener;
    protected ItemChangeListener itemListener;
    protected SizeChangeListener sizeListener;
    /**
     * Remembers, per SKU, the pattern and palette that were selected when the user left it.
     * applyMetadata writes to it only when recordRegistry is on, and applySkuMetadataFromTemplate
     * reads it back to restore the earlier choice for that SKU.
     */
    private final SkuUnitRegistry registry = new SkuUnitRegistry();
    protected List<ItemSubType> subTypes = Collections.emptyList();
    /**
     * The constructor's query result with purchased SKUs removed; it is not refreshed later,
     * unlike getSkuItems, which runs a new query on every call.
     */
    protected List<SkuMetadata> skus = Collections.emptyList();
    private List<String> extraIds = Collections.emptyList();
    /**
     * NORMAL unless a caller changes it; FaceContourUnit sets it in its own constructor from the
     * SKU list and the panel kind.
     */
    protected SkuPanel.BrandUI brandUI = SkuPanel.BrandUI.NORMAL;
    /**
     * The selection triple. Writes go under writeLock and reads under readLock, and getState
     * copies all three under one lock. The unit starts on EMPTY_SKU with NONE pattern and palette
     * until a pick is applied.
     */
    private SkuMetadata skuMetadata = SkuManager.EMPTY_SKU;
    Pattern2 brandPattern = Pattern2.NONE;
    Palette brandPalette = Palette.NONE;
    /**
     * The true argument asks for fair ordering, so waiting threads get the lock roughly in arrival
     * order. Both locks are reentrant, and the thread holding the write lock may also take the
     * read lock; setState relies on that.
     */
    private final ReadWriteLock rwLock = new ReentrantReadWriteLock(true);
    /**
     * Package-private so GeneralUnit can read brandPattern and brandPalette under the same lock in
     * getBrandPattern and getBrandPalette.
     */
    final Lock readLock = rwLock.readLock();
    final Lock writeLock = rwLock.writeLock();
    private final SkuPanel skuPanel;
    /**
     * False makes pickFromTemplate drop the selection instead of falling back to a banner or
     * vendor SKU when the pick names nothing.
     */
    private final boolean panelVisibility;
    /**
     * Decides whether a pick without pattern or palette ids still gets defaults, both in
     * resolvePattern and resolvePalette and in applySkuMetadataFromTemplate; it also sets the
     * apply flag for fallback picks.
     */
    private final boolean fetchOnEmpty;
    /**
     * When false, applySkuMetadataFromTemplate only resets pattern and palette on a SKU change and
     * leaves them NONE.
     */
    private final boolean checkLayout;
    /**
     * Turns on registry recording in applyMetadata.
     */
    private final boolean recordRegistry;
    /**
     * When true, pickFromTemplate never honours the pick's own SKU and never drops the selection
     * for a hidden panel; it always resolves a fallback SKU.
     */
    private final boolean skipCompletion;
    /**
     * Lets appendBrandPalette and GeneralUnit.appendBrandPattern add the current selection to a
     * list that lacks it, so the selected entry stays visible.
     */
    protected final boolean addCurrentPalette;
    /**
     * Overrides the first DEFAULT pattern in getDefaultPatternId.
     */
    protected final String defaultItemId;
    /**
     * Used by defaultPalette for built-in SKUs before the panel data default is asked.
     */
    protected final String defaultPaletteId;
    private final Set<SupportedMode> supportedModes;
    /**
     * Read by ProductUnit.getSkuDetailPath: with it set, a SKU without the detail flag still gets
     * its detail URI.
     */
    protected final boolean showAll;
    protected final BeautyMode beautyMode;
    /**
     * The feature type as a string; it is the type of every SKU query and appears in log lines.
     */
    protected final String featureType;
    private final ShowCondition showCondition;
    /**
     * Adds the 3D texture modes to GeneralUnit's pattern query and asks the item adapter for
     * 3D-visible guids.
     */
    protected final boolean is3dMode;
    /**
     * SkuSetUnit.EMPTY unless the builder got another unit; pickSkuItem, resolveSkuSetItem,
     * applyMetadata and isExpanded call it directly.
     */
    private SkuSetUnit skuSetUnit;

    /**
     * Copies the builder's settings, runs the SKU query and sets up the panel. beautyMode must be
     * read from the panel before featureType, which is built from it.
     */
    private SkuUnit(SkuUnitBuilder builder) {
        skuPanel = builder.panel;
        subTypes = builder.subTypes;
        panelVisibility = builder.panelVisibility;
        fetchOnEmpty = builder.fetchOnEmpty;
        checkLayout = builder.checkLayout;
        recordRegistry = builder.recordRegistry;
        skipCompletion = builder.skipCompletion;
        addCurrentPalette = builder.addCurrentPalette;
        defaultItemId = builder.defaultItemId;
        defaultPaletteId = builder.defaultPaletteId;
        supportedModes = builder.supportedModes;
        showAll = builder.showAll;
        beautyMode = skuPanel.getBeautyMode();
        featureType = beautyMode.getFeatureType().toString();
        extraIds = builder.extraIds;
        showCondition = builder.showCondition;
        is3dMode = builder.enable3d;
        // The same query as createSkuQuery, built from the builder's values. The white list joins
        // the builder's extra ids with the global list as it is now; non-deleted SKUs are left out
        // in exclusive and video consultation modes; only white-listed SKUs are used while the
        // quick-launch list is active; and the extra flag is set for users who are not free users.
        List<SkuMetadata> list = SkuManager.getInstance()
                .getSkusWithFilter(new SkuFilterSetting.SkuQueryBuilder()
                .setType(beautyMode.getFeatureType().toString()).setSubTypes(builder.subTypes)
                .setSupportedModes(builder.supportedModes)
                .setWhiteList(CollectionUtils.concat(builder.extraIds, getWhiteList()))
                .setIncludeNonDeletedSkus(shouldShowNonDeleted()).setUseOnlyWhiteListSkus(isQuickLaunchWhiteListActive())
                .setExtraFlag(!IAPInfo.getInstance().isFreeUser())
                .build());
        // Only under account hold does this drop anything; otherwise skus is the query result
        // itself.
        skus = filterPurchased(list);
        // The visibility test gets the list before purchased SKUs are removed, so a brand list can
        // show even when every SKU was filtered out. isBrandListVisible is overridable and runs
        // here before subclass fields are set; the overrides in this class read no fields.
        skuPanel.getBrandContainer().setVisibility(!isBrandListVisible(list) ? View.GONE : View.VISIBLE);
        // The builder's array always has two slots, so either may still be null here.
        skuPanel.setSeekBars(builder.seekBars);
        skuSetUnit = builder.skuSetUnit;
    }

    public SkuPanel.BrandUI getBrand() {
        return brandUI;
    }

    /**
     * The field is written before both refreshes so that the panel reads the new value.
     */
    public void setBrand(SkuPanel.BrandUI brand) {
        brandUI = brand;
        skuPanel.refreshBrandUI();
        skuPanel.refreshBrandList();
    }

    public final boolean isShowing() {
        return skuPanel.isShowing(true);
    }

    public final int getPanelMode() {
        return skuPanel.getPanelMode();
    }

    public final void setSizeListener(SizeChangeListener listener) {
        sizeListener = listener;
    }

    public final void setItemListener(ItemChangeListener listener) {
        itemListener = listener;
    }

    public final void setSeriesListener(SeriesChangeListener listener) {
        seriesListener = listener;
    }

    /**
     * Private; only SkuUnitBuilder.build sets the callback, so the callback cannot be swapped
     * after construction.
     */
    private void setSeriesCallback(SeriesChangeCallback callback) {
        seriesCallback = callback;
    }

    public final void setBrandListener(BrandChangeListener listener) {
        brandListener = listener;
    }

    /**
     * Reports the 3D flag given by enable3dMode.
     */
    public boolean isFeatureEnabled() {
        return is3dMode;
    }

    public final SkuPanel getSkuData() {
        return getPanel();
    }

    public final SkuPanel getPanel() {
        return skuPanel;
    }

    public final boolean isBuiltinSku() {
        return SkuManager.isBuiltin(getSkuMetadata());
    }

    public final boolean isCustomSku() {
        // True for any SKU other than EMPTY_SKU, the unit's starting value and the value
        // pickSkuItem keeps when a SKU set cannot be resolved.
        return !SkuManager.isEmptySku(getSkuMetadata());
    }

    public final SkuMetadata getSkuMetadata() {
        return callLocked(readLock, () -> skuMetadata);
    }

    public void setSkuMetadata(SkuMetadata metadata) {
        // Must run on the main thread; the write lock is reentrant, so setState may call this
        // while it already holds it.
        ThreadAssert.assertMainThread();
        runLocked(writeLock, () -> skuMetadata = metadata);
    }

    /**
     * Holds the write lock across the three setters, so a reader on another thread never sees the
     * new SKU paired with the old pattern or palette.
     */
    void setState(SkuState state) {
        ThreadAssert.assertMainThread();
        runLocked(writeLock, () -> applyState(state));
    }

    /**
     * The SKU is stored first because setBrandPattern and setBrandPalette refresh the series
     * selection with getSkuMetadata, which must already be the new SKU.
     */
    private void applyState(SkuState state) {
        setSkuMetadata(state.sku);
        setBrandPattern(state.pattern);
        setBrandPalette(state.palette);
    }

    SkuState getState() {
        // One read lock for all three fields gives a consistent snapshot; callers should use it
        // rather than three separate getters.
        return callLocked(readLock, () -> new SkuState(skuMetadata, brandPattern, brandPalette));
    }

    public void setSkuSetUnit(SkuSetUnit unit) {
        skuSetUnit = unit;
    }

    public SkuSetUnit getExtraUnit() {
        return skuSetUnit;
    }

    /**
     * Resets the SKU set unit, if any; the field is read once into a local so a concurrent
     * setSkuSetUnit cannot swap it between the null check and the call.
     */
    public void refreshPanel() {
        SkuSetUnit unit = skuSetUnit;
        if (unit != null) {
            unit.reset();
        }
    }

    public void updatePanel() {
        skuPanel.showItems();
    }

    public void hidePanel() {
        skuPanel.hideItems();
    }

    public List<ItemSubType> getSubTypes() {
        return subTypes;
    }

    public void setSeekBars(SeekBarUnit... seekBars) {
        skuPanel.setSeekBars(seekBars);
    }

    boolean hasSubType(ItemSubType type) {
        for (ItemSubType subType : getSubTypes()) {
            // Item sub types are enum constants, so an identity check is enough.
            if (type == subType) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches SKUs against the first style of the vendor list sorted by name. It returns the first
     * SKU whose vendor name equals that style's display name, or BUILTIN_SKU when none does. Only
     * consultation mode uses it, through pickFromTemplate.
     */
    SkuMetadata findVendorSku() {
        List<SkuStyle> skuStyles = getSkuItems();
        if (skuStyles.size() > 1) {
            // A single style needs no sorting; with more, the alphabetically first name is the one
            // matched.
            SkuVendorAdapter.sortByName(skuStyles);
        }
        List<SkuMetadata> metadataList = getSkus();
        SkuMetadata fallback = SkuManager.BUILTIN_SKU;
        for (SkuMetadata metadata : metadataList) {
            if (skuStyles.get(0).getDisplayName().equals(metadata.getVendorName())) {
                return metadata;
            }
        }
        return fallback;
    }

    SkuMetadata findDefaultSku() {
        List<SkuMetadata> list = getSkus();
        if (NULL_ID != null) {
            List<SkuMetadata> filteredList = FluentIterable.from(list)
                    .filter(metadata -> NULL_ID.equals(metadata.getGuid())).toList();
            if (!filteredList.isEmpty()) {
                return filteredList.get(0);
            }
        }
        // With several SKUs one is drawn at random on each call, for example nextInt(3) gives
        // index 0, 1 or 2 for three SKUs. One SKU gives index 0, and an empty list gives
        // BUILTIN_SKU.
        return !list.isEmpty() ? list.get(list.size() > 1 ? new Random().nextInt(list.size()) : 0)
                : SkuManager.BUILTIN_SKU;
    }

    /**
     * Outside account hold the list is returned as is. Under it, a new list keeps only the SKUs
     * that are not null and whose guid is not among the purchased guids.
     */
    private static List<SkuMetadata> filterPurchased(List<SkuMetadata> metadataList) {
        if (!IAPPurchasePrefs.needsAccountHold()) {
            return metadataList;
        }
        return Lists.newArrayList(Collections2.filter(metadataList, metadata -> isNotPurchased(metadata)));
    }

    private static boolean isNotPurchased(SkuMetadata metadata) {
        return metadata != null
                && !CheckPurchaseTask.INSTANCE.getItemGuid().purchasedGuids.contains(metadata.getGuid());
    }

    /**
     * Picks the SKU promoted by this feature's landing-brand banner. Only the first banner counts,
     * and only while its end date is not past the current time in milliseconds. That banner's SKU
     * guid must match one of this unit's SKUs; a missing map, an expired or absent banner, or no
     * match all fall back to findDefaultSku.
     */
    private SkuMetadata findBannerSku() {
        List<SkuMetadata> list = getSkus();
        Map<String, List<AdUnitBanners.Banner>> landingBrandMap = BannerPreferences.getDefaultLandingBrandMap();
        if (landingBrandMap == null) {
            return findDefaultSku();
        }
        List<AdUnitBanners.Banner> defaultLandingBrandList = getBannerItems(landingBrandMap);
        if (!CollectionUtils.isEmpty(defaultLandingBrandList)
                && defaultLandingBrandList.get(0).getEndDate() >= System.currentTimeMillis()) {
            List<SkuMetadata> filteredList = FluentIterable.from(list)
                    .filter(metadata -> metadata != null
                            && defaultLandingBrandList.get(0).getSkuGuid().equals(metadata.getGuid()))
                    .toList();
            if (!CollectionUtils.isEmpty(filteredList)) {
                return filteredList.get(0);
            }
            return findDefaultSku();
        }
        return findDefaultSku();
    }

    /**
     * Maps the beauty mode to the banner list of its landing-brand ad unit. PanelSkuPanel is the
     * photo-edit panel, so it takes the PHOTO_EDIT unit, while other panels take the LIVE_CAM
     * unit. Contour and the hair and accessory modes use their PHOTO_EDIT unit on every panel, and
     * unlisted modes give null.
     */
    List<AdUnitBanners.Banner> getBannerItems(Map<String, List<AdUnitBanners.Banner>> landingBrandMap) {
        switch (beautyMode) {
            case SKIN_TONER:
                if (getPanel() instanceof SkuPanel.PanelSkuPanel) {
                    return landingBrandMap.get(BannerUtils.DefaultLandingBrand.PHOTO_EDIT_FOUNDATION.getAdUnitId());
                }
                return landingBrandMap.get(BannerUtils.DefaultLandingBrand.LIVE_CAM_FOUNDATION.getAdUnitId());
            case BLUSH:
                if (getPanel() instanceof SkuPanel.PanelSkuPanel) {
                    return landingBrandMap.get(BannerUtils.DefaultLandingBrand.PHOTO_EDIT_BLUSH.getAdUnitId());
                }
                return landingBrandMap.get(BannerUtils.DefaultLandingBrand.LIVE_CAM_BLUSH.getAdUnitId());
            case LIP_STICK:
                if (getPanel() instanceof SkuPanel.PanelSkuPanel) {
                    return landingBrandMap.get(BannerUtils.DefaultLandingBrand.PHOTO_EDIT_LIPSTICK.getAdUnitId());
                }
                return landingBrandMap.get(BannerUtils.DefaultLandingBrand.LIVE_CAM_LIPSTICK.getAdUnitId());
            case EYE_LINES:
                if (getPanel() instanceof SkuPanel.PanelSkuPanel) {
                    return landingBrandMap.get(BannerUtils.DefaultLandingBrand.PHOTO_EDIT_EYE_LINER.getAdUnitId());
                }
                return landingBrandMap.get(BannerUtils.DefaultLandingBrand.LIVE_CAM_EYE_LINER.getAdUnitId());
            case EYE_LASHES:
                if (getPanel() instanceof SkuPanel.PanelSkuPanel) {
                    return landingBrandMap.get(BannerUtils.DefaultLandingBrand.PHOTO_EDIT_EYELASHES.getAdUnitId());
                }
                return landingBrandMap.get(BannerUtils.DefaultLandingBrand.LIVE_CAM_EYELASHES.getAdUnitId());
            case EYE_SHADOW:
                if (getPanel() instanceof SkuPanel.PanelSkuPanel) {
                    return landingBrandMap.get(BannerUtils.DefaultLandingBrand.PHOTO_EDIT_EYE_SHADOW.getAdUnitId());
                }
                return landingBrandMap.get(BannerUtils.DefaultLandingBrand.LIVE_CAM_EYE_SHADOW.getAdUnitId());
            case EYE_CONTACT:
                if (getPanel() instanceof SkuPanel.PanelSkuPanel) {
                    return landingBrandMap.get(BannerUtils.DefaultLandingBrand.PHOTO_EDIT_EYE_COLOR.getAdUnitId());
                }
                return landingBrandMap.get(BannerUtils.DefaultLandingBrand.LIVE_CAM_EYE_COLOR.getAdUnitId());
            case FACE_CONTOUR:
                return landingBrandMap.get(BannerUtils.DefaultLandingBrand.PHOTO_EDIT_CONTOUR.getAdUnitId());
            case EYE_BROW:
                if (getPanel() instanceof SkuPanel.PanelSkuPanel) {
                    return landingBrandMap.get(BannerUtils.DefaultLandingBrand.PHOTO_EDIT_EYE_BROWS.getAdUnitId());
                }
                return landingBrandMap.get(BannerUtils.DefaultLandingBrand.LIVE_CAM_EYE_BROW.getAdUnitId());
            case HAIR_DYE:
                return landingBrandMap.get(BannerUtils.DefaultLandingBrand.PHOTO_EDIT_HAIR_COLOR.getAdUnitId());
            case WIG:
                return landingBrandMap.get(BannerUtils.DefaultLandingBrand.PHOTO_EDIT_HAIR_STYLE.getAdUnitId());
            case EYE_WEAR:
                return landingBrandMap.get(BannerUtils.DefaultLandingBrand.PHOTO_EDIT_EYE_WEAR.getAdUnitId());
            case HAIR_BAND:
                return landingBrandMap.get(BannerUtils.DefaultLandingBrand.PHOTO_EDIT_HEADBAND.getAdUnitId());
            case NECKLACE:
                return landingBrandMap.get(BannerUtils.DefaultLandingBrand.PHOTO_EDIT_NECKLACE.getAdUnitId());
            case EARRINGS:
                return landingBrandMap.get(BannerUtils.DefaultLandingBrand.PHOTO_EDIT_EARRING.getAdUnitId());
            case HAT:
                return landingBrandMap.get(BannerUtils.DefaultLandingBrand.PHOTO_EDIT_HAT.getAdUnitId());
            default:
                return null;
        }
    }

    /**
     * Applies the same banner test as findBannerSku but only reports whether the banner's SKU is
     * among this unit's SKUs; the two must change together so that applyBrand lands on the SKU
     * this method announced.
     */
    public boolean hasBannerSkus() {
        List<SkuMetadata> list = getSkus();
        Map<String, List<AdUnitBanners.Banner>> landingBrandMap = BannerPreferences.getDefaultLandingBrandMap();
        if (landingBrandMap == null) {
            return false;
        }
        List<AdUnitBanners.Banner> defaultLandingBrandList = getBannerItems(landingBrandMap);
        if (!CollectionUtils.isEmpty(defaultLandingBrandList)
                && defaultLandingBrandList.get(0).getEndDate() >= System.currentTimeMillis()) {
            return !CollectionUtils.isEmpty(FluentIterable.from(list)
                    .filter(metadata -> metadata != null
                            && defaultLandingBrandList.get(0).getSkuGuid().equals(metadata.getGuid()))
                    .toList());
        }
        return false;
    }

    List<SkuMetadata> getSkus() {
        // Logs the whole state on each call through logInfo, which takes the read lock.
        logInfo("SkuUnit", "[getSkus]", "mSkus.size() = " + skus.size());
        return skus;
    }

    /**
     * Built from the current fields and from getWhiteList at call time, so white-list changes made
     * after construction reach getSkuItems and getSkusUnfiltered but not skus.
     */
    private SkuFilterSetting createSkuQuery() {
        return new SkuFilterSetting.SkuQueryBuilder().setType(featureType).setSubTypes(subTypes).setSupportedModes(supportedModes)
                .setWhiteList(CollectionUtils.concat(extraIds, getWhiteList())).setIncludeNonDeletedSkus(shouldShowNonDeleted())
                .setUseOnlyWhiteListSkus(isQuickLaunchWhiteListActive()).setExtraFlag(!IAPInfo.getInstance().isFreeUser())
                .build();
    }

    public List<SkuStyle> getSkuItems() {
        return SkuManager.getInstance().getSkuVendors(createSkuQuery());
    }

    public List<SkuStyle> getSkusUnfiltered() {
        return SkuManager.getInstance().getSkuVendorsGrouped(createSkuQuery());
    }

    /**
     * Overridden to true by FaceContourUnit and EyeShadowUnit, which keep the brand container
     * visible even without SKUs.
     */
    boolean isBrandListVisible(Collection<SkuMetadata> collection) {
        return !collection.isEmpty();
    }

    public boolean isSkusEmpty() {
        return skus.isEmpty();
    }

    public final io.reactivex.Single<Boolean> applySku(PickItem pickItem) {
        return applySku(pickItem, false);
    }

    /**
     * Starts with a true value only to enter the chain. A non-built-in SKU with a SKU set id goes
     * through pickSkuItem, every other pick through pickFromTemplate. After the hop to the main
     * thread, the panel is told an item was picked and the debug text is refreshed, and the
     * Boolean from the branch passes through unchanged.
     */
    public final io.reactivex.Single<Boolean> applySku(PickItem pickItem, boolean panelHiddenHack) {
        return io.reactivex.Single.just(true)
                .flatMap(pickEnabled -> {
                    logInfo("SkuUnit", "[onPickItem] before initItems, ", "pickItem={" + pickItem + "}");
                    // A pick item that names a sku set is resolved through the sku set unit
                    if (!SkuManager.isBuiltinGuid(pickItem.getSkuId()) && !TextUtils.isEmpty(pickItem.getSkuSetId())) {
                        return pickSkuItem(pickItem);
                    }
                    return pickFromTemplate(pickItem, panelHiddenHack);
                }).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .compose(RxHangUpSingle.<Boolean>create(PermissionChecker.forActivity(getPanel().getActivity())))
                .map(apply -> {
                    logInfo("SkuUnit", "[onPickItem]", "apply=" + apply);
                    skuPanel.onItemPicked();
                    showSkuDebugInfo();
                    return apply;
                });
    }

    public final io.reactivex.Completable applySession(SessionState state) {
        // Session restores pass panelHiddenHack as true, so when the pick names nothing
        // pickFromTemplate drops the selection instead of choosing a fallback SKU. The Boolean
        // result is discarded.
        return applySku(PickItem.from(state, beautyMode), true).toCompletable();
    }

    public final io.reactivex.Completable applySession(SessionState state, ItemSubType type) {
        return applySku(PickItem.from(state, beautyMode, type), true).toCompletable();
    }

    /** Selects a brand given as its pattern. */
    public final void setBrand(Pattern2 brand) {
        setBrandPattern(brand);
    }

    /** True when a palette is pinned on the unit, so a brand change keeps it instead of showing the default palettes. */
    public final boolean isPaletteFixed() {
        return getBrandPalette() != Palette.NONE;
    }

    /**
     * The test is by identity, so a new Pattern2 with the same id still counts as a change and
     * triggers a refresh. validateItem only reports a null item or id as a non-fatal error, and
     * the value is stored anyway.
     */
    public final void setBrandPattern(Pattern2 pattern) {
        ThreadAssert.assertMainThread();
        if (getBrandPattern() != pattern) {
            validateItem(pattern);
            callLocked(writeLock, () -> brandPattern = pattern);
            skuPanel.refreshSeriesSelection(getSkuMetadata());
            showSkuDebugInfo();
        }
    }

    /**
     * Same contract as setBrandPattern, for the palette; NONE compares equal only to the NONE
     * instance itself.
     */
    public final void setBrandPalette(Palette palette) {
        ThreadAssert.assertMainThread();
        if (getBrandPalette() != palette) {
            validateItem(palette);
            callLocked(writeLock, () -> brandPalette = palette);
            skuPanel.refreshSeriesSelection(getSkuMetadata());
            showSkuDebugInfo();
        }
    }

    public final void updateSkuState() {
        skuPanel.refreshSeriesSelection(getSkuMetadata());
    }

    /**
     * True when either half of the selection is set; applySkuMetadataFromTemplate uses it to
     * decide whether a SKU change must reset and recompute.
     */
    boolean hayPaletteChange() {
        SkuState state = getState();
        return state.pattern != Pattern2.NONE || state.palette != Palette.NONE;
    }

    boolean canShow() {
        return showCondition.canShow();
    }

    public void resetBrandSelection() {
        // Holding the write lock across both resets keeps readers from seeing the pattern cleared
        // but the palette still set. The setters inside still assert the main thread.
        runLocked(writeLock, () -> resetBrandSelectionUnlocked());
    }

    private void resetBrandSelectionUnlocked() {
        setBrandPattern(Pattern2.NONE);
        setBrandPalette(Palette.NONE);
    }

    /**
     * Resolves which SKU to apply and whether to load its pattern and palette. The pick's own SKU
     * is used only when completion is not skipped, the pick is for this beauty mode, the SKU is
     * pickable, and the SKU is not built in or a pattern or palette id is given. For example, a
     * built-in SKU with no pattern or palette id takes the else branch.
     */
    private io.reactivex.Single<Boolean> pickFromTemplate(PickItem pickItem, boolean panelHiddenHack) {
        String skuId = pickItem.getSkuId();
        String patternId = pickItem.getPatternId();
        String paletteId = pickItem.getPaletteId();
        Log.debug("SkuUnit", "PickItem skuId: " + skuId + ", patternId: " + patternId + ", paletteId: " + paletteId);
        SkuMetadata metadata;
        boolean loadAll;
        if (!skipCompletion && pickItem.getBeautyMode() == beautyMode && isSkuPickable(skuId)
                && (!SkuManager.isBuiltinGuid(skuId) || !TextUtils.isEmpty(patternId)
                || !TextUtils.isEmpty(paletteId))) {
            metadata = SkuManager.getInstance().findSkuMetadata(skuId, isWhiteListed(skuId));
            // A mismatch is only logged with a stack trace; the found metadata is still applied.
            if (!metadata.getGuid().equals(skuId)) {
                Log.warn("SkuUnit", "sku " + metadata.getGuid() + " doesn't match the PickItem sku " + skuId,
                        new Throwable());
            }
            // In consultation mode a SKU that is neither a Perfect SKU nor linked to any palette
            // cannot be shown, so the selection is cleared and false is emitted without any
            // loading.
            if (QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled() && !SkuManager2.isPerfectGuid(skuId)
                    && CollectionUtils.isEmpty(metadata.getPaletteGuids())) {
                resetBrandSelection();
                return io.reactivex.Single.just(false);
            }
            loadAll = false;
        } else {
            // A hidden panel, or a session restore through the hack flag, gets no fallback SKU:
            // the selection is cleared, the SKU set view is reset, and false is emitted.
            if (!skipCompletion && (!panelVisibility || panelHiddenHack)) {
                resetBrandSelection();
                refreshPanel();
                return io.reactivex.Single.just(false);
            }
            // The fallback SKU comes from the vendor list in consultation mode and from the
            // landing-brand banner otherwise.
            metadata = QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled() ? findVendorSku() : findBannerSku();
            loadAll = true;
        }
        skuPanel.setFromTryItUrl(pickItem.getSource() instanceof SkuTemplateUtils.SkuTryItUrl);
        // The references carry the values out of the io-thread stage into onSkuResolved on the
        // main thread; loadPatternAndPalette seeds them before anything can read them.
        AtomicReference<SkuMetadata> sku = new AtomicReference<>();
        AtomicReference<Pattern2> pattern = new AtomicReference<>();
        AtomicReference<Palette> palette = new AtomicReference<>();
        // The apply flag is true for an explicit pick and, for a fallback, only with fetchOnEmpty.
        // The emitted value is true for a fallback with fetchOnEmpty, for any pick not coming from
        // a SessionState, and for a forced pick. A plain session restore of an explicit pick
        // therefore emits false even though it was applied.
        return io.reactivex.Single.just(!loadAll || fetchOnEmpty)
                .flatMapCompletable(apply -> loadPatternAndPalette(sku, metadata, pattern, palette,
                        pickItem, loadAll, apply))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .andThen(io.reactivex.Completable.fromRunnable(() -> onSkuResolved(sku, pattern, palette)))
                .toSingleDefault(loadAll && fetchOnEmpty || !(pickItem.getSource() instanceof SessionState) || pickItem.isForced());
    }

    /**
     * Seeds the references with the SKU and NONE pattern and palette first, so onSkuResolved
     * stores a complete state even when apply is false. Outside template mode, and for picks that
     * are not templates, the palette is resolved first and the pattern from it; in template mode
     * the pattern comes first. Each second step sees the first step's result in its SkuState,
     * while the other half still comes from the unit's current brand selection.
     */
    private CompletableSource loadPatternAndPalette(AtomicReference<SkuMetadata> sku, SkuMetadata metadata,
            AtomicReference<Pattern2> pattern, AtomicReference<Palette> palette, PickItem pickItem, boolean loadAll,
            Boolean apply) throws Exception {
        sku.set(metadata);
        pattern.set(Pattern2.NONE);
        palette.set(Palette.NONE);
        // Runs on the thread this stage subscribes on, before any fetch starts.
        refreshPanel();
        if (!apply) {
            return io.reactivex.Completable.complete();
        }
        if (!SkuTemplateUtils.isTemplateMode(beautyMode) && !pickItem.isTemplate()) {
            return fetchPalette(loadAll, pickItem, new SkuState(metadata, getBrandPattern(), getBrandPalette()))
                    .flatMap(fetchedPalette -> {
                        palette.set(fetchedPalette);
                        return fetchPattern(loadAll, pickItem, new SkuState(metadata, getBrandPattern(), fetchedPalette));
                    }).map(fetchedPattern -> {
                        pattern.set(fetchedPattern);
                        return fetchedPattern;
                    }).toCompletable();
        }
        return fetchPattern(loadAll, pickItem, new SkuState(metadata, getBrandPattern(), getBrandPalette()))
                .flatMap(fetchedPattern -> {
                    pattern.set(fetchedPattern);
                    return fetchPalette(loadAll, pickItem, new SkuState(metadata, fetchedPattern, getBrandPalette()));
                }).map(fetchedPalette -> {
                    palette.set(fetchedPalette);
                    return fetchedPalette;
                }).toCompletable();
    }

    /**
     * The last step of a pick; setState asserts the main thread, which the observeOn before it
     * provides.
     */
    private void onSkuResolved(AtomicReference<SkuMetadata> sku, AtomicReference<Pattern2> pattern,
            AtomicReference<Palette> palette) {
        setState(new SkuState(sku.get(), pattern.get(), palette.get()));
    }

    /** loadPatternAndPalette for the SKU, pattern and palette of a template item. */
    @SuppressWarnings("unchecked")
    static CompletableSource applySkuResult(SkuUnit unit, AtomicReference sku, SkuMetadata metadata,
            AtomicReference pattern, AtomicReference palette,
            com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.TemplateItem item,
            boolean loadAll, Boolean apply) throws Exception {
        // Builds a template pick with empty SKU set id and color indexes, so only the SKU, pattern
        // and palette ids of the template reach the resolvers.
        PickItem pickItem = new PickItem(item.getBeautyMode(), item.getSkuId(), "", item.getPatternId(), item.getPaletteId(),
                "", item, false, true);
        return unit.loadPatternAndPalette(sku, metadata, pattern, palette, pickItem, loadAll, apply);
    }

    /**
     * Stores the SKU first, then restores a recorded pattern and palette if the registry has this
     * SKU. Otherwise, with fetchOnEmpty or an existing selection, it clears both and, unless
     * checkLayout is off, recomputes them. Template modes derive the pattern first and the palette
     * from it; other modes go the other way, the same order loadPatternAndPalette uses.
     */
    private void applySkuMetadataFromTemplate(SkuMetadata metadata) {
        setSkuMetadata(metadata);
        if (registry.isRegistered(metadata)) {
            setBrandPattern(registry.getPrimaryItem(metadata));
            setBrandPalette(registry.getSecondaryItem(metadata));
            return;
        }
        if (fetchOnEmpty || hayPaletteChange()) {
            resetBrandSelection();
            if (!checkLayout) {
                return;
            }
            if (SkuTemplateUtils.isTemplateMode(beautyMode)) {
                // getState is read after the reset, so defaultPattern sees NONE pattern and
                // palette with the new SKU; getPaletteFor then reads the pattern just stored.
                setBrandPattern(defaultPattern(getState()));
                setBrandPalette(getPaletteFor(false));
            } else {
                setBrandPalette(defaultPalette(getState()));
                setBrandPattern(getPattern(false));
            }
        }
    }

    /**
     * Resolves the SKU through the SKU set unit: the sets are loaded, the set's first SKU is found
     * on an io thread, and the state is stored on the main thread with NONE pattern and palette.
     * The reference starts at EMPTY_SKU, so a set that cannot be found or has no SKUs leaves the
     * unit on EMPTY_SKU. The emitted value is false only for an unforced session restore.
     */
    private io.reactivex.Single<Boolean> pickSkuItem(PickItem pickItem) {
        String skuId = pickItem.getSkuId();
        String skuSetId = pickItem.getSkuSetId();
        Log.debug("SkuUnit", "PickItem skuId: " + skuId + ", skuSetId: " + skuSetId);
        skuPanel.setFromTryItUrl(pickItem.getSource() instanceof SkuTemplateUtils.SkuTryItUrl);
        AtomicReference<SkuMetadata> sku = new AtomicReference<>();
        sku.set(SkuManager.EMPTY_SKU);
        return skuSetUnit.ensureLoaded()
                .andThen(io.reactivex.Completable.fromAction(() -> resolveSkuSetItem(skuSetId, sku)))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .andThen(io.reactivex.Completable.fromRunnable(() -> applySkuFromReference(sku)))
                .toSingleDefault(!(pickItem.getSource() instanceof SessionState) || pickItem.isForced());
    }

    /**
     * Leaves the reference untouched when the set is unknown or its brand lists no SKU metadata;
     * otherwise the first SKU of the brand is used and that set becomes the selected one.
     */
    private void resolveSkuSetItem(String skuSetId, AtomicReference<SkuMetadata> sku) throws Exception {
        SkuSetUnit.SkuSetItem skuSetItem = skuSetUnit.getSkuSetItem(skuSetId);
        if (skuSetItem == null) {
            return;
        }
        List<SkuMetadata> list = skuSetUnit.getSkuMetadata(skuSetItem.getSkuSet().getBrandGuid());
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        sku.set(list.get(0));
        skuSetUnit.setSelectedSkuSet(skuSetUnit.getSkuSetItem(skuSetId));
    }

    private void applySkuFromReference(AtomicReference<SkuMetadata> sku) {
        setState(new SkuState(sku.get(), Pattern2.NONE, Palette.NONE));
    }

    private io.reactivex.Single<Pattern2> fetchPattern(boolean loadAll, PickItem pickItem, SkuState state) {
        // fromCallable defers the work to subscription, and subscribeOn moves it to an io thread;
        // the resolvers may read the database.
        return io.reactivex.Single.fromCallable(() -> resolvePattern(pickItem, loadAll, state))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }

    /**
     * Without fetchOnEmpty, a pick with neither id gets NONE. An explicit pick with a pattern id
     * gets exactly that pattern under the state's SKU. Otherwise a set palette leads to
     * getPatternFor and no palette to defaultPattern; for example a fallback pick with
     * fetchOnEmpty and palette P in the state asks getPatternFor for a pattern that fits P.
     */
    private Pattern2 resolvePattern(PickItem pickItem, boolean loadAll, SkuState state) throws Exception {
        if (!fetchOnEmpty && TextUtils.isEmpty(pickItem.getPatternId()) && TextUtils.isEmpty(pickItem.getPaletteId())) {
            return Pattern2.NONE;
        }
        if (!loadAll && !TextUtils.isEmpty(pickItem.getPatternId())) {
            return new Pattern2(state.sku, pickItem.getPatternId());
        }
        return state.palette != Palette.NONE ? getPatternFor(state, false) : defaultPattern(state);
    }

    private io.reactivex.Single<Palette> fetchPalette(boolean loadAll, PickItem pickItem, SkuState state) {
        return io.reactivex.Single.fromCallable(() -> resolvePalette(pickItem, loadAll, state))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }

    /**
     * Mirrors resolvePattern: no ids and no fetchOnEmpty gives NONE, an explicit palette id is
     * used directly, and otherwise the palette is derived from the state's pattern or comes from
     * defaultPalette.
     */
    private Palette resolvePalette(PickItem pickItem, boolean loadAll, SkuState state) throws Exception {
        if (!fetchOnEmpty && TextUtils.isEmpty(pickItem.getPaletteId()) && TextUtils.isEmpty(pickItem.getPatternId())) {
            return Palette.NONE;
        }
        if (!loadAll && !TextUtils.isEmpty(pickItem.getPaletteId())) {
            // For eye shadow with color indexes in video consultation, the indexes are kept only
            // if the picked palette has patterns for them. Otherwise they are replaced by "".
            if (pickItem.getBeautyMode() == BeautyMode.EYE_SHADOW && !TextUtils.isEmpty(pickItem.getColorIndexes())
                    && VideoConsultationUtility.isEnabled()) {
                // The query uses the pick's palette id.
                List<String> patternIds = PanelDataCenter.queryPatternIdsForPalette(
                        pickItem.getPaletteId(), pickItem.getColorIndexes(), Collections.emptyList(), null);
                return new Palette(Pattern2.NONE, state.sku, pickItem.getPaletteId(),
                        patternIds.isEmpty() ? "" : pickItem.getColorIndexes());
            }
            // An eye-shadow pick without indexes takes the first id the panel data lists for the
            // palette as its color indexes, like EyeShadowUnit.defaultPalette; a palette with none
            // falls through to the plain constructor below.
            if (pickItem.getBeautyMode() == BeautyMode.EYE_SHADOW && TextUtils.isEmpty(pickItem.getColorIndexes())) {
                List<String> patternIds = PanelDataCenter
                        .getPatternIdsForPalette(pickItem.getPaletteId(), null);
                if (!CollectionUtils.isEmpty(patternIds)) {
                    return new Palette(Pattern2.NONE, state.sku, pickItem.getPaletteId(), patternIds.get(0));
                }
            }
            return new Palette(Pattern2.NONE, state.sku, pickItem.getPaletteId(), pickItem.getColorIndexes());
        }
        return state.pattern != Pattern2.NONE ? getPaletteFor(state, false) : defaultPalette(state);
    }

    /**
     * For a SKU that is not built in, the first palette link whose item guid is a known pattern
     * wins. Otherwise the state's pattern is kept only if it is built in and not NONE; anything
     * else is replaced by the default pattern id under the state's SKU. For example, a built-in
     * state with pattern NONE gives new Pattern2(sku, getDefaultPatternId()).
     */
    protected Pattern2 defaultPattern(SkuState state) {
        SkuMetadata metadata = state.sku;
        if (!state.isBuiltin()) {
            for (SkuMetadata.SkuLink link : metadata.getPaletteGuids()) {
                if (link != null && PanelDataCenter.hasPattern(link.getItemGuid())) {
                    return new Pattern2(metadata, link.getItemGuid());
                }
            }
        }
        Pattern2 pattern = state.pattern;
        return !pattern.isBuiltin() || pattern == Pattern2.NONE ? new Pattern2(metadata, getDefaultPatternId()) : pattern;
    }

    /**
     * The builder's default item id wins; then the first pattern with DEFAULT source for this
     * mode; and with neither, NONE's id. LipstickUnit overrides this without the builder value.
     */
    protected String getDefaultPatternId() {
        if (!TextUtils.isEmpty(defaultItemId)) {
            return defaultItemId;
        }
        List<String> ids = PanelDataCenter.getPatternGuids(beautyMode, YMKPrimitiveData.SourceType.DEFAULT);
        return !ids.isEmpty() ? ids.get(0) : Pattern2.NONE.getId();
    }

    /**
     * Built-in SKU: a set built-in palette is kept, then the builder's default id, then the panel
     * data's default palette id, else NONE. Other SKUs take the SKU's default palette; a null id
     * is reported as a non-fatal error and gives NONE rather than failing.
     */
    protected Palette defaultPalette(SkuState state) {
        if (state.isBuiltin()) {
            Palette palette = state.palette;
            if (palette.isBuiltin() && palette != Palette.NONE) {
                return palette;
            }
            if (!TextUtils.isEmpty(defaultPaletteId)) {
                // This palette is tied to state.sku, like the fallback below.
                return new Palette(state.sku, defaultPaletteId);
            }
            String defaultId = PanelDataCenter.getDefaultPaletteId(beautyMode, YMKPrimitiveData.SourceType.DEFAULT, 1);
            return defaultId != null ? new Palette(state.sku, defaultId) : Palette.NONE;
        }
        SkuMetadata metadata = state.sku;
        String paletteGUID = SkuTemplateUtils.getDefaultPaletteId(metadata.getGuid(), new ItemSubType[0]);
        if (paletteGUID == null) {
            Globals.onNonFatalError();
            Log.report("SkuUnit",
                    new NullPointerException("getDefaultPalette: paletteGUID == null, skuGUID = " + metadata.getGuid()));
            return Palette.NONE;
        }
        Log.debug("SkuUnit", "getDefaultPalette: paletteGUID = " + paletteGUID);
        return new Palette(metadata, paletteGUID);
    }

    public SkuBeautyMode.FeatureMode getFeatureMode() {
        // Uses the first sub type, or NONE when the unit has none, so a unit with several sub
        // types is labelled by the first.
        return SkuTemplateUtils.getFeatureMode(beautyMode.getFeatureType().toString(),
                (!subTypes.isEmpty() ? subTypes.get(0) : ItemSubType.NONE).getName());
    }

    protected String getSkuTitle() {
        return getSkuTitleText(getSkuMetadata());
    }

    protected String getSkuSubtitle() {
        return getSkuDetail();
    }

    protected String getSkuIcon() {
        return getSkuIconPath(getSkuMetadata());
    }

    protected String getSkuIconPath(SkuMetadata metadata) {
        // Built-in SKUs show the feature's own icon; others ask the SKU manager, looking in the
        // white list when the guid is on it.
        if (SkuManager.isBuiltin(metadata)) {
            return SkuTemplateUtils.getFeatureIconPath(getFeatureMode());
        }
        return SkuManager.getInstance().getIconUri(metadata.getGuid(), isWhiteListed(metadata.getGuid()));
    }

    protected String getSkuDetail() {
        return getSkuDetailPath(getSkuMetadata());
    }

    protected String getSkuDetailPath(SkuMetadata metadata) {
        // The SKU whose icon is that asset path gets an empty detail path, so no detail is shown
        // for it.
        if ("assets://sku/PERFECT_room.png".equals(getSkuIconPath(metadata))) {
            return "";
        }
        return SkuManager.getInstance().getDetailUri(metadata.getGuid(), isWhiteListed(metadata.getGuid()));
    }

    /**
     * Static so ProductUnit can test the flag for any metadata, not only the current one.
     */
    static boolean hasSkuDetailFlag(SkuMetadata metadata) {
        return SkuManager.getInstance().hasDetail(metadata.getGuid(), isWhiteListed(metadata.getGuid()));
    }

    protected String getSkuTitleText(SkuMetadata metadata) {
        if (SkuManager.isBuiltin(metadata)) {
            return SkuTemplateUtils.getFeatureLabel(getFeatureMode());
        }
        return SkuManager.getInstance().getTitle(metadata.getGuid(), isWhiteListed(metadata.getGuid()));
    }

    protected String getSkuDescription(SkuMetadata metadata) {
        return SkuManager.getInstance().getDescription(metadata.getGuid(), isWhiteListed(metadata.getGuid()));
    }

    /**
     * Built-in guids are always pickable and blocked guids never are; any other SKU must match one
     * of this unit's sub types.
     */
    private boolean isSkuPickable(String skuId) {
        if (SkuManager.isBuiltinGuid(skuId)) {
            return true;
        }
        if (SkuManager.isBlockedGuid(skuId)) {
            return false;
        }
        return SkuManager.matchesSubTypes(SkuManager.getInstance().findSkuMetadata(skuId, isWhiteListed(skuId)),
                subTypes);
    }

    /**
     * Does not resolve anything itself: the panel selects BUILTIN_SKU and reports through the
     * callback. This overload is unrelated to the Single-returning applySku.
     */
    public final void applySku(boolean panelHiddenHack, ActionCallback callback) {
        skuPanel.selectSku(SkuManager.BUILTIN_SKU, panelHiddenHack, true, callback);
    }

    /** Drops the brand selection by going back to the built-in SKU. */
    public final void deselect(boolean panelHiddenHack, ActionCallback callback) {
        applySku(panelHiddenHack, callback);
    }

    public final void applyBrand(boolean panelHiddenHack, ActionCallback callback) {
        // findBannerSku falls back to findDefaultSku, so this selects some SKU even without a
        // banner.
        skuPanel.selectSku(findBannerSku(), panelHiddenHack, true, callback);
    }

    public final void notifySkuChanged(SkuMetadata metadata) {
        skuPanel.applySkuMetadata(metadata);
    }

    public void selectNormalBrand() {
        setBrand(SkuPanel.BrandUI.NORMAL);
    }

    public void selectMoreBrand() {
        setBrand(SkuPanel.BrandUI.MORE);
    }

    public void selectCustomBrand() {
        setBrand(SkuPanel.BrandUI.CUSTOM);
    }

    /**
     * Returns the panel to the built-in SKU and hides its items; EyeShadowUnit replaces this with
     * a no-op.
     */
    protected void clearSelection() {
        skuPanel.setSelectedSku(SkuManager.BUILTIN_SKU);
        skuPanel.hideItems();
    }

    protected void notifyItemSelected(SkuMetadata metadata) {
        BrandChangeListener listener = brandListener;
        if (listener != null) {
            listener.onBrandChanged(this, metadata);
        }
    }

    /**
     * The special SKU set guid is stored and handed to the SKU set unit, which skips the
     * event-source reset, the registry and both listeners. For other SKUs the old state is copied
     * before anything changes and, with recording on, filed under the old SKU so that returning to
     * it restores that pattern and palette. The listener is told before the callback.
     */
    protected void applyMetadata(SkuMetadata metadata, boolean fromApply, ActionCallback callback) {
        if ("SKU_SET_SKU_ID".equals(metadata.getGuid())) {
            setSkuMetadata(metadata);
            skuSetUnit.notifySeriesChange(metadata, fromApply);
            return;
        }
        YMKApplyBaseEvent.clearSource();
        SkuState oldState = getState();
        if (recordRegistry) {
            registry.register(oldState.sku, new SkuUnitRegistry.SkuUnitEntry(oldState.pattern, oldState.palette));
        }
        applySkuMetadataFromTemplate(metadata);
        SeriesChangeListener listener = seriesListener;
        if (listener != null) {
            listener.onSeriesChange(this, metadata, fromApply);
        }
        SeriesChangeCallback changeCallback = seriesCallback;
        if (changeCallback != null) {
            changeCallback.onSeriesChange(this, metadata, fromApply, callback);
        }
    }

    protected void notifyItemChanged(int index) {
        ItemChangeListener listener = itemListener;
        if (listener != null) {
            listener.onItemChanged(this, index);
        }
    }

    protected void notifySizeChanged(int index) {
        SizeChangeListener listener = sizeListener;
        if (listener != null) {
            listener.onSizeChanged(this, index);
        }
    }

    public final void refreshOptions() {
        skuPanel.reloadOptions();
    }

    public final void setSkuId(String skuId) {
        skuPanel.selectSkuById(skuId);
    }

    public final void showSkuView() {
        skuPanel.showSkuView();
    }

    /**
     * Linear search comparing ids with equals, so each item's id must be non-null; -1 when absent.
     * The trace section is closed by try-with-resources even on the early return.
     */
    public static int indexOfId(List<? extends SkuItem<?>> items, String id) {
        int size = items.size();
        try (DebugLog.TraceSection section = DebugLog.trace("SkuUnit", "indexOf(ID)")) {
            for (int i = 0; i < size; i++) {
                if (items.get(i).getId().equals(id)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Both id and color indexes must match; getColorIndexes turns an unset value into "", so a
     * palette without indexes matches only an empty colorIndexes.
     */
    public static int indexOfIdAndIndexes(List<Palette> palettes, String id, String colorIndexes) {
        int size = palettes.size();
        try (DebugLog.TraceSection section = DebugLog.trace("SkuUnit", "indexOf(ID)")) {
            for (int i = 0; i < size; i++) {
                Palette palette = palettes.get(i);
                if (palette.getId().equals(id) && palette.getColorIndexes().equals(colorIndexes)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * A target with color indexes matches only on id plus indexes. Without them the id is tried
     * first and then the colors: the first palette whose color count and color list equal the
     * target's wins. For example, a target with id X and two colors, where the list lacks X but
     * holds a palette with those two colors, gives that palette's index.
     */
    public static int indexOfPalette(List<Palette> palettes, Palette target) {
        if (!TextUtils.isEmpty(target.getColorIndexes())) {
            return indexOfIdAndIndexes(palettes, target.getId(), target.getColorIndexes());
        }
        int index = indexOfId(palettes, target.getId());
        if (index >= 0) {
            return index;
        }
        int size = palettes.size();
        try (DebugLog.TraceSection section = DebugLog.trace("SkuUnit", "indexOf(List<YMKPrimitiveData.MakeupColor>)")) {
            for (int i = 0; i < size; i++) {
                YMKPrimitiveData.PalettePrimitive data = palettes.get(i).getData();
                if (colorListsMatch(PanelDataCenter.getColors(data), data.getColorCount(),
                        PanelDataCenter.getColors(target.getData()), target.getData().getColorCount())) {
                    return i;
                }
            }
        }
        return -1;
    }

    public static boolean colorListsMatch(List<YMKPrimitiveData.MakeupColor> colors, int colorCount,
            List<YMKPrimitiveData.MakeupColor> otherColors, int otherColorCount) {
        // Both counts must agree and be positive and both lists non-empty; only then are the lists
        // compared with List.equals. For example counts 2 and 2 with equal lists give true, while
        // counts 0 and 0 give false even for equal lists.
        if (colorCount == otherColorCount && colorCount > 0 && otherColorCount > 0 && !colors.isEmpty()
                && !otherColors.isEmpty()) {
            return colors.equals(otherColors);
        }
        return false;
    }

    private static SkuItem<?> checkItem(SkuItem<?> item) {
        Checks.checkNotNull(item, "item is null");
        Checks.checkNotNull(item.getId(), "item.getID() is null");
        return item;
    }

    /**
     * Reports a null item or null id as a non-fatal error and returns normally, so callers store
     * the value anyway.
     */
    private static void validateItem(SkuItem<?> item) {
        try {
            checkItem(item);
        } catch (Throwable e) {
            Globals.onNonFatalError();
            Log.report("SkuUnit", e);
        }
    }

    /**
     * Only reports an empty list; callers still return it.
     */
    private static void checkItemsNotEmpty(Collection<? extends Selectable<?>> items) {
        if (items.isEmpty()) {
            Globals.onNonFatalError();
            Log.report("SkuUnit", new IllegalStateException("items is empty"));
        }
    }

    /**
     * Adds the current palette when it is set, fits the requested color count, is not hidden for
     * the SKU's type, is wanted by addCurrentPalette and is not already listed. The fit holds when
     * either the palette's color count or its color index count equals colorCount; for example a
     * four-color palette with indexes "0,2" fits a request for 2.
     */
    protected void appendBrandPalette(List<Palette> list, int colorCount) {
        Palette palette = getBrandPalette();
        if (palette != Palette.NONE
                && (palette.getData().getColorCount() == colorCount || palette.getColorIndexList().size() == colorCount)
                && !SkuManager.getInfoCache().isPaletteHidden(getSkuMetadata().getType(), palette.getId())) {
            if (addCurrentPalette && indexOfPalette(list, palette) == -1) {
                list.add(palette);
            }
        }
    }

    final void logInfo(String tag, String prefix, String message) {
        // Takes one state snapshot so the pattern and palette in the log line belong to the logged
        // SKU.
        SkuState state = getState();
        String details = " mBeautyMode=" + beautyMode + ", mSku={" + state.sku + "}, mPattern={" + state.pattern
                + "}, mPalette={" + state.palette + "}, mType={" + featureType + "}, mSubTypes={" + subTypes + "}";
        Log.debug(tag, prefix + details + (TextUtils.isEmpty(message) ? "" : ", " + message));
    }

    public final void clearPanel() {
        skuPanel.clear();
    }

    public final void clearRegistry() {
        registry.clear();
    }

    /**
     * Adapts a Runnable to callLocked by returning null.
     */
    void runLocked(Lock lock, Runnable task) {
        callLocked(lock, () -> {
            task.run();
            return null;
        });
    }

    <T> T callLocked(Lock lock, Callable<T> task) {
        try {
            lock.lock();
            return task.call();
        } catch (Throwable t) {
            throw ThrowableUtils.propagate(t);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Compares customer ids as longs, so "007" in the cached list matches a SKU customer id of
     * "7". A missing cache gives false, and a JSON error is logged and also gives false.
     */
    public static boolean isLuxurySku(SkuMetadata metadata) {
        JSONObject response = ModifiedDateCacheUtils.LUXURY_STATUS.getCache();
        if (response == null) {
            return false;
        }
        try {
            JSONArray array = response.getJSONArray("luxuryCustomerIds");
            if (array != null && array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    String s = array.get(i).toString();
                    if (Long.parseLong(metadata.getCustomerId()) == Long.parseLong(s)) {
                        return true;
                    }
                }
            }
        } catch (JSONException e) {
            Log.error("SkuPanel getLuxuryBrands", "error: " + e);
        }
        return false;
    }

    /**
     * Does nothing unless the SKU debug info test flag is on; the host view must then contain the
     * debug text view. Consultation mode adds the pattern and palette names.
     */
    private void showSkuDebugInfo() {
        if (!TestConfigHelper.getInstance().isSkuDebugInfoEnabled()) {
            return;
        }
        TextView debugInfo = (TextView) getPanel().getHost().findViewById(R.id.sku_debug_info_text);
        debugInfo.setVisibility(View.VISIBLE);
        SkuState state = getState();
        String infoStr = "sku id: " + state.sku.getGuid() + "\npattern id: " + state.pattern.getId() + "\npalette id: "
                + state.palette.getId();
        debugInfo.setText(QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled()
                ? infoStr + "\npattern name: " + ConsultationModeUnit.getPatternName(state.pattern) + "\npalette name: "
                + ConsultationModeUnit.getPaletteName(beautyMode, state.palette) : infoStr);
    }

    /** Makes sure the local SKUs are loaded before SKUs are queried. */
    public static void prepareSkuQuery() {
        if (!SkuManager2.getInstance().isLocalSkuLoaded()) {
            SkuManager2.getInstance().loadLocalSkus();
        }
    }

    public static List<String> getWhiteList() {
        // Computed on each call, so a change to exclusive mode or the video consultation config
        // shows up in the next query.
        return CollectionUtils.concat(skuWhiteList, getExclusiveSkuIds());
    }

    /** The SKU ids whose shades may be shown: the white list. */
    public static List<String> getShadeFilter() {
        return getWhiteList();
    }

    /**
     * Walks the whole combined list on every lookup; many SKU manager calls pass this flag.
     */
    public static boolean isWhiteListed(String skuId) {
        return getWhiteList().contains(skuId);
    }

    /**
     * Stops at the first selectable SKU; an empty list gives false.
     */
    boolean hasSelectableSkus(List<SkuMetadata> metadataList) {
        for (SkuMetadata metadata : metadataList) {
            if (isSelectable(metadata)) {
                return true;
            }
        }
        return false;
    }

    /** The try-more hint is offered only when there is another SKU to try. */
    boolean isTryMoreEnabled() {
        return getSkus().size() > 1;
    }

    /**
     * Both visibility hooks report the visibility value as the size through the size listener.
     */
    void notifyVendorVisibility(int visibility) {
        notifySizeChanged(visibility);
    }

    void notifySeriesVisibility(int visibility) {
        notifySizeChanged(visibility);
    }

    /** Whether a series may be chosen in the list: builtin SKUs always, others unless blocked. */
    public static boolean isSelectable(SkuMetadata metadata) {
        return SkuManager2.isPerfect(metadata) || !SkuManager.isBlockedGuid(metadata.getGuid());
    }

    public static void clearWhiteList() {
        ConsultationModeUnit.log("SkuUnit", "clearWhiteList");
        skuWhiteList.clear();
    }

    /**
     * Ids already supplied by exclusive mode or video consultation are not added again. Adding the
     * same other id twice keeps two entries, which isWhiteListed does not mind.
     */
    public static void addToWhiteList(String skuId) {
        ConsultationModeUnit.log("SkuUnit", "addSkuIdToWhiteList " + skuId);
        if (!getExclusiveSkuIds().contains(skuId)) {
            skuWhiteList.add(skuId);
        }
    }

    public static boolean isInPaletteWhiteList(String guid) {
        return paletteWhiteList.contains(guid);
    }

    public static void clearPaletteWhiteList() {
        ConsultationModeUnit.log("SkuUnit", "clearPaletteWhiteList");
        paletteWhiteList.clear();
    }

    public static void addToPaletteWhiteList(String guid) {
        ConsultationModeUnit.log("SkuUnit", "addSkuItemGuidToPaletteWhiteList " + guid);
        // No duplicate check here either; contains still answers the same.
        paletteWhiteList.add(guid);
    }

    // True when a palette white list is active and the given palette is not on it
    public static boolean isPaletteExcluded(String guid, boolean isBuiltin) {
        // With the list active and non-empty, built-in palettes are dropped outright. For example,
        // with the list [a] a built-in palette is excluded, SKU palette a is kept and SKU palette
        // b is excluded; an empty list excludes nothing.
        return isQuickLaunchWhiteListActive() && !paletteWhiteList.isEmpty() && (isBuiltin || !isInPaletteWhiteList(guid));
    }

    public static boolean isInPatternWhiteList(String guid) {
        return patternWhiteList.contains(guid);
    }

    public static void clearPatternWhiteList() {
        ConsultationModeUnit.log("SkuUnit", "clearPatternWhiteList");
        patternWhiteList.clear();
    }

    public static void addToPatternWhiteList(String guid) {
        ConsultationModeUnit.log("SkuUnit", "addSkuItemGuidToPatternWhiteList " + guid);
        patternWhiteList.add(guid);
    }

    // True when a pattern white list is active and the given pattern is not on it
    private static boolean isPatternExcluded(String guid, boolean isBuiltin) {
        // Same rule as isPaletteExcluded, for pattern ids.
        return isQuickLaunchWhiteListActive() && !patternWhiteList.isEmpty() && (isBuiltin || !isInPatternWhiteList(guid));
    }

    /**
     * Exclusive mode takes precedence over video consultation; with neither active the list is
     * empty. A new list is built each time, so callers may change it.
     */
    public static List<String> getExclusiveSkuIds() {
        List<String> ids = new ArrayList<>();
        if (ExclusiveModeUnit.isActive()) {
            ids.addAll(ExclusiveModeUnit.getLoadedSkus());
        } else if (VideoConsultationUtility.isEnabled()) {
            ids.addAll(VideoConsultationUtility.getConfig().getSkuIds());
        }
        return ids;
    }

    public static boolean shouldShowNonDeleted() {
        // Logs both mode flags on every call, which is every SKU query.
        ConsultationModeUnit.log("SkuUnit",
                "check is need to show NonDeletedSku ExclusiveModeUnit enable " + ExclusiveModeUnit.isActive()
                + " VideoConsultationUtility enable " + VideoConsultationUtility.isEnabled());
        return !ExclusiveModeUnit.isActive() && !VideoConsultationUtility.isEnabled();
    }

    public static boolean isQuickLaunchWhiteListActive() {
        // Needs consultation mode plus either a store id or an active consultation unit.
        return QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled()
                && (!TextUtils.isEmpty(QuickLaunchPreferenceHelper.QuickLaunchSettings2.getStoreId())
                || ConsultationModeUnit.isActive());
    }

    /**
     * Overridden by FaceContourUnit and EyeShadowUnit to require SKUs, and by HairDyeUnit to
     * follow a stored preference.
     */
    boolean isSelectionEnabled() {
        return true;
    }

    /**
     * Empty hooks run by notifyShown and notifyHidden; subclasses here do not override them.
     */
    protected void onShow() {}

    protected void onHide() {}

    /**
     * Implementations turn the feature's default selection into one for the current pattern and
     * palette.
     */
    public abstract Selection adjustSelection(Selection defaultSelection);

    public abstract Pattern2 getBrandPattern();

    /**
     * Implementations derive a pattern for the given state; with withSet true they also store it
     * through setBrandPattern.
     */
    public abstract Pattern2 getPatternFor(SkuState state, boolean withSet);

    public abstract Pattern2 getPattern(boolean withSet);

    /**
     * GeneralUnit adds the current palette and reports an empty list; subclasses change how ids
     * are chosen.
     */
    public abstract List<Palette> getPalettes(int colorCount);

    public abstract List<Palette> getPalettesWithStyle(int colorCount, YMKPrimitiveData.LipstickStyle.Style style);

    public abstract List<Palette> getPalettesForSku(SkuMetadata metadata, int colorCount);

    public abstract Palette getBrandPalette();

    /**
     * Implementations derive a palette for the given state; with withSet true they also store it
     * through setBrandPalette.
     */
    public abstract Palette getPaletteFor(SkuState state, boolean withSet);

    public abstract Palette getPaletteFor(boolean withSet);

    public abstract List<Pattern2> getPatterns();

    public abstract List<Palette> getDefaultPalettes();

    public abstract List<Palette> getUserPalettes();

    public abstract int getColorCount();

    /**
     * A non-builtin SKU may carry its own default intensity and size on its pattern; values below
     * zero mean unset and keep the given value.
     */
    public SliderValues reviseValues(SliderValues values) {
        if (isBuiltinSku()) {
            return values;
        }
        // Reached only for non-built-in SKUs, whose current pattern supplies the values.
        YMKPrimitiveData.PatternPrimitive data = getBrandPattern().getData();
        float intensity = data.getDefaultIntensity();
        float shape = data.getDefaultSize();
        // Values are rounded to the nearest integer, so a default intensity of 62.6 gives 63; a
        // value of -1 keeps the incoming one. The result is a new object, and the input is not
        // changed.
        return new SliderValues.Builder()
                .setIntensity(intensity >= 0 ? Math.round(intensity) : values.getIntensity())
                .setShape(shape >= 0 ? Math.round(shape) : values.getShape())
                .build();
    }

    public boolean hasDefaultIntensity() {
        // Same test as reviseValues uses for intensity: a non-negative default on the current
        // pattern.
        return !isBuiltinSku() && getBrandPattern().getData().getDefaultIntensity() >= 0;
    }

    /** Whether the current SKU offers palettes of more than one color. */
    public boolean supportsMultiColor() {
        if (isBuiltinSku()) {
            // For the built-in SKU it is enough that the panel data lists any two-color palette
            // for the mode.
            return !PanelDataCenter.getPaletteIds(beautyMode, 2).isEmpty();
        }
        // Other SKUs must offer a palette with more than one color in the two-color list; NONE is
        // skipped.
        for (Palette palette : getPalettes(2)) {
            if (palette != Palette.NONE && palette.getData().getColorCount() > 1) {
                return true;
            }
        }
        return false;
    }

    // Names the panels use for the members above.

    public Palette getPalette() {
        return getBrandPalette();
    }

    public Palette getSelectedPalette() {
        return getBrandPalette();
    }

    public Pattern2 getPattern() {
        return getBrandPattern();
    }

    public Pattern2 getSelectedPattern() {
        return getBrandPattern();
    }

    public Pattern2 getSelectedItem() {
        return getBrandPattern();
    }

    public final void setPattern(Pattern2 pattern) {
        setBrandPattern(pattern);
    }

    public final void setSelectedPattern(Pattern2 pattern) {
        setBrandPattern(pattern);
    }

    public final void setPalette(Palette palette) {
        setBrandPalette(palette);
    }

    public final void setSelectedPalette(Palette palette) {
        setBrandPalette(palette);
    }

    public final void selectPalette(Palette palette) {
        setBrandPalette(palette);
    }

    public SkuSetUnit getSkuSetUnit() {
        return getExtraUnit();
    }

    public final boolean isBuiltInSku() {
        return isBuiltinSku();
    }

    public final boolean isDefaultSku() {
        return isBuiltinSku();
    }

    public final SkuMetadata getSku() {
        return getSkuMetadata();
    }

    public final SkuMetadata getCurrentSku() {
        return getSkuMetadata();
    }

    public final SkuMetadata getSelectedSku() {
        return getSkuMetadata();
    }

    public final SkuMetadata getMetadata() {
        return getSkuMetadata();
    }

    public final SkuMetadata getSkuInfo() {
        return getSkuMetadata();
    }

    public void resetSelection() {
        resetBrandSelection();
    }

    /** Clears the brand selection and the selected SKU set. */
    public void clearState() {
        resetBrandSelection();
        // Does nothing while the unit has SkuSetUnit.EMPTY or no SKU set unit.
        setSkuSetItem(SkuSetUnit.SkuSetItem.EMPTY);
    }

    public Pattern2 getSelectedPattern(boolean withSet) {
        return getPattern(withSet);
    }

    public com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuMode getSkuMode() {
        // Any SKU that SkuManager2 does not call Perfect maps to NORMAL, including the built-in
        // SKU unless it counts as Perfect.
        return SkuManager2.isPerfect(getSkuMetadata())
                ? com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuMode.PERFECT
                : com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuMode.NORMAL;
    }

    public boolean isPerfect() {
        return getSkuMode() == com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuMode.PERFECT;
    }

    /** True once the user picked an item in this unit. */
    public boolean hasChanges() {
        // Reads the plain userSelected field, written without the lock.
        return userSelected;
    }

    public void setModified(boolean modified) {
        // This and the other set...Changed, setApplied, setApplying and setActive methods all
        // write the one userSelected flag, so the last call wins whatever its name.
        setUserSelected(modified);
    }

    public void setSelectionChanged(boolean changed) {
        setUserSelected(changed);
    }

    public void setColorChanged(boolean changed) {
        setUserSelected(changed);
    }

    public void setPaletteChanged(boolean changed) {
        setUserSelected(changed);
    }

    public final void clearPaletteSelection() {
        setBrandPalette(Palette.NONE);
    }

    public final void clearPalette() {
        setBrandPalette(Palette.NONE);
    }

    public boolean isNoneSelected() {
        // Identity check against the NONE instance; a palette with NONE's id built elsewhere does
        // not count.
        return getBrandPalette() == Palette.NONE;
    }

    public final void selectPattern(Pattern2 pattern) {
        setBrandPattern(pattern);
    }

    public final void setPatternMode(Pattern2 pattern) {
        setBrandPattern(pattern);
    }

    public final void setPaletteMode(Palette palette) {
        setBrandPalette(palette);
    }

    public final void applyPalette(Palette palette) {
        setBrandPalette(palette);
    }

    public void resetSeekBars(SeekBarUnit... seekBars) {
        setSeekBars(seekBars);
    }

    public final void updateSkuView() {
        showSkuView();
    }

    public void updateSkuPanel() {
        updatePanel();
    }

    public void setApplied(boolean applied) {
        setUserSelected(applied);
    }

    public void setPaletteEnabled(boolean enabled) {
        setPaletteChanged(enabled);
    }

    public void setApplying(boolean applying) {
        setUserSelected(applying);
    }

    public void setActive(boolean active) {
        setUserSelected(active);
    }

    /** True while the user has not picked anything, so the unit shows its default setting. */
    public boolean isDefaultSetting() {
        return !hasChanges();
    }

    /** Reloads the panel, or with {@code reload} false only refreshes the selection. */
    public void refreshPattern(boolean reload) {
        if (reload) {
            refreshPanel();
        } else {
            refreshSelection();
        }
    }

    public void onSkuSetChanged() {
        refreshPanel();
    }

    /** Picks the template's SKU, pattern and palette; a try-it request for SKU sets picks its focus set. */
    public final io.reactivex.Single<Boolean> applyTemplate(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.TemplateItem item) {
        // Only a try-it URL source supplies a focus SKU set; with it, a non-built-in SKU goes
        // through pickSkuItem, and every other template goes through pickFromTemplate.
        String skuSetId = item.getSource() instanceof SkuTemplateUtils.SkuTryItUrl ? ((SkuTemplateUtils.SkuTryItUrl) item.getSource()).getFocusSkuSetId() : "";
        return applySku(new PickItem(item.getBeautyMode(), item.getSkuId(), skuSetId, item.getPatternId(), item.getPaletteId(),
                "", item, false, item.isPatternOnly()));
    }

    public List<Palette> getColors() {
        return getDefaultPalettes();
    }

    public List<Palette> getPaletteItems() {
        return getDefaultPalettes();
    }

    /** The single-colour palettes of the SKU, the unit's own (its callers pass getSkuMetadata()). */
    public List<Palette> getPaletteItems(SkuMetadata metadata) {
        return getPalettes(1);
    }

    /** The back button of the panel: the activity goes back. */
    public void goBack() {
        getPanel().getActivity().onBackPressed();
    }

    public void refresh() {
        refreshPanel();
    }

    public void reload() {
        refreshPanel();
    }

    /** The camera panel has slid in: its SKU bar marks the unit's SKU; the SKU set picked meanwhile stays selected. */
    public void onPanelEntered() {
        refreshSelection();
    }

    public final void restoreSelection() {
        refreshSelection();
    }

    public final void refreshSliders() {
        refreshOptions();
    }

    public void refreshItems() {
        refreshPanel();
    }

    /** A SKU set is shown instead of palettes: no single palette stays selected. */
    public void prepareSkuSetMode() {
        clearPaletteSelection();
    }

    /** A brand SKU (neither built in nor empty) drives the panel. */
    public boolean isTemplateApplied() {
        return !isBuiltinSku() && isCustomSku();
    }

    public final SkuPanel getSkuFeature() {
        return getPanel();
    }

    public final SkuPanel getSkuContext() {
        return getPanel();
    }

    public final SkuPanel getItemProvider() {
        return getPanel();
    }

    /** Whether the SKU the state was edited with differs from this unit's SKU. */
    public io.reactivex.Single<Boolean> checkSkuSwitch(final SessionState state) {
        // fromCallable runs on the subscriber's thread, since no scheduler is set. An editor that
        // is missing or holds an empty SKU guid counts as no switch.
        return io.reactivex.Single.fromCallable(() -> {
            com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter.DataEditor editor =
                    state.getEditData().getEditor(beautyMode);
            return editor != null && !TextUtils.isEmpty(editor.getSkuGuid())
                    && !editor.getSkuGuid().equals(getSkuMetadata().getGuid());
        });
    }

    public final void clearFeatures() {
        clearPalette();
    }

    public final Selection adjust(Selection selection) {
        return adjustSelection(selection);
    }

    public boolean hasSkus() {
        return hasSkuItems();
    }

    public List<SkuStyle> getStyles() {
        return getSkuItems();
    }

    public List<Palette> loadPalettes(int colorCount) {
        return getPalettes(colorCount);
    }

    public final io.reactivex.Single<Boolean> loadItems(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.TemplateItem item) {
        return applyTemplate(item);
    }

    /** Rejects an empty SKU guid. */
    public static void checkGuid(String skuGuid) {
        if (TextUtils.isEmpty(skuGuid)) {
            throw new IllegalArgumentException("empty sku guid");
        }
    }

    /** The panel's sub type; NONE for panels without one (a lipstick panel, say). */
    public final CurrentSelection getSelection() {
        // A panel with no sub type reports NONE instead of null.
        final ItemSubType subType = getPanel().getItemSubType();
        return new CurrentSelection(subType != null ? subType : ItemSubType.NONE);
    }

    /** The sub type of the item the panel currently shows. */
    public static final class CurrentSelection {
        private final ItemSubType itemSubType;

        CurrentSelection(ItemSubType itemSubType) {
            this.itemSubType = itemSubType;
        }

        public ItemSubType getItemSubType() {
            return itemSubType;
        }
    }

    public void setPatternApplied(boolean applied) {
        setApplied(applied);
    }

    /** Unlocks the brand so another brand may be picked again. */
    public void releaseLock() {
        getPanel().setBrandLocked(false);
    }

    public final SkuMetadata getNormalSku() {
        return getSkuMetadata();
    }

    /** The current SKU when it is a real (non-empty) SKU, else the placeholder metadata. */
    public final SkuMetadata getCustomSku() {
        return isCustomSku() ? getSkuMetadata() : SkuManager2.PERFECT_METADATA;
    }

    public List<Pattern2> getPatternHolders() {
        return getPatterns();
    }

    public List<Palette> getSkuSets(int colorCount) {
        return getPalettes(colorCount);
    }

    /** The SKU is expanded into a picked pattern or palette, or SKU set, which the panel's lists show. */
    public boolean isExpanded() {
        // Reads skuSetUnit directly; the builder supplies SkuSetUnit.EMPTY when none was set, and
        // an EMPTY selection with no pattern or palette gives false.
        return hayPaletteChange() || skuSetUnit.getSelectedSkuSet() != SkuSetUnit.SkuSetItem.EMPTY;
    }

    /** Display name of the style of the current SKU's series; empty when none matches. */
    public String getSeriesName() {
        // The first style whose series id equals the SKU's wins; a SKU without a series id gives
        // "".
        String seriesId = getSkuMetadata().getSeriesId();
        if (!TextUtils.isEmpty(seriesId)) {
            for (SkuStyle style : getSkuItems()) {
                if (seriesId.equals(style.getSeriesId())) {
                    return style.getDisplayName();
                }
            }
        }
        return "";
    }

    public SkuPanel.BrandUI getBrandUI() {
        return getBrand();
    }

    /** The patterns of the current SKU (series), as the pattern list shows them. */
    public List<Pattern2> getSeriesSource() {
        return getPatterns();
    }

    /** The key the palettes are listed by: the unit's color count. */
    public int getPaletteKey() {
        return getColorCount();
    }

    /** The palettes the unit offers, for a palette list to show. */
    public List<Palette> getPaletteState() {
        return getDefaultPalettes();
    }

    /** Selects the SKU set in the unit's SKU sets ({@link SkuSetUnit.SkuSetItem#EMPTY}: none). */
    public void setSkuSetItem(SkuSetUnit.SkuSetItem item) {
        // Guarding on EMPTY keeps a unit without SKU sets from forwarding the call.
        if (skuSetUnit != null && skuSetUnit != SkuSetUnit.EMPTY) {
            skuSetUnit.setSelectedSkuSet(item);
        }
    }

    public List<Palette> getPalettes() {
        return getDefaultPalettes();
    }

    public List<Palette> getPaletteList() {
        return getDefaultPalettes();
    }

    public List<Palette> getPalettes2() {
        return getDefaultPalettes();
    }

    /** A changeable copy of the default palettes. */
    public List<Palette> getPaletteHolders() {
        // A new list each call, so the caller may change it without touching the unit's sources.
        return new ArrayList<>(getDefaultPalettes());
    }

    public List<Palette> getPalettes(int colorCount, YMKPrimitiveData.LipstickStyle.Style style) {
        return getPalettesWithStyle(colorCount, style);
    }

    public List<Palette> getPalettes(SkuMetadata metadata, int colorCount) {
        return getPalettesForSku(metadata, colorCount);
    }

    public List<Pattern2> getDefaultPatterns() {
        return getPatterns();
    }

    public List<ItemSubType> getItemSubTypes() {
        return getSubTypes();
    }

    protected String getSkuTitle(SkuMetadata metadata) {
        return getSkuTitleText(metadata);
    }

    protected String getSkuLogoUrl(SkuMetadata metadata) {
        return getSkuIconPath(metadata);
    }

    protected String getSeriesIconUrl() {
        return getSkuIcon();
    }

    protected String getBrandIconUrl() {
        return getSkuIcon();
    }

    /** The SKU's brand; a built-in SKU is named by its feature. */
    protected String getBrandName() {
        SkuMetadata metadata = getSkuMetadata();
        return SkuManager.isBuiltin(metadata) ? SkuTemplateUtils.getFeatureLabel(getFeatureMode()) : metadata.getBrandName();
    }

    public List<SkuStyle> getVendorStyles() {
        return getSkuItems();
    }

    public List<SkuStyle> getVendors() {
        return getSkuItems();
    }

    List<AdUnitBanners.Banner> getBannersFor(Map<String, List<AdUnitBanners.Banner>> landingBrandMap) {
        return getBannerItems(landingBrandMap);
    }

    public boolean isSubTypeAvailable(ItemSubType type) {
        return hasSubType(type);
    }

    void commitSku(SkuMetadata metadata) {
        notifyItemSelected(metadata);
    }

    void notifyShown() {
        onShow();
    }

    void notifyHidden() {
        onHide();
    }

    void applySelection(SkuMetadata metadata, boolean fromApply, ActionCallback callback) {
        applyMetadata(metadata, fromApply, callback);
    }

    /** The default selection as adjusted for the current SKU; the intensity is its main scale. */
    public SliderValues applySelection(Selection selection) {
        return new SliderValues.Builder().setIntensity(adjustSelection(selection).getMainScale()).build();
    }

    public final io.reactivex.Completable restoreState(SessionState state) {
        return applySession(state);
    }

    public final io.reactivex.Completable syncWithState(SessionState state) {
        return applySession(state);
    }

    public final void refreshSelection() {
        updateSkuState();
    }

    public final void refreshSkuState() {
        updateSkuState();
    }

    public void initSeekBar(SeekBarUnit... seekBars) {
        setSeekBars(seekBars);
    }

    public void bindSeekBars(SeekBarUnit... seekBars) {
        setSeekBars(seekBars);
    }

    public final void selectSku(SkuMetadata metadata) {
        notifySkuChanged(metadata);
    }

    public final void setSku(SkuMetadata metadata) {
        notifySkuChanged(metadata);
    }

    public final void setSelectedSku(SkuMetadata metadata) {
        notifySkuChanged(metadata);
    }

    /** Selects the SKU the item belongs to. */
    public final void setSelectedSku(SkuItem<?> item) {
        setSelectedSku(item.getSku());
    }

    public Palette resolvePalette(boolean withSet) {
        return getPaletteFor(withSet);
    }

    public Pattern2 resolvePattern(boolean withSet) {
        return getPattern(withSet);
    }

    public static int findPaletteIndex(List<Palette> palettes, String id) {
        return indexOfId(palettes, id);
    }

    public static boolean isSkuInWhiteList(String skuId) {
        return isWhiteListed(skuId);
    }

    public static boolean sourceFor(String skuId) {
        return isWhiteListed(skuId);
    }

    /** The item guid of the SKU's first item; empty when the SKU is not cached (lookups then use the SKU itself). */
    public static String getDefaultItemGuid(String skuId) {
        SkuMetadata metadata = SkuManager2.getSkuCache().getSkuMetadata(skuId);
        // A SKU missing from the cache or listing no items gives "".
        return metadata == null || metadata.getItems().isEmpty() ? "" : metadata.getItems().get(0).getItemGuid();
    }

    public static boolean getSkuIdOrNull(String skuId) {
        return isWhiteListed(skuId);
    }

    public static boolean hasSkuGuid(String skuId) {
        return isWhiteListed(skuId);
    }

    public static void addSkuGuid(String skuId) {
        addToWhiteList(skuId);
    }

    public static void addSkuIdToWhiteList(String skuId) {
        addToWhiteList(skuId);
    }

    public static void addShadeFinderSku(String skuId) {
        addToWhiteList(skuId);
    }

    public static void recordSkuGuid(String skuId) {
        addToWhiteList(skuId);
    }

    public static void clearSkuGuids() {
        clearWhiteList();
    }

    public static void clearSkuWhiteList() {
        clearWhiteList();
    }

    public static boolean hasItemGuid(String guid) {
        return isInPaletteWhiteList(guid);
    }

    public static void addItemGuid(String guid) {
        addToPaletteWhiteList(guid);
    }

    public static void clearItemGuids() {
        clearPaletteWhiteList();
    }

    public static boolean hasAltItemGuid(String guid) {
        return isInPatternWhiteList(guid);
    }

    public static void addAltItemGuid(String guid) {
        addToPatternWhiteList(guid);
    }

    public static void clearAltItemGuids() {
        clearPatternWhiteList();
    }

    public static boolean shouldSkipPalette(String guid, boolean isBuiltin) {
        return isPaletteExcluded(guid, isBuiltin);
    }

    /** Lookups made without a SKU guid do not use the white list. */
    public static boolean defaultSource() {
        return false;
    }

    public boolean isPatternEnabled() {
        return !getPatterns().isEmpty();
    }

    public boolean supportsPatterns() {
        return isPatternEnabled();
    }

    public boolean hasSkuItems() {
        return !isSkusEmpty();
    }

    public boolean isEnabled() {
        return !isSkusEmpty();
    }

    public List<SkuMetadata> getItems() {
        return getSkus();
    }

    public String getType() {
        return featureType;
    }

    public void collapse() {
        hidePanel();
    }

    public void clearSkuSet() {
        refreshPanel();
    }

    /**
     * Not guarded by the lock; written by setUserSelected and the setters that forward to it, read
     * by hasChanges and isDefaultSetting.
     */
    private boolean userSelected;

    /** Marks the current choice as made by the user rather than by a default. */
    public void setUserSelected(boolean userSelected) {
        this.userSelected = userSelected;
    }

    /**
     * Immutable slider pair; values not set on the builder stay 0.
     */
    public static final class SliderValues {
        private final int intensity;
        private final int shape;

        private SliderValues(Builder builder) {
            intensity = builder.intensity;
            shape = builder.shape;
        }

        public int getIntensity() {
            return intensity;
        }

        public int getShape() {
            return shape;
        }

        public static final class Builder {
            private int intensity;
            private int shape;

            public Builder setIntensity(int intensity) {
                this.intensity = intensity;
                return this;
            }

            public Builder setShape(int shape) {
                this.shape = shape;
                return this;
            }

            public SliderValues build() {
                return new SliderValues(this);
            }
        }
    }

    /**
     * Whether two palettes show the same colors: the same color count and, position by position,
     * the same color values.
     */
    public static boolean hasSameColors(List<YMKPrimitiveData.ColorPrimitive> colors, int colorCount,
            List<YMKPrimitiveData.ColorPrimitive> otherColors, int otherColorCount) {
        if (colorCount != otherColorCount || colors == null || otherColors == null) {
            return false;
        }
        // Compares only up to the shortest of the count and the two list sizes, so with count 3
        // and lists of sizes 3 and 2 whose first two colors agree the result is true. Color values
        // are compared as ints.
        int count = Math.min(colorCount, Math.min(colors.size(), otherColors.size()));
        for (int i = 0; i < count; i++) {
            if (colors.get(i).getColor() != otherColors.get(i).getColor()) {
                return false;
            }
        }
        return true;
    }

    public Pattern2 getSelectedSubItem() {
        return getPattern();
    }

    public static String getSubType(String skuGuid) {
        // Returns the type of the SKU found without the white list, whatever the method name says.
        return SkuManager2.getInstance().findSkuById(skuGuid, false).getType();
    }

    public static String resolveFeatureType(String skuGuid) {
        return getSubType(skuGuid);
    }

    public List<Palette> getCustomPalettes() {
        return getUserPalettes();
    }

    public String getSelectedSkuId() {
        return getSkuMetadata().getGuid();
    }

    public final io.reactivex.Completable applySessionState(SessionState state) {
        return restoreState(state);
    }

    /** Restores the state of the session; the subtype is this unit's own. */
    public final io.reactivex.Completable applyState(SessionState state, ItemSubType subType) {
        return restoreState(state);
    }

    public void onColorTabSelected() {
        refreshPanel();
    }

    public void onPatternTabSelected() {
        refreshPanel();
    }

    public void resetPanel() {
        resetSelection();
    }

    /** Selects the first default pattern (or NONE); {@code apply} also makes it the brand pattern. */
    public Pattern2 selectDefaultPattern(boolean apply) {
        // An empty default list gives NONE, which is then stored as well when apply is true.
        List<Pattern2> patterns = getDefaultPatterns();
        Pattern2 pattern = patterns.isEmpty() ? Pattern2.NONE : patterns.get(0);
        if (apply) {
            selectPattern(pattern);
        }
        return pattern;
    }

    /** The builder under the name the editing panels use. */
    public static class Builder extends SkuUnitBuilder {
        public Builder(EditingSessionPanel editingPanel) {
            super(editingPanel);
        }
    }

    /**
     * Collects settings for one unit. Each constructor wraps its host in the matching SkuPanel
     * subclass and wires the host as size or item listener; build then creates the unit. Setters
     * return the builder, and several names lead to the same setting.
     */
    public static class SkuUnitBuilder {
        private SeriesChangeListener seriesListener;
        private SeriesChangeCallback seriesCallback;
        private BrandChangeListener brandListener;
        private boolean recordRegistry;
        private boolean skipCompletion;
        private boolean showAll;
        private boolean enable3d;
        private String defaultItemId;
        private String defaultPaletteId;
        /**
         * ALWAYS unless setShowCondition gets a non-null condition.
         */
        private ShowCondition showCondition = ShowCondition.ALWAYS;
        private List<ItemSubType> subTypes = Collections.emptyList();
        /**
         * Exactly two slider slots; setSeekBar writes by index.
         */
        private final SeekBarUnit[] seekBars = new SeekBarUnit[2];
        private boolean panelVisibility = true;
        /**
         * Already true by default, so enableRefresh and enableAutoSelect only matter after
         * disableFetchOnEmpty.
         */
        private boolean fetchOnEmpty = true;
        private boolean checkLayout = true;
        private boolean addCurrentPalette = true;
        /**
         * The default set of modes; enableSkuSelector, enableVideoConsultationMode and
         * setSupportedMode replace it.
         */
        private Set<SupportedMode> supportedModes = SupportedMode.DEFAULT_MODES;
        private List<String> extraIds = Collections.emptyList();
        /**
         * Never null unless setSkuSetUnit is given null, which SkuUnit code reads without a check.
         */
        private SkuSetUnit skuSetUnit = SkuSetUnit.EMPTY;
        private final SkuPanel panel;
        private SizeChangeListener sizeListener;
        private ItemChangeListener itemListener;
        private boolean cameraReady;

        public SkuUnitBuilder(CameraBasePanel cameraPanel) {
            // The touch interceptor's answer is the camera panel's capture state.
            panel = new SkuPanel.LiveMakeupSkuPanel(cameraPanel);
            panel.setTouchInterceptor((view, event) -> hasShownCameraPanel(cameraPanel, view, event));
            // Camera panels learn about size changes; only the editing panel constructor wires an
            // item listener.
            sizeListener = cameraPanel;
        }

        public SkuUnitBuilder(OneBrandBasePanel consultationPanel) {
            panel = new SkuPanel.ConsultationSkuPanel(consultationPanel);
            sizeListener = consultationPanel;
        }

        public SkuUnitBuilder(MultiBrandBasePanel consultationPanel) {
            panel = new SkuPanel.MultiBrandSkuPanel(consultationPanel);
            sizeListener = consultationPanel;
        }

        public SkuUnitBuilder(EditingSessionPanel editingPanel, View panelView) {
            panel = new SkuPanel.PanelSkuPanel(editingPanel, panelView);
            itemListener = editingPanel;
        }

        public SkuUnitBuilder(EditingSessionPanel editingPanel) {
            // Uses the editing panel's own view as the panel view.
            this(editingPanel, editingPanel.getView());
        }

        private static boolean hasShownCameraPanel(CameraBasePanel cameraPanel, View view, MotionEvent event) {
            // True while the capture state is active and not paused; the view and event are not
            // read.
            return cameraPanel.captureState.isActive() && !cameraPanel.captureState.isPaused();
        }

        public SkuUnitBuilder setSeriesListener(SeriesChangeListener listener) {
            seriesListener = listener;
            return this;
        }

        /** Same as setSeriesListener (the consultation panels' name). */
        public SkuUnitBuilder setSeriesChangeListener(SeriesChangeListener listener) {
            return setSeriesListener(listener);
        }

        public SkuUnitBuilder setOnSeriesChangeListener(SeriesChangeListener listener) {
            return setSeriesListener(listener);
        }

        public SkuUnitBuilder withSeriesListener(SeriesChangeListener listener) {
            return setSeriesListener(listener);
        }

        public SkuUnitBuilder setExtraUnit(SkuSetUnit unit) {
            return setSkuSetUnit(unit);
        }

        public SkuUnitBuilder setSeriesCallback(SeriesChangeCallback callback) {
            seriesCallback = callback;
            return this;
        }

        public SkuUnitBuilder setActionCallback(SeriesChangeCallback callback) {
            return setSeriesCallback(callback);
        }

        public SkuUnitBuilder setSkuChangedListener(SeriesChangeListener listener) {
            return setSeriesListener(listener);
        }

        public SkuUnitBuilder setOnSkuChangedListener(SeriesChangeListener listener) {
            return setSeriesListener(listener);
        }

        /** Items are fetched again when the list comes back empty. */
        public SkuUnitBuilder enableRefresh() {
            // Sets fetchOnEmpty only; the add-current-palette setting is left as it is.
            fetchOnEmpty = true;
            return this;
        }

        public SkuUnitBuilder setGeneralSkuGuid(String guid) {
            return setDefaultItemId(guid);
        }

        public SkuUnitBuilder setSeekBarCondition(ShowCondition condition) {
            return setShowCondition(condition);
        }

        public SkuUnitBuilder addSeekBar(int index, SeekBarUnit unit) {
            return setSeekBar(index, unit);
        }

        public SkuUnitBuilder setSlider(int index, SeekBarUnit unit) {
            return setSeekBar(index, unit);
        }

        /** The eyebrow panel offers its own SKU modes (normal, camera and eyebrow SKUs). */
        public SkuUnitBuilder enableSkuSelector() {
            return setSupportedModes(java.util.EnumSet.of(SupportedMode.NORMAL, SupportedMode.CAMERA, SupportedMode.EYEBROW));
        }

        /** The default SKU modes, with the current palette added to the list. */
        public SkuUnitBuilder useDefaultSettings() {
            setSupportedModes(SupportedMode.DEFAULT_MODES);
            return setAddCurrentPalette(true);
        }

        /** The series list is laid out in the orientation given; the column count is the panel's own. */
        public SkuUnitBuilder setGridLayout(int orientation, int columnCount) {
            panel.setSeriesLayoutType(orientation);
            return this;
        }

        public SkuUnitBuilder withPaletteMode() {
            return setAddCurrentPalette(true);
        }

        public SkuUnitBuilder enablePalettes() {
            return setAddCurrentPalette(true);
        }

        /** The series (brand) panel is shown. */
        public SkuUnitBuilder enableSeriesPanel() {
            panelVisibility = true;
            return this;
        }

        public SkuUnitBuilder enableSeriesMenu() {
            return enableSeriesPanel();
        }

        /** Every item of the SKU is listed. */
        public SkuUnitBuilder enableSkuItemPanel() {
            return setShowAll(true);
        }

        public SkuUnitBuilder enableDefaults() {
            return useDefaultSettings();
        }

        /** The current palette is picked, fetching again when the list comes back empty. */
        public SkuUnitBuilder enableAutoSelect() {
            // Both flags already default to true, so this restores them after they were turned
            // off.
            fetchOnEmpty = true;
            return setAddCurrentPalette(true);
        }

        /** Only the selected SKU's items are listed. */
        public SkuUnitBuilder enableSingleSkuMode() {
            return setShowAll(false);
        }

        /** The items of every brand are listed. */
        public SkuUnitBuilder enableMultiBrand() {
            return setShowAll(true);
        }

        /** Selections are recorded in the unit registry, so the advanced panel can restore them. */
        public SkuUnitBuilder enableAdvanced() {
            recordRegistry = true;
            return this;
        }

        public SkuUnitBuilder setBrandListener(BrandChangeListener listener) {
            brandListener = listener;
            return this;
        }

        public SkuUnitBuilder setShowCondition(ShowCondition condition) {
            // A null condition keeps the previous one, ALWAYS by default.
            if (condition != null) {
                showCondition = condition;
            }
            return this;
        }

        public SkuUnitBuilder hidePanelVisibility() {
            panelVisibility = false;
            return this;
        }

        public SkuUnitBuilder disableFetchOnEmpty() {
            fetchOnEmpty = false;
            return this;
        }

        public SkuUnitBuilder disableCheckLayout() {
            checkLayout = false;
            return this;
        }

        public SkuUnitBuilder setCompactLayout(boolean isCompactLayout) {
            // Applied to the panel at once, not when build runs.
            panel.setCompactLayout(isCompactLayout);
            return this;
        }

        public SkuUnitBuilder enableSkipCompletion() {
            skipCompletion = true;
            return this;
        }

        public SkuUnitBuilder setShowAll(boolean showAll) {
            this.showAll = showAll;
            return this;
        }

        public SkuUnitBuilder setAddCurrentPalette(boolean add) {
            addCurrentPalette = add;
            return this;
        }

        public SkuUnitBuilder enable3dMode() {
            enable3d = true;
            return this;
        }

        public SkuUnitBuilder setSubTypes(ItemSubType... types) {
            // ImmutableList.copyOf rejects null elements with a NullPointerException, so every sub
            // type must be non-null.
            subTypes = ImmutableList.copyOf(types);
            return this;
        }

        public SkuUnitBuilder setItemSubTypes(ItemSubType... types) {
            return setSubTypes(types);
        }

        public SkuUnitBuilder showSkuPanel() {
            return enableSeriesPanel();
        }

        public SkuUnitBuilder prepare() {
            return useDefaultSettings();
        }

        public SkuUnitBuilder withDefaults() {
            return useDefaultSettings();
        }

        public SkuUnitBuilder withSubTypes(ItemSubType... types) {
            return setSubTypes(types);
        }

        public SkuUnitBuilder withBrandListener(BrandChangeListener listener) {
            return setBrandListener(listener);
        }

        public SkuUnitBuilder withAutoApply() {
            return enableAutoSelect();
        }

        public SkuUnitBuilder withSeekBar(int index, SeekBarUnit unit) {
            return setSeekBar(index, unit);
        }

        public SkuUnitBuilder setSeekBar(int index, SeekBarUnit unit) {
            // Valid indexes are 0 and 1; any other index throws ArrayIndexOutOfBoundsException.
            seekBars[index] = unit;
            return this;
        }

        public SkuUnitBuilder setDefaultItemId(String id) {
            defaultItemId = id;
            return this;
        }

        public SkuUnitBuilder setSupportedModes(Set<SupportedMode> modes) {
            supportedModes = modes;
            return this;
        }

        /** Supports the one mode given. */
        public SkuUnitBuilder setSupportedMode(SupportedMode mode) {
            // The singleton set cannot be changed afterwards.
            return setSupportedModes(Collections.singleton(mode));
        }

        /** Whether the camera was ready when the panel built its unit. */
        public SkuUnitBuilder setCameraReady(boolean ready) {
            cameraReady = ready;
            return this;
        }

        private boolean videoCall;
        private boolean brandVisible = true;
        private boolean availableSkuMode;
        private boolean videoConsultationMode;
        private ShowCondition skuSetCondition = ShowCondition.ALWAYS;

        /** The default SKU modes and settings (see {@link #useDefaultSettings}). */
        public SkuUnitBuilder withDefaultStyle() {
            return useDefaultSettings();
        }

        public SkuUnitBuilder setVideoCall(boolean videoCall) {
            this.videoCall = videoCall;
            return this;
        }

        public SkuUnitBuilder setBrandVisible(boolean visible) {
            brandVisible = visible;
            // The flipper's visibility changes right away, before build.
            panel.getBrandViews().setFlipperVisibility(visible ? View.VISIBLE : View.GONE);
            return this;
        }

        public SkuUnitBuilder hideBrand() {
            return setBrandVisible(false);
        }

        /** The brand settings of the builder; they are set on the builder itself. */
        public SkuUnitBuilder brandOptions() {
            return this;
        }

        public SkuUnitBuilder lockBrand() {
            // Locks the panel's brand at once; releaseLock on the unit unlocks it.
            panel.setBrandLocked(true);
            return this;
        }

        /** When the SKU set list may show. */
        public SkuUnitBuilder setShowSkuSetCondition(ShowCondition condition) {
            skuSetCondition = condition;
            return this;
        }

        /** Only the SKUs available to the video consultation are offered. */
        public SkuUnitBuilder enableAvailableSkuMode() {
            availableSkuMode = true;
            return this;
        }

        public SkuUnitBuilder enableVideoConsultationMode() {
            videoConsultationMode = true;
            // Replaces the supported modes with LIVE, discarding any earlier setSupportedModes
            // call.
            return setSupportedModes(SupportedMode.LIVE);
        }

        public SkuUnitBuilder setSkuSetUnit(SkuSetUnit unit) {
            skuSetUnit = unit;
            return this;
        }

        /**
         * The unit's constructor runs the SKU query before any listener is set, so construction
         * cannot notify anyone. The panel is bound to the unit last, once the unit is fully wired.
         */
        public SkuUnit build() {
            SkuUnit unit = createUnit(panel.getBeautyMode());
            unit.setSeriesListener(seriesListener);
            unit.setSeriesCallback(seriesCallback);
            unit.setBrandListener(brandListener);
            unit.setSizeListener(sizeListener);
            unit.setItemListener(itemListener);
            panel.setSkuUnit(unit);
            return unit;
        }

        /**
         * Accessory modes are tested before the switch, so each accessory mode gets AccessoryUnit
         * whatever its case; modes without a case get GeneralUnit.
         */
        private SkuUnit createUnit(BeautyMode mode) {
            if (mode.isAccessory()) {
                return new AccessoryUnit(this);
            }
            switch (mode) {
                case SKIN_TONER:
                    return new FoundationUnit(this);
                case BLUSH:
                    return new BlushUnit(this);
                case LIP_STICK:
                    return new LipstickUnit(this);
                case EYE_LASHES:
                    return new EyeLashUnit(this);
                case EYE_SHADOW:
                    return new EyeShadowUnit(this);
                case EYE_CONTACT:
                    return new EyeContactUnit(this);
                case FACE_CONTOUR:
                    return new FaceContourUnit(this);
                case EYE_BROW:
                    return new EyeBrowUnit(this);
                case HAIR_DYE:
                    return new HairDyeUnit(this);
                case WIG:
                    return new WigUnit(this);
                default:
                    return new GeneralUnit(this);
            }
        }
    }

    /**
     * Blush lists patterns from several sources for the current palette.
     */
    private static class BlushUnit extends GeneralUnit {
        BlushUnit(SkuUnitBuilder builder) {
            super(builder);
        }

        @Override
        public List<Pattern2> getPatterns() {
            // One snapshot serves the whole listing, so the SKU and palette used below belong
            // together.
            SkuState state = getState();
            List<Pattern2> patterns = new ArrayList<>();
            List<String> patternIds = new ArrayList<>();
            // For a real SKU, the pattern guids stored for the current palette with SKU source are
            // read, dropping any guid that the SKU links as a palette.
            if (!SkuManager.isBuiltin(state.sku) && !SkuManager.isEmptySku(state.sku)) {
                patternIds.addAll(Collections2.filter(LipstickDao.queryGuids(YmkDatabase.readableDatabase(),
                        state.palette.getId(), YMKPrimitiveData.SourceType.SKU), new Predicate<String>() {
                    @Override
                    public boolean apply(String id) {
                        return !SkuManager.getInfoCache().isSkuPaletteLinked(state.sku.getGuid(), id);
                    }
                }));
            }
            // When the SKU type has subscribed ids in consultation mode, only subscribed patterns
            // stay; an empty result then falls back to the built-in sources below.
            if (QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled()
                    && !CollectionUtils.isEmpty(SkuManager.getInfoCache().getSubscribedIds(state.sku.getType()))) {
                patternIds = Lists.newArrayList(Collections2.filter(patternIds, id -> isSubscribed(state, id)));
            }
            // With no SKU patterns the list becomes DEFAULT patterns, then downloads newest first,
            // the reverse of the order the panel data lists them, and for users who are not free
            // the collection and premium patterns.
            if (patternIds.isEmpty()) {
                patternIds.addAll(PanelDataCenter.getPatternIdsBySource(beautyMode, YMKPrimitiveData.SourceType.DEFAULT));
                List<String> downloadedIds = PanelDataCenter.getPatternIdsBySource(beautyMode,
                        YMKPrimitiveData.SourceType.DOWNLOAD);
                Collections.reverse(downloadedIds);
                patternIds.addAll(downloadedIds);
                if (!IAPInfo.getInstance().isFreeUser()) {
                    List<String> collectionIds = PanelDataCenter.getPatternIdsBySource(beautyMode,
                            YMKPrimitiveData.SourceType.MAKEUP_COLLECTION);
                    List<String> premiumIds = PanelDataCenter.getPatternIdsBySource(beautyMode,
                            YMKPrimitiveData.SourceType.MAKEUP_PREMIUM);
                    patternIds.addAll(collectionIds);
                    patternIds.addAll(premiumIds);
                }
            }
            // The current pattern is added before filtering, so it can still be dropped by the
            // pattern white list.
            appendBrandPattern(patternIds, state.pattern);
            for (String id : patternIds) {
                // The exclusion test uses the unit's current SKU, not state.sku; both come from
                // the same unit but are read separately.
                if (isPatternExcluded(id, isBuiltinSku())) {
                    continue;
                }
                patterns.add(new Pattern2(state.palette, state.sku, id, beautyMode));
            }
            checkItemsNotEmpty(patterns);
            return patterns;
        }

        private static boolean isSubscribed(SkuState state, String patternId) {
            return SkuManager.getInfoCache().getSubscribedIds(state.sku.getType()).contains(patternId);
        }
    }

    private static class FoundationUnit extends GeneralUnit {
        FoundationUnit(SkuUnitBuilder builder) {
            super(builder);
        }

        @Override
        protected Palette defaultPalette(SkuState state) {
            // Only the photo-edit panel asks for a face-based recommendation; live panels use the
            // generic default.
            return getPanel() instanceof SkuPanel.PanelSkuPanel ? recommendFoundationPalette() : super.defaultPalette(state);
        }

        /**
         * Sends the first color of each single-color palette to the recommendation, in list order,
         * so the index it returns points into the same list; -1 gives NONE.
         */
        private Palette recommendFoundationPalette() {
            List<Palette> paletteList = getPalettesByCount(1);
            List<YMKPrimitiveData.MakeupColor> colorList = new ArrayList<>();
            for (int i = 0; i < paletteList.size(); i++) {
                colorList.add(paletteList.get(i).getColors().get(0));
            }
            int recommendIndex = VenusHelper.getInstance().recommendFoundationIndex(colorList);
            Log.debug("SkuUnit#Foundation", "getDefaultFoundationPalette, recommendIndex: " + recommendIndex);
            return recommendIndex != -1 ? paletteList.get(recommendIndex) : Palette.NONE;
        }

        @Override
        public List<Pattern2> getPatterns() {
            // Foundation offers no patterns.
            return Collections.emptyList();
        }
    }

    private static class EyeBrowUnit extends GeneralUnit {
        EyeBrowUnit(SkuUnitBuilder builder) {
            super(builder);
        }

        @Override
        protected Palette defaultPalette(SkuState state) {
            // Only the built-in SKU on the photo-edit panel gets the recommendation; brand SKUs
            // keep their own default palette.
            if (isBuiltinSku() && getPanel() instanceof SkuPanel.PanelSkuPanel) {
                return recommendEyeBrowPalette();
            }
            return super.defaultPalette(state);
        }

        // Picks the builtin brow palette whose color is closest to the detected hair color
        private Palette recommendEyeBrowPalette() {
            List<String> paletteIds = PanelDataCenter.getPaletteIds(beautyMode, 1);
            List<Palette> palettes = new ArrayList<>();
            for (String id : paletteIds) {
                palettes.add(new Palette(Pattern2.NONE, getSkuMetadata(), id));
            }
            // The current image's face data must exist; the Checks calls throw when the image
            // state or its face list is null.
            long imageId = StatusManager.getInstance().getImageId();
            ImageStateInfo imageState = StatusManager.getInstance().getImageStateInfo(imageId);
            Checks.checkNotNull(imageState, "current image state is null, imageID = " + imageId);
            Checks.checkNotNull(imageState.getFaces(), "faceInfo is null, face index = " + imageState.faceIndex);
            IntVector hairColor = imageState.getFaces().get(imageState.faceIndex).getFaceData().getAttributes()
                    .getHairColor();
            // Needs at least three channels. Entries 2, 1 and 0 are read as red, green and blue.
            if (hairColor.size() > 2L) {
                int index = 0;
                // The search starts at this bound, so a palette is taken only when its distance is
                // below it; ties keep the earlier palette because the test is strict.
                float minDistance = 442.0F;
                for (int i = 0; i < palettes.size(); i++) {
                    // A palette whose data is the EMPTY primitive is only reported; its colors are
                    // still compared.
                    if (palettes.get(i).getData() == YMKPrimitiveData.PalettePrimitive.EMPTY) {
                        Log.report("SkuUnit#EyeBrow", new IllegalArgumentException("palette is the NULL object"));
                    }
                    YMKPrimitiveData.MakeupColor color = palettes.get(i).getColors().get(0);
                    int red = color.getRed();
                    int green = color.getGreen();
                    int blue = color.getBlue();
                    int hairRed = hairColor.get(2);
                    int hairGreen = hairColor.get(1);
                    int hairBlue = hairColor.get(0);
                    // Red and blue are measured relative to green on both sides, and the green
                    // difference counts at one tenth of its square. For palette (100, 80, 60) and
                    // hair (90, 70, 50): redDiff = (80-100) - (70-90) = 0, greenDiff = 10,
                    // blueDiff = (80-60) - (70-50) = 0, so distance = sqrt(10 × 0.1 × 10) =
                    // sqrt(10), about 3.16.
                    int redDiff = green - red - (hairGreen - hairRed);
                    int greenDiff = green - hairGreen;
                    int blueDiff = green - blue - (hairGreen - hairBlue);
                    float distance = (float) Math.sqrt(
                            (float) (redDiff * redDiff + blueDiff * blueDiff + greenDiff * greenDiff * 0.1));
                    if (minDistance > distance) {
                        index = i;
                        minDistance = distance;
                    }
                }
                // With no palettes the loop does nothing and NONE is returned below.
                if (!palettes.isEmpty()) {
                    return palettes.get(index);
                }
            }
            return Palette.NONE;
        }
    }

    /**
     * Eyelashes behave differently when the panel shows its second sub-type tab.
     */
    private static class EyeLashUnit extends GeneralUnit {
        EyeLashUnit(SkuUnitBuilder builder) {
            super(builder);
        }

        @Override
        protected void notifyItemSelected(SkuMetadata metadata) {
            // The brand listener is told first; then, in eyelash mode, the panel shows the SKU,
            // refreshes its items and hides them, while outside it a brand SKU moves the panel to
            // sub type 0.
            super.notifyItemSelected(metadata);
            if (isEyelashMode()) {
                getPanel().setSelectedSku(metadata);
                getPanel().updateItems();
                hidePanel();
            } else if (!SkuManager.isBuiltin(metadata)) {
                getPanel().selectSubType(0);
            }
        }

        private boolean isEyelashMode() {
            // Needs the EYELASHES sub type and the panel's tab index 1.
            return hasSubType(ItemSubType.EYELASHES) && getPanel().getSubTypeIndex() == 1;
        }

        @Override
        protected String getSkuTitle() {
            // In eyelash mode the title slot gets the SKU icon path and the subtitle its detail
            // path.
            return isEyelashMode() ? getSkuIcon() : super.getSkuTitle();
        }

        @Override
        protected String getSkuSubtitle() {
            return isEyelashMode() ? getSkuDetail() : super.getSkuSubtitle();
        }
    }

    private static class FaceContourUnit extends ProductUnit {
        /**
         * Set by defaultPalette; getPalettes takes its SKU while the unit is still on EMPTY_SKU.
         */
        private SkuState lastState;

        FaceContourUnit(SkuUnitBuilder builder) {
            // The super constructor has already run the SKU query, so isSkusEmpty is valid here:
            // no SKUs give MORE, the photo-edit panel CUSTOM, other panels NORMAL.
            super(builder);
            if (isSkusEmpty()) {
                brandUI = SkuPanel.BrandUI.MORE;
            } else if (getPanel() instanceof SkuPanel.PanelSkuPanel) {
                brandUI = SkuPanel.BrandUI.CUSTOM;
            } else {
                brandUI = SkuPanel.BrandUI.NORMAL;
            }
        }

        @Override
        public List<Palette> getDefaultPalettes() {
            // getPalettes below ignores the count except for logging, so this lists the same
            // palettes as any count.
            return getPalettes(2);
        }

        /**
         * Asks the recommender for the best contour palette and maps its answer back to an index
         * in the full list. Two-color mode applies when any palette qualifies and then sends both
         * layer types; otherwise the sub type chooses the highlight or contour layer. An empty
         * list gives -1.
         */
        private static int indexOfContourPalette(List<Palette> palettes, boolean highlight) {
            if (palettes.isEmpty()) {
                return -1;
            }
            boolean hasTwoColors = hasTwoColorPalette(palettes);
            List<YMKPrimitiveData.MakeupColor> colorValues = new ArrayList<>();
            List<Palette> colorPalettes = new ArrayList<>();
            List<Integer> layerTypes = new ArrayList<>();
            if (hasTwoColors) {
                layerTypes.add(YMKPrimitiveData.Mask.FaceContourLayerType.HIGHLIGHT.ordinal());
                layerTypes.add(YMKPrimitiveData.Mask.FaceContourLayerType.CONTOUR.ordinal());
            } else if (highlight) {
                layerTypes.add(YMKPrimitiveData.Mask.FaceContourLayerType.HIGHLIGHT.ordinal());
            } else {
                layerTypes.add(YMKPrimitiveData.Mask.FaceContourLayerType.CONTOUR.ordinal());
            }
            collectContourColors(palettes, colorValues, colorPalettes, hasTwoColors);
            // The recommender indexes colorPalettes, which can hold fewer entries than palettes,
            // so indexOf maps back. For example, with palettes [A, B, C] where only B and C have
            // two colors, an answer of 0 means B, which is index 1 in palettes.
            return palettes.indexOf(colorPalettes.get(VenusHelper.getInstance()
                    .recommendContourPalettes(colorPalettes.size(), hasTwoColors ? 2 : 1, colorValues, layerTypes)
                    .get(0)));
        }

        /**
         * Fills colorValues and colorPalettes in step. A palette without colors throws. In
         * two-color mode a palette with exactly two color indexes adds the colors at those
         * indexes, skipping any index beyond its color list, and other palettes need two colors
         * and add the first two; palettes that fit neither are left out. In one-color mode each
         * palette adds its first color.
         */
        private static void collectContourColors(List<Palette> palettes, List<YMKPrimitiveData.MakeupColor> colorValues,
                List<Palette> colorPalettes, boolean hasTwoColors) {
            for (Palette palette : palettes) {
                List<YMKPrimitiveData.MakeupColor> paletteColors = palette.getColors();
                if (paletteColors.isEmpty()) {
                    throw new IllegalArgumentException("sku palette makeup color is empty");
                }
                if (hasTwoColors) {
                    if (!TextUtils.isEmpty(palette.getColorIndexes()) && palette.getColorIndexList().size() == 2) {
                        for (Integer index : palette.getColorIndexList()) {
                            int intValue = index;
                            if (paletteColors.size() > intValue) {
                                colorValues.add(paletteColors.get(intValue));
                            }
                        }
                        colorPalettes.add(palette);
                        continue;
                    }
                    if (paletteColors.size() >= 2) {
                        colorValues.add(paletteColors.get(0));
                        colorValues.add(paletteColors.get(1));
                        colorPalettes.add(palette);
                    }
                    continue;
                }
                colorValues.add(paletteColors.get(0));
                colorPalettes.add(palette);
            }
        }

        @Override
        protected Palette defaultPalette(SkuState state) {
            // Stores the state for getPalettes before listing, because the list is built from it
            // when the current SKU is empty.
            logInfo("SkuUnit#FaceContourPattern", "[getDefaultPalette]", "");
            lastState = state;
            List<Palette> palettes = getDefaultPalettes();
            boolean isBuiltin = isBuiltinSku();
            int index = 0;
            // The built-in SKU takes the first palette; brand SKUs on the photo-edit panel take
            // the recommendation and other panels take index 0.
            if (isBuiltin) {
                return !CollectionUtils.isEmpty(palettes) ? palettes.get(0) : Palette.NONE;
            }
            if (getPanel() instanceof SkuPanel.PanelSkuPanel) {
                index = indexOfContourPalette(palettes, getSubTypes().contains(ItemSubType.HIGHLIGHT));
            }
            // The bounds check turns -1 or an out-of-range index into NONE.
            return !CollectionUtils.isEmpty(palettes) && index < palettes.size() && index > -1 ? palettes.get(index)
                    : Palette.NONE;
        }

        @Override
        public List<Pattern2> getPatterns() {
            // Like GeneralUnit.getPatterns, but the adapter is limited to the contour positions
            // and an empty result is not reported.
            SkuState state = getState();
            Palette currentPalette;
            if (isContourPaletteEnabled()) {
                currentPalette = state.palette;
            } else {
                currentPalette = Palette.NONE;
            }
            Pattern2 currentPattern = state.pattern;
            logInfo("SkuUnit#FaceContourPattern", "[getPatterns]",
                    "fetchByPalette=" + isContourPaletteEnabled() + ", palette={" + currentPalette + "}, owner={"
                    + getPanel() + "}");
            BeautyToolPanelItemAdapter adapter = BeautyToolPanelItemAdapter.create(getPanel().getBeautyMode(),
                    currentPalette, state.sku, getContourPositions());
            List<String> ids = filterProductIds(adapter);
            // appendBrandPattern is a no-op in this class, so the current pattern is never added
            // to the list.
            appendBrandPattern(ids, currentPattern);
            logInfo("SkuUnit#FaceContourPattern", "[getPatterns]",
                    "fromPalette=" + adapter.isCustomized() + ", ids={" + ids + "}");
            List<Pattern2> patterns = new ArrayList<>();
            for (int i = 0; i < ids.size(); i++) {
                String id = ids.get(i);
                if (!isPatternExcluded(id, isBuiltinSku())) {
                    patterns.add(new Pattern2(adapter.isCustomized() ? state.palette : Palette.NONE, state.sku, id,
                            beautyMode));
                }
            }
            return patterns;
        }

        @Override
        public List<Palette> getPalettes(int colorCount) {
            logInfo("SkuUnit#FaceContourPattern", "[getPalettes]",
                    "isBuiltin=" + isBuiltinSku() + ", mSubTypes={" + subTypes + "}, colorCount=" + colorCount);
            SkuMetadata metadata;
            // A unit still on EMPTY_SKU lists the SKU from the last defaultPalette call.
            if (getSkuMetadata() == SkuManager.EMPTY_SKU) {
                metadata = lastState.sku;
            } else {
                metadata = getSkuMetadata();
            }
            List<String> ids;
            if (!isBuiltinSku()) {
                ids = PanelDataCenter.getPaletteIdsForSku(metadata.getGuid(), new ItemSubType[0]);
            } else {
                // The built-in SKU lists one-color and then two-color palette ids, whatever
                // colorCount is.
                ids = PanelDataCenter.getPaletteIds(beautyMode, 1);
                ids.addAll(PanelDataCenter.getPaletteIds(beautyMode, 2));
            }
            List<Palette> palettes = new ArrayList<>();
            for (String id : ids) {
                if (isPaletteExcluded(id, isBuiltinSku())) {
                    continue;
                }
                List<String> colorIndexes = PanelDataCenter
                        .getPatternIdsForPalette(id, getContourPositions());
                if (!QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled()) {
                    // Outside consultation mode shorter index sets come first, so "0" is listed
                    // before "0,1"; the sort is stable, so equal lengths keep their order.
                    Collections.sort(colorIndexes, (first, second) -> compareByLength(first, second));
                }
                if (!CollectionUtils.isEmpty(colorIndexes)) {
                    for (String indexes : colorIndexes) {
                        palettes.add(new Palette(Pattern2.NONE, metadata, id, indexes));
                    }
                }
            }
            return palettes;
        }

        private static int compareByLength(String first, String second) {
            return Integer.compare(first.length(), second.length());
        }

        /**
         * No palette means no pattern. Otherwise the patterns for the palette and its color
         * indexes at the contour positions are queried, the current pattern is kept if it is among
         * them, else the first is taken, and an empty result falls back to defaultPattern.
         */
        @Override
        public Pattern2 getPattern(boolean withSet) {
            SkuState state = getState();
            if (state.palette == Palette.NONE) {
                return Pattern2.NONE;
            }
            List<String> ids = PanelDataCenter.queryPatternIdsForPalette(state.palette.getId(),
                    state.palette.getColorIndexes(), getContourPositions(), null);
            logInfo("SkuUnit#FaceContourPattern", "[getPatternByPalette]", "IDs={" + ids + "}, withSet=" + withSet);
            Pattern2 pattern;
            if (ids.isEmpty()) {
                pattern = defaultPattern(state);
            } else {
                boolean isCurrentValid = state.pattern != null && ids.contains(state.pattern.getId());
                pattern = new Pattern2(state.palette, state.sku, isCurrentValid ? state.pattern.getId() : ids.get(0),
                        beautyMode);
            }
            if (withSet) {
                setBrandPattern(pattern);
            }
            return pattern;
        }

        /**
         * Same rule as getPattern, for a given state; unlike getPattern it does not return NONE
         * early for a NONE palette but queries with NONE's id.
         */
        @Override
        public Pattern2 getPatternFor(SkuState state, boolean withSet) {
            List<String> ids = PanelDataCenter.queryPatternIdsForPalette(state.palette.getId(),
                    state.palette.getColorIndexes(), getContourPositions(), null);
            logInfo("SkuUnit#FaceContourPattern", "[getPatternByPalette]", "IDs={" + ids + "}, withSet=" + withSet);
            Pattern2 currentPattern = state.pattern;
            Pattern2 pattern;
            if (ids.isEmpty()) {
                pattern = defaultPattern(state);
            } else {
                boolean isCurrentValid = currentPattern != null && ids.contains(currentPattern.getId());
                pattern = new Pattern2(state.palette, state.sku, isCurrentValid ? currentPattern.getId() : ids.get(0),
                        beautyMode);
            }
            if (withSet) {
                setBrandPattern(pattern);
            }
            return pattern;
        }

        @Override
        List<String> filterProductIds(BeautyToolPanelItemAdapter adapter) {
            // Always asks the adapter for 2D-visible guids, whatever is3dMode says.
            return adapter.getVisibleGuids(false);
        }

        @Override
        protected boolean isSelectionEnabled() {
            return !isSkusEmpty();
        }

        private List<Integer> getContourPositions() {
            // Queries both this unit's position and the combined contour-and-highlight position,
            // so patterns covering both layers are found from either sub type.
            int position = (getSubTypes().contains(ItemSubType.HIGHLIGHT) ? TemplateConsts.PatternPosition.HIGHLIGHT
                    : TemplateConsts.PatternPosition.CONTOUR).getValue();
            int combinedPosition = TemplateConsts.PatternPosition.combine(TemplateConsts.PatternPosition.CONTOUR,
                    TemplateConsts.PatternPosition.HIGHLIGHT);
            return Arrays.asList(new Integer[]{position, combinedPosition});
        }

        private static boolean hasTwoColorPalette(Iterable<Palette> palettes) {
            // A palette qualifies when it has at least two colors and either no color indexes or
            // at least two of them. For example, three colors with indexes "1" do not qualify, and
            // three colors with no indexes do.
            for (Palette palette : palettes) {
                if (!TextUtils.isEmpty(palette.getColorIndexes()) && palette.getColorIndexList().size() < 2
                        || palette.getColors().size() < 2) {
                    continue;
                }
                return true;
            }
            return false;
        }

        /**
         * Empty on purpose of this class's contract: contour lists never gain the current pattern.
         */
        @Override
        void appendBrandPattern(List<String> list, Pattern2 pattern) {}

        @Override
        protected boolean isBrandListVisible(Collection<SkuMetadata> collection) {
            return true;
        }
    }

    private static class HairDyeUnit extends GeneralUnit {
        HairDyeUnit(SkuUnitBuilder builder) {
            super(builder);
        }

        @Override
        protected boolean isSelectionEnabled() {
            // Fine tuning is allowed only after the stored preference is true; it defaults to
            // false.
            return PreferenceHelper.getBoolean("HAS_SHOW_TRY_FINE_TUNE", false);
        }

        @Override
        public List<Palette> getPalettesByCount(int colorCount) {
            List<String> ids;
            if (isBuiltinSku()) {
                ids = PanelDataCenter.getPaletteIds(beautyMode, colorCount);
            } else {
                ids = PanelDataCenter.getPaletteIdsForSku(getSkuMetadata().getGuid(), subTypes.toArray(new ItemSubType[0]));
            }
            String noneId = Palette.NONE.getId();
            // The NONE palette's id is put first so a "no color" entry leads the list; this
            // changes the list the panel data returned.
            ids.add(0, noneId);
            logInfo("SkuUnit#HairDye", "[getPalettes]",
                    "isBuiltin=" + isBuiltinSku() + ", mSubTypes={" + subTypes + "}, colorCount=" + colorCount
                    + ", paletteIds.size()=" + ids.size());
            // Only the built-in SKU with more than one color expands palettes per pattern id, and
            // palettes with no patterns are then left out.
            boolean lookupPatternWithPalette = isBuiltinSku() && colorCount > 1;
            List<Palette> palettes = new ArrayList<>();
            for (String id : ids) {
                if (isPaletteExcluded(id, isBuiltinSku())) {
                    continue;
                }
                if (lookupPatternWithPalette) {
                    List<String> patternIds = PanelDataCenter.getPatternIdsForPalette(id, null);
                    if (!CollectionUtils.isEmpty(patternIds)) {
                        for (String patternId : patternIds) {
                            palettes.add(new Palette(Pattern2.NONE, getSkuMetadata(), id, patternId));
                        }
                    }
                    continue;
                }
                palettes.add(new Palette(Pattern2.NONE, getSkuMetadata(), id));
            }
            return palettes;
        }

        @Override
        public List<Pattern2> getPatterns() {
            return Collections.emptyList();
        }
    }

    private static class EyeContactUnit extends ProductUnitNoPalette {
        EyeContactUnit(SkuUnitBuilder builder) {
            super(builder);
        }

        @Override
        public Palette getPaletteFor(boolean withSet) {
            // Brand SKUs use the generic lookup; the built-in SKU takes the default palette of the
            // current pattern and always stores it, whatever withSet says.
            if (!isBuiltinSku()) {
                return super.getPaletteFor(withSet);
            }
            SkuState state = getState();
            Palette palette = new Palette(state.pattern, state.sku,
                    PanelDataCenter.getDefaultPaletteIdForPattern(state.pattern.getId()));
            setBrandPalette(palette);
            return palette;
        }

        @Override
        protected void appendBrandPalette(List<Palette> list, int colorCount) {
            Palette palette = getBrandPalette();
            if (palette != Palette.NONE && palette.getData().getColorCount() != 0) {
                if (indexOfPalette(list, palette) == -1) {
                    list.add(palette);
                }
            }
        }
    }

    private static class WigUnit extends ProductUnitNoPalette {
        WigUnit(SkuUnitBuilder builder) {
            super(builder);
        }

        @Override
        public Palette getPaletteFor(boolean withSet) {
            // A NONE pattern gives NONE. Otherwise the wig palette id for the pattern is resolved
            // through the panel data, and the palette is built from that primitive's id.
            SkuState state = getState();
            Palette palette;
            if (state.pattern.getId().equals(Pattern2.NONE.getId())) {
                palette = Palette.NONE;
            } else {
                YMKPrimitiveData.PalettePrimitive data = PanelDataCenter.getPalette(
                        Stylist.getInstance().getWigPaletteId(state.pattern.getId()));
                palette = new Palette(state.pattern, state.sku, data.getId());
            }
            logInfo("SkuUnit#Wig", "[getPaletteByPattern]",
                    "paletteId={" + palette.getId() + "}, data={" + String.valueOf(palette.getData()) + "}, palette={"
                    + palette + "}, withSet=" + withSet);
            if (withSet) {
                setBrandPalette(palette);
            }
            return palette;
        }
    }

    private static class AccessoryUnit extends ProductUnitNoPalette {
        AccessoryUnit(SkuUnitBuilder builder) {
            super(builder);
        }

        @Override
        protected Palette defaultPalette(SkuState state) {
            // Accessories have no default palette, for built-in and brand SKUs alike.
            return Palette.NONE;
        }
    }

    /**
     * Base for features whose palettes follow the pattern rather than the other way round.
     */
    private static class ProductUnitNoPalette extends GeneralUnit {
        ProductUnitNoPalette(SkuUnitBuilder builder) {
            super(builder);
        }

        @Override
        public List<Palette> getDefaultPalettes() {
            // Brand SKUs list the palettes the database links to the current pattern; when there
            // are none, the built-in one- and two-color palettes are used instead and are not
            // linked to the pattern.
            if (isBuiltinSku()) {
                return super.getDefaultPalettes();
            }
            SkuState state = getState();
            List<Palette> palettes = new ArrayList<>();
            List<String> ids = LipstickDao.queryPalettes(YmkDatabase.readableDatabase(),
                    ((YMKPrimitiveData.PatternPrimitive) state.pattern.getData()).getId(), null);
            boolean hasSourceId = !ids.isEmpty();
            if (ids.isEmpty()) {
                ids = PanelDataCenter.getPaletteIds(beautyMode, 1);
                ids.addAll(PanelDataCenter.getPaletteIds(beautyMode, 2));
            }
            for (String id : ids) {
                if (isPaletteExcluded(id, isBuiltinSku())) {
                    continue;
                }
                palettes.add(new Palette(hasSourceId ? state.pattern : Pattern2.NONE, state.sku, id));
            }
            checkItemsNotEmpty(palettes);
            return palettes;
        }

        @Override
        protected Palette defaultPalette(SkuState state) {
            if (!isBuiltinSku()) {
                return super.defaultPalette(state);
            }
            // The built-in SKU keeps a set palette, else takes the default palette of the current
            // pattern.
            return state.palette != Palette.NONE ? state.palette
                    : new Palette(state.sku, PanelDataCenter.getDefaultPaletteIdForPattern(state.pattern.getId()));
        }

        @Override
        public boolean isContourPaletteEnabled() {
            // False makes GeneralUnit.getPatterns list patterns without a palette filter.
            return false;
        }
    }

    private static class EyeShadowUnit extends ProductUnit {
        /**
         * The color counts whose built-in palettes getDefaultPalettes lists, in this order.
         */
        private static final ImmutableIntArray DEFAULT_ITEM_SHADOW_COUNT = ImmutableIntArray.of(3, 4, 5, 2, 1);

        EyeShadowUnit(SkuUnitBuilder builder) {
            super(builder);
        }

        @Override
        public List<Palette> getDefaultPalettes() {
            logInfo("SkuUnit#EyeShadow", "[getPalettes]", "isBuiltin=" + isBuiltinSku());
            if (!isBuiltinSku()) {
                // Brand SKUs go through GeneralUnit, whose getPalettes(1) call lands in this
                // class's getPalettes and so in getPalettesForSku.
                return super.getDefaultPalettes();
            }
            List<Palette> palettes = new ArrayList<>();
            // Concatenates the built-in palettes for each count in DEFAULT_ITEM_SHADOW_COUNT
            // order, reporting any empty count.
            for (int i = 0; i < DEFAULT_ITEM_SHADOW_COUNT.length(); i++) {
                palettes.addAll(buildEyeShadowPalettes(getSkuMetadata(), DEFAULT_ITEM_SHADOW_COUNT.get(i)));
            }
            Palette palette = getBrandPalette();
            // The current palette is added unless hidden, unwanted or already listed; unlike
            // appendBrandPalette, its color count is not checked.
            if (palette != Palette.NONE
                    && !SkuManager.getInfoCache().isPaletteHidden(getSkuMetadata().getType(), palette.getId())) {
                if (addCurrentPalette && indexOfPalette(palettes, palette) == -1) {
                    palettes.add(palette);
                }
                return palettes;
            }
            return palettes;
        }

        @Override
        public List<Palette> getPalettes(int colorCount) {
            return getPalettesForSku(getSkuMetadata(), colorCount);
        }

        @Override
        public List<Palette> getPalettesForSku(SkuMetadata metadata, int colorCount) {
            logInfo("SkuUnit#EyeShadow", "[getPalettes(sku, int)]",
                    "isBuiltin=" + isBuiltinSku() + ", colorCount=" + colorCount);
            // A brand SKU takes GeneralUnit's list, which includes the current palette, and
            // expands each palette into one entry per color index set, shorter sets first outside
            // consultation mode; palettes without sets are left out.
            if (!SkuManager.isBuiltin(metadata)) {
                List<Palette> palettes = new ArrayList<>();
                for (Palette palette : super.getPalettes(colorCount)) {
                    List<String> colorIndexes = PanelDataCenter
                            .getPatternIdsForPalette(palette.getId(), null);
                    if (!QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled()) {
                        Collections.sort(colorIndexes, (first, second) -> compareByLength(first, second));
                    }
                    if (!CollectionUtils.isEmpty(colorIndexes)) {
                        for (String indexes : colorIndexes) {
                            palettes.add(new Palette(Pattern2.NONE, metadata, palette.getId(), indexes));
                        }
                    }
                }
                return palettes;
            }
            // The built-in SKU lists the built-in palettes for the count; a custom current palette
            // is left to getUserPalettes.
            List<Palette> palettes = new ArrayList<>(buildEyeShadowPalettes(SkuManager.BUILTIN_SKU, colorCount));
            if (getBrandPalette().getData().getSourceType() != YMKPrimitiveData.SourceType.CUSTOM) {
                appendBrandPalette(palettes, colorCount);
            }
            return palettes;
        }

        private static int compareByLength(String first, String second) {
            return Integer.compare(first.length(), second.length());
        }

        @Override
        public List<Palette> getUserPalettes() {
            logInfo("SkuUnit#EyeShadow", "[getUserPalettes]", "");
            Collection<String> ids = new ArrayList<>();
            // Counts 5 down to 1, so palettes with more colors come first.
            for (int i = 5; i > 0; i--) {
                ids.addAll(PanelDataCenter.getPaletteIdsBySource(BeautyMode.EYE_SHADOW, YMKPrimitiveData.SourceType.CUSTOM, i));
            }
            List<Palette> palettes = new ArrayList<>(buildPalettes(SkuManager.BUILTIN_SKU, ids, false));
            appendCustomBrandPalette(palettes);
            return palettes;
        }

        private void appendCustomBrandPalette(List<Palette> list) {
            Palette palette = getBrandPalette();
            // Only a custom palette not yet listed is added.
            if (palette != Palette.NONE && palette.getData().getSourceType() == YMKPrimitiveData.SourceType.CUSTOM) {
                if (indexOfPalette(list, palette) == -1) {
                    list.add(palette);
                }
            }
        }

        @Override
        protected Palette defaultPalette(SkuState state) {
            logInfo("SkuUnit#EyeShadow", "[getDefaultPalette]", "");
            Palette palette;
            // The built-in SKU takes the panel data's default eye-shadow palette; others use the
            // base rule. Either way the first color index set, when one exists, is attached.
            if (state.isBuiltin()) {
                palette = new Palette(state.sku, PanelDataCenter.getDefaultEyeShadowPaletteId());
            } else {
                palette = super.defaultPalette(state);
            }
            List<String> colorIndexes = PanelDataCenter
                    .getPatternIdsForPalette(palette.getId(), null);
            return !CollectionUtils.isEmpty(colorIndexes)
                    ? new Palette(palette.getPattern(), palette.getSku(), palette.getId(), colorIndexes.get(0)) : palette;
        }

        /**
         * With checkEmpty an empty result is reported; the list is returned either way.
         */
        private static List<Palette> buildPalettes(SkuMetadata metadata, Iterable<String> ids, boolean checkEmpty) {
            List<Palette> palettes = new ArrayList<>();
            for (String id : ids) {
                palettes.add(new Palette(metadata, id));
            }
            if (checkEmpty) {
                checkItemsNotEmpty(palettes);
            }
            return palettes;
        }

        private static List<Palette> buildEyeShadowPalettes(SkuMetadata metadata, int colorCount) {
            return buildPalettes(metadata, getEyeShadowSourceIds(colorCount), true);
        }

        private static List<String> getEyeShadowSourceIds(int colorCount) {
            List<String> ids = new ArrayList<>();
            // Free users get DOWNLOAD and DEFAULT palettes; others also get collection and premium
            // palettes.
            for (YMKPrimitiveData.SourceType type : !IAPInfo.getInstance().isFreeUser()
                    ? Arrays.asList(new YMKPrimitiveData.SourceType[]{YMKPrimitiveData.SourceType.DOWNLOAD,
                    YMKPrimitiveData.SourceType.DEFAULT, YMKPrimitiveData.SourceType.MAKEUP_COLLECTION,
                    YMKPrimitiveData.SourceType.MAKEUP_PREMIUM})
                    : Arrays.asList(new YMKPrimitiveData.SourceType[]{YMKPrimitiveData.SourceType.DOWNLOAD,
                    YMKPrimitiveData.SourceType.DEFAULT})) {
                ids.addAll(PanelDataCenter.getPaletteIdsBySource(BeautyMode.EYE_SHADOW, type, colorCount));
            }
            return ids;
        }

        /**
         * Same rule as FaceContourUnit.getPattern, but the query is not limited to any position.
         */
        @Override
        public Pattern2 getPattern(boolean withSet) {
            SkuState state = getState();
            if (state.palette == Palette.NONE) {
                return Pattern2.NONE;
            }
            List<String> ids = PanelDataCenter.queryPatternIdsForPalette(state.palette.getId(),
                    state.palette.getColorIndexes(), Collections.emptyList(), null);
            logInfo("SkuUnit#EyeShadow", "[getPatternByPalette]", "IDs={" + ids + "}, withSet=" + withSet);
            Pattern2 pattern;
            if (ids.isEmpty()) {
                pattern = defaultPattern(state);
            } else {
                boolean isCurrentValid = state.pattern != null && ids.contains(state.pattern.getId());
                pattern = new Pattern2(state.palette, state.sku, isCurrentValid ? state.pattern.getId() : ids.get(0),
                        beautyMode);
            }
            if (withSet) {
                setBrandPattern(pattern);
            }
            return pattern;
        }

        @Override
        public Pattern2 getPatternFor(SkuState state, boolean withSet) {
            List<String> ids = PanelDataCenter.queryPatternIdsForPalette(state.palette.getId(),
                    state.palette.getColorIndexes(), Collections.emptyList(), null);
            logInfo("SkuUnit#EyeShadow", "[getPatternByPalette]", "IDs={" + ids + "}, withSet=" + withSet);
            Pattern2 currentPattern = state.pattern;
            Pattern2 pattern;
            if (ids.isEmpty()) {
                pattern = defaultPattern(state);
            } else {
                boolean isCurrentValid = currentPattern != null && ids.contains(currentPattern.getId());
                pattern = new Pattern2(state.palette, state.sku, isCurrentValid ? currentPattern.getId() : ids.get(0),
                        beautyMode);
            }
            if (withSet) {
                setBrandPattern(pattern);
            }
            return pattern;
        }

        @Override
        protected String getSkuTitleText(SkuMetadata metadata) {
            if (SkuManager.isBuiltin(metadata)) {
                return super.getSkuTitleText(metadata);
            }
            // For brand SKUs the title slot gets the SKU's icon URI instead of a title text.
            return SkuManager.getInstance().getIconUri(metadata.getGuid(), isWhiteListed(metadata.getGuid()));
        }

        @Override
        protected String getSkuTitle() {
            return getSkuIcon();
        }

        @Override
        protected String getSkuSubtitle() {
            return getSkuDetail();
        }

        @Override
        protected boolean isSelectionEnabled() {
            return !isSkusEmpty();
        }

        /**
         * Empty, so the panel keeps the current SKU and items when the base class would clear
         * them.
         */
        @Override
        protected void clearSelection() {}

        @Override
        protected boolean isBrandListVisible(Collection<SkuMetadata> collection) {
            return true;
        }
    }

    private static class LipstickUnit extends GeneralUnit {
        LipstickUnit(SkuUnitBuilder builder) {
            super(builder);
        }

        @Override
        public List<Palette> getPalettes(int colorCount) {
            logInfo("SkuUnit#Lipstick", "[getPalettes]",
                    "isBuiltin=" + isBuiltinSku() + ", mSubTypes={" + subTypes + "}, colorCount=" + colorCount);
            // Brand SKUs list all their palette ids, whatever colorCount is; the built-in SKU
            // lists mode palettes for one color and the lipstick palette ids otherwise.
            return buildLipstickPalettes(!isBuiltinSku()
                    ? PanelDataCenter.getPaletteIdsForSku(getSkuMetadata().getGuid(), new ItemSubType[0])
                    : colorCount == 1 ? PanelDataCenter.getPaletteIds(beautyMode, colorCount)
                    : PanelDataCenter.getLipstickPaletteIds(), colorCount, YMKPrimitiveData.LipstickStyle.Style.NONE);
        }

        @Override
        public List<Palette> getPalettesWithStyle(int colorCount, YMKPrimitiveData.LipstickStyle.Style style) {
            logInfo("SkuUnit#Lipstick", "[getPalettes] with style",
                    "isBuiltin=" + isBuiltinSku() + ", mSubTypes={" + subTypes + "}, colorCount=" + colorCount
                    + ", style=" + style.getValue());
            // Only the built-in two-color list is filtered by style; every other case ignores the
            // style.
            if (isBuiltinSku() && colorCount == 2) {
                return buildLipstickPalettes(PanelDataCenter.getLipstickIdsByStyle(style), colorCount, style);
            }
            return getPalettes(colorCount);
        }

        private List<Palette> buildLipstickPalettes(List<String> ids, int colorCount,
                YMKPrimitiveData.LipstickStyle.Style style) {
            List<Palette> palettes = new ArrayList<>();
            for (String id : ids) {
                if (isPaletteExcluded(id, isBuiltinSku())) {
                    continue;
                }
                palettes.add(new Palette(Pattern2.NONE, getSkuMetadata(), id));
            }
            // The current palette is added only when its lipstick style matches the requested one.
            if (isStyleMatched(colorCount, style)) {
                appendBrandPalette(palettes, colorCount);
            }
            checkItemsNotEmpty(palettes);
            return palettes;
        }

        private boolean isStyleMatched(int colorCount, YMKPrimitiveData.LipstickStyle.Style style) {
            // A count below 2 or style NONE always matches; otherwise the current palette's
            // lipstick style must exist and equal the requested style.
            if (colorCount >= 2 && style != YMKPrimitiveData.LipstickStyle.Style.NONE) {
                YMKPrimitiveData.LipstickStyle lipStyle = PanelDataCenter.getLipstickStyle(getBrandPalette().getId());
                return lipStyle != null && lipStyle.getStyle() == style;
            }
            return true;
        }

        @Override
        protected String getDefaultPatternId() {
            List<String> ids = PanelDataCenter.getPatternIdsBySource(BeautyMode.LIP_STICK,
                    YMKPrimitiveData.SourceType.DEFAULT);
            // Takes the DEFAULT pattern at GLOSS's ordinal position, and ignores the builder's
            // default item id; an empty list gives NONE's id.
            return !ids.isEmpty() ? ids.get(YMKPrimitiveData.LipstickType.GLOSS.ordinal()) : Pattern2.NONE.getId();
        }

        @Override
        public int getColorCount() {
            // The built-in SKU reports the current palette's color count when above 1 and 1
            // otherwise, so NONE with a count of 0 gives 1. Brand SKUs always report 1.
            YMKPrimitiveData.PalettePrimitive data = getBrandPalette().getData();
            if (isBuiltinSku()) {
                return data.getColorCount() > 1 ? data.getColorCount() : 1;
            }
            return 1;
        }

        @Override
        public Pattern2 getPatternFor(SkuState state, boolean withSet) {
            // Built-in states skip the database query and take the default pattern.
            if (state.isBuiltin()) {
                Pattern2 pattern = defaultPattern(state);
                if (withSet) {
                    setBrandPattern(pattern);
                }
                return pattern;
            }
            return super.getPatternFor(state, withSet);
        }
    }

    private static class ProductUnit extends GeneralUnit {
        ProductUnit(SkuUnitBuilder builder) {
            super(builder);
        }

        @Override
        protected String getSkuIconPath(SkuMetadata metadata) {
            if (SkuManager.isBuiltin(metadata)) {
                return super.getSkuIconPath(metadata);
            }
            String iconUri = SkuManager.getInstance().getAltIconUri(metadata.getGuid(), isWhiteListed(metadata.getGuid()));
            return TextUtils.isEmpty(iconUri)
                    ? SkuManager.getInstance().getDefaultIconUri(metadata.getGuid(), isWhiteListed(metadata.getGuid()))
                    : iconUri;
        }

        @Override
        protected String getSkuDetailPath(SkuMetadata metadata) {
            // A brand SKU without the detail flag gets "" unless showAll is set; built-in SKUs
            // always ask the SKU manager.
            return !SkuManager.isBuiltin(metadata) && !showAll && !hasSkuDetailFlag(metadata) ? ""
                    : SkuManager.getInstance().getDetailUri(metadata.getGuid(), isWhiteListed(metadata.getGuid()));
        }
    }

    private static class GeneralUnit extends SkuUnit {
        GeneralUnit(SkuUnitBuilder builder) {
            super(builder);
        }

        @Override
        public Selection adjustSelection(Selection defaultSelection) {
            // The color index comes from the makeup indexes of the current pattern and palette.
            // Without one, the palette's first color index is tried, and the default's first index
            // is used when that fails too or when the SKU is built in. A scale of -1 from the
            // panel data keeps the default's scale; for example mainScale -1 with a default of 60
            // gives 60.
            SkuState state = getState();
            List<Integer> indexes = PanelDataCenter.getMakeupIndexes(state.pattern.getId(), state.palette.getId());
            int index;
            if (!indexes.isEmpty()) {
                index = indexes.get(0);
            } else {
                index = -1;
            }
            if (index == -1) {
                List<YMKPrimitiveData.MakeupColor> colors = PanelDataCenter.getColors(state.palette.getData());
                if (!CollectionUtils.isEmpty(colors)) {
                    index = colors.get(0).getIndex();
                } else {
                    index = -1;
                }
                if (index == -1 || isBuiltinSku()) {
                    index = defaultSelection.getFirstIndex();
                }
            }
            int mainScale = PanelDataCenter.getMainScale(state.pattern.getId(), state.palette.getId());
            int resolvedMainScale = mainScale == -1 ? defaultSelection.getMainScale() : mainScale;
            int subScale = PanelDataCenter.getSubScale(state.pattern.getId(), state.palette.getId());
            int resolvedSubScale = subScale == -1 ? defaultSelection.getSubScale() : subScale;
            return new Selection.Builder().setIndex(index).setMainScale(resolvedMainScale).setSubScale(resolvedSubScale)
                    .build();
        }

        @Override
        public Pattern2 getBrandPattern() {
            // Reads the field under the read lock so a concurrent setState is seen whole.
            return callLocked(readLock, () -> brandPattern);
        }

        @Override
        public Palette getBrandPalette() {
            return callLocked(readLock, () -> brandPalette);
        }

        @Override
        public Pattern2 getPattern(boolean withSet) {
            return getPatternFor(getState(), withSet);
        }

        @Override
        public Pattern2 getPatternFor(SkuState state, boolean withSet) {
            // With 3D on, patterns must support all modes or 3D; otherwise null is passed and no
            // mode filter is given.
            ImmutableList<YMKPrimitiveData.TextureSupportedMode> modes = is3dMode
                    ? ImmutableList.of(YMKPrimitiveData.TextureSupportedMode.ALL,
                    YMKPrimitiveData.TextureSupportedMode.THREE_D) : null;
            List<String> ids = LipstickDao.queryPatterns(YmkDatabase.readableDatabase(), state.palette.getId(), "",
                    null, Collections.emptyList(), modes);
            logInfo("SkuUnit#General", "[getPatternByPalette]", "IDs={" + ids + "}, withSet=" + withSet);
            Pattern2 currentPattern = state.pattern;
            Pattern2 pattern;
            if (ids.isEmpty()) {
                pattern = defaultPattern(state);
            } else {
                // The current pattern survives when the palette still lists it; otherwise the
                // first listed pattern is taken, and an empty list falls back to defaultPattern.
                boolean isCurrentValid = currentPattern != null && ids.contains(currentPattern.getId());
                pattern = new Pattern2(state.palette, state.sku, isCurrentValid ? currentPattern.getId() : ids.get(0),
                        beautyMode);
            }
            if (withSet) {
                setBrandPattern(pattern);
            }
            return pattern;
        }

        @Override
        public Palette getPaletteFor(boolean withSet) {
            return getPaletteFor(getState(), withSet);
        }

        @Override
        public Palette getPaletteFor(SkuState state, boolean withSet) {
            // The pattern's data is cast to a pattern primitive, which getData returns for every
            // Pattern2.
            List<String> ids = LipstickDao.queryPalettes(YmkDatabase.readableDatabase(),
                    ((YMKPrimitiveData.PatternPrimitive) state.pattern.getData()).getId(), null);
            logInfo("SkuUnit#General", "[getPaletteByPattern]", "IDs={" + ids + "}, withSet=" + withSet);
            Palette palette;
            if (ids.isEmpty()) {
                palette = defaultPalette(state);
            } else {
                // The current palette survives when the pattern still lists it, else the first
                // listed id; either way the new palette is linked to the state's pattern.
                boolean isCurrentValid = state.palette != null && ids.contains(state.palette.getId());
                palette = new Palette(state.pattern, state.sku, isCurrentValid ? state.palette.getId() : ids.get(0));
            }
            if (withSet) {
                setBrandPalette(palette);
            }
            return palette;
        }

        @Override
        public List<Pattern2> getPatterns() {
            SkuState state = getState();
            Palette currentPalette;
            // Units that return false here list patterns without filtering by the current palette.
            if (isContourPaletteEnabled()) {
                currentPalette = state.palette;
            } else {
                currentPalette = Palette.NONE;
            }
            Pattern2 currentPattern = state.pattern;
            logInfo("SkuUnit#General", "[getPatterns]",
                    "fetchByPalette=" + isContourPaletteEnabled() + ", palette={" + currentPalette + "}, owner={"
                    + getPanel() + "}");
            BeautyToolPanelItemAdapter adapter = BeautyToolPanelItemAdapter.create(getPanel().getBeautyMode(),
                    currentPalette, state.sku, Collections.emptyList());
            List<String> ids = filterProductIds(adapter);
            appendBrandPattern(ids, currentPattern);
            logInfo("SkuUnit#General", "[getPatterns]", "fromPalette=" + adapter.isCustomized() + ", ids={" + ids + "}");
            List<Pattern2> patterns = new ArrayList<>();
            for (int i = 0; i < ids.size(); i++) {
                String id = ids.get(i);
                if (!isPatternExcluded(id, isBuiltinSku())) {
                    // Patterns carry the current palette only when the adapter reports its list as
                    // customized for it.
                    patterns.add(new Pattern2(adapter.isCustomized() ? state.palette : Palette.NONE, state.sku, id,
                            beautyMode));
                }
            }
            // An empty list is reported but still returned.
            checkItemsNotEmpty(patterns);
            return patterns;
        }

        List<String> filterProductIds(BeautyToolPanelItemAdapter adapter) {
            return adapter.getVisibleGuids(is3dMode);
        }

        void appendBrandPattern(List<String> list, Pattern2 brand) {
            // Adds the current pattern id when wanted, absent and known to the panel data.
            if (addCurrentPalette && !list.contains(brand.getId()) && PanelDataCenter.hasPattern(brand.getId())) {
                list.add(brand.getId());
            }
        }

        @Override
        public List<Palette> getDefaultPalettes() {
            // The default list is the single-color one.
            return getPalettes(1);
        }

        public List<Palette> getPalettesByCount(int colorCount) {
            SkuMetadata metadata = getSkuMetadata();
            List<String> ids;
            // Brand SKUs list the palette ids for the unit's sub types, whatever colorCount is;
            // the built-in SKU lists mode palettes with that count.
            if (!isBuiltinSku()) {
                ids = PanelDataCenter.getPaletteIdsForSku(metadata.getGuid(), subTypes.toArray(new ItemSubType[0]));
            } else {
                ids = PanelDataCenter.getPaletteIds(beautyMode, colorCount);
            }
            logInfo("SkuUnit#General", "[getPalettes]",
                    "isBuiltin=" + isBuiltinSku() + ", mSubTypes={" + subTypes + "}, colorCount=" + colorCount
                    + ", paletteIds.size()=" + ids.size());
            List<Palette> palettes = new ArrayList<>();
            for (String id : ids) {
                if (isPaletteExcluded(id, isBuiltinSku())) {
                    continue;
                }
                palettes.add(new Palette(Pattern2.NONE, metadata, id));
            }
            return palettes;
        }

        @Override
        public List<Palette> getPalettes(int colorCount) {
            List<Palette> palettes = getPalettesByCount(colorCount);
            appendBrandPalette(palettes, colorCount);
            checkItemsNotEmpty(palettes);
            return palettes;
        }

        /**
         * The four operations below are supported only by subclasses that override them, such as
         * EyeShadowUnit and LipstickUnit; on other units they throw.
         */
        @Override
        public List<Palette> getPalettesForSku(SkuMetadata metadata, int colorCount) {
            throw new UnsupportedOperationException();
        }

        @Override
        public List<Palette> getPalettesWithStyle(int colorCount, YMKPrimitiveData.LipstickStyle.Style style) {
            throw new UnsupportedOperationException();
        }

        @Override
        public List<Palette> getUserPalettes() {
            throw new UnsupportedOperationException();
        }

        @Override
        public int getColorCount() {
            throw new UnsupportedOperationException();
        }

        public boolean isContourPaletteEnabled() {
            return true;
        }
    }

    /**
     * Immutable snapshot of the selection triple; getState makes one under a single read lock.
     */
    private static class SkuState {
        final SkuMetadata sku;
        final Pattern2 pattern;
        final Palette palette;

        SkuState(SkuMetadata sku, Pattern2 pattern, Palette palette) {
            this.sku = sku;
            this.pattern = pattern;
            this.palette = palette;
        }

        final boolean isBuiltin() {
            return SkuManager.isBuiltin(sku);
        }
    }

    /**
     * A palette of one SKU, optionally linked to a pattern and narrowed to a set of color indexes.
     * Its data is loaded lazily from the panel data by SkuItem.getData.
     */
    public static final class Palette extends SkuItem<YMKPrimitiveData.PalettePrimitive> {
        /**
         * Built from the built-in SKU and the EMPTY palette id; identity with this instance is
         * what every NONE check in the class tests.
         */
        public static final Palette NONE = new Palette(SkuManager.BUILTIN_SKU,
                YMKPrimitiveData.PalettePrimitive.EMPTY.getId());
        /**
         * Empty until setLipstickType is called; isShoppable and getShoppingUri use it for
         * lipstick palettes.
         */
        private String lipstickType = "";
        private final Pattern2 pattern;
        /**
         * Comma-separated color positions, or null when unset; getColorIndexes turns null into "".
         */
        private String colorIndexes;

        @Override
        YMKPrimitiveData.PalettePrimitive loadData() {
            return getPaletteData();
        }

        public Palette(Pattern2 pattern, SkuMetadata sku, String id) {
            super(sku, id);
            this.pattern = pattern;
        }

        public Palette(Pattern2 pattern, SkuMetadata sku, String id, String colorIndexes) {
            super(sku, id);
            this.pattern = pattern;
            this.colorIndexes = colorIndexes;
        }

        public Palette(SkuMetadata sku, String id) {
            this(Pattern2.NONE, sku, id);
        }

        /** A palette with no product behind it: built in or without a SKU. */
        public boolean isCustom() {
            return SkuManager.isBuiltin(getSku()) || SkuManager.isEmptySku(getSku());
        }

        /** The colour-index style of the palette (which colours a template uses), "" when unset. */
        public String getTemplateName() {
            return getColorIndexes();
        }

        public String getPaletteStyle() {
            return getColorIndexes();
        }

        /** Position of this palette among the SKU's items, -1 when the SKU does not list it. */
        public int getIndex() {
            // Compares the palette id with each item guid of the SKU in order.
            List<SkuMetadata.Item> items = getSku().getItems();
            for (int i = 0; i < items.size(); i++) {
                if (getId().equals(items.get(i).getItemGuid())) {
                    return i;
                }
            }
            return -1;
        }

        /** True when the effect state has this palette applied for its feature. */
        public boolean isApplied() {
            // Compares with the palette guid the effect manager holds for the palette's beauty
            // mode.
            return getId().equals(com.pf.makeupcam.camera.EffectManager.getInstance().getPaletteGuid(getData().getBeautyMode()));
        }

        /** The shade this palette stands for: the palette itself. */
        public Palette getShade() {
            return this;
        }

        public String getColorIndexes() {
            return TextUtils.isEmpty(colorIndexes) ? "" : colorIndexes;
        }

        public List<Integer> getColorIndexList() {
            // Splits on commas, trims and parses each part, skipping empty parts: "0, 2" gives [0,
            // 2] and "1,,3" gives [1, 3]. A part that is not a number throws
            // NumberFormatException.
            List<Integer> results = new ArrayList<>();
            if (!TextUtils.isEmpty(colorIndexes)) {
                for (String s : colorIndexes.split(",")) {
                    if (!TextUtils.isEmpty(s)) {
                        results.add(Integer.parseInt(s.trim()));
                    }
                }
            }
            return results;
        }

        @Override
        public boolean isShoppable() {
            // A lipstick palette with a type is looked up as id plus "_" plus type, a foundation
            // palette by its color key, and any other palette by its id.
            if (!TextUtils.isEmpty(lipstickType) && getData().getBeautyMode() == BeautyMode.LIP_STICK) {
                return ShopItemCache.getInstance().getItemIds().contains(getLipstickKey());
            }
            if (getData().getBeautyMode() == BeautyMode.SKIN_TONER) {
                return ShopItemCache.getInstance().getItemIds().contains(getFoundationKey());
            }
            return ShopItemCache.getInstance().getItemIds().contains(getId());
        }

        @Override
        public boolean hasLinkedItem() {
            // Linked when a pattern other than NONE was given; a null pattern also counts as
            // linked.
            return pattern != Pattern2.NONE;
        }

        public Pattern2 getPattern() {
            return pattern;
        }

        /** The primitive of the pattern this palette is linked to (NONE's when it has none). */
        public YMKPrimitiveData.PatternPrimitive getPatternData() {
            // A null pattern falls back to NONE's data.
            return (pattern != null ? pattern : Pattern2.NONE).getData();
        }

        public List<Pattern2> getPatterns() {
            return pattern != null && pattern != Pattern2.NONE ? Collections.singletonList(pattern) : Collections.<Pattern2>emptyList();
        }

        public Palette getSkuItem() {
            return this;
        }

        public YMKPrimitiveData.PalettePrimitive getPrimitivePalette() {
            return getPrimitive();
        }

        /** The shade number printed on the product, from the SKU item this palette stands for; "" when unknown. */
        public String getSerialNumber() {
            SkuMetadata.SkuLink link = getSkuInfo();
            // Uses the linked SKU item guid when the SKU has a link for this palette, else the
            // palette id, and returns that item's shade id.
            String itemGuid = link != null ? link.getItemGuid() : getId();
            for (SkuMetadata.Item item : getSku().getItems()) {
                if (itemGuid.equals(item.getItemGuid())) {
                    return item.getShadeId();
                }
            }
            return "";
        }

        /** Whether the SKU lists this palette among its hot styles. */
        public boolean isHot() {
            // Matches the palette id against each hot style's guid and its style value.
            for (SkuMetadata.HotStyle style : getSku().getHotStyles()) {
                if (getId().equals(style.getGuid()) || getId().equals(style.getStyle())) {
                    return true;
                }
            }
            return false;
        }

        /** Loads the palette's colors when subscribed. */
        public ColorSource getColorSource() {
            // Each subscription reads the colors again and returns a new list.
            return () -> io.reactivex.Single.fromCallable(() -> new ArrayList<YMKPrimitiveData.ColorPrimitive>(getColors()));
        }

        YMKPrimitiveData.PalettePrimitive getPaletteData() {
            // The second argument of the panel data lookup is always true here.
            return PanelDataCenter.getPalette(getId(), true);
        }

        public io.reactivex.Observable<List<YMKPrimitiveData.MakeupColor>> getColorsObservable() {
            return io.reactivex.Observable.fromCallable(() -> getColors());
        }

        @Deprecated
        public List<YMKPrimitiveData.MakeupColor> getColors() {
            List<YMKPrimitiveData.MakeupColor> colors = PanelDataCenter.getColors(getData());
            String colorString;
            List<YMKPrimitiveData.MakeupColor> result;
            // A brand palette with a color string from the SKU manager gets its colors from that
            // string, so "ff0000,00ff00" gives two colors. Color.parseColor throws
            // IllegalArgumentException for a part that is not a valid hex color.
            if (!isBuiltin() && !TextUtils.isEmpty(colorString = SkuManager.getInstance()
                    .getColorString(getSkuGuid(), getId(), SkuUnit.isWhiteListed(getSkuGuid())))) {
                result = new ArrayList<>();
                for (String color : colorString.split(",")) {
                    result.add(new YMKPrimitiveData.MakeupColor(Color.parseColor("#" + color)));
                }
                if (result.isEmpty()) {
                    Log.debug("SkuUnit", "[getSkuColors] colors is empty", new Throwable());
                }
            } else {
                // Otherwise the panel data's colors are used as they are.
                result = colors;
            }
            Log.debug("SkuUnit", "[getSkuColors] PaletteID=" + getId() + ", isBuiltin=" + isBuiltin() + ", colorCount="
                    + colors.size());
            return result;
        }

        private String getLipstickKey() {
            return getId() + "_" + lipstickType;
        }

        private String getFoundationKey() {
            // The first color is masked to its low 24 bits and formatted as six hex digits, then
            // lowercased; 0xFFAABBCC gives "perfect_aabbcc".
            return "perfect_" + String.format("%06X",
                    Integer.valueOf(PanelDataCenter.getColors(getData()).get(0).getColor() & 0xffffff)).toLowerCase();
        }

        @Override
        public String toString() {
            return "PaletteHolder [" + super.toString() + "]";
        }

        @Override
        public URI getShoppingUri() {
            // Built-in palettes build the URL from the shopping base URL and the same key
            // isShoppable used; brand palettes take the SKU link's URI, or an empty URI without a
            // link.
            if (isBuiltin()) {
                String shoppingUrl = NetworkConfig.getShoppingUrl();
                if (isShoppable() && !TextUtils.isEmpty(shoppingUrl)) {
                    if (!TextUtils.isEmpty(lipstickType) && getData().getBeautyMode() == BeautyMode.LIP_STICK) {
                        return URI.create(shoppingUrl + getLipstickKey());
                    }
                    if (getData().getBeautyMode() == BeautyMode.SKIN_TONER) {
                        return URI.create(shoppingUrl + getFoundationKey());
                    }
                    return URI.create(shoppingUrl + getId());
                }
                return EMPTY_URI;
            }
            SkuMetadata.SkuLink link = getSkuInfo();
            return link != null ? link.getShoppingUri() : EMPTY_URI;
        }

        public void setLipstickType(String lipstickType) {
            this.lipstickType = lipstickType;
        }

        public String getLipstickType() {
            return lipstickType;
        }

        public static final Palette EMPTY = NONE;
        public static final Palette DEFAULT = NONE;
        public static final Palette NULL_PALETTE = NONE;

        public String getPaletteId() {
            return getId();
        }

        public String getPaletteGuid() {
            return getId();
        }

        public String getColorId() {
            return getId();
        }

        public String getPatternGuid() {
            return pattern.getId();
        }

        public String getPatternId() {
            return pattern.getId();
        }

        public List<Integer> getColorPositions() {
            return getColorIndexList();
        }

        public String getSubPaletteGuid() {
            return getColorIndexes();
        }

        public String getSubPaletteIndex() {
            return getColorIndexes();
        }

        public String getSubPalette() {
            return getColorIndexes();
        }

        public List<YMKPrimitiveData.MakeupColor> getPaletteColors() {
            return getColors();
        }

        public List<YMKPrimitiveData.ColorPrimitive> getColorList() {
            return new ArrayList<YMKPrimitiveData.ColorPrimitive>(getColors());
        }

        public boolean isDefault() {
            return isBuiltin();
        }

        public String getPaletteName() {
            return ConsultationModeUnit.getSkuLabel(getData().getBeautyMode(), this);
        }

        public String getName() {
            return getPaletteName();
        }

        /** The color indexes the palette exports, as positions. */
        public List<Integer> getExportColorIndexes() {
            return getColorIndexList();
        }

        /** The palette's SKU is flagged new. */
        public boolean isNew() {
            return getSku().hasNewFlag();
        }

        /** A free sample (trial) of the palette's product can be asked for. */
        public boolean isTrial() {
            return isFreeSampleAvailable();
        }

        /** The color code of the palette: its color id (the palette guid). */
        public String getColorCode() {
            return getColorId();
        }

        /** The layer of the palette's colors in its pattern: the sub palette. */
        public String getLayerId() {
            return getSubPalette();
        }

        /** The patterns and palettes of the palette's item. */
        public YMKPrimitiveData.PrimitiveSet getPrimitiveSet() {
            return PanelDataCenter.getPrimitiveSet(getItemGuid());
        }

        public List<Integer> getIndexes() {
            return getColorIndexList();
        }

        private volatile String patternName = "";

        /** The name of the pattern this palette is shown with in the panel. */
        public void setPatternName(String patternName) {
            // A null name is stored as "", so getPatternName never returns null.
            this.patternName = patternName == null ? "" : patternName;
        }

        public String getPatternName() {
            return patternName;
        }

        public boolean hasColorOptions() {
            return getColors().size() > 1;
        }

        /** A colored palette offers an intensity slider. */
        public boolean hasIntensityOptions() {
            return !getColors().isEmpty();
        }

        /** A palette tied to a pattern offers its styles. */
        public boolean hasStyleOptions() {
            return getPattern() != null && getPattern() != Pattern2.NONE;
        }

        public YMKPrimitiveData.PalettePrimitive getPaletteInfo() {
            return getPrimitive();
        }

        public static final String PALETTE_TYPE = "palette";

        public boolean hasPrimaryColors() {
            return !getColors().isEmpty();
        }

        public boolean hasSubColors() {
            return !getColorIndexList().isEmpty();
        }

        /** Colors of the palette that are not in its sub-palette index list. */
        public boolean hasOtherColors() {
            // True when the palette has more colors than color indexes; three colors with indexes
            // "0,1" give true, and no indexes give false.
            return hasSubColors() && getColors().size() > getColorIndexList().size();
        }

        /** "" when the palette has no sub-palette (no color indexes). */
        public String getSubPaletteName() {
            return hasSubColors() ? getPaletteName() : "";
        }

        public List<Integer> getMarkerIndexes() {
            return getColorIndexList();
        }

        public String getKey() {
            return getGuid();
        }

        /** A palette of no SKU, made by the user. */
        public boolean isCustomized() {
            return SkuManager.isEmptySku(getSku());
        }

        /** The palette the patterns are filtered by: this palette. */
        public String getFilterId() {
            return getId();
        }

        /** The index set of the palette's colors its patterns use ("" for all). */
        public String getSkuIds() {
            return getColorIndexes();
        }

        /** The patterns of the palette form one group, known by the palette's guid. */
        public YMKPrimitiveData.PatternGroup getPatternGroup() {
            return new YMKPrimitiveData.PatternGroup(getId());
        }

        /** The sub palette (index set) of the palette's row. */
        public String getPaletteSkuId() {
            return getSubPaletteGuid();
        }

        private volatile SkuSetUnit.SkuSetItem skuSetItem;

        /** The stored SKU set that lists this palette's SKU item; EMPTY when none does. */
        public SkuSetUnit.SkuSetItem getSkuSetItem() {
            // Computed once per palette; two threads may both compute it, and either result is
            // stored. A built-in palette gets EMPTY without a lookup.
            if (skuSetItem == null) {
                com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.skuset.SkuSet skuSet =
                        isBuiltin() ? null : PanelDataCenter.findSkuSet(getSkuGuid(), getItemGuid());
                skuSetItem = skuSet == null ? SkuSetUnit.SkuSetItem.EMPTY : new SkuSetUnit.SkuSetItem(skuSet);
            }
            return skuSetItem;
        }
    }

    /**
     * A pattern of one SKU, optionally linked to a palette and tied to a beauty mode, which lets
     * getPatternData fall back to the built-in catalog.
     */
    public static final class Pattern2 extends SkuItem<YMKPrimitiveData.PatternPrimitive> {
        // Without a palette: Palette.NONE is built from this NONE, whichever class loads first.
        public static final Pattern2 NONE = new Pattern2(null, SkuManager.BUILTIN_SKU,
                YMKPrimitiveData.PatternPrimitive.EMPTY.getId(), BeautyMode.UNDEFINED);
        /**
         * Goes through the two-argument constructor, so it is linked to Palette.NONE with an
         * UNDEFINED mode.
         */
        public static final Pattern2 BLANK = new Pattern2(SkuManager.BUILTIN_SKU,
                YMKPrimitiveData.PatternPrimitive.BLANK.getId());
        private final Palette palette;
        private final BeautyMode beautyMode;

        @Override
        YMKPrimitiveData.PatternPrimitive loadData() {
            return getPatternData();
        }

        public Pattern2(SkuMetadata sku, String id) {
            this(Palette.NONE, sku, id, BeautyMode.UNDEFINED);
        }

        public Pattern2(SkuMetadata sku, String id, BeautyMode mode) {
            this(Palette.NONE, sku, id, mode);
        }

        public Pattern2(Palette palette, SkuMetadata sku, String id, BeautyMode beautyMode) {
            super(sku, id);
            this.palette = palette;
            this.beautyMode = beautyMode;
        }

        /** A pattern of the stored SKU set, with the set's SKU ({@link SkuSetUnit#metadataOf}). */
        public Pattern2(String skuSetId, String id, BeautyMode mode) {
            // The SKU comes from the stored SKU set with the given id.
            this(SkuSetUnit.metadataOf(PanelDataCenter.getSkuSet(skuSetId)), id, mode);
        }

        public static final Pattern2 EMPTY = NONE;
        public static final Pattern2 DEFAULT = NONE;

        /** The variant of the pattern is known by its guid. */
        public String getVariantId() {
            return getPatternGuid();
        }

        public String getPatternGuid() {
            return getId();
        }

        public String getPatternId() {
            return getId();
        }

        public String getPatternName() {
            return ConsultationModeUnit.getShadeLabel(this);
        }

        public String getName() {
            return getPatternName();
        }

        public boolean isValid() {
            // NONE is never valid, nor is any pattern with an empty id.
            return this != NONE && !TextUtils.isEmpty(getId());
        }

        /** The colors of the palette the pattern comes with; empty without one. */
        public List<YMKPrimitiveData.ColorPrimitive> getColors() {
            // Always a new list, so callers may change it; without a palette it is empty.
            return palette == null ? new ArrayList<YMKPrimitiveData.ColorPrimitive>()
                    : new ArrayList<YMKPrimitiveData.ColorPrimitive>(palette.getColors());
        }

        /** Whether the pattern belongs to a real (non-empty) SKU. */
        public boolean isCustomSku() {
            return !SkuManager.isEmptySku(getSku());
        }

        public String getImagePath() {
            return getData().getPath();
        }

        public boolean isColorable() {
            return getData().getWigModelMode() == YMKPrimitiveData.WigModelMode.COLORED;
        }

        public boolean isAdjustable() {
            return getData().getDefaultIntensity() >= 0;
        }

        public boolean isExpandable() {
            return hasLinkedItem();
        }

        YMKPrimitiveData.PatternPrimitive getPatternData() {
            // The panel data is asked first. A pattern missing there is built from the built-in
            // catalog when a mode is known; a valid pattern still unknown gets a to-download
            // primitive, and anything else gets EMPTY.
            YMKPrimitiveData.PatternPrimitive data = PanelDataCenter.getPattern(getId());
            // Patterns missing from the panel data are built from the catalog; any pattern still
            // unknown is to be downloaded, and none becomes EMPTY.
            if (data == null && beautyMode != null) {
                data = createPatternData();
            }
            return data != null ? data : isValid() ? YMKPrimitiveData.PatternPrimitive.toDownload(getId()) : YMKPrimitiveData.PatternPrimitive.EMPTY;
        }

        private YMKPrimitiveData.PatternPrimitive createPatternData() {
            MakeupItemCatalog.Item item = MakeupItemCatalog.findBuiltinPattern(getId(), beautyMode);
            return item != null
                    ? new YMKPrimitiveData.PatternPrimitive("", Float.valueOf(1.0F), beautyMode,
                    YMKPrimitiveData.SourceType.DEFAULT, Boolean.valueOf(false), "assets://makeup/" + item.getFileName(),
                    null, null, null, YMKPrimitiveData.EyebrowMode.NONE, "", YMKPrimitiveData.TextureSupportedMode.TWO_D,
                    YMKPrimitiveData.HiddenInRoom.NO, Boolean.valueOf(true), YMKPrimitiveData.WigColoringMode.NONE,
                    YMKPrimitiveData.FaceArtLayer2.NO,
                    item.hasColor() ? YMKPrimitiveData.WigModelMode.COLORED : YMKPrimitiveData.WigModelMode.NONE,
                    YMKPrimitiveData.EyebrowMode.NONE, YMKPrimitiveData.HairDyePatternType.NONE, -1.0F, -1.0F) : null;
        }

        @Override
        public boolean hasLinkedItem() {
            // Linked only when a palette other than NONE was given; NONE itself has a null
            // palette.
            return palette != null && palette != Palette.NONE;
        }

        @Override
        public String toString() {
            return "PatternHolder [" + super.toString() + "]";
        }
    }

    /**
     * Immutable result of adjustSelection: color indexes plus a main and a sub scale.
     */
    public static final class Selection {
        final List<Integer> indexes;
        final int mainScale;
        final int subScale;

        private Selection(Builder builder) {
            // Copied again so a later change to the builder's collection cannot reach the
            // selection.
            indexes = ImmutableList.copyOf(builder.indexes);
            mainScale = builder.mainScale;
            subScale = builder.subScale;
        }

        public List<Integer> getIndexes() {
            return indexes;
        }

        public int getFirstIndex() {
            // The first index, or -1 when there are none, so an unset index reads as -1 just like
            // an unset scale.
            return !indexes.isEmpty() ? indexes.get(0) : -1;
        }

        public int getMainScale() {
            return mainScale;
        }

        public int getSubScale() {
            return subScale;
        }

        public int getIntensity() {
            return mainScale;
        }

        public int getColorIntensity() {
            return mainScale;
        }

        public int getShineIntensity() {
            return subScale;
        }

        /** Eyebrow shape intensity, kept as the second scale. */
        public int getShapeIntensity() {
            return subScale;
        }

        public static class SelectionBuilder extends Builder {
        }

        public static class Builder {
            /**
             * Unset scales stay -1 and indexes empty.
             */
            private Collection<Integer> indexes = Collections.emptyList();
            private int mainScale = -1;
            private int subScale = -1;

            public Builder setIndexes(Collection<Integer> indexes) {
                // Copying rejects null elements with a NullPointerException.
                this.indexes = ImmutableList.copyOf(indexes);
                return this;
            }

            public Builder setIndex(int index) {
                return setIndexes(Collections.singleton(index));
            }

            public Builder setMainScale(int mainScale) {
                this.mainScale = mainScale;
                return this;
            }

            public Builder setSubScale(int subScale) {
                this.subScale = subScale;
                return this;
            }

            /**
             * intensity and colorIntensity feed the main scale; shineIntensity and shapeIntensity
             * feed the sub scale.
             */
            public Builder setIntensity(int intensity) {
                return setMainScale(intensity);
            }

            public Builder intensity(int intensity) {
                return setMainScale(intensity);
            }

            public Builder colorIntensity(int intensity) {
                return setMainScale(intensity);
            }

            public Builder shineIntensity(int intensity) {
                return setSubScale(intensity);
            }

            public Builder setColorIntensity(int intensity) {
                return setMainScale(intensity);
            }

            public Builder setShapeIntensity(int intensity) {
                return setSubScale(intensity);
            }

            public Selection build() {
                return new Selection(this);
            }
        }
    }

    /** Colors of a palette, loaded on demand. */
    public interface ColorSource {
        io.reactivex.Single<List<YMKPrimitiveData.ColorPrimitive>> load();
    }

    /**
     * Common base of palettes and patterns: a SKU, an item id and lazily loaded primitive data,
     * plus the shopping, sample and info links that come from the SKU manager.
     */
    public abstract static class SkuItem<T> implements Selectable<T> {
        /** The item itself (palettes and patterns narrow the type). */
        public SkuItem<?> getSkuItem() {
            return this;
        }

        static final URI EMPTY_URI = URI.create("");
        /**
         * Volatile so the double-checked load in getData publishes a fully built value to other
         * threads.
         */
        private volatile T data;
        private final Object dataLock = new Object();
        private final SkuMetadata sku;
        private final String id;

        SkuItem(SkuMetadata sku, String id) {
            this.sku = sku;
            this.id = id;
        }

        public SkuMetadata getSku() {
            return sku;
        }

        /** The vendor of the item's SKU. */
        public String getVendor() {
            return sku.getVendor();
        }

        public final T getData() {
            // Double-checked locking loads the data at most once per item while the result is
            // non-null; a null from loadData is not cached, so the next call loads again.
            if (data == null) {
                synchronized (dataLock) {
                    if (data == null) {
                        data = loadData();
                    }
                }
            }
            return data;
        }

        public final io.reactivex.Single<T> getDataAsync() {
            // Unloaded data is loaded on an io thread; loaded data is emitted at once. Either way
            // results are observed on an io thread.
            if (data == null) {
                return io.reactivex.Single.fromCallable(() -> getData()).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.schedulers.Schedulers.io());
            }
            return io.reactivex.Single.just(data).observeOn(io.reactivex.schedulers.Schedulers.io());
        }

        public String getId() {
            return id;
        }

        public String getSkuGuid() {
            return sku.getGuid();
        }

        public String getSkuType() {
            return sku.getType();
        }

        public String getGuid() {
            return getId();
        }

        public String getSkuId() {
            return getSkuGuid();
        }

        public final T getPrimitive() {
            return getData();
        }

        public final T getPrimitiveData() {
            return getData();
        }

        public SkuMetadata getSkuMetadata() {
            return getSku();
        }

        public SkuMetadata getMetadata() {
            return getSku();
        }

        public URI getShopNowUri() {
            return getShoppingUri();
        }

        public URI getFreeGiftUri() {
            return getFreeSampleUri();
        }

        public URI getPurchaseUri() {
            return getShoppingUri();
        }

        /** The guid of the SKU item this entry stands for; its own id when it links to none. */
        public String getItemGuid() {
            // The linked SKU item's guid, or the item's own id when the SKU has no link for it.
            SkuMetadata.SkuLink link = getSkuInfo();
            return link != null ? link.getItemGuid() : getId();
        }

        /** A shopping link that opens outside the app. */
        public boolean isExternalShop() {
            return isShoppingAvailable() && !isWebShop();
        }

        /** Whether the shopping link is a web page, opened in the in-app web shop. */
        public boolean isWebShop() {
            // EMPTY_URI has no scheme, so it is not a web shop; the scheme test ignores case.
            String scheme = getShoppingUri().getScheme();
            return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
        }

        public SkuMetadata.SkuLink getSkuInfo() {
            // Linked items, such as a palette tied to a pattern, use the purchase lookup; the
            // others use the plain SKU info lookup. Both consult the white list for the SKU.
            if (hasLinkedItem()) {
                return SkuManager.getInstance().findSkuInfoForPurchase(getSkuGuid(), getId(),
                        SkuUnit.isWhiteListed(getSkuGuid()));
            }
            return SkuManager.getInstance().findSkuInfo(getSkuGuid(), getId(), SkuUnit.isWhiteListed(getSkuGuid()));
        }

        public SkuInfo.ButtonAction getButtonAction() {
            // When the video consultation config turns buttons off, every item reports UNDEFINED,
            // so no shopping, sample or info button qualifies.
            if (!VideoConsultationUtility.getConfig().isButtonEnabled()) {
                return SkuInfo.ButtonAction.UNDEFINED;
            }
            return SkuManager.getInstance().getButtonAction(getSkuGuid(), SkuUnit.isWhiteListed(getSkuGuid()));
        }

        public SkuInfo.ButtonImage getButtonImage() {
            return SkuManager.getInstance().getButtonImage(getSkuGuid(), SkuUnit.isWhiteListed(getSkuGuid()));
        }

        public int getButtonLabelId() {
            // The label id comes from the feature mode of the SKU's type and sub type plus the
            // button image's name.
            BeautyMode mode = SkuTemplateUtils.toBeautyMode(getSku().getType());
            return SkuTemplateUtils.getFeatureLabelId(SkuBeautyMode.FeatureMode.of(mode.getFeatureType(),
                    ItemSubType.fromName(mode, sku.getSubType())), getButtonImage().name);
        }

        public boolean isBuiltin() {
            return SkuManager.isBuiltin(getSku());
        }

        public boolean isShoppable() {
            return ShopItemCache.getInstance().getItemIds().contains(getId());
        }

        public boolean isSkuItemFlagged() {
            if (isBuiltin()) {
                return false;
            }
            SkuMetadata.SkuLink link = getSkuInfo();
            return link != null && link.isFlagged();
        }

        /** The SKU carries the "new" mark. */
        public boolean hasBadge() {
            return !isBuiltin() && getSku() != null && getSku().hasNewFlag();
        }

        /** The item is flagged with a label. */
        public boolean hasLabel() {
            return isSkuItemFlagged();
        }

        /** The item is tagged as sold in the shop. */
        public boolean hasTag() {
            return isShoppable();
        }

        public boolean isShoppingAvailable() {
            // Built-in items only need to be in the shop cache. Brand items need SKU info, the
            // SHOPPING button action and a non-empty URI.
            if (isBuiltin()) {
                return isShoppable();
            }
            return hasSkuInfo() && isButtonAction(SkuInfo.ButtonAction.SHOPPING) && !EMPTY_URI.equals(getShoppingUri());
        }

        public URI getShoppingUri() {
            if (isBuiltin()) {
                String shoppingUrl = NetworkConfig.getShoppingUrl();
                if (isShoppable() && !TextUtils.isEmpty(shoppingUrl)) {
                    return URI.create(shoppingUrl + getId());
                }
                return EMPTY_URI;
            }
            SkuMetadata.SkuLink link = getSkuInfo();
            return link != null ? link.getShoppingUri() : EMPTY_URI;
        }

        public boolean isFreeSampleAvailable() {
            // isButtonAction is false for built-in items, so they never offer a free sample.
            return hasSkuInfo() && isButtonAction(SkuInfo.ButtonAction.FREE_SAMPLE) && !getFreeSampleUri().equals(EMPTY_URI);
        }

        public URI getFreeSampleUri() {
            if (isBuiltin()) {
                return EMPTY_URI;
            }
            SkuMetadata.SkuLink link = getSkuInfo();
            return link != null ? link.getFreeSampleUri() : EMPTY_URI;
        }

        public boolean isMoreInfoAvailable() {
            return hasSkuInfo() && isButtonAction(SkuInfo.ButtonAction.MORE_INFO) && !getMoreInfoUri().equals(EMPTY_URI);
        }

        public URI getMoreInfoUri() {
            if (isBuiltin()) {
                return EMPTY_URI;
            }
            SkuMetadata.SkuLink link = getSkuInfo();
            return link != null ? link.getMoreInfoUri() : EMPTY_URI;
        }

        public boolean isSubscriptionItem() {
            // Needs SKU info, video consultation off, the SKU item owned through the info cache
            // and a subscription id; getSkuInfo is looked up twice.
            return getSkuInfo() != null && !VideoConsultationUtility.isEnabled()
                    && SkuManager.getInfoCache().isOwnedBy(getSkuGuid(), getSkuInfo().getItemGuid())
                    && getSubscriptionId() != null;
        }

        public Long getSubscriptionId() {
            // Built-in items have no subscription.
            if (isBuiltin()) {
                return null;
            }
            return SkuManager.getInfoCache().getSubscriptionId(getSkuGuid());
        }

        public boolean isTrial() {
            return isSubscriptionItem();
        }

        /** The SKU the promotion-button events are reported for. */
        public String getBrand() {
            return getSkuGuid();
        }

        /** The purchase info of this item's entry in the SKU's item list; empty when it has none. */
        public SkuMetadata.BrandInfo getPurchaseInfo() {
            // Matches this item's id against the SKU's item guids; no match gives BrandInfo built
            // from null.
            for (SkuMetadata.Item item : getSkuMetadata().getItems()) {
                if (getId().equals(item.getItemGuid())) {
                    return item.getPurchaseInfo();
                }
            }
            return new SkuMetadata.BrandInfo(null);
        }

        public boolean isPurchasable() {
            return isShoppable();
        }

        public boolean isPurchaseShown() {
            return isShoppingAvailable();
        }

        public SkuEventHelper.ButtonStatus getPurchaseStatus() {
            return new SkuEventHelper.ButtonStatus(isPurchaseShown(), getShoppingUri());
        }

        public SkuEventHelper.ButtonStatus getFreeSampleStatus() {
            return new SkuEventHelper.ButtonStatus(isFreeSampleAvailable(), getFreeSampleUri());
        }

        public SkuEventHelper.ButtonStatus getMoreInfoStatus() {
            return new SkuEventHelper.ButtonStatus(isMoreInfoAvailable(), getMoreInfoUri());
        }

        /** The SKU's own template; the feature's built-in template when the SKU has none. */
        public SkuTemplateUtils.SkuTemplate getSkuTemplate() {
            // The SKU's own template wins; otherwise the template registered for the SKU's type.
            SkuTemplateUtils.SkuTemplate template = SkuTemplateUtils.findTemplate(getSkuGuid());
            return template != null ? template : SkuTemplateUtils.findSkuTemplate(SkuTemplateUtils.getTemplateId(getSkuType()));
        }

        /** The SKU's Beauty Circle page; empty when it has none. */
        public android.net.Uri getBeautyCircleUri() {
            // Reads the URL from the SKU's JSON form; a missing key gives Uri.EMPTY.
            String url = getSkuMetadata().toJson().optString("beautyCircleUrl", "");
            return url.isEmpty() ? android.net.Uri.EMPTY : android.net.Uri.parse(url);
        }

        public boolean hasMoreInfoUrl() {
            return isMoreInfoAvailable();
        }

        public boolean hasShoppingUrl() {
            return isShoppingAvailable();
        }

        public URI getShoppingUrl() {
            return getShoppingUri();
        }

        public URI getMoreInfoUrl() {
            return getMoreInfoUri();
        }

        public boolean hasProductUrl() {
            return hasProductInfo();
        }

        public URI getProductUrl() {
            return getUri();
        }

        public boolean hasProductInfo() {
            return isShoppingAvailable();
        }

        public boolean hasPurchaseInfo() {
            return isShoppable();
        }

        public boolean hasSampleInfo() {
            return isFreeSampleAvailable();
        }

        public URI getUri() {
            return getShoppingUri();
        }

        public String getSkuItemGuid() {
            return getItemGuid();
        }

        private boolean isButtonAction(SkuInfo.ButtonAction action) {
            // Built-in items never match an action.
            return !isBuiltin() && action == getButtonAction();
        }

        private boolean hasSkuInfo() {
            return getSkuInfo() != null;
        }

        @Override
        public String toString() {
            // Unloaded data starts an asynchronous load as a side effect, so logging an item can
            // fill its data later; load errors go to the shared error consumer.
            StringBuilder builder = new StringBuilder("mSku={" + getSku() + "}, mID='" + id + "'");
            if (data == null) {
                builder.append(", mData=null, fetch later...");
                getDataAsync().subscribe(io.reactivex.internal.functions.Functions.emptyConsumer(), RxSchedulers.ERROR_CONSUMER);
            } else {
                builder.append(", mData=" + data);
            }
            return builder.toString();
        }

        abstract T loadData();
    }

    /**
     * Lets checkItemsNotEmpty accept both palettes and patterns.
     */
    interface Selectable<T> {
        boolean hasLinkedItem();
    }

    @FunctionalInterface
    public interface ShowCondition {
        /**
         * Shared condition that allows showing in every case; the builder uses it by default.
         */
        ShowCondition ALWAYS = () -> alwaysShow();

        static boolean alwaysShow() {
            return true;
        }

        boolean canShow();
    }

    public interface ActionCallback {
        /**
         * A callback that ignores both events; EMPTY and NO_OP_CALLBACK are the same instance.
         */
        ActionCallback NO_OP = new ActionCallback() {
            @Override
            public void onApply() {}

            @Override
            public void onCancel() {}
        };
        ActionCallback EMPTY = NO_OP;
        ActionCallback NO_OP_CALLBACK = NO_OP;

        void onApply();

        void onCancel();
    }

    public interface SizeChangeListener {
        void onSizeChanged(SkuUnit unit, int size);
    }

    public interface ItemChangeListener {
        void onItemChanged(SkuUnit unit, int index);
    }

    public interface BrandChangeListener {
        void onBrandChanged(SkuUnit unit, SkuMetadata metadata);
    }

    public interface SeriesChangeCallback {
        /**
         * Receives the same change as SeriesChangeListener plus the action callback; applyMetadata
         * calls it after the listener.
         */
        void onSeriesChange(SkuUnit unit, SkuMetadata metadata, boolean fromApply, ActionCallback callback);
    }

    public interface SeriesChangeListener {
        void onSeriesChange(SkuUnit unit, SkuMetadata metadata, boolean fromApply);
    }

    public interface OnSeriesChangeListener extends SeriesChangeListener {
    }
}

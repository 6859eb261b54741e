/*
 * Holds one beauty mode's SKU sets, grouped by brand and indexed by set ID, together with the
 * selected set and a pattern load state. ensureLoaded builds one cached query that registers each
 * returned set into the maps. Each SkuSetItem starts fetching its products as soon as it is
 * created and loads its supported patterns on demand. The selection and the load state are read
 * and written under a fair read/write lock. The static methods fetch set IDs in batches and turn
 * color references into colors. They also decide which set IDs are excluded.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.skuset.SkuSet;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.skuset.SkuSetProduct;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.skuset.SkuSetSupportedPattern;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.TestConfigHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.ResultListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.SkuSetListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.GsonBaseResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.SkuTemplateUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.ExclusiveModeUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.SkuSetProductItemInfoUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.VideoConsultationUtility;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.NetworkRequests;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit;
import com.pf.common.rx.RxCallbacks;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.ThrowableUtils;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.CompletableSource;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class SkuSetUnit {
    public static final String HAIR_SKU_MENU_IMAGE = SkuTemplateUtils.getImagePath("img_menu_hair_sku_l.png");
    public static final String HAIR_SKU_ICON_PATH = HAIR_SKU_MENU_IMAGE;
    @SuppressLint("StaticFieldLeak")
    public static final SkuSetUnit EMPTY = new Builder(null, BeautyMode.UNDEFINED).build();
    /**
     * Static, so every unit shares it, and it stays filled until clearExcludedSkuSetIds is called.
     */
    private static final Set<String> extraSkuSetIds = new HashSet<>();
    private final Activity activity;
    private final BeautyMode beautyMode;
    /**
     * Volatile so the double-checked creation in ensureLoaded publishes the loader to other
     * threads.
     */
    private volatile io.reactivex.Completable cachedLoader;
    private final Object cacheLock;
    private final Lock readLock;
    private final SeriesChangeListener seriesChangeListener;
    private SkuUnit.Pattern2 loadState = SkuUnit.Pattern2.NONE;
    /**
     * Keyed by brand GUID: registerSkuSet stores one synthetic metadata entry per brand.
     */
    private final Map<String, List<SkuMetadata>> metadataByBrandGuid = new ConcurrentHashMap();
    /**
     * Despite the name, registerSkuSet keys this map by brand GUID. Each list holds that brand's
     * items in the order they were registered.
     */
    private final Map<String, List<SkuSetItem>> skuSetItemsById = new ConcurrentHashMap();
    /**
     * Keyed by sku set ID; a later set with the same ID replaces the earlier item.
     */
    private final Map<String, SkuSetItem> skuSetItemBySkuSetId = new ConcurrentHashMap();
    private SkuSetItem selectedSkuSet = SkuSetItem.EMPTY;
    /**
     * Fair mode hands the lock to waiting threads roughly in arrival order. The write lock is
     * reentrant, so reset can call setters that lock it again.
     */
    private final ReadWriteLock rwLock = new ReentrantReadWriteLock(true);
    private final Lock writeLock = this.rwLock.writeLock();

    SkuSetUnit(Builder builder) {
        // Field initializers have already run, so rwLock exists here, and both locks come from the
        // same lock pair.
        this.readLock = this.rwLock.readLock();
        this.cacheLock = new Object();
        this.beautyMode = builder.beautyMode;
        this.seriesChangeListener = builder.listener;
        this.activity = builder.activity;
    }

    private SkuSetItem getSelectedSkuSetUnlocked() throws Exception {
        return this.selectedSkuSet;
    }

    public SkuSetItem getSelectedSkuSet() {
        // The read lock lets several readers proceed together while blocking the setters below.
        return callLocked(this.readLock, () -> getSelectedSkuSetUnlocked());
    }

    public SkuSetItem getSelectedItem() {
        return getSelectedSkuSet();
    }

    public void setSelectedItem(SkuSetItem item) {
        setSelectedSkuSet(item);
    }

    /**
     * Stores the pattern as the load state and tells the listener about the series change.
     */
    public void applyPattern(SkuUnit.Pattern2 pattern) {
        // The state is stored before the listener runs, so a listener that reads it sees the new
        // pattern.
        setLoadState(pattern);
        notifySeriesChange(pattern.getSkuMetadata(), true);
    }

    public io.reactivex.Completable load() {
        return ensureLoaded();
    }

    public List<SkuSetItem> loadSkuSets(String skuSetId) {
        List<SkuSetItem> items = getSkuSetItems(skuSetId);
        // The lookup uses the brand-keyed map, so the argument is matched as a brand GUID; an
        // unknown key gives an empty list rather than null.
        return items == null ? Collections.emptyList() : items;
    }

    public static SkuMetadata getMetadata(SkuSetItem series) {
        return metadataOf(series);
    }

    public static List<YMKPrimitiveData.ColorPrimitive> getColors(SkuSetSupportedPattern pattern) {
        return getColorsForPattern(pattern);
    }

    private SkuUnit.Pattern2 storeLoadState(SkuUnit.Pattern2 newState) throws Exception {
        this.loadState = newState;
        return newState;
    }

    public void setLoadState(SkuUnit.Pattern2 newState) {
        callLocked(this.writeLock, () -> storeLoadState(newState));
    }

    private SkuSetItem storeSelectedSkuSet(SkuSetItem newSkuSet) throws Exception {
        this.selectedSkuSet = newSkuSet;
        return newSkuSet;
    }

    public void setSelectedSkuSet(SkuSetItem newSkuSet) {
        callLocked(this.writeLock, () -> storeSelectedSkuSet(newSkuSet));
        // Runs after the lock is released, reading the newly stored selection.
        updateDebugInfo();
    }

    public void reset() {
        // resetUnlocked's setters take the same write lock again; reentrancy lets the selection
        // and state change together without other writers in between.
        runLocked(this.writeLock, () -> resetUnlocked());
    }

    private void resetUnlocked() {
        setSelectedSkuSet(SkuSetItem.EMPTY);
        setLoadState(SkuUnit.Pattern2.NONE);
    }

    public List<SkuMetadata> getSkuMetadata(String brandGuid) {
        // Null for a brand that has no registered sets.
        return this.metadataByBrandGuid.get(brandGuid);
    }

    /** The SKUs registered under the vendor's key; null when none were registered. */
    public List<SkuMetadata> getSkusForVendor(String vendorKey) {
        return getSkuMetadata(vendorKey);
    }

    public List<SkuSetItem> getSkuSetItems(String skuSetId) {
        return this.skuSetItemsById.get(skuSetId);
    }

    public SkuSetItem getSkuSetItem(String skuSetId) {
        return this.skuSetItemBySkuSetId.get(skuSetId);
    }

    public SkuSetItem getItemByGuid(String skuSetId) {
        SkuSetItem item = getSkuSetItem(skuSetId);
        // An unknown sku set ID gives EMPTY instead of null.
        return item == null ? SkuSetItem.EMPTY : item;
    }

    public List<SkuSetItem> getItems(String brandGuid) {
        return loadSkuSets(brandGuid);
    }

    public void setPattern(SkuUnit.Pattern2 pattern) {
        setLoadState(pattern);
    }

    public void recordPattern(SkuUnit.Pattern2 pattern) {
        setLoadState(pattern);
    }

    public static String getSkuSetId(SkuSetItem item) {
        return item.getSkuSet().getSkuSetId();
    }

    private void updateDebugInfo() {
        // Does nothing unless SKU debug info is switched on and the activity is still alive.
        if (!TestConfigHelper.getInstance().isSkuDebugInfoEnabled() || !ActivityUtils.isAlive(this.activity)) {
            return;
        }
        final TextView debugInfo = (TextView) this.activity.findViewById(R.id.sku_debug_info_text);
        if (debugInfo == null || this.selectedSkuSet == SkuSetItem.EMPTY) {
            return;
        }
        // The products arrive asynchronously, so the text is written on the main thread once the
        // cached products Single succeeds.
        this.selectedSkuSet.getProductsObservable().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(RxCallbacks.onSuccess(skuSetProducts -> showDebugInfo(debugInfo, skuSetProducts)));
    }

    private void showDebugInfo(TextView debugInfo, Collection<SkuSetProduct> skuSetProducts) throws Exception {
        debugInfo.setVisibility(View.VISIBLE);
        // Lists the set ID, then one line with the sku GUID and item GUID for each product.
        StringBuilder sb = new StringBuilder("sku set id: " + this.selectedSkuSet.getSkuSet().getSkuSetId() + "\n");
        for (SkuSetProduct product : skuSetProducts) {
            sb.append("sku guid: ");
            sb.append(product.getSkuGuid());
            sb.append(", sku item guid: ");
            sb.append(product.getSkuItemGuid());
            sb.append("\n");
        }
        debugInfo.setText(sb.toString());
    }

    public static class SkuSetItem {
        public static final SkuSetItem EMPTY = new SkuSetItem();
        public static final SkuSetItem NONE = EMPTY;
        /**
         * Volatile fields because loadPatterns and subscribeProducts check them before and after
         * taking the lock.
         */
        private volatile Collection<SkuSetSupportedPattern> patterns;
        private volatile io.reactivex.Completable patternsLoader;
        private volatile Single<Collection<SkuSetProduct>> productsObservable;
        private final List<SkuSetProductItemInfoUnit.SkuSetProductItemInfoAdapter.ProductListItem> productItemInfos = new ArrayList();
        private final Object lock = new Object();
        private final SkuSet skuSet;

        private SkuSetItem() {
            this.skuSet = SkuSet.EMPTY;
        }

        SkuSetItem(SkuSet series) {
            this.skuSet = series;
            subscribeProducts();
        }

        final void subscribeProducts() {
            // The placeholder set fetches nothing, so EMPTY's products Single stays null and
            // getProductsObservable gives an empty list.
            if (this.skuSet == SkuSet.EMPTY) {
                return;
            }
            if (this.productsObservable == null) {
                synchronized (this.lock) {
                    if (this.productsObservable == null) {
                        // cache() shares one fetch among all subscribers. The empty subscription
                        // starts the fetch now, so the debug view and loadEntries later get the
                        // stored result.
                        this.productsObservable = PanelDataCenter.INSTANCE.getSkuSetProducts(this.skuSet.getSkuSetId()).cache();
                        this.productsObservable.subscribe(RxCallbacks.emptyObserver());
                    }
                }
            }
        }

        public io.reactivex.Completable loadPatterns() {
            if (this.skuSet == SkuSet.EMPTY) {
                return io.reactivex.Completable.complete();
            }
            // A loader is built only when no patterns are stored yet; once built, later calls
            // return the same cached Completable, which replays its completion or error.
            if (CollectionUtils.isEmpty(this.patterns) && this.patternsLoader == null) {
                synchronized (this.lock) {
                    if (this.patternsLoader == null) {
                        // Subscribing runs the query once and stores the result through
                        // storePatterns. Until then, the loader is created but has not started.
                        return this.patternsLoader = PanelDataCenter.INSTANCE.getSupportedPatterns(this.skuSet.getSkuSetId()).map(loadedPatterns -> storePatterns(loadedPatterns)).toCompletable().cache();
                    }
                }
            }
            // When patterns were set directly and no loader was built, this returns null.
            return this.patternsLoader;
        }

        private Collection storePatterns(Collection skuSetSupportedPatterns) throws Exception {
            synchronized (this.lock) {
                this.patterns = skuSetSupportedPatterns;
            }
            return skuSetSupportedPatterns;
        }

        public SkuSet getSkuSetInfo() {
            return getSkuSet();
        }

        public SkuSet getSkuInfo() {
            return getSkuSet();
        }

        public String getGuid() {
            return getSkuSet().getGuid();
        }

        public io.reactivex.Completable getSkuSetDataAsync() {
            return loadPatterns();
        }

        public Collection<SkuSetSupportedPattern> getSupportedPatterns() {
            return getPatterns();
        }

        public SkuSetSupportedPattern getPattern() {
            return getFirstPattern();
        }

        public SkuSetSupportedPattern getSelectedPattern() {
            return getFirstPattern();
        }

        public SkuSetSupportedPattern getSupportedPattern() {
            return getFirstPattern();
        }

        public SkuSet getSkuSet() {
            return this.skuSet;
        }

        public Single<Collection<SkuSetProduct>> getProductsObservable() {
            // Before products are subscribed, and always for EMPTY, callers get a Single of an
            // empty list.
            return this.productsObservable == null ? Single.just(Collections.emptyList()) : this.productsObservable;
        }

        public Collection<SkuSetSupportedPattern> getPatterns() {
            return this.patterns;
        }

        public void setPatterns(Collection<SkuSetSupportedPattern> newPatterns) {
            this.patterns = newPatterns;
        }

        public void setSupportedPatterns(List<SkuSetSupportedPattern> newPatterns) {
            setPatterns(newPatterns);
        }

        public SkuSetSupportedPattern getCurrentPattern() {
            return getFirstPattern();
        }

        public SkuSetSupportedPattern getFirstSkuSetSupportedPattern() {
            return getFirstPattern();
        }

        /** The SKU and palette of every product of the set. */
        public Single<Collection<com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.skuset.SkuSetEntry>> loadEntries() {
            // Each product becomes one entry pairing its sku GUID with its sku item GUID, in the
            // products' order.
            return getProductsObservable().map(products -> {
                Collection<com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.skuset.SkuSetEntry> entries = new ArrayList<>();
                for (SkuSetProduct product : products) {
                    entries.add(new com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.skuset.SkuSetEntry(product.getSkuGuid(), product.getSkuItemGuid()));
                }
                return entries;
            });
        }

        public io.reactivex.Completable prepare() {
            io.reactivex.Completable loader = loadPatterns();
            // Covers the null that loadPatterns returns when patterns were supplied through
            // setPatterns, treating that case as already loaded.
            return loader == null ? io.reactivex.Completable.complete() : loader;
        }

        /**
         * Null when patterns were never loaded. An empty collection also gives null.
         */
        public SkuSetSupportedPattern getFirstPattern() {
            if (this.patterns == null) {
                return null;
            }
            // Guava's getFirst returns the default, null, when the collection has no elements.
            return Iterables.getFirst(this.patterns, null);
        }

        public static List<String> getPaletteGuids(SkuSetSupportedPattern pattern) {
            if (pattern == null) {
                return Collections.emptyList();
            }
            // The color references are stored as a JSON string under the COLOR_REFERENCES metadata
            // key and parsed into a list here.
            List<SkuSetSupportedPattern.ColorReference> colorReferences = GsonBaseResponse.gson.fromJson((String) pattern.getMetadata().get(SkuSetSupportedPattern.MetadataKeys.COLOR_REFERENCES), new com.google.gson.reflect.TypeToken<ArrayList<SkuSetSupportedPattern.ColorReference>>() {
            }.getType());
            if (CollectionUtils.isEmpty(colorReferences)) {
                return Collections.emptyList();
            }
            List<String> paletteGuidList = new ArrayList<>();
            for (SkuSetSupportedPattern.ColorReference colorReference : colorReferences) {
                // Keeps the references' order; a repeated palette GUID appears once for each
                // reference.
                paletteGuidList.add(colorReference.paletteGuid);
            }
            return paletteGuidList;
        }

        public List<SkuSetProductItemInfoUnit.SkuSetProductItemInfoAdapter.ProductListItem> getProductItemInfos() {
            // A read-only view, so later calls to setProductItemInfos show through it.
            return Collections.unmodifiableList(this.productItemInfos);
        }

        public void setProductItemInfos(List<SkuSetProductItemInfoUnit.SkuSetProductItemInfoAdapter.ProductListItem> infos) {
            // Replaces the whole contents rather than appending.
            this.productItemInfos.clear();
            this.productItemInfos.addAll(infos);
        }
    }

    public static class Builder {
        private final BeautyMode beautyMode;
        private final Activity activity;
        private SeriesChangeListener listener = SeriesChangeListener.NO_OP;

        public Builder(Activity activity, BeautyMode beautyMode) {
            this.beautyMode = beautyMode;
            this.activity = activity;
        }

        public Builder setOnSkuSetChangedListener(SeriesChangeListener listener) {
            return setListener(listener);
        }

        public Builder setOnSkuSetSelectedListener(SeriesChangeListener listener) {
            return setListener(listener);
        }

        public Builder setListener(SeriesChangeListener listener) {
            // Null becomes NO_OP, so notifySeriesChange can call the listener without a null
            // check.
            if (listener == null) {
                this.listener = SeriesChangeListener.NO_OP;
            } else {
                this.listener = listener;
            }
            return this;
        }

        public SkuSetUnit build() {
            return createUnit(this.beautyMode);
        }

        private SkuSetUnit createUnit(BeautyMode beautyMode) {
            // HAIR_DYE gets the HairDyeSkuSetUnit subclass; every other mode gets the base unit.
            switch (beautyMode) {
                case HAIR_DYE:
                    return new HairDyeSkuSetUnit(this);
                default:
                    return new SkuSetUnit(this);
            }
        }
    }

    public static class HairDyeSkuSetUnit extends SkuSetUnit {
        public HairDyeSkuSetUnit(Builder builder) {
            super(builder);
        }
    }

    public static SkuMetadata metadataOf(SkuSetItem series) {
        return metadataOf(series.getSkuSet());
    }

    public static SkuMetadata metadataOf(SkuSet series) {
        // Builds synthetic metadata from the constant "SKU_SET_SKU_ID" plus the set's name, type
        // and brand GUID, the same way registerSkuSet builds its per-brand entry.
        return new SkuMetadata.Builder("SKU_SET_SKU_ID").setName(series.getName()).setType(series.getType()).setBrandGuid(series.getBrandGuid()).build();
    }

    private io.reactivex.Completable buildSkuSetLoader() {
        // The query emits lists of sets; concatMapIterable flattens them in order, each set is
        // registered, and ignoreElements leaves only completion or error.
        return PanelDataCenter.INSTANCE.querySkuSets(this.beautyMode.getFeatureType().toString())
                .concatMapIterable(io.reactivex.internal.functions.Functions.identity())
                .map(skuSet -> registerSkuSet(skuSet))
                .ignoreElements()
                .cache();
    }

    private Boolean registerSkuSet(SkuSet skuSet) throws Exception {
        String brandGuid = skuSet.getBrandGuid();
        List<SkuMetadata> brandSkuMetadataList = this.metadataByBrandGuid.get(brandGuid);
        // Only the first set seen for a brand creates its metadata. For example, if sets A then B
        // of brand X arrive, X keeps the entry built from A's name and type, while both items go
        // into the lists.
        if (brandSkuMetadataList == null) {
            SkuMetadata brandSkuMetadata = new SkuMetadata.Builder("SKU_SET_SKU_ID").setName(skuSet.getName()).setType(skuSet.getType()).setBrandGuid(skuSet.getBrandGuid()).build();
            this.metadataByBrandGuid.put(brandGuid, Lists.newArrayList(brandSkuMetadata));
        }
        // Creating the item starts its product fetch through subscribeProducts.
        SkuSetItem series = new SkuSetItem(skuSet);
        this.skuSetItemBySkuSetId.put(skuSet.getSkuSetId(), series);
        List<SkuSetItem> seriesList = this.skuSetItemsById.get(brandGuid);
        if (seriesList != null) {
            seriesList.add(series);
            this.skuSetItemsById.put(brandGuid, seriesList);
        } else {
            // Lists.newArrayList returns a mutable list, so later sets of the same brand can be
            // added to it.
            this.skuSetItemsById.put(brandGuid, Lists.newArrayList(series));
        }
        return true;
    }

    public io.reactivex.Completable ensureLoaded() {
        // Double-checked locking: the synchronized block runs only while no loader exists, and the
        // second check stops two threads from both building one.
        if (this.cachedLoader == null) {
            synchronized (this.cacheLock) {
                if (this.cachedLoader == null) {
                    return this.cachedLoader = buildSkuSetLoader();
                }
            }
        }
        return this.cachedLoader;
    }

    protected void notifySeriesChange(SkuMetadata metadata, boolean affectPreview) {
        // The listener is never null, because the Builder replaces null with NO_OP.
        this.seriesChangeListener.onSeriesChange(this, metadata, affectPreview);
    }

    public static List<YMKPrimitiveData.ColorPrimitive> getColorsForPattern(SkuSetSupportedPattern pattern) {
        if (pattern == null) {
            return Collections.emptyList();
        }
        List<SkuSetSupportedPattern.ColorReference> colorReferences = GsonBaseResponse.gson.fromJson((String) pattern.getMetadata().get(SkuSetSupportedPattern.MetadataKeys.COLOR_REFERENCES), new com.google.gson.reflect.TypeToken<ArrayList<SkuSetSupportedPattern.ColorReference>>() {
        }.getType());
        if (CollectionUtils.isEmpty(colorReferences)) {
            return Collections.emptyList();
        }
        List<YMKPrimitiveData.ColorPrimitive> result = new ArrayList<>();
        for (SkuSetSupportedPattern.ColorReference colorReference : colorReferences) {
            // Each referenced palette's colors get that reference's color and shine intensity, and
            // all palettes' colors are joined in reference order. For example, references to
            // palettes of 2 and 3 colors give 5 colors, the first 2 carrying the first reference's
            // intensities.
            List<YMKPrimitiveData.ColorPrimitive> paletteColors = PanelDataCenter.getColors(PanelDataCenter.getPalette(colorReference.paletteGuid));
            for (YMKPrimitiveData.ColorPrimitive color : paletteColors) {
                color.setColorIntensity(colorReference.colorIntensity);
                color.setShineIntensity(colorReference.shineIntensity);
            }
            result.addAll(paletteColors);
        }
        return result;
    }

    @FunctionalInterface
    public interface SeriesChangeListener {
        SeriesChangeListener NO_OP = (unit, metadata, affectPreview) -> ignore(unit, metadata, affectPreview);

        static void ignore(SkuSetUnit unit, SkuMetadata metadata, boolean affectPreview) {
        }

        void onSeriesChange(SkuSetUnit skuSetUnit, SkuMetadata skuMetadata, boolean affectPreview);
    }

    private static void runLocked(Lock lock, Runnable op) {
        // Adapts a Runnable to callLocked by returning null.
        callLocked(lock, () -> callRunnable(op));
    }

    private static Void callRunnable(Runnable op) throws Exception {
        op.run();
        return null;
    }

    private static <T> T callLocked(Lock lock, Callable<T> call) {
        try {
            // The lock is always released in finally, even when the call throws.
            lock.lock();
            return call.call();
        } catch (Throwable e) {
            // callLocked declares no checked exceptions, so whatever propagate returns is
            // unchecked. This lets the locked lambdas declare throws Exception.
            throw ThrowableUtils.propagate(e);
        } finally {
            lock.unlock();
        }
    }

    public static io.reactivex.Completable loadSkuSets() {
        // The logging and the brand-setting flag below are evaluated when this method is called,
        // not when the Completable is subscribed.
        for (String skuSetId : ConsultationModeUnit.getCurrentBrand().getSkuSetIds()) {
            Log.debug("SkuSetUnit", "SkuSetID: " + skuSetId);
        }
        return Observable.just(Boolean.valueOf(QuickLaunchPreferenceHelper.QuickLaunchSettings2.isBrandSettingEnabled()))
                .flatMap(brandSettingEnabled -> chooseSkuSetIdSource(brandSettingEnabled))
                .map(ids -> partitionIds(ids))
                .concatMapIterable(io.reactivex.internal.functions.Functions.identity())
                .concatMapSingle(idList -> fetchSkuSets(idList))
                .concatMapIterable(SkuSetListResponse::getSkuSets)
                .toList()
                .flatMapCompletable(skuSets -> loadSkuSetsForIds(skuSets));
    }

    private static ObservableSource<List<String>> chooseSkuSetIdSource(Boolean customizedIdFlag) throws Exception {
        // When the brand setting is on, IDs come from the current brand; otherwise they come from
        // the availability request.
        if (customizedIdFlag.booleanValue()) {
            return loadSkuSetIdsFromSettings();
        }
        return loadSkuSetIdsFromServer();
    }

    // Requests are sent in batches of at most 30 sku set ids.
    private static List<List<String>> partitionIds(List<String> ids) throws Exception {
        return Lists.partition(ids, 30);
    }

    private static SingleSource<SkuSetListResponse> fetchSkuSets(List<String> idList) throws Exception {
        return new NetworkRequests.SkuSetRequest(idList).fetch();
    }

    private static CompletableSource loadSkuSetsForIds(List<SkuSetListResponse.SkuSet2> ids) throws Exception {
        for (SkuSetListResponse.SkuSet2 skuSet : ids) {
            Log.debug("SkuSetUnit", "getSkuSetList, skuSetId: " + skuSet.skuSetId);
        }
        return PanelDataCenter.INSTANCE.updateSkuSets(ids);
    }

    private static Observable<List<String>> loadSkuSetIdsFromSettings() {
        Log.debug("SkuSetUnit", "getSkuSetIDListFromBrandSetting");
        return Observable.fromCallable(() -> getSkuSetIdsFromBrandSetting());
    }

    private static Observable<List<String>> loadSkuSetIdsFromServer() {
        Log.debug("SkuSetUnit", "getSkuSetIDListFromServer");
        return new NetworkRequests.AvailabilityRequest().fetch().toObservable().map(response -> extractSkuSetIds(response));
    }

    private static List<String> getSkuSetIdsFromBrandSetting() throws Exception {
        return ConsultationModeUnit.getCurrentBrand().getSkuSetIds();
    }

    private static List<String> extractSkuSetIds(ResultListResponse response) throws Exception {
        List<String> skuSetIds = new ArrayList<>();
        // One ID per result, in response order.
        for (ResultListResponse.ResultItem item : response.getResults()) {
            skuSetIds.add(item.skuSetId);
        }
        return skuSetIds;
    }

    public static void addExcludedSkuSetIds(Collection<String> skuSetIds) {
        extraSkuSetIds.addAll(skuSetIds);
    }

    public static boolean isExcludedSkuSet(String skuSetId) {
        // A fresh list each call, so adding the extra IDs leaves no shared state changed.
        List<String> exclusiveSkuSetIds = getExclusiveSkuSetIds();
        exclusiveSkuSetIds.addAll(extraSkuSetIds);
        return exclusiveSkuSetIds.contains(skuSetId);
    }

    public static void clearExcludedSkuSetIds() {
        extraSkuSetIds.clear();
    }

    private static List<String> getExclusiveSkuSetIds() {
        List<String> exclusiveSkuSetIds = new ArrayList<>();
        // Exclusive-mode set GUIDs count only while exclusive mode is active; the extra IDs count
        // regardless.
        if (ExclusiveModeUnit.isActive()) {
            exclusiveSkuSetIds.addAll(ExclusiveModeUnit.getItemGuids(ExclusiveModeUnit.ItemType.SKU_SET));
        }
        return exclusiveSkuSetIds;
    }

    public static boolean shouldShowNonDeletedSkuSet() {
        Log.debug("SkuSetUnit", "check is need to show NonDeletedSkuSet ExclusiveModeUnit enable " + ExclusiveModeUnit.isActive() + " VideoConsultationUtility enable " + VideoConsultationUtility.isEnabled());
        // True only when neither exclusive mode nor video consultation is on.
        return !ExclusiveModeUnit.isActive() && !VideoConsultationUtility.isEnabled();
    }
}

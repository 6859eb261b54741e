/*
 * Shows hair-dye sku sets as a list of cells: one header cell followed by two-colour swatches.
 * loadSkuSets filters the incoming sets on an io thread, drops any set whose products' metadata is
 * not ready, and puts a header in front of the rest. It then waits for VenusHelper to prepare the
 * collected product guids and replaces the items on the main thread. When a cell is bound, a set
 * without patterns first fetches its set data and is rebound afterwards. Otherwise
 * TwoColorViewHolder resolves two palette colours on a shared thread pool, keeps their bitmaps in
 * a static cache keyed by file path, and draws them as a TwoColorDrawable. Cancelling a load
 * disposes its subscription, which interrupts the worker thread.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.hairdye2;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.gson.reflect.TypeToken;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.skuset.SkuItemRecord;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.skuset.SkuSetProduct;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.skuset.SkuSet;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.skuset.SkuSetSupportedPattern;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.VenusHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.ColorUrlResolver;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.GsonBaseResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuSetUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.DeviceOrientation;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.SkuAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerHelper;
import com.pf.common.cache.BitmapCache;
import com.pf.common.concurrent.ThreadFactories;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData.ColorPrimitive;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class HairDyeSkuSetAdapter extends SkuAdapter<HairDyeSkuSetAdapter.SkuSetItem, HairDyeSkuSetAdapter.HairDyeViewHolder>
{
    /**
     * Static, so every adapter instance and every PatternLoader share it; keys are the resolved
     * colour file paths, values the decoded bitmaps.
     */
    private static final BitmapCache<String> bitmapCache = new BitmapCache<>(4096, "HairDyeSkuSetAdapter");

    /**
     * Concurrent because checkMetadata adds to it from io threads while buildUpdateCompletable
     * copies it. Guids build up across loads, so each later prepareSkuItems call also includes the
     * guids of earlier loads.
     */
    private final Set<String> addedSkuGuids = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * Holds the set-data fetches started in onBindViewHolder and the drawable loads started in
     * updateItemAsync, so they can be disposed together.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Guids of sku sets whose data fetch is still running; while a guid is here, binding its cell
     * does nothing, so one set is not fetched twice at once.
     */
    private final Set<String> pendingSkuSetIds = new HashSet<>();

    public HairDyeSkuSetAdapter(
            final Activity activity,
            final HairDyeViewHolderFactory.PlaceholderViewHolderFactory placeholderViewHolderFactory,
            final HairDyeViewHolderFactory.TwoColorViewHolderFactory twoColorViewHolderFactory)
    {
        // The header factory comes first and the two-colour factory second, matching the 0 and 1
        // that getItemViewType returns.
        super(activity, Arrays.<HairDyeViewHolderFactory>asList(placeholderViewHolderFactory, twoColorViewHolderFactory));
    }

    /** Same list, with factories of any kind: the first builds the header cell, the second the colour cells. */
    public HairDyeSkuSetAdapter(
            final Activity activity,
            final HairDyeViewHolderFactory headerViewHolderFactory,
            final HairDyeViewHolderFactory colorViewHolderFactory)
    {
        super(activity, Arrays.<HairDyeViewHolderFactory>asList(headerViewHolderFactory, colorViewHolderFactory));
    }

    /**
     * Same lookup as indexOfSkuSet; both delegate to indexOfSku.
     */
    public int indexOf(final SkuSetUnit.SkuSetItem skuSet)
    {
        return indexOfSku(skuSet);
    }

    public int indexOfSkuSet(final SkuSetUnit.SkuSetItem skuSet)
    {
        return indexOfSku(skuSet);
    }

    /**
     * Delegates to loadSkuSets; the returned Completable does nothing until it is subscribed.
     */
    public Completable loadItems(final List<SkuSetUnit.SkuSetItem> skuSets)
    {
        return loadSkuSets(skuSets);
    }

    public void setClickListener(final HolderTypeFactory.OnTriggerListener listener)
    {
        setOnTriggerListener(listener);
    }

    /** HEADER for the header cell or no selection, COLOR otherwise. */
    public com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.hairdye.adapter.SkuSetAdapter.ViewType getSelectedViewType()
    {
        final int position = getSelectedPosition();
        // The validity check comes first so getItemViewType is never called for an unselected or
        // out-of-range position.
        return isValidPosition(position) && getItemViewType(position) == 1
                ? com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.hairdye.adapter.SkuSetAdapter.ViewType.HAIR_DYE_SKU_SET_COLOR
                : com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.hairdye.adapter.SkuSetAdapter.ViewType.HAIR_DYE_SKU_SET_HEADER;
    }

    /**
     * Wraps a PatternLoader in a FutureTask and runs it inline on the drawable pool, so cancelling
     * the task interrupts the thread that is doing the work. When the loader returns absent, the
     * stream completes without emitting anything.
     */
    private static Observable<TwoColorDrawable> loadPairAsync(final SkuSetItem sku)
    {
        final FutureTask<Optional<TwoColorDrawable>> task =
                new FutureTask<>(new HairDyeViewHolder.TwoColorViewHolder.PatternLoader(sku));

        return Observable.fromCallable(new Callable<Optional<TwoColorDrawable>>()
        {
            @Override
            public Optional<TwoColorDrawable> call() throws Exception
            {
                // run executes synchronously on the current scheduler thread, which is the thread
                // that cancel(true) will interrupt.
                task.run();

                // When doFinally has already cancelled the task, get would throw
                // CancellationException, so an absent result is returned instead.
                if (task.isCancelled())
                    return Optional.absent();

                return task.get();
            }
        }).subscribeOn(HairDyeViewHolder.TwoColorViewHolder.scheduler).filter(new Predicate<Optional<TwoColorDrawable>>()
        {
            @Override
            public boolean test(final Optional<TwoColorDrawable> opt) throws Exception
            {
                return opt.isPresent();
            }
        }).map(new Function<Optional<TwoColorDrawable>, TwoColorDrawable>()
        {
            @Override
            public TwoColorDrawable apply(final Optional<TwoColorDrawable> opt) throws Exception
            {
                return opt.get();
            }
        }).doFinally(new Action()
        {
            @Override
            public void run() throws Exception
            {
                // If the task has already finished, cancel has no effect. If the subscriber
                // disposes while the task is running, the worker is interrupted and
                // PatternLoader's checkInterrupted stops it at its next checkpoint.
                task.cancel(true);
            }
        });
    }

    /**
     * Returns the upper and lower bitmaps for a cell. The answer is immediate only when the item
     * already knows its two colours and both bitmaps are still cached; otherwise the pattern is
     * loaded again.
     */
    public Observable<List<Bitmap>> getBitmapPairs(final int position)
    {
        final SkuSetItem sku = getItem3(position);
        final List<ColorPrimitive> colors = sku.getColors();

        // The colours are filled in only by PatternLoader.setColors, so an item's first request
        // always takes one of the asynchronous paths.
        if (!CollectionUtils.isEmpty((Collection<?>)colors) && colors.size() >= 2)
        {
            final String upperColorPath = ColorUrlResolver.resolve(colors.get(0).getPathKey(), colors.get(0).getPathSubKey(), colors.get(0).getColor());
            final String lowerColorPath = ColorUrlResolver.resolve(colors.get(1).getPathKey(), colors.get(1).getPathSubKey(), colors.get(1).getColor());

            final Bitmap cacheUpper = bitmapCache.get(upperColorPath);
            final Bitmap cacheLower = bitmapCache.get(lowerColorPath);

            // Both bitmaps are needed. For example, if the upper bitmap is cached but the lower
            // one has been evicted, the whole pair is loaded again through PatternLoader, which
            // re-reads the upper bitmap from the cache and decodes the lower one.
            if (cacheUpper == null || cacheLower == null)
            {
                final Observable<TwoColorDrawable> drawable = loadPairAsync(sku);

                return drawable.map(new Function<TwoColorDrawable, List<Bitmap>>()
                {
                    @Override
                    public List<Bitmap> apply(final TwoColorDrawable pair) throws Exception
                    {
                        return toBitmapPairList(pair);
                    }
                });
            }

            return Observable.just((List<Bitmap>)Lists.newArrayList(cacheUpper, cacheLower));
        }

        // The colours are not known yet, so the pair is loaded. The observable emits nothing if
        // the pattern yields no usable colours.
        final Observable<TwoColorDrawable> drawable = loadPairAsync(sku);

        return drawable.map(new Function<TwoColorDrawable, List<Bitmap>>()
        {
            @Override
            public List<Bitmap> apply(final TwoColorDrawable pair) throws Exception
            {
                return toBitmapList(pair);
            }
        });
    }

    private static List<Bitmap> toBitmapList(final TwoColorDrawable drawable) throws Exception
    {
        return Lists.newArrayList(drawable.getUpperBitmap(), drawable.getLowerBitmap());
    }

    private static List<Bitmap> toBitmapPairList(final TwoColorDrawable drawable) throws Exception
    {
        return Lists.newArrayList(drawable.getUpperBitmap(), drawable.getLowerBitmap());
    }

    /**
     * Resolves the file path of colour 0 and turns a null or empty result into "". The list must
     * have at least one entry.
     */
    private static String getFirstColorPath(final List<ColorPrimitive> colors)
    {
        final String path = ColorUrlResolver.resolve(colors.get(0).getPathKey(), colors.get(0).getPathSubKey(), colors.get(0).getColor());
        return TextUtils.isEmpty(path) ? "" : path;
    }

    /**
     * Same as getFirstColorPath but for colour 1, so the list needs at least two entries.
     */
    private static String getSecondColorPath(final List<ColorPrimitive> colors)
    {
        final String path = ColorUrlResolver.resolve(colors.get(1).getPathKey(), colors.get(1).getPathSubKey(), colors.get(1).getColor());
        return TextUtils.isEmpty(path) ? "" : path;
    }

    public Completable loadSkuSets(final Iterable<SkuSetUnit.SkuSetItem> newSkus)
    {
        // Builds the items on io, waits for prepareSkuItems to finish, then replaces the items on
        // the main thread. An error at any stage fails the returned Completable and leaves the
        // current items in place.
        return buildSkuSetItems(newSkus)
                .flatMap(new Function<List<SkuSetItem>, SingleSource<List<SkuSetItem>>>() {
                    @Override
                    public SingleSource<List<SkuSetItem>> apply(List<SkuSetItem> skuSetItems) throws Exception {
                        return fetchSkuSetData(skuSetItems);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Function<List<SkuSetItem>, Boolean>() {
                    @Override
                    public Boolean apply(List<SkuSetItem> skuSetItems) throws Exception {
                        return onSkuSetsFetched(skuSetItems);
                    }
                })
                .toCompletable();
    }

    /**
     * Passes the same list on once prepareSkuItems completes, so the new items appear only after
     * their sku data has been prepared.
     */
    private SingleSource<List<SkuSetItem>> fetchSkuSetData(List<SkuSetItem> skuSetItems) throws Exception {
        return buildUpdateCompletable().toSingleDefault(skuSetItems);
    }

    /**
     * Runs on the main thread because of the observeOn step before it; the Boolean only carries
     * the chain through to toCompletable.
     */
    private Boolean onSkuSetsFetched(List<SkuSetItem> skuSetItems) throws Exception {
        replaceItems(skuSetItems);
        return true;
    }

    private Single<List<SkuSetItem>> buildSkuSetItems(Iterable<SkuSetUnit.SkuSetItem> newSkus) {
        // Sets are checked one by one and keep their input order. For example, input [A, B, C]
        // where B has a product that is not ready gives [HEADER, A, C].
        return Observable.fromIterable(newSkus).filter(sku -> hasSkuSet(sku)).filter(sku -> isSkuSetUsable(sku))
                .concatMapSingle(sku -> checkMetadataReady(sku)).filter(sku -> isNotSentinel(sku))
                .map(SkuSetItem::new).toList()
                .map(items -> prependHeader(items)).subscribeOn(Schedulers.io());
    }

    private static boolean hasSkuSet(SkuSetUnit.SkuSetItem item) throws Exception {
        // Compared by identity with the shared EMPTY instance.
        return item.getSkuSet() != SkuSet.EMPTY;
    }

    private static boolean isSkuSetUsable(SkuSetUnit.SkuSetItem sku) throws Exception {
        // A set passes when non-deleted sets are being shown and it is not deleted, or when its
        // guid is reported by isExcludedSkuSet, whatever its deleted flag says.
        return (SkuSetUnit.shouldShowNonDeletedSkuSet() && !sku.getSkuSet().isDeleted())
                || SkuSetUnit.isExcludedSkuSet(sku.getSkuSet().getGuid());
    }

    private SingleSource<SkuSetUnit.SkuSetItem> checkMetadataReady(SkuSetUnit.SkuSetItem sku) throws Exception {
        final HairDyeSkuSetAdapter owner = this;
        // Pairs the product list with the set it came from, so checkMetadata sees both. An error
        // from the products observable fails the whole load.
        return Single.zip(sku.getProductsObservable(), Single.just(sku),
                (products, item) -> owner.checkMetadata(products, item));
    }

    private SkuSetUnit.SkuSetItem checkMetadata(Collection<SkuSetProduct> products, final SkuSetUnit.SkuSetItem sku)
            throws Exception
    {
        // Guids are collected here and added to addedSkuGuids only after every product has passed,
        // so a set rejected partway through contributes none of its guids.
        final Set<String> metas = new HashSet<>();

        for (final SkuSetProduct p : products)
        {
            metas.add(p.getGuid());

            if (SkuManager2.getInstance().getMetadataState(BeautyMode.HAIR_DYE.getFeatureType().toString(), p.getGuid(),
                    SkuUnit.getWhiteList()) == SkuManager2.NOT_READY)
            {
                Log.info("HairDyeSkuSetAdapter", "The metadata of sku item guid: " + p.getGuid() + " is not ready");
                // Returns the EMPTY sentinel rather than null, because RxJava does not allow null
                // values; isNotSentinel removes it later.
                return SkuSetUnit.SkuSetItem.EMPTY;
            }
        }

        addedSkuGuids.addAll(metas);

        return sku;
    }

    private static boolean isNotSentinel(SkuSetUnit.SkuSetItem sku) throws Exception {
        return sku != SkuSetUnit.SkuSetItem.EMPTY;
    }

    private static List<SkuSetItem> prependHeader(List<SkuSetItem> skuSetItems) throws Exception {
        // The list from toList is mutable, so the header is inserted in place at index 0, which
        // makes position 0 view type 0.
        skuSetItems.add(0, SkuSetItem.HEADER);
        return skuSetItems;
    }

    private Completable buildUpdateCompletable() {
        // Sends a copy of the guid set; ignoreElement keeps only completion or error, not the
        // result.
        return VenusHelper.getInstance().prepareSkuItems(new ArrayList<>(addedSkuGuids)).ignoreElement();
    }

    @Override
    public int getItemViewType(final int position)
    {
        final SkuSetItem sku = getItem3(position);
        // HEADER is detected by identity; every other item is a colour cell.
        return sku == SkuSetItem.HEADER ? 0 : 1;
    }

    @Override
    public void onBindViewHolder(final HairDyeViewHolder holder, int position)
    {
        super.onBindViewHolder(holder, position);

        final SkuSetItem sku = getItem3(position);
        final SkuSetUnit.SkuSetItem skuSetItem = sku.getSku();

        // Skips the cell when a data fetch for its set is already running, and skips the header
        // cell.
        if (pendingSkuSetIds.contains(skuSetItem.getSkuSet().getGuid()) || sku == SkuSetItem.HEADER)
            return;

        // The set has no patterns yet. Its data is fetched, and notifyItemChanged then rebinds the
        // cell at the position captured here; on that rebind the patterns are present.
        if (CollectionUtils.isEmpty(skuSetItem.getPatterns()))
        {
            // Clears any drawable and pending load left over from the item this holder showed
            // before, so old colours are not shown while the fetch runs.
            holder.recycle();
            pendingSkuSetIds.add(skuSetItem.getSkuSet().getGuid());
            final HairDyeSkuSetAdapter owner = this;
            // doFinally removes the guid on completion, error or dispose, so a failed fetch is
            // tried again the next time the cell is bound.
            disposables.add(skuSetItem.getSkuSetDataAsync().observeOn(AndroidSchedulers.mainThread()).doFinally(() -> owner.removeFromPending(skuSetItem))
                    .subscribe(() -> owner.reloadItem(position),
                            e -> {
                                logSkuSetError(e);
                            }));
        } else {
            // Recycling before binding disposes the previous load before a new one is tagged onto
            // the view.
            holder.recycle();
            holder.bindItem(this, sku);
        }
    }

    private void removeFromPending(SkuSetUnit.SkuSetItem skuSetItem) throws Exception {
        pendingSkuSetIds.remove(skuSetItem.getSkuSet().getGuid());
    }

    private static void logSkuSetError(Throwable e) throws Exception {
        Log.error("HairDyeSkuSetAdapter", "There are something wrong when getSkuSetDataAsync", e);
    }

    private void reloadItem(int position) throws Exception {
        notifyItemChanged(position);
    }

    /**
     * Adapter item that wraps a sku set and keeps the two colours that PatternLoader resolved for
     * it.
     */
    public static class SkuSetItem extends SkuAdapter.SkuItem
    {
        /**
         * Sentinel for the header cell. It wraps no sku set and is recognised by identity.
         */
        public static final SkuSetItem HEADER = new SkuSetItem();

        /**
         * Synchronized because PatternLoader writes the colours on a drawable-pool thread while
         * binding reads them on the main thread.
         */
        private final List<ColorPrimitive> colors = Collections.synchronizedList(new ArrayList<ColorPrimitive>());

        public SkuSetItem()
        {
        }

        public SkuSetItem(final SkuSetUnit.SkuSetItem sku)
        {
            super(sku);
        }

        public SkuSetUnit.SkuSetItem getSkuSetItem()
        {
            return getSku();
        }

        String getGuid()
        {
            return getSku().getGuid();
        }

        List<ColorPrimitive> getColors()
        {
            // A read-only view backed by the live list, not a snapshot, so callers see later
            // setColors changes.
            return Collections.unmodifiableList(colors);
        }

        void setColors(final List<ColorPrimitive> newColors)
        {
            colors.clear();
            colors.addAll(newColors);
        }
    }

    static class HairDyeViewHolder extends SkuAdapter.SkuViewHolder
    {
        HairDyeViewHolder(final View itemView)
        {
            // The rotation is read only when the holder is created, so a holder keeps that angle
            // until it is recreated.
            super(itemView);
            // Follow the current display rotation
            if (1 == DeviceOrientation.getDisplayRotation())
                itemView.setRotation(90f);
            else if (3 == DeviceOrientation.getDisplayRotation())
                itemView.setRotation(270f);
            else
                itemView.setRotation(0f);
        }

        /**
         * No-op in the base class; placeholder cells keep this behaviour and show nothing
         * item-specific.
         */
        void bindItem(final HairDyeSkuSetAdapter adapter, final SkuSetItem sku)
        {
            // INTENTIONALLY EMPTY
        }

        void recycle()
        {
            // INTENTIONALLY EMPTY
        }

        static final class PlaceholderViewHolder extends HairDyeViewHolder
        {
            PlaceholderViewHolder(final View itemView)
            {
                super(itemView);
            }
        }

        static final class TwoColorViewHolder extends HairDyeViewHolder
        {
            /**
             * Static, so every two-colour holder and loadPairAsync share one drawable pool per
             * process.
             */
            private static final Scheduler scheduler = Schedulers.from(createDrawableExecutor());
            private final View twoColorView = findView(R.id.twoColorView);

            @Override
            void recycle()
            {
                // The tag holds the Disposable stored by updateItemAsync. Disposing it interrupts
                // a running PatternLoader, so a late result cannot paint a cell that now shows
                // another item.
                final Object tag = twoColorView.getTag(R.id.HairDyeSkuSetDrawableTask);
                twoColorView.setTag(null);

                if (tag != null)
                {
                    ((Disposable)tag).dispose();
                }
                // Leaves the reused cell blank until its new drawable arrives.
                twoColorView.setBackground(null);
            }


            TwoColorViewHolder(final View itemView)
            {
                super(itemView);
            }

            /**
             * With 4 processors, coreSize and maxiSize are both 4*2-1 = 7. Because the queue is
             * unbounded, ThreadPoolExecutor never adds threads beyond the core size.
             */
            private static Executor createDrawableExecutor()
            {
                final int coreCpuUtilization = 2;
                final int maxCpuUtilization = 2;
                final int cpuCount = Runtime.getRuntime().availableProcessors();
                final int coreSize = cpuCount * coreCpuUtilization - 1;
                final int maxiSize = cpuCount * maxCpuUtilization - 1;

                final ThreadPoolExecutor executor = new ThreadPoolExecutor(
                        coreSize,
                        maxiSize,
                        10,
                        TimeUnit.SECONDS,
                        new LinkedBlockingQueue<Runnable>(),
                        new ThreadFactories()
                        {
                            @Override
                            protected String getNamePrefix()
                            {
                                return "HairDyeSkuSetDrawableExecutor#";
                            }
                        });

                // Idle core threads also stop after the 10-second keep-alive, so the pool shrinks
                // to zero threads when nothing is loading.
                executor.allowCoreThreadTimeOut(true);

                return executor;
            }

            void updateItemAsync(final HairDyeSkuSetAdapter owner, final SkuSetItem sku)
            {
                Log.info("HairDyeSkuSetAdapter", "updateItem, To prepare HairDyeSkuSetDrawable");

                // The result is delivered on the main thread because it sets a view background. If
                // the loader returns absent, nothing is emitted and the background stays empty.
                final Disposable disposable = loadPairAsync(sku).observeOn(AndroidSchedulers.mainThread()).subscribe(
                        new Consumer<TwoColorDrawable>()
                        {
                        @Override
                        public void accept(final TwoColorDrawable pair) throws Exception
                        {
                            twoColorView.setBackground(pair);
                        }
                        },
                        new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception {
                        logPrepareError(e);
                    }
                }
                        );
                // The disposable is stored both on the view, so recycle can cancel this one cell,
                // and in the adapter's composite.
                twoColorView.setTag(R.id.HairDyeSkuSetDrawableTask, disposable);
                owner.disposables.add(disposable);
            }

            private static void logPrepareError(Throwable e) throws Exception
            {
                Log.error("HairDyeSkuSetAdapter", "Prepare drawable failed", e);
            }

            @Override
            void bindItem(final HairDyeSkuSetAdapter adapter, final SkuSetItem sku)
            {
                // Fast path: when the colours are known and both bitmaps are cached, the drawable
                // is built synchronously, with no wait for the pool.
                final List<ColorPrimitive> colors = sku.getColors();

                if (!CollectionUtils.isEmpty((Collection<?>)colors) && colors.size() >= 2)
                {
                    final String upperColorPath = ColorUrlResolver.resolve(colors.get(0).getPathKey(), colors.get(0).getPathSubKey(), colors.get(0).getColor());
                    final String lowerColorPath = ColorUrlResolver.resolve(colors.get(1).getPathKey(), colors.get(1).getPathSubKey(), colors.get(1).getColor());

                    final Bitmap cacheUpper = bitmapCache.get(upperColorPath);
                    final Bitmap cacheLower = bitmapCache.get(lowerColorPath);

                    if (cacheUpper == null || cacheLower == null)
                    {
                        updateItemAsync(adapter, sku);
                    }
                    else
                    {
                        Log.info("HairDyeSkuSetAdapter", "updateItem, hit cache");
                        twoColorView.setBackground(new TwoColorDrawable(cacheUpper, cacheLower));
                    }

                    // The adjust marker is shown when ColorPickerHelper reports this guid as
                    // modified. The branch below, where the colours are not yet known, does not
                    // change the marker.
                    setMarkerVisible(ColorPickerHelper.getInstance().isModified(sku.getGuid()));
                }
                else
                {
                    updateItemAsync(adapter, sku);
                }
            }

            public void setMarkerVisible(boolean boo){
                if(colorPickerAdjustMarker != null){
                    colorPickerAdjustMarker.setVisibility(boo ? View.VISIBLE : View.GONE);
                }
            }
            /**
             * Although it is declared after the methods, this field is set during construction
             * along with twoColorView, in the order the fields appear.
             */
            private final View colorPickerAdjustMarker = findView(R.id.colorPickerAdjustMarker);


            /**
             * Turns a set's first supported pattern into a TwoColorDrawable, recording the chosen
             * colours on the item and caching the decoded bitmaps.
             */
            static final class PatternLoader implements Callable<Optional<TwoColorDrawable>>
            {
                private final SkuSetItem skuSetItem;

                PatternLoader(final SkuSetItem skuSetItem)
                {
                    this.skuSetItem = skuSetItem;
                }

                @Override
                public Optional<TwoColorDrawable> call() throws Exception
                {
                    return loadPair();
                }

                public Optional<TwoColorDrawable> loadPair() throws Exception
                {
                    final List<ColorPrimitive> colors = new ArrayList<>();

                    final SkuSetSupportedPattern skuSetSupportedPattern = skuSetItem.getSku().getFirstSkuSetSupportedPattern();

                    if (skuSetSupportedPattern == null) {
                        Log.info("HairDyeSkuSetAdapter", "getFirstSkuSetSupportedPattern returns null!! return absent");
                        return Optional.absent();
                    }
                    Log.info("HairDyeSkuSetAdapter", "skuSetSupportedPattern.getMetadataMap(): "
                            + skuSetSupportedPattern.getMetadataMap());

                    // The COLOR_REFERENCES metadata value is a JSON array parsed with Gson; entry
                    // 0 gives the upper colour and entry 1 the lower colour, each as a palette
                    // guid and an index into that palette.
                    final String colorReferencesJson =
                            skuSetSupportedPattern.getMetadataMap().get(SkuSetSupportedPattern.MetadataKeys.COLOR_REFERENCES);
                    final List<SkuSetSupportedPattern.ColorReference> colorReferences = GsonBaseResponse.gson.fromJson(
                            colorReferencesJson,
                            new TypeToken<ArrayList<SkuSetSupportedPattern.ColorReference>>() {}.getType());
                    Log.info("HairDyeSkuSetAdapter", "colorReferences: " + colorReferences);
                    if (CollectionUtils.isEmpty((Collection<?>)colorReferences))
                    {
                        Log.info("HairDyeSkuSetAdapter", "colorReferences is null or empty!! return absent");
                        return Optional.absent();
                    }
                    // Interrupt checks between the steps let a cancelled load stop before doing
                    // further palette lookups or file decoding.
                    checkInterrupted();

                    // upper
                    final List<ColorPrimitive> upperColors = PanelDataCenter.getColors(
                            PanelDataCenter.getPalette(colorReferences.get(0).paletteGuid));

                    ColorPrimitive upperColorPrimitive;
                    try {
                        upperColorPrimitive =
                                upperColors.get(colorReferences.get(0).paletteColorIndex);
                    } catch (IndexOutOfBoundsException e) {
                        Log.warn("HairDyeSkuSetAdapter",
                                "Error when get upper color from colors, paletteColorIndex: "
                                        + colorReferences.get(0).paletteColorIndex + ", colors.size(): "
                                        + upperColors.size(), e);
                        // An out-of-range index falls back to the palette's first colour. For
                        // example, index 7 in a palette of 5 colours uses colour 0.
                        upperColorPrimitive = upperColors.get(0);
                    }
                    colors.add(upperColorPrimitive);

                    checkInterrupted();

                    // lower
                    final List<ColorPrimitive> lowerColors = PanelDataCenter.getColors(
                            PanelDataCenter.getPalette(colorReferences.get(1).paletteGuid));

                    ColorPrimitive lowerColorPrimitive;
                    try {
                        lowerColorPrimitive = lowerColors.get(
                                colorReferences.get(1).paletteColorIndex);
                    } catch (IndexOutOfBoundsException e) {
                        Log.warn("HairDyeSkuSetAdapter",
                                "Error when get lower color from colors, paletteColorIndex: "
                                        + colorReferences.get(1).paletteColorIndex + ", colors.size(): "
                                        + lowerColors.size(), e);
                        lowerColorPrimitive = lowerColors.get(0);
                    }
                    colors.add(lowerColorPrimitive);

                    checkInterrupted();

                    final String upperColorPath = getFirstColorPath(colors);
                    final String lowerColorPath = getSecondColorPath(colors);

                    // An empty path means ColorUrlResolver produced no usable file for that
                    // colour, so nothing is drawn.
                    if (colors.isEmpty() || TextUtils.isEmpty(upperColorPath)
                            || TextUtils.isEmpty(lowerColorPath))
                    {
                        Log.debug("HairDyeSkuSetAdapter", "No color can be used.");
                        return Optional.absent();
                    }
                    // The colours are recorded before decoding, so later binds and getBitmapPairs
                    // can check the cache directly.
                    skuSetItem.setColors(colors);

                    Bitmap upperBitmap = bitmapCache.get(upperColorPath);

                    if (upperBitmap == null)
                    {
                        // The bitmap is decoded from the resolved file path and cached, so the
                        // next bind of any cell using this colour hits the cache.
                        upperBitmap = BitmapFactory.decodeFile(upperColorPath);
                        bitmapCache.put(upperColorPath, upperBitmap);
                    }

                    checkInterrupted();

                    Bitmap lowerBitmap = bitmapCache.get(lowerColorPath);

                    if (lowerBitmap == null)
                    {
                        lowerBitmap = BitmapFactory.decodeFile(lowerColorPath);
                        bitmapCache.put(lowerColorPath, lowerBitmap);
                    }

                    checkInterrupted();

                    return Optional.of(new TwoColorDrawable(upperBitmap, lowerBitmap));
                }

                private static void checkInterrupted() throws InterruptedException
                {
                    // isInterrupted leaves the flag set. The thrown exception ends the FutureTask,
                    // and loadPairAsync then sees it as cancelled.
                    if (Thread.currentThread().isInterrupted())
                        throw new InterruptedException("Task might be canceled.");
                }
            }
        }
    }

    /** Factories under the names the panels use: header (placeholder or none) cells and two-colour cells. */
    public static final class ViewHolderFactories
    {
        /**
         * Only holds the nested factory classes; it is never instantiated.
         */
        private ViewHolderFactories()
        {
        }

        public static final class HairDyePlaceholderViewHolderFactory extends HairDyeViewHolderFactory
        {
            public HairDyePlaceholderViewHolderFactory(final int layoutRes)
            {
                super(layoutRes);
            }

            @Override
            public HairDyeViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent)
            {
                // The view is inflated with attachToRoot false, so the parent supplies layout
                // params but the RecyclerView attaches the view itself.
                return new HairDyeViewHolder.PlaceholderViewHolder(inflater.inflate(layoutRes, parent, false));
            }
        }

        /**
         * Builds the same holder type as HairDyePlaceholderViewHolderFactory; the two differ only
         * in the layout resource each instance is given.
         */
        public static final class NoneViewHolderFactory extends HairDyeViewHolderFactory
        {
            public NoneViewHolderFactory(final int layoutRes)
            {
                super(layoutRes);
            }

            @Override
            public HairDyeViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent)
            {
                return new HairDyeViewHolder.PlaceholderViewHolder(inflater.inflate(layoutRes, parent, false));
            }
        }

        public static final class HairDyeTwoColorViewHolderFactory extends HairDyeViewHolderFactory
        {
            public HairDyeTwoColorViewHolderFactory(final int layoutRes)
            {
                super(layoutRes);
            }

            @Override
            public HairDyeViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent)
            {
                return new HairDyeViewHolder.TwoColorViewHolder(inflater.inflate(layoutRes, parent, false));
            }
        }

        /**
         * Builds the same holder type as HairDyeTwoColorViewHolderFactory; the two differ only in
         * the layout resource each instance is given.
         */
        public static final class ColorViewHolderFactory extends HairDyeViewHolderFactory
        {
            public ColorViewHolderFactory(final int layoutRes)
            {
                super(layoutRes);
            }

            @Override
            public HairDyeViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent)
            {
                return new HairDyeViewHolder.TwoColorViewHolder(inflater.inflate(layoutRes, parent, false));
            }
        }
    }

    public static abstract class HairDyeViewHolderFactory implements HolderTypeFactory.PaletteViewType<HairDyeViewHolder>
    {
        /**
         * Layout resource id that the subclasses inflate in createViewHolder.
         */
        final int layoutRes;

        public HairDyeViewHolderFactory(final int layoutRes)
        {
            this.layoutRes = layoutRes;
        }

        public static final class PlaceholderViewHolderFactory extends HairDyeViewHolderFactory
        {
            public PlaceholderViewHolderFactory(final int layoutRes)
            {
                super(layoutRes);
            }

            @Override
            public HairDyeViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent)
            {
                return new HairDyeViewHolder.PlaceholderViewHolder(inflater.inflate(layoutRes, parent, false));
            }
        }

        public static final class TwoColorViewHolderFactory extends HairDyeViewHolderFactory
        {
            public TwoColorViewHolderFactory(final int layoutRes)
            {
                super(layoutRes);
            }

            @Override
            public HairDyeViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent)
            {
                return new HairDyeViewHolder.TwoColorViewHolder(inflater.inflate(layoutRes, parent, false));
            }
        }
    }
}

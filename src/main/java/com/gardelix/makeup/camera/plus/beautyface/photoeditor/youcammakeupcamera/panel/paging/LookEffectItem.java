/*
 * Models each entry of a RecyclerView grid of makeup looks as a FlexibleAdapter item that knows
 * its look data, metadata, favorite flag and in-place download state, and binds itself into a
 * LookEffectViewHolder. BaseItem holds the shared logic: it resolves look data from
 * PanelDataCenter lazily and caches the first result that is not the original look, reads store
 * metadata and the favorite flag from the database at construction, and drives the download badge
 * and progress while binding. Subclasses change only where data, thumbnails and layouts come from:
 * collection items group child looks and can expand, premium, downloaded and shop items take
 * thumbnails from metadata or look data, and placeholder, original and divider items answer with
 * the shared original look. Binding needs a LookEffectAdapter, whose pending downloads, selected
 * position and listeners the items read.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.paging;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.YmkDatabase;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.event.EventDao;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.event.EventEntry;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.makeup.MakeupItemMetadataDao;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.makeup.MakeupItemMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.event.shop.CloudLookManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.MakeupTreeLoader;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap.IAPInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap.IAPWebStoreHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap.MakeupCollectionDownloader;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.unit.LookThumbProvider;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationLookHowToUnit;
import com.pf.common.checks.Checks;
import com.pf.common.network.DownloadKey;
import com.pf.common.network.DownloadTasks;
import com.pf.common.network.NetworkTask;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.network.report.NetworkProgress;
import com.pf.common.network.result.NetworkResult;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.AssetUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.PermissionChecker;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Observable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Contract the panel uses to show and apply a look, whether or not its look data has been loaded
 * yet.
 */
public interface LookEffectItem {
    String getId();

    /**
     * Implementations in this file return null or MakeupItemMetadata.EMPTY when there is no store
     * metadata, so callers must check for both.
     */
    MakeupItemMetadata getMetadata();

    /**
     * Emits the look data for this item; implementations here either emit a cached or fixed value
     * or load it through PanelDataCenter.
     */
    @NonNull
    Observable<YMKPrimitiveData.LookPrimitive> getDataObservable();

    /**
     * Some implementations return at once and fill the view later from an asynchronous load.
     */
    @MainThread
    void loadThumbnail(@NonNull ImageView imageView);

    /**
     * True once look data is held locally, so getSourceData can answer without a lookup; several
     * subclasses override this with fixed values or flags.
     */
    boolean isDataLoaded();

    String getName();

    boolean isShop();

    boolean isFavorite();

    void setFavorite(boolean favorite);

    /** Where the look came from (built in, downloaded, made by the user...). */
    YMKPrimitiveData.SourceType getSource();

    /** Marks the look as not yet seen in the list. */
    void setNew(boolean isNew);

    /**
     * Badge state of an item that can be downloaded in place; it is set while binding and toggled
     * by clicks between CAN_DOWNLOAD and DOWNLOADING.
     */
    enum InPlaceDownloadState {
        UNKNOWN,
        LOCKED,
        CAN_DOWNLOAD,
        DOWNLOADING,
        DOWNLOAD_COMPLETED,
    }

    abstract class BaseItem extends eu.davidea.flexibleadapter.items.AbstractFlexibleItem implements LookEffectItem {

        /**
         * A DOWNLOADED request becomes BUILT_IN when the look data is built in, which changes how
         * binding shows the download badge.
         */
        final LookType lookType;
        private final String id;

        /**
         * Starts UNKNOWN and changes only in bindItemView, on download success and on clicks, so
         * it carries no meaning before the first bind.
         */
        InPlaceDownloadState downloadState = InPlaceDownloadState.UNKNOWN;
        /**
         * Cached look data, null while unloaded. It never holds the original look, so an item
         * whose id resolves to the original keeps looking it up on each call.
         */
        private YMKPrimitiveData.LookPrimitive sourceData;
        private final MakeupItemMetadata metadata;
        private boolean favorite;
        private boolean isNew;

        /**
         * Shared fallback look, loaded once at class initialisation by blocking on
         * PanelDataCenter. If the stream completes without a value a bare primitive with the
         * original id is used; an error from the stream instead fails class initialisation.
         */
        static final YMKPrimitiveData.LookPrimitive DEFAULT_ORIGINAL = PanelDataCenter.loadLookPrimitive(PagingPanel.ORIGINAL_LOOK_ID).blockingFirst(new YMKPrimitiveData.LookPrimitive(PagingPanel.ORIGINAL_LOOK_ID));

        // Adapter callbacks forwarding to the typed implementations.
        @Override
        public void bindViewHolder(eu.davidea.flexibleadapter.FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
            // The cast relies on createLookViewHolder producing a LookEffectViewHolder, as the
            // base version does.
            bindItemView(adapter, (LookEffectViewHolder) holder, position, payloads);
        }

        @Override
        public RecyclerView.ViewHolder createViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
            return createLookViewHolder(view, adapter);
        }

        /**
         * Builds an item from a look id. Placeholder and original items skip the database and
         * favorite lookups; every other type finds the event entry for the id and its metadata,
         * then reads the favorite flag, which can block for up to five seconds.
         */
        BaseItem(@NonNull String id, @NonNull LookType lookType) {
            this.id = id;
            switch (Checks.checkNotNull(lookType)) {
                case PLACEHOLDER:
                case ORIGINAL:
                    this.metadata = null;
                    this.lookType = lookType;
                    return;
                case DOWNLOADED:
                    // getSourceData runs before metadata is assigned; it reads only id and
                    // sourceData, which are ready, and may already cache the look data here.
                    this.lookType = PanelDataCenter.isBuiltIn(this.getSourceData()) ? LookType.BUILT_IN : LookType.DOWNLOADED;
                    break;
                default:
                    this.lookType = lookType;
                    break;
            }
            // Metadata takes two steps: the look id is a key into the event table, and that
            // entry's own id selects the metadata row. No entry means null metadata.
            EventEntry eventEntry = EventDao.findByKey(YmkDatabase.writableDatabase(), id);
            metadata = eventEntry != null ? MakeupItemMetadataDao.queryById(YmkDatabase.writableDatabase(), eventEntry.getId()) : null;
            loadFavorite();
        }

        /**
         * Builds an item from store metadata; null metadata gives an empty id, so equals falls
         * back to identity for that item.
         */
        BaseItem(@NonNull MakeupItemMetadata metadata, @NonNull LookType type) {
            this.metadata = metadata;
            this.id = metadata != null ? metadata.getGuid() : "";
            this.lookType = Checks.checkNotNull(type);
            loadFavorite();
        }

        @Override
        public final String getId() {
            // Maps a null or empty id to "" so callers can compare and key on it.
            return !TextUtils.isEmpty(id) ? id : "";
        }

        @Override
        @Nullable
        public MakeupItemMetadata getMetadata() {
            return metadata;
        }

        /**
         * Returns the cached data, else does a synchronous PanelDataCenter lookup and caches it
         * unless the result is the original look; in that case DEFAULT_ORIGINAL is returned and
         * nothing is cached, so the next call looks up again.
         */
        @NonNull
        public YMKPrimitiveData.LookPrimitive getSourceData() {
            if (isDataLoaded()) {

                return Checks.checkNotNull(sourceData);
            } else {
                YMKPrimitiveData.LookPrimitive lookData = PanelDataCenter.getLookPrimitive(id);

                if (!PagingPanel.ORIGINAL_LOOK_ID.equals(lookData.getId())) {
                    sourceData = lookData;
                    return sourceData;
                }
            }
            return DEFAULT_ORIGINAL;
        }

        @Override
        @NonNull
        public Observable<YMKPrimitiveData.LookPrimitive> getDataObservable() {
            if (isDataLoaded()) {
                return Observable.just(Checks.checkNotNull(sourceData));
            } else {
                // The side effect caches the first real result, so later calls take the Observable.just branch
                // and do not reload.
                return PanelDataCenter.loadLookPrimitive(id).doOnNext((io.reactivex.functions.Consumer<YMKPrimitiveData.LookPrimitive>) this::setSourceData);
            }
        }

        /**
         * Same original-look guard as getSourceData, so a load that resolves to the original
         * leaves the item unloaded.
         */
        private void setSourceData(YMKPrimitiveData.LookPrimitive data) throws Exception {
            if (!PagingPanel.ORIGINAL_LOOK_ID.equals(data.getId())) {
                sourceData = data;
            }
        }

        @Override
        public boolean isDataLoaded() {
            return sourceData != null;
        }

        /**
         * Name order: metadata name, then metadata description, then the look name from
         * PanelDataCenter. Unloaded items use DEFAULT_ORIGINAL's name instead of starting a lookup
         * here.
         */
        @Override
        public String getName() {
            if (metadata != null) {
                String metaName = metadata.getName();
                if (!TextUtils.isEmpty(metaName)) {
                    return metaName;
                } else {
                    String description = metadata.getDescription();

                    if (!TextUtils.isEmpty(description)) {
                        return description;
                    }
                }
            }

            YMKPrimitiveData.LookPrimitive data = isDataLoaded()
                ? getSourceData()
                : DEFAULT_ORIGINAL;

            return PanelDataCenter.getLookName(data);
        }

        /**
         * Returns false for unloaded items rather than loading them; otherwise true for DOWNLOAD,
         * CUSTOM and MAKEUP_PREMIUM sources.
         */
        public boolean isDownloadedSource() {
            if (!isDataLoaded()) {
                return false;
            }
            YMKPrimitiveData.SourceType sourceType = getSourceData().getSourceType();
            return sourceType == YMKPrimitiveData.SourceType.DOWNLOAD || sourceType == YMKPrimitiveData.SourceType.CUSTOM || sourceType == YMKPrimitiveData.SourceType.MAKEUP_PREMIUM;
        }

        /**
         * Checks isDataLoaded first so that asking for the lock state never starts a lookup;
         * unloaded items count as unrestricted.
         */
        public boolean isRestricted() {

            return isDataLoaded() && getSourceData().isLocked();
        }

        /**
         * Only DOWNLOAD-source looks get a stored favorite: the flag is set on the cached
         * primitive and persisted through PanelDataCenter. Other sources and unloaded items are
         * ignored, and the separate favorite field read by isFavorite is not touched.
         */
        public void setSourceFavorite(boolean favorite) {

            if (isDataLoaded()) {
                YMKPrimitiveData.LookPrimitive data = getSourceData();

                if (data.getSourceType() == YMKPrimitiveData.SourceType.DOWNLOAD) {
                    data.setFavorite(favorite);
                    PanelDataCenter.setLookFavorite(data, favorite);
                }
            }
        }

        /**
         * Returns "" when the look has no thumbnail path; it may trigger the synchronous lookup in
         * getSourceData.
         */
        @NonNull
        public String getSourcePath() {
            String src = this.getSourceData().getThumbnailPath();
            return TextUtils.isEmpty(src) ? "" : src;
        }

        /**
         * Base items can always download, so bindItemView assigns LOCKED only for a subclass that
         * overrides this.
         */
        public boolean canDownload() {

            return true;
        }

        boolean isDownloading() {
            return InPlaceDownloadState.DOWNLOADING == downloadState;
        }

        /**
         * Shop items show the in-place download UI until a download has completed for this item;
         * other types return false unless they override this.
         */
        boolean needsInPlaceDownload() {

            return isShop() && downloadState != InPlaceDownloadState.DOWNLOAD_COMPLETED;
        }

        /**
         * Blocks the calling thread for up to five seconds; on a timeout or error the exception is
         * logged and favorite keeps its current value, which is false during construction.
         */
        private void loadFavorite() {
            try {
                favorite = PanelDataCenter.isFavoriteLook(id).timeout(5, TimeUnit.SECONDS).blockingGet();
            } catch (Throwable e) {

                Log.error("BaseItem", this.toString(), e);
            }
            Log.debug("BaseItem", this.toString() + " isFavorite=" + favorite);
        }

        @Override
        public final boolean isShop() {
            return lookType == LookType.SHOP;
        }

        @Override
        public boolean isFavorite() {
            return this.favorite;
        }

        @Override
        public void setFavorite(boolean favorite) {
            this.favorite = favorite;
        }

        @Override
        public YMKPrimitiveData.SourceType getSource() {
            return getSourceData().getSourceType();
        }

        @Override
        public void setNew(boolean isNew) {
            this.isNew = isNew;
        }

        public boolean isNew() {
            return isNew;
        }

        /**
         * Items with non-empty ids are equal by id, so separate objects for the same look match in
         * adapter lookups; if either id is empty only the same instance is equal. hashCode on an
         * empty id gives 0, which stays consistent with this.
         */
        @Override
        public final boolean equals(Object o) {
            if (o instanceof BaseItem && !TextUtils.isEmpty(this.id)) {
                BaseItem item = (BaseItem)o;
                if (!TextUtils.isEmpty(item.id)) {
                    return this.id.equals(item.id);
                }
            }

            return this == o;
        }

        @Override
        public final int hashCode() {
            return this.id.hashCode();
        }

        /**
         * The consultation setting is read on every call, so a mode change affects views created
         * afterwards.
         */
        public int getLayoutRes() {
            return QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled()
                ? R.layout.camera_effect_grid_item_consultation
                : R.layout.camera_effect_grid_item;
        }

        public LookEffectViewHolder createLookViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter<eu.davidea.flexibleadapter.items.IFlexible> adapter) {
            return new LookEffectViewHolder(view, adapter);
        }

        /**
         * Binds in a fixed order: listeners, download icon, position, item and label, restricted
         * badge, download state by look type, click handler, favorite or shop highlighting, and
         * last the consultation state, which can overwrite the label. Throws
         * IllegalArgumentException if the adapter is not a LookEffectAdapter.
         */
        public void bindItemView(@NonNull eu.davidea.flexibleadapter.FlexibleAdapter<eu.davidea.flexibleadapter.items.IFlexible> adapter, @NonNull LookEffectViewHolder holder, int position, List<Object> payloads) {
            if (!(adapter instanceof LookEffectAdapter)) {
                throw new IllegalArgumentException("Incompatible adapter! Need " + LookEffectAdapter.class.getSimpleName() + " but get " + adapter.getClass().getSimpleName());
            } else {
                LookEffectAdapter lookAdapter = (LookEffectAdapter) adapter;

                // The listener captures the bind-time position, so it reports a stale index if
                // items move without a rebind.
                holder.itemView.setOnTouchListener((view, event) -> handleTouch(lookAdapter, position, view, event));

                if (lookAdapter.cameraHost.isDownloadEnabled()) {
                    holder.showDownloadIcon();
                } else {
                    holder.hideDownloadIcon();
                }

                holder.setPosition(Long.valueOf(position));
                if (!QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled()) {
                    holder.setFirst(position == 0);
                }

                holder.setItem(this);

                holder.setLabel(this.getName());

                holder.setRestricted(this.isRestricted());

                // Built-in looks, including DOWNLOADED ones reclassified in the constructor, show
                // as complete along with placeholders and the original; downloadable types compute
                // their state below.
                switch (lookType) {
                case VIDEO_CONSULTATION:
                case SHOP:
                case PREMIUM:
                case DOWNLOADED: {
                    // Counts as downloaded if this item holds data or the adapter's data holder
                    // reports loaded; with neither, and canDownload true, the state becomes
                    // CAN_DOWNLOAD.
                    final boolean isDownloaded = isDataLoaded() || lookAdapter.getDataHolder().isLoaded();
                    downloadState = !canDownload() ? InPlaceDownloadState.LOCKED : isDownloaded ? InPlaceDownloadState.DOWNLOAD_COMPLETED : InPlaceDownloadState.CAN_DOWNLOAD;

                    holder.setDownloadState(downloadState);

                    // Position 0 and items without metadata never look for a running download
                    // task.
                    if (position != 0 && getMetadata() != null) {

                        // Premium looks are tracked by MakeupCollectionDownloader, all other types
                        // by their GUID key in DownloadTasks.
                        final NetworkTask task = (lookType == LookType.PREMIUM)
                            ? MakeupCollectionDownloader.findDownloadTask(getId())
                            : DownloadTasks.find(DownloadKey.GuidKey.of(getId()));

                        if (task != null) {
                            holder.showProgress();
                            downloadState = InPlaceDownloadState.DOWNLOADING;
                            holder.showDownloading();

                            // The adapter's pendingItems check keeps a rebind from attaching a
                            // second subscription for the same id; the new one is handed to
                            // trackPending under the id. Progress reaches this holder on the main
                            // thread, success marks the item complete, and an error reports the
                            // file as deleted.
                            if (!lookAdapter.pendingItems.contains(getId())) {
                                final LookDownloadHelper.DownloadCallback callback = new LookDownloadHelper.DownloadCallback(lookAdapter);

                                lookAdapter.trackPending(task
                                    .toSingle(progress -> setDownloadProgress(holder, progress), io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                    .subscribe((io.reactivex.functions.Consumer<NetworkResult>) result -> onDownloadSuccess(callback, holder, result),
                                        (io.reactivex.functions.Consumer<Throwable>) error -> onDownloadError(callback, error)), getId());
                            } else if (!CollectionUtils.isEmpty(payloads) && payloads.get(0) instanceof Double) {
                                // On a rebind of an already tracked item, a Double payload is a
                                // progress fraction: 0.37 becomes 37 on the holder.
                                double percentage = (Double) payloads.get(0);
                                holder.setProgress((int) (percentage * 100));
                            }
                        }

                    }
                    break;
                    }

                case PLACEHOLDER:
                case ORIGINAL:
                case BUILT_IN:
                    holder.showDownloadComplete();
                    break;
                default:
                }

                // Like the touch listener, the click handler captures the bind-time position.
                holder.itemView.setOnClickListener(v -> {
                    onItemClick(lookAdapter, position, holder, v);
                });

                // Favorites are highlighted and hide progress and the shop badge regardless of
                // their download state.
                if (isFavorite()) {
                    holder.setHighlighted(true);

                    holder.hideProgress();
                    holder.setShopVisible(false);
                } else {
                    holder.setHighlighted(false);

                    // For items still needing an in-place download, the label receives the cloud
                    // thumbnail URI or null, and the shop badge shows when cloud metadata exists
                    // or the item is a makeup collection.
                    if (needsInPlaceDownload()) {
                        holder.setLabel(CloudLookManager.hasMetadata(getId())
                            ? CloudLookManager.getThumbnailUri(getId())
                            : null);
                        holder.setShopVisible(CloudLookManager.hasMetadata(getId())
                            || this.lookType == LookType.MAKEUP_COLLECTION);
                    } else {

                        holder.hideProgress();
                        holder.setShopVisible(false);
                    }
                }

                // Runs last so a consultation how-to text replaces any label set above.
                bindConsultationState(lookAdapter, holder, position);
            }
        }

        private static boolean handleTouch(final LookEffectAdapter adapter, final int position, @NonNull final View view, final MotionEvent event) {
            return adapter.touchListener.onTouch(view, event, position);
        }

        /**
         * Converts a fraction to a truncated percent, for example 0.505 becomes 50.
         */
        private static void setDownloadProgress(final LookEffectViewHolder holder, NetworkProgress progress) throws Exception {
            holder.setProgress((int) (progress.getProgress() * 100));
        }

        /**
         * The callback is told first, then the item and holder are marked complete.
         */
        private void onDownloadSuccess(final LookDownloadHelper.DownloadCallback callback, final LookEffectViewHolder holder, NetworkResult r) throws Exception {

            callback.onDownloaded(this.getMetadata());

            downloadState = InPlaceDownloadState.DOWNLOAD_COMPLETED;

            holder.showDownloadComplete();
        }

        /**
         * Any download error is reported to the callback as a deleted file for this item's
         * metadata; downloadState is left unchanged.
         */
        private void onDownloadError(final LookDownloadHelper.DownloadCallback callback, final Throwable e) throws Exception {

            callback.onFileDeleted(this.getMetadata());
        }

        /**
         * Forwards the click to the adapter's listener first, then steps the local state:
         * CAN_DOWNLOAD goes to DOWNLOADING and a second click goes back. LOCKED,
         * DOWNLOAD_COMPLETED and UNKNOWN are only logged. Only the state and badge change here; no
         * download is started by this method.
         */
        private void onItemClick(LookEffectAdapter adapter, final int position, LookEffectViewHolder holder, @NonNull View v) {
            if (adapter.mItemClickListener != null) {
                adapter.mItemClickListener.onItemClick(v, position);
            }

            switch (downloadState) {

            case LOCKED:
                Log.debug("BaseItem", "from StateLocked to StateLocked");
                break;

            case DOWNLOAD_COMPLETED:
                Log.debug("BaseItem", "from StateDownloadCompleted to StateDownloadCompleted");
                break;

            case CAN_DOWNLOAD:
                downloadState = InPlaceDownloadState.DOWNLOADING;
                holder.showDownloading();
                break;

            case DOWNLOADING:
                downloadState = InPlaceDownloadState.CAN_DOWNLOAD;
                holder.showCanDownload();
                break;

            case UNKNOWN:
            default:
                   Log.debug("BaseItem", "state " + downloadState);
                break;
            }
        }

        /**
         * Needs consultation mode to be on and a how-to to exist for the id.
         */
        private static boolean isConsultationLook(String id) {
            return QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled() && ConsultationLookHowToUnit.hasHowTo(id);
        }

        /**
         * The how-to label shows only on the selected item in consultation mode; every other bind
         * hides the how-to, consultation and shop badges so a recycled holder does not keep them.
         */
        private void bindConsultationState(LookEffectAdapter adapter, LookEffectViewHolder holder, int position) {
            if (isConsultationLook(this.getId()) && isConsultationMatch(adapter, this, position)) {
                holder.setLabel(ConsultationLookHowToUnit.getHowToText(getId()));
            } else {
                holder.setHowToVisible(false);
                holder.setConsultationVisible(false);
                holder.setShopBadgeVisible(false);
            }
        }

        private boolean isConsultationMatch(final LookEffectAdapter adapter, LookEffectItem item, int position) {
            return (adapter.getSelectedPosition() == position)
                && ConsultationLookHowToUnit.hasHowTo(item.getId());
        }

        /**
         * Used in the log lines written by loadFavorite.
         */
        @Override
        public String toString() {
            return "type=" + this.lookType + " id=" + this.id;
        }
    }

    /**
     * Expandable group of looks from one store payload. Its own look data is always the shared
     * original and it counts as loaded, while its name and thumbnail come from the first child, so
     * children should be added before binding.
     */
    class CollectionItem extends BaseItem implements eu.davidea.flexibleadapter.items.IExpandable {

        private final IAPWebStoreHelper.Payload payload;

        /**
         * Filled through addChild and returned to FlexibleAdapter as the sub items shown when
         * expanded.
         */
        protected final List<BaseItem> children = new ArrayList<>();

        private boolean expanded;

        CollectionItem(IAPWebStoreHelper.Payload payload) {
            // Goes through the id constructor with MAKEUP_COLLECTION, so it runs the event,
            // metadata and favorite lookups for the collection GUID.
            super(payload.collectionGUID, LookType.MAKEUP_COLLECTION);
            this.payload = payload;
        }

        @Override
        @NonNull
        public YMKPrimitiveData.LookPrimitive getSourceData() {

            return DEFAULT_ORIGINAL;
        }

        @Override
        @NonNull
        public Observable<YMKPrimitiveData.LookPrimitive> getDataObservable() {

            return Observable.just(DEFAULT_ORIGINAL);
        }

        @Override
        public String getName() {
            // Name is "" until a child has been added.
            return !CollectionUtils.isEmpty(children)
                ? children.get(0).getName() : "";
        }

        @Override
        boolean needsInPlaceDownload() {
            // Replaces the shop rule: a collection shows the in-place download UI while nothing is
            // purchased and it is collapsed.
            return !IAPInfo.getInstance().isPurchased() && !isExpanded();
        }

        @Override
        public boolean isRestricted() {

            return false;
        }

        @Override
        public void loadThumbnail(ImageView imageView) {
            // Uses the first child's metadata when the payload's first sub item has a GUID, which
            // requires children to hold an entry at index 0 by then. With no sub items or a null
            // GUID nothing is loaded.
            MakeupItemMetadata metadata = (CollectionUtils.isEmpty(payload.subItems)
                ? null : payload.subItems.get(0).guid) == null
                ? MakeupItemMetadata.EMPTY : children.get(0).metadata;

            if (metadata == MakeupItemMetadata.EMPTY) {
                return;
            }
            MakeupTreeLoader.loadImage(metadata, imageView, PanelDataCenter.ImageType.INPLACE, R.drawable.store_natural_default);
        }

        @Override
        public boolean isExpanded() {
            return this.expanded;
        }

        @Override
        public void setExpanded(boolean expanded) {
            this.expanded = expanded;
        }

        @Override
        public List<BaseItem> getSubItems() {
            return children;
        }

        @Override
        public boolean isDataLoaded() {
            return true;
        }

        public int getSubItemsCount() {
            return children.size();
        }

        void addChild(BaseItem item) {
            children.add(item);
        }

        /**
         * Example: expanded with four children gives 4; collapsed, or with no children, gives 0.
         */
        int getExpandedCount() {
            return (isExpanded() && !CollectionUtils.isEmpty((Collection) this.getSubItems()))
                ? getSubItems().size()
                : 0;
        }

        public IAPWebStoreHelper.Payload getPayload() {
            return payload;
        }

        @Override
        public int getLayoutRes() {
            return R.layout.camera_collection_grid_item;
        }

        /**
         * After the shared binding, shows the back control and hides the divider while expanded,
         * and the reverse when collapsed.
         */
        @Override
        public void bindItemView(@NonNull eu.davidea.flexibleadapter.FlexibleAdapter<eu.davidea.flexibleadapter.items.IFlexible> adapter, @NonNull LookEffectViewHolder holder, int position, List<Object> payloads) {
            super.bindItemView(adapter, holder, position, payloads);

            View backView = holder.itemView.findViewById(R.id.backCollection);
            backView.setVisibility(isExpanded() ? View.VISIBLE : View.GONE);
            holder.setDividerVisibility(isExpanded() ? View.GONE : View.VISIBLE);
        }

        @Override
        public int getExpansionLevel() {
            // Collections sit at the top level of the adapter's expansion hierarchy.
            return 0;
        }
    }

    /**
     * Collection whose loaded and locked state come from flags given at construction rather than
     * from look data.
     */
    class LocalCollectionItem extends CollectionItem {

        private final boolean downloaded;

        private boolean unlocked;

        /**
         * Look data of the first child added, used only for the thumbnail.
         */
        private YMKPrimitiveData.LookPrimitive cachedData;

        LocalCollectionItem(IAPWebStoreHelper.Payload payload, boolean downloaded, boolean unlocked) {
            super(payload);
            this.downloaded = downloaded;
            this.unlocked = unlocked;
        }

        @Override
        public boolean isRestricted() {

            return !unlocked;
        }

        @Override
        public void setSourceFavorite(boolean favorite) {
            this.unlocked = !favorite;
        }

        @Override
        public boolean isDataLoaded() {
            return this.downloaded;
        }

        @Override
        public MakeupItemMetadata getMetadata() {
            // Always EMPTY, never the stored metadata looked up by the constructor.
            return MakeupItemMetadata.EMPTY;
        }

        @Override
        public int getSubItemsCount() {
            return children.size();
        }

        /**
         * Caches the first child's look data only; later children do not change it.
         */
        void addChild(BaseItem item) {
            if (cachedData == null) {
                cachedData = PanelDataCenter.getLookPrimitive(item.id);
            }

            children.add(item);
        }

        /**
         * When the first child's look is not usable, shows its thumbnail directly through Glide;
         * otherwise, or when the hosting activity is no longer alive, falls back to the
         * collection's metadata thumbnail.
         */
        @Override
        public void loadThumbnail(ImageView imageView) {

            if (cachedData != null && !PanelDataCenter.isUsable(cachedData.getId())) {
                final Context context = imageView.getContext();
                final String path = cachedData.getThumbnailPath();
                // Glide.with rejects a destroyed activity, so this check comes before the request.
                if (context instanceof Activity && !ActivityUtils.isAlive((Activity) context)) {
                    super.loadThumbnail(imageView);
                    return;
                }
                com.bumptech.glide.RequestManager requestManager = Glide.with(context);
                (AssetUtils.isAssetPath(path)
                    ? requestManager.load(Uri.parse(AssetUtils.toAssetUri(path))) : requestManager.load(new File(path)))
                    .apply(new com.bumptech.glide.request.RequestOptions().placeholder(R.drawable.store_natural_default)).into(imageView);
            } else {
                super.loadThumbnail(imageView);
            }
        }
    }

    /**
     * Premium look tied to a key; it never counts as restricted and counts as a downloaded source
     * only after purchase.
     */
    class PremiumItem extends BaseItem {
        private final String key;

        PremiumItem(MakeupItemMetadata metadata, String key) {
            // Calls getSourceData to fill the cache early, which may run a synchronous lookup
            // during construction.
            super(metadata, LookType.PREMIUM);
            this.getSourceData();
            this.key = key;
        }

        PremiumItem(@NonNull String id, String key) {
            super(id, LookType.PREMIUM);
            this.getSourceData();
            this.key = key;
        }

        /**
         * Thumbnail source order: store metadata, then loaded look data, then a placeholder plus
         * an asynchronous load that fills the view on the main thread once data arrives.
         */
        @Override
        public void loadThumbnail(ImageView imageView) {
            if (getMetadata() != MakeupItemMetadata.EMPTY && getMetadata() != null) {

                MakeupTreeLoader.loadImage(getMetadata(), imageView, PanelDataCenter.ImageType.INPLACE, R.drawable.store_natural_default);

            } else if (isDataLoaded()) {

                loadImage(imageView, getSourceData());
            } else {
                final Context context = imageView.getContext();
                // The placeholder is set only for an Activity context whose permissions pass;
                // other contexts keep whatever image the view already had.
                if (context instanceof Activity && PermissionChecker.forActivity((Activity) context).pass()) {
                    imageView.setImageResource(R.drawable.store_natural_default);
                }
                final PremiumItem item = this;
                // The observable caches its result through doOnNext, so later calls take the
                // loaded path; errors go to RxSchedulers.ERROR_CONSUMER.
                getDataObservable()
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe((io.reactivex.functions.Consumer<YMKPrimitiveData.LookPrimitive>) data -> item.onDataLoaded(imageView, data), RxSchedulers.ERROR_CONSUMER);
            }
        }

        private void onDataLoaded(ImageView imageView, YMKPrimitiveData.LookPrimitive data) throws Exception {
            loadImage(imageView, data);
        }

        /**
         * Skips loading when an Activity context fails the permission check; non-Activity contexts
         * always load. Asset paths are loaded through an asset URI, other paths as files.
         */
        private void loadImage(ImageView imageView, YMKPrimitiveData.LookPrimitive data) {
            final Context context = imageView.getContext();
            final String path = data.getThumbnailPath();
            if (context instanceof Activity && !PermissionChecker.forActivity((Activity) context).pass()) {
                return;
            }
            com.bumptech.glide.RequestManager requestManager = Glide.with(context);

            (AssetUtils.isAssetPath(path)
                ? requestManager.load(Uri.parse(AssetUtils.toAssetUri(path))) : requestManager.load(new File(path)))
                .apply(new com.bumptech.glide.request.RequestOptions().placeholder(R.drawable.store_natural_default)).into(imageView);
        }

        /**
         * Counts as downloaded only when the purchase flag is set and the source type is one of
         * the downloaded kinds.
         */
        @Override
        public boolean isDownloadedSource() {
            return IAPInfo.getInstance().isPurchased()
                && super.isDownloadedSource();
        }

        @Override
        public int getLayoutRes() {
            return R.layout.camera_premium_grid_item;
        }

        /**
         * Stored at construction and only returned here.
         */
        String getKey() {

            return key;
        }

        @Override
        public boolean isRestricted() {

            return false;
        }

        /**
         * Shows shopButton only on the selected item while nothing is purchased; layouts without
         * the button are skipped.
         */
        @Override
        public void bindItemView(@NonNull eu.davidea.flexibleadapter.FlexibleAdapter<eu.davidea.flexibleadapter.items.IFlexible> adapter, @NonNull LookEffectViewHolder holder, int position, List<Object> payloads) {
            super.bindItemView(adapter, holder, position, payloads);

            final View shopButton = holder.itemView.findViewById(R.id.shopButton);
            final LookEffectAdapter lookAdapter = (LookEffectAdapter) adapter;
            if (shopButton != null) {
                shopButton.setVisibility((position == lookAdapter.getSelectedPosition()) && !IAPInfo.getInstance().isPurchased() ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Downloaded look drawn with the premium grid layout.
     */
    class PremiumDownloadedItem extends DownloadedItem {

        public PremiumDownloadedItem(@NonNull String id) {
            super(id);
        }

        @Override
        public int getLayoutRes() {
            return R.layout.camera_premium_grid_item;
        }
    }

    /**
     * Look identified by id; the constructor may reclassify it as BUILT_IN, which changes its
     * download badge during binding.
     */
    class DownloadedItem extends BaseItem {

        public DownloadedItem(@NonNull String id) {
            super(id, LookType.DOWNLOADED);
        }

        /**
         * Same flow as PremiumItem without the metadata step: loaded data is drawn at once,
         * otherwise a placeholder is set and the data loaded asynchronously.
         */
        @Override
        public void loadThumbnail(ImageView imageView) {
            if (this.isDataLoaded()) {
                loadImage(imageView, getSourceData());
            } else {
                final Context context = imageView.getContext();
                if (context instanceof Activity && PermissionChecker.forActivity((Activity) context).pass()) {
                    imageView.setImageResource(R.drawable.store_natural_default);
                }
                final DownloadedItem item = this;
                this.getDataObservable()
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe((io.reactivex.functions.Consumer<YMKPrimitiveData.LookPrimitive>) data -> item.onDataLoaded(imageView, data), RxSchedulers.ERROR_CONSUMER);
            }
        }

        private void onDataLoaded(ImageView imageView, YMKPrimitiveData.LookPrimitive data) throws Exception {
            loadImage(imageView, data);
        }

        /**
         * Same permission and asset rules as PremiumItem.loadImage.
         */
        private void loadImage(ImageView imageView, YMKPrimitiveData.LookPrimitive data) {
            final Context context = imageView.getContext();
            final String path = data.getThumbnailPath();
            if (context instanceof Activity && !PermissionChecker.forActivity((Activity) context).pass()) {
                return;
            }
            com.bumptech.glide.RequestManager requestManager = Glide.with(context);

            (AssetUtils.isAssetPath(path)
                ? requestManager.load(Uri.parse(AssetUtils.toAssetUri(path))) : requestManager.load(new File(path)))
                .apply(new com.bumptech.glide.request.RequestOptions().placeholder(R.drawable.store_natural_default)).into(imageView);
        }
    }

    /**
     * Store look known by its metadata; its SHOP type makes needsInPlaceDownload apply, and its
     * thumbnail always comes from that metadata.
     */
    final class ShopItem extends BaseItem {

        ShopItem(@NonNull MakeupItemMetadata metadata) {
            super(metadata, LookType.SHOP);
            // Fills the look data cache early, possibly with a synchronous lookup.
            this.getSourceData();
        }

        @Override
        public void loadThumbnail(ImageView imageView) {
            if (getMetadata() == MakeupItemMetadata.EMPTY) {
                return;
            }
            MakeupTreeLoader.loadImage(getMetadata(), imageView, PanelDataCenter.ImageType.INPLACE, R.drawable.store_natural_default);
        }

        @Override
        public boolean isRestricted() {

            return false;
        }
    }

    /**
     * Empty slot with no name, a placeholder thumbnail and the original look data; sourceData
     * stays null, so it reports unloaded and unrestricted.
     */
    final class PlaceholderItem extends BaseItem {

        PlaceholderItem(@NonNull String id) {
            super(id, LookType.PLACEHOLDER);
        }

        @Override
        public YMKPrimitiveData.LookPrimitive getSourceData() {
            return DEFAULT_ORIGINAL;
        }

        @Override
        @NonNull
        public Observable<YMKPrimitiveData.LookPrimitive> getDataObservable() {
            return Observable.just(DEFAULT_ORIGINAL);
        }

        @Override
        public void loadThumbnail(ImageView imageView) {
            final Context context = imageView.getContext();
            if (context instanceof Activity && PermissionChecker.forActivity((Activity) context).pass()) {
                imageView.setImageResource(R.drawable.store_natural_default);
            }
        }

        @Override
        public String getName() {
            return "";
        }
    }

    /**
     * Item for the unmodified look: always loaded and unrestricted, with its thumbnail resource
     * chosen by LookThumbProvider.
     */
    final class OriginalItem extends BaseItem {

        OriginalItem() {
            super(PagingPanel.ORIGINAL_LOOK_ID, LookType.ORIGINAL);
        }

        @Override
        public YMKPrimitiveData.LookPrimitive getSourceData() {
            return DEFAULT_ORIGINAL;
        }

        @Override
        @NonNull
        public Observable<YMKPrimitiveData.LookPrimitive> getDataObservable() {
            return Observable.just(DEFAULT_ORIGINAL);
        }

        @Override
        public void loadThumbnail(ImageView imageView) {
            final Context context = imageView.getContext();
            if (context instanceof Activity && !PermissionChecker.forActivity((Activity) context).pass()) {
                return;
            }

            Glide.with(context)
                .load(LookThumbProvider.getLookThumbResId())
                .apply(new com.bumptech.glide.request.RequestOptions().placeholder(R.drawable.store_natural_default)).into(imageView);
        }

        @Override
        public boolean isDataLoaded() {
            return true;
        }

        @Override
        public boolean isRestricted() {

            return false;
        }
    }

    /**
     * Separator row between collections; its binding sets only the divider flag, skipping the
     * listeners, labels and adapter type check of the base binding.
     */
    final class DividerItem extends BaseItem {
        DividerItem() {
            super(PagingPanel.COLLECTION_DIVIDER_ID, LookType.DIVIDER);
        }

        @Override
        public YMKPrimitiveData.LookPrimitive getSourceData() {
            return DEFAULT_ORIGINAL;
        }

        @Override
        @NonNull
        public Observable<YMKPrimitiveData.LookPrimitive> getDataObservable() {
            return Observable.just(DEFAULT_ORIGINAL);
        }

        @Override
        public int getLayoutRes() {
            return R.layout.camera_divider_grid_item;
        }

        @Override
        public void loadThumbnail(ImageView imageView) {
            //do nothing
        }

        @Override
        public boolean isDataLoaded() {
            return false;
        }

        @Override
        public String getName() {
            return "";
        }

        @Override
        public boolean isRestricted() {
            return false;
        }

        @Override
        public void bindItemView(@NonNull eu.davidea.flexibleadapter.FlexibleAdapter<eu.davidea.flexibleadapter.items.IFlexible> adapter, @NonNull LookEffectViewHolder holder, int position, List<Object> payloads) {
            holder.setDivider(true);
        }
    }
}

/*
 * Models one entry of a look picker that a FlexibleAdapter renders in a grid. Each item wraps a
 * look id, its makeup metadata when one is found, a lazily cached look primitive and a favorite
 * flag. BaseItem holds the shared logic: it fills a LookItemViewHolder from the item and a
 * LookAdapter, and runs a small download state machine. That state starts from availability and
 * asset readiness, switches to DOWNLOADING when a network task for the guid exists, and is toggled
 * by clicks. The subclasses differ in where the thumbnail comes from, whether the look is locked
 * or removable, and how the primitive is found. Favorite state is read asynchronously at
 * construction and applied later on the main thread.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkBrand;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.YmkDatabase;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.look.LookInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.look.LookInfoDao;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.makeup.MakeupItemMetadataDao;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.makeup.MakeupItemMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.MakeupTreeLoader;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.unit.LookThumbProvider;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationLookHowToUnit;
import com.pf.common.network.DownloadKey;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.AssetUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.PermissionChecker;
import com.pf.ymk.model.YMKPrimitiveData;

import java.io.File;
import java.util.List;

/**
 * Contract the look panel uses to show, select and manage one look, whether built in, listed by
 * metadata, file based, the default look or from a brand network feed.
 */
public interface LookEffectItem
{
    void loadThumbnail(ImageView imageView);

    void updateFavoriteState(boolean state);

    String getGuid();

    void setFavorite(boolean favorite);

    MakeupItemMetadata getMetadata();

    io.reactivex.Observable<YMKPrimitiveData.LookPrimitive> loadPrimitive();

    boolean isPrimitiveLoaded();

    String getDisplayName();

    /** Same as {@link #getDisplayName()}. */
    default String getName() {
        return getDisplayName();
    }

    /**
     * Tells whether the look's source is a download or a custom look; the delete icon and the
     * promoted state depend on it.
     */
    boolean isDownloadedOrCustom();

    boolean isAvailable();

    boolean isRemovable();

    boolean isFavorite();

    /**
     * Per-item download badge state. Clicks do not change LOCKED, DOWNLOAD_COMPLETED or UNKNOWN,
     * while CAN_DOWNLOAD and DOWNLOADING flip into each other.
     */
    enum InPlaceDownloadState
    {
        UNKNOWN,
        LOCKED,
        CAN_DOWNLOAD,
        DOWNLOADING,
        DOWNLOAD_COMPLETED
    }

    /**
     * Shared base for every look item: holds the id, metadata, cached primitive and favorite flag,
     * and binds its view holder against a LookAdapter.
     */
    abstract class BaseItem extends eu.davidea.flexibleadapter.items.AbstractFlexibleItem implements LookEffectItem
    {
        /**
         * Loaded once when the class is initialised, blocking the calling thread until the first
         * emission. If the observable completes without any value, a fresh primitive carrying the
         * default guid is used instead.
         */
        static final YMKPrimitiveData.LookPrimitive DEFAULT_PRIMITIVE = PanelDataCenter.loadLookPrimitive("default_original_looks").blockingFirst(new YMKPrimitiveData.LookPrimitive("default_original_looks"));

        private final String itemId;
        private final MakeupItemMetadata metadata;
        private YMKPrimitiveData.LookPrimitive primitive;
        private boolean favorite;
        /**
         * Package-visible and mutable: recomputed on each bind, then changed by the download
         * callbacks and by clicks.
         */
        InPlaceDownloadState downloadState = InPlaceDownloadState.UNKNOWN;

        /**
         * Keeps the given metadata; a null metadata yields an empty id, which makes equals fall
         * back to identity.
         */
        BaseItem(MakeupItemMetadata metadata_)
        {
            metadata = metadata_;
            itemId = metadata_ != null ? metadata_.getGuid() : "";
            loadFavoriteState();
        }

        /**
         * Resolves metadata from the id: LookInfo is looked up by guid, then its metadata row by
         * id. When no LookInfo exists, the metadata stays null.
         */
        BaseItem(String itemId_)
        {
            itemId = itemId_;

            final LookInfo entity = LookInfoDao.findByGuid(YmkDatabase.readableDatabase(), itemId);
            if(entity != null)
            {
                final long metadataId = entity.getMetadataId();
                metadata = MakeupItemMetadataDao.queryById(YmkDatabase.readableDatabase(), metadataId);
            }
            else
                metadata = null;

            loadFavoriteState();
        }

        @Override
        public final String getGuid()
        {
            // Never returns null: a null or empty id becomes an empty string.
            return !TextUtils.isEmpty(itemId) ? itemId : "";
        }

        @Override
        public MakeupItemMetadata getMetadata()
        {
            return metadata;
        }

        /**
         * Returns the cached primitive, or else asks PanelDataCenter synchronously. When the
         * answer is the default look, it returns the shared DEFAULT_PRIMITIVE without caching, so
         * isPrimitiveLoaded stays false and the next call asks again. Any other primitive is
         * cached.
         */
        public YMKPrimitiveData.LookPrimitive getPrimitive()
        {
            if(isPrimitiveLoaded())
                return primitive;
            else
            {
                YMKPrimitiveData.LookPrimitive p = PanelDataCenter.getLookPrimitive(itemId);
                if("default_original_looks".equals(p.getGuid()))
                    return DEFAULT_PRIMITIVE;
                else
                    return primitive = p;
            }
        }

        @Override
        public io.reactivex.Observable<YMKPrimitiveData.LookPrimitive> loadPrimitive()
        {
            // Already cached: answers at once without going back to PanelDataCenter.
            if(isPrimitiveLoaded())
                return io.reactivex.Observable.just(primitive);
            else
            {
                return PanelDataCenter.loadLookPrimitive(itemId)
                                .doOnNext(new io.reactivex.functions.Consumer<YMKPrimitiveData.LookPrimitive>()
                                {
                                    @Override
                                    public void accept(YMKPrimitiveData.LookPrimitive p)throws Exception
                                    {
                                        // Only a real look is cached; a default-look answer is
                                        // still passed downstream but leaves the cache empty.
                                        if(!"default_original_looks".equals(p.getGuid()))
                                            primitive = p;
                                    }
                                });
            }
        }

        @Override
        public boolean isPrimitiveLoaded()
        {
            return primitive != null;
        }

        @Override
        public String getDisplayName()
        {
            // Falls back in order: metadata display name, then metadata name, then the name
            // PanelDataCenter derives from the primitive. For example, metadata with an empty
            // display name but the name set returns that name. Without usable metadata, the
            // primitive may be fetched synchronously here.
            if(metadata != null)
            {
                String displayName = metadata.getDisplayName();
                if (!TextUtils.isEmpty(displayName))
                    return displayName;
                displayName = metadata.getName();
                if (!TextUtils.isEmpty(displayName))
                    return displayName;
            }

            return PanelDataCenter.getLookName(getPrimitive());
        }

        @Override
        public boolean isDownloadedOrCustom()
        {
            // Checked first so this never triggers a primitive lookup; an unloaded look counts as
            // neither downloaded nor custom.
            if(!isPrimitiveLoaded())
                return false;
            YMKPrimitiveData.SourceType sourceType = getPrimitive().getSourceType();
            return sourceType == YMKPrimitiveData.SourceType.DOWNLOAD|| sourceType == YMKPrimitiveData.SourceType.CUSTOM;
        }

        /**
         * Reads the flag from the primitive, which getPrimitive fetches if it is not cached yet.
         */
        public boolean isNewIcon()
        {
            return getPrimitive().isNew();
        }

        @Override
        public void updateFavoriteState(boolean state)
        {
            // Only takes effect when the primitive is cached and comes from a download: the flag
            // is set on the primitive and stored through PanelDataCenter. The favorite field read
            // by isFavorite is not touched.
            if(isPrimitiveLoaded())
            {
                YMKPrimitiveData.LookPrimitive primitive = getPrimitive();
                if(primitive.getSourceType() == YMKPrimitiveData.SourceType.DOWNLOAD)
                {
                    primitive.setFavorite(state);
                    PanelDataCenter.setLookFavorite(primitive, state);
                }
            }
        }

        public String getPrimitivePath()
        {
            // A null or empty thumbnail path becomes an empty string.
            final String result = getPrimitive().getThumbnailPath();
            return TextUtils.isEmpty(result) ? "" : result;
        }

        @Override
        public boolean isFavorite()
        {
            // Reflects the field set by loadFavoriteState or setFavorite; it reads false until the
            // asynchronous query answers.
            return favorite;
        }

        @Override
        public void setFavorite(boolean favorite)
        {
            this.favorite = favorite;
        }

        //==============================================================================================
        //Object
        //==============================================================================================

        @Override
        public boolean equals(Object o)
        {
            // Two items with the same non-empty id are equal whatever their subclass. If either id
            // is empty, only the same instance is equal. isBoundTo relies on this to match the
            // adapter's item.
            if(o instanceof BaseItem && !TextUtils.isEmpty(itemId))
            {
                BaseItem dst = (BaseItem)o;
                if(!TextUtils.isEmpty(dst.itemId))
                    return itemId.equals(dst.itemId);
            }

            return this == o;
        }

        @Override
        public void bindViewHolder(eu.davidea.flexibleadapter.FlexibleAdapter flexibleAdapter, RecyclerView.ViewHolder holder, int position, List payloads)
        {
            // The cast assumes the holder came from createViewHolder, which builds a
            // LookItemViewHolder.
            bindLookViewHolder(flexibleAdapter, (LookItemViewHolder)holder, position, payloads);
        }

        @Override
        public RecyclerView.ViewHolder createViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter flexibleAdapter)
        {
            return createLookViewHolder(view, flexibleAdapter);
        }

        @Override
        public int getLayoutRes()
        {
            // Consultation mode uses its own grid item layout.
            if(QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled())
                return R.layout.camera_effect_grid_item_consultation;
            return R.layout.camera_effect_grid_item;
        }

        public LookItemViewHolder createLookViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter<eu.davidea.flexibleadapter.items.IFlexible> adapter)
        {
            return new LookItemViewHolder(view, adapter);
        }

        /**
         * Fills the holder in order: delete icon, touch forwarding, style, tag, thumbnail and
         * name, new badge, download state, click handling, favorite or hot-sale badge, and finally
         * the how-to panel. Every listener captures pos as it was at bind time.
         */
        public void bindLookViewHolder(final eu.davidea.flexibleadapter.FlexibleAdapter<eu.davidea.flexibleadapter.items.IFlexible> flexibleAdapter, final LookItemViewHolder holder, final int pos, final List<Object> payloads)
        {
            // Only a LookAdapter carries the listeners, settings and download bookkeeping used
            // below, so any other adapter is rejected.
            if(!(flexibleAdapter instanceof LookAdapter))
                throw new IllegalArgumentException("Incompatible adapter! Need " + LookAdapter.class.getSimpleName() + " but get " + flexibleAdapter.getClass().getSimpleName());

            final LookAdapter adapter = (LookAdapter)flexibleAdapter;
            holder.deleteIcon.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // A disabled icon swallows the click.
                    if(!holder.deleteIcon.isEnabled())
                        return;

                    // Hidden before notifying, so the icon cannot be pressed again while the
                    // removal runs.
                    holder.setDeleteIconVisible(false);
                    adapter.removeListener.onRemove(pos);
                }
            });
            // The delete icon shows only for promoted items: consultation mode, adapter in edit
            // mode, and a downloaded or custom look.
            holder.setDeleteIconVisible(isPromotedItem(adapter, this));
            holder.itemView.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent)
                {
                    // Touches go to the adapter's shared handler, along with the bind-time
                    // position.
                    return adapter.touchHandler.onTouch(view, motionEvent, pos);
                }
            });

            if(adapter.settings.useAlternateStyle())
                holder.applyAlternateStyle();
            else
                holder.applyDefaultStyle();

            holder.setItemTag(Long.valueOf(pos));
            // Outside consultation mode the first cell is marked; in consultation mode
            // setFirstItem is not called at all.
            if(!QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled())
                holder.setFirstItem(pos == 0);
            holder.bindThumbnail(BaseItem.this);
            holder.setThumbName(BaseItem.this.getDisplayName());
            holder.setNewIconVisible(isNewIcon());

            // A preloaded panel config counts as ready even when this item's primitive is not
            // cached.
            boolean isAssetReady = isPrimitiveLoaded() || adapter.getPanelConfig().isPreloaded();

            // Example: a ThumbnailItem with locked metadata becomes LOCKED. An unlocked one with
            // no cached primitive, in a panel that is not preloaded, becomes CAN_DOWNLOAD.
            downloadState = !isAvailable() ? InPlaceDownloadState.LOCKED :
                    isAssetReady ? InPlaceDownloadState.DOWNLOAD_COMPLETED : InPlaceDownloadState.CAN_DOWNLOAD;

            holder.setDownloadState(downloadState);
            // Position 0 and items without metadata never look for a running download.
            if (pos != 0 && getMetadata() != null) {
                final com.pf.common.network.NetworkTask downloadTask = com.pf.common.network.DownloadTasks.find(DownloadKey.GuidKey.of(getGuid()));

                // A task keyed by this guid means a download is already running, so the cell
                // switches to its downloading look.
                if (downloadTask != null) {
                    holder.setStateDownloading();
                    downloadState = InPlaceDownloadState.DOWNLOADING;
                    holder.showDownloading();

                    // Subscribes only when the adapter does not list this guid as downloading. The
                    // subscription is handed to adapter.addDownload under the guid. Otherwise,
                    // progress comes from a payload.
                    if (!adapter.downloadingIds.contains(getGuid())) {

                        final LookDownloadHelper.DownloadTracker tracker = new LookDownloadHelper.DownloadTracker(adapter);
                        adapter.addDownload(downloadTask
                                .toSingle(
                                        new io.reactivex.functions.Consumer<com.pf.common.network.report.NetworkProgress>() {
                                            @Override
                                            public void accept(com.pf.common.network.report.NetworkProgress result) throws Exception {
                                                // Progress is applied only if the holder still shows
                                                // this item, since a recycled holder may now show
                                                // another look; a progress of 0.37 becomes 37.
                                                if (isBoundTo(adapter, holder))
                                                    holder.setDownloadProgress((int) (result.getProgress() * 100));
                                            }
                                        },
                                        io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                .subscribe(
                                        new io.reactivex.functions.Consumer<com.pf.common.network.result.NetworkResult>() {
                                            @Override
                                            public void accept(com.pf.common.network.result.NetworkResult result) throws Exception {
                                                // The tracker is told first; the state then moves to
                                                // completed even if the holder has been recycled.
                                                tracker.onDownloadCompleted(BaseItem.this.getMetadata());
                                                downloadState = InPlaceDownloadState.DOWNLOAD_COMPLETED;
                                                if (isBoundTo(adapter, holder))
                                                    holder.showDownloadCompleted();
                                            }
                                        }
                                        ,
                                        new io.reactivex.functions.Consumer<Throwable>() {
                                            @Override
                                            public void accept(Throwable error) throws Exception {
                                                // A failure only reports to the tracker;
                                                // downloadState is left as DOWNLOADING.
                                                tracker.onDownloadFailed(BaseItem.this.getMetadata());
                                            }
                                        }
                                ), getGuid());

                    } else if (!CollectionUtils.isEmpty(payloads) && payloads.get(0) instanceof Double) {
                        // A Double payload such as 0.5 is shown as 50.
                        holder.setDownloadProgress((int) (((Double) payloads.get(0)).doubleValue() * 100));
                    }
                }
            }

            holder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The adapter listener runs before the state toggle below, whatever the state.
                    if (adapter.listener != null)
                        adapter.listener.onItemClick(view, pos);

                    // Clicks only toggle between CAN_DOWNLOAD and DOWNLOADING and change the badge
                    // to match; the other states just log.
                    switch (downloadState)
                    {
                        case UNKNOWN:
                            Log.debug("BaseItem", "state " + downloadState);
                            break;
                        case LOCKED:
                            Log.debug("BaseItem", "from StateLocked to StateLocked");
                            break;
                        case DOWNLOADING:
                            downloadState = InPlaceDownloadState.CAN_DOWNLOAD;
                            holder.showDownloadIcon();
                            break;
                        case CAN_DOWNLOAD:
                            downloadState = InPlaceDownloadState.DOWNLOADING;
                            holder.showDownloading();
                            break;
                        case DOWNLOAD_COMPLETED:
                            Log.debug("BaseItem", "from StateDownloadCompleted to StateDownloadCompleted");
                            break;
                    }
                }
            });

            // A favorite hides the hot-sale badge.
            if(isFavorite())
            {
                holder.setFavoriteVisible(true);
                holder.clearHotSale();
                holder.setHotSaleVisible(false);
            }
            else
            {
                holder.setFavoriteVisible(false);
                // Shop badges apply only to items that support the shop and are not marked
                // download-completed.
                if (isShopProduct())
                {
                    // An icon uri is passed only when CloudLookManager has metadata for the guid;
                    // otherwise null is passed.
                    holder.loadHotSaleIcon(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.event.shop.CloudLookManager.hasMetadata(getGuid())
                            ? com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.event.shop.CloudLookManager.getThumbnailUri(getGuid()) : null);
                    // Visible only when the item is not promoted and CloudLookManager has metadata
                    // for it.
                    holder.setHotSaleVisible(isPromotedItem(adapter, this) || !com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.event.shop.CloudLookManager.hasMetadata(getGuid()) ? false : true);
                }
                else
                {
                    holder.clearHotSale();
                    holder.setHotSaleVisible(false);
                }
            }

            bindHowTo(adapter, holder, pos);
        }

        boolean isDownloading() {
            return InPlaceDownloadState.DOWNLOADING == downloadState;
        }

        /**
         * Subclasses return true to take part in hot-sale badges; InPlaceItem is the only one that
         * does.
         */
        public boolean supportsShop() {
            return false;
        }

        private boolean isShopProduct() {
            return supportsShop() && downloadState != InPlaceDownloadState.DOWNLOAD_COMPLETED;
        }

        //==============================================================================================
        //Private
        //==============================================================================================

        private boolean isBoundTo(LookAdapter adapter, LookItemViewHolder holder)
        {
            // NO_POSITION means the holder is not currently placed. Otherwise, the adapter item at
            // its current position must equal this one by id.
            final int position = holder.getAdapterPosition();
            return position != RecyclerView.NO_POSITION && equals(adapter.getItem(position));
        }

        private boolean isPromotedItem(LookAdapter adapter, LookEffectItem item)
        {
            return QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled() && adapter.isEditMode() && item.isDownloadedOrCustom();
        }

        private static boolean isHowToEligible(String lookGuid)
        {
            // Needs consultation mode and a how-to registered for the guid.
            return QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled() &&  ConsultationLookHowToUnit.hasHowTo(lookGuid);
        }

        private void bindHowTo(LookAdapter adapter, LookItemViewHolder holder, int pos)
        {
            // The how-to shows only on the selected position; every other cell hides it.
            if(isHowToEligible(getGuid()) && isHowToMatch(adapter, this, pos))
                holder.setHowTo(ConsultationLookHowToUnit.getHowTo(getGuid()));
            else
            {
                holder.setHowToVisible(false);
            }
        }

        private boolean isHowToMatch(LookAdapter adapter, LookEffectItem item, int pos)
        {
            // Compares against the adapter's selected position, then checks hasHowTo for the
            // passed item.
            final int currentLookPos = adapter.getSelectedPosition();
            return currentLookPos == pos &&
                    ConsultationLookHowToUnit.hasHowTo(item.getGuid());
        }

        // Reads the favorite flag of this look and applies it on the main thread
        private void loadFavoriteState()
        {
            // The subscription is not kept, so the answer may land after the item has already been
            // bound. Errors are only logged, and favorite keeps its current value.
            PanelDataCenter.isFavoriteLook(itemId)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(
                            new io.reactivex.functions.Consumer<Boolean>() {
                                @Override
                                public void accept(Boolean state) throws Exception {
                                    Log.debug("BaseItem", "FavoriteLookInfoDao.exists succeed is favorite: " + state);
                                    favorite = state;
                                }
                            },
                            new io.reactivex.functions.Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable error) throws Exception {
                                    Log.error("BaseItem", "FavoriteLookInfoDao.exists error", error);
                                }
                            }
                    );
        }
    }

    /**
     * Built-in look shown in place: always available, never removable, never flagged new, and the
     * only item type here that supports shop badges.
     */
    final class InPlaceItem extends BaseItem
    {
        InPlaceItem(MakeupItemMetadata metadata)
        {
            super(metadata);
            // Tries to fill the primitive cache at construction, so later reads such as
            // isDownloadedOrCustom can use it.
            getPrimitive();
        }

        @Override
        public boolean isAvailable()
        {
            return true;
        }

        @Override
        public boolean isRemovable()
        {
            return false;
        }

        @Override
        public boolean isNewIcon()
        {
            return false;
        }

        @Override
        public void loadThumbnail(ImageView imageView)
        {
            // The NONE metadata marker gets no image; the view is left as it was.
            if(getMetadata() == MakeupItemMetadata.NONE)
                return;
            MakeupTreeLoader.loadImage(getMetadata(), imageView, PanelDataCenter.ImageType.INPLACE, R.drawable.store_natural_default);
        }

        @Override
        public boolean supportsShop() {
            return true;
        }
    }

    /**
     * Look listed by metadata with a thumbnail image; removable, and available only when its
     * metadata exists and is not locked.
     */
    final class ThumbnailItem extends BaseItem
    {
        ThumbnailItem(MakeupItemMetadata metadata)
        {
            super(metadata);
            getPrimitive();
        }

        @Override
        public boolean isAvailable()
        {
            if(getMetadata() == null)
                return false;

            return !getMetadata().isLocked();
        }

        @Override
        public boolean isRemovable()
        {
            return true;
        }

        @Override
        public void loadThumbnail(ImageView imageView)
        {
            MakeupTreeLoader.loadImage(getMetadata(), imageView, PanelDataCenter.ImageType.THUMBNAIL, R.drawable.store_natural_default);
        }
    }

    /**
     * Look whose constructor string becomes the item id, with metadata resolved through the
     * database; its thumbnail comes from the primitive's thumbnail path.
     */
    class FilePathItem extends BaseItem
    {
        public FilePathItem(String path)
        {
            super(path);
        }

        @Override
        public boolean isAvailable()
        {
            return true;
        }

        @Override
        public boolean isRemovable()
        {
            return false;
        }

        @Override
        public void loadThumbnail(final ImageView imageView)
        {
            // With a cached primitive the image binds at once. Otherwise a placeholder may be
            // shown and the primitive is loaded, binding on the main thread when it arrives.
            if (isPrimitiveLoaded())
                bindPrimitiveImage(imageView, getPrimitive());
            else
            {
                Context context = imageView.getContext();
                // The placeholder is set only for an Activity context whose permission check
                // passes; any other context keeps its current image.
                if (context instanceof Activity && PermissionChecker.forActivity((Activity) context).pass())
                    imageView.setImageResource(R.drawable.store_natural_default);

                loadPrimitive()
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(
                                new io.reactivex.functions.Consumer<YMKPrimitiveData.LookPrimitive>()
                                {
                                    @Override
                                    public void accept(YMKPrimitiveData.LookPrimitive primitive) throws Exception
                                    {
                                        bindPrimitiveImage(imageView, primitive);
                                    }
                                },
                                RxSchedulers.ERROR_CONSUMER
                        );
            }
        }

        private void bindPrimitiveImage(ImageView imageView, YMKPrimitiveData.LookPrimitive primitive)
        {
            final Context context = imageView.getContext();
            final String primitivePath = primitive.getThumbnailPath();
            // Skipped for an Activity that fails the permission check.
            if (context instanceof Activity && !PermissionChecker.forActivity((Activity) context).pass())
                return;

            // Asset paths load through an asset uri and anything else as a local file; the default
            // drawable shows while loading.
            com.bumptech.glide.RequestManager req = Glide.with(context);
            ((AssetUtils.isAssetPath(primitivePath)) ? req.load(Uri.parse(AssetUtils.toAssetUri(primitivePath))) : req.load(new File(primitivePath)))
                    .apply(new com.bumptech.glide.request.RequestOptions().placeholder(R.drawable.store_natural_default))
                    .into(imageView);
        }
    }

    /**
     * Default look entry: fixed id, shared DEFAULT_PRIMITIVE, always loaded and available, never
     * removable or new.
     */
    final class DefaultLookItem extends BaseItem
    {
        DefaultLookItem()
        {
            super("default_original_looks");
        }

        @Override
        public YMKPrimitiveData.LookPrimitive getPrimitive()
        {
            return DEFAULT_PRIMITIVE;
        }

        @Override
        public io.reactivex.Observable<YMKPrimitiveData.LookPrimitive> loadPrimitive()
        {
            return io.reactivex.Observable.just(DEFAULT_PRIMITIVE);
        }

        @Override
        public boolean isAvailable()
        {
            return true;
        }

        @Override
        public boolean isRemovable()
        {
            return false;
        }

        @Override
        public boolean isNewIcon()
        {
            return false;
        }

        @Override
        public void loadThumbnail(ImageView imageView)
        {
            Context context = imageView.getContext();
            if (context instanceof Activity && !PermissionChecker.forActivity((Activity) context).pass())
                return;

            // The thumbnail is the drawable resource from LookThumbProvider, not the primitive's
            // path.
            Glide.with(context)
                    .load(LookThumbProvider.getLookThumbResId())
                    .apply(new com.bumptech.glide.request.RequestOptions().placeholder(R.drawable.store_natural_default))
                    .into(imageView);
        }

        @Override
        public boolean isPrimitiveLoaded()
        {
            // Always true, so isDownloadedOrCustom reads the default primitive's source type.
            return true;
        }
    }

    /**
     * Look from a brand network feed: its name and image come from the feed entry rather than from
     * metadata.
     */
    final class DoNetworkLookItem extends BaseItem
    {
        private final DoNetworkBrand.Look look;

        public DoNetworkLookItem(final DoNetworkBrand.Look look, final MakeupItemMetadata metadata)
        {
            super(metadata);
            this.look = look;
            // Tries to fill the primitive cache from the metadata's id at construction.
            getPrimitive();
        }

        @Override
        public boolean isAvailable()
        {
            return true;
        }

        @Override
        public boolean isRemovable()
        {
            return false;
        }

        @Override
        public boolean isNewIcon()
        {
            return false;
        }

        @Override
        public String getDisplayName()
        {
            return look.getName();
        }

        @Override
        public void loadThumbnail(final ImageView imageView)
        {
            MakeupTreeLoader.loadFromUrl(look.getImageUrl(), imageView, R.drawable.store_natural_default);
        }

        @Override
        public boolean isDownloadedOrCustom()
        {
            // Always false, so these items never show the delete icon or count as promoted.
            return false;
        }

        /**
         * Favorites are not stored for these looks.
         */
        @Override
        public void updateFavoriteState(boolean state)
        {
        }
    }
}

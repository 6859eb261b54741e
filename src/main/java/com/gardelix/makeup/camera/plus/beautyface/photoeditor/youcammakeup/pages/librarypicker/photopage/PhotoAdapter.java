/*
 * Feeds a RecyclerView grid with the photos of one album, optionally preceded by a single native
 * ad tile. loadAlbum queues an AlbumLoadTask on a shared one-thread executor, which reads the
 * album's photo ids in the background and then, on the main thread, rebuilds photoList, inserting
 * the PhotoItem.EMPTY_ALT placeholder at index 0 when an ad is ready. Binding goes through
 * prepareItem and bindItem, which start a PhotoItemLoadTask per item view and cancel the view's
 * previous task when it is rebound to another photo. Selection state (selectedIds, selectMode,
 * selectEnabled) is shared by all item views and applied each time a view is bound. The
 * AdController is created in showAd, attached to the header view when the ad row is bound, and
 * released in clear() or destroyed in destroy().
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.librarypicker.photopage;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.MediaHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKSelectPhotoEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.librarypicker.PhotoItemLoadTask;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.libraryview.ItemViewTag;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.AppLog;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ad.AdConfig;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ad.AdController;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ad.AdListenerAdapter;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ClickDebouncer;
import com.pf.common.utility.Log;
import com.pfAD.AdInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Adapter for Ad header + Photo item
 */

public final class PhotoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements AdConfig.AdStateListener {

    /**
     * Static, so one queue serves every adapter instance; being a single thread, album loads
     * finish in the order loadAlbum was called, and the last call's result is the one left in
     * photoList.
     */
    public static final ExecutorService executor;

    public static class PhotoViewHolder extends RecyclerView.ViewHolder {

        /**
         * Stays null for holders built with the header constructor, so getPhotoItemView returns
         * null for the ad row.
         */
        private PhotoItemView photoItemView;

        public PhotoViewHolder(PhotoItemView photoItemView) {
            super(photoItemView);
            this.photoItemView = photoItemView;
        }

        public PhotoViewHolder(View headerView) {
            super(headerView);
        }

        PhotoItemView getPhotoItemView() {
            return photoItemView;
        }
    }

    // should be run in single thread executor
    private static final class AlbumLoadTask extends AsyncTask<Void, Void, ArrayList<PhotoItem>> {

        /**
         * Weak so a queued or running task does not keep a discarded adapter alive; onPostExecute
         * drops its result if the adapter has already been collected.
         */
        final WeakReference<PhotoAdapter> adapterRef;
        final long albumId;
        final int position;

        private AlbumLoadTask(PhotoAdapter adapter, long albumId, int position) {
            this.adapterRef = new WeakReference<>(adapter);
            this.albumId = albumId;
            this.position = position;
        }

        @Override
        protected ArrayList<PhotoItem> doInBackground(Void... voids) {
            AppLog.log("PhotoViewAdapter", "doInBackground albumId:"+albumId);
            ArrayList<PhotoItem> photoItems = new ArrayList<>();

            // Longs.asList wraps the primitive id array from the album DAO as a List<Long> so it
            // can be iterated and boxed into PhotoItems.
            List<Long> imageIds = com.google.common.primitives.Longs.asList(MediaHelper.getAlbumDao().getPhotoIds(albumId));
            for (long id : imageIds) {
                photoItems.add(new PhotoItem(-1, id));
            }
            return photoItems;
        }

        @Override
        protected void onPostExecute(ArrayList<PhotoItem> photoItems) {
            PhotoAdapter adapter = adapterRef.get();
            if (adapter == null) {
                return;
            }

            // Runs on the main thread, so replacing the whole list here and notifying right after
            // keeps the RecyclerView from seeing a half-built list.
            adapter.photoList.clear();

            // The ad placeholder goes first, so the ad always takes adapter position 0 and every
            // photo index shifts by one while it is shown.
            if (adapter.shouldShowAd()) {
                adapter.photoList.add(PhotoItem.EMPTY_ALT);
                adapter.adImpressionPending = true;
            }
            adapter.photoList.addAll(photoItems);
            AppLog.log("PhotoViewAdapter", "mPhotoList size:"+adapter.photoList.size());

            adapter.notifyDataSetChanged();
            // Scrolls after notifyDataSetChanged so the requested position refers to the new list,
            // ad row included.
            adapter.photoView.getLayoutManager().scrollToPosition(position);
        }
    }

    static {
        executor = Executors.newFixedThreadPool(1);
    }

    private final Activity activity;
    /**
     * Holds the photos plus at most the one EMPTY_ALT ad marker at index 0; replaced only by
     * AlbumLoadTask and emptied by clear or clearCache.
     */
    private final List<PhotoItem> photoList;
    private final PhotoView photoView;
    /**
     * Image ids chosen by the user; select keeps each id at most once.
     */
    private final ArrayList<Long> selectedIds;
    /**
     * Thumbnail loads use this shared executor, separate from the album executor, so slow
     * thumbnails never delay an album load.
     */
    private final ThreadPoolExecutor itemLoadExecutor;

    /**
     * A single inflated header is reused for the ad row, which is why only one ad position can
     * exist at a time.
     */
    private final FrameLayout headerView;

    private final AdListenerAdapter adListener = new AdListenerAdapter(){};

    private AdController adController;

    private ItemClickListener itemClickListener;
    private ItemLongClickListener itemLongClickListener;

    PhotoAdapter(Activity activity, PhotoView photoView, boolean isAdEnabled){
        this.activity = activity;
        this.photoView = photoView;
        this.itemLoadExecutor = Globals.getInstance().getExecutor();
        this.photoList = new ArrayList<>();
        this.selectedIds = new ArrayList<>();
        this.adEnabled = isAdEnabled;
        // Registered here and removed in destroy(), so destroy() must be called to detach the
        // listener from the view.
        this.photoView.addOnScrollListener(this.scrollListener);

        // Inflated with attachToRoot false so the RecyclerView can attach it itself when the
        // header holder is laid out.
        headerView = (FrameLayout) LayoutInflater.from(activity).inflate(R.layout.library_photo_banner_header, photoView, false);

        if (AdController.isAdsEnabled()) {
            showAd();
        }
    }

    /**
     * Set when an ad row is inserted; the scroll listener reports the impression once and clears
     * it. The check runs only on scroll events, so an ad that is never scrolled past reports
     * nothing.
     */
    private boolean adImpressionPending;
    private boolean adShown;
    /**
     * Checked only when an album finishes loading, so changing it affects the next load, not the
     * current list.
     */
    private boolean adEnabled;
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (PhotoAdapter.this.adImpressionPending && PhotoAdapter.this.photoView.getFirstVisiblePosition() == 0) {
                new YMKSelectPhotoEvent.Builder(YMKSelectPhotoEvent.Operation.AD_SHOW, YMKSelectPhotoEvent.Page.NONE).setAdType("tile").send();
                Log.debug("AdImpression", "send tile show in onScroll");
                PhotoAdapter.this.adImpressionPending = false;
            }
        }
    };
    /**
     * selectMode shows select icons and hides the zoom button; selectEnabled gates the zoom button
     * entirely.
     */
    private boolean selectMode;
    private boolean selectEnabled;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createPhotoViewHolder(parent, viewType);
    }

    public PhotoViewHolder createPhotoViewHolder(ViewGroup parent, int viewType) {
        // If the shared header already has a parent, the error is logged but the same view is
        // still returned.
        if (viewType == TYPE_HEADER) {
            if (headerView.getParent() != null) {
                Log.error("fabric PhotoViewAdapter", "", new Throwable("TYPE_HEADER, headerView's parent is not null."));
            }

            return new PhotoViewHolder(headerView);
        }
        else {
            PhotoItemView photoItemView = new PhotoItemView(photoView.getContext(), null);
            if (photoItemView.getParent() != null) {
                com.pf.common.utility.Log.error("fabric PhotoViewAdapter", "", new Throwable("photoItemView's parent is not null."));
            }

            return new PhotoViewHolder(photoItemView);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {

        // Item rows get a fresh debounced click and long-click listener on every bind, so each
        // listener reads the holder's current adapter position rather than the position it was
        // bound with.
        if (vh.getItemViewType() != TYPE_HEADER) {
            final PhotoViewHolder holder = (PhotoViewHolder) vh;

            prepareItem(holder.photoItemView, getItem(position));


            holder.photoItemView.setOnClickListener(new ClickDebouncer().wrap((View v) -> onItemClick(holder, v)));

            holder.photoItemView.setOnLongClickListener(new ClickDebouncer().wrapLongClick((View v) -> onItemLongClick(holder, v)));
        }
        else {
            // Binds the ad into its container only once: after the first bind getAdView is
            // non-null and later rebinds of the header leave the controller alone.
            if (adController.getAdView() == null) {
                adController.bindAdView(headerView, R.id.library_photo_ad_container);
                adController.addListener(adListener);
            }
        }
    }

    private static final int TYPE_HEADER = 0;


    private void onItemClick(PhotoViewHolder holder, View v) {
        int position = holder.getAdapterPosition();
        // A negative position means the holder no longer maps to an item in the adapter, so the
        // click is ignored.
        if (position < 0) {
            return;
        }
        if (itemClickListener != null) {
            itemClickListener.onItemClick(position);
        }
    }

    private boolean onItemLongClick(PhotoViewHolder holder, View v) {
        if (itemLongClickListener != null) {
            itemLongClickListener.onItemLongClick(holder.getAdapterPosition());
        }
        // Returning true consumes the long press, so no ordinary click is delivered after it.
        return true;
    }

    @Override
    public int getItemCount() {
        return photoList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The ad marker is matched by reference, so only the EMPTY_ALT instance yields TYPE_HEADER
        // (0); every other item, and any out-of-range position, yields 1.
        final boolean isAd = isValidPosition(photoList, position) && photoList.get(position) == PhotoItem.EMPTY_ALT;
        return (isAd? TYPE_HEADER : (TYPE_HEADER + 1));
    }

    boolean isAdPosition(int position) {
        return isValidPosition(photoList, position) && photoList.get(position) == PhotoItem.EMPTY_ALT;
    }

    private static boolean isValidPosition(Collection<PhotoItem> collection, int position) {
        // An empty or null collection makes every position invalid, including 0.
        if (CollectionUtils.isEmpty(collection)) {
            return false;
        }

        return (position >= 0 && position < collection.size());
    }

    @FunctionalInterface
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    @FunctionalInterface
    public interface ItemLongClickListener {
        void onItemLongClick(int position);
    }

    void setOnItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    void setOnItemLongClickListener(ItemLongClickListener itemLongClickListener) {
        this.itemLongClickListener = itemLongClickListener;
    }

    void showAd() {
        adController = new AdController();
        adController.init(activity, this, AdConfig.nativeParam(),  true);
        // Clears any earlier registration of adListener; the listener is added again in
        // onBindViewHolder when the header is bound.
        adController.removeListener(adListener);
        adController.animate(AdController.AnimationType.FADE_IN);
        adShown = true;
    }

    /**
     * Unlike clearCache, this also takes down the ad when valid ad info is loaded.
     */
    void clear() {
        photoList.clear();
        notifyDataSetChanged();
        removeAdIfLoaded();
    }

    private void removeAdIfLoaded() {
        if (this.adController == null) {
            return;
        }
        AdInfo adInfo = this.adController.getAdInfo();
        // Does nothing unless the controller holds ad info that passes its isValid() check.
        if (adInfo == null || !adInfo.isValid()) {
            return;
        }
        this.adShown = false;
        // Hides, unregisters and then releases, in that order, leaving the controller object in
        // place but no longer showing.
        this.adController.setVisible(false);
        this.adController.hide();
        this.adController.removeListener(adListener);
        this.adController.release();
    }

    void setAdEnabled(boolean isAdEnabled) {
        this.adEnabled = isAdEnabled;
    }

    void pauseAd() {
        if (adController != null) {
            adController.pause();
        }
    }

    public void destroy() {
        if (adController != null) {
            adController.destroy(activity);
        }

        if (photoView != null) {
            photoView.removeOnScrollListener(this.scrollListener);
        }
    }

    void loadAlbum(long albumId, int position) {
        AppLog.log("PhotoViewAdapter", "resetPhotoList albumId:" + albumId);
        // Remembered so reload() can request the same album again; -1 means no album has been
        // requested yet.
        currentAlbumId = albumId;
        new AlbumLoadTask(this, albumId, position).executeOnExecutor(executor);
    }

    /** Loads the current album again, from its start. */
    void reload() {
        // Does nothing before the first loadAlbum call.
        if (currentAlbumId != -1L) {
            loadAlbum(currentAlbumId, 0);
        }
    }

    void clearSelection() {
        selectedIds.clear();
        // Rebinds every view so updateSelected clears all check marks.
        notifyDataSetChanged();
    }

    /** Drops the loaded photos; the next load reads the album again. */
    void clearCache() {
        photoList.clear();
        notifyDataSetChanged();
    }

    private long currentAlbumId = -1L;

    public PhotoItem getItem(int position) {
        // Returns the EMPTY item only for an empty list; for a non-empty list the position must be
        // in range or ArrayList throws.
        if (photoList.isEmpty()) {
            return PhotoItem.EMPTY;
        }
        return photoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }

    private void bindItem(PhotoItemView photoItemView, PhotoItem item) {
        PhotoItem currentItem = photoItemView.getItem();
        updateSelectMode(photoItemView);
        updateSelected(photoItemView, item);
        updateSelectable(photoItemView);

        // Skips reloading only when the view already shows the same photo id and its item is
        // Loaded or Loading. For example, a recycled view holding loaded id 5 rebound to id 7
        // cancels and reloads, and the same id 5 still in Init state also reloads.
        if (!(currentItem.getId() != item.getId() || (currentItem.getState() != ItemViewTag.ItemState.Loaded && currentItem.getState() != ItemViewTag.ItemState.Loading))) {
            return;
        }

        cancelLoading(photoItemView);

        photoItemView.bindItem(item);
        PhotoItemLoadTask photoItemLoadTask = new PhotoItemLoadTask(photoItemView, item);
        photoItemLoadTask.executeOnExecutor(itemLoadExecutor);
        // Stored on the view so the next rebind or cancelLoading can stop this load before the
        // view shows another photo.
        photoItemView.callback = photoItemLoadTask;
    }

    private static void cancelLoading(PhotoItemView photoItemView) {
        if (photoItemView != null && photoItemView.callback != null) {
            photoItemView.callback.cancel(true);
            photoItemView.callback = null;
        }
    }

    private boolean shouldShowAd() {
        if (adEnabled == false || adController == null || adController.getAdInfo() == null) {
            return false;
        }

        // Either a globally ready ad or valid ad info in this controller is enough, but only after
        // the earlier checks pass.
        return (AdController.isAdReady() || adController.getAdInfo().isValid());
    }

    private void prepareItem(PhotoItemView photoItemView, PhotoItem item) {
        // A new view has no item yet; binding one in Init state first gives bindItem a non-null
        // current item whose state forces a load.
        if (photoItemView.getItem() == null) {
            item.setState(ItemViewTag.ItemState.Init);
            photoItemView.bindItem(item);
        }

        bindItem(photoItemView, item);
    }

    private void updateSelectable(PhotoItemView photoItemView) {
        if (!selectEnabled) {
            photoItemView.setZoomButtonVisible(false);
        }
        else {
            photoItemView.setZoomButtonVisible(!selectMode);
        }
    }

    private void updateSelectMode(PhotoItemView photoItemView) {
        photoItemView.setSelectIconVisible(selectMode);
    }

    private void updateSelected(PhotoItemView photoItemView, PhotoItem item) {
        if (!selectedIds.isEmpty()) {
            // ArrayList.contains compares by equals, so the boxed image id matches stored ids by
            // value.
            photoItemView.setSelected(selectedIds.contains(item.getImageId()));
        }
        else {
            photoItemView.setSelected(false);
        }
    }

    public ArrayList<Long> getSelectedIds() {
        return selectedIds;
    }

    public void select(long imageId) {
        if (selectedIds.contains(imageId)) {
            return;
        }
        selectedIds.add(imageId);
    }

    void deselect(long imageId) {
        // Passing a long boxes it and picks remove(Object), so this removes the id by value, not
        // by index.
        selectedIds.remove(imageId);
    }

    void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
        // Does not notify the adapter; views show the new mode and cleared selection only once
        // they are bound again.
        this.selectedIds.clear();
    }

    void setSelectEnabled(boolean isSelectable) {
        this.selectEnabled = isSelectable;
    }

}

/*
 * Backs the dialog's photo grid with the PhotoPickerItem list for one album. loadPhotoList runs a
 * database query on PhotoAdapter's executor, then uses Futures.transform on the main thread to
 * replace the list and notify. The dialog cancels that returned future when it leaves the grid.
 * Each cell holds a PhotoItemView whose thumbnail loads through a PhotoItemLoadTask on the Globals
 * executor. bindPhoto skips a cell already loading or loaded for the same id. Clicks are debounced
 * and report the holder's current adapter position.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.photopicker;

import android.app.Activity;
import android.graphics.Rect;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyberlink.beautycircle.controller.adapter.BaseViewHolder;
import com.google.common.base.Function;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.MediaHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.AlbumEntry;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.AlbumEntryDao;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.DbUtility;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.Photo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.librarypicker.PhotoItemLoadTask;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.librarypicker.photopage.PhotoAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.librarypicker.photopage.PhotoItem;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.librarypicker.photopage.PhotoItemView;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.libraryview.ItemViewTag;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.AppLog;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.ClickDebouncer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

final class PhotoViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used only for the per-cell thumbnail tasks; the album query in loadPhotoList runs on
     * PhotoAdapter.executor instead.
     */
    private final ThreadPoolExecutor executor;
    /**
     * Changed only by clearPhotos and by the loader's apply step, which runs on
     * CallingThread.MAIN.
     */
    private final List<PhotoPickerItem> photoList;
    private final Activity activity;

    private OnItemClickListener onItemClickListener;

    PhotoViewAdapter(Activity activity) {
        this.activity = activity;
        this.executor = Globals.getInstance().getExecutor();
        this.photoList = new ArrayList<>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.library_photo_cardview, parent, false);
        return new PhotoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final PhotoViewHolder holder = (PhotoViewHolder)viewHolder;
        initBinding(holder.photoView, getPhoto(position));
        // A new debounced listener is set on every bind, so a recycled holder never keeps the
        // listener from its previous position.
        holder.photoView.setOnClickListener(new ClickDebouncer().wrap(view -> onItemClicked(holder, view)));
    }

    private void onItemClicked(PhotoViewHolder holder, View view) {
        // A negative adapter position means the holder no longer maps to an item, for example
        // during a pending data change, so the click is dropped.
        if (holder.getAdapterPosition() < 0) {
            return;
        }

        // Reads the field once, so a listener swapped between the null check and the call cannot
        // cause a failure.
        OnItemClickListener listener = onItemClickListener;
        if (listener != null) {
            listener.onItemClick(holder.getAdapterPosition());
        }
    }

    @Override
    public int getItemCount() {
        return photoList.size();
    }

    void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    void clearPhotos() {
        photoList.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns the transformed future, not fetchTask. Cancelling it, as the dialog does, prevents
     * the apply step from touching the adapter.
     */
    ListenableFuture<List<PhotoPickerItem>> loadPhotoList(long albumId) {
        AppLog.log("PhotoViewAdapter", "loadPhotoList albumId:" + albumId);
        final AlbumPhotoLoader loader = new AlbumPhotoLoader(this, albumId);
        ListenableFutureTask<List<PhotoPickerItem>> fetchTask = ListenableFutureTask.create(loader);
        PhotoAdapter.executor.execute(fetchTask);
        return Futures.transform(fetchTask, loader, CallingThread.MAIN);
    }

    public PhotoPickerItem getPhoto(int position) {
        return photoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the id from the PhotoItem base. The dialog turns on stable ids for this adapter
        // and relies on this value.
        return getPhoto(position).getId();
    }

    /**
     * Creates one PhotoItemView per holder, adds it to the inflated CardView, and reuses it across
     * binds.
     */
    static class PhotoViewHolder extends BaseViewHolder {
        private final PhotoItemView photoView;
        PhotoViewHolder(View itemContainer) {
            super(itemContainer);
            photoView = new PhotoItemView(itemContainer.getContext(), null);
            CardView cardView = (CardView)itemContainer.findViewById(R.id.photo_library_cardView);
            cardView.addView(photoView);
        }
    }

    /**
     * Serves as both the background Callable that queries photos and the main-thread Function that
     * installs them. It keeps only a weak reference to the adapter, so a pending load does not
     * keep the adapter alive; if the adapter is gone, the list is returned unapplied.
     */
    private static final class AlbumPhotoLoader implements Function<List<PhotoPickerItem>, List<PhotoPickerItem>>, Callable<List<PhotoPickerItem>> {
        final WeakReference<PhotoViewAdapter> adapterRef;
        final long albumId;

        private AlbumPhotoLoader(PhotoViewAdapter owner, long albumId) {
            this.adapterRef = new WeakReference<>(owner);
            this.albumId = albumId;
        }

        @Override
        public List<PhotoPickerItem> call() throws Exception {
            return queryAlbumPhotos();
        }

        public List<PhotoPickerItem> queryAlbumPhotos() {
            AppLog.log("PhotoViewAdapter", "call albumId:" + albumId);

            List<PhotoPickerItem> photoList = new ArrayList<>();
            // Looks up each photo id returned for the album. A photo with no record, or with no
            // album entry for its getFileId(), is skipped because PhotoPickerItem cannot take
            // nulls. For example, five ids with one missing photo and one missing entry yield
            // three items.
            long[] photoIdArray = MediaHelper.getAlbumDao().getPhotoIds(albumId);

            AlbumEntryDao settingsDao = MediaHelper.getSettingsDao();
            for (final long photoId : photoIdArray) {
                final Photo photo = DbUtility.getImageById(photoId);
                if (photo == null) {
                    continue;
                }
                final AlbumEntry album = settingsDao.getAlbumById(photo.getFileId());
                if (album == null) {
                    continue;
                }
                photoList.add(new PhotoPickerItem(photo, album));
            }

            // The result is unmodifiable, so apply copies it into the adapter's own list rather
            // than keeping it.
            return Collections.unmodifiableList(photoList);
        }

        @Override
        public List<PhotoPickerItem> apply(List<PhotoPickerItem> photoList) {
            PhotoViewAdapter adapter = adapterRef.get();
            if (adapter != null) {
                // Replaces the whole list instead of appending, so a reload never duplicates
                // cells.
                adapter.photoList.clear();
                adapter.photoList.addAll(photoList);
                AppLog.log("PhotoViewAdapter", "mPhotoList size:" + adapter.photoList.size());
                adapter.notifyDataSetChanged();
            }
            return photoList;
        }
    }

    private void bindPhoto(final PhotoItemView photoItemView, final PhotoPickerItem photo) {
        PhotoItem item = photoItemView.getItem();
        // Skips work when the view already shows this photo's id and it is Loaded or Loading.
        // Rebinding the same cell on scroll then does not restart its thumbnail load.
        if (item.getId() == photo.getId()
                && (item.getState() == ItemViewTag.ItemState.Loaded || item.getState() == ItemViewTag.ItemState.Loading)) {
            return;
        }

        // A recycled view may still be loading a different photo; cancelling that task keeps a
        // stale thumbnail from landing on it.
        cancelLoading(photoItemView);

        photoItemView.bindItem(photo);

        PhotoItemLoadTask ilt = new PhotoItemLoadTask(photoItemView, photo);
        ilt.executeOnExecutor(executor);
        // Stores the task on the view so the next bind to a different photo can cancel it.
        photoItemView.callback = ilt;
    }

    private static void cancelLoading(PhotoItemView v) {
        if (v == null) {
            return;
        }

        if (v.callback != null) {
            v.callback.cancel(true);
            v.callback = null;
        }
    }

    @FunctionalInterface
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private void initBinding(PhotoItemView holder, PhotoPickerItem item) {
        // A new view has no item yet. It gets this item in the Init state first, so bindPhoto's
        // getItem() call is never made on null.
        if (holder.getItem() == null) {
            item.setState(ItemViewTag.ItemState.Init);
            holder.bindItem(item);
        }
        bindPhoto(holder, item);
    }

    static final class SpacingItemDecoration extends RecyclerView.ItemDecoration {
        private final int spacing;

        /**
         * Takes a dimension resource id (R.dimen.t4dp at the call site), resolved to pixels when
         * offsets are requested.
         */
        SpacingItemDecoration(int dp) {
            this.spacing = dp;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Resolves the resource on every call and gives each side half of it, so two
            // neighbouring cells sit one full spacing apart. If it resolves to 8 px, each side
            // gets 4 px; with 5 px, integer division gives 2 px per side and a 4 px gap.
            int spacingPx = view.getResources().getDimensionPixelSize(spacing);
            outRect.left = spacingPx / 2;
            outRect.right = spacingPx / 2;
            outRect.bottom = spacingPx / 2;
            outRect.top = spacingPx / 2;
        }
    }
}

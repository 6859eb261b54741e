/*
 * Loads the device's albums in the background and binds each one to a card row whose cover loads
 * asynchronously. loadAlbums starts an AlbumLoadTask on a single static thread. That task rebuilds
 * the sample data, reads albums from the album DAO and may append one sample album, then replaces
 * the list and redraws on the UI thread. Binding attaches the album to the row's AlbumItemView and
 * starts a cover task on the shared executor from Globals. The task is skipped when the row
 * already shows the same cover id and photo count and is loading or loaded. Taps reach the single
 * registered OnItemClickListener as adapter positions, and ItemSpacingDecoration draws a coloured
 * gap under each row.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.librarypicker.albumpage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyberlink.beautycircle.controller.adapter.BaseViewHolder;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.MediaHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.Album;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.librarypicker.PhotoItemLoadTask;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.libraryview.ItemViewTag;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.EditUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.AppLog;
import com.pf.common.utility.ResourceUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public final class AlbumViewAdapter extends RecyclerView.Adapter<AlbumViewAdapter.AlbumViewHolder> {

    private static final String TAG = "AlbumViewAdapter";
    /**
     * One static single-thread pool for all adapters, so album loads run one at a time in the
     * order they were started.
     */
    private static final ExecutorService loadExecutor = Executors.newFixedThreadPool(1);
    private final Context context;
    /**
     * Changed only on the UI thread by showAlbums; it stays empty until the first load finishes,
     * so getItemCount is zero before then.
     */
    private final List<AlbumItem> albums;
    private final boolean includeSampleAlbum;
    private final ThreadPoolExecutor thumbnailExecutor;


    /**
     * Package-level constructor used by AlbumView; it asks for the sample album, which is added
     * only when samples are available.
     */
    AlbumViewAdapter(Context context) {
        this(context, true);
    }

    public AlbumViewAdapter(Context context, boolean includeSample) {
        this.context = context;
        // Cover thumbnails run on the app-wide executor, apart from loadExecutor, so thumbnail
        // work does not queue behind album queries.
        thumbnailExecutor = Globals.getInstance().getExecutor();
        albums = new ArrayList<AlbumItem>();
        includeSampleAlbum = includeSample;
    }

    @Override
    public AlbumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.library_photo_cardview, parent, false);
        return new AlbumViewAdapter.AlbumViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final AlbumViewHolder viewHolder, int position) {
        bindItemView(viewHolder.albumItemView, getAlbum(position));
        // A new listener is set on every bind, and it reads the position at tap time instead of
        // capturing position, because the row may have moved since binding.
        viewHolder.albumItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A negative position means the holder is no longer bound to an item.
                // In this case, ignore the click action.
                if (viewHolder.getAdapterPosition() < 0) {
                    return;
                }
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(viewHolder.getAdapterPosition());
                }
            }
        });
    }

    /**
     * Return the number of elements to show.
     */
    @Override
    public int getItemCount() {
        return albums.size();
    }

    @Override
    public long getItemId(int position) {
        // Album ids double as stable ids, so every album in the list needs its own id for rows to
        // match correctly.
        return getAlbum(position).getAlbumId();
    }

    /**
     *  Define on click listener.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Only one listener is kept; setting another replaces it, and while it is null taps are
     * ignored.
     */
    private OnItemClickListener itemClickListener = null;

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    /**
     * The ViewHolder of view item.
     */
    class AlbumViewHolder extends BaseViewHolder {
        private AlbumItemView albumItemView = null;
        AlbumViewHolder(View v) {
            super(v);
            // The row view starts with no album, which bindItemView detects through the null item
            // on first bind.
            albumItemView = new AlbumItemView(context, null);
            CardView cardView = (CardView)v.findViewById(R.id.photo_library_cardView);
            cardView.addView(albumItemView);
            cardView.setCardElevation(0);
        }
    }

    /**
     * @return An AlbumItem of the album list
     */
    public AlbumItem getAlbum(int index) {
        // Like any ArrayList lookup, this throws for a position outside the current list.
        return albums.get(index);
    }

    public void loadAlbums() {
        // Each call starts a new task; with loadExecutor's single thread, overlapping calls queue
        // and the last task to finish sets the list.
        new AlbumLoadTask(this)
            .executeOnExecutor(loadExecutor);
    }
    /**
     * 1. Query albums from gallery.
     * 2. Create AlbumItem list in background thread.
     */
    private static final class AlbumLoadTask extends AsyncTask<Void, Void, ArrayList<AlbumItem> > {
        /**
         * Held weakly so a pending load does not keep the adapter alive; if the adapter is gone,
         * showAlbums drops the result.
         */
        final WeakReference<AlbumViewAdapter> adapterRef;
        final boolean includeSample;

        private AlbumLoadTask(AlbumViewAdapter adapter) {
            adapterRef = new WeakReference<AlbumViewAdapter>(adapter);
            // Copied here so the background thread never has to read the adapter.
            includeSample = adapter.includeSampleAlbum;
        }
        @Override
        protected ArrayList<AlbumItem> doInBackground(Void... params) {
            AppLog.log(TAG, "doInBackground start");

            // Existing samples are reset before initSamples, so each load sets the samples up from
            // scratch.
            if(EditUtils.isSampleAvailable()){
                EditUtils.resetSamples();
            }
            EditUtils.initSamples();

            ArrayList<AlbumItem> list = new ArrayList<AlbumItem>();
            List<Album> albumList = MediaHelper.getAlbumDao().getAlbums(true);

            if (includeSample && EditUtils.isSampleAvailable()) {
                // Appended after all gallery albums, so the sample shows as the last row.
                albumList.add(new Album(-1L, "Makeup Camera Plus  Sample",
                        0, -1L, -1L, null,0L, true));
            }
            for(Album album : albumList){
                AlbumItem albumItem = new AlbumItem(album);
                AppLog.log(TAG, "album name:"+albumItem.displayName+" album id:"+albumItem.albumId);
                list.add(albumItem);
            }
            AppLog.log(TAG, "doInBackground end");
            return list;
        }

        @Override
        protected void onPostExecute(ArrayList<AlbumItem> result) {
            // Runs on the UI thread, so the list change and the notify happen where RecyclerView
            // requires them.
            showAlbums(result);
        }
        protected void showAlbums(ArrayList<AlbumItem> result) {
            AlbumViewAdapter adapter = adapterRef.get();
            if (adapter == null) {
                return;
            }
            // The whole list is replaced rather than merged, and notifyDataSetChanged makes every
            // visible row rebind.
            adapter.albums.clear();
            adapter.albums.addAll(result);
            AppLog.log(TAG, "mAlbumList size:"+ adapter.albums.size());
            adapter.notifyDataSetChanged();
        }
    }

    private void bindItemView(final AlbumItemView itemView, AlbumItem albumItem) {
        // For a fresh row, the album is marked Init and attached here. updateItemView below then
        // finds a matching cover but a state that is neither Loading nor Loaded, so it still
        // starts the cover task.
        if (itemView.getItem() == null) {
            albumItem.setState(ItemViewTag.ItemState.Init);
            itemView.setAlbum(albumItem);
        }
        // Then, updateView. If the item is the same, just return.
        updateItemView(itemView, albumItem);
        // The sample album's built-in thumbnail is set after the update step, on every bind.
        if (albumItem.isSample()) {
            itemView.getImageView().setImageResource(R.drawable.sample_thumbnail);
        }
    }

    private void updateItemView(final AlbumItemView itemView, AlbumItem albumItem) {
        final AlbumItem imageItemInItemView = itemView.getItem();
        AppLog.log(TAG, "updateView AlbumItem name" + albumItem.displayName);
        // The same item, and it's loaded or loading. Return.
        if (imageItemInItemView.getCoverImageId() == albumItem.getCoverImageId() &&
                imageItemInItemView.getPhotoCount() == albumItem.getPhotoCount() &&
                (imageItemInItemView.getState() == ItemViewTag.ItemState.Loaded ||
                        imageItemInItemView.getState() == ItemViewTag.ItemState.Loading)) {
            return;
        }

        // Not the same item, cancel thumbnail task.
        cancelThumbnailTask(itemView);

        // Assign the new image item to the view.
        itemView.setAlbum(albumItem);

        // Start thumbnail
        PhotoItemLoadTask task = new PhotoItemLoadTask(itemView, albumItem.getCoverImageId());
        // The task is stored on the row so that the next rebind can cancel it.
        task.executeOnExecutor(thumbnailExecutor);
        itemView.thumbnailTask = task;
    }

    private void cancelThumbnailTask(AlbumItemView itemView) {
        if (itemView == null) {
            return;
        }
        PhotoItemLoadTask task = itemView.thumbnailTask;
        if (task != null) {
            // Passing true allows a running load to be interrupted; clearing the reference makes a
            // later cancel a no-op.
            task.cancel(true);
            itemView.thumbnailTask = null;
        }
    }

    public static final class ItemSpacingDecoration extends RecyclerView.ItemDecoration {
        private int dividerHeight;
        private Paint dividerPaint;
        public ItemSpacingDecoration(int spacingSizeDimens) {
            this.dividerHeight = ResourceUtils.getDimensionPixelSize(spacingSizeDimens);
            this.dividerPaint = new Paint();
            dividerPaint.setColor(ResourceUtils.getColor(R.color.main_top_divider_line_color));
        }
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                RecyclerView.State state) {
            // Only half the divider height is reserved under each row, using integer division: a
            // 3-pixel dimension gives a 1-pixel gap, and a 1-pixel one gives none.
            outRect.bottom = dividerHeight/2;
        }
        @Override
        public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
            final int childCount = parent.getChildCount();
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            // Each strip runs from the child's bottom edge down by the same half height that
            // getItemOffsets reserves, so it fills the gap across the width inside the list's
            // horizontal padding.
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                final int top = child.getBottom();
                final int bottom = child.getBottom() + dividerHeight/2;

                canvas.drawRect(left, top, right, bottom, dividerPaint);
            }
        }
    }
}

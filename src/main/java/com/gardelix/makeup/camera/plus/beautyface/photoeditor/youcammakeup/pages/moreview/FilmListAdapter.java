/*
 * Feeds a paged list of films for one category into a grid and opens the film that is tapped.
 * loadFilms chains a default request into a page request and appends each page on the main thread
 * to three places: the adapter, the items list and the id map. An empty page ends paging. getView
 * recycles thumbnail views, rebinds one only when its film id changes, and starts the next
 * loadFilms once the last item is shown. A tap finds the film by the thumbnail's id, opens the
 * player or a view intent, logs an event and marks the category viewed. release drops the activity
 * and map so late pages are ignored.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.moreview;

import android.content.Intent;
import android.net.Uri;
import android.util.LongSparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.bumptech.glide.Glide;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.MakeupTipsVideoEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.category.Film;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.NetworkManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.CategoryListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.NetworkRequests;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.BeautyTipCategoryActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.VideoPlaybackActivity;
import com.pf.common.network.CachedRequest;
import com.pf.common.rx.hangup.RxHangUpSingle;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.CacheStrategies;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Toaster;

import io.reactivex.disposables.Disposable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FilmListAdapter extends ArrayAdapter<Film>
{
    private final long categoryId;
    private final List<Film> items;
    private final NetworkManager taskManager;
    private final boolean alwaysNetwork;
    private final View.OnClickListener moreClickListener;
    public static float aspectRatio = 1f;
    /**
     * Cleared when an empty page arrives; getView then stops asking for more.
     */
    private boolean hasMore = true;
    private BaseFragmentActivity activity;
    /**
     * Holds the item count at the last page request from getView, so redrawing the same last row
     * does not fire a second request for the same page.
     */
    private int lastRequestedCount;
    /**
     * Maps film id to film so the click listener can recover a Film from the id a thumbnail holds;
     * release sets it to null.
     */
    private LongSparseArray<Film> filmsById;

    /**
     * Shared by every thumbnail this adapter creates; it reads the id stored on the view, so it
     * still works after a view is recycled for another film.
     */
    private final View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            FilmThumbnailView thumbnail = (FilmThumbnailView) v;
            final Long filmId = Long.valueOf(thumbnail.getFilmId());
            // After release the map is null, so a click does nothing.
            Film film = filmsById != null ? filmsById.get(filmId) : null;
            if (film != null) {
                // Fires the film request on the io scheduler with empty handlers, so its result
                // and any error are dropped.
                RequestBuilderHelper
                        .loadFilmResponse(filmId)
                        .build(NetworkTaskManagerProvider.getInstance(), io.reactivex.schedulers.Schedulers.io())
                        .subscribe(io.reactivex.internal.functions.Functions.emptyConsumer(),
                                io.reactivex.internal.functions.Functions.emptyConsumer());

                // Only films whose source is exactly "Youtube" go to the in-app player, which gets
                // the full list and the tapped film through StatusManager instead of intent
                // extras.
                if (film.getSource() != null && film.getSource().equals("Youtube")) {
                    StatusManager.getInstance().setImageRecords(items);
                    StatusManager.getInstance().setCurrentKey(film);
                    Intent intent = new Intent(activity, VideoPlaybackActivity.class);
                    activity.startActivity(intent);
                } else {
                    // A film with no link or no link path is skipped entirely, so no event is
                    // logged and the category is not marked viewed.
                    if (film.getLink() == null || film.getLink().getPath() == null) {
                        return;
                    }
                    String path = film.getLink().toString();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(path));
                    activity.startActivity(intent);
                }
                new MakeupTipsVideoEvent(Long.toString(categoryId), Long.toString(film.getId())).send();
                markCategoryViewed();
            }
        }
    };

    public FilmListAdapter(BaseFragmentActivity fragmentActivity, long categoryId, boolean alwaysNetwork, View.OnClickListener onClickListener)
    {
        // Passes resource id 0 because getView builds its own views and never inflates through
        // ArrayAdapter.
        super(fragmentActivity, 0);
        activity = fragmentActivity;
        this.categoryId = categoryId;
        moreClickListener = onClickListener;
        // Kept apart from the adapter's own storage; this is the list handed to the player queue.
        items = new ArrayList();
        taskManager = NetworkManager.getInstance();
        this.alwaysNetwork = alwaysNetwork;
        filmsById = new LongSparseArray<>();
        lastRequestedCount = 0;
        released = false;
    }

    private boolean released;

    /**
     * Drops the activity and the id map; onPageLoaded checks the released flag, so pages that
     * arrive afterwards are not added.
     */
    public void release() {
        activity = null;
        if (filmsById != null) {
            filmsById.clear();
            filmsById = null;
        }
        released = true;
    }

    /**
     * Stores the last-viewed marker for this category under the beauty-tip badge key.
     */
    public void markCategoryViewed() {
        LoadingState.updateLastViewed(BeautyTipCategoryActivity.BADGE_KEY, this.categoryId);
    }

    // 加载页面数据
    public ListenableFuture<Collection<Film>> loadFilms() {
        // The SettableFuture connects the Rx chain to callers: it completes with the page on
        // success or with the error on failure.
        final SettableFuture<Collection<Film>> future = SettableFuture.create();
        final Disposable disposable = buildRequest()
                .flatMap((io.reactivex.functions.Function<CategoryListResponse, io.reactivex.SingleSource<Collection<Film>>>) this::fetchPage)
                .compose(RxHangUpSingle.create(PermissionChecker.forActivity(activity)))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(page -> {
                            onPageLoaded(page);
                            future.set(page);
                        }, throwable -> {
                            // On failure the adapter is cleared and an error view is shown, using
                            // the message for the error's cause and the click listener given to
                            // the constructor.
                            openFilmPage(YMKNetworkAPI.getErrorMessage(throwable.getCause()));
                            future.setException(throwable);
                        }
                );
        activity.addDisposable(disposable);
        return future;
    }

    private Single<CategoryListResponse> buildRequest()
    {
        // The category-list response from this request is the input that fetchPage needs to build
        // the page request.
        return new NetworkRequests.DefaultRequest()
                .bindTo(activity)
                .fetch();
    }

    private io.reactivex.SingleSource<Collection<Film>> fetchPage(CategoryListResponse response)
    {
        // Pages are requested by count plus one with a page size of 16; for example, with 32 films
        // loaded the request passes 33.
        int pageIndex = getCount() + 1;
        CachedRequest<Collection<Film>> request = new NetworkRequests.ResultRequest(
                response, this.categoryId, pageIndex, 16)
                .bindTo(activity);
        // alwaysNetwork skips the cache only for page requests; the default request in
        // buildRequest keeps its own strategy.
        if (alwaysNetwork)
            request.setStrategy(CacheStrategies.Strategy.ALWAYS_NETWORK);
        return request.fetch();
    }

    private void onPageLoaded(Collection<Film> page)
    {
        // Results that land after release are discarded.
        if (released)
            return;

        // An empty page ends paging; the coming-soon toast appears only when nothing was ever
        // loaded.
        if (CollectionUtils.isEmpty(page)) {
            hasMore = false;
            if (getCount() == 0)
                Toaster.show(R.string.more_coming_soon);
        }
        else {
            // Each film goes into the id map for click lookup and into items for the player, and
            // then the whole page is added to the adapter.
            for (Film data : page) {
                Long dataId = data.getId();
                if (filmsById != null)
                    filmsById.put(dataId, data);
                items.add(data);
            }
            addAll(page);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        FilmThumbnailView thumbnail;
        // A reused view already carries the click listener, so only new views need it.
        if (convertView != null) {
            thumbnail = (FilmThumbnailView) convertView;
        }
        else {
            thumbnail = new FilmThumbnailView(activity);
            thumbnail.setOnClickListener(itemClickListener);
        }

        long oldDataId = thumbnail.getFilmId();
        Film item = getItem(position);
        if (item != null) {
            Long dataId = item.getId();
            // Rebinding only when the id changes avoids reloading the image when the same film is
            // drawn again.
            if (oldDataId != dataId) {
                thumbnail.setFilmId(dataId);
                resetItemView(thumbnail);
                bindThumbnail(item, thumbnail);
                updateNewBadge(dataId, thumbnail);
            }
        }

        // request the next page once the last loaded item is shown
        if (hasMore) {
            // For example, with 16 items, showing position 15 sets lastRequestedCount to 16 and
            // loads once; showing position 15 again does nothing until the count grows.
            if ((position == (getCount() - 1)) && (lastRequestedCount != getCount())) {
                lastRequestedCount = getCount();
                loadFilms();
            }
        }
        return thumbnail;
    }

    public void updateNewBadge(Long dataId, FilmThumbnailView thumbnail) {
        long lastViewTimestamp = taskManager.getNewBadgeState().getLastViewTime(BeautyTipCategoryActivity.BADGE_KEY, categoryId);
        // A film counts as new when its id is greater than the stored last-view value for this
        // category.
        thumbnail.setNewBadgeVisible(dataId > lastViewTimestamp);
    }

    private void resetItemView(FilmThumbnailView thumbnail) {
        thumbnail.clearThumbnail();
        thumbnail.clearDescription();
    }

    private void bindThumbnail(Film item, FilmThumbnailView thumbnail)
    {
        // Glide loads the thumbnail with no animation and shows the default thumbnail as a
        // placeholder while loading.
        Glide
                .with(activity)
                .load(Uri.parse(item.getThumbnail().toString()))
                .apply(new com.bumptech.glide.request.RequestOptions().dontAnimate().placeholder(FilmThumbnailView.getDefaultThumbnail()))
                .into(thumbnail.getThumbnailView());
        thumbnail.setDescription(item.getDescription());
    }

    private void openFilmPage(String message)
    {
        // Clears the adapter's own storage before the error state is shown; the items list and id
        // map are left as they are.
        this.clear();
        LoadingState.showNetworkError(Globals.ActivityType.BeautyTipFilm, moreClickListener, message);
    }
}

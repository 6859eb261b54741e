/*
 * Adapter that lists the films of one category and loads them from the network a batch at a time.
 * The constructor records any films it is given and, if a NetworkManager instance exists, requests
 * the first batch. getView requests another batch when the last row is shown, at most once for
 * each row count. Each load first fetches the category list, then asks for a page numbered by the
 * current row count plus one, of 16 films for this category, and appends the results on the main
 * thread. An empty result stops further loading, and release() drops the activity and the id map.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.moreview;

import android.app.Activity;
import android.net.Uri;
import android.util.LongSparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.bumptech.glide.Glide;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.category.Film;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.NetworkManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.CategoryListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.NetworkRequests;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.BeautyTipCategoryActivity;
import com.pf.common.network.CachedRequest;
import com.pf.common.rx.hangup.RxHangUpSingle;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.CacheStrategies;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.Toaster;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;

import java.util.Collection;

public class FilmAdapter
    extends ArrayAdapter<Film>
{
    private Activity activity;
    private long categoryId;
    private NetworkManager networkManager;
    private final View.OnClickListener clickListener;
    /**
     * Cleared when a load returns no films, after which getView stops requesting more.
     */
    private boolean hasMore = true;
    /**
     * Comes from the constructor's bypassCache argument and makes every page request use
     * ALWAYS_NETWORK instead of the cache.
     */
    private boolean forceNetwork;
    /**
     * Films keyed by id, where a later film with the same id replaces the earlier one. release()
     * sets it to null, so writers must check for null.
     */
    private LongSparseArray<Film> filmsById;
    /**
     * Row count at the last load started from getView, so repeated binds of the last row start
     * only one load per count.
     */
    private int lastRequestedCount;
    /**
     * The constructor sets it to 0, then each batch adds its size plus one; for example, 16
     * initial films give 17.
     */
    private int totalCount = -1;

    public FilmAdapter(Activity activity, long categoryId, Collection<Film> items,
                       View.OnClickListener listener, boolean bypassCache)
    {
        // Resource id 0, because getView builds FilmThumbnailView instances itself and never
        // inflates a layout.
        super(activity, 0);
        totalCount = 0;
        this.activity = activity;
        this.categoryId = categoryId;
        this.clickListener = listener;
        this.forceNetwork = bypassCache;
        this.filmsById = new LongSparseArray<>();
        if (items != null) {
            for (Film film : items) {
                filmsById.put(film.getFilmId(), film);
            }
            totalCount = items.size() + 1;
            addAll(items);
        }
        if ((networkManager = NetworkManager.getInstance()) != null) {
            loadFilms();
        }
        lastRequestedCount = 0;
    }

    public void release()
    {
        activity = null;
        if (filmsById != null) {
            filmsById.clear();
            filmsById = null;
        }
        // Records this category as last viewed under the badge key shared with
        // BeautyTipCategoryActivity.
        LoadingState.updateLastViewed(BeautyTipCategoryActivity.BADGE_KEY, categoryId);
    }

    private void loadFilms()
    {
        // Results and errors are delivered on the main thread, where ArrayAdapter contents may be
        // changed.
        buildRequest()
            .flatMap((Function<CategoryListResponse, SingleSource<Collection<Film>>>)
                    response -> requestPage(response))
            .compose(RxHangUpSingle.create(PermissionChecker.forActivity(activity)))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe((Collection<Film> items) -> onFilmsLoaded(items), (Throwable err) -> onLoadError(err));
    }

    private Single<CategoryListResponse> buildRequest()
    {
        return new NetworkRequests.DefaultRequest()
            .bindTo(activity)
            .fetch();
    }

    /**
     * An empty batch stops paging, and it shows the coming-soon toast only when the adapter has no
     * rows at all. addAll lets ArrayAdapter refresh the list.
     */
    private void onFilmsLoaded(Collection<Film> items) throws Exception
    {
        if (CollectionUtils.isEmpty(items)) {
            hasMore = false;
            if (getCount() == 0) {
                Toaster.show(R.string.more_coming_soon);
            }
            return;
        }
        for (Film film : items) {
            long filmId = film.getFilmId();
            if (filmsById != null) {
                filmsById.put(filmId, film);
            }
        }
        totalCount += items.size() + 1;
        addAll(items);
    }

    private SingleSource<Collection<Film>> requestPage(CategoryListResponse response)
    {
        // The page number is the row count plus one; for example, with 16 rows loaded it asks for
        // page 17 with a size of 16.
        final int page = getCount() + 1;
        CachedRequest<Collection<Film>> builder = new NetworkRequests.ResultRequest(
                    response, categoryId, page, 16)
                .bindTo(activity);
        if (forceNetwork) {
            builder.setStrategy(CacheStrategies.Strategy.ALWAYS_NETWORK);
        }
        return builder.fetch();
    }

    /**
     * Removes all rows first. The retry container and error are shown only when the permission
     * check passes and the container exists in the activity layout.
     */
    private void showError(String error)
    {
        clear();
        ActivityUtils.PermissionResult checker = PermissionChecker.forActivity(activity);
        if (checker.pass()) {
            View container = activity.findViewById(R.id.videoPlaybackRetryDialogContainer);
            if (container == null) {
                return;
            }
            container.setVisibility(View.VISIBLE);
            LoadingState.showNetworkError(
                    Globals.ActivityType.BeautyTipOneFilm, clickListener, error);
        }
    }

    /**
     * Marks the category as viewed each time a new film is bound, and hides the new badge on that
     * view.
     */
    private void recordView(FilmThumbnailView view)
    {
        NetworkManager manager = networkManager;
        manager.getNewBadgeState()
                .markViewed(BeautyTipCategoryActivity.BADGE_KEY, categoryId);
        view.setNewBadgeVisible(false);
    }

    private void onLoadError(Throwable e) throws Exception
    {
        // Builds the message from the cause of the error, not from the error itself.
        final String error = YMKNetworkAPI.getErrorMessage(e.getCause());
        showError(error);
    }

    private void bindThumbnail(Film film, FilmThumbnailView view)
    {
        // Skips image loading when the activity is no longer alive.
        if (!ActivityUtils.isAlive(activity)) {
            return;
        }
        Glide.with(activity)
            .load(Uri.parse(film.getThumbnailUri().toString()))
            .apply(new com.bumptech.glide.request.RequestOptions()
                .dontAnimate()
                .placeholder(FilmThumbnailView.getDefaultThumbnail()))
            .into(view.getThumbnailView());
        view.setDescription(film.getDescription());
    }

    private static void resetView(FilmThumbnailView view)
    {
        view.reset();
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent)
    {
        final FilmThumbnailView view;
        if (convertView != null) {
            view = (FilmThumbnailView)convertView;
        }
        else {
            view = new FilmThumbnailView(activity);
        }
        // Compares the view's current film id so that a recycled view already showing this film is
        // not reset or reloaded.
        long filmId = Long.valueOf(view.getFilmId());
        Film film = getItem(index);
        if (film != null) {
            final long requestedId = film.getFilmId();
            if (filmId != requestedId) {
                view.setFilmId(requestedId);
                resetView(view);
                bindThumbnail(film, view);
                recordView(view);
            }
        }
        // Load more when reaching the last item
        if (hasMore && index == getCount() - 1) {
            // Together with lastRequestedCount, this keeps repeated binds of the same last row
            // from starting several loads.
            if ((lastRequestedCount != getCount())) {
                lastRequestedCount = getCount();
                loadFilms();
            }
        }
        return view;
    }
}

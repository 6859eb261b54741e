/*
 * Keeps the list of makeup categories for a category page and builds one view per category. The
 * constructor starts a cached, one-shot task that writes seven built-in categories into the
 * database whenever the saved version code differs from the installed one. Both the database load
 * and the network fetch wait for that task before they run. refresh() loads the stored categories
 * and, when the network is available, fetches the category list and then the result list, which
 * replaces the stored data. Three maps and an ordered id list form the shared state, which
 * listeners hear about after a load that brings data. getCategoryItem turns an index into a view,
 * using a bundled drawable for known cover URIs and Glide for any other.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.moreview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

import com.bumptech.glide.Glide;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.YmkDatabase;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.ItemBase;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.category.CategoryDao;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.category.CategoryItem;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.category.FilmCategory;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.CategoryListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.CategoryResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.NetworkRequests;
import com.pf.common.rx.RxRunnables;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.rx.hangup.RxHangUpSingle;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.PermissionChecker;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Action;
import io.reactivex.functions.Function;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class BeautyCategoryManager
{
    public static float scale = 1f;
    private final Activity activity;
    private final View.OnClickListener clickListener;
    private final Completable initializer;
    /**
     * Category ids in display order. It is declared as a Collection, but getCategoryItem casts it
     * to ArrayList, so it must stay an ArrayList.
     */
    private final Collection<Long> categoryOrder = new ArrayList<>();
    /**
     * Full category records keyed by id; it is refilled by both the database load and the network
     * result.
     */
    private final Map<Long, CategoryItem> categoriesById = new HashMap<>();
    /**
     * Maps a cover URI to a bundled drawable. A category whose cover URI matches a key is shown
     * without any image download.
     */
    private final Map<URI, Integer> bannerResIds = new HashMap<>();
    /**
     * Lightweight snapshots keyed by the same ids as categoriesById, exposed through
     * getCategoryItems.
     */
    private final Map<Long, CategorySnapshot> categoryItems = new HashMap<>();
    /**
     * Both disposables start as already disposed, so reset() can dispose them safely before any
     * load has begun.
     */
    private Disposable loadDisposable = Disposables.disposed();
    private Disposable networkDisposable = Disposables.disposed();
    private final Collection<CategoryListener> listeners = new ArrayList<>();
    /**
     * Categories from the last parsed network list, keyed by category id. It stays null until the
     * first list arrives, and until then getCategoryById returns null.
     */
    private Map<Long, FilmCategory> subItemsById;
    /**
     * Set once a network result has been applied. After that, onCategoriesLoaded ignores database
     * results so they cannot overwrite the network data.
     */
    private boolean loadedFromNetwork;
    /**
     * Number of categories in the last parsed list. createFetchRequest uses it as the size of the
     * result-list request.
     */
    private int categoryCount;

    public BeautyCategoryManager(Activity _activity, View.OnClickListener _listener)
    {
        activity = _activity;
        clickListener = _listener;
        bannerResIds.put(URI.create("https://static.example/ymk/banner_hot.jpg"),
                R.drawable.banner_hot);
        bannerResIds.put(URI.create("https://static.example/ymk/banner_new.jpg"),
                R.drawable.banner_new);
        bannerResIds.put(URI.create("https://static.example/ymk/banner_summer.jpg"),
                R.drawable.banner_summer);
        bannerResIds.put(URI.create("https://static.example/ymk/banner_celebrity.jpg"),
                R.drawable.banner_celebrity);
        bannerResIds.put(URI.create("https://static.example/ymk/banner_work.jpg"),
                R.drawable.banner_work);
        bannerResIds.put(URI.create("https://static.example/ymk/banner_date.jpg"),
                R.drawable.banner_date);
        bannerResIds.put(URI.create("https://static.example/ymk/banner_party.jpg"),
                R.drawable.banner_party);
        // cache() makes the seeding run only once. The subscribe right below starts it at
        // construction, and the later subscribers in loadCategoriesFromDb and fetchFromNetwork
        // only wait for that same run to finish or fail.
        initializer = createInitTask();
        initializer.subscribe(RxRunnables.ignoreResult());
    }

    // Seeds the built-in categories into the database once per app version
    private Completable createInitTask()
    {
        return Completable.fromAction((Action)() -> {
            // When nothing is saved yet, 0 is returned, so a first install differs from any
            // nonzero version code and triggers seeding.
            final int preferredVersion = PreferenceHelper.getSavedVersionCode(0);
            final int versionCode = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).versionCode;
            if (preferredVersion != versionCode) {
                // The version is saved before the inserts, so seeding happens at most once for
                // each version-code change.
                PreferenceHelper.saveVersionCode(versionCode);
                // Seven category entries, each with an id, names, a cover URL, a layout rectangle
                // and a text rectangle. Their cover URLs are the same as the bannerResIds keys, so
                // seeded categories show bundled drawables.
                JSONObject response = new JSONObject("{\"status\":\"OK\",\"categoryList\":[{\"categoryId\":20003,\"name\":\"Hot Makeups\",\"longName\":\"Hot Makeups\",\"coverImgURL\":\"https://static.example/ymk/banner_hot.jpg\",\"x\":37,\"y\":37,\"w\":1006,\"h\":540,\"textX\":62,\"textY\":62,\"textW\":955,\"textH\":93},{\"categoryId\":20004,\"name\":\"New\",\"longName\":\"New Makeups\",\"coverImgURL\":\"https://static.example/ymk/banner_new.jpg\",\"x\":37,\"y\":603,\"w\":488,\"h\":360,\"textX\":62,\"textY\":628,\"textW\":437,\"textH\":76},{\"categoryId\":20005,\"name\":\"Summer\",\"longName\":\"Summer Makeups\",\"coverImgURL\":\"https://static.example/ymk/banner_summer.jpg\",\"x\":555,\"y\":603,\"w\":488,\"h\":360,\"textX\":580,\"textY\":628,\"textW\":437,\"textH\":76},{\"categoryId\":20006,\"name\":\"Celebrity\",\"longName\":\"Celebrity Makeups\",\"coverImgURL\":\"https://static.example/ymk/banner_celebrity.jpg\",\"x\":37,\"y\":998,\"w\":488,\"h\":360,\"textX\":62,\"textY\":1023,\"textW\":437,\"textH\":76},{\"categoryId\":20007,\"name\":\"Work\",\"longName\":\"Makeups for Work\",\"coverImgURL\":\"https://static.example/ymk/banner_work.jpg\",\"x\":555,\"y\":998,\"w\":488,\"h\":360,\"textX\":580,\"textY\":1023,\"textW\":437,\"textH\":76},{\"categoryId\":20008,\"name\":\"Dating\",\"longName\":\"Makeups for Dating\",\"coverImgURL\":\"https://static.example/ymk/banner_date.jpg\",\"x\":37,\"y\":1391,\"w\":488,\"h\":360,\"textX\":62,\"textY\":1416,\"textW\":437,\"textH\":76},{\"categoryId\":20009,\"name\":\"Party\",\"longName\":\"Makeups for Party\",\"coverImgURL\":\"https://static.example/ymk/banner_party.jpg\",\"x\":555,\"y\":1391,\"w\":488,\"h\":360,\"textX\":580,\"textY\":1416,\"textW\":437,\"textH\":76}],\"totalCount\":7}");
                JSONArray response_categoryJsonArray = response.getJSONArray("categoryList");
                int int_jsonArraySize = response_categoryJsonArray.length();
                for (int int_jsonArrayIndex = 0 ;  int_jsonArrayIndex < int_jsonArraySize ;  int_jsonArrayIndex++) {
                    JSONObject eachObject_categoryList = (JSONObject) response_categoryJsonArray.get(int_jsonArrayIndex);

                    CategoryItem new_insettedCategoryItem = new CategoryItem(eachObject_categoryList);
                    // The sort position is the array index plus one, so the first entry gets 1 and
                    // the seventh gets 7.
                    CategoryDao.insert(  YmkDatabase.writableDatabase(),
                                         int_jsonArrayIndex + 1,
                                         new_insettedCategoryItem);
                }
            }
        }).subscribeOn(YmkDatabase.queryScheduler).cache();
    }

    /**
     * Clears the shared state and cancels pending loads without notifying listeners.
     * loadedFromNetwork keeps its value.
     */
    public void reset()
    {
        categoriesById.clear();
        categoryOrder.clear();
        categoryItems.clear();
        loadDisposable.dispose();
        networkDisposable.dispose();
    }

    /**
     * The database load and the network fetch run at the same time. A network result replaces
     * everything, and a database result that arrives after it is dropped.
     */
    public void refresh()
    {
        loadCategoriesFromDb();
        fetchFromNetwork();
    }

    private void loadCategoriesFromDb()
    {
        // Waiting for the initializer means the seeded rows exist before the query. The query runs
        // on the database scheduler, and its result is delivered on the main thread, where the
        // maps are changed.
        loadDisposable = initializer.observeOn(YmkDatabase.queryScheduler)
                .andThen(Single.fromCallable((Callable<Collection>)() -> queryCategories()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Collection items) -> onCategoriesLoaded(items), RxSchedulers.ERROR_CONSUMER);
    }

    private static Collection queryCategories() throws Exception
    {
        return CategoryDao.queryAll(YmkDatabase.readableDatabase());
    }

    @SuppressWarnings("unchecked")
    private void onCategoriesLoaded(Collection categories) throws Exception
    {
        if (loadedFromNetwork) {
            return;
        }
        // Appends to whatever is already held and does not clear first. Null rows from the query
        // are skipped.
        for (CategoryItem item : (Collection<CategoryItem>)categories) {
            if (item == null) {
                continue;
            }
            categoriesById.put(item.getId(), item);
            categoryItems.put(item.getId(), toCategoryItem(item));
            categoryOrder.add(item.getId());
        }
        notifyListeners();
    }

    private void fetchFromNetwork()
    {
        // Without a network, only the database data is shown and no waiting indicator appears.
        if (!YMKNetworkAPI.isNetworkAvailable()) {
            return;
        }
        toggleWaiting(true);
        // The chain waits for seeding, fetches the category list, records its categories, then
        // requests the result list sized by categoryCount. Results and errors are handled on the
        // main thread, and doFinally hides the waiting indicator on success, error or disposal.
        networkDisposable = initializer
                .andThen(new NetworkRequests.DefaultRequest()
                    .bindTo(activity)
                    .fetch())
                .map((CategoryListResponse response) -> {
                    parseResponse(response);
                    return response;
                })
                .flatMap((Function<CategoryListResponse, SingleSource<CategoryResponse>>)(CategoryListResponse response) -> createFetchRequest(response))
                .compose(RxHangUpSingle.create(PermissionChecker.forActivity(activity)))
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> onFetchComplete())
                .subscribe((CategoryResponse result) -> applyResponse(result), (Throwable err) -> onFetchError(err));
    }

    /**
     * A null or empty category list throws. The error then goes to onFetchError and the
     * result-list request is never made. Duplicate ids keep the last entry, but count still
     * includes them. For example, a list of 7 categories sets categoryCount to 7.
     */
    private CategoryListResponse parseResponse(CategoryListResponse response) throws Exception
    {
        Collection<FilmCategory> categories = response.getFilmCategories();
        final int count = CollectionUtils.isEmpty(categories) ? 0 : categories.size();
        if (count <= 0) {
            throw new IllegalArgumentException();
        }
        subItemsById = new ConcurrentHashMap<>(count);
        for (FilmCategory category : categories) {
            subItemsById.put(category.getCategoryId(), category);
        }
        categoryCount = count;
        return response;
    }

    /**
     * Asks for page 1 with as many entries as the list had categories; for example, with 7
     * categories it is ResultListRequest(response, 1, 7).
     */
    private SingleSource<CategoryResponse> createFetchRequest(CategoryListResponse response)
    {
        return new NetworkRequests.ResultListRequest(
                response, 1, categoryCount).bindTo(activity).fetch();
    }

    /**
     * Static because it touches only LoadingState, which is reached through static calls.
     */
    private static void onFetchComplete() throws Exception
    {
        toggleWaiting(false);
    }

    /**
     * Replaces all held data with the network result. A repeated id overwrites its map entries and
     * keeps its first position in the order. An empty response still clears the data and sets
     * loadedFromNetwork, but listeners are not notified.
     */
    private void applyResponse(CategoryResponse response) throws Exception
    {
        loadedFromNetwork = true;
        categoriesById.clear();
        categoryItems.clear();
        categoryOrder.clear();
        for (CategoryItem item : response.getItems()) {
            Long id = item.getId();
            categoriesById.put(id, item);
            categoryItems.put(id, toCategoryItem(item));
            if (!categoryOrder.contains(id)) {
                categoryOrder.add(id);
            }
        }
        if (!categoriesById.isEmpty()) {
            notifyListeners();
        }
    }

    /**
     * Shows the error through the same BeautyTipCategory loading state as the waiting indicator,
     * together with the click listener given to the constructor.
     */
    private void onFetchError(Throwable error) throws Exception
    {
        final String message = YMKNetworkAPI.getErrorMessage(error);
        showError(message);
    }

    private void showError(String error)
    {
        LoadingState.showNetworkError(Globals.ActivityType.BeautyTipCategory,
                clickListener, error);
    }

    private static void toggleWaiting(boolean waiting)
    {
        if (waiting) {
            LoadingState.show(
                    Globals.ActivityType.BeautyTipCategory,
                    R.id.beautyCategoryWaitingCursor);
        } else if (!LoadingState.isShowing(Globals.ActivityType.BeautyTipCategory)) {
            LoadingState.hide(Globals.ActivityType.BeautyTipCategory);
        }
    }

    /**
     * Counts distinct ids in categoriesById, which can differ from the number of entries in
     * categoryOrder.
     */
    public int getCategoryCount()
    {
        return categoriesById.size();
    }

    /**
     * Returns the live map, not a copy, so callers see later loads, and reset() empties what they
     * hold.
     */
    public Map<Long, CategorySnapshot> getCategoryItems()
    {
        return categoryItems;
    }

    /**
     * Also live: getCategoryItem reads indexes from this same list.
     */
    public Collection<Long> getCategoryOrder()
    {
        return categoryOrder;
    }

    /**
     * Returns null when the index is past the end, for example index 7 with 7 ids, or when the id
     * has no record. A negative index throws from ArrayList.get. Each call builds a new view.
     */
    public BeautyCategoryItem getCategoryItem(int index)
    {
        if (categoryOrder.size() <= index) {
            return null;
        }
        Long itemId = ((ArrayList<Long>) categoryOrder).get(index);
        if (!categoriesById.containsKey(itemId)) {
            return null;
        }
        BeautyCategoryItem boxItem = new BeautyCategoryItem(activity);
        CategoryItem item = categoriesById.get(itemId);
        resetItem(boxItem);
        if (item != null) {
            boxItem.setCategoryItemId(item.getId());
            bindCategory(item, boxItem);
        }
        return boxItem;
    }

    private static void resetItem(BeautyCategoryItem item)
    {
        item.reset();
        item.setCategoryName("");
    }

    /**
     * A cover URI found in bannerResIds is bound at once with the bundled drawable. Any other
     * cover is loaded with Glide, and the callback applies the bitmap only if the activity passes
     * the permission check and the view still holds the same category id. That id check keeps a
     * late load from overwriting a view now bound to a different category.
     */
    private void bindCategory(CategoryItem category, BeautyCategoryItem boxItem)
    {
        final long itemId = boxItem.getCategoryItemId();
        URI banner = category.getCoverUri();
        Integer bannerResId = bannerResIds.get(banner);
        if (bannerResId != null && boxItem.getCategoryItemId() == itemId) {
            boxItem.setThumbnail(bannerResId);
            boxItem.setCategoryName(category.getName());
            boxItem.setShadow(0x99000000, 1f, 2f, 5f);
            return;
        }
        Glide.with(activity)
            .asBitmap()
            .load(banner.toString())
            .into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap bitmap, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition)
                {
                    ActivityUtils.PermissionResult checker = PermissionChecker.forActivity(activity);
                    if (!checker.pass()) {
                        return;
                    }
                    if (boxItem.getCategoryItemId() == itemId) {
                        boxItem.setThumbnail(bitmap);
                        boxItem.setCategoryName(category.getName());
                        boxItem.setShadow(0x99000000, 1f, 2f, 5f);
                    }
                }
            });
    }

    /**
     * Looks only in the network category list, not in the seeded database categories. It returns
     * null before the first list arrives and for an unknown id.
     */
    public ItemBase getCategoryById(long categoryItemId)
    {
        if (subItemsById != null && subItemsById.containsKey(categoryItemId)) {
            return subItemsById.get(categoryItemId);
        }
        return null;
    }

    /**
     * Keeps only the modification time, sort order, name and new flag of the category.
     */
    private static CategorySnapshot toCategoryItem(CategoryItem item)
    {
        return new CategorySnapshot(item.getLastModified(),
                item.getSortOrder(), item.getName(), item.isNew());
    }

    /**
     * Does not check for duplicates, so a listener added twice gets two onChanged calls per
     * notification. removeListener then removes only one of those entries.
     */
    public void addListener(CategoryListener listener)
    {
        listeners.add(listener);
    }

    public void removeListener(CategoryListener listener)
    {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    /**
     * Iterates the ArrayList directly, so a listener that adds or removes a listener inside
     * onChanged causes a ConcurrentModificationException.
     */
    public void notifyListeners()
    {
        for (CategoryListener listener : listeners) {
            listener.onChanged();
        }
    }

    @FunctionalInterface
    public interface CategoryListener
    {
        void onChanged();
    }
}

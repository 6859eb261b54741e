/*
 * Builds the app's shared network response caches on top of the pf cache providers, plus the
 * accessors that move each response between the network and those caches. One enum instance,
 * JSONCacheProviders, constructs the shared providers, keeps them in a list and hands them to
 * accessors that read or fill them. Each accessor pairs a fromNetwork step, which stores the fresh
 * response and returns the value to use, with a fromCache step that rebuilds the value from
 * storage alone. Stored forms are JSON objects in preferences, Gson text in string preferences, or
 * keyed entries, each bound to a named preferences store and a primary key with an expiry, period
 * or last-modified rule. refreshAll and resetCaches invalidate providers in bulk, refreshAll
 * optionally on a background thread.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.cyberlink.beautycircle.utility.AccountManager;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.YmkDatabase;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.category.CategoryDao;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.event.MakeupTemplate;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.makeup.MakeupItemDao;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.NetworkManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.AdListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.BannerResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.BaseResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.BuiltInColorResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.CategoryListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.CollectionListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.DownloadResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.FeedResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.GetLauncherFeedResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.GetTreeResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.GsonBaseResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.MakeupItemListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.NoticeListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.PayloadListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.ResultListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.SkuResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.SkuSeriesResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.TemplateListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.VendorListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.skincare.BrandsResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.skincare.SkinCareListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.TemplateUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.MoreMakeupActivity;
import com.pf.common.cache.CacheConfig;
import com.pf.common.cache.provider.CacheProvider;
import com.pf.common.cache.provider.CacheState;
import com.pf.common.cache.provider.JsonPreferenceCacheProvider;
import com.pf.common.cache.provider.KeyedJsonCacheProvider;
import com.pf.common.cache.provider.KeyedStringCacheProvider;
import com.pf.common.cache.provider.PeriodicNetworkCacheProvider;
import com.pf.common.cache.provider.StringPreferenceCacheProvider;
import com.pf.common.cache.store.StringCache;
import com.pf.common.utility.DatabaseSharedPreferences;
import com.pf.common.utility.SharedPrefsWrapper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class CacheProviders {
    /**
     * Runs refreshAllSync on Android's shared AsyncTask thread pool and returns the task itself as
     * the future. The future completes with true once every registered provider has been
     * invalidated, or fails with whatever refreshAll throws. If nothing touched JSONCacheProviders
     * before, this first access also builds the singleton, on the pool thread.
     */
    public static ListenableFuture<Boolean> refreshAllAsync() {
        ListenableFutureTask<Boolean> task = ListenableFutureTask.create(CacheProviders::refreshAllSync);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        return task;
    }

    /**
     * Callable body for the future; the Boolean is constant and only signals that the loop
     * finished.
     */
    private static Boolean refreshAllSync() throws Exception {
        JSONCacheProviders.INSTANCE.refreshAll();
        return true;
    }

    /**
     * Invalidates only the category status cache and the three makeup tree caches and leaves every
     * other provider alone, unlike refreshAll, which walks the whole registration list.
     */
    public static void resetCaches() {
        JSONCacheProviders.INSTANCE.statusHelper.getCache().invalidate();
        JSONCacheProviders.INSTANCE.fullTree.invalidate();
        JSONCacheProviders.INSTANCE.editTree.invalidate();
        JSONCacheProviders.INSTANCE.liveTree.invalidate();
    }

    /**
     * Reads and writes makeup templates one entry per template key in the shared filter provider,
     * for the id set fixed at construction.
     */
    public static final class TemplateCacheHelper implements CacheAccessor<List<MakeupTemplate>, TemplateListResponse> {
        /**
         * Taken from the singleton when the helper is created, so creating a helper forces
         * JSONCacheProviders to be fully built first.
         */
        private final KeyedJsonCacheProvider cache = JSONCacheProviders.INSTANCE.filterCacheProvider;
        private final Collection<String> ids;

        TemplateCacheHelper(Collection<String> ids) {

            this.ids = ids;
        }

        // Returns null unless every id could be read from the cache.
        @Override
        public List<MakeupTemplate> fromCache() {
            List<MakeupTemplate> list = Lists.newArrayList();
            // The loop stops at the first id whose read or template construction throws, and later
            // ids are not tried. Example: ids a, b, c with b failing leaves one template, so the
            // size check below fails and null is returned. An empty id collection gives an empty
            // list, not null.
            for (String id : ids) {
                try {
                    list.add(new MakeupTemplate(cache.get(id)));
                } catch (Exception e) {
                    break;
                }
            }
            // Size equality is the completeness test; a duplicate id in the collection is read and
            // added once per occurrence, so it still counts toward the size.
            if (list.size() == ids.size()) {
                return list;
            } else {
                return null;
            }
        }

        /**
         * Stores each template's JSON under its key. The first template whose JSON text does not
         * parse stops the loop with IllegalArgumentException, and templates written before it stay
         * stored.
         */
        public void saveAll(List<MakeupTemplate> list) {
            for (MakeupTemplate template : list) {
                try {
                    cache.put(template.getKey(), new JSONObject(template.getJson()));
                } catch (org.json.JSONException e) {
                    throw new IllegalArgumentException("Bad template JSON " + template.getKey(), e);
                }
            }
        }

        /**
         * Writes the response templates to the cache before returning them, so a later fromCache
         * over the same ids can succeed; an exception from saveAll propagates and nothing is
         * returned.
         */
        @Override
        public List<MakeupTemplate> fromNetwork(TemplateListResponse response) {
            saveAll(response.getTemplates());
            return response.getTemplates();
        }

        /**
         * Returns the filter provider's current CacheState.
         */
        public CacheState getCacheConfig() {
            return cache.getState();
        }
    }

    // Treats the cached value as outdated once the account country changes.
    private static final class CountryLastModifiedConfig extends CacheConfig.LastModifiedCacheConfig {
        /**
         * The stored entry uses its own key, the primary key plus "_COUNTRY", for example
         * GET_LAUNCHER_FEED_COUNTRY, so it sits beside the cached value in the same preferences
         * store.
         */
        CountryLastModifiedConfig(SharedPrefsWrapper prefs, String primaryKey) {
            super(prefs, primaryKey + "_" + "COUNTRY");
        }

        /**
         * An absent entry reads as the empty string, so on a first run any non-empty country code
         * counts as outdated; TextUtils.equals also compares a null code without throwing.
         */
        @Override
        protected boolean isOutdated() {
            return !TextUtils.equals(prefs.getString(key, ""), AccountManager.getCountryCode());
        }

        /**
         * Records the current country, so isOutdated returns false until the account country code
         * differs from this stored value.
         */
        @Override
        protected void markUpdated() {
            prefs.putString(key, AccountManager.getCountryCode());
        }
    }

    /**
     * Enum singleton holding the shared providers; its constructor runs once, when INSTANCE is
     * first accessed, under the JVM's class initialization.
     */
    public enum JSONCacheProviders {
        INSTANCE;

        /**
         * Registration list walked by refreshAll; a provider created in the constructor but not
         * added here is not invalidated by it.
         */
        private final List<CacheProvider> all = new ArrayList<>();

        /**
         * Field initializers run before the constructor body, so statusHelper and its provider
         * already exist when the constructor registers that provider first.
         */
        public final CategoryStatusHelper statusHelper = new CategoryStatusHelper(new StatusCacheProvider());
        final JsonPreferenceCacheProvider fullTree;
        final JsonPreferenceCacheProvider editTree;
        final JsonPreferenceCacheProvider liveTree;
        final KeyedJsonCacheProvider downloadItemCache;
        final KeyedJsonCacheProvider noticeCache;
        final KeyedJsonCacheProvider getMakeupItemListCache;
        public final KeyedJsonCacheProvider promotionPageCache;
        final JsonPreferenceCacheProvider getBuiltInColorCache;
        public final JsonPreferenceCacheProvider getLauncherFeedCache;
        public final PeriodicNetworkCacheProvider getCustomerInfoCache;
        final SkincareStatusHelper skincareStatusCacheHelper;
        final SkincareDataListHelper skincareDataListCacheHelper;
        final KeyedStringCacheProvider skincareBrandCache;
        final KeyedStringCacheProvider skincareProductCache;
        final ProductsForPerfectColorHelper productsForPerfectColorCacheHelper;
        final SkuBrandOrderHelper skuBrandOrderCacheHelper;
        final BannerHelper bannerCacheHelper;
        final RacingModeHelper racingModeHelper;
        final KeyedJsonCacheProvider filterCacheProvider;
        final KeyedStringCacheProvider makeupCollectionProvider;
        final SkuSetIdListHelper skuSetIDListHelper;
        final TopNMakeupCollectionHelper topNMakeupCollectionHelper;

        /**
         * Each provider is created and registered in turn. The helper create methods build their
         * own providers and do not read INSTANCE, which matters because INSTANCE's fields are
         * still being assigned here; accessors that read them, such as LauncherFeedHelper or the
         * keyed accessors, must only be built after this constructor returns.
         */
        JSONCacheProviders() {
            all.add(statusHelper.getCache());
            fullTree = new FullTreeCacheProvider();
            all.add(fullTree);
            editTree = new EditTreeCacheProvider();
            all.add(editTree);
            liveTree = new LiveTreeCacheProvider();
            all.add(liveTree);
            downloadItemCache = new DownloadItemCacheProvider();
            all.add(downloadItemCache);
            noticeCache = new NoticeCacheProvider();
            all.add(noticeCache);
            getMakeupItemListCache = new MakeupItemListCacheProvider();
            all.add(getMakeupItemListCache);
            promotionPageCache = new PromotionPageCacheProvider();
            all.add(promotionPageCache);
            getBuiltInColorCache = new BuiltInColorCacheProvider();
            all.add(getBuiltInColorCache);
            getLauncherFeedCache = new LauncherFeedCacheProvider();
            all.add(getLauncherFeedCache);
            getCustomerInfoCache = new CustomerInfoCacheProvider();
            all.add(getCustomerInfoCache);
            skincareStatusCacheHelper = SkincareStatusHelper.create();
            all.add(skincareStatusCacheHelper.getCache());
            skincareDataListCacheHelper = SkincareDataListHelper.create();
            all.add(skincareDataListCacheHelper.getCache());
            skincareBrandCache = new SkincareBrandCacheProvider();
            all.add(skincareBrandCache);
            skincareProductCache = new SkincareProductCacheProvider();
            all.add(skincareProductCache);
            productsForPerfectColorCacheHelper = ProductsForPerfectColorHelper.create();
            all.add(productsForPerfectColorCacheHelper.getCache());
            skuBrandOrderCacheHelper = SkuBrandOrderHelper.create();
            all.add(skuBrandOrderCacheHelper.getCache());
            bannerCacheHelper = BannerHelper.create();
            all.add(bannerCacheHelper.getCache());
            racingModeHelper = RacingModeHelper.create();
            all.add(racingModeHelper.getCache());
            filterCacheProvider = new FilterCacheProvider();
            all.add(filterCacheProvider);
            makeupCollectionProvider = new MakeupCollectionCacheProvider();
            all.add(makeupCollectionProvider);
            skuSetIDListHelper = SkuSetIdListHelper.create();
            all.add(skuSetIDListHelper.getCache());
            topNMakeupCollectionHelper = TopNMakeupCollectionHelper.create();
            all.add(topNMakeupCollectionHelper.getCache());
        }

        /**
         * Calls invalidate on every registered provider in registration order; this method makes
         * no network call itself.
         */
        void refreshAll() {
            for (CacheProvider cache : all) {
                cache.invalidate();
            }
        }
    }

    /**
     * Contract shared by every accessor here: fromNetwork takes a fresh response, stores whatever
     * the subclass persists and returns the value callers use, while fromCache rebuilds that value
     * from storage only.
     */
    public interface CacheAccessor<Result, NetworkResponse> {
        Result fromNetwork(NetworkResponse response);

        Result fromCache();
    }

    /**
     * Accessor for one entry of a keyed JSON provider; the key picks the entry, so two accessors
     * built with the same key and provider read and overwrite one stored response.
     */
    public static abstract class JsonCacheAccessor<Result extends BaseResponse, NetworkResponse extends BaseResponse> implements CacheAccessor<Result, NetworkResponse> {
        protected final KeyedJsonCacheProvider cache;
        public final String key;

        JsonCacheAccessor(String key, KeyedJsonCacheProvider cache) {
            this.cache = cache;
            this.key = key;
        }

        public KeyedJsonCacheProvider getCache() {
            return cache;
        }

        /**
         * A missing entry is handed to parseJson as whatever cache.get returns; the subclasses
         * here catch every failure in parsing and return null.
         */
        public Result fromCache() {
            return parseJson(cache.get(key));
        }

        /**
         * Stores the raw response JSON under the key and then parses that same object, so the
         * network path and a later cache read give equal results.
         */
        public Result fromNetwork(NetworkResponse response) {
            cache.put(key, response.getJson());
            return parseJson(response.getJson());
        }

        /**
         * Turns a stored JSON object, which may be null, into a Result.
         */
        protected abstract Result parseJson(JSONObject json);
    }

    /**
     * Accessor for a provider that holds a single JSON object; subclasses supply fromNetwork and
     * decide what is stored.
     */
    public static abstract class JsonPreferenceAccessor<Result extends BaseResponse, NetworkResponse extends BaseResponse> implements CacheAccessor<Result, NetworkResponse> {
        protected final JsonPreferenceCacheProvider cache;

        protected JsonPreferenceAccessor(JsonPreferenceCacheProvider cache) {
            this.cache = cache;
        }

        public JsonPreferenceCacheProvider getCache() {
            return cache;
        }

        /**
         * If cache.get() returns null, ProfileHelper checks for it explicitly, while the other
         * subclasses hit an exception on it inside their try block and return null.
         */
        public Result fromCache() {
            return parseJson(cache.get());
        }

        protected abstract Result parseJson(JSONObject json);
    }

    public static abstract class GsonPreferenceAccessor<Result, NetworkResponse> implements CacheAccessor<Result, NetworkResponse> {
        private final Gson gson;
        protected final StringPreferenceCacheProvider cache;
        /**
         * Runtime generic type captured from the TypeToken so Gson can rebuild parameterized
         * classes. It is the NetworkResponse type while fromCache returns Result, so each subclass
         * here uses one type for both parameters.
         */
        private final Type type;

        protected GsonPreferenceAccessor(Gson gson
                , TypeToken<NetworkResponse> typeToken
                , StringPreferenceCacheProvider cache) {
            this.gson = gson;
            this.cache = cache;
            this.type = typeToken.getType();
        }

        public StringPreferenceCacheProvider getCache() {
            return cache;
        }

        @Override
        public Result fromCache() {
            return gson.fromJson(cache.get(), type);
        }

        /**
         * Overwrites the single stored value with the Gson text of r.
         */
        public void saveToCache(Result r) {
            cache.put(gson.toJson(r));
        }
    }

    /**
     * Keeps the result as Gson JSON text in a StringCache; subclasses decide in onFetched what a
     * fetched response stores and returns.
     */
    public static abstract class GsonCacheProvider<Result, NetworkResponse> implements CacheAccessor<Result, NetworkResponse> {
        private final Gson gson;
        private final Type type;
        protected final StringCache cache;

        /**
         * Here the TypeToken is of Result, since both saveToCache and fromCache work on Result.
         */
        protected GsonCacheProvider(Gson gson, TypeToken<Result> typeToken, StringCache cache) {
            this.gson = gson;
            this.type = typeToken.getType();
            this.cache = cache;
        }

        public StringCache getCache() {
            return cache;
        }

        @Override
        public Result fromCache() {
            // Null or empty text counts as nothing stored and returns null without calling Gson.
            String value = cache.get();
            return TextUtils.isEmpty(value) ? null : gson.<Result>fromJson(value, type);
        }

        public void saveToCache(Result result) {
            cache.put(gson.toJson(result));
        }

        /**
         * Decides what a fetched response stores, by calling saveToCache or not, and what
         * fromNetwork hands back.
         */
        public abstract Result onFetched(NetworkResponse response);

        @Override
        public Result fromNetwork(NetworkResponse response) {
            return onFetched(response);
        }
    }

    /**
     * Keyed form of GsonPreferenceAccessor: one Gson string per key inside a shared keyed string
     * provider.
     */
    public static abstract class GsonKeyedCacheAccessor<Result, NetworkResponse> implements CacheAccessor<Result, NetworkResponse> {
        private final Gson gson;
        protected final KeyedStringCacheProvider cache;
        private final Type type;
        public final String key;

        protected GsonKeyedCacheAccessor(String key
                , Gson gson
                , TypeToken<NetworkResponse> typeToken
                , KeyedStringCacheProvider cache) {
            this.gson = gson;
            this.cache = cache;
            this.type = typeToken.getType();
            this.key = key;
        }

        public KeyedStringCacheProvider getCache() {
            return cache;
        }

        @Override
        public Result fromCache() {
            // Reads only this accessor's key; Gson turns a null read into a null result.
            return gson.fromJson(cache.get(key), type);
        }

        /**
         * Replaces the value under this key only; other keys in the same provider are untouched.
         */
        public void saveToCache(Result r) {
            cache.put(key, gson.toJson(r));
        }
    }

    /**
     * Keyed string store backing MakeupCollectionHelper, opened through DatabaseSharedPreferences
     * under this store name.
     */
    private static class MakeupCollectionCacheProvider extends KeyedStringCacheProvider {
        @Override
        protected SharedPrefsWrapper createPrefs() {
            return new SharedPrefsWrapper(DatabaseSharedPreferences.create("com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.MakeupCollectionCacheProvider"));
        }
    }

    /**
     * Single Gson string for RacingModeHelper, stored under GET_RACING_MODE with a one-day
     * expiration.
     */
    private static class RacingModeCacheProvider extends YMKStringPreferenceCacheProvider {
        private RacingModeCacheProvider() {
        }

        @Override
        protected CacheConfig createConfig() {
            return new CacheConfig.CacheConfigBuilder(new SharedPrefsWrapper(DatabaseSharedPreferences.create("com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.GetRacingModeProvider")), PrimaryKey.GET_RACING_MODE.key)
                    .setExpiration(1, TimeUnit.DAYS)
                    .build();
        }
    }

    /**
     * Single Gson string for BannerHelper under GET_BANNER with a one-day expiration; it uses the
     * string provider's PrimaryKey, not the JSON provider's value of the same name.
     */
    private static class BannerCacheProvider extends YMKStringPreferenceCacheProvider {
        private BannerCacheProvider() {
        }

        @Override
        protected CacheConfig createConfig() {
            return new CacheConfig.CacheConfigBuilder(new SharedPrefsWrapper(DatabaseSharedPreferences.create("com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.GetBannerCacheProvider")), PrimaryKey.GET_BANNER.key)
                    .setExpiration(1, TimeUnit.DAYS)
                    .build();
        }
    }

    /**
     * Single Gson string for SkuBrandOrderHelper under GET_SKU_BRAND_ORDER with a one-day
     * expiration.
     */
    private static class SkuBrandOrderCacheProvider extends YMKStringPreferenceCacheProvider {
        private SkuBrandOrderCacheProvider() {

        }

        @Override
        protected CacheConfig createConfig() {
            return new CacheConfig.CacheConfigBuilder(new SharedPrefsWrapper(DatabaseSharedPreferences.create("com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.GetSkuBrandOrderCacheProvider")), PrimaryKey.GET_SKU_BRAND_ORDER.key)
                    .setExpiration(1, TimeUnit.DAYS)
                    .build();
        }
    }

    /**
     * Single Gson string for ProductsForPerfectColorHelper under GET_PRODUCTS_FOR_PERFECT_COLOR
     * with a one-day expiration.
     */
    private static class ProductsForPerfectColorCacheProvider extends YMKStringPreferenceCacheProvider {
        private ProductsForPerfectColorCacheProvider() {
        }

        @Override
        protected CacheConfig createConfig() {
            return new CacheConfig.CacheConfigBuilder(new SharedPrefsWrapper(DatabaseSharedPreferences.create("com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.GetProductsForPerfectColorCacheProvider")), PrimaryKey.GET_PRODUCTS_FOR_PERFECT_COLOR.key)
                    .setExpiration(1, TimeUnit.DAYS)
                    .build();
        }
    }

    /**
     * Holds the skincare data list; its freshness follows the cached skincare status through a
     * last-modified rule instead of a fixed expiration.
     */
    private static class SkincareDataListCacheProvider extends YMKStringPreferenceCacheProvider {
        private SkincareDataListCacheProvider() {
        }

        @Override
        protected CacheConfig createConfig() {
            // Opens the same preferences store name as SkincareStatusCacheProvider, with
            // SKINCARE_DATA_LIST instead of SKINCARE_STATUS as primary key, so the two values sit
            // side by side and their keys must stay distinct.
            return new CacheConfig.CacheConfigBuilder(new SharedPrefsWrapper(DatabaseSharedPreferences.create("com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.SkincareStatusCacheProvider")), PrimaryKey.SKINCARE_DATA_LIST.key)
                    .setLastModifiedConfigFactory((sharedPrefsWrapper, primaryKey) -> createLastModifiedConfig(sharedPrefsWrapper, primaryKey))
                    .build();
        }

        // Outdated when the cached skincare status reports a newer modification time.
        private CacheConfig.LastModifiedCacheConfig createLastModifiedConfig(SharedPrefsWrapper sharedPrefsWrapper, String primaryKey) {
            // Keeps the last applied modification time under the primary key plus
            // "_last_modified".
            return new CacheConfig.LastModifiedCacheConfig(sharedPrefsWrapper, primaryKey + "_last_modified") {
                @Override
                protected boolean isOutdated() {
                    // A missing entry reads as -1, and lastModifiedTime falls back to 0, so an
                    // empty store with no cached status still counts as outdated because -1 < 0.
                    // Example: stored 100 with status time 200 is outdated; stored 200 with status
                    // time 200 is not.
                    return prefs.getLong(key, -1) < lastModifiedTime();
                }

                @Override
                protected void markUpdated() {
                    // Stores the status time seen now, so the data list stays current until the
                    // status cache holds a larger time.
                    prefs.putLong(key, lastModifiedTime());
                }

                // Reads the time from the cached skincare status, not from the network; a null
                // status, a parse error or any other throwable yields 0.
                private long lastModifiedTime() {
                    long lastModifiedTime = 0L;
                    try {
                        SkinCareListResponse skinCareListResponse = JSONCacheProviders.INSTANCE.skincareStatusCacheHelper.fromCache();
                        lastModifiedTime = skinCareListResponse.getLastModified();
                    } catch (Throwable t) {
                    }
                    return lastModifiedTime;
                }
            };
        }
    }

    /**
     * Skincare status entry with a one-day expiration; the data list's last-modified rule reads
     * the time stored in this value.
     */
    private static class SkincareStatusCacheProvider extends YMKStringPreferenceCacheProvider {
        private SkincareStatusCacheProvider() {
        }

        @Override
        protected CacheConfig createConfig() {
            return new CacheConfig.CacheConfigBuilder(new SharedPrefsWrapper(DatabaseSharedPreferences.create("com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.SkincareStatusCacheProvider")), PrimaryKey.SKINCARE_STATUS.key)
                    .setExpiration(1, TimeUnit.DAYS)
                    .build();
        }
    }

    /**
     * Keyed string store for skincare products, opened through DatabaseSharedPreferences under
     * this store name.
     */
    private static class SkincareProductCacheProvider extends KeyedStringCacheProvider {
        @Override
        protected SharedPrefsWrapper createPrefs() {
            return new SharedPrefsWrapper(DatabaseSharedPreferences.create("com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.SkincareProductCacheProvider"));
        }
    }

    /**
     * Keyed string store for skincare brands, opened through DatabaseSharedPreferences under this
     * store name.
     */
    private static class SkincareBrandCacheProvider extends KeyedStringCacheProvider {
        @Override
        protected SharedPrefsWrapper createPrefs() {
            return new SharedPrefsWrapper(DatabaseSharedPreferences.create("com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.SkincareBrandCacheProvider"));
        }
    }

    /**
     * Periodic network provider for customer info, read through CustomerInfoCacheAccessor by key.
     */
    private static class CustomerInfoCacheProvider extends YMKPeriodicNetworkCacheProvider {
        private CustomerInfoCacheProvider() {
        }

        @Override
        protected SharedPrefsWrapper createPrefs() {
            // Registers the one-day period for GET_CUSTOMER_INFO as a side effect each time the
            // base class asks for preferences, so the period is set before the returned store is
            // used.
            setPeriod(PrimaryKey.GET_CUSTOMER_INFO.key, 1, TimeUnit.DAYS);
            return new SharedPrefsWrapper("com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.GetCustomerInfoCacheProvider");
        }
    }

    /**
     * Launcher feed entry with a one-day expiration plus a country check, so an account country
     * change also marks it outdated.
     */
    private static final class LauncherFeedCacheProvider extends YMKJSONPreferenceCacheProvider {
        private LauncherFeedCacheProvider() {
        }

        @Override
        protected CacheConfig createConfig() {
            return new CacheConfig.CacheConfigBuilder(new SharedPrefsWrapper("com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.GetLauncherFeedCacheProvider"), PrimaryKey.GET_LAUNCHER_FEED.key)
                    .setExpiration(1, TimeUnit.DAYS)
                    .setLastModifiedConfigFactory(
                            new CacheConfig.LastModifiedConfigFactory() {
                                @Override
                                public CacheConfig.LastModifiedCacheConfig create(SharedPrefsWrapper sharedPrefsWrapper, String primaryKey) {
                                    // Each call gets a new CountryLastModifiedConfig bound to the
                                    // store and primary key the builder passes in.
                                    return new CountryLastModifiedConfig(sharedPrefsWrapper, primaryKey);
                                }
                            }
                    )
                    .build();
        }
    }

    /**
     * Stores the launcher feed response as is and returns it unchanged; reads parse the stored
     * object back, or give null on any failure.
     */
    static final class LauncherFeedHelper extends JsonPreferenceAccessor<GetLauncherFeedResponse, GetLauncherFeedResponse> {
        LauncherFeedHelper() {
            // Reads the singleton's provider, so this helper can only be built after
            // JSONCacheProviders has finished construction.
            super(JSONCacheProviders.INSTANCE.getLauncherFeedCache);
        }

        @Override
        protected GetLauncherFeedResponse parseJson(JSONObject jsonObject) {
            try {
                return new GetLauncherFeedResponse(jsonObject.toString());
            } catch (Throwable t) {
            }
            return null;
        }

        @Override
        public GetLauncherFeedResponse fromNetwork(GetLauncherFeedResponse launcherFeedResponse) {
            cache.put(launcherFeedResponse.getJson());
            return launcherFeedResponse;
        }
    }

    /**
     * Built-in color entry under BUILT_IN_COLOR with a one-day expiration.
     */
    private static class BuiltInColorCacheProvider extends YMKJSONPreferenceCacheProvider {
        private BuiltInColorCacheProvider() {
        }

        @Override
        protected CacheConfig createConfig() {
            return new CacheConfig.CacheConfigBuilder(new SharedPrefsWrapper("com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.GetBuiltInColorCacheProvider"), PrimaryKey.BUILT_IN_COLOR.key)
                    .setExpiration(1, TimeUnit.DAYS)
                    .build();
        }
    }

    /**
     * Stores the raw built-in color JSON and returns the response unchanged; cache reads rebuild
     * it from the JSON text, null on any failure.
     */
    static class BuiltInColorHelper extends JsonPreferenceAccessor<BuiltInColorResponse, BuiltInColorResponse> {
        protected BuiltInColorHelper() {
            super(JSONCacheProviders.INSTANCE.getBuiltInColorCache);
        }

        @Override
        public BuiltInColorResponse fromNetwork(BuiltInColorResponse response) {
            cache.put(response.getJson());
            return response;
        }

        @Override
        public BuiltInColorResponse parseJson(JSONObject jsonObject) {
            try {
                return new BuiltInColorResponse(jsonObject.toString());
            } catch (Throwable t) {
            }
            return null;
        }
    }

    /**
     * Keyed access to the periodic customer info provider, parsed as SkuSeriesResponse;
     * fromNetwork is inherited and stores the raw JSON under the key.
     */
    static class CustomerInfoCacheAccessor extends JsonCacheAccessor<SkuSeriesResponse, SkuSeriesResponse> {

        protected CustomerInfoCacheAccessor(String key){
            super(key, JSONCacheProviders.INSTANCE.getCustomerInfoCache);
        }

        @Override
        protected SkuSeriesResponse parseJson(JSONObject jsonObject) {
            try {
                return new SkuSeriesResponse(jsonObject.toString());
            } catch (Throwable t) {
            }
            return null;
        }
    }

    /**
     * Keyed JSON store exposed publicly as promotionPageCache; no accessor for it appears among
     * these classes.
     */
    private static class PromotionPageCacheProvider extends KeyedJsonCacheProvider {
        @Override
        protected SharedPrefsWrapper createPrefs() {
            return new SharedPrefsWrapper("com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.PromotionPageCacheProvider");
        }
    }

    /**
     * Keyed JSON store for makeup templates, one entry per template key, used by
     * TemplateCacheHelper.
     */
    private static class FilterCacheProvider extends KeyedJsonCacheProvider {
        @Override
        protected SharedPrefsWrapper createPrefs() {
            return new SharedPrefsWrapper("com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.FilterCacheProvider");
        }
    }

    /**
     * Keyed JSON store for makeup item list responses, one entry per accessor key.
     */
    private static class MakeupItemListCacheProvider extends KeyedJsonCacheProvider {
        @Override
        protected SharedPrefsWrapper createPrefs() {
            return new SharedPrefsWrapper("com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.GetMakeupItemListCacheProvider");
        }
    }

    /**
     * Caches one makeup item list response per key; parse failures and missing entries give null.
     */
    static class MakeupItemListCacheAccessor extends JsonCacheAccessor<MakeupItemListResponse, MakeupItemListResponse> {
        MakeupItemListCacheAccessor(String key) {
            super(key, JSONCacheProviders.INSTANCE.getMakeupItemListCache);
        }

        @Override
        protected MakeupItemListResponse parseJson(JSONObject jsonObject) {
            try {
                return new MakeupItemListResponse(jsonObject.toString());
            } catch (Throwable t) {
            }
            return null;
        }
    }

    static class NoticeCacheAccessor extends JsonCacheAccessor<NoticeListResponse, NoticeListResponse> {
        /**
         * The since-date string is the cache key, so each distinct date keeps its own stored
         * notice list.
         */
        NoticeCacheAccessor(String noticeListSinceDate) {
            super(noticeListSinceDate, JSONCacheProviders.INSTANCE.noticeCache);
        }

        @Override
        protected NoticeListResponse parseJson(JSONObject jsonObject) {
            try {
                // Rebuilt with an empty list as second argument; only the JSON text comes from the
                // cache.
                return new NoticeListResponse(jsonObject.toString(), new ArrayList<>());
            } catch (Throwable t) {
            }
            return null;
        }
    }

    /**
     * Keyed JSON store for notice list responses.
     */
    private static class NoticeCacheProvider extends KeyedJsonCacheProvider {
        @Override
        protected SharedPrefsWrapper createPrefs() {
            return new SharedPrefsWrapper("com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.NoticeCacheProvider");
        }
    }

    static class MakeupItemTreeHelper extends JsonPreferenceAccessor<GetTreeResponse, GetTreeResponse> {
        private final MakeupItemTreeManager.DisplayMakeupType displayMakeupType;

        /**
         * The tree type supplies the value passed to the base constructor and is kept so the tree
         * manager knows which tree this response updates.
         */
        MakeupItemTreeHelper(MakeupItemTreeManager.DisplayMakeupType t) {
            super(t.getKey());
            displayMakeupType = t;
        }

        @Override
        public GetTreeResponse fromNetwork(GetTreeResponse response) {
            // Steps run in order and any throwable silently skips the rest: read category status
            // from cache, save makeup items, delete all categories, rebuild the manager's tree,
            // record the tree version, publish the id map, then store the tree. Because the cache
            // write comes last, an earlier failure leaves the previously stored tree in place
            // while the response is still returned.
            try {
                MakeupItemTreeManager manager = MakeupItemTreeManager.INSTANCE;
                CategoryListResponse categoriesStatus = JSONCacheProviders.INSTANCE.statusHelper.fromCache();
                MakeupItemDao.save(YmkDatabase.writableDatabase());
                // Categories are cleared from the database before manager.update receives the new
                // tree and status.
                CategoryDao.deleteAll(YmkDatabase.writableDatabase());
                manager.update(
                        displayMakeupType
                        , categoriesStatus
                        , response.getTree()
                );
                // Written only after update returns without throwing, so no version is recorded
                // for a tree that failed to apply.
                PreferenceHelper.putFloat("MAKEUP_TREE_VERSION", TemplateUtils.TEMPLATE_VERSION);
                // The manager's id map is put into the network manager's cache under
                // MoreMakeupActivity.ID_MAP_KEY.
                final Map<Long, Long> map = manager.getIdMap();
                NetworkManager.getInstance().getCache().put(MoreMakeupActivity.ID_MAP_KEY, map);
                // Stored under "tree", the shape parseJson reads back.
                cache.put(new JSONObject().put("tree", response.getTree().getJson()));
            }catch (Throwable t) {
            }
            return response;
        }

        @Override
        public GetTreeResponse parseJson(JSONObject jsonObject) {
            try {
                // Expects the {"tree": object} shape written by fromNetwork; a missing key, a
                // value that is not a JSONObject, or null input all end in null.
                return new GetTreeResponse(new GetTreeResponse.MakeupItemTree((JSONObject) jsonObject.get("tree")));
            } catch (Throwable t) {
            }
            return null;
        }
    }

    /**
     * Live tree entry under LIVE_TREE with a one-day expiration; resetCaches invalidates it along
     * with the other trees.
     */
    private static class LiveTreeCacheProvider extends YMKJSONPreferenceCacheProvider {
        private LiveTreeCacheProvider() {

        }

        @Override
        protected CacheConfig createConfig() {
            return new CacheConfig.CacheConfigBuilder(new SharedPrefsWrapper("com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.LiveTreeCacheProvider"), PrimaryKey.LIVE_TREE.key)
                    .setExpiration(1, TimeUnit.DAYS)
                    .build();
        }
    }

    /**
     * Edit tree entry under EDIT_TREE with a one-day expiration; resetCaches invalidates it along
     * with the other trees.
     */
    private static class EditTreeCacheProvider extends YMKJSONPreferenceCacheProvider {
        private EditTreeCacheProvider() {

        }

        @Override
        protected CacheConfig createConfig() {
            return new CacheConfig.CacheConfigBuilder(new SharedPrefsWrapper("com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.EditTreeCacheProvider"), PrimaryKey.EDIT_TREE.key)
                    .setExpiration(1, TimeUnit.DAYS)
                    .build();
        }
    }

    /**
     * Full tree entry with a one-day expiration.
     */
    private static class FullTreeCacheProvider extends YMKJSONPreferenceCacheProvider {
        private FullTreeCacheProvider() {

        }

        @Override
        protected CacheConfig createConfig() {
            // Uses the same preferences store name as StatusCacheProvider, keyed FULL_TREE rather
            // than STATUS, so the two values share one store and their keys must stay distinct.
            return new CacheConfig.CacheConfigBuilder(new SharedPrefsWrapper("com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.StatusCacheProvider"), PrimaryKey.FULL_TREE.key)
                    .setExpiration(1, TimeUnit.DAYS)
                    .build();
        }
    }

    /**
     * Holds the category status list; MakeupItemTreeHelper reads it from here while applying a new
     * tree.
     */
    public static class CategoryStatusHelper extends JsonPreferenceAccessor<CategoryListResponse, CategoryListResponse> {
        CategoryStatusHelper(JsonPreferenceCacheProvider cache) {
            super(cache);
        }

        /** The stored category status; null when none is stored. */
        public CategoryListResponse getStatus() {
            return fromCache();
        }

        /**
         * Returns the same provider as getCache, under a second name.
         */
        public JsonPreferenceCacheProvider getStatusCache() {
            return cache;
        }

        @Override
        public CategoryListResponse fromNetwork(CategoryListResponse categoryListResponse) {
            // Stores the raw JSON and returns the response unchanged.
            cache.put(categoryListResponse.getJson());
            return categoryListResponse;
        }

        @Override
        public CategoryListResponse parseJson(JSONObject jsonObject) {
            // A null or unparseable stored object yields null, which is what getStatus returns
            // when nothing usable is stored.
            try {
                return new CategoryListResponse(jsonObject.toString());
            } catch (Throwable t) {
            }
            return null;
        }
    }

    /**
     * Caches one download response per key; parse failures and missing entries give null.
     */
    static class DownloadItemCacheAccessor extends JsonCacheAccessor<DownloadResponse, DownloadResponse> {
        @Override
        protected DownloadResponse parseJson(JSONObject jsonObject) {
            try {
                return new DownloadResponse(jsonObject.toString());
            } catch (Throwable t) {
            }
            return null;
        }

        DownloadItemCacheAccessor(String key) {
            super(key, JSONCacheProviders.INSTANCE.downloadItemCache);
        }
    }

    /**
     * Keyed JSON store for download item responses.
     */
    private static class DownloadItemCacheProvider extends KeyedJsonCacheProvider {
        @Override
        protected SharedPrefsWrapper createPrefs() {
            return new SharedPrefsWrapper("com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.DownloadItemCacheProvider");
        }
    }

    /** Keeps the last profile (feed) response; it counts as fresh for one day. */
    static final class ProfileHelper extends JsonPreferenceAccessor<FeedResponse, FeedResponse> {
        ProfileHelper() {
            // Each ProfileHelper builds its own ProfileCacheProvider instead of using a singleton
            // field, and that provider is not in JSONCacheProviders' list, so refreshAll and
            // resetCaches do not invalidate it.
            super(new ProfileCacheProvider());
        }

        @Override
        public FeedResponse fromNetwork(FeedResponse response) {
            cache.put(response.getJson());
            return response;
        }

        @Override
        protected FeedResponse parseJson(JSONObject jsonObject) {
            try {
                // Null is checked explicitly here; other failures are still caught and mapped to
                // null.
                return jsonObject == null ? null : new FeedResponse(jsonObject.toString());
            } catch (Throwable t) {
                return null;
            }
        }
    }

    private static class ProfileCacheProvider extends YMKJSONPreferenceCacheProvider {
        @Override
        protected CacheConfig createConfig() {
            // The primary key is the literal PROFILE rather than a PrimaryKey value.
            return new CacheConfig.CacheConfigBuilder(new SharedPrefsWrapper("com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.ProfileCacheProvider"), "PROFILE")
                    .setExpiration(1, TimeUnit.DAYS)
                    .build();
        }
    }

    /**
     * Category status entry used by statusHelper, registered first in the provider list.
     */
    private static class StatusCacheProvider extends YMKJSONPreferenceCacheProvider {
        private StatusCacheProvider() {

        }

        @Override
        protected CacheConfig createConfig() {
            // The status is the shortest-lived entry here at one hour, while the trees stored
            // alongside it expire after one day.
            return new CacheConfig.CacheConfigBuilder(new SharedPrefsWrapper("com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.StatusCacheProvider"), PrimaryKey.STATUS.key)
                    .setExpiration(1, TimeUnit.HOURS)
                    .build();
        }
    }

    /**
     * Base for single-string providers; it only adds the PrimaryKey names used as preference keys.
     */
    private static abstract class YMKStringPreferenceCacheProvider extends StringPreferenceCacheProvider {
        protected enum PrimaryKey {
            SKINCARE_STATUS("SKINCARE_STATUS"),
            SKINCARE_DATA_LIST("SKINCARE_DATA_LIST"),
            GET_PRODUCTS_FOR_PERFECT_COLOR("GET_PRODUCTS_FOR_PERFECT_COLOR"),
            GET_SKU_BRAND_ORDER("GET_SKU_BRAND_ORDER"),
            GET_BANNER("GET_BANNER"),
            GET_RACING_MODE("GET_RACING_MODE"),
            GET_SKU_SET_ID_LIST("GET_SKU_SET_ID_LIST"),
            TOP_N_COLLECTION("TOP_N_COLLECTION");

            /**
             * Each string is the preference key its value is stored under, so changing one leaves
             * previously stored data unreachable under the new key.
             */
            public final String key;

            private PrimaryKey(String key) {
                this.key = key;
            }
        }
    }

    /**
     * Base for single-JSON-object providers; it only adds the PrimaryKey names used as preference
     * keys.
     */
    private static abstract class YMKJSONPreferenceCacheProvider extends JsonPreferenceCacheProvider {
        protected enum PrimaryKey {
            STATUS("STATUS"),
            FULL_TREE("FULL_TREE"),
            EDIT_TREE("EDIT_TREE"),
            LIVE_TREE("LIVE_TREE"),
            BUILT_IN_COLOR("BUILT_IN_COLOR"),
            GET_LAUNCHER_FEED("GET_LAUNCHER_FEED"),
            GET_BANNER("GET_BANNER");
            /**
             * Same rule as the string provider keys: the string is the stored preference key and
             * changing it loses access to existing data.
             */
            public final String key;

            private PrimaryKey(String key) {
                this.key = key;
            }
        }
    }

    /**
     * Base for periodic network providers; it only adds the key used when registering the period.
     */
    private static abstract class YMKPeriodicNetworkCacheProvider extends PeriodicNetworkCacheProvider {
        protected enum PrimaryKey {
            GET_CUSTOMER_INFO("GET_CUSTOMER_INFO");

            public final String key;

            private PrimaryKey(String key) {
                this.key = key;
            }
        }
    }

    /**
     * Gson-cached skincare status list; the data list's last-modified rule reads getLastModified
     * from the value stored here.
     */
    public static class SkincareStatusHelper extends GsonPreferenceAccessor<SkinCareListResponse, SkinCareListResponse> {

        SkincareStatusHelper(Gson gson
                , TypeToken<SkinCareListResponse> typeToken
                , StringPreferenceCacheProvider cache) {
            super(gson, typeToken, cache);
        }

        /**
         * Factory called from JSONCacheProviders; the anonymous TypeToken subclass captures the
         * full generic type for Gson.
         */
        static SkincareStatusHelper create() {
            return new SkincareStatusHelper(
                    GsonBaseResponse.gson
                    , new TypeToken<SkinCareListResponse>() {
            }
                    , new SkincareStatusCacheProvider());
        }

        @Override
        public SkinCareListResponse fromNetwork(SkinCareListResponse skinCareListResponse) {
            // Saves before returning, so the next fromCache and the data list's freshness check
            // both see this response.
            saveToCache(skinCareListResponse);
            return skinCareListResponse;
        }
    }

    /**
     * Gson-cached skincare brands list, whose provider is kept current by the skincare status
     * last-modified time rather than an expiration.
     */
    public static class SkincareDataListHelper extends GsonPreferenceAccessor<BrandsResponse, BrandsResponse> {
        SkincareDataListHelper(Gson gson
                , TypeToken<BrandsResponse> typeToken
                , StringPreferenceCacheProvider cache) {
            super(gson, typeToken, cache);
        }

        /**
         * Factory called from JSONCacheProviders; pairs the brands TypeToken with the
         * last-modified data list provider.
         */
        static SkincareDataListHelper create() {
            return new SkincareDataListHelper(
                    GsonBaseResponse.gson
                    , new TypeToken<BrandsResponse>() {
            }
                    , new SkincareDataListCacheProvider());
        }

        @Override
        public BrandsResponse fromNetwork(BrandsResponse skinCareListResponse) {
            saveToCache(skinCareListResponse);
            return skinCareListResponse;
        }
    }

    /**
     * Gson-cached products for the perfect color feature, stored as one string with a one-day
     * expiration.
     */
    public static class ProductsForPerfectColorHelper extends GsonPreferenceAccessor<SkuResponse, SkuResponse> {
        ProductsForPerfectColorHelper(Gson gson
                , TypeToken<SkuResponse> typeToken
                , StringPreferenceCacheProvider cache) {
            super(gson, typeToken, cache);
        }

        static ProductsForPerfectColorHelper create() {
            return new ProductsForPerfectColorHelper(
                    GsonBaseResponse.gson
                    , new TypeToken<SkuResponse>() {
            }
                    , new ProductsForPerfectColorCacheProvider());
        }

        /**
         * Overwrites the stored string before returning, so the cache always matches the most
         * recent fetch that reached here.
         */
        @Override
        public SkuResponse fromNetwork(SkuResponse ymkGsonResponse) {
            saveToCache(ymkGsonResponse);
            return ymkGsonResponse;
        }
    }

    /**
     * Gson-cached vendor list that orders SKU brands, one string with a one-day expiration.
     */
    public static class SkuBrandOrderHelper extends GsonPreferenceAccessor<VendorListResponse, VendorListResponse> {
        SkuBrandOrderHelper(Gson gson
                , TypeToken<VendorListResponse> typeToken
                , StringPreferenceCacheProvider cache) {
            super(gson, typeToken, cache);
        }

        static SkuBrandOrderHelper create() {
            return new SkuBrandOrderHelper(
                    GsonBaseResponse.gson
                    , new TypeToken<VendorListResponse>() {
            }
                    , new SkuBrandOrderCacheProvider());
        }

        @Override
        public VendorListResponse fromNetwork(VendorListResponse ymkGsonResponse) {
            saveToCache(ymkGsonResponse);
            return ymkGsonResponse;
        }
    }

    /**
     * Gson-cached banner response, one string with a one-day expiration.
     */
    public static class BannerHelper extends GsonPreferenceAccessor<BannerResponse, BannerResponse> {
        BannerHelper(Gson gson
                , TypeToken<BannerResponse> typeToken
                , StringPreferenceCacheProvider cache) {
            super(gson, typeToken, cache);
        }

        static BannerHelper create() {
            return new BannerHelper(
                    GsonBaseResponse.gson
                    , new TypeToken<BannerResponse>() {
            }
                    , new BannerCacheProvider());
        }

        @Override
        public BannerResponse fromNetwork(BannerResponse ymkGsonResponse) {
            saveToCache(ymkGsonResponse);
            return ymkGsonResponse;
        }
    }

    /**
     * Gson-cached ad list for racing mode, one string with a one-day expiration.
     */
    public static class RacingModeHelper extends GsonPreferenceAccessor<AdListResponse, AdListResponse> {
        RacingModeHelper(Gson gson
                , TypeToken<AdListResponse> typeToken
                , StringPreferenceCacheProvider cache) {
            super(gson, typeToken, cache);
        }

        static RacingModeHelper create() {
            return new RacingModeHelper(
                    GsonBaseResponse.gson
                    , new TypeToken<AdListResponse>() {
            }
                    , new RacingModeCacheProvider());
        }

        @Override
        public AdListResponse fromNetwork(AdListResponse ymkGsonResponse) {
            saveToCache(ymkGsonResponse);
            return ymkGsonResponse;
        }
    }

    /**
     * Gson-cached result list of SKU set ids, one string with a one-day expiration.
     */
    public static class SkuSetIdListHelper extends GsonPreferenceAccessor<ResultListResponse, ResultListResponse> {
        SkuSetIdListHelper(Gson gson
                , TypeToken<ResultListResponse> typeToken
                , StringPreferenceCacheProvider cache) {
            super(gson, typeToken, cache);
        }

        static SkuSetIdListHelper create() {
            return new SkuSetIdListHelper(
                    GsonBaseResponse.gson
                    , new TypeToken<ResultListResponse>() {
            }
                    , new SkuSetIdListCacheProvider());
        }

        @Override
        public ResultListResponse fromNetwork(ResultListResponse ymkGsonResponse) {
            saveToCache(ymkGsonResponse);
            return ymkGsonResponse;
        }
    }

    /**
     * Opens the same preferences store name as RacingModeCacheProvider, under GET_SKU_SET_ID_LIST
     * instead of GET_RACING_MODE, so the two values share one store and their keys must stay
     * distinct.
     */
    private static class SkuSetIdListCacheProvider extends YMKStringPreferenceCacheProvider {
        private SkuSetIdListCacheProvider() {
        }

        @Override
        protected CacheConfig createConfig() {
            return new CacheConfig.CacheConfigBuilder(new SharedPrefsWrapper(DatabaseSharedPreferences.create("com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.GetRacingModeProvider")), PrimaryKey.GET_SKU_SET_ID_LIST.key)
                    .setExpiration(1, TimeUnit.DAYS)
                    .build();
        }
    }

    /**
     * One Gson string per key in the shared makeup collection provider; fromNetwork stores under
     * this helper's key and returns the response unchanged.
     */
    static class MakeupCollectionHelper extends GsonKeyedCacheAccessor<PayloadListResponse,PayloadListResponse> {

        protected MakeupCollectionHelper(String key){
            super(key
                    ,GsonBaseResponse.gson
                    ,new TypeToken<PayloadListResponse>(){}
                    ,JSONCacheProviders.INSTANCE.makeupCollectionProvider);
        }

        @Override
        public PayloadListResponse fromNetwork(PayloadListResponse ymkGsonResponse) {
            saveToCache(ymkGsonResponse);
            return ymkGsonResponse;
        }
    }

    /**
     * Gson-cached list of top makeup collections, one string with a one-day expiration.
     */
    static class TopNMakeupCollectionHelper extends GsonPreferenceAccessor<CollectionListResponse, CollectionListResponse>{

        TopNMakeupCollectionHelper(Gson gson
                , TypeToken<CollectionListResponse> typeToken
                , StringPreferenceCacheProvider cache) {
            super(gson, typeToken, cache);
        }

        @Override
        public CollectionListResponse fromNetwork(CollectionListResponse ymkGsonResponse) {
            saveToCache(ymkGsonResponse);
            return ymkGsonResponse;
        }

        /**
         * Factory called from JSONCacheProviders; pairs the collection list TypeToken with its own
         * provider.
         */
        static TopNMakeupCollectionHelper create(){
            return new TopNMakeupCollectionHelper(GsonBaseResponse.gson
                                                    ,new TypeToken<CollectionListResponse>() {}
                                                    ,new TopNMakeupCollectionCacheProvider());
        }
    }

    /**
     * Top collection entry under TOP_N_COLLECTION, opened through DatabaseSharedPreferences, with
     * a one-day expiration.
     */
    private static class TopNMakeupCollectionCacheProvider extends YMKStringPreferenceCacheProvider{
        private TopNMakeupCollectionCacheProvider() {
        }

        @Override
        protected CacheConfig createConfig() {
            return new CacheConfig.CacheConfigBuilder(new SharedPrefsWrapper(DatabaseSharedPreferences.create("com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.TopNMakeupCollectionCacheProvider")), PrimaryKey.TOP_N_COLLECTION.key)
                    .setExpiration(1, TimeUnit.DAYS)
                    .build();
        }
    }
}

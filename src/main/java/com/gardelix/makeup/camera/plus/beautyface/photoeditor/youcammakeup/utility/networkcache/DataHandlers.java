/*
 * Holds the cache strategies that network requests plug into. Each handler answers three
 * questions: whether to ask the network (getFetchPolicy), how to serve a result from local storage
 * as an immediate Guava future, usually failing with CacheMissingException on a miss
 * (getFromCache), and how to store a fresh network response and turn it into the result type
 * (updateCache). Storage differs by handler: SQLite tables through DAOs, shared preferences, a
 * key-value store, JSON or Gson caches from CacheProviders, or a process-wide in-memory map.
 * Abstract bases (AbstractJsonHandler, AbstractHelperHandler and its helper-typed subclasses,
 * ProviderHandler, LastResponseHandler) carry the shared read and write flow, so most concrete
 * handlers only choose a cache and a staleness test. Staleness usually comes from comparing a
 * stored timestamp, locale or account id with a server value, and some fetch-policy checks also
 * delete stale rows as a side effect.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache;

import android.database.sqlite.SQLiteDatabase;

import com.cyberlink.beautycircle.BcPreferences;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.google.common.collect.Collections2;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.YmkDatabase;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKDbTransaction;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.DbUtility;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.category.CategoryDao;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.category.CategoryItem;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.category.Film;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.category.FilmCategory;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.category.FilmDao;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.makeup.MKCategoryV2Status;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.makeup.MakeupCategory;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.makeup.MakeupCategoryDao;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.makeup.MakeupItemMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.makeup.MakeupItemMetadataDao;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.ItemDao;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.event.MakeupTemplate;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.NetworkManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.Value;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities.IdUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.AdListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.AdUnitsResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.BannerResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.BaseResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.BrandActivationResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.BrandResponseMapper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.BrandStoreSetting;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.ButtonPostIdResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.CategoryResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.CollectionListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.ContentResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.CustomerResponseParser;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.DownloadResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.FilmListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.GetLauncherFeedResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.GetResultPagesResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.GetSubscriptionIdsResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.GetTreeResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.GsonBaseResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.JsonResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.LuxuryStatusResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.MakeupItemListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.NoticeListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.PayloadListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.RecommendResponses;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.RecommendationList;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.ResultListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.SettingsResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.SimpleResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.SkuItemsResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.SkuResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.SkuSeriesResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.CategoryListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.TemplateListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.TimestampResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.UserListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.VendorListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.skincare.BrandListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.skincare.BrandsResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.skincare.ProductListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.skincare.SkinCareListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.state.NewBadgeState;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuMetadataManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.TemplateUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.CacheKeys;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ModifiedDateCacheUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.banner.BannerPreferences;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.banner.BannerUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap.IAPPurchasePrefs;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.BeautyTipCategoryActivity;
import com.perfectcorp.model.Cache;
import com.perfectcorp.model.Model;
import com.pf.common.cache.CacheConfig;
import com.pf.common.cache.store.FetchPolicy;
import com.pf.common.cache.store.JsonObjectCache;
import com.pf.common.cache.store.StringCache;
import com.pf.common.checks.Checks;
import com.pf.common.utility.CacheStrategies;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.NumberUtils;
import com.pf.common.utility.SharedPrefsWrapper;
import com.pf.common.utility.ThrowableUtils;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.BrandPayloadResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.ContestResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.DeviceInfoResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.MakeupCatalogResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.RacingModeResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.FeedResponse;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Only a container for the nested handler types; it keeps no state of its own.
 */
public final class DataHandlers
{
    /**
     * Stores a ButtonPostIdResponse as JSON under the given cache keys; the response type is also
     * the result type, so a cached read and a network update hand back the same kind of object.
     */
    static final class ButtonPostIdHandler extends DataHandlers.AbstractJsonHandler<ButtonPostIdResponse, ButtonPostIdResponse>
    {
        ButtonPostIdHandler(CacheKeys cacheKeys)
        {
            super(cacheKeys);
        }

        /**
         * AbstractJsonHandler.getFromCache calls this with the stored JSON text; a parse failure
         * thrown here is caught there and becomes a failed future.
         */
        @Override
        protected ButtonPostIdResponse fromString(String data)
        {
            return parse(data);
        }

        /**
         * The object returned here is what AbstractJsonHandler.updateCache writes to the cache
         * keys, so it has to parse back through fromString on the next read.
         */
        @Override
        protected JSONObject toJson(ButtonPostIdResponse networkResponse)
        {
            return networkResponse.getJson();
        }

        /**
         * Identity conversion: the parsed network response is handed to the caller as is.
         */
        @Override
        protected ButtonPostIdResponse toResult(ButtonPostIdResponse networkResponse)
        {
            return networkResponse;
        }


        /**
         * ThrowableUtils.propagate rethrows any exception from the constructor, such as a JSON
         * parse error, as an unchecked one, because fromString cannot declare checked exceptions.
         */
        protected ButtonPostIdResponse parse(String data)
        {
            try {
                return new ButtonPostIdResponse(data);
            } catch (Throwable e) {
                throw ThrowableUtils.propagate(e);
            }
        }
    }

    /**
     * Same JSON round trip as the other AbstractJsonHandler subclasses, for SimpleResponse;
     * freshness depends only on whether the cache keys have expired.
     */
    static final class SimpleJsonHandler extends DataHandlers.AbstractJsonHandler<SimpleResponse, SimpleResponse>
    {
        SimpleJsonHandler(CacheKeys cacheKeys)
        {
            super(cacheKeys);
        }

        /**
         * Stored by AbstractJsonHandler.updateCache before toResult runs, so a response whose JSON
         * is null ends up stored as null and later reads fail.
         */
        @Override
        protected JSONObject toJson(SimpleResponse response)
        {
            return response.getJson();
        }

        @Override
        protected SimpleResponse toResult(SimpleResponse response)
        {
            return response;
        }

        /**
         * Fed the string form of the stored JSONObject, so parse sees the same JSON text that
         * toJson produced.
         */
        @Override
        protected SimpleResponse fromString(String data)
        {
            return parse(data);
        }


        /**
         * Checked exceptions from the SimpleResponse constructor are rethrown unchecked so that
         * the caller's catch turns them into a failed future.
         */
        protected SimpleResponse parse(String data)
        {
            try {
                return new SimpleResponse(data);
            } catch (Throwable e) {
                throw ThrowableUtils.propagate(e);
            }
        }
    }

    /**
     * Caches a generic JsonResponse under its cache keys with no change on either path.
     */
    static final class JsonResponseHandler extends DataHandlers.AbstractJsonHandler<JsonResponse, JsonResponse>
    {
        JsonResponseHandler(CacheKeys cacheKeys)
        {
            super(cacheKeys);
        }

        /**
         * Turns the stored text back into a JsonResponse; failures propagate to getFromCache,
         * which reports them as a failed future.
         */
        @Override
        protected JsonResponse fromString(String data)
        {
            return parse(data);
        }

        /**
         * Whatever JSON the response carries is the exact snapshot kept in the cache keys.
         */
        @Override
        protected JSONObject toJson(JsonResponse networkResponse)
        {
            return networkResponse.getJson();
        }

        @Override
        protected JsonResponse toResult(JsonResponse networkResponse)
        {
            return networkResponse;
        }


        /**
         * Wraps construction errors in an unchecked exception through ThrowableUtils.propagate.
         */
        protected JsonResponse parse(String data)
        {
            try {
                return new JsonResponse(data);
            } catch (Throwable e) {
                throw ThrowableUtils.propagate(e);
            }
        }
    }

    /**
     * JSON cache for ContentResponse under the given cache keys; it refetches only once the keys
     * report expiry.
     */
    static final class ContentResponseHandler extends DataHandlers.AbstractJsonHandler<ContentResponse, ContentResponse>
    {
        ContentResponseHandler(CacheKeys cacheKeys)
        {
            super(cacheKeys);
        }

        /**
         * Parses the cached JSON text back into a ContentResponse.
         */
        @Override
        protected ContentResponse fromString(String data)
        {
            return parse(data);
        }

        /**
         * The response's own JSON is persisted verbatim by the base class.
         */
        @Override
        protected JSONObject toJson(ContentResponse networkResponse)
        {
            return networkResponse.getJson();
        }

        @Override
        protected ContentResponse toResult(ContentResponse networkResponse)
        {
            return networkResponse;
        }


        /**
         * Constructor errors are rethrown unchecked so the base class's catch can report them.
         */
        protected ContentResponse parse(String data)
        {
            try {
                return new ContentResponse(data);
            } catch (Throwable e) {
                throw ThrowableUtils.propagate(e);
            }
        }
    }

    /**
     * Keeps its own typed reference to the helper because the field in AbstractHelperHandler is
     * private; reads and writes go through that base, and only the fetch policy is taken here from
     * the helper's cache.
     */
    public static abstract class HelperBackedHandler<Result, NetworkResponse> extends AbstractHelperHandler<Result, NetworkResponse, CacheProviders.GsonKeyedCacheAccessor<Result, NetworkResponse>>
    {
        protected final CacheProviders.GsonKeyedCacheAccessor<Result, NetworkResponse> helper;

        HelperBackedHandler(CacheProviders.GsonKeyedCacheAccessor<Result, NetworkResponse> helper)
        {
            super(helper);
            this.helper = helper;
        }

        /**
         * Fetch policy is taken as is from the helper's cache, so expiry rules live in that cache
         * and not in this handler.
         */
        @Override
        public FetchPolicy getFetchPolicy()
        {
            return helper.getCache().getFetchPolicy();
        }
    }

    /**
     * Network-only strategy: every request goes out, nothing is stored, and a cache read always
     * fails with a plain RuntimeException instead of CacheMissingException.
     */
    public static final class PassThroughHandler<T> extends CacheStrategies.CacheHandler<T, T>
    {
        @Override
        public FetchPolicy getFetchPolicy()
        {
            return new FetchPolicy.Builder().fetchNetwork(true).build();
        }

        @Override
        public ListenableFuture<T> getFromCache()
        {
            return Futures.immediateFailedFuture(new RuntimeException("cache miss"));
        }

        /**
         * Nothing is persisted; the fetched value is returned unchanged as the result.
         */
        @Override
        public T updateCache(T t)
        {
            return t;
        }
    }

    /**
     * Also fetches every time and stores nothing; unlike PassThroughHandler, its getFromCache
     * returns null instead of a future.
     */
    static class NullCacheHandler<T> extends CacheStrategies.CacheHandler<T, T>
    {
        @Override
        public FetchPolicy getFetchPolicy()
        {
            return new FetchPolicy.Builder().fetchNetwork(true).build();
        }

        /**
         * Identity conversion with no storage.
         */
        @Override
        public T updateCache(T t)
        {
            return t;
        }

        @Override
        public ListenableFuture<T> getFromCache()
        {
            return null;
        }
    }

    /**
     * Keeps the subscription id list as the response's string form in the shared key-value store
     * under KEY_YMK_SUBSCRIPTION_ID; IAPPurchasePrefs decides when to ask the network, and
     * updateCache records the request time there.
     */
    static class SubscriptionIdsHandler extends CacheStrategies.CacheHandler<ArrayList<String>, GetSubscriptionIdsResponse>
    {

        @Override
        public FetchPolicy getFetchPolicy()
        {
            // The fetch decision is left entirely to IAPPurchasePrefs.shouldRequestSubscriptionId,
            // which updateCache feeds through setLastRequestGetSubscriptionId.
            return new FetchPolicy.Builder().fetchNetwork(IAPPurchasePrefs.shouldRequestSubscriptionId()).build();
        }

        @Override
        public ListenableFuture<ArrayList<String>> getFromCache()
        {
            // Never fails: a missing key, JSON that won't parse or a null result list all become
            // an empty list, so a caller cannot tell an empty cache from an empty subscription
            // set.
            ArrayList<String> subscriptionIds;
            try {
                String cache = com.pf.common.database.KeyValueStore.getInstance().getString("KEY_YMK_SUBSCRIPTION_ID");
                GetSubscriptionIdsResponse response = Model.fromJson(GetSubscriptionIdsResponse.class, cache);
                subscriptionIds = response.result != null ? response.result : new ArrayList<>();
            } catch (Exception e) {
                subscriptionIds = new ArrayList<>();
            }
            return Futures.immediateFuture(subscriptionIds);
        }

        @Override
        public ArrayList<String> updateCache(GetSubscriptionIdsResponse getSubscriptionIdsResponse) {
            // The request time is stored with the wall clock in milliseconds, before the response
            // itself is written.
            IAPPurchasePrefs.setLastRequestGetSubscriptionId(System.currentTimeMillis());
            // getFromCache reads this string back with Model.fromJson, so the round trip relies on
            // the response's toString producing JSON that parses into GetSubscriptionIdsResponse.
            com.pf.common.database.KeyValueStore.getInstance().putString("KEY_YMK_SUBSCRIPTION_ID", getSubscriptionIdsResponse.toString());
            // A null result list becomes an empty list here too, matching what getFromCache
            // returns.
            return getSubscriptionIdsResponse.result != null ? getSubscriptionIdsResponse.result : new ArrayList<>();
        }
    }

    /**
     * Reads and writes the template list for one tag list through a TemplateCacheHelper built in
     * the constructor; the network is asked whenever the helper's cache state is anything but
     * VALID.
     */
    static final class MakeupTemplateHandler extends CacheStrategies.CacheHandler<List<MakeupTemplate>, TemplateListResponse>
    {
        private final CacheProviders.TemplateCacheHelper helper;

        MakeupTemplateHandler(List<String> tagList)
        {
            helper = new CacheProviders.TemplateCacheHelper(tagList);
        }

        @Override
        public FetchPolicy getFetchPolicy()
        {
            // Any cache state other than VALID, whatever it is, means a network fetch.
            return new FetchPolicy.Builder().fetchNetwork(helper.getCacheConfig() != com.pf.common.cache.provider.CacheState.VALID).build();
        }

        @Override
        public ListenableFuture<List<MakeupTemplate>> getFromCache()
        {
            // A null list from the helper counts as a miss and is reported as
            // CacheMissingException.
            List<MakeupTemplate> list = helper.fromCache();
            if (list != null) {
                return Futures.immediateFuture(list);
            } else {
                return Futures.immediateFailedFuture(new CacheMissingException());
            }
        }

        @Override
        public List<MakeupTemplate> updateCache(TemplateListResponse response)
        {
            // helper.fromNetwork both persists the response and converts it to the template list.
            return helper.fromNetwork(response);
        }
    }

    /**
     * Network-only handler for plain strings: it always fetches, stores nothing, and every cache
     * read fails with CacheMissingException.
     */
    static final class StringCacheHandler extends CacheStrategies.CacheHandler<String, String>
    {
        @Override
        public FetchPolicy getFetchPolicy()
        {
            return new FetchPolicy.Builder().fetchNetwork(true).build();
        }

        @Override
        public String updateCache(String s)
        {
            return s;
        }

        @Override
        public ListenableFuture<String> getFromCache()
        {
            return Futures.immediateFailedFuture(new CacheMissingException());
        }

    }

    /**
     * Always fetches recommendation responses; there is no local copy, so a cache read fails with
     * CacheMissingException.
     */
    static final class RecommendResponsesHandler extends CacheStrategies.CacheHandler<RecommendResponses, RecommendResponses>
    {
        @Override
        public FetchPolicy getFetchPolicy()
        {
            return new FetchPolicy.Builder().fetchNetwork(true).build();
        }

        /**
         * The response is the result; nothing is written anywhere.
         */
        @Override
        public RecommendResponses updateCache(RecommendResponses response)
        {
            return response;
        }

        @Override
        public ListenableFuture<RecommendResponses> getFromCache()
        {
            return Futures.immediateFailedFuture(new CacheMissingException());
        }
    }

    /**
     * Settings are fetched on every request and never stored; getFromCache always reports a miss.
     */
    static final class SettingsHandler extends CacheStrategies.CacheHandler<SettingsResponse, SettingsResponse>
    {
        @Override
        public FetchPolicy getFetchPolicy()
        {
            return new FetchPolicy.Builder().fetchNetwork(true).build();
        }

        @Override
        public SettingsResponse updateCache(SettingsResponse response)
        {
            return response;
        }

        @Override
        public ListenableFuture<SettingsResponse> getFromCache()
        {
            return Futures.immediateFailedFuture(new CacheMissingException());
        }
    }

    /**
     * The user list is never cached: fetch every time, pass the response through, and fail any
     * cache read.
     */
    static final class UserListHandler extends CacheStrategies.CacheHandler<UserListResponse, UserListResponse>
    {
        @Override
        public FetchPolicy getFetchPolicy()
        {
            return new FetchPolicy.Builder().fetchNetwork(true).build();
        }

        @Override
        public UserListResponse updateCache(UserListResponse response)
        {
            return response;
        }

        @Override
        public ListenableFuture<UserListResponse> getFromCache()
        {
            return Futures.immediateFailedFuture(new CacheMissingException());
        }
    }

    /**
     * Timestamps are always fetched fresh; holding an old one locally would serve an outdated
     * value, so the cache read always misses.
     */
    static final class TimestampHandler extends CacheStrategies.CacheHandler<TimestampResponse, TimestampResponse>
    {
        @Override
        public FetchPolicy getFetchPolicy()
        {
            return new FetchPolicy.Builder().fetchNetwork(true).build();
        }

        @Override
        public TimestampResponse updateCache(TimestampResponse response)
        {
            return response;
        }

        @Override
        public ListenableFuture<TimestampResponse> getFromCache()
        {
            return Futures.immediateFailedFuture(new CacheMissingException());
        }
    }

    /**
     * Network-only for RecommendationList, with the same pass-through update and failing cache
     * read.
     */
    static final class RecommendationListHandler extends CacheStrategies.CacheHandler<RecommendationList, RecommendationList>
    {
        @Override
        public FetchPolicy getFetchPolicy()
        {
            return new FetchPolicy.Builder().fetchNetwork(true).build();
        }

        @Override
        public RecommendationList updateCache(RecommendationList response)
        {
            return response;
        }

        @Override
        public ListenableFuture<RecommendationList> getFromCache()
        {
            return Futures.immediateFailedFuture(new CacheMissingException());
        }
    }

    /**
     * Network-only handler for BrandResponseMapper; the update step passes the response through
     * unchanged.
     */
    static final class BrandMapperHandler extends CacheStrategies.CacheHandler<BrandResponseMapper, BrandResponseMapper>
    {
        @Override
        public FetchPolicy getFetchPolicy()
        {
            return new FetchPolicy.Builder().fetchNetwork(true).build();
        }

        @Override
        public BrandResponseMapper updateCache(BrandResponseMapper response)
        {
            return response;
        }

        @Override
        public ListenableFuture<BrandResponseMapper> getFromCache()
        {
            return Futures.immediateFailedFuture(new CacheMissingException());
        }
    }

    /**
     * Behaves exactly like BrandMapperHandler: always fetches, stores nothing, and a cache read
     * misses.
     */
    static final class BrandMapperPassHandler extends CacheStrategies.CacheHandler<BrandResponseMapper, BrandResponseMapper>
    {
        @Override
        public FetchPolicy getFetchPolicy()
        {
            return new FetchPolicy.Builder().fetchNetwork(true).build();
        }

        @Override
        public BrandResponseMapper updateCache(BrandResponseMapper response)
        {
            return response;
        }

        @Override
        public ListenableFuture<BrandResponseMapper> getFromCache()
        {
            return Futures.immediateFailedFuture(new CacheMissingException());
        }
    }

    /**
     * Brand activation responses are always fetched and never kept locally.
     */
    static final class BrandActivationHandler extends CacheStrategies.CacheHandler<BrandActivationResponse, BrandActivationResponse>
    {
        @Override
        public FetchPolicy getFetchPolicy()
        {
            return new FetchPolicy.Builder().fetchNetwork(true).build();
        }

        @Override
        public BrandActivationResponse updateCache(BrandActivationResponse response)
        {
            return response;
        }

        @Override
        public ListenableFuture<BrandActivationResponse> getFromCache()
        {
            return Futures.immediateFailedFuture(new CacheMissingException());
        }
    }

    /**
     * All of its reading, writing and fetch policy come from CacheHelperHandler over the shared
     * racingModeHelper instance in JSONCacheProviders, so it shares that helper's state with every
     * other user of it.
     */
    static class AdListHandler extends CacheHelperHandler<AdListResponse, AdListResponse>
    {
        AdListHandler()
        {
            super(CacheProviders.JSONCacheProviders.INSTANCE.racingModeHelper);
        }
    }

    /**
     * Builds one provider for each account id and brand tag through
     * SkuMetadataManager.BrandStoreSettingProvider.create; ProviderHandler then handles expiry,
     * reads and conversion.
     */
    static final class BrandStoreSettingHandler extends ProviderHandler<BrandStoreSetting, BrandStoreSetting>
    {
        BrandStoreSettingHandler(String accountId, String livingPageBrandTag)
        {
            super(SkuMetadataManager.BrandStoreSettingProvider.create(accountId, livingPageBrandTag));
        }
    }

    /**
     * Uses the shared skuBrandOrderCacheHelper; the fetch policy is that helper cache's own
     * policy.
     */
    static class SkuBrandOrderHandler extends CacheHelperHandler<VendorListResponse, VendorListResponse>
    {
        SkuBrandOrderHandler()
        {
            super(CacheProviders.JSONCacheProviders.INSTANCE.skuBrandOrderCacheHelper);
        }
    }

    /**
     * Keeps SKU items as SQLite rows through ItemDao, tied to the account id they were fetched
     * for; the cached set is served only when every requested id has a row and the account has not
     * changed.
     */
    static final class SkuItemsHandler extends CacheStrategies.CacheHandler<SkuItemsResponse, SkuItemsResponse>
    {
        private final List<String> skuIds;

        SkuItemsHandler(List<String> skuIds)
        {
            // The id list is required: a null list fails here, at construction, rather than later
            // inside getFromCache.
            this.skuIds = Checks.checkNotNull(skuIds);
        }

        @Override
        public FetchPolicy getFetchPolicy()
        {
            // isStale is not a pure check: when the account changed it deletes all item rows
            // before the policy is built.
            return new FetchPolicy.Builder().fetchNetwork(isStale()).build();
        }

        @Override
        public SkuItemsResponse updateCache(SkuItemsResponse response)
        {
            // The account id is read before the inserts and saved after them, so the stored tag
            // names the account that was current when the write began.
            String accountId = AccountManager.getAccountId();
            for (SkuItemsResponse.SkuItem item : response.getItems()) {
                // One insert for each item in the response; items already stored from an earlier
                // fetch are not removed here.
                ItemDao.insertItem(YmkDatabase.writableDatabase(), item);
            }
            // Saving the account id is what makes the next isStale call return false for this
            // account.
            PreferenceHelper.setSkuAccountId(accountId);
            return response;
        }

        @Override
        public ListenableFuture<SkuItemsResponse> getFromCache()
        {
            // A partial hit counts as a miss: asking for 3 ids and finding 2 rows gives 2 != 3, so
            // the future fails and all 3 are fetched again.
            List<SkuItemsResponse.SkuItem> skuItemList = ItemDao.queryItems(YmkDatabase.readableDatabase(), skuIds);
            if (skuItemList.size() == skuIds.size()) {
                return Futures.immediateFuture(new SkuItemsResponse(skuItemList));
            } else {
                return Futures.immediateFailedFuture(new CacheMissingException());
            }
        }

        /**
         * Returns false only when the current account id equals the one saved by updateCache;
         * otherwise it wipes every cached item row and returns true, so merely asking for the
         * fetch policy clears data fetched under another account.
         */
        private static boolean isStale()
        {
            String currentAccountId = AccountManager.getAccountId();
            if (currentAccountId.equals(PreferenceHelper.getSkuAccountId())) {
                return false;
            }
            ItemDao.deleteAll(YmkDatabase.writableDatabase());
            return true;
        }
    }

    /**
     * Backed by the shared productsForPerfectColorCacheHelper; it adds nothing beyond
     * CacheHelperHandler.
     */
    static class SkuResponseHandler extends CacheHelperHandler<SkuResponse, SkuResponse>
    {
        SkuResponseHandler()
        {
            super(CacheProviders.JSONCacheProviders.INSTANCE.productsForPerfectColorCacheHelper);
        }
    }

    /**
     * Caches each skincare product as a Gson string keyed by product id in the shared
     * skincareProductCache; a cached set is served only when every summary's product is stored
     * with the same last-modified value.
     */
    static final class SkincareProductHandler extends CacheStrategies.CacheHandler<ProductListResponse, ProductListResponse>
    {
        private final Collection<BrandsResponse.ProductSummary> summaries;
        /**
         * The StringCache comes from the JSONCacheProviders singleton, so every
         * SkincareProductHandler reads and writes the same store.
         */
        private final StringCache cache = CacheProviders.JSONCacheProviders.INSTANCE.skincareProductCache;

        SkincareProductHandler(Collection<BrandsResponse.ProductSummary> summaries)
        {
            this.summaries = summaries;
        }

        @Override
        public FetchPolicy getFetchPolicy()
        {
            // Fetch policy is the StringCache's own, so the summaries play no part in deciding
            // whether to fetch; they only decide whether the cached entries are usable.
            return cache.getFetchPolicy();
        }

        @Override
        public ListenableFuture<ProductListResponse> getFromCache()
        {
            // Stops at the first product whose last-modified value differs from its summary, and
            // the size check below turns that into a miss: with 5 summaries and the third
            // outdated, the list holds 2, 2 != 5, and the whole set is fetched again.
            List<ProductListResponse.ProductWrapper> productList = new ArrayList<>();
            for (BrandsResponse.ProductSummary summary : summaries) {
                ProductListResponse.ProductWrapper product = GsonBaseResponse.gson.fromJson(this.cache.get(summary.getProductId()), ProductListResponse.ProductWrapper.class);
                if (product.getLastModified() != summary.getLastModified()) {
                    break;
                }
                productList.add(product);
            }

            // Any shortfall, from a stale entry or from the loop stopping early, fails the read as
            // a whole; products are never served partly from the cache.
            if (productList.size() == summaries.size()) {
                return Futures.immediateFuture(new ProductListResponse(productList));
            } else {
                return Futures.immediateFailedFuture(new CacheMissingException());
            }
        }

        @Override
        public ProductListResponse updateCache(ProductListResponse response)
        {
            // Every product in the response is stored under its own id; the response is returned
            // whether or not each store succeeded.
            for (ProductListResponse.ProductWrapper wrapper : response.getProductIds()) {
                saveWrapper(wrapper);
            }

            return response;
        }

        /**
         * Swallows any serialisation or storage error, so one bad product neither stops the others
         * from being cached nor keeps the response from reaching the caller.
         */
        private void saveWrapper(ProductListResponse.ProductWrapper wrapper)
        {
            try {
                cache.put(wrapper.getProductId(), GsonBaseResponse.gson.toJson(wrapper, ProductListResponse.ProductWrapper.class));
            } catch (Throwable e) { /* ignore */ }
        }
    }

    /**
     * Same scheme as SkincareProductHandler, for brands: one Gson string per brand id in the
     * shared skincareBrandCache, checked against the brand summaries' last-modified values.
     */
    static final class SkincareBrandHandler extends CacheStrategies.CacheHandler<BrandListResponse, BrandListResponse>
    {
        private final Collection<BrandsResponse.BrandSummary> summaries;
        /**
         * Shared brand store from the JSONCacheProviders singleton.
         */
        private final StringCache cache = CacheProviders.JSONCacheProviders.INSTANCE.skincareBrandCache;

        SkincareBrandHandler(Collection<BrandsResponse.BrandSummary> summaries)
        {
            this.summaries = summaries;
        }

        @Override
        public FetchPolicy getFetchPolicy()
        {
            // Expiry comes from the StringCache; the summaries only decide whether the stored
            // brands are current enough.
            return cache.getFetchPolicy();
        }

        @Override
        public ListenableFuture<BrandListResponse> getFromCache()
        {
            // Builds the brand list in summary order and stops at the first brand whose stored
            // last-modified value doesn't match its summary.
            List<BrandListResponse.BrandWrapper> brandList = new ArrayList<>();
            for (BrandsResponse.BrandSummary summary : summaries) {
                BrandListResponse.BrandWrapper brandWrapper = GsonBaseResponse.gson.fromJson(this.cache.get(summary.getBrandId()), BrandListResponse.BrandWrapper.class);
                if (brandWrapper.getLastModified() != summary.getLastModified()) {
                    break;
                }
                brandList.add(brandWrapper);
            }

            // All brands must match: e.g. 4 summaries with the last one changed gives 3 != 4, so
            // the set is treated as a miss and fetched again.
            if (brandList.size() == summaries.size()) {
                return Futures.immediateFuture(new BrandListResponse(brandList));
            } else {
                return Futures.immediateFailedFuture(new CacheMissingException());
            }
        }


        @Override
        public BrandListResponse updateCache(BrandListResponse response)
        {
            // Each brand is stored by id; a failed store is skipped without affecting the returned
            // response.
            for (BrandListResponse.BrandWrapper wrapper : response.getBrands()) {
                saveWrapper(wrapper);
            }

            return response;
        }

        /**
         * Errors are swallowed so that storage problems never turn a successful fetch into a
         * failure.
         */
        private void saveWrapper(BrandListResponse.BrandWrapper wrapper)
        {
            try {
                cache.put(wrapper.getBrandId(), GsonBaseResponse.gson.toJson(wrapper, BrandListResponse.BrandWrapper.class));
            } catch (Throwable e) { /* ignore */ }
        }


    }

    /**
     * Plain CacheHelperHandler over the shared skincareDataListCacheHelper.
     */
    static class SkincareDataListHandler extends CacheHelperHandler<BrandsResponse, BrandsResponse>
    {
        SkincareDataListHandler()
        {
            super(CacheProviders.JSONCacheProviders.INSTANCE.skincareDataListCacheHelper);
        }
    }

    /**
     * Plain CacheHelperHandler over the shared skincareStatusCacheHelper.
     */
    static class SkincareStatusHandler extends CacheHelperHandler<SkinCareListResponse, SkinCareListResponse>
    {
        SkincareStatusHandler()
        {
            super(CacheProviders.JSONCacheProviders.INSTANCE.skincareStatusCacheHelper);
        }
    }

    /**
     * Keeps one JSON object for each requested ad-unit key in the shared promotionPageCache and
     * rebuilds an AdUnitsMap from exactly those keys on a cache read.
     */
    static class PromotionPageHandler extends CacheStrategies.CacheHandler<AdUnitsResponse.AdUnitsMap, AdUnitsResponse> {
        private final JsonObjectCache cache = CacheProviders.JSONCacheProviders.INSTANCE.promotionPageCache;
        private final Collection<String> keys;

        PromotionPageHandler(Collection<String> keys)
        {
            // The key list must be non-null; it drives both the cache read and which units are
            // stored.
            this.keys = Checks.checkNotNull(keys);
        }

        @Override
        public FetchPolicy getFetchPolicy()
        {
            // A builder with no options set, so the fetch decision is whatever FetchPolicy.Builder
            // uses by default.
            return new FetchPolicy.Builder().build();
        }

        @Override
        public ListenableFuture<AdUnitsResponse.AdUnitsMap> getFromCache()
        {
            // Any exception while building an AdUnit for any key, such as from a missing entry,
            // fails the whole read with that exception rather than with CacheMissingException.
            try {
                Map<String, AdUnitsResponse.AdUnit> map = new HashMap<>();
                for (String key : keys) {
                    JSONObject json = cache.get(key);
                    map.put(key, new AdUnitsResponse.AdUnit(json));
                }
                return Futures.immediateFuture(AdUnitsResponse.AdUnitsMap.of(map));
            } catch (Throwable e) {
                return Futures.immediateFailedFuture(e);
            }
        }

        @Override
        public AdUnitsResponse.AdUnitsMap updateCache(AdUnitsResponse response)
        {
            // Only keys the response actually contains are stored; a key missing from the response
            // keeps whatever JSON was cached for it before.
            for (String key : keys) {
                AdUnitsResponse.AdUnit adUnit = response.getAdUnit(key);
                if (adUnit != null) {
                    cache.put(key, adUnit.json);
                }
            }
            // The result is built from the whole response by AdUnitsMap.from, not from the key
            // loop above, so the keys limit what is cached but not what is returned.
            return AdUnitsResponse.AdUnitsMap.from(response);
        }
    }

    /**
     * Serves banners from the shared bannerCacheHelper and, for each ad unit, records the last
     * result and request time in BannerPreferences.
     */
    static class BannerHandler extends CacheStrategies.CacheHandler<BannerResponse, BannerResponse>
    {
        private final CacheProviders.BannerHelper cacheHelper;
        private final String adUnit;
        private final String locale;

        BannerHandler(String adUnit, String locale)
        {
            cacheHelper = CacheProviders.JSONCacheProviders.INSTANCE.bannerCacheHelper;
            this.adUnit = adUnit;
            this.locale = locale;
        }

        @Override
        public FetchPolicy getFetchPolicy()
        {
            // The fetch decision is the shared banner cache's policy, the same for every ad unit
            // and locale.
            return cacheHelper.getCache().getFetchPolicy();
        }

        @Override
        public ListenableFuture<BannerResponse> getFromCache()
        {
            // Always a successful future: if the helper has nothing, the caller receives null
            // instead of a cache miss.
            return Futures.immediateFuture(cacheHelper.fromCache());
        }

        @Override
        public BannerResponse updateCache(BannerResponse response)
        {
            // Per-unit preferences are written only when BannerUtils.shouldRefresh returns false
            // for this ad unit, locale and response; otherwise neither the result nor the request
            // time is saved.
            if (!BannerUtils.shouldRefresh(adUnit, locale, response)) {
                String bannerJson = GsonBaseResponse.gson.toJson(response, BannerResponse.class);
                BannerPreferences.saveResult(adUnit, bannerJson);
                BannerPreferences.setLastRequestTime(adUnit, System.currentTimeMillis());
            }
            // Only the DEFAULT_LANDING_BRAND ad unit's response goes into the shared helper cache
            // that getFromCache reads; other units are kept only in preferences.
            if (BannerUtils.BannerAdUnitType.DEFAULT_LANDING_BRAND.getType().equals(adUnit)) {
                cacheHelper.fromNetwork(response);
            }
            return response;
        }
    }

    /**
     * Pages the films of one category into SQLite rows keyed by position and category id. The
     * category list supplies the server's last-modified time for that category, which is compared
     * with the time saved in preferences after the last write to decide whether the stored pages
     * are outdated.
     */
    static final class FilmsHandler extends CacheStrategies.CacheHandler<Collection<Film>, FilmListResponse>
    {
        private final long categoryId;
        private final int startIndex;
        private final int count;
        private final CategoryListResponse categories;

        /**
         * categoryResponse must be non-null because both the fetch policy and updateCache look up
         * the category's last-modified time in it.
         */
        FilmsHandler(CategoryListResponse categoryResponse, long categoryId, int startIndex, int count)
        {
            this.categoryId = categoryId;
            this.startIndex = startIndex;
            this.count = count;
            categories = Checks.checkNotNull(categoryResponse);
        }

        @Override
        public FetchPolicy getFetchPolicy()
        {
            // needsRefresh is evaluated again in updateCache before the timestamp is saved, so the
            // two calls agree within one fetch.
            return new FetchPolicy.Builder().fetchNetwork(needsRefresh()).build();
        }

        @Override
        public ListenableFuture<Collection<Film>> getFromCache()
        {
            SQLiteDatabase db = YmkDatabase.readableDatabase();
            Collection<Film> result = new ArrayList<>();
            // Looks up positions startIndex to startIndex + count - 1; missing positions are
            // skipped, so gaps just make the result shorter.
            for (int i = 0; i < count; i++) {
                Film film = FilmDao.query(db, startIndex + i, categoryId);
                if (film != null) {
                    result.add(film);
                }
            }

            // A short page still counts as a hit when it reaches the end; the check treats
            // positions as running from 1 to totalCount: with totalCount 10, startIndex 8 and
            // count 5, rows 8, 9 and 10 give 8 + 3 == 11 == totalCount + 1. A totalCount of 0
            // means unknown, so only a full page is accepted.
            long totalCount = PreferenceHelper.getFilmTotalCount(categoryId, 0);
            if (result.size() == count || (totalCount > 0 && (startIndex + result.size()) == (totalCount + 1))) {
                return Futures.immediateFuture(result);
            }

            return Futures.immediateFailedFuture(new CacheMissingException());
        }

        @Override
        public Collection<Film> updateCache(FilmListResponse response)
        {
            // When the server's category is newer than the saved time, all rows of the category
            // are deleted first so old pages are not mixed with new ones; this must run before the
            // timestamp is updated below.
            SQLiteDatabase db = YmkDatabase.writableDatabase();
            if (needsRefresh()) {
                FilmDao.deleteByCategory(db, categoryId);
            }

            Collection<Film> result = response.getFilms();
            // An empty film list throws before any insert or timestamp change, though the deletion
            // above has already run by then.
            if (CollectionUtils.isEmpty(result)) {
                throw new NullPointerException("film list is empty");
            }

            // Films are numbered from startIndex in response order, matching the positions
            // getFromCache reads.
            int index = startIndex;
            for (Film film : result) {
                FilmDao.insert(db, index++, categoryId, film);
            }

            // Saving the server's category time makes needsRefresh false until the server reports
            // a newer value.
            PreferenceHelper.setCategoryLastModified(String.valueOf(categoryId), getCategoryLastModified());
            // The total count saved here is what lets getFromCache accept a short last page.
            PreferenceHelper.setFilmTotalCount(categoryId, response.getTotalCount());
            return result;
        }

        /**
         * True when the saved time, 0 if none, is older than the server's: saved 0 and server 1700
         * gives true; if the category is missing from the list the server time is 0, so it is
         * false.
         */
        private boolean needsRefresh() {
            long dataTimestamp = PreferenceHelper.getCategoryLastModified(String.valueOf(categoryId), 0);
            long categoryTimestamp = getCategoryLastModified();
            return dataTimestamp < categoryTimestamp;
        }

        /**
         * Linear search of the film categories by id; returns 0 when the list is null, empty or
         * has no entry for this category.
         */
        private long getCategoryLastModified() {
            Collection<FilmCategory> categoryList = categories.getFilmCategories();
            int size = CollectionUtils.isEmpty(categoryList) ? 0 : categoryList.size();
            if (size > 0) {
                for (FilmCategory category : categoryList) {
                    if (category.getCategoryId() == categoryId) {
                        return category.getLastModified();
                    }
                }
            }
            return 0;
        }
    }

    /**
     * Keeps the beauty category list in SQLite, and the category last-modified value in a
     * CacheConfig backed by the ListBeautyCategory shared preferences under LAST_MODIFIED with the
     * default expiry.
     */
    static final class CategoryHandler extends CacheStrategies.CacheHandler<CategoryResponse, CategoryResponse>
    {
        private final CategoryListResponse statusResponse;
        /**
         * Static, so every CategoryHandler reads and writes the same stored timestamp and expiry.
         */
        private static final CacheConfig CACHE_CONFIG = new CacheConfig.CacheConfigBuilder(
                new SharedPrefsWrapper("ListBeautyCategory"), "LAST_MODIFIED")
                .useDefaultExpiry().build();

        CategoryHandler(CategoryListResponse statusResponse)
        {
            this.statusResponse = Checks.checkNotNull(statusResponse);
        }

        @Override
        public FetchPolicy getFetchPolicy()
        {
            // Fetches when the stored config has expired or the status response reports a newer
            // category time.
            return new FetchPolicy.Builder().fetchNetwork(isExpired(statusResponse)).build();
        }

        @Override
        public ListenableFuture<CategoryResponse> getFromCache()
        {
            // An empty category table counts as a miss, so the first run always falls through to
            // the network.
            Collection<CategoryItem> itemList = CategoryDao.queryAll(YmkDatabase.readableDatabase());
            if (CollectionUtils.isEmpty(itemList)) {
                return Futures.immediateFailedFuture(new CacheMissingException());
            }

            // The response is rebuilt from the rows, with the total size set to the number of rows
            // found.
            CategoryResponse response = new CategoryResponse();
            response.setItems(itemList);
            response.setTotalSize(itemList.size());
            return Futures.immediateFuture(response);
        }

        @Override
        public CategoryResponse updateCache(CategoryResponse response)
        {
            // Old rows are deleted only when the new list has items; an empty response leaves the
            // table as it was, but the timestamp below is still saved.
            Collection<CategoryItem> itemList = response.getItems();
            if (!itemList.isEmpty()) {
                CategoryDao.deleteAll(YmkDatabase.writableDatabase());
            }

            // Categories are inserted with 1-based positions in response order.
            int index = 1;
            for (CategoryItem item : itemList) {
                CategoryDao.insert(YmkDatabase.writableDatabase(), index++, item);
            }

            // Stores the status response's category time, not a value from the category response,
            // so the next isExpired compares against what the status said when this fetch was
            // made.
            CACHE_CONFIG.setValue(String.valueOf(statusResponse.getCategoryLastModified()));
            return response;
        }

        /**
         * True when the config's expiry has passed or the stored time is older than the server's:
         * stored 100 and server 120 give true, stored 120 and server 120 give false.
         */
        private static boolean isExpired(CategoryListResponse statusResponse)
        {
            if (CACHE_CONFIG.isExpired()) {
                return true;
            }

            long dataTimestamp = NumberUtils.parseLong(CACHE_CONFIG.getValue());
            return dataTimestamp < statusResponse.getCategoryLastModified();
        }
    }

    /**
     * Turns the launcher feed into an ordered list of card ids and keeps the raw feed through a
     * LauncherFeedHelper; with no usable entries, cached or fetched, the six default cards are
     * returned instead.
     */
    public static final class LauncherFeedHandler extends CacheStrategies.CacheHandler<List<String>, GetLauncherFeedResponse>
    {
        private final CacheProviders.LauncherFeedHelper helper = new CacheProviders.LauncherFeedHelper();

        /**
         * Fallback card order used when the feed is missing or has no entries.
         */
        private final String[] defaultCards = { "card_horoscope", "card_live_brand_schedule",
                "card_live_schedule",
                "card_target", "card_feature_room",
                "card_trending" };

        @Override
        public FetchPolicy getFetchPolicy()
        {
            // Uses the helper cache's persistent fetch policy rather than the plain one.
            return helper.getCache().getPersistentFetchPolicy();
        }

        @Override
        public ListenableFuture<List<String>> getFromCache()
        {
            // The helper result is cast to the feed type; null is allowed and yields the defaults,
            // so this read never fails.
            GetLauncherFeedResponse response = (GetLauncherFeedResponse) helper.fromCache();
            return Futures.immediateFuture(resolveCards(response));
        }

        @Override
        public List<String> updateCache(GetLauncherFeedResponse response)
        {
            // The raw feed is stored before the cards are resolved, so a later cache read resolves
            // the same cards.
            helper.fromNetwork(response);
            return resolveCards(response);
        }

        /**
         * A null feed or an empty result list gives the defaults; Arrays.asList returns a
         * fixed-size list backed by the array, so callers cannot add or remove cards from it.
         */
        private List<String> resolveCards(GetLauncherFeedResponse response)
        {
            List<String> defaultList = Arrays.asList(defaultCards);
            if (response == null || CollectionUtils.isEmpty(response.getResultList())) {
                return defaultList;
            }
            return mapCardIds(response.getResultList());
        }

        /**
         * Maps server card ids to local ones in feed order, skipping null items and unknown ids
         * and keeping duplicates; action_card expands to two cards. E.g. trending, action_card,
         * unknown gives card_trending, card_target, card_feature_room. If every id is unknown the
         * result is empty, not the defaults.
         */
        private static List<String> mapCardIds(Iterable<GetLauncherFeedResponse.ResultListItem> launchList)
        {
            List<String> cardList = new ArrayList<>();
            if (launchList != null) {
                for (GetLauncherFeedResponse.ResultListItem item : launchList) {
                    if (item != null && item.cardId != null) {
                        switch (item.cardId) {
                            case "daily_horoscope":
                                cardList.add("card_horoscope");
                                break;
                            case "training":
                                cardList.add("card_live_brand_schedule");
                                break;
                            case "live_banner_1":
                                cardList.add("card_live_schedule");
                                break;
                            case "trending":
                                cardList.add("card_trending");
                                break;
                            case "action_card":
                                cardList.add("card_target");
                                cardList.add("card_feature_room");
                                break;
                        }
                    }
                }
            }

            // ===== Force Enable Live and put it behind the card of "card_live_brand_schedule"
            Log.debug("LaunchCard original:" + cardList);
            if (BcPreferences.get().getBoolean("pref_force_enable", false)) {
                if (!cardList.contains("card_live_schedule")) {
                    // With pref_force_enable set and no live card, the live card goes right after
                    // the brand schedule card: horoscope, live_brand_schedule, trending becomes
                    // horoscope, live_brand_schedule, live_schedule, trending; without a brand
                    // card it is appended last.
                    int posBrandLive = cardList.indexOf("card_live_brand_schedule");
                    if (posBrandLive != -1) {
                        cardList.add(posBrandLive + 1, "card_live_schedule");
                        Log.debug("LaunchCard No Live Card, insert After card_live_schedule, Pos:" + (posBrandLive + 1));
                    } else {
                        cardList.add("card_live_schedule");
                        Log.debug("LaunchCard No Live Card, Add card at last Pos.");
                    }
                }
                Log.debug("LaunchCard (Force Live):" + cardList);
            }

            return cardList;
        }
    }

    /**
     * ModifiedDateHandler over the CUSTOMER_STATUS slot of ModifiedDateCacheUtils; its converter
     * refuses to store a response with no customers.
     */
    static final class CustomerStatusHandler extends DataHandlers.ModifiedDateHandler<CustomerResponseParser>
    {
        CustomerStatusHandler(long timestamp)
        {
            super(timestamp, ModifiedDateCacheUtils.CUSTOMER_STATUS, new JsonConverter<CustomerResponseParser>() {
                @Override
                public JSONObject toJson(CustomerResponseParser response)
                {
                    // The exception thrown here is caught by ModifiedDateHandler.updateCache, so
                    // neither the cache nor the date is updated, yet the response is still
                    // returned to the caller.
                    if (CollectionUtils.isEmpty(response.getCustomers())) {
                        throw new IllegalArgumentException("No customer");
                    }
                    return Checks.checkNotNull(response.getJson());
                }

                @Override
                public CustomerResponseParser fromJson(JSONObject cache)
                {
                    return parse(cache);
                }


                // Rebuilds the response from the cached JSON's string form; constructor errors are
                // rethrown unchecked and become a failed cache read.
                protected CustomerResponseParser parse(JSONObject data)
                {
                    try {
                        return new CustomerResponseParser(data.toString());
                    } catch (Throwable e) {
                        throw ThrowableUtils.propagate(e);
                    }
                }
            });
        }
    }

    /**
     * ModifiedDateHandler over the LUXURY_STATUS slot; a response without customer ids is not
     * stored.
     */
    static final class LuxuryStatusHandler extends DataHandlers.ModifiedDateHandler<LuxuryStatusResponse>
    {
        LuxuryStatusHandler(long timestamp)
        {
            super(timestamp, ModifiedDateCacheUtils.LUXURY_STATUS, new JsonConverter<LuxuryStatusResponse>() {
                @Override
                public JSONObject toJson(LuxuryStatusResponse response)
                {
                    // Rejecting an empty response keeps the older snapshot and date, so the next
                    // call with the same timestamp fetches again.
                    if (CollectionUtils.isEmpty(response.getCustomerIds())) {
                        throw new IllegalArgumentException("No customer id");
                    }
                    return Checks.checkNotNull(response.getJson());
                }

                @Override
                public LuxuryStatusResponse fromJson(JSONObject cache)
                {
                    return parse(cache);
                }


                // Parses through the JSON's string form, as the customer status converter does.
                protected LuxuryStatusResponse parse(JSONObject data)
                {
                    try {
                        return new LuxuryStatusResponse(data.toString());
                    } catch (Throwable e) {
                        throw ThrowableUtils.propagate(e);
                    }
                }
            });
        }
    }

    /**
     * Stores one JSON snapshot together with the modified date it was fetched for; the network is
     * asked only when the caller's timestamp is newer than the saved date.
     */
    static class ModifiedDateHandler<Response> extends CacheStrategies.CacheHandler<Response, Response>
    {
        private final long timestamp;
        private final ModifiedDateCacheUtils cacheUtils;
        private final JsonConverter<Response> converter;

        ModifiedDateHandler(long timestamp, ModifiedDateCacheUtils cacheUtils, JsonConverter<Response> converter)
        {
            this.timestamp = timestamp;
            this.cacheUtils = Checks.checkNotNull(cacheUtils);
            this.converter = Checks.checkNotNull(converter);
        }

        @Override
        public FetchPolicy getFetchPolicy()
        {
            // Saved date 100 with timestamp 150 fetches; an equal or older timestamp uses the
            // cache.
            return new FetchPolicy.Builder().fetchNetwork(timestamp > cacheUtils.getModifiedDate()).build();
        }

        @Override
        public ListenableFuture<Response> getFromCache()
        {
            try {
                // A null snapshot fails here and, like a converter error, becomes a failed future
                // instead of an exception.
                JSONObject cache = Checks.checkNotNull(cacheUtils.getCache());
                Response networkResponse = converter.fromJson(cache);
                return Futures.immediateFuture(networkResponse);
            } catch (Throwable e) {
                return Futures.immediateFailedFuture(e);
            }
        }

        @Override
        public Response updateCache(Response networkResponse)
        {
            // A null response throws here, outside the try, so it reaches the caller.
            Checks.checkNotNull(networkResponse);
            // Any failure is swallowed; because the date is written last, a failed conversion or
            // store leaves the old date, and the next call with the same timestamp fetches again.
            try {
                JSONObject cache = converter.toJson(networkResponse);
                cacheUtils.setCache(cache);
                cacheUtils.setModifiedDate(timestamp);
            } catch (Throwable ignore) {
            }
            return networkResponse;
        }
    }

    /**
     * Converts between a response and the JSON snapshot ModifiedDateHandler stores; toJson may
     * throw to keep a response from being cached.
     */
    private interface JsonConverter<Response>
    {
        JSONObject toJson(Response response);

        Response fromJson(JSONObject cache);
    }

    /**
     * Per-key cache through a CustomerInfoCacheAccessor; fetches when the key has no entry or the
     * cache's own policy asks for the network.
     */
    static final class SkuSeriesHandler extends ItemHelperHandler<SkuSeriesResponse, SkuSeriesResponse>
    {
        private final String key;

        SkuSeriesHandler(String key)
        {
            super(new CacheProviders.CustomerInfoCacheAccessor(key));
            this.key = key;
        }

        @Override
        public FetchPolicy getFetchPolicy()
        {
            return new FetchPolicy.Builder().fetchNetwork(isStale()).build();
        }

        /**
         * Either a missing entry for the key or an expiry reported by the cache's policy makes the
         * data stale.
         */
        public boolean isStale()
        {
            return helper.getCache().get(key) == null || helper.getCache().getFetchPolicy().fetchNetwork;
        }
    }

    /**
     * Profile feed cached through a new ProfileHelper per handler, with the persistent fetch
     * policy from ResponseHelperHandler.
     */
    static final class ProfileHandler extends ResponseHelperHandler<FeedResponse, FeedResponse>
    {
        ProfileHandler()
        {
            super(new CacheProviders.ProfileHelper());
        }
    }


    /**
     * The helper is built for the given previousId, so each previous id gets its own helper and
     * cache access.
     */
    static class PayloadListHandler extends HelperBackedHandler<PayloadListResponse, PayloadListResponse>
    {
        PayloadListHandler(String previousId)
        {
            super(new CacheProviders.MakeupCollectionHelper(previousId));
        }
    }

    /**
     * Plain CacheHelperHandler over the shared skuSetIDListHelper.
     */
    static class SkuSetIdListHandler extends CacheHelperHandler<ResultListResponse, ResultListResponse>
    {
        SkuSetIdListHandler()
        {
            super(CacheProviders.JSONCacheProviders.INSTANCE.skuSetIDListHelper);
        }
    }

    /**
     * Plain CacheHelperHandler over the shared topNMakeupCollectionHelper.
     */
    static class TopNMakeupCollectionHandler extends CacheHelperHandler<CollectionListResponse, CollectionListResponse>
    {
        TopNMakeupCollectionHandler()
        {
            super(CacheProviders.JSONCacheProviders.INSTANCE.topNMakeupCollectionHelper);
        }
    }

    /**
     * Per-key makeup item list cache through a MakeupItemListCacheAccessor.
     */
    static class MakeupItemListHandler extends ItemHelperHandler<MakeupItemListResponse, MakeupItemListResponse>
    {
        MakeupItemListHandler(String key)
        {
            super(new CacheProviders.MakeupItemListCacheAccessor(key));
        }

        @Override
        public FetchPolicy getFetchPolicy()
        {
            // Rebuilds a policy that carries only the fetchNetwork flag taken from the cache's own
            // policy.
            return new FetchPolicy.Builder().fetchNetwork(helper.getCache().getFetchPolicy().fetchNetwork).build();
        }

        @Override
        public String toString()
        {
            // Names the handler and its key in log output.
            return "[GetMakeupItemListDataHandler, key:" + helper.key + "]";
        }
    }

    /**
     * Looks up makeup item metadata by GUID in SQLite. fetchNetwork is always false here; the
     * stored rows are dropped whenever the saved template language differs from the current
     * locale.
     */
    public static class MakeupItemMetadataHandler extends CacheStrategies.CacheHandler<List<MakeupItemMetadata>, MakeupItemListResponse>
    {
        private final Collection<String> itemIds;

        public MakeupItemMetadataHandler(Collection<String> itemIds)
        {
            // Required non-null; its size sets how many rows a hit must return.
            this.itemIds = Checks.checkNotNull(itemIds);
        }

        @Override
        public FetchPolicy getFetchPolicy()
        {
            return new FetchPolicy.Builder().fetchNetwork(false).build();
        }

        @Override
        public ListenableFuture<List<MakeupItemMetadata>> getFromCache()
        {
            // A locale change wipes the whole metadata table, and the lookup continues on the
            // empty table, so any non-empty id list then misses.
            String language = PreferenceHelper.getString("MAKEUP_TEMPLATE_LANGUAGE", "");
            if (!language.equals(Value.getLocale())) {
                MakeupItemMetadataDao.deleteAll(YmkDatabase.writableDatabase());
            }

            List<MakeupItemMetadata> makeupItemMetadataList = new ArrayList<>();
            for (String itemId : itemIds) {
                MakeupItemMetadata itemMetadata = MakeupItemMetadataDao.queryByGuid(YmkDatabase.readableDatabase(), itemId);
                if (itemMetadata != null) {
                    makeupItemMetadataList.add(itemMetadata);
                }
            }

            // Every id must have a row; an empty id list matches 0 == 0 and succeeds with an empty
            // list.
            if (makeupItemMetadataList.size() == itemIds.size()) {
                return Futures.immediateFuture(makeupItemMetadataList);
            } else {
                return Futures.immediateFailedFuture(new CacheMissingException());
            }
        }

        @Override
        public List<MakeupItemMetadata> updateCache(MakeupItemListResponse getMakeupItemListResponse)
        {
            // A null or empty response throws instead of returning, so nothing is stored and the
            // language is left unchanged.
            if (getMakeupItemListResponse == null) {
                throw new RuntimeException("getMakeupItemListResponse is null");
            }

            List<MakeupItemMetadata> makeupItemMetadataList = getMakeupItemListResponse.getMetadataList();
            if (CollectionUtils.isEmpty(makeupItemMetadataList)) {
                throw new RuntimeException("Makeup item metadata list is empty");
            }

            for (MakeupItemMetadata makeupItemMetadata : makeupItemMetadataList) {
                // Only entries with status 0 are inserted, yet the full list is returned, so an
                // item with another status misses on the next cache read.
                if (makeupItemMetadata != null && makeupItemMetadata.getStatus() == 0) {
                    MakeupItemMetadataDao.insert(YmkDatabase.writableDatabase(), makeupItemMetadata.getId(), makeupItemMetadata);
                }
            }

            // The language is saved after the inserts; the next getFromCache keeps the rows only
            // while the locale still matches it.
            PreferenceHelper.putString("MAKEUP_TEMPLATE_LANGUAGE", Value.getLocale());
            return makeupItemMetadataList;
        }

        @Override
        public String toString()
        {
            return "[GetMKItemMetadataHandler, key:" + itemIds + "]";
        }
    }

    /**
     * Caches result pages in the cache database under a key derived from the id collection; an
     * entry counts as stale unless it was written on the same calendar day.
     */
    public static final class ResultPagesHandler extends CacheStrategies.CacheHandler<GetResultPagesResponse, GetResultPagesResponse>
    {
        private final Collection<String> ids;

        ResultPagesHandler(Collection<String> ids)
        {
            this.ids = ids;
        }

        @Override
        public FetchPolicy getFetchPolicy() {
            return new FetchPolicy.Builder().fetchNetwork(isStale()).build();
        }

        @Override
        public ListenableFuture<GetResultPagesResponse> getFromCache()
        {
            // The same key derivation as isStale, so both look at the same entry.
            String key = GetResultPagesResponse.getCacheKey(ids);
            Cache result = com.cyberlink.beautycircle.model.database.CacheDatabase.getInstance().get(key);
            // A missing entry or bad data throws while building the response, and the catch
            // reports it as CacheMissingException.
            try {
                return Futures.immediateFuture(new GetResultPagesResponse(result.data));
            } catch (Throwable e) {
                return Futures.immediateFailedFuture(new CacheMissingException());
            }
        }


        @Override
        public GetResultPagesResponse updateCache(GetResultPagesResponse response) {
            if (response != null) {
                // The ids are set on the response before toCache, so the stored entry carries this
                // handler's ids.
                response.setIds(ids);
                Cache cache = response.toCache();
                com.cyberlink.beautycircle.model.database.CacheDatabase.getInstance().put(cache);
            }
            return response;
        }

        /**
         * Stale when there is no entry or its last-modified time falls on another local calendar
         * day: saved at 23:50 and read at 00:10 the next day is stale, and 31 December against 1
         * January differs in the year.
         */
        private boolean isStale() {
            String key = GetResultPagesResponse.getCacheKey(ids);
            Cache cache = com.cyberlink.beautycircle.model.database.CacheDatabase.getInstance().get(key);
            if (cache == null) {
                return true;
            } else {
                Calendar now = Calendar.getInstance();
                Calendar lastModified = Calendar.getInstance();
                lastModified.setTimeInMillis(cache.lastModified.getTime());
                return !(lastModified.get(Calendar.YEAR) == now.get(Calendar.YEAR) && lastModified.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR));
            }
        }
    }

    /**
     * Looks up metadata for each tree node id inside one read transaction and keeps the rows found
     * in metadataById, which lasts for the handler's lifetime.
     */
    public static class MakeupItemMetadataListHandler extends CacheStrategies.CacheHandler<List<MakeupItemMetadata>, MakeupItemListResponse>
    {
        private final List<MakeupItemTreeManager.DisplayTreeNode> treeNodes;
        private final List<Long> ids;
        private final Map<Long, MakeupItemMetadata> metadataById;

        MakeupItemMetadataListHandler(List<MakeupItemTreeManager.DisplayTreeNode> treeNodes)
        {
            this.treeNodes = treeNodes;
            // The id list is built once at construction; idOf fails on a null node, so a list with
            // a null node cannot be used to build the handler.
            ids = new ArrayList<>(Collections2.transform(this.treeNodes, MakeupItemMetadataListHandler::idOf));
            metadataById = new HashMap<>();
        }

        private static Long idOf(MakeupItemTreeManager.DisplayTreeNode node)
        {
            return Checks.checkNotNull(node).id;
        }

        @Override
        public FetchPolicy getFetchPolicy()
        {
            return new FetchPolicy.Builder().fetchNetwork(false).build();
        }

        @Override
        public ListenableFuture<List<MakeupItemMetadata>> getFromCache()
        {
            // On a locale change the table is wiped and the read fails at once, without querying.
            String language = PreferenceHelper.getString("MAKEUP_TEMPLATE_LANGUAGE", "");
            if (!language.equals(Value.getLocale())) {
                MakeupItemMetadataDao.deleteAll(YmkDatabase.writableDatabase());
                return Futures.immediateFailedFuture(new RuntimeException("language changed"));
            }

            // All lookups run in one transaction, tagged GET_MAKEUP_ITEM for transaction tracking.
            DbUtility.runInTransactionVoid(YmkDatabase.readableDatabase(), this::loadMetadata, YMKDbTransaction.Source.GET_MAKEUP_ITEM);
            // metadataById is never cleared here, so it can hold rows from earlier calls; two
            // nodes with the same id give 1 map entry against 2 nodes, which always reads as a
            // miss.
            if (metadataById.size() == treeNodes.size()) {
                List<MakeupItemMetadata> result = getCachedMetadata();
                Log.debug(getClass().getName(), " getFromCache:" + result);
                return Futures.immediateFuture(result);
            } else {
                return Futures.immediateFailedFuture(new CacheMissingException());
            }
        }

        /**
         * Adds a row for each node that has one; nodes without a row are left out, which makes the
         * size check fail.
         */
        private void loadMetadata() {
            for (int i=0; i < treeNodes.size(); i++) {
                MakeupItemTreeManager.DisplayTreeNode node = treeNodes.get(i);
                MakeupItemMetadata itemMetadata = MakeupItemMetadataDao.queryById(YmkDatabase.readableDatabase(), node.id);
                if (itemMetadata != null) {
                    metadataById.put(node.id, itemMetadata);
                }
            }
        }

        @Override
        public List<MakeupItemMetadata> updateCache(MakeupItemListResponse getMakeupItemListResponse)
        {
            if (getMakeupItemListResponse == null) {
                throw new RuntimeException("getMakeupItemListResponse is null");
            }

            List<MakeupItemMetadata> makeupItemMetadataList = getMakeupItemListResponse.getMetadataList();
            if (CollectionUtils.isEmpty(makeupItemMetadataList)) {
                throw new RuntimeException("Makeup item metadata list is empty");
            }

            // All entries that aren't null are written in one write transaction, with no status
            // filter, unlike MakeupItemMetadataHandler.
            DbUtility.runInTransactionVoid(YmkDatabase.writableDatabase(), () -> saveMetadata(makeupItemMetadataList), YMKDbTransaction.Source.UPDATE_MAKEUP_ITEM);
            PreferenceHelper.putString("MAKEUP_TEMPLATE_LANGUAGE", Value.getLocale());
            return makeupItemMetadataList;
        }

        private static void saveMetadata(List<MakeupItemMetadata> makeupItemMetadataList)
        {
            for (MakeupItemMetadata makeupItemMetadata : makeupItemMetadataList) {
                if (makeupItemMetadata != null) {
                    MakeupItemMetadataDao.insert(YmkDatabase.writableDatabase(), makeupItemMetadata.getId(), makeupItemMetadata);
                }
            }
        }

        /**
         * Returns the rows in tree node order, skipping nodes not present in the map.
         */
        private List<MakeupItemMetadata> getCachedMetadata()
        {
            List<MakeupItemMetadata> result = new ArrayList<>();
            for (int i=0; i<treeNodes.size(); i++) {
                long nodeId = treeNodes.get(i).id;
                if (metadataById.containsKey(nodeId)) {
                    result.add(metadataById.get(nodeId));
                }
            }
            return result;
        }

        @Override
        public String toString()
        {
            // Logs the node id list built at construction.
            return "[GetMKItemMetadataHandler, key:" + ids + "]";
        }
    }

    /**
     * Category metadata for a list of tree nodes, read from SQLite into an in-memory map; that map
     * also drives the refresh check and the choice between update and insert.
     */
    public static class MakeupCategoryMetadataHandler extends CacheStrategies.CacheHandler<List<MakeupCategory>, CategoryListResponse>
    {
        private final Map<Long, MakeupCategory> cache;
        private final List<MakeupItemTreeManager.CategoryTreeNode> treeNodes;
        private final List<Long> ids;

        MakeupCategoryMetadataHandler(List<MakeupItemTreeManager.CategoryTreeNode> treeNodes)
        {
            // Starts empty and is filled only by getFromCache, so needsRefresh and updateCache see
            // only the categories an earlier read found.
            cache = new HashMap<>();
            this.treeNodes = treeNodes;
            ids = new ArrayList<>(Collections2.transform(treeNodes, MakeupCategoryMetadataHandler::idOf));
        }

        private static Long idOf(MakeupItemTreeManager.CategoryTreeNode node)
        {
            return Checks.checkNotNull(node).id;
        }

        @Override
        public FetchPolicy getFetchPolicy()
        {
            // Before any read the map is empty, so any non-empty node list gives true.
            return new FetchPolicy.Builder().fetchNetwork(needsRefresh()).build();
        }

        @Override
        public ListenableFuture<List<MakeupCategory>> getFromCache()
        {
            // A locale change wipes both the table and the in-memory map, then fails at once.
            String language = PreferenceHelper.getString("MAKEUP_CATEGORY_LANGUAGE", "");
            if (!language.equals(Value.getLocale())) {
                MakeupCategoryDao.deleteAll(YmkDatabase.writableDatabase());
                cache.clear();
                return Futures.immediateFailedFuture(new RuntimeException("language changed"));
            }

            // Adds each category found to the map; rows from earlier calls stay in the map.
            for (int i=0, size=treeNodes.size(); i<size; i++) {
                MakeupItemTreeManager.CategoryTreeNode node = treeNodes.get(i);
                MakeupCategory category = MakeupCategoryDao.query(YmkDatabase.readableDatabase(), node.id);
                if (category != null) {
                    cache.put(node.id, category);
                }
            }

            // All nodes must be present; otherwise the read is a miss.
            if (cache.size() == treeNodes.size()) {
                List<MakeupCategory> list = getCachedList();
                Log.debug(getClass().getName(), " getFromCache:" + list);
                return Futures.immediateFuture(list);
            } else {
                return Futures.immediateFailedFuture(new CacheMissingException());
            }
        }

        /**
         * Orders the result by the node id list built at construction.
         */
        private List<MakeupCategory> getCachedList() {
            List<MakeupCategory> list = new ArrayList<>();
            for (Long id : ids) {
                if (cache.containsKey(id)) {
                    list.add(cache.get(id));
                }
            }
            return list;
        }

        @Override
        public List<MakeupCategory> updateCache(CategoryListResponse response)
        {
            // A null response or an empty category list throws, so nothing is written and the
            // language is left unchanged.
            if (response == null || CollectionUtils.isEmpty(response.getCategories())) {
                throw new NullPointerException("getCategoryResponse is null");
            }

            List<MakeupCategory> makeupCategoryList = response.getCategories();
            if (CollectionUtils.isEmpty(makeupCategoryList)) {
                throw new RuntimeException("category metadata response is empty");
            }

            for (int i = 0; i < makeupCategoryList.size(); i++) {
                MakeupCategory category = makeupCategoryList.get(i);
                if (category != null) {
                    // A category already in the map is updated, with its updated flag set when the
                    // last-modified value changed (100 stored and 120 fetched gives true); one not
                    // in the map is inserted.
                    MakeupCategory oldCategory = cache.get(category.getId());
                    if (oldCategory != null) {
                        category.setUpdated(oldCategory.getLastModified() != category.getLastModified());
                        MakeupCategoryDao.update(YmkDatabase.writableDatabase(), category);
                    } else {
                        MakeupCategoryDao.insert(YmkDatabase.writableDatabase(), category.getId(), category);
                    }
                }
            }

            // Saving the locale lets the next getFromCache keep the rows.
            PreferenceHelper.putString("MAKEUP_CATEGORY_LANGUAGE", Value.getLocale());
            return makeupCategoryList;
        }

        /**
         * Up to date only when a cached row exists and its last-modified value equals the tree
         * node's.
         */
        private static boolean isUpToDate(MakeupCategory cached, MakeupItemTreeManager.CategoryTreeNode node) {
            return cached != null && cached.getLastModified() == node.lastModified;
        }

        /**
         * True as soon as one node has no cached category or a last-modified value different from
         * its tree node's.
         */
        private boolean needsRefresh() {
            for (MakeupItemTreeManager.CategoryTreeNode node : treeNodes) {
                if (!cache.containsKey(node.id) || !isUpToDate(cache.get(node.id), node)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public String toString()
        {
            // Logs the category ids built at construction.
            return "[GetMKCategoryMetadataHandler, key:" + ids + "]";
        }
    }

    /**
     * Per-key notice cache through a NoticeCacheAccessor; freshness compares the notice time in
     * the cached status response with the one saved in preferences.
     */
    public static class NoticeDataHandler extends ItemHelperHandler<NoticeListResponse, NoticeListResponse>
    {
        NoticeDataHandler(String key)
        {
            super(new CacheProviders.NoticeCacheAccessor(key));
        }

        /**
         * Has side effects: when the server time is newer it saves that time, so a second call
         * returns false. Local 0 and server 50 saves 50 and returns true without invalidating,
         * since nothing was stored yet; local 40 and server 50 also invalidates the cache.
         */
        private boolean isStale()
        {
            CategoryListResponse statusResponse = (CategoryListResponse) CacheProviders.JSONCacheProviders.INSTANCE.statusHelper.fromCache();
            CategoryListResponse.Timestamp timestamp = statusResponse == null ? null : statusResponse.getNoticeStatus();
            long serverTimestamp = timestamp == null ? 0 : timestamp.getLastModified();
            long localTimestamp = PreferenceHelper.getNoticeTimestamp(0L);
            if (localTimestamp < serverTimestamp) {
                if (localTimestamp != 0) {
                    helper.getCache().invalidate();
                }
                PreferenceHelper.setNoticeTimestamp(serverTimestamp);
                return true;
            }

            return false;
        }

        @Override
        public NoticeListResponse updateCache(NoticeListResponse response)
        {
            // Called only for its side effects; the result is ignored, and after getFetchPolicy
            // has already run it usually returns false.
            isStale();

            response = super.updateCache(response);
            // The latest notice is saved from the stored response that super.updateCache returns.
            PreferenceHelper.setLatestNotice(response.getLatest());
            return response;
        }

        @Override
        public FetchPolicy getFetchPolicy()
        {
            // Short-circuits: when isStale is true the cache's own policy is not consulted.
            return new FetchPolicy.Builder().fetchNetwork(isStale() || helper.getCache().getFetchPolicy().fetchNetwork).build();
        }

        @Override
        public String toString()
        {
            return "[GetNoticeDataHandler, key:" + helper.key + "]";
        }
    }

    public static class DownloadItemDataHandler extends ItemHelperHandler<DownloadResponse, DownloadResponse>
    {
        /**
         * Per-key download item cache; the fetch policy is the accessor cache's own.
         */
        DownloadItemDataHandler(String key)
        {
            super(new CacheProviders.DownloadItemCacheAccessor(key));
        }

        @Override
        public String toString()
        {
            // Names the handler and key in logs.
            return "[GetDownloadItemDataHandler, key:" + helper.key + "]";
        }
    }

    /**
     * Makeup item tree for one display type, cached through a MakeupItemTreeHelper; it refetches
     * when the tree manager reports the tree out of date or the local template version is older.
     */
    public static class TreeDataHandler extends ResponseHelperHandler<GetTreeResponse, GetTreeResponse>
    {
        private final MakeupItemTreeManager.DisplayMakeupType displayType;

        TreeDataHandler(MakeupItemTreeManager.DisplayMakeupType displayType)
        {
            super(new CacheProviders.MakeupItemTreeHelper(displayType));
            this.displayType = displayType;
        }

        /**
         * Missing status parts are replaced by Long.MAX_VALUE, the largest possible server time;
         * the tree counts as outdated unless the tree manager reports it up to date for both times
         * and TEMPLATE_VERSION is not above the saved version, which defaults to 0.
         */
        private boolean isTreeOutdated()
        {
            CategoryListResponse statusResponse = (CategoryListResponse) CacheProviders.JSONCacheProviders.INSTANCE.statusHelper.fromCache();
            MKCategoryV2Status mkStatus = statusResponse == null ? null : statusResponse.getMakeupCategoryStatus();
            CategoryListResponse.TreeInfo serverTreeInfo = statusResponse == null ? null : statusResponse.getTreeInfo();

            MakeupItemTreeManager treeManager = MakeupItemTreeManager.INSTANCE;
            float localVersion = PreferenceHelper.getFloat("MAKEUP_TREE_VERSION", 0f);
            long serverTreeTimeStamp = serverTreeInfo == null ? Long.MAX_VALUE : serverTreeInfo.getLastModified();
            long serverCategoryTimeStamp = mkStatus == null ? Long.MAX_VALUE : mkStatus.getLastModified();
            return !(treeManager.isUpToDate(displayType, serverCategoryTimeStamp, serverTreeTimeStamp)
                    && TemplateUtils.TEMPLATE_VERSION <= localVersion);
        }

        @Override
        public FetchPolicy getFetchPolicy()
        {
            // Either an outdated tree or the helper cache's persistent policy asks for the
            // network.
            return new FetchPolicy.Builder().fetchNetwork(isTreeOutdated() || helper.getCache().getPersistentFetchPolicy().fetchNetwork).build();
        }

        @Override
        public String toString()
        {
            // Names the display type in logs.
            return "[GetTreeDataHandler, key:" + displayType.name() + "]";
        }
    }

    /**
     * Stores the status response through the shared statusHelper and then updates the BeautyTip
     * and Extra badge state from it.
     */
    public static class StatusDataHandler extends ResponseHelperHandler<CategoryListResponse, CategoryListResponse>
    {
        StatusDataHandler()
        {
            super(CacheProviders.JSONCacheProviders.INSTANCE.statusHelper);
        }

        @Override
        public FetchPolicy getFetchPolicy()
        {
            // Keeps the persistent policy from ResponseHelperHandler.
            return super.getFetchPolicy();
        }

        @Override
        public CategoryListResponse updateCache(CategoryListResponse statusResponse)
        {
            // The response is stored first, so the badge updates below run only once storing has
            // succeeded.
            CategoryListResponse result = super.updateCache(statusResponse);
            NetworkManager manager = NetworkManager.getInstance();

            // Set BeautyTip Badge Status
            long activityTimestamp = statusResponse.getBeautyTipTimestamp();
            // Builds a map from film category id to that category's largest film id; a null
            // category collection leaves it empty.
            Map<Long, Long> categoryToFilmIdMap = new HashMap<>();
            Collection<FilmCategory> categoryCollection = statusResponse.getFilmCategories();

            if (categoryCollection != null) {
                for (FilmCategory filmCategory : categoryCollection) {
                    long filmMaxId = filmCategory.getMaxFilmId();
                    categoryToFilmIdMap.put(filmCategory.getCategoryId(), filmMaxId);
                }
            }

            // The BeautyTip badge gets the beauty tip timestamp, the badge key and the
            // per-category film ids together.
            manager.getNewBadgeState().updateBadge(NewBadgeState.BadgeDataType.BeautyTip, activityTimestamp, BeautyTipCategoryActivity.BADGE_KEY, categoryToFilmIdMap);

            // Set Extra Badge Status
            long extraTimestamp = statusResponse.getExtraTimestamp();
            // The Extra badge only takes a timestamp.
            manager.getNewBadgeState().updateTimestamp(NewBadgeState.BadgeDataType.Extra, extraTimestamp);
            touchStatusData(result);
            return result;
        }

        // Reads the tree and category timestamps; the values are not used.
        private void touchStatusData(CategoryListResponse response)
        {
            MKCategoryV2Status mkStatus = response == null ? null : response.getMakeupCategoryStatus();
            CategoryListResponse.TreeInfo treeInfo = response == null ? null : response.getTreeInfo();

            long treeTimeStamp = treeInfo == null ? 0 : treeInfo.getLastModified();
            long categoryTimeStamp = mkStatus == null ? 0 : mkStatus.getLastModified();
        }

        @Override
        public String toString()
        {
            return "[GetStatusDataHandler]";
        }
    }

    /**
     * Base for helpers keeping whole responses in preferences; its fetch decision is the helper
     * cache's persistent policy.
     */
    public abstract static class ResponseHelperHandler<Result extends BaseResponse, NetworkResponse extends BaseResponse> extends AbstractHelperHandler<Result, NetworkResponse, CacheProviders.JsonPreferenceAccessor<Result, NetworkResponse>>
    {
        /**
         * Typed copy of the helper, because the field in AbstractHelperHandler is private.
         */
        protected final CacheProviders.JsonPreferenceAccessor<Result, NetworkResponse> helper;

        ResponseHelperHandler(CacheProviders.JsonPreferenceAccessor<Result, NetworkResponse> helper)
        {
            super(helper);
            this.helper = helper;
        }

        @Override
        public FetchPolicy getFetchPolicy()
        {
            return helper.getCache().getPersistentFetchPolicy();
        }
    }

    /**
     * Base for per-item JSON caches; its fetch decision is the helper cache's plain policy, which
     * subclasses such as NoticeDataHandler combine with their own checks.
     */
    public abstract static class ItemHelperHandler<Result extends BaseResponse, NetworkResponse extends BaseResponse> extends AbstractHelperHandler<Result, NetworkResponse, CacheProviders.JsonCacheAccessor<Result, NetworkResponse>>
    {
        /**
         * Typed copy of the helper so subclasses can reach its cache and key.
         */
        protected final CacheProviders.JsonCacheAccessor<Result, NetworkResponse> helper;

        ItemHelperHandler(CacheProviders.JsonCacheAccessor<Result, NetworkResponse> helper)
        {
            super(helper);
            this.helper = helper;
        }

        @Override
        public FetchPolicy getFetchPolicy()
        {
            return helper.getCache().getFetchPolicy();
        }
    }

    /**
     * Base for the shared Gson preference helpers held by JSONCacheProviders; the fetch policy is
     * the helper cache's.
     */
    public abstract static class CacheHelperHandler<Result, NetworkResponse> extends AbstractHelperHandler<Result, NetworkResponse, CacheProviders.GsonPreferenceAccessor<Result, NetworkResponse>>
    {
        /**
         * Typed copy of the helper, for the same reason as in the other helper bases.
         */
        protected final CacheProviders.GsonPreferenceAccessor<Result, NetworkResponse> helper;

        protected CacheHelperHandler(CacheProviders.GsonPreferenceAccessor<Result, NetworkResponse> helper)
        {
            super(helper);
            this.helper = helper;
        }

        @Override
        public FetchPolicy getFetchPolicy()
        {
            return helper.getCache().getFetchPolicy();
        }
    }

    /**
     * Reads and fills a GsonCacheProvider; the network is asked once the provider's cache expired.
     */
    public static class ProviderHandler<Result, NetworkResponse> extends CacheStrategies.BaseCacheStrategy<Result, NetworkResponse>
    {
        /**
         * Required non-null; the expiry status, the cache read and the conversion all go through
         * it.
         */
        protected final CacheProviders.GsonCacheProvider<Result, NetworkResponse> provider;

        protected ProviderHandler(CacheProviders.GsonCacheProvider<Result, NetworkResponse> provider)
        {
            this.provider = Checks.checkNotNull(provider);
        }

        /**
         * Reports the provider cache's expiry status instead of building a FetchPolicy.
         */
        @Override
        public com.pf.common.network.cache.CacheStatus getCacheStatus()
        {
            return provider.getCache().getExpiryStatus();
        }

        /**
         * A null result is a miss, and any exception from the provider becomes a failed future
         * with that exception.
         */
        @Override
        public ListenableFuture<Result> getFromCache()
        {
            try {
                Result result = provider.fromCache();
                return result != null ? Futures.immediateFuture(result) : Futures.immediateFailedFuture(new CacheMissingException());
            } catch (Throwable e) {
                return Futures.immediateFailedFuture(e);
            }
        }

        /**
         * provider.onFetched turns the network response into the result.
         */
        @Override
        public Result convert(NetworkResponse response)
        {
            return provider.onFetched(response);
        }
    }

    /**
     * Base for handlers that keep a response's JSON under CacheKeys: getFromCache parses the
     * stored JSON through fromString, updateCache stores toJson's output and returns toResult, and
     * expiry is decided by the keys alone.
     */
    abstract static class AbstractJsonHandler<Result, NetworkResponse> extends CacheStrategies.CacheHandler<Result, NetworkResponse>
    {
        protected abstract Result toResult(NetworkResponse networkResponse);

        protected abstract Result fromString(String data);

        protected abstract JSONObject toJson(NetworkResponse networkResponse);

        /**
         * Required non-null; it holds the JSON, its expiry and the update mark.
         */
        private final CacheKeys cacheKeys;

        AbstractJsonHandler(CacheKeys cacheKeys)
        {
            this.cacheKeys = Checks.checkNotNull(cacheKeys);
        }

        /**
         * Final so that every subclass fetches exactly when the keys report expiry.
         */
        @Override
        public final FetchPolicy getFetchPolicy()
        {
            return new FetchPolicy.Builder().fetchNetwork(cacheKeys.isExpired()).build();
        }

        @Override
        public final ListenableFuture<Result> getFromCache()
        {
            try {
                // getJson is called twice; a null JSON gives a failed future with
                // NullPointerException rather than CacheMissingException.
                if (cacheKeys.getJson() != null) {
                    return Futures.immediateFuture(fromString(cacheKeys.getJson().toString()));
                } else {
                    return Futures.immediateFailedFuture(new NullPointerException());
                }
            } catch (Throwable e) {
                return Futures.immediateFailedFuture(e);
            }
        }

        @Override
        public final Result updateCache(NetworkResponse networkResponse)
        {
            // The JSON is stored, then the keys are marked updated, then the result is built; an
            // exception from toJson is not caught, so it reaches the caller and nothing is stored.
            JSONObject graphRoot = toJson(networkResponse);
            cacheKeys.setJson(graphRoot);
            cacheKeys.markUpdated();
            return toResult(networkResponse);
        }
    }

    /**
     * Shared read and write flow for the helper-based handlers: reads come from helper.fromCache
     * and updates from helper.fromNetwork, while each subclass chooses the fetch policy.
     */
    public static abstract class AbstractHelperHandler<Result, NetworkResponse, HELPER extends CacheProviders.CacheAccessor<Result, NetworkResponse>> extends CacheStrategies.CacheHandler<Result, NetworkResponse>
    {
        /**
         * Private, so each subclass keeps its own typed reference to the same helper.
         */
        private final HELPER helper;

        AbstractHelperHandler(HELPER helper)
        {
            this.helper = helper;
        }

        @Override
        public final ListenableFuture<Result> getFromCache()
        {
            try {
                // Three outcomes: a non-null result succeeds, an exception fails with that
                // exception, and null fails with CacheMissingException.
                Result result = helper.fromCache();
                if (result != null) {
                    Log.debug("DataHandlers", "[" + this.getClass().getName() + "]getFromCache:" + result);
                    return Futures.immediateFuture(result);
                }
            } catch (Throwable e) {
                return Futures.immediateFailedFuture(e);
            }

            return Futures.immediateFailedFuture(new CacheMissingException());
        }

        @Override
        public Result updateCache(NetworkResponse networkResponse)
        {
            Log.debug("DataHandlers", "[" + this.getClass().getName() + "]updateCache:" + networkResponse);
            // The helper both stores the response and converts it into the result.
            return helper.fromNetwork(networkResponse);
        }

    }

    /**
     * Always asks the network; the last response under the same key, kept in memory for the run,
     * answers when the network fails.
     */
    static class LastResponseHandler<T> extends CacheStrategies.CacheHandler<T, T>
    {
        /**
         * Process-wide and in memory only, so it empties when the process ends; ConcurrentHashMap
         * rejects null keys and values, hence the checks on the key and in updateCache.
         */
        private static final Map<Object, Object> LAST_RESPONSES = new java.util.concurrent.ConcurrentHashMap<>();

        private final Object key;

        LastResponseHandler(Object key)
        {
            // The key decides which handlers share a stored response; equal keys share one entry.
            this.key = Checks.checkNotNull(key);
        }

        @Override
        public FetchPolicy getFetchPolicy()
        {
            return new FetchPolicy.Builder().fetchNetwork(true).build();
        }

        @SuppressWarnings("unchecked")
        @Override
        public ListenableFuture<T> getFromCache()
        {
            // The cast is unchecked; a miss gives CacheMissingException.
            T cached = (T) LAST_RESPONSES.get(key);
            return cached != null ? Futures.immediateFuture(cached) : Futures.immediateFailedFuture(new CacheMissingException());
        }

        @Override
        public T updateCache(T response)
        {
            // A null response is returned but not stored, which leaves any earlier response in
            // place.
            if (response != null) {
                LAST_RESPONSES.put(key, response);
            }
            return response;
        }
    }

    static final class AccountSkuListHandler extends LastResponseHandler<ContestResponse>
    {
        AccountSkuListHandler(List<String> ids)
        {
            // The key is a list of the class and a copy of the ids, and lists compare by content:
            // ids a and b share an entry with any later a and b in the same order, and copying
            // keeps later changes to the caller's list from altering the key.
            super(java.util.Arrays.asList(AccountSkuListHandler.class, new ArrayList<>(ids)));
        }
    }

    static final class RacingModeHandler extends LastResponseHandler<RacingModeResponse>
    {
        RacingModeHandler()
        {
            // The class object is the key, so every RacingModeHandler shares one stored response.
            super(RacingModeHandler.class);
        }
    }

    static final class StoreResponseHandler extends LastResponseHandler<DeviceInfoResponse>
    {
        StoreResponseHandler()
        {
            // One shared entry for all StoreResponseHandler instances, keyed by the class.
            super(StoreResponseHandler.class);
        }
    }

    static final class SimpleProviderHandler extends LastResponseHandler<FeedResponse>
    {
        SimpleProviderHandler()
        {
            // One shared entry, keyed by the class.
            super(SimpleProviderHandler.class);
        }
    }

    static final class BrandPayloadHandler extends LastResponseHandler<BrandPayloadResponse>
    {
        BrandPayloadHandler()
        {
            // One shared entry for all BrandPayloadHandler instances.
            super(BrandPayloadHandler.class);
        }
    }

    static final class MakeupCatalogHandler extends LastResponseHandler<MakeupCatalogResponse>
    {
        MakeupCatalogHandler(CacheKeys cacheKeys)
        {
            // Keyed by the CacheKeys object itself, so it shares an entry with any
            // LastResponseHandler whose key is equal to it under CacheKeys.equals.
            super(cacheKeys);
        }
    }

    static final class LookListHandler extends LastResponseHandler<JsonResponse>
    {
        LookListHandler(CacheKeys cacheKeys)
        {
            // Keyed by the given CacheKeys, like MakeupCatalogHandler.
            super(cacheKeys);
        }
    }

    /** Keeps the template list's JSON under the cache keys; fetches again once they expire. */
    static final class TemplateListHandler extends DataHandlers.AbstractJsonHandler<TemplateListResponse, TemplateListResponse>
    {
        /**
         * The keys hold the stored JSON and decide expiry, as in the other AbstractJsonHandler
         * subclasses.
         */
        TemplateListHandler(CacheKeys cacheKeys)
        {
            super(cacheKeys);
        }

        @Override
        protected JSONObject toJson(TemplateListResponse response)
        {
            // The response's JSON is what gets stored.
            return response.getJson();
        }

        @Override
        protected TemplateListResponse toResult(TemplateListResponse response)
        {
            // Returned unchanged.
            return response;
        }

        @Override
        protected TemplateListResponse fromString(String data)
        {
            // Parses the stored text here directly; constructor errors are rethrown unchecked and
            // turned into a failed future by the base class.
            try {
                return new TemplateListResponse(data);
            } catch (Throwable e) {
                throw ThrowableUtils.propagate(e);
            }
        }
    }

    /**
     * Marks an ordinary cache miss, as distinct from other failures reported through failed
     * futures.
     */
    public static final class CacheMissingException extends RuntimeException {}
}

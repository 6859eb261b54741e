/*
 * Builds the app's server calls as small request objects, each a RequestObservable whose fetch
 * returns an RxJava Single. Most fetch methods pass a handler from DataHandlers or
 * SkuCacheStrategies, together with a network Single, to the inherited cache strategy, which
 * decides how the two combine. A few return the network Single directly or pin the ALWAYS_NETWORK
 * strategy. Network Singles come from executeRequest, which waits until subscription to apply the
 * inherited priority and options, then builds the task with the shared io scheduler. Tasks made
 * through newTask also carry a listener that logs replies that are empty, unparsable, or whose
 * status is not ok.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.gson.JsonParseException;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.category.Film;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.event.MakeupTemplate;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.makeup.MakeupItem;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.makeup.MakeupItemMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.sku.SkuListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests.DeviceActivationRequests;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests.AiRecommendRequest;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests.BannerRequests;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests.BrandPayloadRequest;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests.GetMakeupItemByGuids;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests.GetMakeupItemList;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests.GetSkuSetList;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests.MessageSendRequest;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests.ProductSearchQueryRequest;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests.ServerTimestampRequests;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests.SkuProductRequest;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests.SkuSetTypeRequest;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests.StoreRequest;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests.SubscriptionIdsRequest;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests.UploadFileRequest;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests.UploadForAiBaRequest;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests.UploadForAiRequest;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests.WarmUpRequest;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.BannerResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.BaseResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.BrandActivationResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.BrandPayloadResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.BrandResponseMapper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.BrandStoreSetting;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.ButtonPostIdResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.CategoryListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.CategoryResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.CollectionListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.ContestResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.CustomerResponseParser;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.DownloadResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.GetResultPagesResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.GetTreeResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.JsonResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.LuxuryStatusResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.MakeupCatalogResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.MakeupItemListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.NoticeListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.PayloadListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.ProductDetailResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.ProductSearchResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.AdUnitsResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.RacingModeResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.RecommendResponses;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.RecommendationList;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.ResultListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.FeedResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.SkuResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.SkuSeriesResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.SkuSetListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.DeviceInfoResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.TemplateListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.TimestampResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.VendorListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.skincare.BrandListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.skincare.BrandsResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.skincare.ProductListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.skincare.SkinCareListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuCacheStrategies;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuRequestTask;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.TemplateCatalog;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.CacheKeys;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.banner.BannerUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit;
import com.pf.common.checks.Checks;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.pf.common.annotation.ConsultationAnnotation;
import com.pf.common.gson.GsonHolder;
import com.pf.common.network.CachedRequest;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.network.RequestTask;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.CacheStrategies;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.EmptyChecker;
import com.pf.common.utility.Log;
import com.pf.common.utility.UrlBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Groups the logging listener, the task factory and the request types. Every nested class is
 * static, so each request can be built without an instance of this class.
 */
public final class NetworkRequests {
    /**
     * Shared by every builder made through newTask. It only forwards the url and raw body to
     * logFailure, which writes log lines and returns nothing.
     */
    private static final RequestTask.ResponseListener statusLogger = (url, response) -> logFailure(url, response);

    /**
     * One io pool for the whole file: executeRequest hands this same instance to
     * RequestTask.Builder.build for every request type here.
     */
    private static final io.reactivex.Scheduler scheduler = io.reactivex.schedulers.Schedulers.io();

    /**
     * Sorts a reply into one of three logged failures, or none, checking in order. An empty body
     * is logged and stops there. A body Gson cannot parse as StatusResponse is logged with its raw
     * text. Otherwise the body passes only when status equals ok, ignoring case. For example
     * {"status":"OK"} logs nothing, {"status":"error"} logs a wrong status, and a literal JSON
     * null, which Gson turns into a null object, is caught by the null test.
     */
    private static void logFailure(String url, String response) {
        // The empty check runs before Gson, so an empty body never reaches the parser; the message
        // names only the url because there is no text to show.
        if (EmptyChecker.isEmpty(response)) {
            Log.error("RequestTask", "URL:" + url + ", failed with empty response");
            return;
        }

        StatusResponse status;
        // Only JsonParseException is caught, and Gson's JsonSyntaxException extends it, so
        // malformed text ends here instead of escaping from the listener.
        try {
            status = GsonHolder.GSON.fromJson(response, StatusResponse.class);
        } catch (JsonParseException e) {
            Log.error("RequestTask", "URL:" + url + ", failed with unparsable response. " + response);
            return;
        }

        // A parsed object whose JSON had no status key keeps the value set by the private
        // constructor, so it fails the equalsIgnoreCase test and is logged as a wrong status too.
        if (status == null || !"ok".equalsIgnoreCase(status.status)) {
            Log.error("RequestTask", "URL:" + url + ", failed with wrong status. " + response);
        }
    }

    /**
     * Factory for the builders used by several fetch methods below. It pairs the url source with
     * the converter that turns the body into Result and attaches statusLogger. Builders from
     * RequestBuilderHelper or BannerRequests go to executeRequest without passing through here.
     */
    public static <Result> RequestTask.Builder<Result> newTask(UrlProvider networkRequest, ResponseConverter<Result> parser) {
        return new RequestTask.Builder<>(networkRequest, parser).setResponseListener(statusLogger);
    }

    /**
     * The caller's strategy is fixed to always hit the network at normal priority. The result is
     * subscribed and observed on the same scheduler from io.reactivex.schedulers.Schedulers.computation(), not on the shared
     * request scheduler.
     */
    public static io.reactivex.Single<ArrayList<String>> fetchNames() {
        // A new CategoryRequest is made on each call, so every returned Single carries its own
        // strategy and priority and nothing is shared between calls.
        return new CategoryRequest()
                .setStrategy(CacheStrategies.Strategy.ALWAYS_NETWORK)
                .setPriority(NetworkTaskManager.TaskPriority.NORMAL)
                .fetch()
                .subscribeOn(io.reactivex.schedulers.Schedulers.computation())
                .observeOn(io.reactivex.schedulers.Schedulers.computation());
    }

    /**
     * Private request behind fetchNames. Its handler and the subscription-ids request are combined
     * by whatever strategy the caller set, which is ALWAYS_NETWORK on the fetchNames path.
     */
    private static class CategoryRequest extends RequestObservable<ArrayList<String>> {
        @Override
        public io.reactivex.Single<ArrayList<String>> fetch() {
            return strategy.apply(
                    new DataHandlers.SubscriptionIdsHandler(),
                    executeRequest(SubscriptionIdsRequest.createRequest()));
        }
    }

    /**
     * Reads the warm-up endpoint as plain text. GET is set on the builder before executeRequest,
     * so the deferred build uses it. The String converter keeps the body as raw text for the
     * pass-through handler.
     */
    public static class VersionRequest extends RequestObservable<String> {
        @Override
        public io.reactivex.Single<String> fetch() {
            RequestTask.Builder<String> request =
                    newTask(WarmUpRequest.createRequest(), new ResponseConverter.StringConverter())
                            .setMethod(RequestTask.RequestMethod.GET);

            return strategy.apply(new DataHandlers.PassThroughHandler<String>(), executeRequest(request));
        }
    }

    /**
     * fetch returns the network Single without calling strategy.apply, so the inherited strategy
     * is never consulted and each subscription builds a new task. brandId and locale are not
     * null-checked.
     */
    public static class ImageRequest extends RequestObservable<BaseResponse> {
        private final String brandId;
        private final String locale;

        public ImageRequest(String brandId, String locale) {
            this.brandId = brandId;
            this.locale = locale;
        }

        @Override
        public io.reactivex.Single<BaseResponse> fetch() {
            return executeRequest(RequestBuilderHelper.loadImageResponse(brandId, locale));
        }
    }

    /**
     * Both constructor arguments are null-checked, so a missing list or type fails at construction
     * rather than inside fetch. The same ids list goes to the handler and to the contest loader,
     * so a change to it between fetch calls affects both together.
     */
    public static class ContestRequest extends RequestObservable<ContestResponse> {
        private final List<String> ids;
        private final RequestBuilderHelper.ContestType type;

        public ContestRequest(List<String> ids, RequestBuilderHelper.ContestType type) {
            this.ids = Checks.checkNotNull(ids);
            this.type = Checks.checkNotNull(type);
        }

        @Override
        public io.reactivex.Single<ContestResponse> fetch() {
            return strategy.apply(
                    new DataHandlers.AccountSkuListHandler(ids),
                    executeRequest(RequestBuilderHelper.loadContestResults(ids, type)));
        }
    }

    /**
     * Like ImageRequest, it skips strategy.apply. None of its four fields is checked, so a null
     * file or name reaches loadZipUpload unchanged.
     */
    public static class ImageUploadRequest extends RequestObservable<BaseResponse> {

        private final String name;
        private final File file;
        private final String type;
        private final String version;

        public ImageUploadRequest(String name, File file, String type, String version) {
            this.name = name;
            this.file = file;
            this.type = type;
            this.version = version;
        }

        @Override
        public io.reactivex.Single<BaseResponse> fetch() {
            return executeRequest(RequestBuilderHelper.loadZipUpload(name, file, type, version));
        }
    }

    /**
     * Holds one set of ids for two calls: fetch sends the racing-mode load through the strategy,
     * while query sends the ad-list load straight to executeRequest. ids is kept as the given
     * Iterable and never null-checked.
     */
    public static class ItemIdsRequest extends RequestObservable<RacingModeResponse> {

        private final Iterable<String> ids;

        public ItemIdsRequest(Iterable<String> ids) {
            this.ids = ids;
        }

        @Override
        public io.reactivex.Single<RacingModeResponse> fetch() {
            return strategy.apply(
                    new DataHandlers.RacingModeHandler(),
                    executeRequest(RequestBuilderHelper.loadRacingMode(ids)));
        }

        /** The ad list of the ad units (launcher banners), straight from the network. */
        public io.reactivex.Single<com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.AdListResponse> query() {
            return executeRequest(RequestBuilderHelper.loadAdList(ids));
        }
    }

    /**
     * All three strings are required. The token goes to DeviceActivationRequests with the brand
     * and locale, and that class's parser decodes the reply.
     */
    public static class BrandActivationRequest extends RequestObservable<BrandActivationResponse> {

        private final String brandId;
        private final String locale;
        private final String token;

        public BrandActivationRequest(String brandId, String locale, String token) {
            this.brandId = Checks.checkNotNull(brandId);
            this.locale = Checks.checkNotNull(locale);
            this.token = Checks.checkNotNull(token);
        }

        @Override
        public io.reactivex.Single<BrandActivationResponse> fetch() {
            return strategy.apply(
                    new DataHandlers.BrandActivationHandler(),
                    executeRequest(newTask(
                            DeviceActivationRequests.createRequest(brandId, locale, token),
                            DeviceActivationRequests.createParser())));
        }
    }

    /**
     * Loads one store by id through StoreRequest's url and parser. The parser's output type,
     * DeviceInfoResponse, is what the strategy receives from the network side.
     */
    public static class ProductRequest extends RequestObservable<DeviceInfoResponse> {
        private final String storeId;

        public ProductRequest(String storeId) {
            this.storeId = Checks.checkNotNull(storeId);
        }

        @Override
        public io.reactivex.Single<DeviceInfoResponse> fetch() {
            RequestTask.Builder<DeviceInfoResponse> request =
                    newTask(StoreRequest.createRequest(storeId), StoreRequest.createParser());

            return strategy.apply(new DataHandlers.StoreResponseHandler(), executeRequest(request));
        }
    }

    /**
     * Starts with ALWAYS_NETWORK because setStrategy runs in the constructor. A caller can still
     * call setStrategy afterwards, since fetch reads the strategy field only when it runs.
     */
    public static class ProductDetailRequest extends RequestObservable<ProductDetailResponse> {
        private final String productId;

        public ProductDetailRequest(String productId) {
            this.productId = Checks.checkNotNull(productId);

            setStrategy(CacheStrategies.Strategy.ALWAYS_NETWORK);
        }

        @Override
        public io.reactivex.Single<ProductDetailResponse> fetch() {
            return strategy.apply(
                    new DataHandlers.PassThroughHandler<>(),
                    executeRequest(newTask(SkuProductRequest.createRequest(productId), SkuProductRequest.createParser())));
        }
    }

    /**
     * Same pattern as ProductDetailRequest: query and category must both be non-null, and the
     * constructor picks ALWAYS_NETWORK before any caller setting.
     */
    public static class ProductSearchRequest extends RequestObservable<ProductSearchResponse> {

        private final String query;
        private final String category;

        public ProductSearchRequest(String query, String category) {
            this.query = Checks.checkNotNull(query);
            this.category = Checks.checkNotNull(category);

            setStrategy(CacheStrategies.Strategy.ALWAYS_NETWORK);
        }

        @Override
        public io.reactivex.Single<ProductSearchResponse> fetch() {
            return strategy.apply(
                    new DataHandlers.PassThroughHandler<>(),
                    executeRequest(newTask(
                            ProductSearchQueryRequest.createRequest(query, category),
                            ProductSearchQueryRequest.createParser())));
        }
    }

    /**
     * The locale tag is read from ConsultationModeUnit each time fetch runs, not at construction,
     * so two fetches on one object can ask for different locales. The third loader argument is the
     * fixed text "5" produced by String.valueOf(5).
     */
    public static class ResultPageRequest extends RequestObservable<List<MakeupTemplate>> {

        private final List<String> ids;

        public ResultPageRequest(List<String> guids) {
            this.ids = Checks.checkNotNull(guids);
        }

        @Override
        public io.reactivex.Single<List<MakeupTemplate>> fetch() {
            return strategy.apply(
                    new DataHandlers.MakeupTemplateHandler(ids),
                    executeRequest(RequestBuilderHelper.loadGuidBrandItems(
                            ids, ConsultationModeUnit.getLocaleTag(), String.valueOf(5))));
        }
    }

    /**
     * Takes no inputs. The feed loader and SimpleProviderHandler are combined by the current
     * strategy.
     */
    public static final class ProfileRequest extends RequestObservable<FeedResponse> {
        @Override
        public io.reactivex.Single<FeedResponse> fetch() {
            return strategy.apply(
                    new DataHandlers.SimpleProviderHandler(),
                    executeRequest(RequestBuilderHelper.loadFeedResponse()));
        }
    }

    /**
     * Both constructor arguments are required. cacheKeys reaches only TemplateListHandler, while
     * ids and the inactive flag reach only the ad-unit loader.
     */
    public static final class TemplateRequest extends RequestObservable<TemplateListResponse> {
        private final List<String> ids;
        private final CacheKeys cacheKeys;
        /**
         * Defaults to true. It is read inside fetch when the loader is called, so
         * setIncludeInactive must come before fetch to change the Single that fetch returns.
         */
        private boolean includeInactive = true;

        public TemplateRequest(List<String> guids, CacheKeys cacheKeys) {
            this.ids = Checks.checkNotNull(guids);
            this.cacheKeys = Checks.checkNotNull(cacheKeys);
        }

        /**
         * Returns this for chaining, for example new TemplateRequest(ids,
         * keys).setIncludeInactive(false).fetch().
         */
        public TemplateRequest setIncludeInactive(boolean includeInactive) {
            this.includeInactive = includeInactive;
            return this;
        }

        @Override
        public io.reactivex.Single<TemplateListResponse> fetch() {
            return strategy.apply(
                    new DataHandlers.TemplateListHandler(cacheKeys),
                    executeRequest(RequestBuilderHelper.loadAdUnitResponse(ids, includeInactive)));
        }
    }

    /**
     * position and locale are not checked. position.getType() is called in fetch, so a null
     * position fails there. The handler gets the type and the locale, while the banner loader gets
     * only the position.
     */
    public static class LookPreviewRequest extends RequestObservable<BannerResponse> {
        private final BannerUtils.BannerAdUnitType position;
        private final String locale;

        public LookPreviewRequest(BannerUtils.BannerAdUnitType position, String locale) {
            this.position = position;
            this.locale = locale;
        }

        @Override
        public io.reactivex.Single<BannerResponse> fetch() {
            return strategy.apply(
                    new DataHandlers.BannerHandler(position.getType(), locale),
                    executeRequest(BannerRequests.fetchBanner(position)));
        }
    }

    /**
     * Sends one key and value through loadEnvPayload. Like ImageRequest, it returns the network
     * Single with no strategy or handler.
     */
    public static class ColorRequest extends RequestObservable<BaseResponse> {
        private final String key;
        private final String value;

        public ColorRequest(String key, String value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public io.reactivex.Single<BaseResponse> fetch() {
            return executeRequest(RequestBuilderHelper.loadEnvPayload(key, value));
        }
    }

    /**
     * No inputs. The strategy produces a List of strings from LauncherFeedHandler and the
     * launcher-feed load.
     */
    public static final class TemplateIdsRequest extends RequestObservable<List<String>> {
        @Override
        public io.reactivex.Single<List<String>> fetch() {
            return strategy.apply(
                    new DataHandlers.LauncherFeedHandler(),
                    executeRequest(RequestBuilderHelper.loadLauncherFeed()));
        }
    }

    /**
     * Both values are required and go unchanged to the handler and to the loader, so both use the
     * same brand and locale pair.
     */
    public static class ThemeRequest extends RequestObservable<BrandStoreSetting> {

        private final String brandId;
        private final String locale;

        public ThemeRequest(String brandId, String locale) {
            this.brandId = Checks.checkNotNull(brandId);
            this.locale = Checks.checkNotNull(locale);
        }

        @Override
        public io.reactivex.Single<BrandStoreSetting> fetch() {
            return strategy.apply(
                    new DataHandlers.BrandStoreSettingHandler(brandId, locale),
                    executeRequest(RequestBuilderHelper.loadBrandStoreSetting(brandId, locale)));
        }
    }

    /**
     * The handler also receives config.response besides the query and config. query and config are
     * null-checked, but config.response is passed on as it is.
     */
    public static class SkuLookupRequest extends RequestObservable<SkuListResponse> {
        private final String query;
        private final SkuRequestTask.SkuRequestConfig config;

        public SkuLookupRequest(String query, SkuRequestTask.SkuRequestConfig config) {
            this.query = Checks.checkNotNull(query);
            this.config = Checks.checkNotNull(config);
        }

        @Override
        public io.reactivex.Single<SkuListResponse> fetch() {
            return strategy.apply(
                    new SkuCacheStrategies.SkuTreeDataHandler(config.response, query, config),
                    executeRequest(RequestBuilderHelper.loadSkuTypeItems(query, config)));
        }
    }

    /**
     * The result type is Object because MessageSendRequest's converter sets what the reply
     * becomes. All four inputs must be non-null.
     */
    public static class SkuSearchRequest extends RequestObservable<Object> {
        private final String name;
        private final Collection<String> skus;
        private final String type;
        private final String locale;

        public SkuSearchRequest(String name, Collection<String> skus, String type, String locale) {
            this.name = Checks.checkNotNull(name);
            this.skus = Checks.checkNotNull(skus);
            this.type = Checks.checkNotNull(type);
            this.locale = Checks.checkNotNull(locale);
        }

        @Override
        public io.reactivex.Single<Object> fetch() {
            return strategy.apply(
                    new DataHandlers.PassThroughHandler<>(),
                    executeRequest(newTask(
                            MessageSendRequest.createMessageRequest(name, skus, type, locale),
                            MessageSendRequest.createMessageConverter())));
        }
    }

    public static class SkuNameRequest extends RequestObservable<PayloadListResponse> {

        private final List<String> ids;

        public SkuNameRequest(List<String> ids) {
            this.ids = Checks.checkNotNull(ids);
        }

        @Override
        public io.reactivex.Single<PayloadListResponse> fetch() {
            // The lookup URL is built here and used as the cache key. It is built separately from
            // the request that loadPayloadList creates, so both must be derived from the same ids for
            // cache hits to match.
            String url = RequestBuilderHelper.loadPayloadList(ids).getUrlSupplier().get().build();

            return strategy.apply(
                    new DataHandlers.PayloadListHandler(url),
                    executeRequest(RequestBuilderHelper.loadPayloadList(ids)));
        }
    }

    /**
     * date is stored unchecked. The page number and the fixed page size reach both
     * NoticeDataHandler, through the url, and the loader.
     */
    public static class ResultPagesPageRequest extends RequestObservable<NoticeListResponse> {

        private final Date date;
        private final int page;
        /**
         * Fixed at 15; there is no setter, so every instance asks for pages of that size.
         */
        private int pageSize = 15;

        public ResultPagesPageRequest(Date date, int page) {
            this.date = date;
            this.page = page;
        }

        @Override
        public io.reactivex.Single<NoticeListResponse> fetch() {
            // As in SkuNameRequest, the url given to NoticeDataHandler comes from a separate
            // loadNotices builder made with the same date, page and pageSize. The two stay in step
            // because both calls read the same three fields.
            String url = RequestBuilderHelper.loadNotices(date, page, pageSize).getUrlSupplier().get().build();

            return strategy.apply(
                    new DataHandlers.NoticeDataHandler(url),
                    executeRequest(RequestBuilderHelper.loadNotices(date, page, pageSize)));
        }
    }

    /**
     * categories is not checked and goes unchanged to both ResultPagesHandler and loadResultPages.
     */
    public static final class ResultPagesRequest extends RequestObservable<GetResultPagesResponse> {
        private final Collection<String> categories;

        public ResultPagesRequest(Collection<String> categories) {
            this.categories = categories;
        }

        @Override
        public io.reactivex.Single<GetResultPagesResponse> fetch() {
            return strategy.apply(
                    new DataHandlers.ResultPagesHandler(categories),
                    executeRequest(RequestBuilderHelper.loadResultPages(categories)));
        }
    }

    /**
     * No inputs. The vendor-list load is paired with SkuBrandOrderHandler.
     */
    public static class ShareRequest extends RequestObservable<VendorListResponse> {
        @Override
        public io.reactivex.Single<VendorListResponse> fetch() {
            return strategy.apply(
                    new DataHandlers.SkuBrandOrderHandler(),
                    executeRequest(RequestBuilderHelper.loadVendorList()));
        }
    }

    /**
     * skus is read from config.extraIds, which must be non-null. The same config object also goes
     * to the cache strategy and to the loader, so both see one config.
     */
    public static class SkuDetailRequest extends RequestObservable<SkuCacheStrategies.SkuResult> {
        private final Collection<String> skus;
        private final SkuRequestTask.SkuRequestConfig config;

        public SkuDetailRequest(SkuRequestTask.SkuRequestConfig config) {
            this.skus = Checks.checkNotNull(config.extraIds);
            this.config = Checks.checkNotNull(config);
        }

        @Override
        public io.reactivex.Single<SkuCacheStrategies.SkuResult> fetch() {
            return strategy.apply(
                    new SkuCacheStrategies.SkuIdsCacheStrategy(skus, config),
                    executeRequest(RequestBuilderHelper.loadSkuGuidItems(skus, config)));
        }
    }

    /**
     * guids is optional. When present, it selects a cache strategy keyed by those records;
     * otherwise the strategy works from config alone.
     */
    public static final class SkuMetadataRequest extends RequestObservable<Collection<SkuMetadata>> {
        private final SkuRequestTask.SkuRequestConfig config;
        private final Collection<SkuListResponse.SkuRecord> guids;

        public SkuMetadataRequest(SkuRequestTask.SkuRequestConfig config) {
            // Leaves guids null, so the choice in fetch depends on how CollectionUtils.isEmpty
            // treats that value.
            this(config, null);
        }

        public SkuMetadataRequest(SkuRequestTask.SkuRequestConfig config,
                                  Collection<SkuListResponse.SkuRecord> guids) {
            this.config = Checks.checkNotNull(config);
            this.guids = guids;
        }

        /**
         * When CollectionUtils.isEmpty(guids) is true, SkuEntriesCacheStrategy is used with config
         * alone; otherwise SkuMetadataListCacheStrategy is keyed by the records. For example, a
         * request made with an empty list takes the first branch, and one with a single record
         * takes the second. The network load from loadEmailContent(config) is the same in both
         * cases.
         */
        @Override
        public io.reactivex.Single<Collection<SkuMetadata>> fetch() {
            return strategy.apply(
                    CollectionUtils.isEmpty(guids) ?
                            new SkuCacheStrategies.SkuEntriesCacheStrategy(config) :
                            new SkuCacheStrategies.SkuMetadataListCacheStrategy(guids, config),
                    executeRequest(RequestBuilderHelper.loadEmailContent(config)));
        }
    }

    /**
     * names is not checked and is passed to the customer loader twice in fetch.
     */
    public static final class UserNamesRequest extends RequestObservable<SkuSeriesResponse> {
        private final Collection<String> names;

        public UserNamesRequest(Collection<String> names) {
            this.names = names;
        }

        @Override
        public io.reactivex.Single<SkuSeriesResponse> fetch() {
            // The UrlBuilder comes from one loadCustomerResponse builder, and executeRequest gets
            // a second one built from the same names. The handler keeps the first builder's url as
            // text.
            UrlBuilder url = RequestBuilderHelper.loadCustomerResponse(names).getUrlSupplier().get();

            return strategy.apply(
                    new DataHandlers.SkuSeriesHandler(url.build()),
                    executeRequest(RequestBuilderHelper.loadCustomerResponse(names)));
        }
    }

    /**
     * categories is required and reaches only FilmsHandler. id, page and pageSize go to both the
     * handler and loadFilms, so both receive the same values.
     */
    public static final class ResultRequest extends RequestObservable<Collection<Film>> {

        private final CategoryListResponse categories;
        private final long id;
        private final int page;
        private final int pageSize;

        public ResultRequest(CategoryListResponse categories, long id, int page, int pageSize) {
            this.categories = Checks.checkNotNull(categories);
            this.id = id;
            this.page = page;
            this.pageSize = pageSize;
        }

        @Override
        public io.reactivex.Single<Collection<Film>> fetch() {
            return strategy.apply(
                    new DataHandlers.FilmsHandler(categories, id, page, pageSize),
                    executeRequest(RequestBuilderHelper.loadFilms(id, page, pageSize)));
        }
    }

    /**
     * Here only page and pageSize reach loadCategoryPage; categories goes to CategoryHandler
     * alone.
     */
    public static final class ResultListRequest extends RequestObservable<CategoryResponse> {
        private final CategoryListResponse categories;
        private final int page;
        private final int pageSize;

        public ResultListRequest(CategoryListResponse categories, int page, int pageSize) {
            this.categories = Checks.checkNotNull(categories);
            this.page = page;
            this.pageSize = pageSize;
        }

        @Override
        public io.reactivex.Single<CategoryResponse> fetch() {
            return strategy.apply(
                    new DataHandlers.CategoryHandler(categories),
                    executeRequest(RequestBuilderHelper.loadCategoryPage(page, pageSize)));
        }
    }

    /**
     * userId reaches only CustomerStatusHandler. loadCustomerStatus takes no argument, so the
     * network request does not carry the id.
     */
    public static final class UserRequest extends RequestObservable<CustomerResponseParser> {
        private final long userId;

        public UserRequest(long userId) {
            this.userId = userId;
        }

        @Override
        public io.reactivex.Single<CustomerResponseParser> fetch() {
            return strategy.apply(
                    new DataHandlers.CustomerStatusHandler(userId),
                    executeRequest(RequestBuilderHelper.loadCustomerStatus()));
        }
    }

    /**
     * Same split as UserRequest: userId goes to LuxuryStatusHandler only, and loadLuxuryStatus
     * takes no argument.
     */
    public static final class UserStatsRequest extends RequestObservable<LuxuryStatusResponse> {
        private final long userId;

        public UserStatsRequest(long userId) {
            this.userId = userId;
        }

        @Override
        public io.reactivex.Single<LuxuryStatusResponse> fetch() {
            return strategy.apply(
                    new DataHandlers.LuxuryStatusHandler(userId),
                    executeRequest(RequestBuilderHelper.loadLuxuryStatus()));
        }
    }

    /**
     * No inputs. The skin-care list load is paired with SkincareStatusHandler.
     */
    public static class TaskDetailRequest extends RequestObservable<SkinCareListResponse> {
        @Override
        public io.reactivex.Single<SkinCareListResponse> fetch() {
            return strategy.apply(
                    new DataHandlers.SkincareStatusHandler(),
                    executeRequest(RequestBuilderHelper.loadSkinCareList()));
        }
    }

    /**
     * No inputs. The brands load is paired with SkincareDataListHandler.
     */
    public static class TaskStatusRequest extends RequestObservable<BrandsResponse> {
        @Override
        public io.reactivex.Single<BrandsResponse> fetch() {
            return strategy.apply(
                    new DataHandlers.SkincareDataListHandler(),
                    executeRequest(RequestBuilderHelper.loadBrands()));
        }
    }

    /**
     * Holds brand summaries. The handler gets the summaries themselves, while the loader gets only
     * their ids.
     */
    public static class TaskRequest extends RequestObservable<BrandListResponse> {
        private final Collection<BrandsResponse.BrandSummary> brands;

        public TaskRequest(Collection<BrandsResponse.BrandSummary> brands) {
            this.brands = brands;
        }

        /**
         * Collections2.transform returns a lazy view, so brandIdOf runs each time the loader reads
         * an element, not once here, and later changes to brands show through the view. brands
         * itself is not checked in the constructor, but transform needs it non-null.
         */
        @Override
        public io.reactivex.Single<BrandListResponse> fetch() {
            return strategy.apply(
                    new DataHandlers.SkincareBrandHandler(brands),
                    executeRequest(RequestBuilderHelper.loadSkincareBrands(
                            Collections2.transform(brands, brand -> brandIdOf(brand)))));
        }

        /**
         * A null summary inside the collection is rejected by Checks.checkNotNull at the moment
         * its element is read from the view.
         */
        private static String brandIdOf(BrandsResponse.BrandSummary brand) {
            Checks.checkNotNull(brand);
            return brand.getBrandId();
        }
    }

    /**
     * Mirror of TaskRequest for products. The handler gets the summaries, and loadProductList gets
     * a lazy view of their product ids.
     */
    public static class TaskListRequest extends RequestObservable<ProductListResponse> {
        private final Collection<BrandsResponse.ProductSummary> products;

        public TaskListRequest(Collection<BrandsResponse.ProductSummary> products) {
            this.products = products;
        }

        @Override
        public io.reactivex.Single<ProductListResponse> fetch() {
            return strategy.apply(
                    new DataHandlers.SkincareProductHandler(products),
                    executeRequest(RequestBuilderHelper.loadProductList(
                            Collections2.transform(products, product -> productIdOf(product)))));
        }

        /**
         * Reached each time the view is read. A null summary is rejected by Checks.checkNotNull
         * before getProductId is called.
         */
        private static String productIdOf(BrandsResponse.ProductSummary product) {
            Checks.checkNotNull(product);
            return product.getProductId();
        }
    }

    /**
     * templateIds must be non-null. fetch skips the strategy and returns the network Single
     * directly.
     */
    public static final class TemplateListRequest extends RequestObservable<TemplateCatalog.TemplateResponse> {
        private final List<String> templateIds;

        public TemplateListRequest(List<String> templateIds) {
            this.templateIds = Checks.checkNotNull(templateIds);
        }

        @Override
        public io.reactivex.Single<TemplateCatalog.TemplateResponse> fetch() {
            return executeRequest(RequestBuilderHelper.loadTemplates(templateIds));
        }
    }

    /**
     * No inputs. The color-products load is paired with SkuResponseHandler.
     */
    public static class ConfigRequest extends RequestObservable<SkuResponse> {
        @Override
        public io.reactivex.Single<SkuResponse> fetch() {
            return strategy.apply(
                    new DataHandlers.SkuResponseHandler(),
                    executeRequest(RequestBuilderHelper.loadColorProducts()));
        }
    }

    /**
     * No inputs. The collection-list load is paired with TopNMakeupCollectionHandler.
     */
    public static class ConsultationResponseRequest extends RequestObservable<CollectionListResponse> {
        @Override
        public io.reactivex.Single<CollectionListResponse> fetch() {
            return strategy.apply(
                    new DataHandlers.TopNMakeupCollectionHandler(),
                    executeRequest(RequestBuilderHelper.loadCollectionList()));
        }
    }

    /**
     * guids must be non-null. The two flags pick optional parts of the reply, and the shorter
     * constructors default them to false.
     */
    public static class MakeupItemMetadataRequest extends RequestObservable<List<MakeupItemMetadata>> {
        private final Collection<String> guids;
        private final boolean includeMetadata;
        private final boolean includeExtras;

        /**
         * Shorthand for includeMetadata and includeExtras both false.
         */
        public MakeupItemMetadataRequest(Collection<String> guids) {
            this(guids, false, false);
        }

        /**
         * Keeps extras off; for example, (guids, true) asks for metadata without extras.
         */
        public MakeupItemMetadataRequest(Collection<String> guids, boolean includeMetadata) {
            this(guids, includeMetadata, false);
        }

        public MakeupItemMetadataRequest(Collection<String> guids, boolean includeMetadata, boolean includeExtras) {
            this.guids = Checks.checkNotNull(guids);
            this.includeMetadata = includeMetadata;
            this.includeExtras = includeExtras;
        }

        /**
         * The second loader argument is fixed to true and the relation to NONE, so only the two
         * flags vary per instance. The same guids collection goes to the handler and to the
         * loader.
         */
        @Override
        public io.reactivex.Single<List<MakeupItemMetadata>> fetch() {
            return strategy.apply(
                    new DataHandlers.MakeupItemMetadataHandler(guids),
                    executeRequest(RequestBuilderHelper.loadMakeupItemsByGuids(
                            guids, true, GetMakeupItemByGuids.Relation.NONE, includeMetadata, includeExtras)));
        }
    }

    /**
     * nodes is stored unchecked. The handler gets the whole nodes, and the loader gets only their
     * ids.
     */
    public static class MakeupItemMetadataListRequest extends RequestObservable<List<MakeupItemMetadata>> {

        private final List<MakeupItemTreeManager.DisplayTreeNode> nodes;

        public MakeupItemMetadataListRequest(List<MakeupItemTreeManager.DisplayTreeNode> nodes) {
            this.nodes = nodes;
        }

        @Override
        public io.reactivex.Single<List<MakeupItemMetadata>> fetch() {
            // The raw Function maps each DisplayTreeNode to its id as a Long. Because
            // Collections2.transform is a lazy view, the cast and the field read happen when the
            // loader iterates, and an element of another type would fail with ClassCastException
            // at that point.
            Collection ids = Collections2.transform(nodes, new Function() {
                @Override
                public Object apply(Object node) {
                    return idOf((MakeupItemTreeManager.DisplayTreeNode) node);
                }

                public Long idOf(MakeupItemTreeManager.DisplayTreeNode node) {
                    return node.id;
                }
            });

            return strategy.apply(
                    new DataHandlers.MakeupItemMetadataListHandler(nodes),
                    executeRequest(RequestBuilderHelper.loadItemsByIds(ids)));
        }
    }

    /**
     * Mirror of MakeupItemMetadataListRequest for category nodes, with results typed as
     * MakeupCategory lists.
     */
    public static class MakeupItemTreeRequest extends RequestObservable<List<com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.makeup.MakeupCategory>> {

        private final List<MakeupItemTreeManager.CategoryTreeNode> items;

        public MakeupItemTreeRequest(List<MakeupItemTreeManager.CategoryTreeNode> items) {
            this.items = items;
        }

        @Override
        public io.reactivex.Single<List<com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.makeup.MakeupCategory>> fetch() {
            // Same lazy id view as above, assigned to Collection<Long> through a raw Function, so
            // the element type is only checked by the cast inside apply.
            Collection<Long> ids = Collections2.transform(items, new Function() {
                @Override
                public Object apply(Object item) {
                    return idOf((MakeupItemTreeManager.CategoryTreeNode) item);
                }

                public Long idOf(MakeupItemTreeManager.CategoryTreeNode item) {
                    return item.id;
                }
            });
            return
                    strategy.apply(
                            new DataHandlers.MakeupCategoryMetadataHandler(items),
                            executeRequest(RequestBuilderHelper.loadCategoryItems(ids)));
        }
    }

    /**
     * None of the three inputs is checked. displayType goes to both TreeDataHandler and
     * loadBrandMakeupItems, while brandId and id reach only the loader.
     */
    public static class ContentRequest extends RequestObservable<GetTreeResponse> {

        private final String brandId;
        private final long id;
        private final MakeupItemTreeManager.DisplayMakeupType displayType;

        public ContentRequest(String brandId, long id, MakeupItemTreeManager.DisplayMakeupType displayType) {
            this.brandId = brandId;
            this.id = id;
            this.displayType = displayType;
        }

        @Override
        public io.reactivex.Single<GetTreeResponse> fetch() {
            return strategy.apply(
                    new DataHandlers.TreeDataHandler(displayType),
                    executeRequest(RequestBuilderHelper.loadBrandMakeupItems(brandId, id, displayType)));
        }
    }

    public static class MakeupTemplateBaseRequest extends RequestObservable<DownloadResponse> {

        /**
         * Protected so MakeupTemplateRequest can rebuild the same loader from the same ids.
         */
        protected final List<String> ids;

        public MakeupTemplateBaseRequest(List<String> ids) {
            this.ids = ids;
        }

        @Override
        public io.reactivex.Single<DownloadResponse> fetch() {
            // The url for DownloadItemDataHandler comes from a separate loadNamedItems builder on
            // the same ids, matching the pattern in SkuNameRequest.
            String url = RequestBuilderHelper.loadNamedItems(ids).getUrlSupplier().get().build();

            return strategy.apply(
                    new DataHandlers.DownloadItemDataHandler(url),
                    executeRequest(RequestBuilderHelper.loadNamedItems(ids)));
        }
    }

    /**
     * Same request and handler as the base class; only the strategy used in fetch differs.
     */
    public static class MakeupTemplateRequest extends MakeupTemplateBaseRequest {

        public MakeupTemplateRequest(List<String> ids) {
            super(ids);
        }

        // Always goes to the network, whatever strategy was set.
        @Override
        public io.reactivex.Single<DownloadResponse> fetch() {
            String url = RequestBuilderHelper.loadNamedItems(ids).getUrlSupplier().get().build();
            return CacheStrategies.Strategy.ALWAYS_NETWORK.apply(
                    new DataHandlers.DownloadItemDataHandler(url),
                    executeRequest(RequestBuilderHelper.loadNamedItems(ids)));
        }
    }

    public static class MakeupItemsByGuidRequest extends RequestObservable<MakeupItemListResponse> {

        private final long id;
        private final int page;
        private final int pageSize;
        private final GetMakeupItemList.Order order;

        /**
         * order is required, while id, page and pageSize are plain values stored as given.
         */
        public MakeupItemsByGuidRequest(long id, int page, int pageSize, GetMakeupItemList.Order order) {
            this.id = id;
            this.page = page;
            this.pageSize = pageSize;
            this.order = Checks.checkNotNull(order);
        }

        @Override
        public io.reactivex.Single<MakeupItemListResponse> fetch() {
            // Unlike the classes that call a loader twice, this one makes a single builder and
            // uses it both for the handler's url and for executeRequest, so the two cannot differ.
            RequestTask.Builder<MakeupItemListResponse> request =
                    RequestBuilderHelper.loadMakeupItemList(id, page, pageSize, order);

            return
                    strategy.apply(
                            new DataHandlers.MakeupItemListHandler(request.getUrlSupplier().get().build()),
                            executeRequest(request));
        }
    }

    public static final class SkuSetRequest extends RequestObservable<SkuSetListResponse> {

        private final Collection<String> skuSetIds;
        /**
         * Off until withExtra is called. No method turns it back off.
         */
        private boolean includeExtra;
        /**
         * setMode keeps this field non-null by mapping null to DEFAULT.
         */
        private GetSkuSetList.Mode mode = GetSkuSetList.Mode.DEFAULT;

        public SkuSetRequest(Collection<String> skuSetIds) {
            this.skuSetIds = skuSetIds;
        }
        /**
         * Returns this so it can chain with setMode before fetch.
         */
        public SkuSetRequest withExtra() {
            this.includeExtra = true;
            return this;
        }

        /** The default list mode (see {@link #setMode}). */
        public SkuSetRequest setDefault() {
            return setMode(GetSkuSetList.Mode.DEFAULT);
        }

        /**
         * A null argument resets the mode to DEFAULT instead of storing null; for example,
         * setMode(null) followed by fetch sends DEFAULT.
         */
        public SkuSetRequest setMode(GetSkuSetList.Mode mode) {
            if (mode == null) {
                this.mode = GetSkuSetList.Mode.DEFAULT;
            } else {
                this.mode = mode;
            }

            return this;
        }

        /**
         * skuSetIds is not checked. It goes to the list request together with the flag and mode as
         * they stand when fetch runs, and the strategy receives a NullCacheHandler.
         */
        @Override
        public io.reactivex.Single<SkuSetListResponse> fetch() {

            return strategy.apply(
                    new DataHandlers.NullCacheHandler<>(),
                    executeRequest(newTask(
                            GetSkuSetList.createSkuSetListRequest(skuSetIds, includeExtra, mode),
                            GetSkuSetList.getSkuSetResponseConverter())));
        }
    }

    /**
     * cacheKeys is required and reaches only ButtonPostIdHandler; the loader takes no arguments.
     */
    public static final class MakeupItemRequest extends RequestObservable<ButtonPostIdResponse> {

        private final CacheKeys cacheKeys;

        public MakeupItemRequest(CacheKeys cacheKeys) {
            this.cacheKeys = Checks.checkNotNull(cacheKeys);
        }


        @Override
        public io.reactivex.Single<ButtonPostIdResponse> fetch() {
            return strategy.apply(
                    new DataHandlers.ButtonPostIdHandler(cacheKeys),
                    executeRequest(RequestBuilderHelper.loadButtonPostId()));
        }
    }

    /**
     * Same shape as MakeupItemRequest: cacheKeys goes to MakeupCatalogHandler only, and
     * loadMakeupCatalog takes no arguments.
     */
    public static final class MakeupItemListRequest extends RequestObservable<MakeupCatalogResponse> {

        private final CacheKeys cacheKeys;

        public MakeupItemListRequest(CacheKeys cacheKeys) {
            this.cacheKeys = Checks.checkNotNull(cacheKeys);
        }


        @Override
        public io.reactivex.Single<MakeupCatalogResponse> fetch() {
            return strategy.apply(
                    new DataHandlers.MakeupCatalogHandler(cacheKeys),
                    executeRequest(RequestBuilderHelper.loadMakeupCatalog()));
        }
    }

    /**
     * Uses the same SkuSetTypeRequest url as SkuSetsRequest, but without the lastModified
     * parameter and with SkuSetTypeRequest's own converter.
     */
    public static final class AvailabilityRequest extends RequestObservable<ResultListResponse> {

        @Override
        public io.reactivex.Single<ResultListResponse> fetch() {
            return strategy.apply(
                    new DataHandlers.SkuSetIdListHandler(),
                    executeRequest(newTask(SkuSetTypeRequest.createRequest(), SkuSetTypeRequest.getResponseConverter())));
        }
    }

    public static final class LookUploadRequest extends RequestObservable<JsonResponse> {

        private final CacheKeys cacheKeys;
        private final String type;
        private final boolean force;
        private final boolean preview;

        /**
         * Shorthand with type "look" and force false.
         */
        public LookUploadRequest(CacheKeys cacheKeys, boolean preview) {
            this(cacheKeys, "look", false, preview);
        }

        public LookUploadRequest(CacheKeys cacheKeys, String type, boolean force, boolean preview) {
            this.cacheKeys = Checks.checkNotNull(cacheKeys);
            this.type = Checks.checkNotNull(type);
            this.force = force;
            this.preview = preview;
        }


        /**
         * cacheKeys goes only to LookListHandler, while type, force and preview go only to
         * loadLookList.
         */
        @Override
        public io.reactivex.Single<JsonResponse> fetch() {
            return strategy.apply(
                    new DataHandlers.LookListHandler(cacheKeys),
                    executeRequest(RequestBuilderHelper.loadLookList(type, force, preview)));
        }
    }

    /**
     * No inputs. The category-list load is paired with StatusDataHandler.
     */
    public static class DefaultRequest extends RequestObservable<CategoryListResponse> {

        @Override
        public io.reactivex.Single<CategoryListResponse> fetch() {
            return strategy.apply(
                    new DataHandlers.StatusDataHandler(),
                    executeRequest(RequestBuilderHelper.loadCategoryList()));
        }
    }

    public static class FileDownloadRequest extends RequestObservable<BrandResponseMapper> {

        private final File file;
        private final boolean overwrite;
        private final String folder;
        private final String fileName;

        /**
         * Shorthand that turns overwrite off and passes empty folder and file names, which still
         * pass the non-null checks below.
         */
        public FileDownloadRequest(File file) {
            this(file, false, "", "");
        }

        public FileDownloadRequest(File file, boolean overwrite, String folder, String fileName) {
            this.file = Checks.checkNotNull(file);
            this.overwrite = overwrite;
            this.folder = Checks.checkNotNull(folder);
            this.fileName = Checks.checkNotNull(fileName);
        }

        /**
         * All four values go to UploadFileRequest, whose parser yields the BrandResponseMapper
         * given to the strategy with BrandMapperHandler.
         */
        @Override
        public io.reactivex.Single<BrandResponseMapper> fetch() {
            return strategy.apply(
                    new DataHandlers.BrandMapperHandler(),
                    executeRequest(newTask(
                            UploadFileRequest.createRequest(file, overwrite, folder, fileName),
                            UploadFileRequest.createParser())));
        }
    }

    /**
     * Uploads one file through UploadForAiRequest. It is paired with BrandMapperPassHandler rather
     * than the BrandMapperHandler used by FileDownloadRequest, though both produce
     * BrandResponseMapper.
     */
    public static class FileRequest extends RequestObservable<BrandResponseMapper> {

        private final File file;

        public FileRequest(File file) {
            this.file = Checks.checkNotNull(file);
        }

        @Override
        public io.reactivex.Single<BrandResponseMapper> fetch() {
            return strategy.apply(
                    new DataHandlers.BrandMapperPassHandler(),
                    executeRequest(newTask(UploadForAiRequest.createRequest(file), UploadForAiRequest.createParser())));
        }
    }

    /**
     * file is required. timestamp is a plain long passed unchanged to UploadForAiBaRequest.
     */
    public static class FileUploadRequest extends RequestObservable<RecommendationList> {
        private final File file;
        private final long timestamp;

        public FileUploadRequest(File file, long timestamp) {
            this.file = Checks.checkNotNull(file);
            this.timestamp = timestamp;
        }

        @Override
        public io.reactivex.Single<RecommendationList> fetch() {
            return strategy.apply(
                    new DataHandlers.RecommendationListHandler(),
                    executeRequest(newTask(
                            UploadForAiBaRequest.createRequest(file, timestamp),
                            UploadForAiBaRequest.createParser())));
        }
    }

    /**
     * No inputs. Both the url and the converter come from ServerTimestampRequests.
     */
    public static class PromotionRequest extends RequestObservable<TimestampResponse> {

        @Override
        public io.reactivex.Single<TimestampResponse> fetch() {
            return strategy.apply(
                    new DataHandlers.TimestampHandler(),
                    executeRequest(
                            newTask(ServerTimestampRequests.getTimestampRequest(), ServerTimestampRequests.getTimestampTask())));
        }
    }

    /**
     * brandIds must be non-null and goes to both PromotionPageHandler and loadPromotionPages.
     */
    public static class StyleRequest extends RequestObservable<AdUnitsResponse.AdUnitsMap> {

        private final Collection<String> brandIds;

        public StyleRequest(Collection<String> brandIds) {
            this.brandIds = Checks.checkNotNull(brandIds);
        }

        @Override
        public io.reactivex.Single<AdUnitsResponse.AdUnitsMap> fetch() {
            return strategy.apply(
                    new DataHandlers.PromotionPageHandler(brandIds),
                    executeRequest(RequestBuilderHelper.loadPromotionPages(brandIds)));
        }
    }

    /**
     * Both values are required. The url and the converter come from BrandPayloadRequest, and
     * BrandPayloadHandler receives neither value.
     */
    public static class BrandRequest extends RequestObservable<BrandPayloadResponse> {
        private final String brandId;
        private final String locale;

        public BrandRequest(String brandId, String locale) {
            this.brandId = Checks.checkNotNull(brandId);
            this.locale = Checks.checkNotNull(locale);
        }

        @Override
        public io.reactivex.Single<BrandPayloadResponse> fetch() {
            return strategy.apply(
                    new DataHandlers.BrandPayloadHandler(),
                    executeRequest(
                            newTask(
                                    BrandPayloadRequest.createBrandPayloadRequest(brandId, locale),
                                    BrandPayloadRequest.createBrandPayloadConverter())));
        }
    }

    /**
     * lookId is not checked. lookId and preview go only to AiRecommendRequest; the handler gets
     * neither.
     */
    public static class LookRequest extends RequestObservable<RecommendResponses> {

        private final String lookId;
        private final boolean preview;

        public LookRequest(String lookId, boolean preview) {
            this.lookId = lookId;
            this.preview = preview;
        }

        @Override
        public io.reactivex.Single<RecommendResponses> fetch() {
            return strategy.apply(
                    new DataHandlers.RecommendResponsesHandler(),
                    executeRequest(newTask(AiRecommendRequest.createRequest(lookId, preview), AiRecommendRequest.createParser())));
        }
    }

    /**
     * Gson target used only by logFailure, which reads just the status field. Gson fills the final
     * field by reflection, and the private constructor gives it a value first, so a reply without
     * that key still yields a non-null field.
     */
    @ConsultationAnnotation
    private static final class StatusResponse {
        private final String status;

        private StatusResponse() {
            status = "";
        }
    }

    /** Stores the photo page of the brand (its content as JSON text) and answers the page's id. */
    public static final class PhotoWebPageRequest extends RequestObservable<com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.PhotoWebPageResponse> {
        private final String brandId;
        private final String content;

        /**
         * Both values are required because the url lambda in fetch adds them as parameters.
         */
        public PhotoWebPageRequest(String brandId, String content) {
            this.brandId = Checks.checkNotNull(brandId);
            this.content = Checks.checkNotNull(content);
        }

        @Override
        public io.reactivex.Single<com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.PhotoWebPageResponse> fetch() {
            return strategy.apply(
                    new DataHandlers.PassThroughHandler<com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.PhotoWebPageResponse>(),
                    executeRequest(newTask(
                            () -> {
                                // The lambda is the UrlProvider, so this block runs whenever the
                                // task asks for its url, not once here. Common parameters are
                                // added first, then brandId and content.
                                UrlBuilder url = new UrlBuilder(YMKNetworkAPI.getPhotoWebPageUrl());
                                YMKNetworkAPI.addCommonParameters(url);
                                url.addParameter("brandId", brandId);
                                url.addParameter("content", content);
                                return url;
                            },
                            new ResponseConverter.GsonConverter<>(GsonHolder.GSON,
                                    com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.PhotoWebPageResponse.class))));
        }
    }

    /** The SKU sets of the status given by its last-modified stamp; always asked from the network. */
    public static final class SkuSetsRequest extends RequestObservable<com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.SkuSetsResponse> {
        private final long lastModified;

        /**
         * Stored as given; fetch adds it to the url as the lastModified parameter.
         */
        public SkuSetsRequest(long lastModified) {
            this.lastModified = lastModified;
        }

        @Override
        public io.reactivex.Single<com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.SkuSetsResponse> fetch() {
            // Each call of the lambda starts from a fresh SkuSetTypeRequest url and appends
            // lastModified. The reply is decoded with Gson straight into SkuSetsResponse instead
            // of going through SkuSetTypeRequest's converter.
            return strategy.apply(
                    new DataHandlers.PassThroughHandler<com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.SkuSetsResponse>(),
                    executeRequest(newTask(
                            () -> SkuSetTypeRequest.createRequest().get().addParameter("lastModified", lastModified),
                            new ResponseConverter.GsonConverter<>(GsonHolder.GSON,
                                    com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.SkuSetsResponse.class))));
        }
    }

    /**
     * Base of every request in this file. Subclasses implement fetch and rely on the inherited
     * strategy, priority and options fields together with executeRequest.
     */
    public abstract static class RequestObservable<T> extends CachedRequest<T> {

        /**
         * Wraps the builder in Single.defer, so nothing is built or sent when fetch returns; the
         * work starts at subscription. Priority and options are read at that point, so a
         * setPriority made after fetch but before subscribing still reaches the task. Each
         * subscription reapplies them to the same builder and builds a new Single from it.
         */
        protected final <NetworkResponse> io.reactivex.Single<NetworkResponse> executeRequest(
                final RequestTask.Builder<NetworkResponse> request) {
            return
                    io.reactivex.Single.defer(new Callable<io.reactivex.SingleSource<? extends NetworkResponse>>() {
                        @Override
                        public io.reactivex.SingleSource<? extends NetworkResponse> call() throws Exception {
                            return createSingle();
                        }

                        public io.reactivex.SingleSource<? extends NetworkResponse> createSingle() throws Exception {
                            // Set on every subscription, so the builder carries the priority held
                            // at that moment.
                            request.setPriority(priority);

                            // options is optional; when it is null the builder keeps whatever
                            // options it already had.
                            if (options != null) {
                                request.setOptions(options);
                            }

                            // NetworkTaskManagerProvider supplies the manager instance, and the
                            // shared io scheduler is passed with it.
                            return request.build(NetworkTaskManagerProvider.getInstance(), scheduler);
                        }
                    });
        }
    }
}

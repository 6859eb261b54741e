/*
 * Builds ready-to-run RequestTask.Builder objects for the app's server endpoints, one static
 * factory per call. Each factory pairs a UrlProvider with a ResponseConverter and usually passes
 * both to NetworkRequests.newTask. The UrlProvider assembles the endpoint URL from YMKNetworkAPI
 * and adds query parameters; the ResponseConverter turns the raw response string into a typed
 * response object. Argument checks run when a factory is called, but URLs written as lambdas or
 * anonymous providers are only assembled when the provider's get runs, so locale, language and
 * version values are read at that later point. Many factories delegate URL building and parsing to
 * per-endpoint request classes, while the rest build inline or use the private serviceRequest,
 * jsonParser and gsonParser helpers. The class keeps no fields, and several public methods only
 * forward to another factory.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests;

import android.text.TextUtils;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities.IdUtils;

import com.cyberlink.beautycircle.model.network.NetworkFile;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.types.ContentType;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.Value;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.AdListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.AdResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.BannerResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.BarcodeListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.BaseResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.BrandResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.BrandStoreSetting;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.ButtonPostIdResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.CategoryItemsResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.CategoryListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.CategoryPageResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.CategoryResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.CollectionListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.ConfigResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.ContentResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.ContestResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.CountryListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.CustomerResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.DataResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.DownloadResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.EventDetailsResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.FeedResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.GetLauncherFeedResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.GetReplacedECLinkResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.GetResultPagesResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.InitResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.ItemsResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.SkuResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.AdUnitsResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.JsonResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.LookDetection;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.MakeupItemTreeResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.NoticeListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.OptionsResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.PayloadListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.SkuSeriesResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.SettingsResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.SkuIdsResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.TemplateListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.TemplateVersionResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.VendorListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.skincare.BrandListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.skincare.BrandsResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.skincare.ProductListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.skincare.SkinCareApis;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.skincare.SkinCareListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.sku.SkuListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.sku.SkuRequestFactory;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.sku.SkuTypeResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities.IdUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuRequestTask;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.TemplateCatalog;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.TemplateUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.AppUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.banner.BannerUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.MakeupItemTreeManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.NetworkRequests;
import com.pf.common.checks.Checks;
import com.pf.common.utility.ThrowableUtils;
import com.pf.common.network.RequestTask;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.UrlBuilder;

import java.io.File;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 用于构建 YouCam 服务器相关网络请求
 */
public final class RequestBuilderHelper {

    /**
     * The options URL comes from buildLangParams and the body is parsed by parseOptionsResponse.
     * Both are passed as method references, so neither runs inside this method.
     */
    public static RequestTask.Builder<OptionsResponse> loadOptions() {
        return NetworkRequests.newTask(
                RequestBuilderHelper::buildLangParams,
                RequestBuilderHelper::parseOptionsResponse
        );
    }

    /**
     * Builds the options URL with just a lang parameter. Unlike most inline URLs in this class, it
     * adds no common YMKNetworkAPI parameters.
     */
    private static UrlBuilder buildLangParams() {
        UrlBuilder urlBuilder = new UrlBuilder(YMKNetworkAPI.getOptionsUrl());
        // The locale is read from AccountManager each time this provider runs, not when
        // loadOptions is called.
        urlBuilder.addParameter("lang", AccountManager.getLocale());

        return urlBuilder;
    }

    /**
     * Any Throwable from the OptionsResponse constructor, checked or unchecked, is caught and
     * handed to ThrowableUtils.propagate. The same catch-and-propagate shape recurs in the other
     * inline parsers below.
     */
    private static OptionsResponse parseOptionsResponse(String rawData) {
        try {
            return new OptionsResponse(rawData);
        } catch (Throwable e) {
            // Whatever ThrowableUtils.propagate returns is thrown, so a failed construction never
            // yields a response object.
            throw ThrowableUtils.propagate(e);
        }
    }

    /**
     * Requests the template list for one type. The type and both flags are captured by the lambda,
     * so buildTemplateParams runs each time the provider is asked for a URL rather than once here.
     */
    public static RequestTask.Builder<JsonResponse> loadTemplatesByType(final String type, final boolean isMakeupCollection, final boolean inplace){
        return NetworkRequests.newTask(
            () -> buildTemplateParams(isMakeupCollection, type, inplace),
            RequestBuilderHelper::parseTemplatesResponse
        );
    }
    /**
     * Runs inside the provider lambda, so Value and TemplateUtils are read at URL-building time.
     * The version parameters go first, then lang, contentVer, type, inplace and country.
     */
    private static UrlBuilder buildTemplateParams(boolean isMakeupCollection, String type, boolean inplace) {
        final UrlBuilder url = new UrlBuilder(YMKNetworkAPI.getTemplatesUrl());

        // Makeup collection requests use the MAKEUP_COLLECTION version type and a fixed contentVer
        // of "4.0". All other types send the current TemplateUtils.TEMPLATE_VERSION instead, so the
        // two paths can report different content versions for the same type string.
        YMKNetworkAPI.addVersionParameters(url, isMakeupCollection ? Value.VersionType.MAKEUP_COLLECTION : Value.VersionType.DEFAULT);
        url.addParameter("lang", Value.getLanguage());
        url.addParameter("contentVer", isMakeupCollection ? "4.0" : String.valueOf(TemplateUtils.TEMPLATE_VERSION));
        url.addParameter("type", type);
        // Boolean.toString yields lowercase "true" or "false", unlike the phone-flag request,
        // which sends "True" or "False".
        url.addParameter("inplace", Boolean.valueOf(inplace).toString());
        // AppUtils.addCountryParam is given the parameter name to use, here "country", and
        // supplies the value itself.
        AppUtils.addCountryParam(url, "country");

        return url;
    }
    /**
     * Keeps the response as a generic JsonResponse and propagates construction failures as
     * parseOptionsResponse does.
     */
    private static JsonResponse parseTemplatesResponse(String rawData) {
        try {
            return new JsonResponse(rawData);
        } catch (Throwable e) {
            throw ThrowableUtils.propagate(e);
        }
    }

    /**
     * Both the provider and the converter come from CountryRequests and are created as soon as
     * this method runs. The typed result is a SkuResponse.
     */
    public static RequestTask.Builder<SkuResponse> loadCountryList(){
        return NetworkRequests.newTask(
            CountryRequests.countryRequest(),
            CountryRequests.countryResponse()
        );
    }

    /**
     * Builds the settings request from two anonymous classes. get adds only the common
     * YMKNetworkAPI parameters, and convert forwards to a typed parse, so the SettingsResponse
     * constructor's failures go through ThrowableUtils.propagate.
     */
    public static RequestTask.Builder<SettingsResponse> loadSettings() {
        return NetworkRequests.newTask(
            new UrlProvider() {
                @Override
                public UrlBuilder get() {
                    final UrlBuilder url = new UrlBuilder(YMKNetworkAPI.getSettingsUrl());
                    YMKNetworkAPI.addCommonParameters(url);
                    return url;
                }
            },
            new ResponseConverter() {
                @Override
                public Object convert(String response) {
                    // convert is declared to return Object, so the concrete SettingsResponse type
                    // of parse is visible only inside this converter.
                    return parse(response);
                }

                public SettingsResponse parse(String rawData) {
                    try {
                        return new SettingsResponse(rawData);
                    } catch (Throwable e) {
                        throw ThrowableUtils.propagate(e);
                    }
                }
            }
        );
    }

    /**
     * Takes no arguments; both the provider and the converter come from DataRequests.
     */
    public static RequestTask.Builder<DataResponse> loadData() {
        return NetworkRequests.newTask(
                DataRequests.createRequest(),
                DataRequests.getResponseConverter()
        );
    }

    /**
     * Loads contest results for a list of GUIDs. The list reference is captured by the lambda, so
     * any change to it before the provider runs shows up in the guid parameter.
     */
    public static RequestTask.Builder<ContestResponse> loadContestResults(List<String> list, RequestBuilderHelper.ContestType type) {
        return NetworkRequests.newTask(
                () -> buildContestParams(list, type),
                RequestBuilderHelper::parseContestResponse
        );
    }
    private static UrlBuilder buildContestParams(List list, RequestBuilderHelper.ContestType type) {
        UrlBuilder urlBuilder = new UrlBuilder(YMKNetworkAPI.getContestUrl());
        // All GUIDs go into a single guid parameter produced by IdUtils.join.
        urlBuilder.addParameter("guid", IdUtils.join(list));
        // Locale.ENGLISH keeps the lowercasing independent of the device's default locale: LOOK
        // becomes "look" and COLLAGE becomes "collage".
        urlBuilder.addParameter("type", type.toString().toLowerCase(Locale.ENGLISH));
        // The bcLocale value is read from AccountManager when the provider runs.
        urlBuilder.addParameter("bcLocale", AccountManager.getLocale());

        return urlBuilder;
    }

    private static ContestResponse parseContestResponse(String rawData) {
        try {
            return new ContestResponse(rawData);
        } catch (Throwable e) {
            throw ThrowableUtils.propagate(e);
        }
    }

    public static RequestTask.Builder<CustomerResponse> loadCustomers(final Collection<String> customerIds) {
        // Checks the collection itself before CustomerRequests.createRequest is called. Individual
        // elements are not checked here.
        Checks.checkNotNull(customerIds, "customerIds must not be null");

        return NetworkRequests.newTask(
                CustomerRequests.createRequest(customerIds),
                CustomerRequests.getResponseConverter()
        );
    }

    //EC
    public static RequestTask.Builder<GetReplacedECLinkResponse> loadReplacedLinks(final Collection<String> itemIds) {
        // Checks the collection before SkuRequests.itemIdsRequest is reached, so a null argument
        // fails in this method rather than inside the request factory.
        Checks.checkNotNull(itemIds, "ids must not be null");
        // Fetches replaced links through SkuRequests.itemIdsRequest and parses them with
        // SkuRequests.itemResponse into a GetReplacedECLinkResponse.
        return NetworkRequests.newTask(
                SkuRequests.itemIdsRequest(itemIds),
                SkuRequests.itemResponse()
        );
    }

    /** The AI scan of a photo: the look-transfer upload with its class id, revision and class revision. */
    public static RequestTask.Builder<LookDetection> buildAiScanRequest(String classId, String revision, String classRevision, NetworkFile.UploadFile file) {
        return loadAiTransfer(classId, revision, classRevision, file);
    }

    /**
     * Only the upload file is null-checked. mkId, countryCode and systemLanguage go to
     * AiTransferRequest.createRequest as given.
     */
    public static RequestTask.Builder<LookDetection> loadAiTransfer(String mkId, String countryCode, String systemLanguage, NetworkFile.UploadFile fileType){
        Checks.checkNotNull(fileType, "Ai transfer file must not be null");
        return NetworkRequests.newTask(
                AiTransferRequest.createRequest(mkId,countryCode, systemLanguage, fileType),
                AiTransferRequest.getResponseConverter()
        );
    }

    /**
     * Takes no arguments and yields a BrandsResponse. The skin-care loaders that follow also take
     * their provider and parser from SkinCareApis.
     */
    public static RequestTask.Builder<BrandsResponse> loadBrands(){
        return NetworkRequests.newTask(
                SkinCareApis.createSkinCareRequest(),
                SkinCareApis.getBrandsParser()
        );
    }
    /**
     * brandIds is passed unchecked into SkinCareApis.createBrandsRequest, whereas most id-based
     * loaders in this class null-check first.
     */
    public static RequestTask.Builder<BrandListResponse> loadBrandList(final Collection<String> brandIds){
        return NetworkRequests.newTask(
                SkinCareApis.createBrandsRequest(brandIds),
                SkinCareApis.getBrandListParser()
        );
    }
    /**
     * Same shape as loadBrandList, but for product ids, producing a ProductListResponse.
     */
    public static RequestTask.Builder<ProductListResponse> loadProductList(final Collection<String> productIds){
        return NetworkRequests.newTask(
                SkinCareApis.createProductsRequest(productIds),
                SkinCareApis.getProductListParser()
        );
    }

    /**
     * Takes no arguments; the skin-care list request is built and parsed by SkinCareApis.
     */
    public static RequestTask.Builder<SkinCareListResponse> loadSkinCareList(){
        return NetworkRequests.newTask(
                SkinCareApis.createSkinCareListRequest(),
                SkinCareApis.getSkinCareListParser()
        );
    }

    //brand
    public static RequestTask.Builder<BrandResponse> createBrandSettingRequest(final String brandId) {
        // Forwards to loadBrandResponse, so the brandId null check still applies.
        return loadBrandResponse(brandId);
    }

    /**
     * brandId must be non-null before BrandSettingRequest builds the provider and the parser.
     */
    public static RequestTask.Builder<BrandResponse> loadBrandResponse(final String brandId) {
        Checks.checkNotNull(brandId, "brandId must not be null");

        return NetworkRequests.newTask(
                BrandSettingRequest.createRequest(brandId),
                BrandSettingRequest.createParser()
        );
    }

    /**
     * Checks both brandId and displayType; timestamp is a primitive long and goes through as is.
     * loadBrandMakeupItems uses the same request factory but parses into GetTreeResponse and skips
     * these checks.
     */
    public static RequestTask.Builder<MakeupItemTreeResponse> loadMakeupItemTree(final String brandId, final long timestamp, final MakeupItemTreeManager.DisplayMakeupType displayType) {
        Checks.checkNotNull(brandId, "brandId must not be null");
        Checks.checkNotNull(displayType, "displayType must not be null");

        return NetworkRequests.newTask(
                MakeupItemTreeRequests.createRequest(brandId, timestamp, displayType),
                MakeupItemTreeRequests.getResponseConverter()
        );
    }

    /**
     * Both strings are checked before EnvPayloadRequests builds the provider and the parser.
     */
    public static RequestTask.Builder<BaseResponse> loadEnvResponse(final String payload, final String env){
        Checks.checkNotNull(payload, "payload must not be null");
        Checks.checkNotNull(env, "env must not be null");

        return NetworkRequests.newTask(
                EnvPayloadRequests.createRequest(payload, env),
                EnvPayloadRequests.createParser()
        );
    }

    /**
     * Builds an inline env payload request in which code goes out as payload and crosspromotion as
     * env. Neither buildEnvParams nor this method adds common parameters.
     */
    public static RequestTask.Builder<BaseResponse> loadEnvPayload(String code, String crosspromotion) {
        Checks.checkNotNull(code, "payload must not be null");
        Checks.checkNotNull(crosspromotion, "env must not be null");

        return NetworkRequests.newTask(
            () -> buildEnvParams(code, crosspromotion),
            RequestBuilderHelper::parseEnvResponse
        );
    }

    private static UrlBuilder buildEnvParams(String code, String crosspromotion) {
        final UrlBuilder url = new UrlBuilder(YMKNetworkAPI.getEnvPayloadUrl());
        url.addParameter("payload", code);
        url.addParameter("env", crosspromotion);

        return url;
    }
    private static BaseResponse parseEnvResponse(String rawData) {
        try {
            return new BaseResponse(rawData);
        } catch (Throwable e) {
            // If ThrowableUtils.propagate returns null, requireNonNull throws a
            // NullPointerException at this point instead.
            throw Objects.requireNonNull(ThrowableUtils.propagate(e));
        }
    }

    /**
     * barcodes and customerId both pass unchecked to BarcodeRequest.createRequest.
     */
    public static RequestTask.Builder<BarcodeListResponse> loadBarcodes(final Collection<String> barcodes, final String customerId) {
        return NetworkRequests.newTask(
                BarcodeRequest.createRequest(barcodes, customerId),
                BarcodeRequest.getResponseConverter()
        );
    }

    /**
     * Loads the ad list by ad unit ids. It has no null check, in contrast to loadAds.
     */
    public static RequestTask.Builder<AdListResponse> loadAdList(final Iterable<String> adUnitIDs) {
        return NetworkRequests.newTask(
                AdUnitsRequests.adUnitsRequest(adUnitIDs),
                AdUnitsRequests.adUnitsResponse()
        );
    }

    /**
     * Takes an Iterable rather than a Collection, so any iterable of ids is accepted. The enabled
     * flag is forwarded to AdRequests.createRequest.
     */
    public static RequestTask.Builder<AdResponse> loadAds(final Iterable<String> adUnitIDs, final boolean enabled) {
        Checks.checkNotNull(adUnitIDs, "adUnitIDs must not be null");

        return NetworkRequests.newTask(
                AdRequests.createRequest(adUnitIDs, enabled),
                AdRequests.getResponseConverter()
        );
    }

    /** Sends the photo mail. */
    public static RequestTask.Builder<String> send(final SendEmailRequests.Params mail) {
        // Runs the null check before SendEmailRequests builds the request. The parser comes from
        // SendEmailRequests.createParser, and the task's result type is String.
        Checks.checkNotNull(mail, "mail must not be null");

        return NetworkRequests.newTask(
                SendEmailRequests.createRequest(mail),
                SendEmailRequests.createParser()
        );
    }

    /**
     * All three strings must be non-null. The result is the String produced by the
     * BrandPayloadRequests parser.
     */
    public static RequestTask.Builder<String> loadEmailRequest(final String brandId, final String email, final String payload) {
        Checks.checkNotNull(brandId, "brandId must not be null");
        Checks.checkNotNull(email, "email must not be null");
        Checks.checkNotNull(payload, "payload must not be null");

        return NetworkRequests.newTask(
                BrandPayloadRequests.createRequest(brandId, email, payload),
                BrandPayloadRequests.createParser()
        );
    }

    /**
     * The domain must be non-null; the provider and the converter come from InitRequest.
     */
    public static RequestTask.Builder<InitResponse> loadDomainResponse(final String domain) {
        Checks.checkNotNull(domain, "domain must not be null");

        return NetworkRequests.newTask(
                InitRequest.createInitRequest(domain),
                InitRequest.createInitConverter()
         );
    }

    /**
     * The action collection must be non-null before ResultPagesRequests turns it into the request.
     */
    public static RequestTask.Builder<GetResultPagesResponse> loadResultPages(final Collection<String> action) {
        Checks.checkNotNull(action, "action must not be null");
        return NetworkRequests.newTask(
                ResultPagesRequests.resultPagesRequest(action),
                ResultPagesRequests.resultPagesResponse()
        );
    }

    /**
     * Builds a template version check for one type. Both type and ver must be non-null, and the
     * query carries them as a JSON array string.
     */
    public static RequestTask.Builder<TemplateVersionResponse> loadTemplateVersion(final String type, final String ver) {
        Checks.checkNotNull(type, "type must not be null");
        Checks.checkNotNull(ver, "version must not be null");

        return NetworkRequests.newTask(
            new UrlProvider() {
                @Override
                public UrlBuilder get() {
                    final UrlBuilder url = new UrlBuilder(YMKNetworkAPI.getTemplateVersionUrl());
                    YMKNetworkAPI.addCommonParameters(url);

                    try {
                        // Builds a one-element array holding an object with type and ver keys. It
                        // is sent as the templateVer parameter after the common parameters.
                        JSONArray typeAndVersion = new JSONArray();
                        JSONObject str = new JSONObject();

                        // On a fresh object, accumulate stores a single string value under each
                        // key, so the object ends up with exactly the passed type and ver.
                        str.accumulate("type", type);
                        str.accumulate("ver", ver);
                        typeAndVersion.put(str);

                        url.addParameter("templateVer", typeAndVersion.toString());
                        return url;
                    } catch (Throwable e) {
                        throw ThrowableUtils.propagate(e);
                    }
                }
            },
            new ResponseConverter() {
                @Override
                public Object convert(String response) {
                    return parse(response);
                }

                public TemplateVersionResponse parse(String rawData) {
                    try {
                        return new TemplateVersionResponse(rawData);
                    } catch (Throwable e) {
                        throw ThrowableUtils.propagate(e);
                    }
                }
            }
        );
    }

    /**
     * Constructs RequestTask.Builder directly from the MakeupCollectionRequest provider and
     * converter instead of calling NetworkRequests.newTask like the other loaders.
     */
    public static RequestTask.Builder<CollectionListResponse> loadCollectionList(){
        return new RequestTask.Builder<>(
            MakeupCollectionRequest.createCollectionRequest(),
            MakeupCollectionRequest.createCollectionConverter()
        );
    }

    /**
     * Loads the category list, with the provider and converter from CategoryListRequests.
     */
    public static RequestTask.Builder<CategoryListResponse> loadCategoryList(){
        return NetworkRequests.newTask(
                CategoryListRequests.createRequest(),
                CategoryListRequests.getResponseConverter()
        );
    }
    /** The launch configuration (its version and content). */
    public static RequestTask.Builder<com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.LaunchConfigResponse> loadLaunchConfig() {
        // Parses the launch config with a Gson converter built on the shared GsonBaseResponse.gson
        // instance. This is the same converter gsonParser builds, written out inline.
        return NetworkRequests.newTask(
                () -> {
                    final UrlBuilder url = new UrlBuilder(YMKNetworkAPI.getLaunchConfigUrl());
                    YMKNetworkAPI.addCommonParameters(url);
                    return url;
                },
                new ResponseConverter.GsonConverter<>(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.GsonBaseResponse.gson,
                        com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.LaunchConfigResponse.class));
    }

    /**
     * Adds only the common parameters and parses the body into ConfigResponse with the usual
     * propagate wrapper.
     */
    public static RequestTask.Builder<ConfigResponse> loadConfig() {
        return NetworkRequests.newTask(
            new UrlProvider() {
                @Override
                public UrlBuilder get() {
                    final UrlBuilder url = new UrlBuilder(YMKNetworkAPI.getConfigUrl());
                    YMKNetworkAPI.addCommonParameters(url);
                    return url;
                }
            },
            new ResponseConverter() {
                @Override
                public Object convert(String response) {
                    return parse(response);
                }

                public ConfigResponse parse(String rawData) {
                    try {
                        return new ConfigResponse(rawData);
                    } catch (Throwable e) {
                        throw ThrowableUtils.propagate(e);
                    }
                }
            }
        );
    }

    /**
     * exclusiveId is checked as soon as this method is called, although get reads it only when it
     * builds the URL.
     */
    public static RequestTask.Builder<BaseResponse> loadExclusiveItems(final String exclusiveId) {
        Checks.checkNotNull(exclusiveId,"exclusiveId must not be null");

        return NetworkRequests.newTask(
            new UrlProvider() {
                @Override
                public UrlBuilder get() {
                    final UrlBuilder url = new UrlBuilder(YMKNetworkAPI.getExclusiveItemsUrl());
                    // makeupVer tracks TemplateUtils.TEMPLATE_VERSION, while skuFormatVer is fixed.
                    // String.valueOf(4.0F) gives "4.0".
                    url.addParameter("makeupVer", String.valueOf(TemplateUtils.TEMPLATE_VERSION));
                    url.addParameter("skuFormatVer", String.valueOf(4.0F));
                    url.addParameter("exclusiveId", exclusiveId);
                    // Adds the common parameters after the endpoint-specific ones, whereas the
                    // other inline providers that add them do so first.
                    YMKNetworkAPI.addCommonParameters(url);
                    return url;
                }
            },
            new ResponseConverter() {
                @Override
                public Object convert(String response) {
                    return parse(response);
                }

                public BaseResponse parse(String rawData) {
                    try {
                        return new BaseResponse(rawData);
                    } catch (Throwable e) {
                        throw ThrowableUtils.propagate(e);
                    }
                }
            }
        );
    }

    /**
     * Requests one page of makeup items. Only order is checked, and jsonParser builds the response
     * from the MakeupItemListResponse string constructor.
     */
    public static RequestTask.Builder<com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.MakeupItemListResponse> loadMakeupItemList(final long categoryId, final int offset, final int limit, final GetMakeupItemList.Order order) {
        Checks.checkNotNull(order, "order must not be null");

        return NetworkRequests.newTask(
                GetMakeupItemList.createRequest(categoryId, offset, limit, order),
                jsonParser(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.MakeupItemListResponse::new)
        );
    }

    /**
     * Has no null checks; both strings go straight into BrandStoreSettingRequest.createRequest.
     */
    public static RequestTask.Builder<BrandStoreSetting> loadBrandStoreSetting(final String helpPostId, final String deepLink) {

        return NetworkRequests.newTask(
                BrandStoreSettingRequest.createRequest(helpPostId, deepLink),
                BrandStoreSettingRequest.createParser()
        );
    }

    /**
     * Builds the launcher feed URL from fixed product, version, versiontype and platform values,
     * then the account locale and the app version. It adds no common parameters.
     */
    public static RequestTask.Builder<GetLauncherFeedResponse> loadLauncherFeed(){
        return NetworkRequests.newTask(
                new UrlProvider() {
                    @Override
                    public UrlBuilder get() {
                        UrlBuilder url = new UrlBuilder(YMKNetworkAPI.getLauncherFeedUrl());
                        url.addParameter("product", "Makeup Camera Plus ");
                        url.addParameter("version", "1.0");
                        url.addParameter("versiontype", "for Android");
                        url.addParameter("platform", "Android");

                        // Reads the locale from AccountManager each time get runs.
                        String locale = AccountManager.getLocale();
                        url.addParameter("locale", locale);
                        url.addParameter("appVersion", Value.getAppVersion());

                        return url;
                    }
                }, new ResponseConverter() {
                    @Override
                    public Object convert(String response) {
                        return parse(response);
                    }
                    public GetLauncherFeedResponse parse(String rawData) {
                        try {
                            return new GetLauncherFeedResponse(rawData);
                        } catch (Throwable e) {
                            throw ThrowableUtils.propagate(e);
                        }
                    }
                });
    }

    //email contents
    public static RequestTask.Builder<String> loadEmailContent(EmailContentRequests.EmailContent emailContent) {
        // The content object must be non-null. The String result comes from the
        // EmailContentRequests converter.
        Checks.checkNotNull(emailContent, "emailContent must not be null");

        return NetworkRequests.newTask(
                EmailContentRequests.createRequest(emailContent),
                EmailContentRequests.getResponseConverter()
        );
    }

    /**
     * All four arguments must be non-null before ZipUploadRequests builds the upload request and
     * its parser.
     */
    public static RequestTask.Builder<BaseResponse> loadZipUpload(String secretId, File zipFile, String type, String mkId) {
        Checks.checkNotNull(secretId, "secretId must not be null");
        Checks.checkNotNull(zipFile, "zipFile must not be null");
        Checks.checkNotNull(type, "name must not be null");
        Checks.checkNotNull(mkId, "guid must not be null");

        return NetworkRequests.newTask(
                ZipUploadRequests.createRequest(secretId, zipFile, type, mkId),
                ZipUploadRequests.createParser()
        );
    }

    /**
     * Checks guids and brandId, but passes bcLocale unchecked. ContentListRequest builds the GUID
     * request and its converter.
     */
    public static RequestTask.Builder<TemplateListResponse> loadGuidBrandItems(final List<String> guids, final String brandId, final String bcLocale) {
        Checks.checkNotNull(guids, "guids must not be null");
        Checks.checkNotNull(brandId, "brandId must not be null");

        return NetworkRequests.newTask(
                ContentListRequest.createGuidsRequest(guids, brandId, bcLocale),
                ContentListRequest.createGuidsConverter()
        );
    }

    /**
     * eventIds is null-checked now but iterated only when get runs, so later changes to the
     * collection are reflected in the URL.
     */
    public static RequestTask.Builder<EventDetailsResponse> loadEventDetails(final Collection<String> eventIds) {
        Checks.checkNotNull(eventIds, "eventIds must not be null");

        return NetworkRequests.newTask(
            new UrlProvider() {
                @Override
                public UrlBuilder get() {
                    final UrlBuilder url = new UrlBuilder(YMKNetworkAPI.getEventDetailsUrl());
                    YMKNetworkAPI.addCommonParameters(url);

                    // Adds one eventIds entry per id, in the collection's iteration order; an
                    // empty collection adds none.
                    for (String eventId : eventIds) {
                        url.addParameter("eventIds", eventId);
                    }
                    // Adds the country parameter last, after the event ids.
                    AppUtils.addCountryParam(url, "country");

                    return url;
                }
            },
            new ResponseConverter() {
                @Override
                public Object convert(String response) {
                    return parse(response);
                }

                public EventDetailsResponse parse(String rawData) {
                    try {
                        return new EventDetailsResponse(rawData);
                    } catch (Throwable e) {
                        throw ThrowableUtils.propagate(e);
                    }
                }
            }
        );
    }

    /**
     * Checks type, eventId and brandId. index, length, categoryId and mysku are primitives, and
     * bcLocale is passed unchecked to ContentListRequest.
     */
    public static RequestTask.Builder<ContentResponse> loadEventItems(final ContentType type, final int index, final int length, final long categoryId, final boolean mysku, final String eventId, final String brandId, final String bcLocale) {
        Checks.checkNotNull(type, "type must not be null");
        Checks.checkNotNull(eventId, "eventId must not be null");
        Checks.checkNotNull(brandId, "brandId must not be null");

        return NetworkRequests.newTask(
                ContentListRequest.createContentRequest(type, index, length, categoryId, mysku, eventId, brandId, bcLocale),
                ContentListRequest.createContentConverter()
        );
    }

    /**
     * Builds a button post id request whose only parameter is a language value.
     */
    public static RequestTask.Builder<ButtonPostIdResponse> loadButtonPostId(){
        return NetworkRequests.newTask(
                new UrlProvider() {
                    @Override
                    public UrlBuilder get() {
                        final UrlBuilder url = new UrlBuilder(YMKNetworkAPI.getButtonPostIdUrl());

                        String locale = AccountManager.getLocale();
                        // TextUtils.isEmpty treats null and "" alike, so an unset account locale
                        // falls back to Value.getLanguage(). A non-empty locale is sent unchanged.
                        url.addParameter("lang", TextUtils.isEmpty(locale) ? Value.getLanguage() : locale);

                        return url;
                    }
                }, new ResponseConverter() {
                    @Override
                    public Object convert(String response) {
                        return parse(response);
                    }
                    public ButtonPostIdResponse parse(String rawData) {
                        try {
                            return new ButtonPostIdResponse(rawData);
                        } catch (Throwable e) {
                            throw ThrowableUtils.propagate(e);
                        }
                    }
                });
    }

    /**
     * Requests a paged category keyed by id. A call with three arguments resolves to this overload
     * and returns CategoryPageResponse; a call with two ints resolves to loadCategoryPage(int,
     * int), which returns CategoryResponse.
     */
    public static RequestTask.Builder<CategoryPageResponse> loadCategoryPage(long categoryId, int offset, int length){
        return NetworkRequests.newTask(
                CategoryRequests.createPageRequest(categoryId, offset, length),
                CategoryRequests.getPageConverter()
        );
    }

    /**
     * Loads the vendor list, with the provider and converter built by RegionRequests.
     */
    public static RequestTask.Builder<VendorListResponse> loadVendorList(){
        return NetworkRequests.newTask(
                RegionRequests.regionRequest(),
                RegionRequests.regionResponse()
        );
    }

    /**
     * Looks up a single film. The id goes out as filmIds with no common parameters, and the body
     * goes through ResponseConverter.StringConverter, so the result type is String.
     */
    public static RequestTask.Builder<String> loadFilmResponse(long filmId){
        return NetworkRequests.newTask(
                new UrlProvider() {
                    @Override
                    public UrlBuilder get() {
                        final UrlBuilder url = new UrlBuilder(YMKNetworkAPI.getFilmUrl());
                        // String.valueOf on the long gives its decimal form, e.g. 42 becomes "42".
                        url.addParameter("filmIds", String.valueOf(filmId));
                        return url;
                    }
                },
                new ResponseConverter.StringConverter()
        );
    }

    /**
     * Returns a raw String result. The query carries mid and one tids parameter built from the
     * whole collection.
     */
    public static RequestTask.Builder<String> loadMakeupItemsByTids(Collection<Long> tids){
        Checks.checkNotNull(tids, "tids must not be null");

        return NetworkRequests.newTask(
                new UrlProvider() {
                    @Override
                    public UrlBuilder get() {
                        final UrlBuilder url = new UrlBuilder(YMKNetworkAPI.getMakeupItemsByTidsUrl());
                        // Gets mid from YMKNetworkAPI.getMid and converts it with String.valueOf.
                        url.addParameter("mid", String.valueOf(YMKNetworkAPI.getMid()));
                        // Combines all tids into one value with IdUtils.join, whereas
                        // loadMakeupItemsByMkIds adds one entry per id.
                        url.addParameter("tids", IdUtils.join(tids));

                        return url;
                    }
                },
                new ResponseConverter.StringConverter()
        );
    }

    /**
     * Takes Long ids like loadMakeupItemsByTids, but sends each as its own mkIds entry and adds no
     * mid.
     */
    public static RequestTask.Builder<String> loadMakeupItemsByMkIds(Collection<Long> tids){
        Checks.checkNotNull(tids, "tids must not be null");

        return NetworkRequests.newTask(
                new UrlProvider() {
                    @Override
                    public UrlBuilder get() {
                        final UrlBuilder url = new UrlBuilder(YMKNetworkAPI.getMakeupItemsByMkIdsUrl());

                        // Converts each id with String.valueOf; an empty collection yields no
                        // mkIds entry.
                        for (Long tid : tids) {
                            url.addParameter("mkIds", String.valueOf(tid));
                        }

                        return url;
                    }
                },
                new ResponseConverter.StringConverter()
        );
    }
    /**
     * Builds the feed request from the common parameters, then language and country, and parses
     * the body into FeedResponse.
     */
    public static RequestTask.Builder<FeedResponse> loadFeedResponse(){
        return NetworkRequests.newTask(
                new UrlProvider() {
                    @Override
                    public UrlBuilder get() {
                        final UrlBuilder url = new UrlBuilder(YMKNetworkAPI.getFeedUrl());
                        YMKNetworkAPI.addCommonParameters(url);
                        // The language here comes from Value.getLanguage, whereas loadOptions and
                        // the launcher feed use the AccountManager locale.
                        url.addParameter("lang", Value.getLanguage());

                        AppUtils.addCountryParam(url, "country");
                        return url;
                    }
                },
                new ResponseConverter() {
                    @Override
                    public Object convert(String response) {
                        return parse(response);
                    }

                    public FeedResponse parse(String rawData) {
                        try {
                            return new FeedResponse(rawData);
                        } catch (Throwable e) {
                            throw ThrowableUtils.propagate(e);
                        }
                    }
                });
    }

    /** The sku series of the customers. */
    public static RequestTask.Builder<SkuSeriesResponse> loadCustomerResponse(final Collection<String> customerIds) {
        // The provider and the parser come from SkuSeriesRequest. customerIds is not null-checked
        // here, unlike in loadCustomers.
        return NetworkRequests.newTask(
                SkuSeriesRequest.createRequest(customerIds),
                SkuSeriesRequest.createParser()
        );
    }

    /**
     * payloads is passed unchecked to PayloadListRequests.createRequest.
     */
    public static RequestTask.Builder<PayloadListResponse> loadPayloadList(final List<String> payloads) {
        return NetworkRequests.newTask(
                PayloadListRequests.createRequest(payloads),
                PayloadListRequests.getResponseConverter()
        );
    }

    /**
     * The SKU list request is driven entirely by the config; SkuRequestFactory supplies both the
     * provider and the converter.
     */
    public static RequestTask.Builder<SkuListResponse> loadSkuItems(final SkuRequestTask.SkuRequestConfig setting) {
        Checks.checkNotNull(setting, "setting must not be null");

        return NetworkRequests.newTask(
                SkuRequestFactory.createSkuListRequest(setting),
                SkuRequestFactory.getSkuListConverter()
        );
    }

    /**
     * Checks both type and setting, and parses the body into SkuTypeResponse.
     */
    public static RequestTask.Builder<SkuTypeResponse> loadSkuType(final String type, final SkuRequestTask.SkuRequestConfig setting) {
        Checks.checkNotNull(type, "type must not be null");
        Checks.checkNotNull(setting, "setting must not be null");

        return NetworkRequests.newTask(
                SkuRequestFactory.createSkuTypeRequest(type, setting),
                SkuRequestFactory.getSkuTypeConverter()
        );
    }

    /**
     * Uses the V2 guid request and shares getSkuListConverter with loadSkuItems, so both yield
     * SkuListResponse.
     */
    public static RequestTask.Builder<SkuListResponse> loadSkusByGuids(final Collection<String> guids, final SkuRequestTask.SkuRequestConfig setting) {
        Checks.checkNotNull(guids, "guids must not be null");
        Checks.checkNotNull(setting, "setting must not be null");

        return NetworkRequests.newTask(
                SkuRequestFactory.createSkusByGuidsV2Request(guids, setting),
                SkuRequestFactory.getSkuListConverter()
        );
    }

    /**
     * The ad unit type and both GUID strings are passed unchecked to BannerRequests.createRequest.
     */
    public static RequestTask.Builder<BannerResponse> loadBannerAds(BannerUtils.BannerAdUnitType bannerAdUnitType, String likeGuids, String guids) {
        return NetworkRequests.newTask(
                BannerRequests.createRequest(bannerAdUnitType, likeGuids, guids),
                BannerRequests.bannerParser()
        );
    }

    /** One page of the category list. */
    public static RequestTask.Builder<CategoryResponse> loadCategoryPage(int offset, int length) {
        // Forwards to loadCategories with the same offset and length.
        return loadCategories(offset, length);
    }

    /**
     * Requests categories paged by offset and length, parsed by CategoryRequests.categoryParser.
     */
    public static RequestTask.Builder<CategoryResponse> loadCategories(int offset, int length){
        return NetworkRequests.newTask(
                CategoryRequests.createCategoryRequest(offset, length),
                CategoryRequests.categoryParser()
        );
    }

    /**
     * ids must be non-null. ItemIdRequests builds the request and parses the body into a
     * MakeupItemListResponse.
     */
    public static RequestTask.Builder<com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.MakeupItemListResponse> loadItemsByIds(final Collection<Long> ids) {
        Checks.checkNotNull(ids, "ids must not be null");

        return NetworkRequests.newTask(
                ItemIdRequests.createRequest(ids),
                ItemIdRequests.getResponseConverter()
        );
    }

    /**
     * Checks guids and relation, and forwards the three booleans to
     * GetMakeupItemByGuids.createRequest. Parsing uses jsonParser, as in loadMakeupItemList.
     */
    public static RequestTask.Builder<com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.MakeupItemListResponse> loadMakeupItemsByGuids(final Collection<String> guids, boolean useNewMakeupColor, GetMakeupItemByGuids.Relation relation, boolean useNewSkuFormat, boolean isIOS) {
        Checks.checkNotNull(guids, "guids must not be null");
        Checks.checkNotNull(relation, "relation must not be null");

        return NetworkRequests.newTask(
                GetMakeupItemByGuids.createRequest(guids, useNewMakeupColor, relation, useNewSkuFormat, isIOS),
                jsonParser(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.MakeupItemListResponse::new)
        );
    }

    /**
     * date must be non-null. The offset and count are forwarded to NoticeRequests.createRequest
     * unchanged.
     */
    public static RequestTask.Builder<NoticeListResponse> loadNotices(final Date date, final int nextPageOffset, final int requestCount) {
        Checks.checkNotNull(date, "beginDate must not be null");

        return NetworkRequests.newTask(
                NoticeRequests.createRequest(date, nextPageOffset, requestCount),
                NoticeRequests.getResponseConverter()
        );
    }

    /**
     * Adds no common parameters, only fixed product fields, the phone id and the flag.
     */
    public static RequestTask.Builder<BaseResponse> loadPhoneFlagResponse(boolean flag){
        return NetworkRequests.newTask(
            new UrlProvider() {
                @Override
                public UrlBuilder get() {
                    final UrlBuilder url = new UrlBuilder(YMKNetworkAPI.getPhoneFlagUrl());
                    url.addParameter("product", "Makeup Camera Plus ");
                    url.addParameter("version", "1.0");
                    url.addParameter("versiontype", "for Android");
                    url.addParameter("platform", "Android");
                    url.addParameter("phoneId", Value.getPhoneId());
                    // Sends the flag capitalised, true as "True" and false as "False", unlike the
                    // lowercase form used for inplace.
                    url.addParameter("on", flag ? "True" : "False");
                    return url;
                }
            },
            new ResponseConverter() {
                @Override
                public Object convert(String response) {
                    return parse(response);
                }

                public BaseResponse parse(String rawData) {
                    try {
                        return new BaseResponse(rawData);
                    } catch (Throwable e) {
                        throw ThrowableUtils.propagate(e);
                    }
                }
            }
        );
    }

    /**
     * names must be non-null before DownloadRequest builds the request and the parser.
     */
    public static RequestTask.Builder<DownloadResponse> loadNamedItems(final Collection<String> names) {
        Checks.checkNotNull(names, "names must not be null");

        return NetworkRequests.newTask(
                DownloadRequest.createRequest(names),
                DownloadRequest.createParser()
        );
    }

    /**
     * Returns a CategoryListResponse, the same type as loadCategoryList, but is built by
     * CategoryItemRequests from the given ids.
     */
    public static RequestTask.Builder<CategoryListResponse> loadCategoryItems(final Collection<Long> categoryIds) {
        Checks.checkNotNull(categoryIds, "categories must not be null");

        return NetworkRequests.newTask(
                CategoryItemRequests.createRequest(categoryIds),
                CategoryItemRequests.getResponseConverter()
        );
    }

    /**
     * Checks ids before TemplateCatalogRequest builds the request. loadTemplates forwards here.
     */
    public static RequestTask.Builder<TemplateCatalog.TemplateResponse> loadTemplateCatalog(final Collection<String> ids) {
        Checks.checkNotNull(ids, "ids must not be null");

        return NetworkRequests.newTask(
                TemplateCatalogRequest.createRequest(ids),
                TemplateCatalogRequest.createParser()
        );
    }

    /**
     * Adds the common parameters, then language and country, and parses the body into
     * CountryResponse.
     */
    public static RequestTask.Builder<com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.CountryResponse> loadCountry(){
        return NetworkRequests.newTask(new UrlProvider() {
            @Override
            public UrlBuilder get() {
                final UrlBuilder url = new UrlBuilder(YMKNetworkAPI.getCountryUrl());
                YMKNetworkAPI.addCommonParameters(url);

                url.addParameter("lang", Value.getLanguage());
                AppUtils.addCountryParam(url, "country");

                return url;
            }
        }, new ResponseConverter() {
            @Override
            public Object convert(String response) {
                return parse(response);
            }

            public com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.CountryResponse parse(String rawData) {
                try {
                    return new com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.CountryResponse(rawData);
                } catch (Throwable e) {
                    throw ThrowableUtils.propagate(e);
                }
            }
        });
    }

    /**
     * Builds the request with SkuRequests and parses the body into AdUnitsResponse with
     * SkuRequests.skuResponse.
     */
    public static RequestTask.Builder<AdUnitsResponse> loadSkuIds(final Collection<String> ids) {
        Checks.checkNotNull(ids, "ids must not be null");

        return NetworkRequests.newTask(
                SkuRequests.skuIdsRequest(ids),
                SkuRequests.skuResponse()
        );
    }

    // Loaders used by the cached requests of NetworkRequests.
    private static UrlProvider serviceRequest(final String serviceUrl, final Object... nameValues) {
        // Returns a lambda, so the URL is built anew on each get call, starting with the common
        // parameters before any pairs.
        return () -> {
            UrlBuilder url = new UrlBuilder(serviceUrl);
            YMKNetworkAPI.addCommonParameters(url);
            // Reads nameValues as name, value pairs. The test i + 1 < length stops before an
            // unpaired trailing name: with three entries, only the first pair is used.
            for (int i = 0; i + 1 < nameValues.length; i += 2) {
                Object value = nameValues[i + 1];
                // Casts each name to String, so a non-String name throws ClassCastException. An
                // Iterable value is joined with commas, e.g. ["a","b"] becomes "a,b". A String is
                // not Iterable, so it and values such as Boolean or Integer go to addParameter as
                // they are.
                url.addParameter((String) nameValues[i], value instanceof Iterable ? String.join(",", toStrings((Iterable<?>) value)) : value);
            }
            return url;
        };
    }

    /**
     * Converts each element with String.valueOf so numeric ids can be joined; a null element
     * becomes "null".
     */
    private static List<String> toStrings(Iterable<?> values) {
        List<String> list = new java.util.ArrayList<>();
        for (Object value : values) {
            list.add(String.valueOf(value));
        }
        return list;
    }

    /**
     * Builds a Gson-based converter for the given class on the shared GsonBaseResponse.gson
     * instance.
     */
    private static <T> ResponseConverter<T> gsonParser(Class<T> type) {
        return new ResponseConverter.GsonConverter<>(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.GsonBaseResponse.gson, type);
    }

    /**
     * Lets a constructor that takes the raw string and declares checked exceptions serve as a
     * method reference, e.g. BaseResponse::new.
     */
    private interface JsonConstructor<T> {
        T create(String rawData) throws Exception;
    }

    /**
     * Adapts such a constructor into a ResponseConverter. Exceptions are rethrown through
     * ThrowableUtils.propagate, but Errors are not caught here, unlike the Throwable catch in the
     * inline parsers.
     */
    private static <T> ResponseConverter<T> jsonParser(final JsonConstructor<T> constructor) {
        return rawData -> {
            try {
                return constructor.create(rawData);
            } catch (Exception e) {
                throw ThrowableUtils.propagate(e);
            }
        };
    }

    /**
     * brandId and locale become query parameters after the common ones, and the body is parsed
     * into BaseResponse.
     */
    public static RequestTask.Builder<BaseResponse> loadImageResponse(final String brandId, final String locale) {
        return NetworkRequests.newTask(serviceRequest(YMKNetworkAPI.getPhotoWebPageUrl(), "brandId", brandId, "locale", locale), jsonParser(BaseResponse::new));
    }

    /**
     * Joins ids into one comma-separated ids parameter and has Gson parse the body into
     * RacingModeResponse.
     */
    public static RequestTask.Builder<com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.RacingModeResponse> loadRacingMode(final Iterable<String> ids) {
        return NetworkRequests.newTask(serviceRequest(YMKNetworkAPI.getSkuSetTypesUrl(), "ids", ids), gsonParser(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.RacingModeResponse.class));
    }

    /**
     * Joins the guids list with commas; includeInactive is passed as a Boolean object.
     */
    public static RequestTask.Builder<TemplateListResponse> loadAdUnitResponse(final List<String> ids, final boolean includeInactive) {
        return NetworkRequests.newTask(serviceRequest(YMKNetworkAPI.getTemplatesByGuidsUrl(), "guids", ids, "includeInactive", includeInactive), jsonParser(TemplateListResponse::new));
    }

    /**
     * Builds the SKU tree request for a type and parses it into SkuListResponse with the shared
     * list converter.
     */
    public static RequestTask.Builder<SkuListResponse> loadSkuTypeItems(final String type, final SkuRequestTask.SkuRequestConfig setting) {
        return NetworkRequests.newTask(SkuRequestFactory.createSkuTreeRequest(type, setting), SkuRequestFactory.getSkuListConverter());
    }

    /**
     * Derives both the provider and the converter from setting alone, and the converter is built
     * for that setting.
     */
    public static RequestTask.Builder<com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.sku.GetSkusResponse> loadSkuGuidItems(final Collection<String> guids, final SkuRequestTask.SkuRequestConfig setting) {
        return NetworkRequests.newTask(SkuRequestFactory.createSkusByGuidRequest(setting), SkuRequestFactory.getSkusByGuidConverter(setting));
    }

    /**
     * Sends categoryId, page and pageSize as boxed numbers after the common parameters.
     */
    public static RequestTask.Builder<com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.FilmListResponse> loadFilms(final long categoryId, final int page, final int pageSize) {
        return NetworkRequests.newTask(serviceRequest(YMKNetworkAPI.getFilmUrl(), "categoryId", categoryId, "page", page, "pageSize", pageSize), jsonParser(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.FilmListResponse::new));
    }

    /**
     * Passes no pairs, so the URL carries only the common parameters.
     */
    public static RequestTask.Builder<com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.CustomerResponseParser> loadCustomerStatus() {
        return NetworkRequests.newTask(serviceRequest(YMKNetworkAPI.getCustomerInfoUrl()), jsonParser(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.CustomerResponseParser::new));
    }

    /**
     * Same shape as loadCustomerStatus, aimed at the brand activation URL and parsed into
     * LuxuryStatusResponse.
     */
    public static RequestTask.Builder<com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.LuxuryStatusResponse> loadLuxuryStatus() {
        return NetworkRequests.newTask(serviceRequest(YMKNetworkAPI.getBrandActivationUrl()), jsonParser(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.LuxuryStatusResponse::new));
    }

    /**
     * Overloads loadEmailContent but returns GetSkusResponse, forwarding setting.extraIds and
     * setting to loadSkuGuidItems. A null setting throws NullPointerException at the field read.
     */
    public static RequestTask.Builder<com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.sku.GetSkusResponse> loadEmailContent(final SkuRequestTask.SkuRequestConfig setting) {
        return loadSkuGuidItems(setting.extraIds, setting);
    }

    /**
     * Forwards to loadBrandList with the same ids.
     */
    public static RequestTask.Builder<BrandListResponse> loadSkincareBrands(final Collection<String> brandIds) {
        return loadBrandList(brandIds);
    }

    /**
     * Forwards to loadTemplateCatalog. A List satisfies its Collection parameter, and that
     * method's null check still applies.
     */
    public static RequestTask.Builder<TemplateCatalog.TemplateResponse> loadTemplates(final List<String> templateIds) {
        return loadTemplateCatalog(templateIds);
    }

    /**
     * Adds only the common parameters and has Gson parse the body into SkuResponse.
     */
    public static RequestTask.Builder<SkuResponse> loadColorProducts() {
        return NetworkRequests.newTask(serviceRequest(YMKNetworkAPI.getSkuUrl()), gsonParser(SkuResponse.class));
    }

    /**
     * Builds the same request as loadMakeupItemTree but parses it with jsonParser into
     * GetTreeResponse, with no null checks before MakeupItemTreeRequests.createRequest.
     */
    public static RequestTask.Builder<com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.GetTreeResponse> loadBrandMakeupItems(final String brandId, final long timestamp, final MakeupItemTreeManager.DisplayMakeupType displayType) {
        return NetworkRequests.newTask(MakeupItemTreeRequests.createRequest(brandId, timestamp, displayType), jsonParser(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.GetTreeResponse::new));
    }

    /**
     * Reads the makeup collection URL with common parameters only and has Gson parse the body into
     * MakeupCatalogResponse.
     */
    public static RequestTask.Builder<com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.MakeupCatalogResponse> loadMakeupCatalog() {
        return NetworkRequests.newTask(serviceRequest(YMKNetworkAPI.getMakeupCollectionUrl()), gsonParser(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.MakeupCatalogResponse.class));
    }

    /**
     * Uses the templates URL with the common parameters plus type and preview; preview goes in as
     * a Boolean object.
     */
    public static RequestTask.Builder<JsonResponse> loadLookList(final String type, final boolean force, final boolean preview) {
        return NetworkRequests.newTask(serviceRequest(YMKNetworkAPI.getTemplatesUrl(), "type", type, "preview", preview), jsonParser(JsonResponse::new));
    }

    /**
     * Joins brandIds into one comma-separated brandIds parameter and parses the body into
     * AdUnitsResponse.
     */
    public static RequestTask.Builder<AdUnitsResponse> loadPromotionPages(final Collection<String> brandIds) {
        return NetworkRequests.newTask(serviceRequest(YMKNetworkAPI.getAdUnitsUrl(), "brandIds", brandIds), jsonParser(AdUnitsResponse::new));
    }

    /**
     * Lists the contest kinds accepted by loadContestResults; each name is lowercased into the
     * type parameter.
     */
    public enum ContestType {
        LOOK,
        COLLAGE
    }

}

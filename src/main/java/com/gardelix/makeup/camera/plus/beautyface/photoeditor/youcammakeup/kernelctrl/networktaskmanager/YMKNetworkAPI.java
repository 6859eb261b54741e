/*
 * Builds every service address from one base. getServerUrl resolves the configured address,
 * getApiDomain replaces it with the domain from the held init answer once there is one, and each
 * getXxxUrl appends /service/V2/ plus its path on every call, so addresses follow the current
 * domain. Init runs through the task manager's future, or through reinitialize on its own thread.
 * Status queries such as isNetworkError, getMid and getCountryCode read whatever answer
 * YMKInitDomainHandler holds. The remaining nested types carry thumbnail requests and the error
 * types callers throw and test for.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.TestConfigHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.InitResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.AppContext;
import com.pf.common.utility.UrlBuilder;

import java.io.IOException;
import java.net.URI;
import java.util.Locale;

/**
 * Addresses of the app's web service and the parameters every request carries.
 * <p>
 * The base address is a setting: the system property {@value #PROPERTY_SERVER_URL} (or
 * {@value #PROPERTY_TESTBED_URL} while the test server is chosen in the test settings),
 * else the preference of the same name, else a local address. Once the init request has
 * answered, the API domain it names is used.
 */
public final class YMKNetworkAPI {

    public static final String PROPERTY_SERVER_URL = "ymk.server.url";
    public static final String PROPERTY_TESTBED_URL = "ymk.testbed.url";
    static final String DEFAULT_SERVER_URL = "http://127.0.0.1:8080";
    static final String DEFAULT_TESTBED_URL = "http://127.0.0.1:8081";
    /**
     * getServerUrl reads this only when the system property is empty; a RuntimeException while
     * opening it counts as unset.
     */
    private static final String PREF_NAME = "ymk_network_api";

    public enum ResponseStatus {
        /**
         * YMKInitDomainHandler treats only OK as success; any other status fails the init.
         */
        OK, ERROR, NOTFOUND, INVALIDFACE, EXPIRED, EXCEEDLIMITATION, NOTALLOWED, UNKNOWN_STATUS
    }

    private YMKNetworkAPI() {
    }

    // --- set-up ---

    public static void init(Context context) {
        // AppContext is set before initDomain so that getServerUrl, isNetworkAvailable and Value,
        // which all read it, can work once requests start.
        AppContext.init(context);
        initDomain();
    }

    /**
     * Runs the init request once; later calls get the same future. Its value is the API domain.
     */
    public static ListenableFuture<String> initDomain() {
        return NetworkTaskManagerProvider.getInstance().initialize();
    }

    /** After a server change: the init request runs again for the new server. */
    public static ListenableFuture<String> requestInit() {
        // Returns a new future, not the one that initDomain and getInitFuture give.
        return reinitialize();
    }

    public static ListenableFuture<String> getInitFuture() {
        return NetworkTaskManagerProvider.getInstance().getInitFuture();
    }

    /**
     * Forgets the last init answer and runs the init request again (e.g. after the server changed).
     */
    public static ListenableFuture<String> reinitialize() {
        // Clearing first means that, until the new answer arrives, getApiDomain returns the
        // configured address, isNetworkError reports true and getMid returns 0.
        YMKInitDomainHandler.clear();
        final SettableFuture<String> future = SettableFuture.create();
        // call blocks on the request, so it runs on a thread of its own; every call starts its own
        // thread and request.
        Thread thread = new Thread(() -> {
            try {
                future.set(new YMKInitDomainHandler().call());
            } catch (Throwable t) {
                // Throwable is caught so that any failure, including a non-OK status, completes
                // the future instead of ending the thread silently.
                future.setException(t);
            }
        }, "YMKNetworkAPI-reinit");
        // A daemon thread does not keep the process alive while the request waits.
        thread.setDaemon(true);
        thread.start();
        return future;
    }

    public static void onUserIdChanged() {
        // Blanks the init address that QuickLaunchPreferenceHelper keeps, then reruns init. The
        // returned future is dropped, so callers see the outcome only through later queries.
        QuickLaunchPreferenceHelper.setInitUrl("");
        reinitialize();
    }

    /**
     * Country code that the server reported, else the one stored in the preferences.
     */
    public static ListenableFuture<String> getCountryCode() {
        // A failed init becomes an empty value so the lookup below still runs. Both steps run on
        // the thread that completes the init future, through the direct executor.
        return Futures.transform(Futures.catching(getInitFuture(), Throwable.class, t -> "", MoreExecutors.directExecutor()),
                domain -> {
                    InitResponse response = YMKInitDomainHandler.getInitResponse();
                    String code = response != null ? response.getCountryCode() : null;
                    // An empty or null server code falls back to the stored one; a null there
                    // becomes "", so the future never yields null.
                    if (TextUtils.isEmpty(code)) {
                        code = QuickLaunchPreferenceHelper.getCountryCode();
                    }
                    return code != null ? code : "";
                }, MoreExecutors.directExecutor());
    }

    public static boolean isNetworkError() {
        // True when offline, and also when online but no init answer is held yet or after a
        // reinitialize has cleared it.
        return !isNetworkAvailable() || YMKInitDomainHandler.getInitResponse() == null;
    }

    public static boolean shouldShowNotice() {
        InitResponse response = YMKInitDomainHandler.getInitResponse();
        return response != null && response.hasNotice();
    }

    public static boolean isNetworkAvailable() {
        try {
            ConnectivityManager manager = (ConnectivityManager) AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing ConnectivityManager or no active network counts as offline, and a
            // RuntimeException while checking also gives false.
            NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
            return info != null && info.isConnected();
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static boolean isTestBedServer() {
        return TestConfigHelper.getInstance().isTestServer();
    }

    public static String getErrorMessage(Throwable error) {
        if (error == null) {
            return "";
        }
        // While the device is offline, every error is reported as no connection whatever its type;
        // a NoConnectionException always is.
        if (error instanceof NoConnectionException || !isNetworkAvailable()) {
            return "No network connection";
        }
        String message = error.getMessage();
        // When there is no message, the class's simple name is used, for example
        // "StatusErrorException".
        return message != null ? message : error.getClass().getSimpleName();
    }

    public static String getStorageRoot() {
        return DownloadFolderHelper.getStorageFolder();
    }

    public static long getMid() {
        InitResponse response = YMKInitDomainHandler.getInitResponse();
        // 0 until an init answer is held.
        return response != null ? response.getMid() : 0L;
    }

    // --- addresses ---

    /**
     * The configured base address, without a trailing slash.
     */
    public static String getServerUrl() {
        // The lookup order is the system property, then the preference under the same key, then
        // the default for the chosen server.
        boolean testBed = isTestBedServer();
        String property = testBed ? PROPERTY_TESTBED_URL : PROPERTY_SERVER_URL;
        // TextUtils.isEmpty treats null and "" alike, so an empty property counts as unset.
        String url = System.getProperty(property);
        if (TextUtils.isEmpty(url)) {
            try {
                url = AppContext.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(property, null);
            } catch (RuntimeException e) {
                url = null;
            }
        }
        if (TextUtils.isEmpty(url)) {
            url = testBed ? DEFAULT_TESTBED_URL : DEFAULT_SERVER_URL;
        }
        // For example, an address ending in "/" loses that one slash.
        return trimSlash(url);
    }

    /**
     * The API domain the init answer named, or the configured base address before that.
     */
    public static String getApiDomain() {
        InitResponse response = YMKInitDomainHandler.getInitResponse();
        String domain = response != null ? response.getApiDomain() : null;
        // An answer with an empty or missing domain is treated like no answer.
        return TextUtils.isEmpty(domain) ? getServerUrl() : trimSlash(domain);
    }

    private static String trimSlash(String url) {
        // url must not be null, and only one trailing slash is removed, so an address ending in
        // two slashes keeps one.
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    private static String service(String path) {
        // Reads the domain on every call, so no address is cached. For a domain D, getDataUrl
        // gives D/service/V2/getData.
        return getApiDomain() + "/service/V2/" + path;
    }

    public static String getOptionsUrl() { return service("getOptions"); }
    public static String getDataUrl() { return service("getData"); }
    public static String getCustomerInfoUrl() { return service("getCustomerInfo"); }
    public static String getEmailContentUrl() { return service("getEmailContent"); }
    public static String getTemplatesUrl() { return service("getTemplates"); }
    public static String getTemplatesByGuidsUrl() { return service("getTemplatesByGuids"); }
    public static String getTemplateVersionUrl() { return service("getTemplateVersion"); }
    public static String getTemplateCatalogUrl() { return service("getTemplateCatalog"); }
    public static String getSettingsUrl() { return service("getSettings"); }
    public static String getContestUrl() { return service("getContest"); }
    public static String getEnvPayloadUrl() { return service("getEnvPayload"); }
    public static String getConfigUrl() { return service("getConfig"); }
    public static String getLaunchConfigUrl() { return service("getLaunchConfig"); }
    public static String getExclusiveItemsUrl() { return service("getExclusiveItems"); }
    public static String getLauncherFeedUrl() { return service("getLauncherFeed"); }
    public static String getEventDetailsUrl() { return service("getEventDetails"); }
    public static String getButtonPostIdUrl() { return service("getButtonPostId"); }
    public static String getFilmUrl() { return service("getFilms"); }
    public static String getMakeupItemsByTidsUrl() { return service("getMakeupItemsByTids"); }
    public static String getMakeupItemsByMkIdsUrl() { return service("getMakeupItemsByMkIds"); }
    public static String getFeedUrl() { return service("getFeed"); }
    public static String getPhoneFlagUrl() { return service("getPhoneFlag"); }
    public static String getCountryUrl() { return service("getCountry"); }
    public static String getRegionUrl() { return service("getRegion"); }
    public static String getAdUnitsUrl() { return service("getAdUnits"); }
    public static String getAdUnitContentUrl() { return service("getAdUnitContent"); }
    public static String getSkuSetTypesUrl() { return service("getSkuSetTypes"); }
    public static String getSkuSetListUrl() { return service("getSkuSetList"); }
    public static String getStoreUrl() { return service("getStore"); }
    public static String getBrandStoreSettingUrl() { return service("getBrandStoreSetting"); }
    public static String getBrandSettingUrl() { return service("getBrandSetting"); }
    public static String getBrandListUrl() { return service("getBrandList"); }
    public static String getTutorialListUrl() { return service("getTutorialList"); }
    public static String getPhotoWebPageUrl() { return service("uploadPhotoWebPage"); }
    public static String getBrandActivationUrl() { return service("activateBrand"); }
    public static String getSwitchBrandUrl() { return service("switchBrand"); }
    public static String getBrandPayloadUrl() { return service("getBrandPayload"); }
    public static String getIdSystemDataUrl() { return service("getIdSystemData"); }
    public static String getCategoryListUrl() { return service("getCategoryList"); }
    public static String getNoticesUrl() { return service("getNotices"); }
    public static String getPayloadListUrl() { return service("getPayloadList"); }
    public static String getCollageTemplatesUrl() { return service("getCollageTemplates"); }
    public static String getSubscriptionIdsUrl() { return service("getSubscriptionIds"); }
    public static String getMakeupItemListUrl() { return service("getMakeupItemList"); }
    /**
     * When abTestDomain is true, "ab/" goes before the path, giving
     * D/service/V2/ab/getMakeupItemByGuids.
     */
    public static String getMakeupItemByGuidsUrl(boolean abTestDomain) { return service(abTestDomain ? "ab/getMakeupItemByGuids" : "getMakeupItemByGuids"); }
    public static String getMakeupCollectionUrl() { return service("getMakeupCollection"); }
    public static String getMakeupTreeUrl() { return service("getMakeupTree"); }
    public static String getSkuUrl() { return service("getSku"); }
    public static String getItemUrl() { return service("getItem"); }
    public static String getSkuTreeUrl() { return service("getSkuTree"); }
    public static String getSkuSeriesUrl() { return service("getSkuSeries"); }
    /**
     * A server type s adds the segment s/, giving D/service/V2/s/getSkusByGuids; a null or empty
     * type adds nothing.
     */
    public static String getSkusByGuidsUrl(String serverType) { return service(serverType(serverType) + "getSkusByGuids"); }
    public static String getSkusByGuidsMainBodyUrl(String serverType) { return service(serverType(serverType) + "getSkusByGuidsMainBody"); }
    /**
     * Unlike the others, this one uses /service/V3/ and does not go through service.
     */
    public static String getSkusByGuidsV2Url() { return getApiDomain() + "/service/V3/getSkusByGuids"; }
    public static String getRuleSyncUrl() { return service("ruleSync"); }
    public static String getFileUploadUrl() { return service("uploadFile"); }
    public static String getZipUploadUrl() { return service("uploadZip"); }
    public static String getUploadForAiUrl() { return service("uploadForAi"); }
    public static String getUploadForAiBaUrl() { return service("uploadForAiBa"); }
    public static String getAiRecommendProductsUrl() { return service("getAiRecommendProducts"); }
    public static String getWarmUpUrl() { return service("warmUp"); }
    public static String getServerTimestampUrl() { return service("getServerTimestamp"); }
    public static String getMkInfoUrl() { return service("getMkInfo"); }
    public static String getProductInfoUrl() { return service("getProductInfo"); }
    public static String getBarcodeUrl() { return service("getBarcode"); }
    public static String getDownloadUrl() { return service("getDownloadUrl"); }
    public static String getSendEmailUrl() { return service("sendEmail"); }
    public static String getSendMessageUrl() { return service("sendMessage"); }
    public static String getBannerUrl() { return service("getBanner"); }
    public static String getCategoryUrl() { return service("getCategory"); }
    public static String getContentUrl() { return service("getContent"); }
    /**
     * The skincare paths carry their own skincare/ segment inside V2.
     */
    public static String getSkincareListLastModifiedUrl() { return service("skincare/getListLastModified"); }
    public static String getSkincareBrandsUrl() { return service("skincare/getBrands"); }
    public static String getSkincareBrandInfoUrl() { return service("skincare/getBrandInfo"); }
    public static String getSkincareProductInfoUrl() { return service("skincare/getProductInfo"); }

    private static String serverType(String serverType) {
        return TextUtils.isEmpty(serverType) ? "" : serverType + "/";
    }

    // --- parameters ---

    /**
     * Adds the parameters every request carries.
     */
    public static UrlBuilder addCommonParameters(UrlBuilder url) {
        // Adds fixed platform, product and versiontype values plus the current app version and
        // language. The same builder is returned so calls can be chained.
        url.addParameter("platform", "Android");
        url.addParameter("product", "YouCam Makeup");
        // Empty when the package info can't be read.
        url.addParameter("version", Value.getAppVersion());
        url.addParameter("versiontype", "for Android");
        url.addParameter("lang", Value.getLanguage());
        return url;
    }

    /**
     * Adds the common parameters and the content version of the given kind.
     */
    public static UrlBuilder addVersionParams(UrlBuilder url, Value.VersionType type) {
        // Same as addVersionParameters; either name gives the same query.
        return addVersionParameters(url, type);
    }

    public static UrlBuilder addVersionParameters(UrlBuilder url, Value.VersionType type) {
        addCommonParameters(url);
        // The common parameters come first, then for example contentVer=1.0 for DEFAULT.
        url.addParameter("contentVer", type.getVersion());
        return url;
    }

    // --- requests and errors ---

    /**
     * A thumbnail to fetch into a folder named after an owner id.
     */
    public static class ThumbnailRequest {
        private final long id;
        private final String folderName;
        private final URI uri;
        private final String alternateId;

        public ThumbnailRequest(long id, String folderName, URI uri) {
            // With this constructor alternateId is null, so callers must allow for a null from
            // getAlternateId.
            this(id, folderName, uri, null);
        }

        public ThumbnailRequest(long id, String folderName, URI uri, String alternateId) {
            this.id = id;
            this.folderName = folderName;
            this.uri = uri;
            this.alternateId = alternateId;
        }

        public long getId() {
            return id;
        }

        public String getFolderName() {
            return folderName;
        }

        public URI getUri() {
            return uri;
        }

        public String getAlternateId() {
            return alternateId;
        }
    }

    /**
     * Like ThumbnailRequest, but with a string id and no alternate id.
     */
    public static class SimpleThumbnailRequest {
        private final String id;
        private final String folderName;
        private final URI uri;

        public SimpleThumbnailRequest(String id, String folderName, URI uri) {
            this.id = id;
            this.folderName = folderName;
            this.uri = uri;
        }

        public String getId() {
            return id;
        }

        public String getFolderName() {
            return folderName;
        }

        public URI getUri() {
            return uri;
        }
    }

    /**
     * This and the other Template, download and status exceptions are unchecked, so callers are
     * not forced to catch them. NoConnectionException extends IOException and is therefore
     * checked.
     */
    public static class TemplateNotFoundException extends RuntimeException {
        public TemplateNotFoundException() {
        }

        public TemplateNotFoundException(String message) {
            super(message);
        }
    }

    public static class TemplateNotSupportException extends RuntimeException {
        public TemplateNotSupportException() {
        }

        public TemplateNotSupportException(String message) {
            super(message);
        }
    }

    public static class TemplateOutOfDateException extends RuntimeException {
        public TemplateOutOfDateException() {
        }

        public TemplateOutOfDateException(String message) {
            super(message);
        }
    }

    public static class TemplateVersionTooLowException extends RuntimeException {
        public TemplateVersionTooLowException() {
        }
    }

    public static class DownloadFailedException extends RuntimeException {
        public DownloadFailedException() {
        }

        public DownloadFailedException(String message) {
            super(message);
        }
    }

    /**
     * YMKInitDomainHandler throws this with the non-OK status in its message.
     */
    public static class StatusErrorException extends RuntimeException {
        public StatusErrorException() {
        }

        public StatusErrorException(String message) {
            super(message);
        }
    }

    /**
     * getErrorMessage maps this type to the no-connection text whatever its message.
     */
    public static class NoConnectionException extends IOException {
        public NoConnectionException() {
        }

        public NoConnectionException(String message) {
            super(message);
        }
    }
}

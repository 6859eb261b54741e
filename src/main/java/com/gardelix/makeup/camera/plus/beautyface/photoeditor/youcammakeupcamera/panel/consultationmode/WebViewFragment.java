/*
 * Hosts a WebView configured from the fragment arguments. onCreate reads the URL, a JSON-encoded
 * Setting, a UTM source value and a browser-mode flag. onActivityCreated then builds, in order,
 * the WebView, the pull-to-refresh layout and the JsBridge. loadUrl decorates each URL with query
 * parameters, then loads it directly, routes it through the JS bridge after the first load, or
 * keeps it in webUrl until a WebView exists. The WebView is torn down in onDestroyView, and the
 * static cache directory is shared by every instance.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyberlink.beautycircle.BcLib;
import com.cyberlink.beautycircle.utility.js.JsBridge;
import com.cyberlink.beautycircle.utility.js.YouCamEvent;
import com.cyberlink.beautycircle.view.widgetpool.common.BiDirectionSwipeRefreshLayout;
import com.cyberlink.uma.UMAUniqueID;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.perfectcorp.attribution.InitialSource;
import com.perfectcorp.model.Model;
import com.pf.common.AppContext;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetworkUtils;
import com.pf.common.utility.Toaster;
import com.pf.common.utility.UrlBuilder;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * A {@link Fragment} with {@link WebView} instance and built in {@link WebViewClient}.
 */
public class WebViewFragment extends Fragment {

    /**
     * When loadUrl runs before a WebView exists, the decorated URL is stored here, and initWebView
     * loads it later.
     */
    protected String webUrl = "";
    /**
     * Becomes true after the first load into a live WebView; from then on loadUrl may hand URLs to
     * the JS bridge instead.
     */
    private boolean loaded = false;
    private String urlSource;
    private boolean browserMode;

    /**
     * These defaults apply when no setting JSON is given: JavaScript and wide viewport are on,
     * zoom and refresh are off, and the cache mode is LOAD_DEFAULT.
     */
    public static class Setting extends Model {
        boolean zoomEnabled;
        boolean refreshEnabled;
        boolean javaScriptEnabled = true;
        boolean useWideViewPort =  true;
        int cacheMode = WebSettings.LOAD_DEFAULT;
    }

    /**
     * Replaced by the parsed instance only when the setting argument string is non-empty.
     */
    private Setting setting;

    protected WebView webView;
    protected BiDirectionSwipeRefreshLayout refreshLayout;
    private WebSettings webSettings;
    protected JsBridge jsEventHandler;
    protected boolean resumed;
    /**
     * bindWebViewClient installs this client; a subclass can override that method to bind a
     * different one.
     */
    private final WebViewClient webViewClient = new WebViewClient();
    /**
     * Only stops the spinner, so a pull gesture does not reload the page.
     */
    private final SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            if (refreshLayout != null) {
                refreshLayout.setRefreshing(false);
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.webview_fragment_layout, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A default Setting is created first, so initWebView has settings even without arguments
        // or with an empty JSON string.
        setting = new Setting();
        if (getArguments() != null) {
            webUrl = getArguments().getString("WebViewFragment_PARAM_WEB_URL");
            final String settingStr = getArguments().getString("WebViewFragment_WEB_SETTING");
            this.urlSource = getArguments().getString("WebViewFragment_WEB_URL_SOURCE");
            this.browserMode = getArguments().getBoolean("WebViewFragment_WEB_BROWSER_MODE");
            if (!TextUtils.isEmpty(settingStr)) {
                this.setting = Model.fromJson(Setting.class, settingStr);
            }
        }
    }

    @Override
    public void onResume() {
        // The WebView is resumed before super.onResume, and the resumed flag is left set for
        // subclasses to read.
        if(this.webView != null) this.webView.onResume();
        resumed = true;
        super.onResume();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initWebView needs getView(), which exists once onCreateView has returned. The JsBridge
        // is created afterwards so that it wraps the WebView just found.
        this.initWebView();
        this.setupRefreshLayout();
        this.jsEventHandler = new JsBridge(this.webView);
    }

    private void initWebView() {
        // Any WebView left from an earlier call is destroyed before the view is looked up again.
        if(this.webView != null){
            this.webView.destroy();
        }

        if(this.getView() == null){
            return;
        }
        this.webView = (WebView)this.getView().findViewById(R.id.web_view) ;
        if(this.webView == null){
            return;
        }

        this.webSettings = this.webView.getSettings();

        // Enable WebView debugging for debug builds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && AppContext.isDebugBuild()) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // Bind the WebViewClient.
        this.bindWebViewClient(this.webView);

        // The JS interface is registered only when JavaScript is enabled.
        if (this.setting.javaScriptEnabled) {
            this.webSettings.setJavaScriptEnabled(true);
            this.addJsInterface(this.webView);
        }

        /*  Load the WebView at the largest zoom out level and automatically
            fill the entire viewable area of the screen. */
        if (this.setting.useWideViewPort) {
            this.webSettings.setUseWideViewPort(true);
        }
        this.webSettings.setLoadWithOverviewMode(true);

        // Enable zooming and display dynamic zoom controls
        if (this.setting.zoomEnabled) {
            this.webSettings.setBuiltInZoomControls(true);
            this.webSettings.setSupportZoom(true);
        }

        // Allow mixed content mode
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // File URLs may not access content from other origins.
        this.webSettings.setAllowUniversalAccessFromFileURLs(false);
        this.webSettings.setAllowFileAccessFromFileURLs(false);

        // Append app info to the User-Agent
        this.webSettings.setUserAgentString(
                this.webSettings.getUserAgentString()
                        + " ("
                        + AppContext.getContext().getPackageName()
                        + " "
                        + BcLib.getVersionName()
                        + " "
                        + UMAUniqueID.getUniqueId(AppContext.getContext())
                        + ")"
        ) ;
        this.webSettings.setDefaultTextEncodingName("utf-8");
        //Enable Cache(LoadCache,EnableCache,DatabaseCache)
        this.webSettings.setAppCacheEnabled(true);
        //Enable FileAccess
        this.webSettings.setAllowFileAccess(true);
        this.webSettings.setAllowContentAccess(true);
        //Enable Local Storage
        this.webSettings.setDomStorageEnabled(true);
        //Enable Database Cache
        this.webSettings.setDatabaseEnabled(true);
        // Mode 0 is Context.MODE_PRIVATE, and getDir creates the directory if it is absent.
        String dir = AppContext.getContext().getDir("database", 0).getPath();
        this.webSettings.setDatabasePath(dir);
        // Writes the static field. A null result means the directory could not be made, and the
        // app cache path is then left unset.
        cacheDir = getWebViewCacheDir(AppContext.getContext());
        if (null != cacheDir) {
            this.webSettings.setAppCachePath(cacheDir.getPath());
        }
        // Cache-first mode may be downgraded depending on network state; see applyCacheMode.
        this.applyCacheMode(this.setting.cacheMode);
        // Enable cookie
        CookieSyncManager.createInstance(this.getActivity());
        // A cookie-manager failure is logged, and setup goes on to start the sync and load the
        // URL.
        try {
            CookieManager.getInstance().setAcceptCookie(true);
            CookieManager.getInstance().acceptCookie();
        } catch (Exception e) {
            Log.warn("WebViewFragment", e.toString());
        }
        CookieSyncManager.getInstance().startSync();
        // Load url when init web view
        this.loadUrl(this.webUrl);
    }

    public void loadUrl(final String __url){
        this.loadUrl(__url, false);
    }

    /**
     * An empty or null URL shows a toast and returns without changing webUrl.
     */
    public void loadUrl(final String __url, final boolean enableJSEvent){
        if (TextUtils.isEmpty(__url)){
            Toaster.show("[DiscoverFragment] Url is empty");
            return;
        }

        String url = this.addUtmSource(__url);
        if (Uri.parse(url).getScheme() == null) {
            // To support "google.com" which misses protocol.
            url = "http://" + url;
        }

        // Browser mode also appends the install-attribution source and id as query parameters.
        if(this.browserMode){
            final UrlBuilder urlBuilder = new UrlBuilder(url);
            urlBuilder.addParameter("initial_source", InitialSource.getSource());
            urlBuilder.addParameter("initial_id", InitialSource.getId());
            url = urlBuilder.build();
        }

        if(this.webView != null){
            Log.debug("WebView Load Url:" + url);
            // Stops any load in progress so that the new URL replaces it.
            this.webView.stopLoading();
            // After the first load, the url is passed through the JS event bridge.
            if(this.loaded && enableJSEvent){
                if (this.jsEventHandler != null) {
                    YouCamEvent.openUrl(this.jsEventHandler, url);
                }
            }else {
                this.webView.loadUrl(url);
            }
            this.loaded = true;
        }else{
            // With no WebView yet, the fully decorated URL is kept, and initWebView later passes
            // it through loadUrl again.
            this.webUrl = url;
        }
    }

    /**
     * The value comes from the arguments and may be null when none was given.
     */
    private String addUtmSource(String url) {
        final UrlBuilder urlBuilder = new UrlBuilder(url);
        urlBuilder.addParameter("utm_source" , this.urlSource);
        return urlBuilder.build();
    }

    /**
     * Shared by every instance and by the static getter; reset to null when the directory cannot
     * be created.
     */
    private static File cacheDir;

    /**
     * Builds the File lazily under the app cache dir. Returns null for a null context, or when the
     * directory is missing and mkdirs fails; clearing the field then lets the next call try again.
     */
    public static File getWebViewCacheDir(Context context) {
        if (null == context) {
            return null;
        }
        if (null == cacheDir) {
            cacheDir = new File(context.getCacheDir(), "org.chromium.android_webview");
        }

        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            cacheDir = null;
        }
        return cacheDir;
    }

    @Override
    public void onDestroyView() {
        // Stops loading, destroys the WebView and clears the field, so a later initWebView starts
        // from a fresh lookup.
        this.destroyWebView();
        super.onDestroyView();
    }

    private void destroyWebView(){
        if(this.webView != null){
            this.webView.stopLoading();
            this.webView.destroy();
            this.webView = null;
        }
    }

    private void applyCacheMode(final int __mode){
        if(webSettings != null){
            int mode = __mode;
            // For example, LOAD_CACHE_ELSE_NETWORK becomes LOAD_DEFAULT while the network is up,
            // so cached pages are preferred only offline, and other modes pass through unchanged.
            // Nothing happens before initWebView sets webSettings.
            if(__mode == WebSettings.LOAD_CACHE_ELSE_NETWORK && NetworkUtils.isNetworkAvailable()){
                mode = WebSettings.LOAD_DEFAULT;
            }
            Log.debug("WebView updateCacheMode:" + mode);
            webSettings.setCacheMode(mode);
        }
    }

    /**
     * Registers the object under the name it reports, so page script reaches it by that name, for
     * example as control for ControlJsBridge.
     */
    protected void addJsInterface(@NonNull WebView webView){
        final JsInterface jsInterface = createJsInterface(webView);
        webView.addJavascriptInterface(jsInterface, jsInterface.getJsName());
    }

    // Binds ControlJsBridge by default
    protected JsInterface createJsInterface(@NonNull WebView webView){
        return new ControlJsBridge();
    }

    protected void bindWebViewClient(@NonNull WebView webView){
        webView.setWebViewClient(this.webViewClient);
    }

    /**
     * Any exception from building the script or running it, including a null jsEventHandler before
     * onActivityCreated, is logged and not rethrown.
     */
    protected void executeJsEvent(Callable<com.cyberlink.beautycircle.utility.js.JsBridge.Script> eventCallable){
        try {
            this.jsEventHandler.executeEvent(eventCallable.call());
        } catch (Exception e) {
            Log.error("WebViewFragment", "executeJSEvent exception", e);
        }
    }

    /**
     * When Setting.refreshEnabled is true, the layout gets the main style colours and the
     * spinner-stopping listener. Otherwise it is disabled, so pulling does nothing.
     */
    private void setupRefreshLayout(){
        if(this.getView() != null) {
            refreshLayout = (BiDirectionSwipeRefreshLayout) this.getView().findViewById(R.id.pull_to_refresh_layout);
            if (refreshLayout != null) {
                if (setting.refreshEnabled) {
                    refreshLayout.setColorSchemeResources(
                            R.color.bc_color_main_style,
                            R.color.bc_color_main_style,
                            R.color.bc_color_main_style,
                            R.color.bc_color_main_style
                    );
                    refreshLayout.setOnRefreshListener(refreshListener);
                } else {
                    refreshLayout.setEnabled(false);
                }
            }
        }
    }


    public interface JsInterface {
        String getJsName();
        @JavascriptInterface
        void action(String eventName, String sourceEventName);
    }

    /**
     * Default bridge, exposed to pages under the name "control", whose action receives an event
     * name and a source name.
     */
    public static class ControlJsBridge implements JsInterface{

        @Override
        public String getJsName(){
            return "control";
        }

        @Override
        @JavascriptInterface
        public void action(final String newState, final String source) {

        }
    }
}

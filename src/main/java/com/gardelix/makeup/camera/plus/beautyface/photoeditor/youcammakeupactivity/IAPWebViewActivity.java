package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.cyberlink.beautycircle.utility.js.JsBridge;
import com.cyberlink.beautycircle.utility.js.JsBridgeHelper;
import com.google.common.util.concurrent.ListenableFuture;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.RedirectController;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap.IAPWebStoreHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap.IapUtils;
import com.perfectcorp.model.Model;
import com.pf.common.utility.Log;

/**
 * The web store page: its page's ymk:// commands go to IAPWebStoreHelper, and while it is in front
 * it listens to what the helper answers and sends that back to the page. When it hands over to a
 * preview or a deep link, the helper stops the listening and remembers the item; it resumes when
 * that screen returns.
 */
public class IAPWebViewActivity extends WebViewerExActivity implements IAPWebStoreHelper.WebActionListener {

    /**
     * Request code of the screen the store hands over to; when a result comes back with it, the
     * activity registers with the helper again.
     */
    private static final int REQUEST_STORE_ITEM = 1205;

    /**
     * Only read for the log line in onWebAction.
     */
    private IAPWebStoreHelper.ItemMetaData itemMetaData;
    /**
     * Passed to every handleAction call and ended in onDestroy.
     */
    private final IapUtils iapUtils = new IapUtils();
    private final RedirectController redirectController = new RedirectController();
    /** Carries the helper's answers to the page once it has loaded. */
    private JsBridge jsBridge;
    /** The store page's address once built, the address a refresh is meant for, and whether it was loaded. */
    protected String webUrl;
    protected String currentUrl;
    protected boolean webContentLoaded;
    protected ListenableFuture<String> webStoreFuture;
    /** Whether the page was opened for a store item the store knows. */
    protected boolean isIntentSkuValid;
    /** The store page's colour-grid toggle, kept disabled until the page has loaded. */
    protected View bindColorGrid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindColorGrid = new View(this);
        IAPWebStoreHelper.addListener(this);
    }

    @Override
    protected void initWebView(WebView webView) {
        super.initWebView(webView);
        // Created before the client is set, so onPageFinished always finds it.
        jsBridge = new JsBridge(webView);
        webView.setWebViewClient(new PageClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String pageUrl) {
                Uri uri = Uri.parse(pageUrl);
                if (!"ymk".equals(uri.getScheme()) || uri.getHost() == null) {
                    return super.shouldOverrideUrlLoading(view, pageUrl);
                }
                IAPWebStoreHelper.handleAction(IAPWebViewActivity.this, uri.getHost(), uri, iapUtils, redirectController);
                // Returning true stops the WebView from loading the ymk URL itself.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String pageUrl) {
                super.onPageFinished(view, pageUrl);
                // Tells the bridge the page can now take messages; a web_ready action from the
                // page triggers the same call.
                jsBridge.onPageFinished();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // currentUrl stays null until a subclass sets it.
        refreshWebStore(currentUrl);
    }

    /** Loads the store page again; pages with a store override it. */
    public void refreshWebStore(String currentUrl) {
    }

    @Override
    protected void onDestroy() {
        // Removing the listener first stops new answers. Any already queued on the UI thread are
        // dropped by the isFinishing check in onWebAction.
        IAPWebStoreHelper.removeListener(this);
        jsBridge.destroy();
        iapUtils.endConnection();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_STORE_ITEM) {
            IAPWebStoreHelper.addListener(this);
        }
    }

    /** The store item the page handed over to another screen. */
    public void setItemMetaData(IAPWebStoreHelper.ItemMetaData item) {
        itemMetaData = item;
    }

    @Override
    public void onAction(final String message, final String action, Model model) {
        onWebAction(message, action, model);
    }

    /** Handles what the store page asks for. */
    public void onWebAction(final String message, final String action, Model model) {
        Log.debug("IAPWebViewActivity", "onAction " + action + " " + message
                + (itemMetaData != null ? " last item " + itemMetaData.guid : ""));
        // Helper answers may arrive on any thread, so all handling is posted to the UI thread and
        // skipped once the activity is finishing.
        runOnUiThread(() -> {
            if (isFinishing()) {
                return;
            }
            if ("layout".equals(action)) {
                // parseBoolean returns true only for "true" in any letter case, so any other
                // message hides the top bar.
                setTopBarVisible(Boolean.parseBoolean(message));
            } else if ("action_back".equals(action)) {
                handleBackPressed();
            } else if ("action_skip".equals(action)) {
                finish();
            } else if ("web_ready".equals(action)) {
                jsBridge.onPageFinished();
            } else {
                // Every other action, including ones this screen does not recognise, is forwarded
                // to the page as its model.
                JsBridgeHelper.send(jsBridge, model);
            }
        });
    }
}

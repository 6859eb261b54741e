/*
 * Hosts a web page for a consultation-mode virtual try-on and carries its results back into the
 * app. onCreate reads the try-on type from the fragment arguments, and onActivityCreated queues a
 * script that passes that type to the page. A bridge that names itself "control" receives the
 * page's events. A "virtualTryOnResult" event stores the chosen SKU item GUIDs in SkuManager2
 * under the type, then reports onTryOnResult to the registered listener on the UI thread. A
 * "backToAPP" event reports onBackToApp, and page-load completion is forwarded to jsEventHandler.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode;

import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.JavascriptCalls;
import com.pf.common.annotation.ConsultationAnnotation;

import java.util.Collections;
import java.util.List;

public class ConsultationWebFragment extends WebViewFragment {
    private String virtualType;
    private ConsultationWebFragment.WebControlListener listener;
    /**
     * Installed by bindWebViewClient in place of the base client; its only job is to tell
     * jsEventHandler when a page has finished loading.
     */
    private final WebViewClient webViewClient2 = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            jsEventHandler.onPageFinished();
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The script is built from virtualType, so it carries whatever onCreate read from the
        // arguments, or null when there were none.
        this.executeJsEvent(() -> {
            return ConsultationWebFragment.this.setupRefreshLayout();
        });
    }

    private com.cyberlink.beautycircle.utility.js.JsBridge.Script setupRefreshLayout() throws Exception {
        return JavascriptCalls.setVirtualTryOnType(this.virtualType);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments virtualType stays null, and both the queued script and the bridge then
        // receive null.
        if (this.getArguments() != null) {
            this.virtualType = this.getArguments().getString("WebViewFragmentWEB_VIRTUAL_TYPE");
        }
    }

    @Override
    protected WebViewFragment.JsInterface createJsInterface(WebView webView) {
        // The bridge copies virtualType when it is built, so it sees the argument value only if
        // onCreate has already run.
        return new ConsultationWebFragment.JsBridge(webView, this, this.virtualType);
    }

    @Override
    protected void bindWebViewClient(WebView mWebView) {
        mWebView.setWebViewClient(this.webViewClient2);
    }

    public void setListener(ConsultationWebFragment.WebControlListener listener) {
        this.listener = listener;
    }

    /**
     * Reports onBackToApp to the listener, if one is set; it runs on the UI thread when the page
     * sends "backToAPP".
     */
    public void initWebView() {
        if (this.listener != null) {
            this.listener.onBackToApp();
        }

    }

    /**
     * Reports onTryOnResult to the listener, if one is set; it runs on the UI thread after a
     * "virtualTryOnResult" event has stored its GUIDs.
     */
    public void destroyWebView() {
        if (this.listener != null) {
            this.listener.onTryOnResult();
        }

    }

    public interface WebControlListener {
        void onBackToApp();

        void onTryOnResult();
    }

    @ConsultationAnnotation
    private static final class SkuItemsPayload {
        /**
         * Gson fills this from the page's JSON. When the key is absent, the initializer's empty
         * list stays, so the stored GUID list is empty rather than null.
         */
        @com.google.gson.annotations.SerializedName(value = "skuItemGUIDs")
        private final List<String> skuItemGUIDs = Collections.emptyList();
    }

    static class JsBridge extends WebViewFragment.ControlJsBridge {
        protected final com.google.gson.Gson gson = (new com.google.gson.GsonBuilder()).create();
        private final WebView webView;
        private final ConsultationWebFragment owner;
        private final String virtualType;

        JsBridge(WebView webView, ConsultationWebFragment owner, String virtualType) {
            this.webView = webView;
            this.owner = owner;
            this.virtualType = virtualType;
        }

        @Override
        @JavascriptInterface
        public void action(String event, String payload) {
            if ("virtualTryOnResult".equalsIgnoreCase(event)) {
                ConsultationWebFragment.SkuItemsPayload p = this.gson.fromJson(payload, ConsultationWebFragment.SkuItemsPayload.class);
                // The GUIDs are stored before the UI-thread post, so a listener that reads
                // SkuManager2 in onTryOnResult already sees the new list.
                SkuManager2.getInstance().setVirtualTryOnSkuGuids(this.virtualType, p.skuItemGUIDs);
                Globals.runOnUiThread(this.owner::destroyWebView);
            } else if ("backToAPP".equalsIgnoreCase(event)) {
                Globals.runOnUiThread(this.owner::initWebView);
            }

        }

        @Override
        public String getJsName() {
            return "control";
        }
    }
}

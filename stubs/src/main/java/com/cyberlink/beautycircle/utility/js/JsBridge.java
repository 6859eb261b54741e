// Replaces the BeautyCircle web bridge: runs scripts in a page once it has loaded.
package com.cyberlink.beautycircle.utility.js;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import java.util.ArrayList;
import java.util.List;

public class JsBridge {
    /** A script to run in the page. */
    public interface Script {
        String toScript();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Script> pending = new ArrayList<>();
    private WebView webView;
    private boolean pageReady;

    public JsBridge(WebView webView) {
        this.webView = webView;
    }

    public WebView getWebView() {
        return webView;
    }

    /** Runs the script now if the page has loaded, otherwise once it has. */
    public void executeEvent(Script script) {
        if (script == null) {
            return;
        }
        synchronized (pending) {
            if (!pageReady) {
                pending.add(script);
                return;
            }
        }
        run(script);
    }

    /** The page has loaded: runs the scripts that waited for it. */
    public void onPageFinished() {
        List<Script> queued;
        synchronized (pending) {
            pageReady = true;
            queued = new ArrayList<>(pending);
            pending.clear();
        }
        for (Script script : queued) {
            run(script);
        }
    }

    public boolean isPageReady() {
        synchronized (pending) {
            return pageReady;
        }
    }

    public void destroy() {
        synchronized (pending) {
            pending.clear();
            pageReady = false;
        }
        YouCamEvent.unregister(this);
        webView = null;
    }

    private void run(Script script) {
        handler.post(() -> {
            WebView view = webView;
            if (view != null) {
                String js = script.toScript();
                if (js.startsWith("javascript:")) {
                    js = js.substring("javascript:".length());
                }
                view.evaluateJavascript(js, null);
            }
        });
    }
}

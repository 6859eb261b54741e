/*
 * Web viewer that loads a non-empty URL on the web view's message queue and passes the same URL to
 * the deep link handler.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import android.net.Uri;
import android.text.TextUtils;

import com.cyberlink.beautycircle.controller.activity.DeepLinkActivity;

public class LookHowToWebViewActivity extends WebViewerExActivity
{
    @Override
    public void openUrl(final String url)
    {
        if (!TextUtils.isEmpty(url))
        {
            Uri uri = Uri.parse(url);
            // Default to http when the URL has no scheme
            final String targetUrl = uri.getScheme() == null ? "http://" + url : url;

            // With no web view, nothing happens, and the deep link handler is not called either.
            if (webView != null)
            {
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again because the view may be cleared between posting and
                        // running.
                        if (webView != null) {
                            webView.loadUrl(targetUrl);
                        }
                        // Runs even if the view was cleared by then.
                        DeepLinkActivity.handleWebUrl(targetUrl);
                    }
                });
            }
        }
    }
}

/*
 * Web viewer that treats the configured expired brand page as expired. When the opened url equals
 * that page, shouldOverrideExpired returns true and onResume disables TaskExecutor for this
 * activity. openUrl adds an http scheme when one is missing, posts the load to the web view's
 * queue and passes the url to DeepLinkActivity.handleWebUrl.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import android.net.Uri;
import android.text.TextUtils;

import com.cyberlink.beautycircle.controller.activity.DeepLinkActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.WebPageManager;
import com.pf.common.utility.TaskExecutor;

public class ExpiredWebViewActivity extends WebViewerExActivity
{
    private boolean isExpiredUrlSet() {
        final String url = WebPageManager.getExpiredBrandPageUrl();
        // This is true only when the page URL is non-empty and equal to the opened url.
        return !TextUtils.isEmpty(url) && this.url.equals(url);
    }
    
    @Override
    protected boolean shouldOverrideExpired() {
        return this.isExpiredUrlSet() || super.shouldOverrideExpired();
    }
    
    @Override
    public void openUrl(String string) {
        if (!TextUtils.isEmpty(string)) {
            if (Uri.parse(string).getScheme() == null) {
                string = "http://" + string;
            }
            // Without a web view the url is dropped and the deep-link handler never sees it.
            if (this.webView != null) {
                final String finalString = string;
                this.webView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again because the view may be cleared before the posted task
                        // runs. Even so, the deep-link call below still runs.
                        if (ExpiredWebViewActivity.this.webView != null) {
                            ExpiredWebViewActivity.this.webView.loadUrl(finalString);
                        }
                        DeepLinkActivity.handleWebUrl(finalString);
                    }
                });
            }
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        if (this.isExpiredUrlSet()) {
            TaskExecutor.setEnabled(this, false);
        }
    }
}

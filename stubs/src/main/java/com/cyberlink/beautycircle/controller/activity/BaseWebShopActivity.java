// Replaces the BeautyCircle web-shop page: an AppCompat activity showing shop pages in a WebView, passing app links to handleDeepLink.
package com.cyberlink.beautycircle.controller.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.cyberlink.beautycircle.BaseActivity;
import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.view.LauncherCameraView;

public class BaseWebShopActivity extends BaseActivity {
    /** The "live now" notice shown over the shop. */
    public static class LiveNotificationController {
        private final View view;

        LiveNotificationController(View view) {
            this.view = view;
        }

        public void show() {
            view.setVisibility(View.VISIBLE);
        }

        public void dismiss() {
            view.setVisibility(View.GONE);
        }
    }

    protected WebView webView;
    private TextView networkErrorView;
    private LiveNotificationController liveNotificationController;
    private String sourceType;
    private boolean liveStateResumed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        initControls();
        handleIntent(getIntent());
    }

    /** Builds the page: the web view, a network-error notice and the live notice. */
    protected void initViews() {
        FrameLayout root = new FrameLayout(this);
        webView = new WebView(this);
        root.addView(webView);
        networkErrorView = new TextView(this);
        networkErrorView.setText("No network connection");
        networkErrorView.setVisibility(View.GONE);
        root.addView(networkErrorView);
        // The picture-in-picture camera with its live notice, the full-screen camera area and the
        // product info panel, under the ids the app's resources give them.
        LauncherCameraView cameraView = new LauncherCameraView(this);
        cameraView.setId(appId("pip_camera_reference_view"));
        TextView liveNotice = new TextView(this);
        liveNotice.setId(appId("ycs_live_notification"));
        liveNotice.setVisibility(View.GONE);
        cameraView.addView(liveNotice);
        root.addView(cameraView);
        View focusArea = new View(this);
        focusArea.setId(appId("item_focus_area_full_screen_camera"));
        root.addView(focusArea);
        FrameLayout productInfo = new FrameLayout(this);
        productInfo.setId(appId("product_info_container"));
        root.addView(productInfo);
        liveNotificationController = new LiveNotificationController(liveNotice);
        setContentView(root);
    }

    private int appId(String name) {
        return getResources().getIdentifier(name, "id", getPackageName());
    }

    /** Hooks the web view's links up to handleDeepLink. */
    protected void initControls() {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                String scheme = uri.getScheme();
                if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                    return false;
                }
                return handleDeepLink(uri) || Intents.tryStartActivity(BaseWebShopActivity.this, uri);
            }
        });
    }

    /** Opens the page the intent names in "RedirectUrl". */
    protected void handleIntent(Intent intent) {
        if (intent != null && intent.getStringExtra("RedirectUrl") != null) {
            openUrl(intent.getStringExtra("RedirectUrl"), intent.getStringExtra("SourceType"));
        }
    }

    protected void openUrl(String url, String sourceType) {
        this.sourceType = sourceType;
        showNetworkError(false);
        if (webView != null && url != null) {
            webView.loadUrl(url);
        }
    }

    protected String getSourceType() {
        return sourceType;
    }

    protected void showNetworkError(boolean show) {
        if (networkErrorView != null) {
            networkErrorView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        if (webView != null) {
            webView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /** @return true when the app link was handled here */
    public boolean handleDeepLink(Uri uri) {
        return false;
    }

    /** Opens a BeautyCircle post in the post page. */
    protected void openPost(long postId, String sourceType) {
        Intents.openPost(this, postId, false, 0, null, sourceType, null);
    }

    @Override
    protected boolean handleBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.handleBackPressed();
    }

    public LiveNotificationController getLiveNotificationController() {
        return liveNotificationController;
    }

    /** Live shows are followed again after the camera panel closed. */
    protected void resumeLiveState() {
        liveStateResumed = true;
    }

    protected boolean isLiveStateResumed() {
        return liveStateResumed;
    }

    /** No live show is known here, so the notice stays hidden. */
    protected void refreshLiveNotification() {
        if (liveNotificationController != null) {
            liveNotificationController.dismiss();
        }
    }
}

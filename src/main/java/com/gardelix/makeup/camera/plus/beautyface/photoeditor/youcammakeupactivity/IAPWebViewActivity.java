package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.common.util.concurrent.ListenableFuture;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap.IAPWebStoreHelper;
import com.perfectcorp.model.Model;
import com.pf.common.utility.Log;

/**
 * The web store page: it listens to what the store page asks for (IAPWebStoreHelper) while it is
 * in front. When it hands over to a preview or a deep link, the helper stops the listening and
 * remembers the item; it resumes when that screen returns.
 */
public class IAPWebViewActivity extends WebViewerExActivity implements IAPWebStoreHelper.WebActionListener {

    private static final int REQUEST_STORE_ITEM = 1205;

    private IAPWebStoreHelper.ItemMetaData itemMetaData;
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
    protected void onResume() {
        super.onResume();
        refreshWebStore(currentUrl);
    }

    /** Loads the store page again; pages with a store override it. */
    public void refreshWebStore(String currentUrl) {
    }

    @Override
    protected void onDestroy() {
        IAPWebStoreHelper.removeListener(this);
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
        runOnUiThread(() -> {
            if (isFinishing()) {
                return;
            }
            if ("layout".equals(action)) {
                setTopBarVisible(Boolean.parseBoolean(message));
            } else if ("action_back".equals(action)) {
                handleBackPressed();
            } else if ("action_skip".equals(action)) {
                finish();
            }
        });
    }
}

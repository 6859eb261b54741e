package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import android.content.Intent;
import android.os.Bundle;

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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IAPWebStoreHelper.addListener(this);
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

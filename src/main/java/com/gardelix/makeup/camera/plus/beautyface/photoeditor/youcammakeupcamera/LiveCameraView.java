/*
 * Describes a live camera screen to the code that drives it. The void methods push loading,
 * progress, SKU, title, message, preview and enable-state changes to the screen, and the getters
 * read back its mode, tab category, camera session, cart widget and state flags.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera;

import android.net.Uri;

import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKLiveCamEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.pf.makeupcam.camera.CameraSession;

public interface LiveCameraView {
    void showLoading();

    void hideLoading();

    void showImageUri(Uri imageUri);

    void showSku(SkuUnit sku, int catIdx);

    void setTitle(CharSequence title);

    void setPanelEnabled(boolean enabled);

    void showMessage(String message);

    void showPreviewUri(Uri uri);

    void setViewStatus(int corner);

    void setButtonEnabled(boolean enabled);

    void setProgress(int progress);

    void setOverlayVisible(boolean overlayVisible);

    YMKLiveCamEvent.Mode getMode();

    LiveCategoryCtrl.TabCategory getTabCategory();

    CameraSession getCameraSession();

    ShoppingCartWidget getShoppingCartWidget();

    /**
     * isDownloadEnabled is derived from this, so returning true also turns off downloads unless an
     * implementation overrides that default.
     */
    boolean isSponsoredMode();

    boolean isLiveCamMode();

    boolean isCameraReady();

    boolean isPanelVisible();

    /** Looks can be downloaded from the panels; a sponsored session shows only the sponsor's. */
    default boolean isDownloadEnabled() {
        return !isSponsoredMode();
    }
}

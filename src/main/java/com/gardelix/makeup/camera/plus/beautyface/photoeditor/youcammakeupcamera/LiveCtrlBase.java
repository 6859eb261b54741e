/*
 * Declares what a live camera controller offers the panels and units it hosts. There are queries
 * for its mode, tab, session, cart widget and state flags, and commands that drive the screen:
 * panel entry and exit, hints, messages, preview images, SKU display, intensity, colour index, and
 * the shutter and compare controls.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera;

import android.net.Uri;

import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKLiveCamEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.pf.makeupcam.camera.CameraSession;

/**
 * What a live camera controller without makeup categories (the skin care camera) offers the
 * panels and units it hosts: its session and state, and the screen elements they drive.
 */
public interface LiveCtrlBase {

    YMKLiveCamEvent.Mode getMode();

    /**
     * The tab type comes from LiveCategoryCtrl even though this contract has no makeup categories.
     */
    LiveCategoryCtrl.TabCategory getTabCategory();

    CameraSession getCameraSession();

    ShoppingCartWidget getShoppingCartWidget();

    boolean isSponsoredMode();

    boolean isLiveCamMode();

    boolean isVideoMode();

    boolean isCapturing();

    void onEnterPanel();

    void onLeavePanel();

    void showPreviewUri(Uri imagePath);

    void showSku(SkuUnit sku, int sessionId);

    void showHint(CharSequence hint);

    void setPanelEnabled(boolean enabled);

    void showMessage(String message);

    void openUri(Uri uri);

    void setIntensity(int intensity);

    void setColorIndex(int index);

    void setShutterVisible(boolean visible);

    void setCompareVisible(boolean visible);
}

/*
 * Shows the skin-care product the advisor chose in the camera's shopping cart widget. reload reads
 * the product id from EffectManager and shows the product only when the id differs from
 * shownProductId. It then sends an acknowledgement when the camera is a MessageSender. onResume
 * runs reload only until a product has been shown, and refresh clears the remembered id so the
 * same product is shown again.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.doserver.msg.MessageHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.doserver.msg.MessageSender;
import com.pf.makeupcam.camera.EffectManager;
import com.pf.ymk.model.BeautyMode;

/**
 * The skin-care panel of a video consultation on the customer's side: it shows the skin-care
 * product the advisor sent (kept in {@link EffectManager}) in the shopping cart widget.
 */
public class SkincarePanel extends OverlayPanel implements RefreshablePanel {
    private String shownProductId;

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.UNDEFINED;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // An empty container; the product is drawn by the camera's cart widget, not by this view.
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        if (shownProductId == null) {
            reload();
        }
    }

    /** Shows the product the advisor sent, and acknowledges the advisor's try-on once it shows. */
    @Override
    public void reload() {
        String productId = EffectManager.getInstance().getSkinCareProductId();
        // With no product yet, or no camera, nothing changes and no acknowledgement is sent; the
        // same holds when the camera has no cart widget.
        if (TextUtils.isEmpty(productId) || makeupCamera == null) {
            return;
        }
        ShoppingCartWidget cart = makeupCamera.getShoppingCartWidget();
        if (cart != null) {
            // Example: the same id arriving twice shows the product once, but the acknowledgement
            // still goes out on each call.
            if (!productId.equals(shownProductId)) {
                cart.showProduct(productId);
                shownProductId = productId;
            }
            if (makeupCamera instanceof MessageSender) {
                ((MessageSender) makeupCamera).onSendAck(MessageHelper.Error.NONE);
            }
        }
    }

    @Override
    public void refresh() {
        // Forgetting the id makes reload show the current product again, even when it is
        // unchanged.
        shownProductId = null;
        reload();
    }

    /** The product the panel shows, or null before one was sent. */
    @Nullable
    public String getShownProductId() {
        return shownProductId;
    }
}

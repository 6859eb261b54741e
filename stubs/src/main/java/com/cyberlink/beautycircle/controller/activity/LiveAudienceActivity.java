// Replaces the BeautyCircle live-show audience page: an AppCompat activity with the live panel and floating window its subclass drives.
package com.cyberlink.beautycircle.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import com.cyberlink.beautycircle.BaseActivity;
import com.cyberlink.beautycircle.model.network.NetworkLive;
import com.cyberlink.beautycircle.model.network.NetworkStore;
import com.cyberlink.beautycircle.view.widgetpool.common.draggablepanel.DraggableLivePanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.StateRestorable;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.pf.common.utility.Log;
import com.perfectcorp.model.network.store.CheckoutResponse;
import java.util.List;
import ycl.livecore.pages.live.LiveCameraHost;
import ycl.livecore.pages.live.fragment.AudienceFragment;

public class LiveAudienceActivity extends BaseActivity {
    /** The live panel. */
    protected AudienceFragment enterPanel;
    /** The floating window holding the live panel. */
    protected DraggableLivePanel redirectFromExclusiveMode;
    /** The live video area. */
    protected View liveView;
    protected boolean isBradLive;
    protected boolean createLocalSkuCompletable;
    protected boolean initColorPickerButton;
    protected boolean initExclusiveButtonStub;
    /** The products the live sells as the live server listed them (a JSON array), null until it answered. */
    private volatile String liveProducts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int layoutId = getLayoutId();
        if (layoutId != 0) {
            setContentView(layoutId);
        }
        redirectFromExclusiveMode = new DraggableLivePanel(this);
        redirectFromExclusiveMode.setId(View.generateViewId());
        liveView = new View(this);
        redirectFromExclusiveMode.addView(liveView);
        ViewGroup content = findViewById(android.R.id.content);
        if (content != null) {
            content.addView(redirectFromExclusiveMode);
        }
        enterPanel = new AudienceFragment();
        getSupportFragmentManager().beginTransaction()
                .add(redirectFromExclusiveMode.getId(), enterPanel).commitAllowingStateLoss();
        long liveId = getIntent().getLongExtra("LiveId", 0L);
        if (liveId > 0L) {
            Futures.addCallback(NetworkLive.listProducts(liveId), new FutureCallback<String>() {
                @Override
                public void onSuccess(String products) {
                    liveProducts = products;
                }

                @Override
                public void onFailure(Throwable t) {
                    Log.error("LiveAudienceActivity", "live products", t);
                }
            }, MoreExecutors.directExecutor());
        }
    }

    /** The live's shopping bag shows once the live server listed what the live sells. */
    public boolean hasShoppingBag() {
        return liveProducts != null;
    }

    /**
     * The viewer taps the shopping bag: a page with the try-on camera enters it with the live's
     * cart, and lists the live's products in its products bar.
     */
    public void openShoppingBag() {
        if (liveProducts == null) {
            return;
        }
        if (this instanceof LiveCameraHost) {
            ((LiveCameraHost) this).enterCameraMode(new Intent().putExtra("SponsoredMode", true)
                    .putExtra("extra_contain_shopping_cart", true));
        }
        if (this instanceof StateRestorable) {
            Bundle products = new Bundle();
            products.putString("KEY_SKU_PRODUCT_INFO_LIST", liveProducts);
            ((StateRestorable) this).restoreState(products);
        }
    }

    protected int getLayoutId() {
        return 0;
    }

    protected AudienceFragment getAudienceFragment() {
        return enterPanel;
    }

    protected ListenableFuture<CheckoutResponse> createCheckoutRequest(List<String> productIds, Long cartId, String token,
                                                                       String sourceType, String sourceId) {
        return NetworkStore.INSTANCE.checkout(productIds, cartId, token, sourceType, sourceId);
    }

    @Override
    protected boolean handleBackPressed() {
        if (enterPanel != null && enterPanel.isFloatingWindow()) {
            enterPanel.setUIMode(enterPanel.getPreviousUIMode());
            return true;
        }
        return super.handleBackPressed();
    }
}

// Replaces the BeautyCircle live-show audience page: an AppCompat activity with the live panel and floating window its subclass drives.
package com.cyberlink.beautycircle.controller.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import com.cyberlink.beautycircle.BaseActivity;
import com.cyberlink.beautycircle.model.network.NetworkStore;
import com.cyberlink.beautycircle.view.widgetpool.common.draggablepanel.DraggableLivePanel;
import com.google.common.util.concurrent.ListenableFuture;
import com.perfectcorp.model.network.store.CheckoutResponse;
import java.util.List;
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

// Replaces the BeautyCircle live-post page: an AppCompat activity with the live panel and floating window its subclass drives.
package com.cyberlink.beautycircle.controller.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import com.cyberlink.beautycircle.BaseActivity;
import com.cyberlink.beautycircle.model.network.NetworkStore;
import com.cyberlink.beautycircle.view.widgetpool.common.draggablepanel.DraggableLivePanel;
import com.google.common.util.concurrent.ListenableFuture;
import com.perfectcorp.model.network.store.CheckoutResponse;
import java.util.List;
import ycl.livecore.pages.live.fragment.AudienceFragment;

public class PostActivity extends BaseActivity {
    /** The live panel. */
    protected AudienceFragment initColorPickerButton;
    /** The floating window holding the live panel. */
    protected DraggableLivePanel initExclusiveButtonStub;
    protected boolean sponsoredMode;
    protected boolean bindColorGrid;
    protected boolean applyEffectAsync;
    private boolean controlsShown = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int layoutId = getLayoutId();
        if (layoutId != 0) {
            setContentView(layoutId);
        }
        initColorPickerButton();
    }

    protected int getLayoutId() {
        return 0;
    }

    /** Builds the live panel and its floating window. */
    protected void initColorPickerButton() {
        initExclusiveButtonStub = new DraggableLivePanel(this);
        initExclusiveButtonStub.setId(View.generateViewId());
        ViewGroup content = findViewById(android.R.id.content);
        if (content != null) {
            content.addView(initExclusiveButtonStub);
        }
        initColorPickerButton = new AudienceFragment();
        getSupportFragmentManager().beginTransaction()
                .add(initExclusiveButtonStub.getId(), initColorPickerButton).commitAllowingStateLoss();
    }

    protected Fragment getFragment() {
        return initColorPickerButton;
    }

    protected void showControls(boolean show) {
        controlsShown = show;
        if (initColorPickerButton != null) {
            initColorPickerButton.setControlsEnabled(show);
        }
    }

    protected boolean isControlsShown() {
        return controlsShown;
    }

    /** Shrinks the live panel into the floating window. */
    protected void startFloatingAnimation() {
        if (initColorPickerButton != null) {
            initColorPickerButton.setUIMode(AudienceFragment.UIMode.LIVE_FLOATING_WINDOW);
        }
        if (initExclusiveButtonStub != null) {
            initExclusiveButtonStub.setScaleRatio(0.3f, 0.3f);
            initExclusiveButtonStub.startPanelAnimation();
        }
    }

    protected ListenableFuture<CheckoutResponse> createCheckoutRequest(List<String> productIds, Long cartId, String token,
                                                                       String sourceType, String sourceId) {
        return NetworkStore.INSTANCE.checkout(productIds, cartId, token, sourceType, sourceId);
    }

    @Override
    protected boolean handleBackPressed() {
        if (initColorPickerButton != null && initColorPickerButton.isFloatingWindow()) {
            initColorPickerButton.setUIMode(initColorPickerButton.getPreviousUIMode());
            return true;
        }
        return super.handleBackPressed();
    }
}

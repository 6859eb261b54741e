/*
 * Shows a live stream to an audience member and lets them switch, inside the same activity, into a
 * makeup try-on camera with a shopping cart. A LiveCameraPresenter built in onCreate follows each
 * lifecycle callback: it starts and resumes with the activity, is suspended and stopped before the
 * parent pauses and stops, and is destroyed before the parent. enterCameraMode hides the live view
 * and the audience fragment and hands the intent to the presenter. applyIntentMode then reads the
 * intent's extras and either builds the cart widget or shrinks the live panel into a floating
 * corner window. exitCartMode undoes those steps, while restoreState and the back button show and
 * hide the product bar.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cyberlink.beautycircle.controller.activity.LiveAudienceActivity;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.cyberlink.beautycircle.view.widgetpool.common.draggablepanel.DraggableLivePanel;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ShoppingUiUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.LiveCameraPresenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.StateRestorable;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.dialogs.ProductsBottomBarFragment;
import com.perfectcorp.model.network.store.CheckoutResponse;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.ResourceUtils;

import ycl.livecore.pages.live.LiveCameraHost;
import ycl.livecore.pages.live.fragment.AudienceFragment;

public class CameraLiveAudienceActivity extends LiveAudienceActivity implements StateRestorable,
        LiveCameraHost
{
    protected final BaseFragmentActivity.Support support = new BaseFragmentActivity.Support(this);
    private static final String TAG = "CameraLiveAudienceActivity";
    private LiveCameraPresenter cameraController;
    private View productPurchaseContainer;
    private View checkoutButton;
    private TextView cartIndicator;
    private ShoppingCartWidget cartWidget;
    private View backButton;
    private View cameraPanelContainer;

    /**
     * Bottom bar created by restoreState; holding it means it is built only once, and exitCartMode
     * clears it so the next restore builds a fresh one.
     */
    private ProductsBottomBarFragment purchaseDialog;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The parent receives null rather than savedInstanceState, so it starts without the saved
        // bundle.
        super.onCreate(null);

        findViewById(R.id.CameraArea).setOnClickListener(this::onCameraAreaClick);
        this.productPurchaseContainer = this.findViewById(R.id.product_purchase_container);
        this.checkoutButton = this.findViewById(R.id.live_cam_checkout_btn);
        this.cameraPanelContainer = this.findViewById(R.id.cameraPanelContainer);
        this.cartIndicator = this.findViewById(R.id.live_cam_checkout_cart_indicator);
        // The presenter is created and initialized here, before any other callback, so later
        // lifecycle and camera-mode methods can use cameraController without a null check.
        this.cameraController = new LiveCameraPresenter(this, findViewById(R.id.camera_layout));
        this.cameraController.initCamera();

        this.backButton = this.findViewById(R.id.backButton);
        this.backButton.setVisibility(View.VISIBLE);
        this.backButton.setOnClickListener(this::onBackButtonClick);
    }

    /**
     * A click on the camera area dismisses the product purchase container; whether anything was
     * actually hidden is ignored here.
     */
    private void onCameraAreaClick(View ignored)
    {
        ShoppingUiUtils.hideView(productPurchaseContainer);
    }

    private void onBackButtonClick(View ignored)
    {
        handleBackPressed();
    }

    /**
     * Builds the cart widget only once, wires its checkout click to onCheckoutClick and hands it
     * to the presenter; later calls only refresh it. Nothing happens if either checkout view is
     * missing from the layout.
     */
    private void setupCartWidget()
    {
        if (this.checkoutButton != null && this.cartIndicator != null) {
            if (cartWidget == null) {
                cartWidget = ShoppingUiUtils.createShoppingCartWidget(this, checkoutButton, cartIndicator, this::onCheckoutClick);
                cameraController.updateShoppingCart(cartWidget);
            }
            else {
                cartWidget.refresh();
            }
        }
    }

    /**
     * Sends the current cart items and the account token as a checkout request. This handler is
     * registered only when setupCartWidget creates cartWidget, so cartWidget is set whenever it
     * runs.
     */
    private void onCheckoutClick(View checkoutView)
    {
        ListenableFuture<CheckoutResponse> checkoutRequest = this.createCheckoutRequest(
                cartWidget.getCartItems(),
                null,
                AccountManager.getAccountToken(),
                "",
                "");
        FutureUtils.addCallback(checkoutRequest, new FutureCallback<CheckoutResponse>()
        {
            @Override
            public void onSuccess(CheckoutResponse checkoutResponse)
            {
                onCheckoutResponse(checkoutResponse);
            }

            public void onCheckoutResponse(CheckoutResponse checkoutResponse)
            {
                // A successful response opens its targetUrl through navigator; a failure is only
                // logged.
                navigator.openUrl(checkoutResponse.targetUrl);
            }

            @Override
            public void onFailure(Throwable throwable)
            {
                Log.debug(TAG, "", throwable);
            }
        });
    }

    @Override
    protected void onStart()
    {
        Log.debug(TAG, "onStart");
        super.onStart();
        this.cameraController.onStart();
    }

    @Override
    protected void onResume()
    {
        Log.debug(TAG, "onResume");
        super.onResume();
        this.cameraController.onResume();
        Globals.getInstance().setPausedActivityName(null);
        StatusManager.getInstance().setImagePath("cameraView");
    }

    @Override
    protected void onPause()
    {
        Log.debug(TAG, "onPause");
        // The camera is suspended before super.onPause. The "cameraView" paused name set here is
        // cleared again in onResume, so Globals holds it only while this activity is paused.
        this.cameraController.suspendCamera();
        Globals.getInstance().setPausedActivityName("cameraView");
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        Log.debug(TAG, "onStop");
        // The presenter is stopped, and in onDestroy destroyed, before the parent tears down.
        this.cameraController.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        Log.debug(TAG, "onDestroy");
        this.cameraController.destroyCamera();
        super.onDestroy();
    }

    @Override
    public void finish()
    {
        super.finish();
        // Both zero resource ids remove the window transition for this exit; the call comes after
        // super.finish.
        overridePendingTransition(0, 0);
    }

    @Override
    public void enterCameraMode(Intent intent)
    {
        // The panel enters camera mode with its controls disabled. The presenter gets the intent
        // before applyIntentMode reads the extras.
        this.liveView.setVisibility(View.GONE);
        this.enterPanel.setCameraMode(true);
        this.enterPanel.setControlsEnabled(false);
        this.cameraController.onNewIntent(intent);
        this.applyIntentMode(intent);
        // The audience fragment or its view may be absent, so both are checked before hiding it.
        if (getAudienceFragment() != null && getAudienceFragment().getView() != null) {
            getAudienceFragment().getView().setVisibility(View.GONE);
        }
    }

    @Override
    public void exitCartMode()
    {
        // Clears the cart if a widget was built, then restores the live view, re-enables the panel
        // controls and hides the camera.
        if (this.cartWidget != null) {
            this.cartWidget.reset();
        }
        this.liveView.setVisibility(View.VISIBLE);
        this.enterPanel.setCameraMode(false);
        this.enterPanel.setControlsEnabled(true);
        this.cameraController.hideCamera();
        if (getAudienceFragment() != null && getAudienceFragment().getView() != null) {
            getAudienceFragment().getView().setVisibility(View.VISIBLE);
        }
        // The badge is always hidden on exit, whatever mode was entered.
        ShoppingUiUtils.updateCartBadge(false, cartWidget, this.cartIndicator, this.checkoutButton);
        // A floating live window animates back; otherwise the panel that applyIntentMode hid is
        // shown again.
        if (this.isBradLive) {
            this.startFloatingAnimation();
        } else {
            redirectFromExclusiveMode.setVisibility(View.VISIBLE);
        }
        this.cameraPanelContainer.setVisibility(View.VISIBLE);
        // Detaching the widget from the dialog and dropping the reference lets restoreState create
        // a new bottom bar next time.
        if (this.purchaseDialog != null) {
            this.purchaseDialog.setShoppingCartWidget(null);
            this.purchaseDialog = null;
        }
    }

    /**
     * Each extra defaults to false when it is absent from the intent.
     */
    private void applyIntentMode(Intent intent)
    {
        this.createLocalSkuCompletable = intent.getBooleanExtra("SponsoredMode", false);
        this.initColorPickerButton = intent.getBooleanExtra("LiveCameraMode", false);
        this.isBradLive = intent.getBooleanExtra("LIVE_IS_BRAD_LIVE", false);
        boolean shoppingCart = intent.getBooleanExtra("extra_contain_shopping_cart", false);
        boolean enablePipVideo = intent.getBooleanExtra("extra_enable_pip", false);
        // With "SponsoredMode" set, initExclusiveButtonStub becomes true, the cart widget is built
        // or refreshed, and the panel is shown only if "extra_enable_pip" is true. Nothing in this
        // class clears initExclusiveButtonStub again, so a later non-sponsored intent takes the
        // floating branch even when isBradLive is false.
        if (this.createLocalSkuCompletable) {
            this.initExclusiveButtonStub = true;
            this.setupCartWidget();
            ShoppingUiUtils.setPanelVisible(redirectFromExclusiveMode, enablePipVideo);
        } else {
            if (this.isBradLive || this.initExclusiveButtonStub) {
                this.enterPanel.setUIMode(AudienceFragment.UIMode.LIVE_FLOATING_WINDOW);
                // Place the scaled-down live window in the corner, clear of the back button
                int width = this.redirectFromExclusiveMode.getWidth();
                int height = this.redirectFromExclusiveMode.getHeight();
                int scaledWidth = (int) ((float) this.redirectFromExclusiveMode.getWidth() * this.redirectFromExclusiveMode.getXScaleRatio());
                int scaledHeight = (int) ((float) this.redirectFromExclusiveMode.getHeight() * this.redirectFromExclusiveMode.getYScaleRatio());
                // Example: width 1080 with an x ratio of 0.3 gives scaledWidth 324. If t12dp
                // resolves to 36 px, offsetX = 1080 - 324 - 36 = 720. Height 1920 with a y ratio
                // of 0.3 and a 120 px back button gives scaledHeight 576 and offsetY = 1920 - 576
                // - 36 - 120 = 1188. The int cast truncates the scaled sizes.
                int offsetX = width - scaledWidth - ResourceUtils.getDimensionPixelSize(R.dimen.t12dp);
                int offsetY = height - scaledHeight - ResourceUtils.getDimensionPixelSize(R.dimen.t12dp) - this.backButton.getHeight();
                this.redirectFromExclusiveMode.moveTo(offsetX, offsetY);
            } else {
                // Outside sponsored mode the camera panel container is hidden on both branches;
                // only the live panel's treatment differs.
                this.redirectFromExclusiveMode.setVisibility(View.GONE);
            }

            this.cameraPanelContainer.setVisibility(View.GONE);
        }
        // The badge shows only when both "extra_contain_shopping_cart" and sponsored mode are
        // true; a cart extra of true with sponsored mode false gives false.
        ShoppingUiUtils.updateCartBadge(shoppingCart && this.createLocalSkuCompletable, cartWidget, this.cartIndicator, this.checkoutButton);
    }

    @Override
    public void restoreState(Bundle bundle)
    {
        // The bottom bar is built into product_purchase_container only once, from the given bundle
        // and the current cartWidget. That widget is still null if setupCartWidget never ran. The
        // container is animated into view on every call.
        if (this.purchaseDialog == null) {
            this.purchaseDialog = ShoppingUiUtils.showProductsBottomBar(
                    this,
                    R.id.product_purchase_container,
                    this.cartWidget,
                    bundle);
        }
        ShoppingUiUtils.showViewAnimated(this, this.productPurchaseContainer);
    }

    @Override
    protected boolean handleBackPressed()
    {
        // When hideView reports that it closed the product container, the press is consumed and
        // nothing else happens. Otherwise the badge is hidden and the parent handles the press.
        if (ShoppingUiUtils.hideView(this.productPurchaseContainer)) {
            return true;
        }
        ShoppingUiUtils.updateCartBadge(false, this.cartWidget, this.cartIndicator, this.checkoutButton);
        return super.handleBackPressed();
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_camera_live_audience;
    }

    /**
     * Returns early without a panel. Otherwise it restores enterPanel's previous UI mode, signals
     * the animation start and registers animationCallback before starting the animation.
     */
    private void startFloatingAnimation()
    {
        if (this.redirectFromExclusiveMode == null) {
            return;
        }

        if (this.enterPanel != null) {
            this.enterPanel.setUIMode(this.enterPanel.getPreviousUIMode());
            this.enterPanel.onPanelAnimationStart();
        }
        this.redirectFromExclusiveMode.setAnimationCompleteCallback(this.animationCallback);
        this.redirectFromExclusiveMode.startPanelAnimation();
    }

    /**
     * Finishes the panel animation and refreshes its layout, then unregisters itself, so it fires
     * once per startFloatingAnimation call.
     */
    private DraggableLivePanel.AnimationCompleteCallback animationCallback = new DraggableLivePanel.AnimationCompleteCallback() {
        @Override
        public void onAnimationComplete() {
            if (CameraLiveAudienceActivity.this.enterPanel != null) {
                CameraLiveAudienceActivity.this.enterPanel.onPanelAnimationEnd();
                CameraLiveAudienceActivity.this.enterPanel.refreshPanelLayout();
            }

            if (CameraLiveAudienceActivity.this.redirectFromExclusiveMode != null) {
                CameraLiveAudienceActivity.this.redirectFromExclusiveMode.setAnimationCompleteCallback(null);
            }

        }
    };
}

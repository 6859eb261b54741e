/*
 * Hosts a post page that can switch into a makeup try-on camera with a shopping cart, built on
 * PostActivity. A LiveCameraPresenter created in onCreate follows every lifecycle callback.
 * enterCameraMode disables the panel controls and forwards the intent to the presenter.
 * applyIntentMode then uses the intent's extras to build the cart widget, float the panel into a
 * corner or hide it. A gesture detector attached to initExclusiveButtonStub turns single taps into
 * dismissing the product bar, leaving floating mode through exitCartMode, or showing the controls.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.cyberlink.beautycircle.controller.activity.PostActivity;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ShoppingUiUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.LiveCameraPresenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.StateRestorable;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.dialogs.ProductsBottomBarFragment;
import com.perfectcorp.model.network.store.CheckoutResponse;
import com.pf.common.AppContext;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.ResourceUtils;

import ycl.livecore.pages.live.LiveCameraHost;
import ycl.livecore.pages.live.fragment.AudienceFragment;

public class CameraPostActivity extends PostActivity implements StateRestorable, LiveCameraHost
{
    private LiveCameraPresenter cameraController;
    private View productPurchaseContainer;
    private View checkoutButton;
    private TextView cartIndicator;
    private ShoppingCartWidget cartWidget;
    private View backButton;
    private View cameraPanelContainer;

    private ProductsBottomBarFragment purchaseDialog;

    /**
     * Built with the application context when the instance is constructed, before onCreate runs,
     * and attached in initColorPickerButton.
     */
    private final android.view.GestureDetector gestureDetector = new android.view.GestureDetector(AppContext.getContext(),
        new android.view.GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e)
            {
                // Tap priority: an open product container is closed first, and that tap does
                // nothing more.
                if (ShoppingUiUtils.hideView(productPurchaseContainer)) {
                    return true;
                }
                // A floating window animates back, returns to its previous UI mode and leaves
                // camera mode; any other state just shows the controls.
                if (initColorPickerButton.isFloatingWindow()) {
                    startFloatingAnimation();
                    initColorPickerButton.setUIMode(initColorPickerButton.getPreviousUIMode());
                    exitCartMode();
                }
                else {
                    CameraPostActivity.this.showControls(true);
                }
                return true;
            }

            @Override
            public boolean onDown(MotionEvent e)
            {
                return true;
            }
        });

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The parent receives null rather than savedInstanceState. setupCamera runs before the
        // view lookups, so the presenter exists before any later callback.
        super.onCreate(null);
        this.setupCamera();
        findViewById(R.id.CameraArea).setOnClickListener(this::onCameraAreaClick);
        this.productPurchaseContainer = this.findViewById(R.id.product_purchase_container);
        this.cartIndicator = this.findViewById(R.id.live_cam_checkout_cart_indicator);
        this.checkoutButton = this.findViewById(R.id.live_cam_checkout_btn);
        this.cameraPanelContainer = this.findViewById(R.id.cameraPanelContainer);

        this.backButton = this.findViewById(R.id.backButton);
        this.backButton.setVisibility(View.VISIBLE);
        this.backButton.setOnClickListener(this::onBackButtonClick);
    }

    private void onCameraAreaClick(View ignored)
    {
        ShoppingUiUtils.hideView(productPurchaseContainer);
    }

    private void onBackButtonClick(View view)
    {
        handleBackPressed();
    }

    private void setupCamera()
    {
        this.cameraController = new LiveCameraPresenter(this, findViewById(R.id.camera_layout));
        this.cameraController.initCamera();
    }

    @Override
    protected void initColorPickerButton()
    {
        // The detector is attached after the parent's initialization has run.
        super.initColorPickerButton();
        initExclusiveButtonStub.setGestureDetector(this.gestureDetector);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        this.cameraController.onStart();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        this.cameraController.onResume();
        Globals.getInstance().setPausedActivityName(null);
        StatusManager.getInstance().setImagePath("cameraView");
    }

    @Override
    protected void onPause()
    {
        // The camera is suspended before super.onPause. The "cameraView" paused name is cleared
        // again in onResume.
        this.cameraController.suspendCamera();
        Globals.getInstance().setPausedActivityName("cameraView");
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        this.cameraController.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        this.cameraController.destroyCamera();
        super.onDestroy();
    }

    @Override
    protected boolean handleBackPressed()
    {
        // When hideView reports that it closed the product container, the press is consumed.
        // Otherwise the badge is hidden and the parent handles the press.
        if (ShoppingUiUtils.hideView(this.productPurchaseContainer)) {
            return true;
        }
        ShoppingUiUtils.updateCartBadge(false, cartWidget, this.cartIndicator, this.checkoutButton);
        return super.handleBackPressed();
    }

    @Override
    public void enterCameraMode(Intent intent)
    {
        // Controls are disabled and camera mode is set before the presenter gets the intent and
        // applyIntentMode reads its extras.
        this.initColorPickerButton.setControlsEnabled(false);
        this.initColorPickerButton.setCameraMode(true);
        this.cameraController.onNewIntent(intent);
        this.applyIntentMode(intent);

        // The fragment or its view may be absent, so both are checked before hiding.
        if (getFragment() != null && getFragment().getView() != null) {
            getFragment().getView().setVisibility(View.GONE);
        }

    }

    private void applyIntentMode(Intent intent)
    {
        // Each extra defaults to false when it is absent. "SponsoredMode" is held in sponsoredMode
        // and "LIVE_IS_BRAD_LIVE" in applyEffectAsync.
        this.sponsoredMode = intent.getBooleanExtra("SponsoredMode", false);
        this.bindColorGrid = intent.getBooleanExtra("LiveCameraMode", false);
        this.applyEffectAsync = intent.getBooleanExtra("LIVE_IS_BRAD_LIVE", false);
        boolean shoppingCart = intent.getBooleanExtra("extra_contain_shopping_cart", false);
        boolean enablePipVideo = intent.getBooleanExtra("extra_enable_pip", false);

        // Sponsored mode builds or refreshes the cart and shows the panel only when
        // "extra_enable_pip" is true. Otherwise only a "LIVE_IS_BRAD_LIVE" intent floats the
        // panel, and the camera panel container is hidden either way.
        if (this.sponsoredMode) {
            this.setupCartWidget();
            ShoppingUiUtils.setPanelVisible(initExclusiveButtonStub, enablePipVideo);
        } else {
            if (this.applyEffectAsync) {
                this.initColorPickerButton.setUIMode(AudienceFragment.UIMode.LIVE_FLOATING_WINDOW);
                // Place the scaled-down live window in the corner, clear of the back button
                int width = this.initExclusiveButtonStub.getWidth();
                int height = this.initExclusiveButtonStub.getHeight();
                int scaledWidth = (int) ((float) this.initExclusiveButtonStub.getWidth() * this.initExclusiveButtonStub.getXScaleRatio());
                int scaledHeight = (int) ((float) this.initExclusiveButtonStub.getHeight() * this.initExclusiveButtonStub.getYScaleRatio());
                // Example: width 1080 with an x ratio of 0.3 gives scaledWidth 324. If t12dp is 36
                // px, offsetX = 1080 - 324 - 36 = 720. Height 1920 with a y ratio of 0.3 and a 120
                // px back button gives offsetY = 1920 - 576 - 36 - 120 = 1188.
                int offsetX = width - scaledWidth - ResourceUtils.getDimensionPixelSize(R.dimen.t12dp);
                int offsetY = height - scaledHeight - ResourceUtils.getDimensionPixelSize(R.dimen.t12dp) - this.backButton.getHeight();
                this.initExclusiveButtonStub.moveTo(offsetX, offsetY);
            } else {
                initExclusiveButtonStub.setVisibility(View.GONE);
            }

            this.cameraPanelContainer.setVisibility(View.GONE);
        }
        // The badge shows only when both "extra_contain_shopping_cart" and sponsored mode are
        // true.
        ShoppingUiUtils.updateCartBadge(shoppingCart && this.sponsoredMode, this.cartWidget, this.cartIndicator, this.checkoutButton);
    }

    /**
     * Builds the cart widget only once, wires it to onCheckoutClick and hands it to the presenter;
     * later calls only refresh it. Nothing happens without both checkout views.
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

    private void onCheckoutClick(View view)
    {
        // This handler is registered only when setupCartWidget creates cartWidget, so cartWidget
        // is set when it runs. Success opens the response's targetUrl through navigator; the
        // failure callback does nothing.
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
                navigator.openUrl(checkoutResponse.targetUrl);
            }

            @Override
            public void onFailure(Throwable throwable)
            {
            }
        });
    }

    @Override
    public void exitCartMode()
    {
        // Re-enables the controls, resets any cart, hides the camera and shows the fragment again.
        this.initColorPickerButton.setControlsEnabled(true);
        if (this.cartWidget != null) {
            this.cartWidget.reset();
        }

        this.cameraController.hideCamera();
        if (getFragment() != null && getFragment().getView() != null) {
            getFragment().getView().setVisibility(View.VISIBLE);
        }
        // The badge is always hidden on exit.
        ShoppingUiUtils.updateCartBadge(false, cartWidget, this.cartIndicator, this.checkoutButton);

        // A floating panel animates back; otherwise the panel that applyIntentMode hid is shown
        // again.
        if (this.applyEffectAsync) {
            startFloatingAnimation();
        } else {
            initExclusiveButtonStub.setVisibility(View.VISIBLE);
        }
        this.cameraPanelContainer.setVisibility(View.VISIBLE);

        // Detaching and dropping the dialog makes the next restoreState build a new bottom bar.
        if (this.purchaseDialog != null) {
            this.purchaseDialog.setShoppingCartWidget(null);
            this.purchaseDialog = null;
        }
    }

    @Override
    public void restoreState(Bundle bundle)
    {
        // The bottom bar is created only once, from the bundle and the current cartWidget, which
        // is null if setupCartWidget never ran. The container is animated in on every call.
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
    protected int getLayoutId()
    {
        return R.layout.activity_camera_post;
    }
}

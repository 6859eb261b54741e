/*
 * Shared base for the in-call screen of a one-to-one video consultation: it binds the layout's
 * views, runs the call timer, captures and saves looks, shows a product panel, and opens shop
 * pages in an embedded WebView. Subclasses supply the call state and transport through the
 * abstract methods, which this class calls back from its own flows, for example refreshCallUi from
 * the constructor, endCall before checkout, hangUp from error dialogs and onCameraStateChanged
 * when the WebView opens or closes. The camera controller is held weakly, so each path that needs
 * it re-reads the reference and stops if it has been collected. Page URLs loaded in the WebView
 * are collected so their cookies can be handed to the shopping cart when the page closes.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.clrtc;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.controller.activity.DeepLinkActivity;
import com.cyberlink.beautycircle.controller.activity.WebViewerActivity;
import com.cyberlink.beautycircle.controller.fragment.YcsShopFragment;
import com.cyberlink.beautycircle.utility.DialogUtils;
import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.cyberlink.beautycircle.utility.ShoppingTabHelper;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkBrand;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkManager;
import com.cyberlink.beautycircle.utility.js.JsBridge;
import com.cyberlink.beautycircle.utility.js.UrlHandler;
import com.cyberlink.beautycircle.utility.js.YouCamEvent;
import com.cyberlink.clgpuimage.CameraPanel;
import com.cyberlink.clgpuimage.FramePipeline;
import com.cyberlink.uma.UMAUniqueID;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelaccess.KernelAccess;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMK1To1TryoutEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKOneToOneDuringTheCallEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.SavedLookPreference;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.viewengine.ViewEngine;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.masteraccess.Exporter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.TemplateUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.BusySession;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.TopBarPanelController;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuPurchaseHandler;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ActionUrlHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.VideoConsultationUtility;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.doserver.msg.MessageHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.doserver.msg.model.BaseMessage;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.model.MeetingInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.LiveCategoryCtrl;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.unit.PhotoExportHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.dialogs.ProductsBottomBarFragment;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.about.VersionInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.EditDataHolder;
import com.perfectcorp.model.network.store.QueryProductByLookResponse;
import com.perfectcorp.utility.DeepLinkParser;
import com.pf.common.AppContext;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureCallback2;
import com.pf.common.futures.FutureUtils;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.CameraButtonsHelper;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.EmptyChecker;
import com.pf.common.checks.Checks;
import com.pf.common.utility.FileUriUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetworkUtils;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.Toaster;
import com.pf.common.utility.UrlBuilder;
import com.pf.common.utility.UrlUtils;
import com.pf.common.utility.ViewAnimationUtils;
import com.pf.makeupcam.camera.EffectManager;
import com.pf.makeupcam.camera.LiveMakeupCtrl;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import w.AutoResizeTextView;
import w.PfWebView;
import w.dialogs.AlertDialog;

/**
 * Implements SkuPurchaseHandler so the product panel can route shop, sample and info actions back
 * here, where each opens a URL in the embedded WebView.
 */
public abstract class VideoConsultBaseUI implements SkuPurchaseHandler {
    private static final String TAG = "VideoConsultBaseUI";

    final BaseFragmentActivity activity;
    final MeetingInfo meetingInfo;
    /**
     * Ids of looks saved during this call; an id is added only when the meeting's keepSavedLooks
     * flag is set.
     */
    final ArrayList<String> savedLookIds;

    /**
     * Despite its name this holds the activity's permission result; its pass() gates the product
     * panel and the WebView's URL handling.
     */
    final ActivityUtils.PermissionResult productTypeHelper;
    final View webViewComponent;
    final View bottomContainer;
    final View cameraPanelContainer;
    final CameraButtonsHelper bottomGroup;
    final AutoResizeTextView teachingModeMessageText;
    final TextView messageNote;
    final TextView othersName;
    final TextView callDuration;
    /**
     * Not final and not assigned by this constructor, so it must be set before
     * updateCheckoutIndicator runs.
     */
    CameraButtonsHelper visibilityGroup;
    final ImageView brandLogo;
    final ImageView switchCamButton;
    final View captureButton;
    final View backButton;
    final TextView checkoutCartIndicatorText;
    final View checkoutCartButton;
    private final TextView customToast;

    /**
     * Preview
     */
    final View mainPreviewClickArea;
    final ViewGroup mainPreviewContainer;
    final ViewGroup mainForePreviewOffMaskContainer;
    final ViewGroup mainBackPreviewOffMaskContainer;
    final View mainPreviewOffMask;
    final TextView mainPreviewMaskText;
    final CameraButtonsHelper callControlGroup;
    final CameraButtonsHelper zoomFocusGroup;
    final View hangupCenterButton;
    final View hangupButtonWhenPanelOpen;
    final View hangupButton;
    final View previewModeText;
    final View tryOnMakeupIndicator;
    final View tryOnMakeup;
    final View muteButton;
    final View noCamButton;

    /**
     * For RemoteViewPanel
     */
    final ViewGroup remoteViewPanel0;
    final ViewGroup remoteViewPanel1;
    final View subPreviewOffMask;
    final View subPreviewMuteIcon;
    final View subPreviewMuteOnlyIcon;
    final View subPreviewArea;
    private final View videoConsultationBackgroundMask;
    final View videoConsultationProductsContainer;
    private final ImageView captureImage;
    private final View captureImageArea;
    final View bothCameraOffView;
    final ImageView cameraOffOthersAvatar;
    final TextView cameraOffOthersName;
    private final TextView cameraOffCallDuration;

    //region ---------------js bridge-----------------
    private final CookieManager cookieManager = CookieManager.getInstance();
    /**
     * Every URL whose page finished loading; a HashSet, so repeats are stored once, and
     * closeWebView reads their cookies.
     */
    private final Collection<String> loadedPageUrls = new HashSet<>();
    WebView webView;
    private JsBridge jsBridge;
    private ProductsBottomBarFragment productPanelFragment;
    //endregion

    private final AtomicLong callStartNanos = new AtomicLong(0);
    /**
     * Weak so this UI does not keep the camera controller alive; every reader must handle a null
     * result.
     */
    final WeakReference<CameraCtrl> cameraCtrlRef;
    private final TopBarPanelController topBarPanelController;
    private final ViewGroup webViewContainer;

    final ShoppingCartWidget shoppingCartWidget;

    final View preselectedInfo;

    /**
     * Reads MEETING_INFO from the launching intent, and the cart builder below dereferences it, so
     * the extra must be present or construction throws.
     */
    VideoConsultBaseUI(BaseFragmentActivity activity, CameraCtrl cameraCtrl) {
        cameraCtrlRef = new WeakReference<>(cameraCtrl);
        this.activity = activity;
        this.productTypeHelper = PermissionChecker.forActivity(this.activity);
        this.meetingInfo = activity.getIntent().getParcelableExtra("MEETING_INFO");

        savedLookIds = new ArrayList<>();

        // view() returns null for ids missing from the current layout, and later calls on these
        // fields would then throw.
        webViewComponent = view(R.id.web_view_component);
        topBarPanelController = new TopBarPanelController(this.activity);
        webViewContainer = view(R.id.web_view_container);
        // The top bar's close action closes the WebView, which also passes the page cookies to the
        // cart.
        topBarPanelController.setCloseListener(this::closeWebView);
        customToast = view(R.id.customToast);
        bottomContainer = view(R.id.bottomContainer);
        cameraPanelContainer = view(R.id.cameraPanelContainer);
        bottomGroup = CameraButtonsHelper.of(bottomContainer, cameraPanelContainer);
        // The bottom controls start hidden; updateBottomContainerVisibility shows them once
        // categories are known.
        bottomGroup.hide();
        teachingModeMessageText = view(R.id.teaching_mode_message_text);
        messageNote = view(R.id.message_note);
        othersName = view(R.id.others_name);
        switchCamButton = view(R.id.switch_cam_button);
        callDuration = view(R.id.call_duration);
        brandLogo = view(R.id.brand_logo);
        captureButton = view(R.id.capture_button);
        // Click handlers are wrapped by the activity's debouncer, so rapid repeated taps do not
        // start overlapping captures or switches.
        captureButton.setOnClickListener(this.activity.getClickDebouncer().wrap(new CaptureClickListener()));
        // With exactly one camera there is nothing to switch to, so the button is removed instead
        // of getting a listener.
        if (Camera.getNumberOfCameras() == 1) {
            switchCamButton.setVisibility(View.GONE);
        } else {
            switchCamButton.setOnClickListener(this.activity.getClickDebouncer().wrap(new SwitchCamClickListener()));
        }
        checkoutCartButton = view(R.id.checkout_cart_button);
        checkoutCartIndicatorText = view(R.id.checkout_cart_indicator_text);
        hangupButtonWhenPanelOpen = view(R.id.hangup_button_when_panel_open);
        backButton = view(R.id.back_button);
        previewModeText = view(R.id.preview_mode_text);
        tryOnMakeupIndicator = view(R.id.try_on_makeup_indicator);
        tryOnMakeup = view(R.id.try_on_makeup);
        muteButton = view(R.id.mute_button);
        hangupCenterButton = view(R.id.hangup_center_button);
        noCamButton = view(R.id.no_cam_button);
        hangupButton = view(R.id.hangup_button);
        callControlGroup = CameraButtonsHelper.of(tryOnMakeup, muteButton, hangupCenterButton, hangupButton);

        /**
         * Preview
         */
        mainPreviewContainer = view(R.id.main_preview_container);
        mainForePreviewOffMaskContainer = view(R.id.main_fore_preview_off_mask_container);
        mainBackPreviewOffMaskContainer = view(R.id.main_back_preview_off_mask_container);
        mainPreviewOffMask = view(R.id.main_preview_off_mask);
        mainPreviewMaskText = view(R.id.main_preview_mask_text);
        mainPreviewClickArea = view(R.id.main_preview_click_area);

        /**
         * for RemoteViewPanel
         */
        remoteViewPanel0 = view(R.id.remoteViewPanel0);
        remoteViewPanel1 = view(R.id.remoteViewPanel1);
        subPreviewOffMask = view(R.id.sub_preview_off_mask);
        subPreviewMuteIcon = view(R.id.sub_preview_mute_icon);
        subPreviewMuteOnlyIcon = view(R.id.sub_preview_mute_only_icon);
        subPreviewArea = view(R.id.sub_preview_area);
        videoConsultationBackgroundMask = view(R.id.video_consultation_background_mask);
        videoConsultationProductsContainer = view(R.id.video_consultation_products_container);
        videoConsultationProductsContainer.setOnClickListener(this::onProductsContainerClick);
        captureImage = view(R.id.imgCapture);
        captureImageArea = view(R.id.imgCaptureArea);
        zoomFocusGroup = CameraButtonsHelper.of(activity, R.id.cameraZoomView, R.id.focusAreaView);

        //Camera Off
        bothCameraOffView = view(R.id.bothCameraOffView);
        cameraOffOthersAvatar = view(R.id.cameraOffOthersAvatar);
        cameraOffOthersName = view(R.id.cameraOffOthersName);
        cameraOffCallDuration = view(R.id.cameraOffCallDuration);
        preselectedInfo = view(R.id.preselectedInfo);

        // The cart widget's checkout callback ends the call and opens the checkout page in the
        // embedded WebView rather than leaving the screen.
        shoppingCartWidget = new ShoppingCartWidget.Builder(activity, checkoutCartButton)
                .setCountView(checkoutCartIndicatorText)
                .setCheckoutCallback(new FutureCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        onCheckoutCart(result);
                    }

                    private void onCheckoutCart(String checkoutCartUrl) {
                        // The call is ended before the checkout page loads, so checking out always
                        // finishes the consultation.
                        endCall();
                        topBarPanelController.resetTopBar();
                        UrlBuilder urlBuilder = new UrlBuilder(checkoutCartUrl);
                        // Tags the checkout URL with meeting id and both party ids, joined by @,
                        // ordered by isBa: meeting m1, baId b2, customer c3 gives m1@b2@c3 when
                        // isBa is true and m1@c3@b2 otherwise.
                        urlBuilder.setParameter("utm_campaign",
                                meetingInfo.getMeetingId() + "@" + (meetingInfo.isBa ?
                                        meetingInfo.baId + "@" + meetingInfo.getCustomerId() :
                                        meetingInfo.getCustomerId() + "@" + meetingInfo.baId));
                        checkoutCartUrl = urlBuilder.build();
                        Log.debug(TAG, "OnCheckoutCartCallback: " + checkoutCartUrl);
                        loadWebViewUrl(checkoutCartUrl);
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        Log.error(TAG, "shoppingCartWidget checkout cart server response error.", t);
                    }
                })
                .setSourceType(ShoppingCartWidget.SourceType.UNDEFINE)
                .setAffiliateType(ShoppingCartWidget.AffiliateType.ONE_ON_ONE_DURING_CALL)
                .setMeetingId(meetingInfo.getMeetingId())
                .build();
        // Called from this constructor, so it reads the subclass value before subclass field
        // initializers have run.
        shoppingCartWidget.setCallStartTime(getCallStartTime());
        // Abstract and called while the subclass is still being built, so an override may rely
        // only on fields this constructor has already set.
        refreshCallUi();
    }

    /**
     * Tapping the area around the product panel dismisses it.
     */
    private void onProductsContainerClick(View view) {
        hideProductsPanel();
    }

    /**
     * Saves the capture as a look only when live makeup is on, effects are applied, and the
     * capture reports makeup with a non-empty effect list; otherwise the photo is already exported
     * and only a toast is shown.
     */
    private void onCapturedLookReady(LiveMakeupCtrl.CaptureResult result) {
        if (EffectManager.getInstance().isLiveMakeupEnabled() && !EffectManager.getInstance().getAppliedEffects().isEmpty() && result.hasMakeup && !CollectionUtils.isEmpty((Collection<?>) result.effects)) {
            // The captured effects are staged in StatusManager for the save; onComplete or
            // onSaveLookError clears them again.
            StatusManager.getInstance().setLookEffects(result.effects);

            final DataEditCenter dataEditCenter = EditDataHolder.createDataEditCenter();
            // A look name is generated first, and only then is the look saved with it; both steps
            // run on the io scheduler.
            TemplateUtils.generateOneOnOneLookName().observeOn(io.reactivex.schedulers.Schedulers.io()).subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe(lookName -> saveLook(dataEditCenter, result, lookName), VideoConsultBaseUI::onSaveLookError);
        } else {
            showToast(R.string.photo_saved);
        }
    }

    /**
     * Exports the look from the staged status and bitmap, then on success records the returned id
     * against the current call.
     */
    private void saveLook(DataEditCenter dataEditCenter, LiveMakeupCtrl.CaptureResult result, String lookName) throws Exception {
        FutureUtils.addCallback(PhotoExportHelper.saveLookFromStatus(dataEditCenter, result.bitmap, lookName, true), new FutureCallback2<String>() {
            @Override
            public void onSuccess(String baId) {
                // Bookkeeping after the save touches preferences and look data, so it is moved
                // back onto the io scheduler.
                io.reactivex.Completable.fromAction(() -> updateSavedLook(baId))
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .subscribe(io.reactivex.internal.functions.Functions.EMPTY_ACTION, RxSchedulers.ERROR_CONSUMER);
            }

            private void updateSavedLook(String baId) throws Exception {
                VideoConsultationUtility.VideoConsultationLogger.info(TAG, "[saveLook] look saved.");

                final long callStartTime = VideoConsultBaseUI.this.getCallStartTime();
                // A call start time of 0 means no call timer has run, and an empty id means
                // nothing usable was returned; in either case the look map is left unchanged.
                if (callStartTime != 0 && !TextUtils.isEmpty(baId)) {
                    EffectManager.getInstance().setLookGuid(baId);
                    EffectManager.getInstance().setLook(PanelDataCenter.getLook(baId));
                    EffectManager.getInstance().setLookChanged(false);
                    // The saved-look store is keyed by the call's start time, so each look saved
                    // during a call is filed under that call.
                    SavedLookPreference.SavedLookStore.put(callStartTime, baId);
                    if (meetingInfo.keepSavedLooks) {
                        savedLookIds.add(baId);
                    }
                    // The toast touches views, so it is posted to the UI thread from this
                    // background work.
                    AppContext.runOnUiThread(() -> notifySaved());
                } else {
                    VideoConsultationUtility.VideoConsultationLogger.info(TAG, "[saveLook] invalid BA ID, saved look map not updated.");
                }
            }

            private void notifySaved() {
                showToast(R.string.look_saved);
            }

            @Override
            public void onFailure(Throwable error) {
                Toaster.show((CharSequence) ("error:" + error));
                Log.error(TAG, "[saveLook] failed", error);
            }

            @Override
            public void onComplete() {
                // Runs after success or failure and clears the staged effects, so a later capture
                // starts clean.
                StatusManager.getInstance().setLookEffects(Collections.emptyList());
            }
        }, CallingThread.ANY);
    }

    /**
     * Handles a failure to generate the look name; the staged effects are cleared here, since the
     * save callback that would clear them never runs.
     */
    private static void onSaveLookError(Throwable error) throws Exception {
        StatusManager.getInstance().setLookEffects(Collections.emptyList());
        Toaster.show((CharSequence) ("error:" + error));
        VideoConsultationUtility.VideoConsultationLogger.error(TAG, "[saveLook] generateOneOnOneLookName failed. " + error);
    }

    /**
     * Queries products for the meeting, then waits for product loading if it is still running; the
     * busy session closes on success or error because doAfterTerminate runs on both.
     */
    final void startCheckoutFlow(BusySession busySession) {
        // Uses the meeting-specific query when enabled, otherwise queries by brand id and side.
        final Single<DoNetworkBrand.ProductObjects> doQueryFlow = VideoConsultationUtility.getInstance().isMeetingQueryEnabled() ?
                VideoConsultationUtility.getInstance().queryProducts(meetingInfo) :
                VideoConsultationUtility.getInstance().queryBrandProducts(meetingInfo.getBrandId(), meetingInfo.isBa);

        // The subscription is added to the activity's disposables, so it is tied to the activity's
        // lifetime rather than to this object.
        activity.addDisposable(doQueryFlow.flatMapObservable(VideoConsultBaseUI::checkProductsAvailable)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .doAfterTerminate(busySession::close)
                .subscribe(this::onQueryFinished, this::onQueryFlowError));
    }

    /**
     * While the product type helper is still loading, the shared load result stream is returned so
     * the flow waits for it; otherwise one true value is emitted at once.
     */
    private static ObservableSource<Boolean> checkProductsAvailable(DoNetworkBrand.ProductObjects productObjects) throws Exception {
        return VideoConsultationUtility.getInstance().productTypeHelper.isLoading() ?
                VideoConsultationUtility.getInstance().productLoadResult :
                Observable.just(true);
    }

    /**
     * Receives each emitted value, ignores it, and fails the flow if the camera controller is
     * already gone.
     */
    private void onQueryFinished(Boolean productsAvailable) throws Exception {
        final CameraCtrl cameraCtrl = cameraCtrlRef.get();
        if (cameraCtrl != null) {
            onQueryFlowFinished(cameraCtrl);
        } else {
            onQueryFlowError(new IllegalStateException("mCameraCtrl.get() is null"));
        }
    }

    /**
     * Default only logs; subclasses override it to act when products are ready.
     */
    void onQueryFlowFinished(CameraCtrl cameraCtrl) {
        DoNetworkManager.logger().debug(TAG, "doQueryFlow finish");
        Log.debug(TAG, "doQueryFlow finish");
    }

    /**
     * Only a NoConnectionException found as the cause gets a user-facing dialog, and any tap on it
     * hangs up; other errors show a dialog only in debug builds and are otherwise just logged.
     */
    void onQueryFlowError(Throwable error) {
        DoNetworkManager.logger().error(TAG, "doQueryFlow error: " + error);
        Log.error(TAG, "doQueryFlow error: ", error);

        if (error.getCause() instanceof YMKNetworkAPI.NoConnectionException) {
            VideoConsultationUtility.showNoNetworkDialog(activity, this::onNoConnectionDialogClick);
        } else if (AppContext.isDebugBuild()) {
            VideoConsultationUtility.showErrorDialog(activity, AppContext.getContext().getResources().getString(R.string.more_error) + "\n" + error, this::onErrorDialogClick);
        }
    }

    private void onNoConnectionDialogClick(DialogInterface dialog, int which) {
        hangUp();
    }

    private void onErrorDialogClick(DialogInterface dialog, int which) {
        hangUp();
    }

    /**
     * Shows or hides the indicator group, then hides the count text again when it has no text, so
     * an empty badge never shows.
     */
    void updateCheckoutIndicator(boolean showIndicator) {
        visibilityGroup.setVisibility(showIndicator ? View.VISIBLE : View.GONE);
        if (TextUtils.isEmpty(checkoutCartIndicatorText.getText())) {
            checkoutCartIndicatorText.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the intent the launcher stored under the back-target key, or null when none was
     * passed.
     */
    final Intent getBackTargetIntent() {
        return activity.getIntent().getParcelableExtra(AppContext.getContext().getResources().getString(R.string.BACK_TARGET_INTENT));
    }

    /**
     * Records the start time first, then ticks every second on the main thread until isCallEnded
     * turns true; the first tick comes after one second, and the caller owns the returned
     * Disposable.
     */
    Disposable startCallTimer() {
        callStartNanos.set(System.nanoTime());
        return Observable.interval(1, TimeUnit.SECONDS)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .takeWhile(ignored -> !isCallEnded())
                .subscribe(attempt -> updateCallDuration(), VideoConsultBaseUI::logTimerError);
    }

    /**
     * Elapsed time is the difference of two nanoTime readings converted to milliseconds, so 65
     * seconds become 65000 ms; both duration labels get the same text.
     */
    private void updateCallDuration() throws Exception {
        final long callDurationNano = System.nanoTime() - callStartNanos.get();
        String text = VideoConsultationUtility.formatDuration(TimeUnit.NANOSECONDS.toMillis(callDurationNano));
        callDuration.setText(text);
        cameraOffCallDuration.setText(text);
    }

    private static void logTimerError(Throwable err) throws Exception {
        Toaster.show(err.toString());
    }

    /**
     * Decides whether to show the category panel: nothing happens with no categories, a single
     * category in only-one-makeup mode waits until a look is selected, and several categories are
     * handed to the category controller.
     */
    void showProvidedCategoriesPanel() {
        VideoConsultationUtility.VideoConsultationLogger.debug(TAG, "[checkProvidedCategoriesAndShowMakeupPanel] by productPanelTypeHelper productTypeEnumSet: " + VideoConsultationUtility.getInstance().productTypeHelper.getProductTypes());
        final VideoConsultationUtility videoConsultationUtility = VideoConsultationUtility.getInstance();
        final VideoConsultationUtility.ProductTypeHelper productTypeHelper = videoConsultationUtility.productTypeHelper;

        final List<LiveCategoryCtrl.LiveCategory> categoryEnumList = VideoConsultationUtility.getInstance().getShownCategories();
        if(categoryEnumList.isEmpty()) {
            return;
        }
        final CameraCtrl cameraCtrl = cameraCtrlRef.get();
        // With one category there is no list to pick from, so only the bottom container is
        // refreshed.
        if (categoryEnumList.size() == 1) {
            //only one makeup set
            if (productTypeHelper.contains(VideoConsultationUtility.ProductType.ONLY_ONE_MAKEUP)) {
                if (!videoConsultationUtility.hasSelectedLook()) {
                    return;
                }
            }
            updateBottomContainerVisibility();
        } else {
            updateBottomContainerVisibility();
            //show LiveCategory panel let user choose.
            if (cameraCtrl != null) {
                cameraCtrl.categoryCtrl.setCategories(categoryEnumList);
            }
        }
        // The category panel is kept hidden while the WebView covers the screen.
        if (cameraCtrl != null) {
            cameraCtrl.categoryCtrl.setVisibility(isWebViewOpened() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Hides the bottom controls while the WebView is open; otherwise the camera panel is shown and
     * the bottom bar follows the WITHOUT_BOTTOM_CONTAINER extra, which defaults to false when the
     * intent has no extras.
     */
    void updateBottomContainerVisibility() {
        VideoConsultationUtility.VideoConsultationLogger.debug(TAG, "[isOnlyPanelContainer] isWebViewOpened=" + isWebViewOpened());
        if (isWebViewOpened()) {
            bottomGroup.hide();
        } else {
            Bundle bundle = activity.getIntent().getExtras();

            final boolean withoutBottomContainer = bundle != null && bundle.getBoolean("WITHOUT_BOTTOM_CONTAINER", false);

            bottomContainer.setVisibility(withoutBottomContainer ? View.GONE : View.VISIBLE);
            cameraPanelContainer.setVisibility(View.VISIBLE);
        }
    }

    public ShoppingCartWidget getShoppingCartWidget() {
        return shoppingCartWidget;
    }

    <V extends View> V view(int viewId) {
        return activity.findViewById(viewId);
    }

    /**
     * Returns false without animating when the panel is absent, not visible, or the permission
     * result does not pass; true means the slide-out and mask fade-out have started.
     */
    boolean hideProductsPanel() {
        if (videoConsultationProductsContainer == null
                || videoConsultationProductsContainer.getVisibility() != View.VISIBLE
                || !productTypeHelper.pass()
                ) {
            return false;
        }

        Animation animationOut = AnimationUtils.loadAnimation(AppContext.getContext(), R.anim.slide_out_bottom);
        Animation animationFadeOut = AnimationUtils.loadAnimation(AppContext.getContext(), R.anim.bc_fade_out);

        animationOut.setAnimationListener(new ViewAnimationUtils.SimpleAnimationListener() {
            @Override
            public void onAnimationStart(Animation anim) {
                // productPanelFragment is assigned in showProductsForLook; it is told the panel is
                // hiding as the slide begins.
                productPanelFragment.onPanelHiding();
            }

            @Override
            public void onAnimationEnd(Animation anim) {
                // Visibility is cleared only when each animation ends, so the views stay drawn for
                // the whole slide and fade.
                videoConsultationProductsContainer.setVisibility(View.GONE);
            }
        });
        animationFadeOut.setAnimationListener(new ViewAnimationUtils.SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                videoConsultationBackgroundMask.setVisibility(View.GONE);
            }
        });
        videoConsultationProductsContainer.startAnimation(animationOut);
        videoConsultationBackgroundMask.startAnimation(animationFadeOut);
        return true;
    }

    /**
     * The positive button dismisses the dialog and then runs the caller's hang-up action; the
     * negative button only dismisses.
     */
    void showHangUpConfirmDialog(Runnable onCallHungUp) {
        new AlertDialog.Builder(activity)
                .withoutTitle()
                .setPositiveButton(R.string.yes_hang_up, (dialog, which) -> onHangUpConfirmed(onCallHungUp, dialog, which))
                .setNegativeButton(R.string.camera_live_preview_disable, VideoConsultBaseUI::dismissDialog)
                .setMessage(R.string.end_this_call)
                .create()
                .show();
    }

    /**
     * Dismisses before running the action, so the dialog is gone even if the action changes or
     * closes the screen.
     */
    private static void onHangUpConfirmed(Runnable onCallHungUp, DialogInterface dialog, int which) {
        VideoConsultationUtility.VideoConsultationLogger.debug(TAG, "hangUpWithConfirmDialog clicked");
        dialog.dismiss();
        onCallHungUp.run();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Hook for reporting user operations during the call, such as a camera switch.
     */
    abstract void onOperationRequested(YMKOneToOneDuringTheCallEvent.Operation operation);

    /**
     * Exposed to page scripts as _WebView so a page can report that its video ended.
     */
    private class VideoEndBridge {
        @SuppressWarnings("unused")
        @JavascriptInterface
        public void notifyVideoEnd() {
            // Methods of a JavaScript interface are called on a WebView background thread, so the
            // work is posted to the main looper.
            new Handler(Looper.getMainLooper()).post(() -> onVideoEnded());
        }

        // Nothing to do when the page reports the end of a video.
        private void onVideoEnded() {
        }
    }

    /**
     * Installs URL routing and settings on the current webView; it must run after webView is
     * assigned, since a null webView only logs and returns.
     */
    private void setupWebView() {
        if (null == webView) {
            Log.error(TAG, "setupWebView, mWebView is null!");
            return;
        }

        // Web View event handler
        webView.setWebViewClient(new WebViewClient() {
            private UrlHandler shopBridge;

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Remembers each finished page so closeWebView can collect its cookies.
                loadedPageUrls.add(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // When the permission result does not pass, every URL is left to the WebView to
                // load.
                if (!productTypeHelper.pass()) {
                    return false;
                }
                try {
                    Log.debug(TAG, "WebView shouldOverrideUrlLoading:" + (url != null ? url : "null"));

                    final Uri mUri = Uri.parse(url);
                    // Returning true means the URL was handled here and the WebView must not load
                    // it; false lets the WebView load it.
                    if (null == mUri) {
                        return false;
                    }

                    if (!handleHostAction(mUri)
                            && !handleSchemeAction(mUri)) {
                        // Handle navigation to external applications.
                        final String scheme = mUri.getScheme();
                        // http and https links stay inside the WebView; any other scheme is
                        // offered to an external activity and is loaded in place only if none
                        // starts.
                        if (!TextUtils.isEmpty(scheme)
                                && ("http".equalsIgnoreCase(scheme)
                                || ("https").equalsIgnoreCase(scheme))) {
                            // Do nothing. Make sure http(s) schemes open in-app.
                            return false;
                        } else if (Intents.tryStartActivity(activity, mUri)) {
                            return true;
                        }
                        return false;
                    }
                    return true;
                } catch (NullPointerException ignored) {
                }

                return true;
            }

            /**
             * Handles actions by host.
             */
            private boolean handleHostAction(final Uri uri) {
                Log.info(TAG, "askShouldOverrideUrlLoading uri=" + uri);
                final String host = uri.getHost();
                if (host != null) {
                    if (host.equals(ResourceUtils.getString(R.string.bc_host_action_back))) {
                        // Back button pressed.
                        closeWebView();
                        return true;
                    } else if (host.equals(ResourceUtils.getString(R.string.bc_host_layout))) {
                        // Adjust layout.
                        final boolean hideTitle = uri.getBooleanQueryParameter("discovertopbar", false);
                        topBarPanelController.setPanelVisible(!hideTitle);
                        return true;
                    } else if (host.equals(ResourceUtils.getString(R.string.bc_host_action_redirect))) {
                        // Redirect URL.
                        Intent deepLinkIntent = new Intent()
                                .setClass(activity, DeepLinkActivity.class)
                                .setData(uri);
                        activity.startActivity(deepLinkIntent);
                        return true;
                    } else if (host.equals(ResourceUtils.getString(R.string.host_web_ready))) {
                        // Tells the JS bridge the page is ready, so it can start exchanging events
                        // with the page.
                        jsBridge.onPageFinished();
                        return true;
                    } else if (ycsShopWebHandler(uri)) {
                        return true;
                    }
                }
                return false;
            }

            // The shop URL handler is created once, on first use, with the cart info as it is at
            // that time, and reused for later URLs.
            private boolean ycsShopWebHandler(Uri uri) {
                if (shopBridge == null && shoppingCartWidget != null) {
                    shopBridge = new YcsShopFragment.ShopUrlHandler("ymk", shoppingCartWidget.getCartInfo());
                }
                return shopBridge != null && shopBridge.handleUrl(uri);
            }

            /**
             * Handles actions by scheme.
             */
            private boolean handleSchemeAction(final Uri uri) {
                final String scheme = uri.getScheme();
                if (scheme != null) {
                    if (Checks.isEqual("ymk", scheme)
                            || Checks.isEqual("ycsbc", scheme)
                            || Checks.isEqual(ResourceUtils.getString(R.string.bc_scheme), scheme)
                            || Checks.isEqual(ResourceUtils.getString(R.string.bc_scheme_ybc), scheme)) {
                        DeepLinkParser.Params paramMap = DeepLinkParser.parse(uri);
                        if (Checks.isEqual("ymk", scheme)) {
                            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            // When the link names a back target, the launched screen is flagged to
                            // finish on back.
                            if (!TextUtils.isEmpty(paramMap.backTarget)) {
                                intent.putExtra(ResourceUtils.getString(R.string.BACK_TARGET_FINISH), true);
                            }
                            activity.startActivity(intent);
                            return true;
                        }
                    }
                }
                return false;
            }

        });

        //setup the web view settings
        WebSettings webSettings = webView.getSettings();
        // JavaScript must be on for the JS bridge and for the _WebView interface added next.
        webSettings.setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new VideoEndBridge(), "_WebView");
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportZoom(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        // Pages may not read file URLs, and with setAllowFileAccess(false) below file access is
        // off, while content provider access stays on.
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        // The user agent gets the package name, version name and device unique id appended in
        // parentheses, so served pages can identify the app.
        webSettings.setUserAgentString(webSettings.getUserAgentString() + " (" +
                Globals.getInstance().getPackageName() + " "
                + VersionInfo.getVersionName() + " " +
                UMAUniqueID.getUniqueId(AppContext.getContext())
                + ")");
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setAppCacheEnabled(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowContentAccess(true);

        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);

        // Web database files go to the app's private database directory; the app cache path is set
        // only when a cache directory is available.
        final String cacheDir = AppContext.getContext().getDir("database", Context.MODE_PRIVATE).getPath();
        webSettings.setDatabasePath(cacheDir);
        File appCacheDir = WebViewerActivity.getAppCacheDir(Globals.getInstance());
        if (null != appCacheDir) {
            webSettings.setAppCachePath(appCacheDir.getPath());
        }

        // Cache-first is set here, and applyCacheMode then switches to LOAD_DEFAULT if a network
        // is available, so offline loads fall back to cached pages.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        applyCacheMode(webSettings, WebSettings.LOAD_CACHE_ELSE_NETWORK);
    }

    /**
     * Only the cache-first mode is adjusted: with a network it becomes LOAD_DEFAULT, and any other
     * mode is applied as given; a null settings object is ignored.
     */
    private static void applyCacheMode(WebSettings webSettings, int cacheMode) {
        if (webSettings != null) {
            if (cacheMode == WebSettings.LOAD_CACHE_ELSE_NETWORK && NetworkUtils.isNetworkAvailable()) {
                cacheMode = WebSettings.LOAD_DEFAULT;
            }
            Log.debug("WebView updateCacheMode:" + cacheMode);
            webSettings.setCacheMode(cacheMode);
        }
    }

    /**
     * Works out the URL to load from a SKU action URI and configures the top bar; if no loadable
     * URL results, it logs and shows a toast naming the SKU, action and URL.
     */
    private void openWebView(URI url, SkuUnit.SkuItem<?> skuItem, YMK1To1TryoutEvent.Operation operation) {
        String urlString = null;

        boolean validURL = isValidUri(url);

        //Preprocess URL
        if (validURL) {
            // A query string may carry RedirectUrl, HideTopBar and ShowYMKTitle; without
            // RedirectUrl the URL is taken from the whole string and decoded.
            if (!TextUtils.isEmpty(url.getQuery())) {
                final UrlBuilder urlBuilder = new UrlBuilder(url.toString());
                final String redirectURLEncoded = urlBuilder.getParameter("RedirectUrl");
                final String hideTopBarEncoded = urlBuilder.getParameter("HideTopBar");
                final String showYMKTitleEncoded = urlBuilder.getParameter("ShowYMKTitle");

                final String redirectURL = TextUtils.isEmpty(redirectURLEncoded) ?
                        FileUriUtils.decode(UrlUtils.extractUrl(url.toString())) :
                        redirectURLEncoded;
                if (!TextUtils.isEmpty(redirectURL)) {
                    urlString = redirectURL;
                    topBarPanelController.setTopBarTitle(redirectURL);
                    // The top bar shows unless HideTopBar is present and not true: absent gives
                    // visible, false gives hidden; Boolean.valueOf ignores case, so TRUE also
                    // counts.
                    topBarPanelController.setPanelVisible(TextUtils.isEmpty(hideTopBarEncoded) || Boolean.valueOf(hideTopBarEncoded));
                    // The app name is shown only when ShowYMKTitle is present and parses as true.
                    topBarPanelController.showAppName(!TextUtils.isEmpty(showYMKTitleEncoded) && Boolean.valueOf(showYMKTitleEncoded));
                }
            } else {
                // Action URLs with no query are not loaded, which leaves urlString null and takes
                // the error branch.
                if (!ActionUrlHelper.isActionUrl(url.toString())) {
                    urlString = url.toString();
                    topBarPanelController.setTopBarTitle(url.toString());
                    topBarPanelController.setPanelVisible(true);
                }
            }
        }

        if (null != urlString) {
            // hideTryItBtn=true is always appended to the loaded URL.
            loadWebViewUrl( ActionUrlHelper.appendQuery(urlString, "hideTryItBtn=true"));
        } else {
            // Reached for a null or empty URI too, so skuItem and operation must be non-null here.
            String msg = "[openWebView] item action: open url failed"
                    + ", SKU ID:" + skuItem.getSkuId()
                    + ", action: " + operation.name
                    + ", url: " + url;
            Log.debug(TAG, msg);
            Toaster.show(msg);
        }
    }

    /**
     * Creates a new WebView and JS bridge on every call, replaces whatever the container held,
     * then loads the URL and reports the camera state as covered.
     */
    void loadWebViewUrl(String urlString) {
        webView = new PfWebView(activity);
        jsBridge = new JsBridge(webView);
        YouCamEvent.register(jsBridge);

        if (null != shoppingCartWidget) {
            final ShoppingTabHelper.TabIds ids = shoppingCartWidget.getCartInfo().getTabIds();
            if (null != ids) {
                // The bridge is initialised with the cart's tab ids only when the cart info has
                // them.
                YouCamEvent.initBridge(jsBridge, ids.getTabId(), ids.getSubTabId());
            }
        }
        webViewContainer.removeAllViews();
        webViewContainer.addView(webView);
        // setupWebView depends on the new webView assigned above, so this order must hold.
        setupWebView();
        webView.loadUrl(urlString);
        onCameraStateChanged(true);
    }

    /**
     * The WebView counts as open whenever its component is visible, whether or not a page is
     * loaded.
     */
    boolean isWebViewOpened() {
        return webViewComponent.getVisibility() == View.VISIBLE;
    }

    /** Whether this side is the beauty advisor. */
    public abstract boolean isBa();

    public abstract boolean isInTeachMode();

    public abstract boolean isPreviewMode();

    /**
     * Tears down the WebView and hands the collected page cookies to the cart; it logs and does
     * nothing unless the component is visible and a webView exists.
     */
    void closeWebView() {
        if (!isWebViewOpened() || null == webView) {
            Log.error(TAG, "closeWebView error, isWebViewOpened=" + isWebViewOpened() + " mWebView=" + webView);
            return;
        }

        YouCamEvent.unregister(jsBridge);
        webView.clearHistory();
        webView = null;
        jsBridge = null;
        webViewContainer.removeAllViews();

        // Cookies from every loaded URL are concatenated with no separator, so pages with a=1 and
        // b=2 give a=1b=2 or b=2a=1, as HashSet order is not fixed.
        StringBuilder sb = new StringBuilder();
        for (String loadedPageUrl : loadedPageUrls) {
            final String cookie = cookieManager.getCookie(loadedPageUrl);
            if (!TextUtils.isEmpty(cookie)) {
                sb.append(cookie);
            }
        }
        shoppingCartWidget.getCartInfo().setCookies(sb.toString());
        // Reports the camera view as uncovered again, mirroring the true sent by loadWebViewUrl.
        onCameraStateChanged(false);
    }

    /**
     * Each SKU action maps to its URI and an operation label that appears in the failure message
     * if the URI cannot be opened.
     */
    @Override
    public void purchase(Activity activity, SkuUnit.SkuItem<?> skuItem) {
        openWebView(skuItem.getShopNowUri(), skuItem, YMK1To1TryoutEvent.Operation.SHOP_NOW);
    }

    @Override
    public void freeSample(Activity activity, SkuUnit.SkuItem<?> skuItem) {
        openWebView(skuItem.getFreeGiftUri(), skuItem, YMK1To1TryoutEvent.Operation.FREE_GIFT);
    }

    @Override
    public void moreInfo(Activity activity, SkuUnit.SkuItem<?> skuItem) {
        openWebView(skuItem.getMoreInfoUri(), skuItem, YMK1To1TryoutEvent.Operation.MORE_INFO);
    }

    /**
     * Intentionally a no-op for this screen.
     */
    @Override
    public void beautyCircle(Activity activity, SkuUnit.SkuItem<?> skuItem) {
    }

    /**
     * Valid means non-null with a non-empty string form; the scheme and host are not checked.
     */
    private static boolean isValidUri(URI uri) {
        return uri != null && !uri.toString().isEmpty();
    }

    static boolean isNotEmpty(CharSequence text) {
        return !TextUtils.isEmpty(text);
    }

    /**
     * Volatile so a size written on one thread is seen by readers on another.
     */
    private volatile int previewWidth;
    private volatile int previewHeight;

    /** A call is active once it has started and until it ends. */
    boolean isCallActive() {
        // A zero start time means no call has started yet, so it counts as inactive.
        return getCallStartTime() > 0 && !isCallEnded();
    }

    /** The size of the rendered preview that is sent to the other side. */
    void onPreviewSize(int width, int height) {
        previewWidth = width;
        previewHeight = height;
    }

    int getPreviewWidth() {
        return previewWidth;
    }

    int getPreviewHeight() {
        return previewHeight;
    }

    /** The rotation of the screen in degrees, which the sent frames carry. */
    int getFrameOrientation() {
        // Display rotation is 0 to 3 in quarter turns, so multiplying by 90 gives degrees:
        // rotation 1 gives 90 and rotation 3 gives 270.
        return activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
    }

    /**
     * Read by the cart widget, the saved-look store and isCallActive; 0 means no call has started.
     */
    abstract long getCallStartTime();

    /**
     * Polled by the call timer once a second; returning true stops the timer.
     */
    abstract boolean isCallEnded();

    public abstract boolean isRemoteVideoOn();

    abstract boolean isRemoteMuted();

    abstract boolean isMicMuted();

    abstract boolean isLocalVideoOff();

    /**
     * Called when the user taps through a no-network or error dialog.
     */
    public abstract boolean hangUp();

    abstract void registerMessageHandler(Class<? extends BaseMessage> type, MessageHelper.MessageListener<? extends BaseMessage> listener);

    abstract void unregisterMessageHandler(Class<? extends BaseMessage> type, MessageHelper.MessageListener<? extends BaseMessage> listener);

    abstract ListenableFuture<Void> handleMessage(BaseMessage msg);

    abstract ListenableFuture<Void> handleMessageError(MessageHelper.Error error);

    public abstract void onLookSelected(String lookInfo);

    public abstract void onLookUpdated(String lookInfo);

    /**
     * No-op by default; subclasses override it to react to status codes.
     */
    void onCallStatusChanged(int type, int status) {}

    abstract void onCallConnected();

    abstract void onCallDisconnected();

    abstract void onRemoteJoined();

    public abstract void onSessionStarted();

    abstract CameraPanel getRenderer();

    abstract FramePipeline.Source<? super FramePipeline.Frame> getPreviewSource();

    /**
     * Called from this class's constructor, before subclass fields are initialised.
     */
    abstract void refreshCallUi();

    /**
     * Receives true when the WebView opens over the camera and false when it closes.
     */
    abstract void onCameraStateChanged(boolean cameraEnabled);

    /**
     * Called before the checkout page opens, so a cart checkout ends the call.
     */
    public abstract void endCall();

    abstract void onProductSelected(SkuUnit selectedSku, int index);

    /** Capture Button */
    private class CaptureClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            final CameraCtrl cameraCtrl = cameraCtrlRef.get();
            if (cameraCtrl == null) {
                return;
            }

            FutureUtils.addCallback(cameraCtrl.requestLiveSettings(), new FutureCallback<LiveMakeupCtrl.CaptureResult>() {
                @Override
                public void onSuccess(LiveMakeupCtrl.CaptureResult result) {
                    onLookCaptured(result);
                }

                public void onLookCaptured(LiveMakeupCtrl.CaptureResult result) {
                    captureImage.setImageBitmap(result.bitmap);
                    captureImageArea.setVisibility(View.VISIBLE);

                    // The thumbnail stays visible for two seconds, that is 2000 ms, then is
                    // hidden.
                    AppContext.runOnUiThreadDelayed(this::hideCaptureArea, TimeUnit.SECONDS.toMillis(2));

                    // Default export params are registered for id -7 before reading the params for
                    // the current image id, which the export then uses.
                    ViewEngine.getInstance().setExportParams(-7L, Exporter.ExportParams.DEFAULT);
                    final Exporter.ExportParams save = ViewEngine.getInstance().getExportParams(KernelAccess.statusManager.getImageId());
                    FutureUtils.addCallback(Exporter.export(result.bitmap, save), new FutureCallback2<Exporter.ExportResult>() {
                        @Override
                        public void onSuccess(Exporter.ExportResult value) {
                            onExportSuccess(value);
                        }

                        public void onExportSuccess(Exporter.ExportResult exportResult) {
                            DoNetworkManager.logger().debug(TAG, "Save image success");
                            Log.debug(TAG, "Save image success");
                            // A look is saved only after the image export succeeds; a failed
                            // export shows a toast and skips the look.
                            onCapturedLookReady(result);
                        }

                        @Override
                        public void onFailure(Throwable t) {
                            showToast(R.string.camera_save_picture_faild);
                            DoNetworkManager.logger().debug(TAG, "Save image fail, Throwable: " + t);
                            Log.debug(TAG, "Save image fail", t);
                        }
                    });
                }

                private void hideCaptureArea() {
                    captureImageArea.setVisibility(View.GONE);
                }

                @Override
                public void onFailure(Throwable t) {
                    DoNetworkManager.logger().debug(TAG, "capture fail, Throwable: " + t);
                    Log.debug(TAG, "capture fail", t);
                }
            });
        }
    }

    /** Switch Other Side Cam Button */
    private class SwitchCamClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            final CameraCtrl cameraCtrl = cameraCtrlRef.get();
            if (cameraCtrl == null) {
                return;
            }
            cameraCtrl.switchCamera();
            onOperationRequested(YMKOneToOneDuringTheCallEvent.Operation.SWITCH_CAM);
        }
    }

    public void onCreate() {
        Log.debug(TAG, "onCreate");
    }

    public void onStart() {
        Log.debug(TAG, "onStart");
    }

    /**
     * Re-registers the current bridge on resume, so page events are received only while the screen
     * is in the foreground.
     */
    public void onResume() {
        Log.debug(TAG, "onResume");
        // Copied to a local so the null check and the call use the same object.
        final JsBridge bridge = jsBridge;
        if (bridge != null) {
            YouCamEvent.register(bridge);
        }
    }

    /**
     * Unregisters the current bridge while paused, pairing with onResume.
     */
    public void onPause() {
        Log.debug(TAG, "onPause");
        final JsBridge bridge = jsBridge;
        if (bridge != null) {
            YouCamEvent.unregister(bridge);
        }
    }

    public void onDestroy() {
        Log.debug(TAG, "onDestroy");
        // Detaches the top bar controller's listener so it does not outlive the screen.
        topBarPanelController.unregisterListener();
    }

    /**
     * Builds a fresh product panel for the look and slides it in with a fading mask; nothing
     * happens when the container is missing or the permission result does not pass.
     */
    public void showProductsForLook(String lookInfoJsonString, boolean isBALook) {
        if (videoConsultationProductsContainer != null && productTypeHelper.pass()) {
            productPanelFragment = new ProductsBottomBarFragment();
            productPanelFragment.setPurchaseHandler(this);
            QueryProductByLookResponse response = VideoConsultationUtility.getInstance().getLookProducts(lookInfoJsonString);
            Bundle bundle = new Bundle();
            // A look with no product response is passed as an empty string rather than null.
            bundle.putString("KEY_LOOK_INFO", response == null ? "" : response.toString());
            bundle.putBoolean("KEY_IS_BA", isBALook);
            bundle.putBoolean("KEY_SHOW_LOOK_SECTION", false);
            productPanelFragment.setArguments(bundle);
            activity.getSupportFragmentManager().beginTransaction()
                    .replace(R.id.video_consultation_products_container, productPanelFragment)
                    .commitAllowingStateLoss();
            Animation animationIn = AnimationUtils.loadAnimation(AppContext.getContext(), R.anim.slide_in_bottom);
            Animation animationFadeIn = AnimationUtils.loadAnimation(AppContext.getContext(), R.anim.bc_fade_in);
            videoConsultationBackgroundMask.setVisibility(View.VISIBLE);
            videoConsultationBackgroundMask.startAnimation(animationFadeIn);
            videoConsultationProductsContainer.setVisibility(View.VISIBLE);
            videoConsultationProductsContainer.startAnimation(animationIn);
        }
    }


    /**
     * Shows the string in the in-layout toast view rather than a system toast.
     */
    public void showToast(int stringId) {
        customToast.setText(stringId);
        DialogUtils.showCustomToast(customToast);
    }

    /**
     * Loads the brand icon into the logo view; an empty id does nothing, and a non-numeric id
     * throws NumberFormatException from parseLong.
     */
    void loadBrandLogo(String brandId) {
        if (TextUtils.isEmpty(brandId)) {
            return;
        }
        DoNetworkBrand.queryBrand(Long.parseLong(brandId))
                .done(new PromisedTask.Callback<DoNetworkBrand.Result<DoNetworkBrand.BrandResult>>() {
                    @Override
                    protected void onDone(DoNetworkBrand.Result<DoNetworkBrand.BrandResult> result) {
                        onBrandLoaded(result);
                    }

                    protected void onBrandLoaded(DoNetworkBrand.Result<DoNetworkBrand.BrandResult> result) {
                        // Each step of the result chain is null-checked, and an empty icon string
                        // leaves the logo unchanged.
                        if (null != result && null != result.getResult() && null != result.getResult().getBrandInfo()
                                && !TextUtils.isEmpty(result.getResult().getBrandInfo().getIcon())) {
                            brandLogo.setImageURI(Uri.parse(result.getResult().getBrandInfo().getIcon()));
                        }
                    }
                });
    }
}

/*
 * Decides from an intent's extras and explicit target which camera screen and options apply, and
 * drives the front-camera photo makeup camera. Two flags gate the camera: onResume sets resumed
 * and surfaceCreated sets surfaceReady, and both then call startCamera, so whichever of the two
 * comes last actually opens it, while onPause or surfaceDestroyed releases it. Each preview frame
 * goes to the CameraSession's live makeup controller. A shot runs takePicture, then the countdown
 * timer, then capture, then onCaptured back on the main thread, with takingPicture letting only
 * one capture run at a time. Choosing a category on the strip swaps the panel fragment and
 * refreshes the controls.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;

import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.cyberlink.clgpuimage.GPUImage;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.ActivityCameraHost;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKLiveCamEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.BusySession;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.CameraRedirectPageUnit;
import com.google.common.collect.Range;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.CameraButtonsHelper;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.Toaster;
import com.pf.makeupcam.camera.CameraEventListener;
import com.pf.makeupcam.camera.CameraFeedback;
import com.pf.makeupcam.camera.CameraSession;
import com.pf.makeupcam.camera.FocusAreaView;
import com.pf.makeupcam.camera.GPUImageCameraView;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.makeupcam.utility.CameraUtils;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.template.FunStickerTemplate;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.IntentExtraHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap.IAPInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.BasePanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.CameraBasePanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.LivePreviewWebViewFragment;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.LiveMakeupPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode.BaseAiBaTryLookFragment;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.HairCameraActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.LiveCameraActivity;
import com.google.common.collect.ImmutableSet;
import com.pf.common.permission.PermissionRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The makeup camera's controller: what the camera screens read from their intent, the permissions
 * the camera needs and the hook that runs once they are granted; and the photo makeup camera
 * itself: it opens the camera once the screen is resumed and its surface exists, shows the
 * preview through the live makeup session, counts down and takes the picture, then opens the
 * result page. Subclasses adapt the layout through the hooks {@link #initViews},
 * {@link #applyInsets}, {@link #refreshControls}, {@link #acceptsRange}, {@link #canCapture}
 * and {@link #createShotTimer}.
 */
public class CameraCtrl extends BaseCameraCtrl {

    private static final String TAG = "CameraCtrl";

    /** Self-timer lengths, in seconds, the camera offers. */
    public static final Set<Integer> SUPPORTED_TIMER_SECONDS = ImmutableSet.of(3, 5, 10);

    /**
     * Keys of boolean extras, read through flag. A missing key reads as false, so HideSeekBar and
     * HideCategoryBar default to showing the seek bar and the category bar.
     */
    public static final String EXTRA_LIVE_CAMERA_MODE = "LiveCameraMode";
    public static final String EXTRA_SHOP_CAMERA_MODE = "ShopCameraMode";
    public static final String EXTRA_SHOP_LIVE_MODE = "ShopLiveMode";
    public static final String EXTRA_HAIR_CAM_TAB = "HairCamTab";
    public static final String EXTRA_ALT_MODE = "AltMode";
    public static final String EXTRA_REDIRECTED = "CameraRedirected";
    public static final String EXTRA_LAUNCHED_FROM_CAMERA = "INTENT_FROM_CAMERA";
    public static final String EXTRA_DEEP_LINK = "FromDeepLink";
    public static final String EXTRA_FROM_BARCODE = "FromBarcode";
    public static final String EXTRA_BRAND_LOCKED = "BrandLocked";
    public static final String EXTRA_SERIES_LOCKED = "SeriesLocked";
    public static final String EXTRA_HIDE_TOOL_VIEW = "HideToolView";
    public static final String EXTRA_SKIP_DEFAULT_PANEL = "SkipDefaultPanel";
    public static final String EXTRA_HIDE_SEEK_BAR = "HideSeekBar";
    public static final String EXTRA_SIMPLE_SLIDE = "SimpleSlide";
    public static final String EXTRA_HIDE_CATEGORY_BAR = "HideCategoryBar";
    public static final String EXTRA_LARGE_LAYOUT = "LargeLayout";

    /**
     * Package of the camera activities. Screens known only by class name, LivePreviewActivity and
     * AiBaTryLookCameraActivity, are matched as this prefix plus their simple name.
     */
    private static final String ACTIVITY_PACKAGE = LiveCameraActivity.class.getPackage().getName();

    /**
     * Volatile, so a write made on one thread is seen by readers on any other; it is written only
     * through setSessionRestored.
     */
    private static volatile boolean sessionRestored;

    /** Called back when the camera screen is left through its back action. */
    public interface BackActionListener {
        /**
         * Called by goBack, which the back button, onBackPressed and a failed camera open all
         * reach.
         */
        void goBackAndFinish();
    }

    /** Settings of the camera that other screens follow. */
    public static final class Config {
        /**
         * Not instantiable; only the static current is meant to be used.
         */
        private Config() {
        }

        /** Whether ads may be shown next to camera content: only for users without a subscription. */
        public static boolean current() {
            return IAPInfo.getInstance().isFreeUser();
        }
    }

    // ---- permissions ----

    public static Collection<String> getRequiredPermissions() {
        // Builds a new mutable list on each call, so callers may add to it; hasCameraPermission
        // checks exactly these two.
        Collection<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.CAMERA);
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return permissions;
    }

    /** Location is asked for when the user has enabled it for the camera. */
    public static Collection<String> getOptionalPermissions() {
        // Empty when location is off for the camera, so nothing optional is asked for then.
        Collection<String> permissions = new ArrayList<>();
        if (QuickLaunchPreferenceHelper.isLocationEnabled()) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        return permissions;
    }

    /**
     * Runs once the camera permissions are granted: a granted location permission switches the
     * camera's location tagging on.
     */
    public static void turnOnGpsWhenPermissionGranted(Activity activity, PermissionRequest request) {
        // A null activity is tolerated. This method only ever switches the preference on, never
        // off.
        if (activity != null && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            QuickLaunchPreferenceHelper.setLocationEnabled(true);
        }
    }

    /** The camera and headset buttons take a picture, like the on-screen shutter. */
    public static boolean isCaptureKey(int keyCode) {
        // onKeyDown consumes these key codes and routes them to takePicture.
        return keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_HEADSETHOOK;
    }

    // ---- what the intent asks for ----

    private static boolean flag(Intent intent, String key) {
        // A null intent or a missing extra reads as false, and every flag-based predicate below
        // inherits this.
        return intent != null && intent.getBooleanExtra(key, false);
    }

    private static boolean isFor(Intent intent, Class<?> activityClass) {
        // Compares the full class name, so a subclass of the activity does not match.
        return isFor(intent, activityClass.getName());
    }

    /** By name for the screens written in Kotlin. */
    private static boolean isFor(Intent intent, String activityClassName) {
        // A null intent, or an intent without an explicit component, never matches.
        ComponentName component = intent == null ? null : intent.getComponent();
        return component != null && activityClassName.equals(component.getClassName());
    }

    public static boolean isHairCam(Intent intent) {
        // Either the HairCamTab extra or an explicit HairCameraActivity target marks the hair
        // camera.
        return flag(intent, EXTRA_HAIR_CAM_TAB) || isFor(intent, HairCameraActivity.class);
    }

    public static boolean isLiveCamera(Intent intent) {
        return flag(intent, EXTRA_LIVE_CAMERA_MODE) || isFor(intent, LiveCameraActivity.class);
    }

    public static boolean isLiveMode(Intent intent) {
        return isLiveCamera(intent);
    }

    public static boolean isLivePreview(Intent intent) {
        return isFor(intent, ACTIVITY_PACKAGE + ".LivePreviewActivity");
    }

    public static boolean isAiBaTryLook(Intent intent) {
        return isFor(intent, ACTIVITY_PACKAGE + ".AiBaTryLookCameraActivity");
    }

    public static boolean isShopCamera(Intent intent) {
        return flag(intent, EXTRA_SHOP_CAMERA_MODE);
    }

    public static boolean isShopLiveMode(Intent intent) {
        // Live mode counts only inside the shop camera: ShopLiveMode without ShopCameraMode gives
        // false.
        return isShopCamera(intent) && flag(intent, EXTRA_SHOP_LIVE_MODE);
    }

    public static boolean isAltMode(Intent intent) {
        return flag(intent, EXTRA_ALT_MODE);
    }

    /** The intent comes back from a page the camera redirected to (save, share). */
    public static boolean isRedirected(Intent intent) {
        return flag(intent, EXTRA_REDIRECTED);
    }

    /** The screen was opened from the camera. */
    public static boolean isLaunchedFromCamera(Intent intent) {
        return flag(intent, EXTRA_LAUNCHED_FROM_CAMERA);
    }

    public static boolean isDeepLinkIntent(Intent intent) {
        // Any data URI on the intent counts as a deep link, even without the FromDeepLink extra.
        return flag(intent, EXTRA_DEEP_LINK) || (intent != null && intent.getData() != null);
    }

    /** The intent names a product or a look for the camera to apply. */
    public static boolean isLaunchedFromIntent(Intent intent) {
        // Three extra keys are checked. A missing extra and an empty string both count as absent.
        return intent != null && (!TextUtils.isEmpty(intent.getStringExtra("extra_sku_guid"))
                || !TextUtils.isEmpty(intent.getStringExtra("extra_look_guid"))
                || !TextUtils.isEmpty(intent.getStringExtra("SkuGuid")));
    }

    public static boolean isFromBarcode(Intent intent) {
        return flag(intent, EXTRA_FROM_BARCODE);
    }

    public static boolean isBrandLocked(Intent intent) {
        return flag(intent, EXTRA_BRAND_LOCKED);
    }

    public static boolean isSeriesLocked(Intent intent) {
        return flag(intent, EXTRA_SERIES_LOCKED);
    }

    public static boolean isToolViewHidden(Intent intent) {
        return flag(intent, EXTRA_HIDE_TOOL_VIEW);
    }

    public static boolean shouldSkipDefaultPanel(Intent intent) {
        return flag(intent, EXTRA_SKIP_DEFAULT_PANEL);
    }

    /** Panels keep their seek bar unless the intent hides it. */
    public static boolean hasSeekBar(Intent intent) {
        // Inverted flag: true when the extra is absent or false.
        return !flag(intent, EXTRA_HIDE_SEEK_BAR);
    }

    public static boolean useSimpleSlide(Intent intent) {
        return flag(intent, EXTRA_SIMPLE_SLIDE);
    }

    public static boolean hasCategoryBar(Intent intent) {
        // Inverted like hasSeekBar, so the category bar shows unless the intent hides it.
        return !flag(intent, EXTRA_HIDE_CATEGORY_BAR);
    }

    public static boolean isLargeLayout(Intent intent) {
        return flag(intent, EXTRA_LARGE_LAYOUT);
    }

    /** True while the camera runs on a session restored after the app was stopped. */
    public static boolean isSessionRestored() {
        return sessionRestored;
    }

    static void setSessionRestored(boolean restored) {
        // Package-private, so only classes in this package can change the restored state.
        sessionRestored = restored;
    }

    // ---- the controller ----

    protected final FragmentActivity activity;
    protected final ActivityCameraHost host;
    protected final BaseFragmentActivity.ActivityCallbacks activityCallbacks;
    protected final View rootView;
    /**
     * The GL view that the CameraSession renders the live makeup preview into.
     */
    protected final GPUImageCameraView cameraGLSurfaceView;
    /** Holds the busy session of a picture being taken. */
    public final BusySession.BusySessionHolder sessionHolder = new BusySession.BusySessionHolder();
    /**
     * Created by createShotTimer during onCreate and null before that; takePicture and the
     * lifecycle methods all check for null.
     */
    protected ShotAndCountdownTimer shotTimer;

    private final BackActionListener backActionListener;
    private final CameraSession cameraSession;
    /**
     * Carries work from camera callbacks back to the main thread; its queue is cleared in
     * onDestroy.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set in onResume and cleared in onPause; one of the two gates startCamera waits for.
     */
    private final AtomicBoolean resumed = new AtomicBoolean();
    /**
     * Follows the surface lifecycle; the other gate startCamera waits for.
     */
    private final AtomicBoolean surfaceReady = new AtomicBoolean();
    /**
     * True from capture until onCaptured. canCapture reads it, so the shutter is disabled while a
     * picture is being taken.
     */
    private final AtomicBoolean takingPicture = new AtomicBoolean();
    /** Width/height ratios of preview frames the layout can show. */
    private final Range<Float> frameRatioRange = Range.closed(0.5F, 2.0F);

    /**
     * Guarded by this object's monitor: startCamera, releaseCamera, stopCamera and isCameraReady
     * are all synchronized.
     */
    private Camera camera;
    /**
     * -1 until startCamera looks up the front camera's id.
     */
    private int cameraId = -1;
    private View hintView;
    private TextView lookNameView;
    private TextView countdownView;
    private View shotButton;
    /**
     * Starts at LOOKS and is only ever replaced by a non-null category, so it is never null.
     */
    private LiveCategoryCtrl.LiveCategory currentCategory = LiveCategoryCtrl.LiveCategory.LOOKS;
    /**
     * Extras handed to every panel that showPanel shows. Set by openPanel and null until then.
     */
    private Bundle panelArguments;
    /**
     * Created in setupCategories only when the layout has the category container. While it is
     * null, onCategorySelected records the category but shows no panel.
     */
    private LiveCategoryCtrl categoryCtrl;
    /**
     * The panel fragment now in cameraPanelContainer; showPanel skips a category whose panel is
     * already this one.
     */
    private LiveMakeupPanel currentPanel;

    /**
     * Only stores references and builds the session. No views are looked up and no camera work
     * happens until onCreate and onResume.
     */
    public CameraCtrl(FragmentActivity activity, ActivityCameraHost host, BaseFragmentActivity.ActivityCallbacks activityCallbacks,
                      View rootView, GPUImageCameraView cameraGLSurfaceView, BackActionListener backActionListener) {
        this.activity = activity;
        this.host = host;
        this.activityCallbacks = activityCallbacks;
        this.rootView = rootView;
        this.cameraGLSurfaceView = cameraGLSurfaceView;
        this.backActionListener = backActionListener;
        // The session renders into the GL view with the camera's YUV buffer scaled to fit inside
        // it.
        this.cameraSession = new CameraSession(cameraGLSurfaceView, null,
                GPUImage.ScaleType.CENTER_INSIDE_CAMERA_YUV_BUFFER);
    }

    @SuppressWarnings("unchecked")
    protected <V extends View> V findView(int id) {
        // Unchecked cast: the caller's target type must match the view's real class, or a
        // ClassCastException is thrown at the assignment. Returns null when there is no root view
        // or no view with that id.
        return rootView == null ? null : (V) rootView.findViewById(id);
    }

    @Override
    public void onCreate() {
        Log.debug(TAG, "Create");
        CameraUtils.initialize(activity);
        // Views are bound before the timer is made and before refresh, because refresh reads
        // shotButton and hintView.
        initViews();
        createShotTimer();
        View cameraArea = findView(R.id.CameraArea);
        if (cameraArea != null) {
            // An empty Rect gives zero padding on every side; subclasses overriding applyInsets
            // receive that same empty Rect here.
            applyInsets(cameraArea, new Rect());
        }
        refresh();
        // Layouts without the category container get no category strip and never show a panel.
        View categoryContainer = findView(R.id.liveCameraCategoryContainer);
        if (categoryContainer != null) {
            setupCategories(categoryContainer);
        }
    }

    /** The category strip and tabs; the panel the intent names opens in the panel area, as in the live camera. */
    private void setupCategories(View categoryContainer) {
        // Must run before the onCategorySelected call below, because showPanel needs categoryCtrl.
        categoryCtrl = new LiveCategoryCtrl(categoryContainer, this, activity);
        categoryCtrl.setListener(new LiveCategoryCtrl.CategoryListener() {
            @Override
            public void onCategorySelected(LiveCategoryCtrl.LiveCategory category) {
                CameraCtrl.this.onCategorySelected(category);
            }

            @Override
            public void onTabSelected(LiveCategoryCtrl.TabCategory tab) {
                // A tab selects, in this order, each listed category that belongs to it, so the
                // last match ends up current. The makeup tab then also selects the makeup category
                // that categoryCtrl picks.
                for (LiveCategoryCtrl.LiveCategory category : Arrays.asList(LiveCategoryCtrl.LiveCategory.EFFECTS,
                        LiveCategoryCtrl.LiveCategory.HAIR, LiveCategoryCtrl.LiveCategory.FAVORITE_LOOKS,
                        LiveCategoryCtrl.LiveCategory.LOOKS, LiveCategoryCtrl.LiveCategory.PREMIUM_LOOKS)) {
                    if (category.getTabCategory() == tab) {
                        CameraCtrl.this.onCategorySelected(category);
                    }
                }
                if (tab == LiveCategoryCtrl.TabCategory.MAKEUP) {
                    CameraCtrl.this.onCategorySelected(categoryCtrl.getMakeupCategory());
                }
            }
        });
        Bundle extras = activity.getIntent().getExtras();
        // Without extras the mode is UNDEFINED and the GUID is empty; a missing SkuType reads as
        // an empty string.
        BeautyMode beautyMode = extras == null ? BeautyMode.UNDEFINED : BeautyMode.valueOfDeepLinkType(extras.getString("SkuType", ""));
        String skuGuid = extras == null ? "" : extras.getString("SkuGuid", "");
        LiveCategoryCtrl.LiveCategory category = LiveCategoryCtrl.LiveCategory.fromIntent(beautyMode, activity.getIntent(),
                IntentExtraHelper.getExtraString(activity, "subType", ""), skuGuid);
        // The panel is shown first; then the strip is told which entry to highlight.
        onCategorySelected(category);
        categoryCtrl.selectCategory(category);
        // The shop camera's look ("Guid", ShopCameraCtrl's look GUID) is applied the way a tap on it in the LOOKS grid (BasePanel) applies it.
        String lookGuid = extras == null || !isShopCamera(activity.getIntent()) ? "" : extras.getString("Guid", "");
        // The loaded look becomes effect input through BasePanel.createLookInput and is passed to
        // applyEffect on the thread that completes it (directExecutor). Loading errors go to
        // RxSchedulers.ERROR_CONSUMER.
        PanelDataCenter.loadLookPrimitive(lookGuid).subscribe(look -> Futures.transformAsync(BasePanel.createLookInput(getApplyEffectCtrl(), look),
                this::applyEffect, MoreExecutors.directExecutor()), RxSchedulers.ERROR_CONSUMER);
    }

    /** Puts the category's panel into the panel area. */
    private void showPanel(LiveCategoryCtrl.LiveCategory category) {
        // The extras are set on the panel before the checks, so even an already shown panel gets
        // the latest panelArguments.
        LiveMakeupPanel panel = categoryCtrl.getPanel(category, false);
        panel.setExtras(panelArguments);
        // Returns without a transaction when the panel is already current or the permission check
        // fails, so currentPanel always names the fragment that was last placed.
        if (panel == currentPanel || !PermissionChecker.forActivity(activity).pass()) {
            return;
        }
        currentPanel = panel;
        if (panel instanceof CameraBasePanel) {
            // The panel's close button brings the makeup tab's panel (its menu) back, as in the live camera.
            ((CameraBasePanel) panel).setOnEnterRunnable(() -> onCategorySelected(categoryCtrl.getMakeupCategory()));
        }
        // commitAllowingStateLoss lets the swap run after the activity has saved its state, at the
        // cost of the swap being dropped when that state is restored.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.cameraPanelContainer, panel)
                .commitAllowingStateLoss();
        // The container is made visible only after a panel has been placed in it.
        View panelContainer = findView(R.id.cameraPanelContainer);
        if (panelContainer != null) {
            panelContainer.setVisibility(View.VISIBLE);
        }
    }

    /** Finds the camera's views and binds its buttons. */
    public void initViews() {
        // Each of these may be missing from a given layout; every later use checks for null.
        hintView = findView(R.id.hintTextView);
        lookNameView = findView(R.id.tryLookName);
        countdownView = findView(R.id.countdownTextView);
        shotButton = findView(R.id.cameraShotButton);
        if (shotButton != null) {
            // Shutter taps and capture keys both go through takePicture, so the same guards apply
            // to both.
            shotButton.setOnClickListener(v -> takePicture());
        }
        View backButton = findView(R.id.cameraBackButton);
        if (backButton != null) {
            backButton.setOnClickListener(v -> goBack());
        }
    }

    /** Lays the controls out again for the current state. */
    public void refresh() {
        // Passes tryIt as false, so the hint shows whenever the UI is visible.
        refreshControls(false);
    }

    /** The content area gets the given insets as padding. */
    protected void applyInsets(View view, Rect rect) {
        if (view != null && rect != null) {
            view.setPadding(rect.left, rect.top, rect.right, rect.bottom);
        }
    }

    /** The controls follow the camera state; tryIt says a product is being tried on. */
    public void refreshControls(boolean tryIt) {
        updateControls(isUiHidden(), tryIt);
    }

    /** hidden: the camera UI is hidden (the media camera subclasses pass false). */
    public void updateControls(boolean hidden, boolean tryIt) {
        boolean visible = !hidden;
        // The buttons around the preview follow visibility. The shutter is also disabled while
        // canCapture is false, for example before the camera opens or during a capture.
        getIssueButtons().setVisibility(visible ? View.VISIBLE : View.GONE);
        if (shotButton != null) {
            shotButton.setEnabled(visible && canCapture());
        }
        if (hintView != null) {
            // The hint hides while a product is being tried on, even with the UI visible.
            hintView.setVisibility(visible && !tryIt ? View.VISIBLE : View.GONE);
        }
    }

    /** Whether a preview frame of width x height fits the layout. */
    protected boolean acceptsRange(Range<Float> range, int width, int height) {
        // Only positive sizes are accepted, which also keeps the division away from zero. For
        // example, 1280x720 gives about 1.78, inside 0.5 to 2.0.
        return width > 0 && height > 0 && range.contains((float) width / height);
    }

    /** A picture can be taken once the preview runs and no other picture is being taken. */
    public boolean canCapture() {
        // isCameraReady takes the monitor, so this read is consistent with startCamera and
        // releaseCamera.
        return isCameraReady() && !takingPicture.get();
    }

    public void createShotTimer() {
        // Subclasses may override this. If they leave shotTimer null, takePicture captures at
        // once.
        shotTimer = new ShotAndCountdownTimer();
    }

    /** The buttons around the preview that hide while a panel is open. */
    public CameraButtonsHelper getIssueButtons() {
        // Builds a new helper over the media buttons and the top bar container on each call.
        return CameraButtonsHelper.of(activity, R.id.cameraMediaButtons, R.id.cameraTopBarContainer);
    }

    /** The hint text over the preview; an empty view in layouts without one. */
    public View getHintView() {
        // Created lazily on first request and then kept, so callers always get the same non-null
        // view.
        if (hintView == null) {
            hintView = new View(activity);
        }
        return hintView;
    }

    /** Opens the panel of a beauty mode, for a product when skuGuid is given. */
    public void openPanel(BeautyMode beautyMode, String skuGuid, Bundle arguments) {
        // Kept, so showPanel passes these arguments to every panel shown after this call, not only
        // to this one.
        panelArguments = arguments;
        // subType is passed as empty here, unlike in setupCategories.
        onCategorySelected(LiveCategoryCtrl.LiveCategory.fromIntent(beautyMode, activity.getIntent(), "", skuGuid));
    }

    /** Shows the name of the applied look over the preview. */
    public void showLookName(CharSequence name) {
        if (lookNameView != null) {
            lookNameView.setText(name);
            // An empty or null name hides the label.
            lookNameView.setVisibility(TextUtils.isEmpty(name) ? View.GONE : View.VISIBLE);
        }
    }

    private void goBack() {
        if (backActionListener != null) {
            backActionListener.goBackAndFinish();
        }
    }

    @Override
    public void onStart() {
        // The try-look camera's similar looks (its panel) are put on this camera.
        Fragment panel = activity.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer);
        // The casts below require this controller to be a ResetEffectCameraCtrl or a
        // MediaCameraCtrl when the matching fragment sits in the panel container; otherwise a
        // ClassCastException is thrown.
        if (panel instanceof BaseAiBaTryLookFragment) {
            ((BaseAiBaTryLookFragment) panel).setCameraCtrl((ResetEffectCameraCtrl) this);
        }
        // The live preview's page puts its looks on this camera, and a fling across the camera moves through them.
        if (panel instanceof LivePreviewWebViewFragment) {
            LivePreviewWebViewFragment page = (LivePreviewWebViewFragment) panel;
            page.setCameraCtrl((MediaCameraCtrl) this);
            FocusAreaView focusAreaView = findView(R.id.focusAreaView);
            // The dispatcher gets the focus feedback listener, the zoom view and the page's
            // onFling as its fling handler.
            focusAreaView.setOnTouchListener(new MotionEventDispatcher(activity,
                    new CameraEventListener(new CameraFeedback(activity), focusAreaView), findView(R.id.cameraZoomView), page::onFling));
        }
    }

    @Override
    public void onResume() {
        // The flag is set before startCamera, which opens the camera only if the surface is ready
        // too.
        resumed.set(true);
        startCamera();
    }

    @Override
    public void onPause() {
        resumed.set(false);
        // A running countdown is cancelled, so no capture fires while the screen is paused.
        if (shotTimer != null) {
            shotTimer.cancel();
        }
        // The next onResume reopens the camera once the surface exists.
        stopCamera();
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
        // The countdown, the busy session, posts already queued on the main thread and the live
        // makeup controller are all ended here.
        if (shotTimer != null) {
            shotTimer.cancel();
        }
        sessionHolder.close();
        // Drops queued refresh and onCaptured posts, so they do not run after destroy.
        mainHandler.removeCallbacksAndMessages(null);
        cameraSession.getLiveMakeupCtrl().release();
    }

    @Override
    public void onNewIntent() {
        // Only lays out the controls again.
        refresh();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Capture keys are consumed even when no picture can be taken at the moment.
        if (isCaptureKey(keyCode)) {
            takePicture();
            return true;
        }
        return false;
    }

    @Override
    public boolean onBackPressed() {
        // A back press during a countdown only cancels it and stays on the screen; the next back
        // press leaves.
        if (shotTimer != null && shotTimer.isCounting()) {
            shotTimer.cancel();
            return true;
        }
        goBack();
        // Always consumed; leaving the screen is up to the listener.
        return true;
    }

    @Override
    public void openCamera() {
        // Goes through the same guards as the lifecycle path, so a call before resume or before
        // the surface exists does nothing.
        startCamera();
    }

    private synchronized void startCamera() {
        // Does nothing when a camera is already open, when the screen is not resumed, when there
        // is no surface, or when the camera and storage permissions are missing.
        if (camera != null || !resumed.get() || !surfaceReady.get() || !hasCameraPermission()) {
            return;
        }
        try {
            cameraId = CameraUtils.findCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT);
            camera = Camera.open(cameraId);
            Camera.Size size = camera.getParameters().getPreviewSize();
            if (size != null && !acceptsRange(frameRatioRange, size.width, size.height)) {
                Log.debug(TAG, "preview size out of range: " + size.width + "x" + size.height);
            }
            if (size != null) {
                // The session learns the frame size before the camera is attached and the session
                // resumed.
                cameraSession.getLiveMakeupCtrl().setPreviewSize(size);
            }
            cameraSession.getLiveMakeupCtrl().setCamera(camera, cameraId);
            cameraSession.getLiveMakeupCtrl().resume();
            // The frame callback is set before startPreview, so the first frames reach the
            // session.
            camera.setPreviewCallback(this::onPreviewFrame);
            camera.startPreview();
            // refresh runs through the handler on the main thread. Now that camera is set,
            // canCapture can enable the shutter.
            mainHandler.post(this::refresh);
        } catch (Exception e) {
            // Any failure, including in Camera.open, releases whatever was opened; a toast and
            // leaving the screen are then posted to the main thread.
            Log.error(TAG, "startCamera", e);
            releaseCamera();
            mainHandler.post(() -> {
                Toaster.show(R.string.launcherNoCameraAvailable);
                goBack();
            });
        }
    }

    /** Hands each preview frame to the live makeup session, as the live camera does. */
    private void onPreviewFrame(byte[] data, Camera frameCamera) {
        // The preview size is read from the camera's parameters for every frame. A null buffer
        // skips the frame.
        Camera.Size size = data == null ? null : frameCamera.getParameters().getPreviewSize();
        if (size == null) {
            return;
        }
        // Each frame is wrapped with its size and handed to the live makeup controller.
        LiveMakeupCtrl.PreviewFrame frame = new LiveMakeupCtrl.PreviewFrame();
        frame.data = data;
        frame.width = size.width;
        frame.height = size.height;
        cameraSession.getLiveMakeupCtrl().processFrame(frame);
    }

    @Override
    public synchronized void stopCamera() {
        releaseCamera();
    }

    private synchronized void releaseCamera() {
        // Returns at once when no camera is open, so onPause and surfaceDestroyed may both call
        // this.
        if (camera == null) {
            return;
        }
        try {
            // Errors while stopping or releasing are only logged. camera is cleared and the
            // session is told in any case, so a later startCamera can open again.
            camera.stopPreview();
            camera.release();
        } catch (Exception e) {
            Log.error(TAG, "stopCamera", e);
        }
        camera = null;
        cameraSession.getLiveMakeupCtrl().onCameraStopped();
    }

    @Override
    public boolean hasCameraPermission() {
        // Only the required set is checked; location does not gate the camera.
        return PermissionRequest.hasPermissions(activity, getRequiredPermissions());
    }

    /** Counts down when a timer is set, then captures the preview and opens the result page. */
    public void takePicture() {
        // Ignored while the camera is closed, while a capture runs or while a countdown is already
        // counting, so repeated presses never stack timers.
        if (!canCapture() || (shotTimer != null && shotTimer.isCounting())) {
            return;
        }
        if (shotTimer != null) {
            // The timer shows its countdown in countdownView and calls capture when the countdown
            // ends.
            shotTimer.start(countdownView, this::capture);
        } else {
            capture();
        }
    }

    private void capture() {
        // Only the first caller proceeds; the flag is cleared only in onCaptured.
        if (!takingPicture.compareAndSet(false, true)) {
            return;
        }
        if (activityCallbacks != null) {
            // The busy session held during the capture is closed in onCaptured, or in onDestroy if
            // the screen goes first.
            sessionHolder.setSession(activityCallbacks.acquireDefaultSession());
        }
        // Whatever thread the controller calls back on, the result is handled on the main thread.
        cameraSession.getLiveMakeupCtrl().capture((LiveMakeupCtrl.CaptureCallback) result -> mainHandler.post(() -> onCaptured(result)));
    }

    private void onCaptured(LiveMakeupCtrl.CaptureResult result) {
        // The busy session and the flag are released before the result page opens, so the camera
        // can capture again if the user comes back.
        sessionHolder.close();
        takingPicture.set(false);
        showCaptured(activity, result);
    }

    /** Opens the page after a capture, which previews the captured picture; a capture without one says no camera is there. */
    static void showCaptured(FragmentActivity activity, LiveMakeupCtrl.CaptureResult result) {
        // A missing result or bitmap only shows the no-camera toast.
        if (result == null || result.bitmap == null) {
            Toaster.show(R.string.launcherNoCameraAvailable);
            return;
        }
        // Marks the live camera event as having a photo taken, then opens the page that the intent
        // selects.
        YMKLiveCamEvent.setPhotoTaken(true);
        CameraRedirectPageUnit.showPageForLiveMakeup(CameraRedirectPageUnit.Page.fromIntent(activity.getIntent()), activity, null);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Sets the surface gate, then tries to open the camera if the screen is also resumed.
        surfaceReady.set(true);
        startCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clears the surface gate before releasing, so nothing reopens the camera without a new
        // surface.
        surfaceReady.set(false);
        stopCamera();
    }

    @Override
    public CameraSession getCameraSession() {
        return cameraSession;
    }

    @Override
    public ListenableFuture<FunStickerTemplate> applyFunSticker(FunStickerTemplate template) {
        return cameraSession.getLiveMakeupCtrl().applyFunSticker(template);
    }

    @Override
    public List<LiveCategoryCtrl.LiveCategory> getCategories() {
        // Every category, in enum order.
        return Arrays.asList(LiveCategoryCtrl.LiveCategory.values());
    }

    @Override
    public LiveCategoryCtrl.LiveCategory getCurrentCategory() {
        return currentCategory;
    }

    @Override
    public void onCategorySelected(LiveCategoryCtrl.LiveCategory category) {
        // Null is ignored and leaves the current category as it was.
        if (category != null) {
            currentCategory = category;
            if (categoryCtrl != null) {
                showPanel(category);
            }
            refresh();
        }
    }

    @Override
    public LiveCategoryCtrl.TabCategory getTabCategory() {
        // currentCategory is never null, so this never fails on it.
        return currentCategory.getTabCategory();
    }

    @Override
    public YMKLiveCamEvent.Mode getMode() {
        return YMKLiveCamEvent.Mode.CAMERA;
    }

    @Override
    public ShoppingCartWidget getShoppingCartWidget() {
        // This camera has no shopping cart widget.
        return null;
    }

    @Override
    public synchronized boolean isCameraReady() {
        return camera != null;
    }

    @Override
    public boolean isTakingPicture() {
        return takingPicture.get();
    }
}

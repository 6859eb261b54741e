package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap.IAPInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.HairCameraActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.LiveCameraActivity;
import com.google.common.collect.ImmutableSet;
import com.pf.common.permission.PermissionRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

/**
 * The makeup camera's controller: what the camera screens read from their intent, the permissions
 * the camera needs and the hook that runs once they are granted.
 */
public class CameraCtrl {

    /** Self-timer lengths, in seconds, the camera offers. */
    public static final Set<Integer> SUPPORTED_TIMER_SECONDS = ImmutableSet.of(3, 5, 10);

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

    private static final String ACTIVITY_PACKAGE = LiveCameraActivity.class.getPackage().getName();

    private static volatile boolean sessionRestored;

    /** Called back when the camera screen is left through its back action. */
    public interface BackActionListener {
        void goBackAndFinish();
    }

    /** Settings of the camera that other screens follow. */
    public static final class Config {
        private Config() {
        }

        /** Whether ads may be shown next to camera content: only for users without a subscription. */
        public static boolean current() {
            return IAPInfo.getInstance().isFreeUser();
        }
    }

    // ---- permissions ----

    public static Collection<String> getRequiredPermissions() {
        Collection<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.CAMERA);
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return permissions;
    }

    /** Location is asked for when the user has enabled it for the camera. */
    public static Collection<String> getOptionalPermissions() {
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
        if (activity != null && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            QuickLaunchPreferenceHelper.setLocationEnabled(true);
        }
    }

    /** The camera and headset buttons take a picture, like the on-screen shutter. */
    public static boolean isCaptureKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_HEADSETHOOK;
    }

    // ---- what the intent asks for ----

    private static boolean flag(Intent intent, String key) {
        return intent != null && intent.getBooleanExtra(key, false);
    }

    private static boolean isFor(Intent intent, Class<?> activityClass) {
        return isFor(intent, activityClass.getName());
    }

    /** By name for the screens written in Kotlin. */
    private static boolean isFor(Intent intent, String activityClassName) {
        ComponentName component = intent == null ? null : intent.getComponent();
        return component != null && activityClassName.equals(component.getClassName());
    }

    public static boolean isHairCam(Intent intent) {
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
        return flag(intent, EXTRA_DEEP_LINK) || (intent != null && intent.getData() != null);
    }

    /** The intent names a product or a look for the camera to apply. */
    public static boolean isLaunchedFromIntent(Intent intent) {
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
        return flag(intent, EXTRA_HIDE_SEEK_BAR);
    }

    public static boolean useSimpleSlide(Intent intent) {
        return flag(intent, EXTRA_SIMPLE_SLIDE);
    }

    public static boolean hasCategoryBar(Intent intent) {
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
        sessionRestored = restored;
    }
}

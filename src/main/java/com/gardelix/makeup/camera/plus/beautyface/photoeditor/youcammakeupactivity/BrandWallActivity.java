/*
 * Hosts a web shop page alongside a draggable camera panel and a live-broadcast notification view.
 * Incoming intents are handled in two phases: onNewIntent stores the intent, picks an IntentUnit
 * from the extras and data it carries, and runs that unit's new-intent step; the next onResume
 * runs the unit's resume step once and clears it. Redirect URLs open only when the network is
 * available, and deep links with known schemes are routed to other activities, live or post
 * screens, or accepted in place. Lifecycle calls are forwarded to a Support helper, which also
 * serves as the camera host and busy indicator.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.JobIntentService;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.controller.activity.BaseWebShopActivity;
import com.cyberlink.beautycircle.service.notification.OnGoingLiveNotificationService;
import com.cyberlink.beautycircle.view.LauncherCameraView;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.ActivityCameraHost;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.BusySession;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.ViewOptions;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.LogExclusiveLeaveError;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.pip.CameraPanelCallback;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.pip.CameraPanelUIControl;
import com.pf.common.AppContext;
import com.pf.common.utility.EmptyChecker;
import com.pf.common.checks.Checks;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetworkUtils;
import com.pf.common.utility.PermissionChecker;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

/**
 * Implements the panel transition listener and panel callback so that the panel built in
 * createCameraPanel, which registers this activity as its callback, reports expand changes back
 * here.
 */
public class BrandWallActivity extends BaseWebShopActivity implements LogExclusiveLeaveError, CameraPanelUIControl.CameraPanelTransition.Listener, CameraPanelCallback {
    // Work for an intent received in onNewIntent; part of it is deferred until onResume.
    private static abstract class IntentUnit {
        /**
         * Held weakly so a pending unit does not keep the activity alive; get() can return null
         * once the activity is collected.
         */
        protected final WeakReference<BrandWallActivity> activityRef;

        /**
         * Check order decides the unit: a TabPage extra wins even if RedirectUrl or data are also
         * present, a RedirectUrl beats data, and an intent with none of them gets the default
         * unit. For example, an intent with both RedirectUrl and a data Uri yields a
         * RedirectIntentUnit.
         */
        static BrandWallActivity.IntentUnit create(BrandWallActivity activity, Intent intent) {
            if (intent.getSerializableExtra("TabPage") != null) {
                return new BrandWallActivity.DefaultIntentUnit(activity);
            }
            if (intent.getStringExtra("RedirectUrl") != null) {
                return new BrandWallActivity.RedirectIntentUnit(activity);
            }
            if (intent.getData() != null) {
                return new BrandWallActivity.DeepLinkIntentUnit(activity);
            }
            return new BrandWallActivity.DefaultIntentUnit(activity);
        }

        IntentUnit(BrandWallActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        public abstract void actionOnNewIntent();

        public abstract void actionOnResume();
    }

    /**
     * Used when there is nothing extra to do; both phases only log.
     */
    private static class DefaultIntentUnit extends BrandWallActivity.IntentUnit {
        DefaultIntentUnit(BrandWallActivity activity) {
            super(activity);
        }

        @Override
        public void actionOnNewIntent() {
            Log.debug("BrandWallActivity", " [DefaultIntentUnit] actionOnNewIntent");
        }

        @Override
        public void actionOnResume() {
            Log.debug("BrandWallActivity", " [DefaultIntentUnit] actionOnResume");
        }
    }

    private static class RedirectIntentUnit extends BrandWallActivity.IntentUnit {
        private final String redirectUrl;

        RedirectIntentUnit(BrandWallActivity activity) {
            super(activity);
            // Read from activity.getIntent(), which is the new intent because onNewIntent calls
            // setIntent before creating the unit.
            this.redirectUrl = activity.getIntent().getStringExtra("RedirectUrl");
        }

        @Override
        public void actionOnNewIntent() {
            Log.debug("BrandWallActivity", " [RedirectIntentUnit] actionOnNewIntent");
            BrandWallActivity activity = this.activityRef.get();
        }

        @Override
        public void actionOnResume() {
            Log.debug("BrandWallActivity", " [RedirectIntentUnit] actionOnResume");
            BrandWallActivity activity = this.activityRef.get();
            // The URL opens only on resume and only if the permission check passes; otherwise it
            // is dropped, because onResume clears the unit afterwards.
            if (PermissionChecker.forActivity(activity).pass()) {
                activity.openRedirectUrl(this.redirectUrl, null);
            }
        }
    }

    private static class DeepLinkIntentUnit extends BrandWallActivity.IntentUnit {
        private final Uri deepLinkUri;

        DeepLinkIntentUnit(BrandWallActivity activity) {
            super(activity);
            // Captured at construction, so a later setIntent does not change which link this unit
            // handles.
            this.deepLinkUri = activity.getIntent().getData();
        }

        @Override
        public void actionOnNewIntent() {
            Log.debug("BrandWallActivity", " [DeeplinkIntentUnit] actionOnNewIntent");
            BrandWallActivity activity = this.activityRef.get();
            if (activity != null) {
                // Unlike redirects, deep links are handled at once in onNewIntent, and nothing
                // more happens on resume.
                activity.handleDeepLink(this.deepLinkUri);
            }
        }

        @Override
        public void actionOnResume() {
            Log.debug("BrandWallActivity", " [DeeplinkIntentUnit] actionOnResume");
        }
    }

    /**
     * Shares the activity's lifecycle through the forwarded onCreate, onStart, onPause, onStop and
     * onDestroy calls, and backs getCameraHost, busy sessions and back-press throttling.
     */
    private final BaseFragmentActivity.Support support = new BaseFragmentActivity.Support(this);
    /**
     * Returning true from onDown keeps the detector receiving the rest of the gesture; confirmed
     * single taps are consumed with no further action.
     */
    private final GestureDetector cameraPanelUIControlGestureDetector = new GestureDetector(AppContext.getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return true;
        }
    });
    private LauncherCameraView cameraView;
    /**
     * Null until the first createCameraPanel call; getCameraPanel builds it lazily when needed.
     */
    private CameraPanelUIControl i_cameraPanelUIControlNullable;
    private View notificationView;
    /**
     * Set in onNewIntent and consumed once in onResume.
     */
    private BrandWallActivity.IntentUnit pendingIntentUnit;
    private BusySession busySession;

    @Override
    public boolean isSupportedUri(Uri uri) {
        return CameraPanelUIControl.isSupportedUri(uri);
    }

    @Override
    protected void initViews() {
        super.initViews();
        View o = findViewById(R.id.product_info_container);
        View h = findViewById(R.id.item_focus_area_full_screen_camera);
        this.cameraView = (LauncherCameraView) findViewById(R.id.pip_camera_reference_view);
        // getCameraPanel creates the panel here if it does not exist yet, since the drag layout is
        // needed to attach the camera view with the full-screen focus area and the product info
        // container.
        this.cameraView.attach(h, getCameraPanel().getDragLayout(), o);
        // Looked up inside the camera view, not the whole layout; onPanelExpandChanged guards
        // against it being null.
        this.notificationView = this.cameraView.findViewById(R.id.ycs_live_notification);
    }

    @Override
    protected void initControls() {
        super.initControls();
        createCameraPanel();
    }

    private CameraPanelUIControl createCameraPanel() {
        this.i_cameraPanelUIControlNullable = new CameraPanelUIControl(this, this.cameraPanelUIControlGestureDetector);
        this.i_cameraPanelUIControlNullable.setCallback(this);
        return this.i_cameraPanelUIControlNullable;
    }

    public CameraPanelUIControl getCameraPanel() {
        return this.i_cameraPanelUIControlNullable == null ? createCameraPanel() : this.i_cameraPanelUIControlNullable;
    }

    @Override
    public ActivityCameraHost getCameraHost() {
        return this.support;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The helper is set up before the superclass's onCreate runs.
        this.support.onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void handleIntent(Intent intent) {
        // A null intent is ignored; otherwise SourceType is passed as the tab type, and a missing
        // RedirectUrl leads to no action in openRedirectUrl.
        if (intent != null) {
            String redirectUrl = intent.getStringExtra("RedirectUrl");
            String targetTabType = intent.getStringExtra("SourceType");
            openRedirectUrl(redirectUrl, targetTabType);
        }
    }

    private void openRedirectUrl(String redirectUrl, String targetTabType) {
        // A null or empty URL does nothing at all, not even the network error.
        if (!TextUtils.isEmpty(redirectUrl)) {
            if (NetworkUtils.isNetworkAvailable()) {
                ((ViewOptions) this.support.acquireDefaultSession()).setVisible(true);
                openUrl(redirectUrl, targetTabType);
            } else {
                // With no network the URL is not opened and is not kept for later.
                showNetworkError(true);
            }
        }
    }

    @Override
    protected void onPause() {
        this.support.onPause();
        super.onPause();
        getCameraPanel().onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // After state restore the panel is moved to its state without animation, so it appears in
        // place instead of animating.
        getCameraPanel().newTransition().withAnimation(false).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs the deferred step once; clearing it stops later resumes from repeating it.
        if (this.pendingIntentUnit != null) {
            this.pendingIntentUnit.actionOnResume();
            this.pendingIntentUnit = null;
        }
    }

    @Override
    protected void onDestroy() {
        this.support.onDestroy();
        super.onDestroy();
    }

    @Override
    public boolean handleBackPressed() {
        // If a click happened within the last 400 ms, the support helper decides whether the back
        // press is consumed, and the base handling is skipped.
        if (this.support.getClickDebouncer().isThrottled(400, TimeUnit.MILLISECONDS, null)) {
            return this.support.tryConsumeBackPress();
        }
        return super.handleBackPressed();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Must come before IntentUnit.create, because the unit constructors read getIntent().
        setIntent(intent);
        com.cyberlink.beautycircle.Intents.processIntent(intent);
        this.pendingIntentUnit = BrandWallActivity.IntentUnit.create(this, intent);
        this.pendingIntentUnit.actionOnNewIntent();
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.support.onStart();
    }

    @Override
    protected void onStop() {
        this.support.onStop();
        super.onStop();
    }

    @Override
    public boolean handleDeepLink(Uri uri) {
        Log.debug("BrandWallActivity", " handleDeepLink:" + uri);
        String scheme = uri.getScheme();
        // Only four schemes are handled; any other scheme returns false and leaves the link to the
        // caller.
        if (!(Checks.isEqual(Globals.getAppContext().getString(R.string.appscheme), scheme) || Checks.isEqual(Globals.getAppContext().getString(R.string.bc_scheme), scheme) || Checks.isEqual("ycsbc", scheme) || Checks.isEqual(Globals.getAppContext().getString(R.string.bc_scheme_ybc), scheme))) {
            return false;
        }
        com.perfectcorp.utility.DeepLinkParser.Params ids = com.perfectcorp.utility.DeepLinkParser.parse(uri);
        // The app scheme is always forwarded to the local DeepLinkActivity and reported as
        // handled.
        if (Checks.isEqual(Globals.getAppContext().getString(R.string.appscheme), scheme)) {
            Intent intent = new Intent().setClass(this, DeepLinkActivity.class).setData(uri);
            // Since && binds tighter than ||, the action check applies only to the action host: a
            // makeupcam or trymakeupcamlooks host always sets the flag, while the action host sets
            // it only for the trymakeupcamlooks or trysku actions.
            if (!TextUtils.isEmpty(ids.host) && (ids.host.equals(getString(R.string.host_makeupcam))
                    || ids.host.equals(getString(R.string.host_trymakeupcamlooks))
                    || ids.host.equals(getString(R.string.action)) && !TextUtils.isEmpty(ids.action)
                    && (ids.action.equals(getString(R.string.a_trymakeupcamlooks)) || ids.action.equals(getString(R.string.a_trysku))))) {
                intent.putExtra(getResources().getString(R.string.BACK_TARGET_FINISH), true);
            }
            startActivity(intent);
            return true;
        } else if (ids.host.equals(getString(R.string.action)) || ids.host.equals(getString(R.string.host_makeupcam)) || ids.host.equals(getString(R.string.host_trymakeupcamlooks)) || ids.host.equals(Globals.getAppContext().getString(R.string.bc_host_layout))) {
            return true;
        } else {
            if (ids.host.equals(Globals.getAppContext().getString(R.string.bc_host_action_back))) {
                // The back host runs the same throttled back handling as a key press, then falls
                // through to return true.
                handleBackPressed();
            } else if (ids.host.equals(Globals.getAppContext().getString(R.string.bc_host_post))) {
                openPost(ids.id.longValue(), "");
            } else if (ids.host.equals(getString(R.string.host_redirect))) {
                // The bc and ybc schemes go to the beautycircle DeepLinkActivity; the only
                // remaining scheme here, ycsbc, goes to the local one, because the app scheme
                // returned earlier.
                startActivity(new Intent().setClass(this, (Checks.isEqual(Globals.getAppContext().getString(R.string.bc_scheme), scheme) || Checks.isEqual(Globals.getAppContext().getString(R.string.bc_scheme_ybc), scheme)) ? com.cyberlink.beautycircle.controller.activity.DeepLinkActivity.class : DeepLinkActivity.class).setData(uri));
                return true;
            } else if (ids.host.equals(getString(R.string.bc_host_live))) {
                // SourceType defaults to "DeepLink" when absent or empty; the live screen opens
                // only when the link carries an id, but the link counts as handled either way.
                String sourceType = uri.getQueryParameter("SourceType");
                if (TextUtils.isEmpty(sourceType)) {
                    sourceType = "DeepLink";
                }
                if (ids.id != null) {
                    Intents.openLive(this, ids.id.longValue(), sourceType);
                }
                return true;
            } else if (ids.host.equals(getString(R.string.bc_host_profile))) {
                startActivity(new Intent().setClass(this, com.cyberlink.beautycircle.controller.activity.DeepLinkActivity.class).setData(uri));
                return true;
            }
        }
        // Hosts that match no branch are still reported as handled.
        return true;
    }

    @Override
    public void onPanelExpandChanged(boolean isExpanded) {
        // Expanded: touches are referenced to the dragged panel view and the live notification is
        // dismissed. Collapsed: touches go back to the full-screen focus area, the ongoing-live
        // notification work is queued under job id 1002, and the live state and notification are
        // refreshed.
        if (isExpanded) {
            View draggedView = getCameraPanel().getDragLayout().getDraggedView();
            this.cameraView.setTouchReferenceView(draggedView);
            getLiveNotificationController().dismiss();
        } else {
            this.cameraView.setTouchReferenceView(findViewById(R.id.item_focus_area_full_screen_camera));
            JobIntentService.enqueueWork(getApplicationContext(), OnGoingLiveNotificationService.class, 1002, OnGoingLiveNotificationService.createIntent(AppContext.getContext(), 0));
            resumeLiveState();
            refreshLiveNotification();
        }
        if (this.notificationView != null) {
            // The notification is hidden while the panel is expanded.
            this.notificationView.setVisibility(isExpanded ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void getColorGrid(String method) {
        // An open busy session is closed and cleared, and the method returns; only when there is
        // none is the support's busy indicator hidden.
        if (this.busySession != null) {
            this.busySession.close();
            this.busySession = null;
            return;
        }
        this.support.hideBusyIndicator();
    }
}

/*
 * Gates the app's first screen on two conditions kept in process-wide state: whether start-up has
 * run (the static launched flag) and whether the required permissions are granted. A screen that
 * calls isAppInitialized or isLaunchReady and fails is finished by redirect, which starts this
 * screen with the caller's own intent as EXTRA_NEXT_INTENT. onCreate runs SplashHelper.init, which
 * sets launched, then continues at once or asks for the missing permissions and continues in
 * onRequestPermissionsResult. openNextPage starts the waiting intent if it targets this package,
 * otherwise the tutorial or the launcher, and always finishes this screen.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.TestConfigHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.FeatureFlags2;
import com.pf.common.android.PackageUtils;
import com.pf.common.utility.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The launch screen. A cold start passes through it: it runs the start-up steps, asks for the
 * permissions the app cannot run without and then opens the screen that sent the user here (see
 * {@link #isAppInitialized} and {@link #isLaunchReady}), else the opening tutorial until it was
 * shown once (or while the test setting forces it), else the launcher.
 */
public class SplashActivity extends AppCompatActivity {

    private static final String TAG = "SplashActivity";
    /**
     * Package-private key under which redirect stores the caller's Intent; openNextPage reads it
     * back as a Parcelable.
     */
    static final String EXTRA_NEXT_INTENT = "SPLASH_NEXT_INTENT";
    private static final String EXTRA_LEAVE_SPECIAL_MODE = "LEAVE_SPECIAL_MODE";
    /**
     * An Intent to reopen after leaving special mode; used only when EXTRA_NEXT_INTENT is absent
     * or rejected.
     */
    private static final String EXTRA_LEAVE_SPECIAL_MODE_BACK_INTENT = "LEAVE_SPECIAL_MODE_BACK_INTENT";
    /**
     * Lets onRequestPermissionsResult ignore results of requests it did not make.
     */
    private static final int REQUEST_PERMISSIONS = 1001;

    /**
     * Static, so it outlives activity instances but not the process: a restarted process starts
     * with false, which makes isAppInitialized redirect. volatile makes the write visible to reads
     * on any thread.
     */
    private static volatile boolean launched;

    /**
     * Bound to the main looper; SplashHelper posts its delayed loading indicator through it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Built during construction with this; the constructor only stores both references, so nothing
     * touches the activity before onCreate.
     */
    private final SplashHelper splashHelper = new SplashHelper(this, handler);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window flags are added before super.onCreate, ahead of any content.
        setupActivity(this);
        super.onCreate(savedInstanceState);

        // Special-mode state is reset before init and before any next page starts, so the next
        // screen sees the reset state.
        if (getIntent().getBooleanExtra(EXTRA_LEAVE_SPECIAL_MODE, false)) {
            leaveSpecialMode();
        }
        splashHelper.init(savedInstanceState);

        // The list is empty when everything is granted, and always from Android 10 on, in which
        // case the next page opens without a dialog.
        List<String> missing = getMissingPermissions(this);
        if (missing.isEmpty()) {
            openNextPage();
        } else {
            // This screen stays open until the dialog's result arrives in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), REQUEST_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_PERMISSIONS) {
            return;
        }
        // Re-checks the actual grants instead of reading grantResults, so an interrupted request
        // with empty results is judged by the current state.
        if (getMissingPermissions(this).isEmpty()) {
            openNextPage();
        } else {
            Log.debug(TAG, "required permissions denied");
            Toast.makeText(this, R.string.no_permission, Toast.LENGTH_LONG).show();
            // Any remaining denial ends here: no next page opens.
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Drops a pending delayed show so it cannot run after the screen is gone.
        splashHelper.hideLoading();
        super.onDestroy();
    }

    private void leaveSpecialMode() {
        FeatureFlags2.Feature.resetState();
        FeatureFlags2.BatchSkuDownloader.resetConfig();
    }

    /**
     * Opens the screen that was waiting for the start-up (a redirected activity, or the one that
     * left special mode); otherwise the opening tutorial if it was not shown yet or the test
     * setting forces it, and the launcher after that.
     */
    private void openNextPage() {
        // Example: a redirect from screen X carries X's intent; if its component is in this
        // package it is started unchanged, so X reopens with its original extras.
        Intent next = checkedNextIntent((Intent) getIntent().getParcelableExtra(EXTRA_NEXT_INTENT));
        if (next == null) {
            next = checkedNextIntent((Intent) getIntent().getParcelableExtra(EXTRA_LEAVE_SPECIAL_MODE_BACK_INTENT));
        }
        if (next == null) {
            // True on every launch until the tutorial is recorded as shown, and always while the
            // test config forces it.
            boolean tutorial = !QuickLaunchPreferenceHelper.isTutorialShown()
                    || TestConfigHelper.getInstance().isForceEnableOpeningTutorial();
            next = new Intent(getApplicationContext(), tutorial ? OpeningTutorialActivity.class : LauncherActivity.class);
        }
        startActivity(next);
        // Finishing after the start keeps the splash out of the back stack.
        finish();
    }

    /**
     * Accepts only intents with an explicit component in this app's package; null, implicit
     * intents and other packages' components give null, so openNextPage falls through to its next
     * choice.
     */
    private Intent checkedNextIntent(Intent next) {
        if (next == null || next.getComponent() == null
                || !getPackageName().equals(next.getComponent().getPackageName())) {
            return null;
        }
        return next;
    }

    /** True once the start-up steps have run in this process. */
    public static boolean isLaunched() {
        return launched;
    }

    /**
     * Checks that the app was started through this screen. If it was not (the process was
     * restarted on another screen), the splash screen is opened to run the start-up, it then
     * returns to the given activity's intent, and the given activity is finished.
     */
    public static boolean isAppInitialized(Activity activity) {
        // A true result says nothing about permissions; isLaunchReady checks those.
        if (launched) {
            return true;
        }
        redirect(activity);
        return false;
    }

    /**
     * Checks that the permissions the app needs to run are granted. If not, the splash screen is
     * opened to ask for them and the given activity is finished.
     */
    public static boolean isLaunchReady(Activity activity) {
        // Does not look at launched, so it can return true in a process where start-up has not
        // run.
        if (getMissingPermissions(activity).isEmpty()) {
            return true;
        }
        redirect(activity);
        return false;
    }

    /**
     * Prepares the window before the activity is created: the business build runs full screen.
     */
    public static void setupActivity(Activity activity) {
        if (PackageUtils.isForBusiness()) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Below Android 10 (API 29) external storage write is required; from Android 10 on the list is
     * empty, so isLaunchReady always passes and no permission dialog is shown.
     */
    static List<String> getRequiredPermissions() {
        List<String> permissions = new ArrayList<>();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return permissions;
    }

    private static List<String> getMissingPermissions(Activity activity) {
        List<String> missing = new ArrayList<>();
        for (String permission : getRequiredPermissions()) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }

    /**
     * The caller's own Intent is nested as an extra and the caller finishes, so after start-up it
     * is rebuilt from that intent.
     */
    private static void redirect(Activity activity) {
        Log.debug(TAG, "redirect " + activity.getClass().getSimpleName() + " through the splash screen");
        Intent intent = new Intent(activity.getApplicationContext(), SplashActivity.class)
                .putExtra(EXTRA_NEXT_INTENT, activity.getIntent());
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * The start-up steps and the loading indicator of the splash screen, shared with the screens
     * that stand in for it (DataProcessingActivity).
     */
    public static class SplashHelper {
        /**
         * Work that ends within this delay never shows the indicator.
         */
        private static final long LOADING_DELAY_MS = 500L;

        private final Activity activity;
        private final Handler handler;
        private ProgressBar loadingView;
        /**
         * Kept in a field so removeCallbacks matches the very instance that was posted.
         */
        private final Runnable showLoadingRunnable = new Runnable() {
            @Override
            public void run() {
                showLoadingNow();
            }
        };

        public SplashHelper(Activity activity, Handler handler) {
            this.activity = activity;
            this.handler = handler;
        }

        /** Runs the start-up steps; after this {@link #isLaunched()} is true. */
        public void init(Bundle savedInstanceState) {
            // Only the first call in a process logs and sets the flag; later calls do nothing, and
            // savedInstanceState affects only the log line.
            if (!launched) {
                Log.debug(TAG, "start-up, restored=" + (savedInstanceState != null));
                launched = true;
            }
        }

        /** Shows the loading indicator if the work takes longer than a short moment. */
        public void showLoading() {
            // Removing first means repeated calls restart the wait rather than stacking posts:
            // calls at 0 ms and 300 ms show the indicator at 800 ms.
            handler.removeCallbacks(showLoadingRunnable);
            handler.postDelayed(showLoadingRunnable, LOADING_DELAY_MS);
        }

        public void hideLoading() {
            handler.removeCallbacks(showLoadingRunnable);
            // Before the first show loadingView is null and only the pending post is dropped.
            if (loadingView != null) {
                loadingView.setVisibility(View.GONE);
            }
        }

        private void showLoadingNow() {
            // A post that fires while the activity is finishing is ignored.
            if (activity.isFinishing()) {
                return;
            }
            if (loadingView == null) {
                // The indicator is added once, centred on the window's content root, and reused;
                // without a content root the show is skipped.
                ViewGroup content = activity.findViewById(android.R.id.content);
                if (content == null) {
                    return;
                }
                loadingView = new ProgressBar(activity);
                content.addView(loadingView, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            }
            loadingView.setVisibility(View.VISIBLE);
        }
    }
}

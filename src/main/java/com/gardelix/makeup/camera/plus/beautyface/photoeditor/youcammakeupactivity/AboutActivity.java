/*
 * Shows the about screen: a version row reading "name (flavor)", a latest-version row that appears
 * only for the Google store build when a newer saved version exists, and rows that open the legal
 * dialog or load the terms and privacy pages in WebViewerExActivity. The back key is tracked from
 * key-down to key-up and reaches handleBackPressed only when the fragment back stack is empty, so
 * an open legal dialog is closed first. A hidden touch target opens TestSettingActivity after
 * enough quick taps. onPause and onResume record and clear this screen's name in Globals.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.setting.StoreProvider;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.DownloadHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.AppVersionHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ButtonHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.about.LegalDialog;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.about.VersionInfo;
import com.pf.common.AppContext;
import com.pf.common.AppContext;
import com.pf.common.utility.IdParser;
import com.pf.common.utility.PermissionChecker;

public class AboutActivity extends BaseFragmentActivity {

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            handleBackPressed();
        }
    };

    private View.OnClickListener updateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DownloadHelper.openAppStore(AboutActivity.this);
        }
    };

    /**
     * Keeps one LegalDialog across clicks in the listener's own field, so later clicks can reuse
     * it.
     */
    private View.OnClickListener legalInfoClickListener = new View.OnClickListener() {
        private LegalDialog legalDialog = null;

        @Override
        public void onClick(View v) {
            // The existing dialog is reused only when it is not showing. On the first click, or on
            // a click while it is visible, a new instance is built, and showLegalDialog removes
            // the old fragment by its tag.
            if (legalDialog != null && !legalDialog.isVisible()) {
                showLegalDialog();
            } else {
                legalDialog = new LegalDialog();
                showLegalDialog();
            }
        }

        private void showLegalDialog() {
            // Returns silently when the permission check for this activity does not pass, so no
            // dialog is shown.
            if (!PermissionChecker.forActivity(AboutActivity.this).pass()) {
                return;
            }
            FragmentManager fm = getSupportFragmentManager();
            // A missing or destroyed fragment manager cannot start a transaction, so the click is
            // dropped.
            if (fm == null || fm.isDestroyed()) {
                return;
            }
            FragmentTransaction ft = fm.beginTransaction();
            // Removing any earlier fragment with the same tag keeps at most one "LegalDialog"
            // attached.
            Fragment prev = fm.findFragmentByTag("LegalDialog");
            if (prev != null) {
                ft.remove(prev);
            }
            // DialogFragment.show throws if the state is already saved
            if (!fm.isStateSaved()) {
                // The back stack entry lets the back key dismiss the dialog. It also makes the
                // count in onKeyUp non-zero, so the activity does not close while the dialog is
                // up.
                ft.addToBackStack(null);
                legalDialog.show(ft, "LegalDialog");
            }
        }
    };

    private final View.OnClickListener termsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The terms URL resource is a format template filled with the locale from IdParser.
            // The second argument becomes the web viewer's title.
            openWebPage(String.format(getResources().getString(R.string.bc_url_terms_of_service), IdParser.getUrlLocale()),
                    getString(R.string.bc_user_profile_terms));
        }
    };

    private final View.OnClickListener privacyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openWebPage(String.format(getResources().getString(R.string.bc_url_privacy_policy), IdParser.getUrlLocale()),
                    getString(R.string.bc_user_profile_privacy));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        initViews();
        setupTestSettingEntry();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing the name marks that no paused screen is pending while this one is in front.
        Globals.getInstance().setPausedActivityName(null);
    }

    @Override
    protected void onPause() {
        // Set before super.onPause so the name is recorded before the pause proceeds.
        Globals.getInstance().setPausedActivityName("aboutPage");
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first down event of a back press is consumed and tracked. Auto-repeat events go
        // to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            event.startTracking();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Acts only on a tracked, uncancelled release and only when no dialog entry is on the back
        // stack. Every other case is left to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && getSupportFragmentManager().getBackStackEntryCount() == 0 && event.isTracking() && !event.isCanceled()) {
            handleBackPressed();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Starts SettingActivity and returns true in every case.
     */
    public boolean openSettings()
    {
        Intent intent = new Intent(getApplicationContext(),SettingActivity.class);
        startActivity(intent);
        return true;
    }


    private void initViews() {
        // top bar back button
        View rootView = findViewById(R.id.aboutBackBtn);
        rootView.setOnClickListener(backClickListener);

        TextView button;

        // current version
        button = ButtonHelper.setup(findViewById(R.id.currentVersionBtn), R.string.about_page_current_version, null);
        String versionName = VersionInfo.getVersionName();
        String buildFlavor = VersionInfo.getBuildFlavor();
        // For example, version name "5.0" with flavor "full" shows as "5.0 (full)".
        button.setText(versionName + " (" + buildFlavor + ")");

        // The latest-version row is only considered for the Google store provider, and it stays in
        // its layout state for other stores.
        if (StoreProvider.CURRENT == StoreProvider.Google) {
            showLatestVersion(versionName);
        }

        // legal information
        button = ButtonHelper.setup(findViewById(R.id.legalInfoBtn), R.string.about_page_legal_information, legalInfoClickListener);

        // Terms Of Service
        button = ButtonHelper.setup(findViewById(R.id.termsOfServiceBtn), R.string.bc_user_profile_terms, termsClickListener);

        // Privacy Policy
        button = ButtonHelper.setup(findViewById(R.id.privacyPolicyBtn), R.string.bc_user_profile_privacy, privacyClickListener);
    }

    private void setupTestSettingEntry() {
        View launcherTestSettingBtn = findViewById(R.id.launcherTestSettingBtn);
        // Uses touch events instead of a click listener so that taps can be counted within a time
        // window.
        launcherTestSettingBtn.setOnTouchListener(new View.OnTouchListener() {
            private boolean tapWindowOpen = false;
            private int tapCount = 0;
            // Debug builds open the test settings on a single tap, and other builds need five.
            private int requiredTaps = AppContext.isDebugBuild() ? 1 : 5;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    // The first ACTION_DOWN opens an 850 ms window and schedules a reset of the
                    // window and the count. Later downs inside the window only add to the count.
                    // For example, five taps within 850 ms reach the release threshold, and a
                    // slower fifth tap starts a new count at one.
                    if (!tapWindowOpen) {
                        tapWindowOpen = true;
                        tapCount = 0;
                        v.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                tapWindowOpen = false;
                                tapCount = 0;
                            }
                        }, 850L /*ms*/);
                    }
                    ++tapCount;
                }

                if (tapCount >= requiredTaps) {
                    Intent intent = new Intent(getApplicationContext(), TestSettingActivity.class);
                    startActivity(intent);
                }

                // Consuming every touch event keeps the view from running any click handling of
                // its own.
                return true;
            }
        });
    }

    /**
     * Fills and shows the latest-version row only when a non-empty latest version name is stored
     * and AppVersionHelper reports that the current version needs an update. Tapping the row opens
     * the app store.
     */
    private void showLatestVersion(String versionName) {
        String latestVersionName = QuickLaunchPreferenceHelper.getLatestVersionName();
        if (latestVersionName == null || latestVersionName.isEmpty()) {
            return;
        }

        if (!AppVersionHelper.needsUpdate(versionName, latestVersionName)) {
            return;
        }

        TextView button = ButtonHelper.setup(findViewById(R.id.latestVersionBtn), R.string.about_page_latest_version, updateClickListener);
        button.setText(latestVersionName);

        View buttonContainer = findViewById(R.id.latestVersionBtn);
        // This is the only place the row is made visible, after both checks have passed.
        buttonContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Launches the in-app web viewer with the URL, the title and a top bar style value passed as
     * extras.
     */
    private void openWebPage(String redirectUrl, String title)
    {
        Intent intent = new Intent(getApplicationContext(), WebViewerExActivity.class);
        intent.putExtra("RedirectUrl", redirectUrl);
        intent.putExtra("Title", title);
        intent.putExtra("TopBarStyle", 2);
        startActivity(intent);
    }
}

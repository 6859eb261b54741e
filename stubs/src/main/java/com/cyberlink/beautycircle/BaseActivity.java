// Replaces the BeautyCircle base activity: an AppCompat activity that keeps track of the open activities.
package com.cyberlink.beautycircle;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.cyberlink.beautycircle.controller.fragment.TopBarFragment;

import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends AppCompatActivity {
    private static final List<Activity> OPEN_ACTIVITIES = new ArrayList<>();
    private static String sourceTag = "";
    private boolean waitingCursorShown;
    private ProgressDialog busyIndicator;
    /** Opens web pages for this page. */
    protected final Navigator navigator = new Navigator(this);
    /** Whether the page shows the app's watermark. */
    protected boolean watermarkView = true;

    /** Opens links in the browser or the app that handles them. */
    public static final class Navigator {
        private final Activity activity;

        Navigator(Activity activity) {
            this.activity = activity;
        }

        public boolean openUrl(String url) {
            return url != null && Intents.tryStartActivity(activity, android.net.Uri.parse(url));
        }
    }

    public static synchronized void setSourceTag(String tag) {
        sourceTag = tag;
    }

    public static synchronized String getSourceTag() {
        return sourceTag;
    }

    /** Finishes every open BeautyCircle activity. */
    public static void finishAllActivities() {
        List<Activity> open;
        synchronized (OPEN_ACTIVITIES) {
            open = new ArrayList<>(OPEN_ACTIVITIES);
        }
        for (Activity activity : open) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    /** Finishes the open activities and forgets them. */
    public static void releaseAll() {
        finishAllActivities();
        synchronized (OPEN_ACTIVITIES) {
            OPEN_ACTIVITIES.clear();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        synchronized (OPEN_ACTIVITIES) {
            OPEN_ACTIVITIES.add(this);
        }
    }

    @Override
    protected void onDestroy() {
        synchronized (OPEN_ACTIVITIES) {
            OPEN_ACTIVITIES.remove(this);
        }
        super.onDestroy();
    }

    /** The top bar this activity shows, if its layout has one. */
    public TopBarFragment getTopBarFragment() {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof TopBarFragment) {
                return (TopBarFragment) fragment;
            }
        }
        return null;
    }

    protected void setTopBarTitle(int msgID) {
        setTitle(msgID);
    }

    public void showWaitingCursor() {
        waitingCursorShown = true;
    }

    public void hideWaitingCursor() {
        waitingCursorShown = false;
    }

    public boolean isWaitingCursorShown() {
        return waitingCursorShown;
    }

    /** Shows a blocking progress indicator; cancelling it calls onCancel when given. */
    public void showBusyIndicator(DialogInterface.OnCancelListener onCancel) {
        if (busyIndicator == null) {
            busyIndicator = new ProgressDialog(this);
        }
        busyIndicator.setCancelable(onCancel != null);
        busyIndicator.setOnCancelListener(onCancel);
        busyIndicator.show();
    }

    public void hideBusyIndicator() {
        if (busyIndicator != null && busyIndicator.isShowing()) {
            busyIndicator.dismiss();
        }
    }

    /** The page's back: closes the page. @return true when the back press was handled */
    protected boolean handleBackPressed() {
        finish();
        return true;
    }

    @Override
    public void onBackPressed() {
        if (!handleBackPressed()) {
            super.onBackPressed();
        }
    }

    public void closeActivity() {
        finish();
    }
}

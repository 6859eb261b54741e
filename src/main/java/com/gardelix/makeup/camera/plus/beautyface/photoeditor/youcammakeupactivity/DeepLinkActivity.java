/*
 * Receives deep-link intents and drops repeats of the same URL within half a second. After a
 * consent check it passes the intent to the push and promotion handlers, then launches the target
 * through ActionUrlHelper. A successful launch schedules the activity's own finish after four
 * seconds, but it finishes sooner if it stops or is resumed a second time. Every finish path goes
 * through one runnable that acts only once. If the launch throws, a rate dialog or an error dialog
 * is shown, and its buttons do the finish.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.cyberlink.beautycircle.utility.ConsentHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.push.PushListener;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.dau.DauPromoteUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ActionUrlHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.DownloadHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationLogger;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.dialogs.RateAppDialog;
import com.pf.common.utility.Log;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

public class DeepLinkActivity extends BaseFragmentActivity {

    /**
     * Static, so the debounce window spans every instance: a second activity opened with the same
     * URL within 500 ms finishes at once.
     */
    private static final UrlDebouncer debouncer = new UrlDebouncer();

    private boolean handledDeepLink;
    /**
     * False until the first onResume; a later resume means the user came back from the activity
     * the deep link started.
     */
    boolean resumed;
    private final Runnable finishRunnable = new Runnable() {
        // Guards against finishing twice, because the timer, onStop, onResume and the dialog
        // callbacks can all run this runnable.
        boolean finished;

        @Override
        public void run() {
            if (!finished) {
                finish();
                overridePendingTransition(0,0);
                finished = true;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        if (intent == null || intent.getData() == null || BaseFragmentActivity.Support.isSpecialMode()) {
            finish();
            return;
        }

        if (debouncer.shouldHandle(intent.getData().toString())) {
            // The allowed and denied callbacks both dispatch the intent, so the consent answer
            // does not change routing here.
            ConsentHelper.check(
                    this,
                    () -> onDeepLinkAllowed(intent),
                    () -> onDeepLinkDenied(intent)
            );
        } else {
            finish();
        }
    }

    private void onDeepLinkDenied(final Intent intent) {
        dispatchIntent(intent);
    }

    private void onDeepLinkAllowed(final Intent intent) {
        dispatchIntent(intent);
    }

    private void dispatchIntent(Intent intent) {
        PushListener.processIntent(intent);
        DauPromoteUnit.handleNotificationIntent(intent);

        // Only a successful launch sets this flag. On failure no timer is posted and
        // cancelAutoFinish does nothing, so the dialog buttons do the finishing.
        handledDeepLink = startActionUrl(intent);
        if (handledDeepLink) {
            // Finish automatically after a delay.
            Globals.postDelayed(finishRunnable, 4000L);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (resumed) {
            // Coming back to this activity: finish right away.
            cancelAutoFinish();
        }
        resumed = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        cancelAutoFinish();
    }

    // Drops the delayed finish and finishes now.
    private void cancelAutoFinish() {
        // Without a handled deep link no timer is pending, and the activity is left open here.
        if (handledDeepLink) {
            Globals.removeCallbacks(finishRunnable);
            finishRunnable.run();
        }
    }

    /**
     * Returns true only when startActivityByActionUrl returns without throwing. Any Throwable is
     * logged, answered with a dialog and reported as false.
     */
    private boolean startActionUrl(final Intent intent) {
        if (intent == null || intent.getData() == null) {
            return false;
        }

        try {
            ActionUrlHelper.startActivityByActionUrl(intent.getData().toString(), this, intent);
        } catch (Throwable t) {
            Log.error("DeepLinkActivity", "ActionUrlHelper.startActivityByActionUrl failed", t);
            ConsultationLogger.logInfo("DeepLinkActivity", "ActionUrlHelper.startActivityByActionUrl failed", t);

            if (t instanceof ActionUrlHelper.IllegalVersionException) {
                RateAppDialog rateDialog = new RateAppDialog(this);
                rateDialog.setListener(new RateAppDialog.RateDialogListener() {
                    @Override
                    public void onCancel() {
                        finishRunnable.run();
                    }

                    @Override
                    public void onRate() {
                        // The rated flag is stored only when openAppStore reports success; the
                        // activity finishes either way.
                        if (DownloadHelper.openAppStore(DeepLinkActivity.this)) {
                            PreferenceHelper.putBoolean("HAS_RATE_THIS_APP", true);
                        }
                        finishRunnable.run();
                    }
                });
                rateDialog.show();
            } else {
                ActionUrlHelper.showErrorDialog(this, R.string.Message_Dialog_unsupported_deeplink,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                dialog.dismiss();
                                finishRunnable.run();
                            }
                        }
                );
            }
            return false;
        }
        return true;
    }


    private static final class UrlDebouncer {
        private final AtomicLong lastTimeMillis = new AtomicLong(0L);
        private String lastUrl = "";

        private boolean shouldHandle(String url) {
            final long now = System.currentTimeMillis();
            // E.g. the same URL at 1000 ms and again at 1300 ms is rejected (300 < 500). A
            // rejected call does not move the timestamp, so a third call at 1600 ms is handled
            // (600 ms after 1000). A different URL is always handled.
            if (Objects.equals(url, lastUrl) && now - lastTimeMillis.get() < 500) {
                return false;
            }
            lastTimeMillis.set(now);
            lastUrl = url;
            return true;
        }
    }

}

/*
 * Provides a base activity that passes its lifecycle, back-press, busy-indicator and content-view
 * calls to a nested Support helper, which holds the per-page state. Support counts open busy
 * sessions against one shared BusyIndicatorDialog. It queues runIfAlive work while paused and
 * replays it on resume. It sends back presses to the most recently registered callback, tracks Rx
 * subscriptions until destroy, and emits the activity once it is both resumed and focused. On
 * create and resume it also runs process-wide checks: special mode, storage availability and
 * consultation-mode expiry. ActivityCallbacks drives account-hold and purchase dialogs and
 * queries, using busy sessions from the same Support. DefaultSupport adds TaskExecutor activity
 * tracking.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.cyberlink.beautycircle.BaseActivity;
import com.cyberlink.beautycircle.utility.CircleResumeHelper;
import com.cyberlink.uma.UMA;
import com.google.common.util.concurrent.Runnables;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.abtest.ABTestController;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.CLFlurryAgentHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.AnalyticsEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.LocationEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.ShareActionProvider;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.TestConfigHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.BusySession;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.BusySessionProvider;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.ViewOptions;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.CustomBusySession;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.BusyDialogSession;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.FeatureFlags2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.StorageMonitor;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap.AccountHoldInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap.IAPPurchasePrefs;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap.IapCallbackRegistry;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap.IapUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.EditViewActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.ExpiredWebViewActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.LibraryPickerActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.SplashActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.StatusMonitor;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.WebPageManager;
import com.perfectcorp.billing.BillingHelper;
import com.pf.common.AppContext;
import com.pf.common.checks.Checks;
import com.pf.common.concurrent.TaskQueues;
import com.pf.common.utility.Log;
import com.pf.common.utility.ClickDebouncer;
import com.pf.common.utility.IdParser;
import com.pf.common.utility.Log;
import com.pf.common.utility.RunnableRegistry;
import com.pf.common.utility.TaskExecutor;
import com.pf.common.utility.Toaster;
import com.pf.common.utility.WindowUtils;
import com.pf.common.utility.PermissionChecker;
import com.pf.heartbeat.location.LocationFetcher;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.Single;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import w.dialogs.AlertDialog;
import w.dialogs.OnBackPressedListener;
import w.dialogs.BusyIndicatorDialog;
import w.utility.FullscreenUtils;

/**
 * Subclasses change back handling by overriding handleBackPressed, because onBackPressed is final
 * so the debounce below cannot be bypassed.
 */
public class BaseFragmentActivity extends BaseCompatActivity implements ActivityCameraHost {

    /**
     * Built in the constructor, before any lifecycle callback runs, so every override below can
     * forward to it without a null check.
     */
    protected final Support support;
    /**
     * Its busy sessions come from the same Support, so billing work started through it shares the
     * page's one busy counter and dialog.
     */
    protected final ActivityCallbacks activityCallbacks;

    /**
     * Support is created here rather than in onCreate, and its constructor runs Globals.init, so
     * that runs once for each instance of the page.
     */
    public BaseFragmentActivity() {
        support = new DefaultSupport(this);
        // The anonymous subclass fills in the two abstract session methods by forwarding to the
        // outer support field, named through BaseFragmentActivity.this.
        activityCallbacks = new ActivityCallbacks(this) {
            @Override
            public BusySession acquireDefaultSession() {
                return BaseFragmentActivity.this.support.acquireDefaultSession();
            }

            @Override
            public BusySession acquireSession(long delay, final int mode) {
                return BaseFragmentActivity.this.support.acquireSession(delay, mode);
            }
        };
    }

    /**
     * Every back press goes through the click debouncer with a 400 ms window; a press it reports
     * as throttled is dropped without calling handleBackPressed or the platform behaviour.
     */
    @Override
    public final void onBackPressed() {
        ClickDebouncer debouncer = getClickDebouncer();
        boolean debounce = debouncer.isThrottled(400, TimeUnit.MILLISECONDS, null);
        if (!debounce) {
            handleBackPressed();
        }
    }

    /**
     * A registered back-press callback takes priority: the most recently registered one runs and
     * the platform default is skipped. The system behaviour runs only when the registry is empty.
     */
    public void handleBackPressed() {
        if (!support.tryConsumeBackPress()) {
            super.onBackPressed();
        }
    }

    /** Shows a message for developers; only debug builds show it. */
    public void showDebugMessage(String message) {
        // Logged in every build type; the toast goes through showToast, so it is posted to the UI
        // thread whatever thread calls this.
        Log.debug("BaseFragmentActivity", message);
        if (com.pf.common.AppContext.isDebugBuild()) {
            showToast(message);
        }
    }

    /**
     * Holds one request at most: a second handleShareAction before it is taken overwrites the
     * first. It is not written to the saved instance state.
     */
    private String pendingShareAction;

    /**
     * A share the page carries out itself, named by the share type's name suffix; pages that
     * share in place override this. The base page keeps the request for the page to pick up.
     */
    public void handleShareAction(String nameSuffix) {
        Log.info("BaseFragmentActivity", "handleShareAction " + nameSuffix);
        pendingShareAction = nameSuffix;
    }

    /** The share requested through handleShareAction and not handled yet, or null. */
    public String takePendingShareAction() {
        // Read and clear, so each request is returned once; later calls return null until
        // handleShareAction stores a new one.
        String action = pendingShareAction;
        pendingShareAction = null;
        return action;
    }

    /** Back presses are ignored while a busy session is open. */
    public boolean isBackPressBlocked() {
        // Reads the nested Support's private counter directly, which Java allows within one
        // top-level class. The counter rises with each acquired session and falls with each closed
        // one, so with two open sessions this stays true until both have closed.
        return support.busyCount > 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after the framework's onCreate, so the intent and window exist when Support logs
        // the intent and possibly starts the splash page and finishes this one.
        support.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        support.onStart();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        support.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after super.onResume; Support then replays the runIfAlive work queued while paused,
        // so that work sees a resumed activity.
        support.onResume();
    }

    @Override
    protected void onPause() {
        // Support pauses before super, so runIfAlive starts queuing from here on. The account-hold
        // listener is removed on every pause and must be registered again through registerCallback
        // or handleBillingResult.
        support.onPause();
        activityCallbacks.unregisterCallback();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The framework writes its state first; Support then adds the current StatusManager image
        // id and marks the state as saved.
        support.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        // Analytics stop is reported before the framework's onStop, mirroring onStart, where it
        // comes after super.
        support.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Support tears down before super: it detaches from Globals, completes the activity
        // observable, disposes all tracked subscriptions and force-dismisses any busy dialog.
        support.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result taken by the share callback manager stops here, so neither the framework nor
        // fragments see it; every other result takes the normal path.
        boolean consumed = support.onActivityResult(requestCode, resultCode, data);
        if (consumed) {
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Each setContentView overload lets the platform install the content first. Support then
        // adds the test-only GC button to the decor view and sets the status bar color, so any new
        // overload should forward the same way.
        super.setContentView(layoutResID);
        support.applyContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        support.applyContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        support.applyContentView(view, params);
    }

    /**
     * @return true if a registered back-press callback consumed the event.
     * @hide
     */
    public final boolean tryConsumeBackPress() {
        return support.tryConsumeBackPress();
    }

    /**
     * @hide
     */
    public final int addPendingCallback(final Runnable callback) {
        // Pushes onto the back-press registry; the returned id is the only handle for
        // removePendingCallback.
        return support.registerPending(callback);
    }

    /**
     * @hide
     */
    public final boolean removePendingCallback(final int id) {
        return support.removePending(id);
    }

    /**
     * @hide
     */
    public boolean isGlobalsReady() {
        // Readiness is tracked in Globals for each activity; Support only asks Globals about this
        // activity.
        return support.isGlobalsReady();
    }

    /**
     * @hide
     * @deprecated
     */
    @Deprecated
    public boolean isPaused() {
        // Reflects the flag Support sets in its own onResume and onPause, not the framework's
        // state.
        return support.isPaused();
    }

    /**
     * Runs specified {@code Runnable} immediately, or queues it until resume if the
     * activity is paused.
     *
     * @param runnable the {@code Runnable} to execute.
     * @return {@code true} if executing immediately, {@code false} otherwise.
     * @hide
     */
    @Override
    public final boolean runIfAlive(final Runnable runnable) {
        // Queued work is drained by TaskQueues.runAll near the start of Support.onResume, before
        // the storage and expiry checks run.
        return support.runIfAlive(runnable);
    }

    /**
     * @hide
     */
    @Override
    public Observable<Activity> observeActivity() {
        // A PublishSubject behind the observable, so subscribers get only emissions after they
        // subscribe: one each time resume and focus gain have both happened. It completes in
        // onDestroy.
        return support.observeActivity();
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        support.onWindowFocusChanged(hasFocus);
    }

    /**
     * Acquires a default {@link BusySession}.
     */
    @Override
    public BusySession acquireDefaultSession() {
        return support.acquireDefaultSession();
    }

    /**
     * Acquires a {@link BusySession}.
     *
     * @param timeout delay before the busy indicator is shown.
     * @param mode    specifies the execution mode.
     */
    @Override
    public BusySession acquireSession(long timeout, int mode) {
        return support.acquireSession(timeout, mode);
    }

    /** @deprecated see {@link BusySession#close()}. */
    @Deprecated
    public void hideBusyIndicator() {
        // Closes one count of the shared busy counter; the dialog is dismissed only when the count
        // reaches zero.
        support.hideBusyIndicator();
    }

    @Override
    public ClickDebouncer getClickDebouncer() {
        return support.getClickDebouncer();
    }

    /**
     * {@inheritDoc}
     *
     * @see Activity#onUserInteraction()
     */
    @Override
    public void onUserInteraction() {
        // Only Support is told; DefaultSupport, the instance used here, reports the interaction to
        // TaskExecutor.
        support.onUserInteraction();
    }

    /**
     * @hide
     */
    public Support getSupport() {
        return support;
    }

    public void showToast(String msg) {
        support.showToast(msg);
    }

    @Override
    public void addDisposable(Disposable disposable) {
        // Tracked subscriptions are disposed together in Support.onDestroy. Removing one from a
        // CompositeDisposable also disposes it.
        support.addDisposable(disposable);
    }

    @Override
    public void removeDisposable(Disposable disposable) {
        support.removeDisposable(disposable);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Support re-applies the quick-launch locale after super has handled the change.
        support.onConfigurationChanged(newConfig);
    }

    /**
     * Handles billing account hold for a page. Until ready, a billing result only shows the hold
     * dialog or registers a hold listener; once ready, results go to handleAccountHold. Subclasses
     * supply busy sessions.
     */
    public static abstract class ActivityCallbacks implements BusySessionProvider {
        private final Activity activity;

        private boolean enabled = true;
        private Runnable onEnter = Runnables.doNothing();
        /**
         * Becomes true only through markReady, which runs after the user taps the payment-details
         * button in the hold dialog and the store page starts.
         */
        private boolean ready;
        private BillingHelper.PurchaseListener billingListener;
        private Runnable markReady = new Runnable() {
            @Override
            public void run() {
                ready = true;
            }
        };
        /**
         * One instance for the object's lifetime, so the add in registerCallback and the remove in
         * unregisterCallback match the same listener; its body overrides nothing.
         */
        private IapCallbackRegistry.AccountHoldListener accountHoldListener = new IapCallbackRegistry.AccountHoldListener() {};

        public ActivityCallbacks(Activity activity) {
            this.activity = activity;
        }

        /**
         * Before readiness, each call goes through registerCallback again, which shows the dialog
         * or registers the listener, depending on the stored display flag.
         */
        public void handleBillingResult(BillingHelper.PurchaseCallback result) {
            if (ready) {
                handleAccountHold(result);
            } else {
                registerCallback();
            }
        }

        public void registerCallback() {
            // A set display flag means show the dialog now. showAccountHoldDialog clears the flag
            // unless the user is subscribed, and then it returns early and the flag stays set.
            if (IAPPurchasePrefs.isDisplayAccountHoldDialog()) {
                ActivityCallbacks.showAccountHoldDialog(activity, markReady, false);
            } else {
                IapCallbackRegistry.INSTANCE.addCallback(accountHoldListener);
            }
        }

        public void unregisterCallback() {
            IapCallbackRegistry.INSTANCE.removeCallback(accountHoldListener);
        }

        /**
         * force bypasses only the subscribed check. The flag is cleared and the request time
         * stored on the calling thread before the dialog is posted, so both are written even if
         * the posted dialog never appears.
         */
        public static void showAccountHoldDialog(final Activity activity, final Runnable onComplete, final boolean force) {
            if (IAPPurchasePrefs.isSubscribed() && !force) {
                return;
            }

            IAPPurchasePrefs.setDisplayAccountHoldDialog(false);
            IAPPurchasePrefs.setAccountHoldLastRequestTime(System.currentTimeMillis());

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(activity)
                                                       .setTitle(R.string.account_hold_dialog_title)
                                                       .setTitleColor(Color.RED)
                                                       .setNegativeButton(R.string.dialog_Later, null)
                                                       .setPositiveButton(R.string.update_payment_details, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                // Starting the subscription page can throw when no
                                                                // app handles the view intent. The exception is only
                                                                // printed, and onComplete does not run in that case.
                                                                try {
                                                                    Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions"));
                                                                    activity.startActivity(intent1);
                                                                    if (onComplete != null) {
                                                                        onComplete.run();
                                                                    }
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                      })
                                                      .setMessage(R.string.account_hold_dialog_description)
                                                      .show();
                }
            });
        }

        public static void showPaymentSuccessDialog(final Activity activity, final boolean force) {
            // The reverse of the hold dialog's guard: it is shown only to subscribed users unless
            // forced, and no preferences are written.
            if (!IAPPurchasePrefs.isSubscribed() && !force) {
                return;
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(activity)
                                                       .setTitle(R.string.payment_success_title)
                                                       .setTitleColor(Color.RED)
                                                       .setPositiveButton(R.string.dialog_Ok)
                                                       .setMessage(R.string.payment_success_description)
                                                       .show();
                }
            });
        }

        public void setOnEnter(Runnable runnable) {
            onEnter = runnable;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public void setBillingListener(BillingHelper.PurchaseListener listener) {
            billingListener = listener;
        }

        /** Stops telling the billing listener; set again on resume. */
        public void pause() {
            billingListener = null;
        }

        /**
         * Asks the store which of the app's products are owned, tells the billing listener about
         * each one, then runs onQueried.
         */
        public void queryPurchases(final Runnable onQueried) {
            // Only the one product id from IapConfig is asked about, so a finished query gives the
            // listener one onPurchaseUpdated call, for example (id, true) when the store lists
            // that id as owned.
            final java.util.List<String> productIds = new ArrayList<>();
            productIds.add(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap.IapConfig.getProductId());
            new com.perfectcorp.billing.BillingManager(activity.getApplicationContext(),
                    com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap.IapConfig.getBillingKey())
                    .queryProducts(productIds, new com.perfectcorp.billing.BillingCallbacks.QueryCallback() {
                        @Override
                        public void onQueryFinished(java.util.List<String> ownedProductIds) {
                            // Read once into a local so that pause() cannot null it between the
                            // check and the loop. With no listener the results are dropped, but
                            // onQueried still runs.
                            final BillingHelper.PurchaseListener listener = billingListener;
                            if (listener != null) {
                                for (String productId : productIds) {
                                    listener.onPurchaseUpdated(productId, ownedProductIds.contains(productId));
                                }
                            }
                            onQueried.run();
                        }

                        @Override
                        public void onError(int resultCode) {
                            // Errors skip the listener, but onQueried runs on both paths, so
                            // callers can chain follow-up work on it.
                            onQueried.run();
                        }
                    });
        }

        /**
         * Re-queries the purchase recorded in the stored hold info and forwards the store's answer
         * to result. With no stored hold info, no session is opened, no query is made and result
         * is not called.
         */
        public void handleAccountHold(final BillingHelper.PurchaseCallback result) {
            final ArrayList<String> paidItemGuids = new ArrayList<>();
            AccountHoldInfo holdInfo = IAPPurchasePrefs.getAccountHoldInfo();
            if (holdInfo != null) {
                paidItemGuids.add(holdInfo.getPurchaseId());
                final IapUtils iapUtils = new IapUtils();
                // Acquired before the query so it covers the whole wait: indicator after 500 ms,
                // mode 0. It is closed in both callbacks before result is told, so the busy count
                // returns to its earlier value.
                final BusySession session = acquireSession(500, 0);
                iapUtils.queryPurchases(false, paidItemGuids, new BillingHelper.PurchaseCallback() {
                    @Override
                    public void onQueryFinished(java.util.List<String> ownedProductIds) {
                        session.close();
                        result.onQueryFinished(ownedProductIds);
                    }

                    @Override
                    public void onError(int resultCode) {
                        session.close();
                        result.onError(resultCode);
                    }
                });
            }
        }
    }

    /**
     * Adds TaskExecutor bookkeeping to Support: the activity counts as active between resume and
     * pause, and each user interaction is reported.
     */
    private static class DefaultSupport extends Support {

        private DefaultSupport(Activity activity) {
            super(activity);
        }

        @Override
        public void onPause() {
            super.onPause();
            // super.onPause runs first, so Support has stopped listening and started queuing
            // before TaskExecutor marks the activity inactive.
            TaskExecutor.setActivityActive(activity, false);
        }

        @Override
        public void onResume() {
            super.onResume();
            TaskExecutor.setActivityActive(activity, true);
            // A resume counts as an interaction, so TaskExecutor is notified even before the user
            // touches the page.
            onUserInteraction();
        }

        @Override
        public void onUserInteraction() {
            TaskExecutor.notifyInteraction(activity);
        }
    }

    public static class Support
            implements ActivityCameraHost, StorageMonitor.MediaEjectListener {
        /**
         * These three flags are static, so every activity in the process shares them; nothing in
         * this class sets them back to false, so each holds for the rest of the process.
         */
        private static boolean expiredShown;
        private static boolean expiredDismissed;
        private static boolean quickLaunchChecked;
        /**
         * Back-press callbacks; tryConsumeBackPress runs only the most recently registered one.
         */
        private final RunnableRegistry backPressRegistry;
        protected final Activity activity;
        protected final ClickDebouncer clickDebouncer;
        /**
         * A concurrent queue, so runIfAlive can add work from any thread while onResume drains it
         * on the main thread.
         */
        private final Queue<Runnable> pendingRunnables;
        private final io.reactivex.disposables.CompositeDisposable disposables;
        /**
         * One shared instance, so onPause can cancel an emission posted by onResume that has not
         * run yet.
         */
        private final Runnable notifyActivityRunnable = new Runnable() {
            @Override
            public void run() {
                activitySubject.onNext(activity);
            }
        };
        private final Observable<Activity> activityObservable;
        private final PublishSubject<Activity> activitySubject;
        /**
         * Collects RESUME and WINDOW_FOCUS_GAIN; whichever arrives second finds the other present,
         * clears the set and triggers one emission.
         */
        private final Set<OnShowState> showStates = EnumSet.noneOf(OnShowState.class);
        private boolean paused;
        @Deprecated
        private Runnable finishRunnable;
        /**
         * True from onSaveInstanceState until the next onResume.
         */
        private boolean stateSaved;
        private BusyIndicatorDialog busyDialog;
        private boolean fullscreenDialog;
        /**
         * Number of open busy sessions sharing busyDialog; hideBusyIndicator dismisses the dialog
         * when it drops to zero.
         */
        private int busyCount;
        private Disposable statusDisposable;

        /**
         * @hide
         */
        public Support(Activity activity) {
            this.backPressRegistry = new RunnableRegistry();
            this.clickDebouncer = new ClickDebouncer();
            this.pendingRunnables = new ConcurrentLinkedQueue<>();
            this.disposables = new io.reactivex.disposables.CompositeDisposable();

            this.activitySubject = PublishSubject.create();
            // hide() hands out a plain Observable, so callers can subscribe but cannot push values
            // through the subject.
            this.activityObservable = activitySubject.hide();

            this.activity = Checks.checkActivity(activity);
            Log.info("ActivityLifecycle", "Support.<init> " + activity);

            Globals.init();
        }

        static void markExpiredDismissed() {
            Support.expiredDismissed = true;
        }

        public static boolean isExpiredDismissed() {
            return Support.expiredDismissed;
        }

        static void markExpiredShown() {
            Support.expiredShown = true;
        }

        public static boolean isExpiredShown() {
            return Support.expiredShown;
        }

        static void markQuickLaunchChecked() {
            Support.quickLaunchChecked = true;
        }

        static boolean isQuickLaunchChecked() {
            return Support.quickLaunchChecked;
        }

        public boolean isGlobalsReady() {
            return Globals.isReady(activity);
        }

        public void onCreate(Bundle savedInstanceState) {
            // Globals.attach here pairs with Globals.detach in onDestroy.
            Globals.attach(activity);
            IapUtils.initialize(false);

            Log.trace("BaseFragmentActivity", "iapUtilsInitialize");

            // Kept in a field so onDestroy can remove this same instance from Globals; when
            // Globals runs it, the activity finishes unless it is already finishing.
            Runnable finishRunnable = createFinishRunnable();
            if (finishRunnable != null) {
                Globals.addRunnable(finishRunnable);
            }

            AnalyticsEvent.logIntent(activity.getIntent());

            // The static flag limits the location record to once per process, and only while the
            // AB flag is on; the first activity to be created does it.
            if (!isQuickLaunchChecked() && ABTestController.isGeoForegroundEnabled()) {
                recordLocation();
                markQuickLaunchChecked();
            }
            IdParser.applyLocale(activity, QuickLaunchPreferenceHelper.QuickLaunchSettings2.getLocaleTag(), true);

            // Runs last, because it may start the splash page and finish this one; the work above
            // has already been done by then.
            leaveSpecialModeIfActive();
        }

        /**
         * Only LibraryPickerActivity and EditViewActivity stay in special mode. Any other page
         * relaunches through SplashActivity with its own intent attached, so the splash page has
         * it for the way back, and then finishes.
         */
        private void leaveSpecialModeIfActive() {
            if (FeatureFlags2.isSpecialModeActive()) {
                Activity activity = this.activity;

                if (activity instanceof LibraryPickerActivity) {
                    return;
                }

                if (activity instanceof EditViewActivity) {
                    return;
                }

                Intent intent = new Intent(activity.getApplicationContext(), SplashActivity.class)
                        .putExtra("LEAVE_SPECIAL_MODE_BACK_INTENT", this.activity.getIntent())
                        .putExtra("LEAVE_SPECIAL_MODE", true);
                this.activity.startActivity(intent);
                this.activity.finish();
            }
        }

        /** Starts the app again from its launch intent in a fresh task. */
        public static void restart(Activity activity) {
            // Does nothing when the package has no launch intent. Otherwise NEW_TASK with
            // CLEAR_TASK clears the existing task before the launch activity starts, and this
            // activity finishes too.
            Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
            if (intent == null) {
                return;
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
            activity.finish();
        }

        public static boolean isSpecialMode() {
            return FeatureFlags2.isSpecialModeActive();
        }

        public void onStart() {
            // Paired with onActivityStop in onStop, so each visible period is reported as a start
            // and a stop.
            CLFlurryAgentHelper.onActivityStart(activity);
        }

        public void onNewIntent(Intent intent) {
            Log.info("ActivityLifecycle", "Support.onNewIntent " + activity);
        }

        public void onResume() {
            // Unpausing happens before the queue is drained, so a queued runnable that calls
            // runIfAlive again runs right away instead of being queued again.
            stateSaved = false;

            StorageMonitor.getInstance().setListener(this);

            setPaused(false);

            // process pending
            TaskQueues.runAll(pendingRunnables);

            String storageErrorMessage = getStorageErrorMessage();
            if (!storageErrorMessage.isEmpty()) {
                // An empty message means storage is available; otherwise the fatal dialog ends the
                // process once the user taps OK.
                showFatalErrorDialog(storageErrorMessage);
            }

            showExpiryIfNeeded(this.activity);

            if (!(this.activity instanceof BaseActivity)) {
                CircleResumeHelper.onOtherActivityResumed();
            }

            showStates.add(OnShowState.RESUME);
            // If focus arrived before resume, the emission happens here. It is posted through
            // AppContext.runOnUiThread rather than sent directly, so onPause can cancel it.
            if (showStates.contains(OnShowState.WINDOW_FOCUS_GAIN)) {
                showStates.clear();
                AppContext.runOnUiThread(notifyActivityRunnable);
            }
            if (QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled()) {
                StatusMonitor.checkDeviceStatus();
            }
            // A subscription is added on every resume and disposed in onPause, so the
            // prompt is shown whenever the device status becomes not visible.
            statusDisposable = StatusMonitor.SHOW_STATUS_CHANGING_SUBJECT.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(this::handleDeviceStatus);
            // Also tracked in the composite, so onDestroy disposes it if onPause has not; onPause
            // removes it and disposes it again.
            addDisposable(statusDisposable);
        }

        private void handleDeviceStatus(Boolean isVisible) throws Exception {
            // Only a false value, meaning the status is no longer visible, brings up the reselect
            // prompt; true values are ignored.
            if (!isVisible) {
                StatusMonitor.showReselectStoreAndDevicePrompt(activity);
            }
        }

        /**
         * Applies only in consultation mode, and not when the test config blocks quick launch. A
         * network error defers the check unless expiry is already known. An expiry time of 0 means
         * no expiry is set, so nothing happens.
         */
        public static void showExpiryIfNeeded(final Activity activity) {
            if (!QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled()) {
                return;
            }

            if (TestConfigHelper.getInstance().isQuickLaunchBlocked())
                return;

            if (YMKNetworkAPI.isNetworkError() && !ConsultationModeUnit.isQuickLaunchExpired()) {
                return;
            }

            if (QuickLaunchPreferenceHelper.QuickLaunchSettings2.getExpiryTime() == 0)
                return;

            // Only past expiry: first the expired brand page if one is configured, otherwise a
            // one-time blocking dialog.
            if (System.currentTimeMillis() > QuickLaunchPreferenceHelper.QuickLaunchSettings2.getExpiryTime()) {
                // Once the web page redirect has happened, later resumes in any activity of the
                // process skip all expiry handling.
                if (isExpiredShown()) {
                    return;
                }

                IdParser.applyLocale(activity, QuickLaunchPreferenceHelper.QuickLaunchSettings2.getLocaleTag(), false);
                if (ConsultationModeUnit.isQuickLaunchExpired() && !TextUtils.isEmpty(WebPageManager.getExpiredBrandPageUrl())) {
                    markExpiredShown();
                    Intent launchIntent = new Intent(activity, ExpiredWebViewActivity.class);
                    launchIntent.putExtra("RedirectUrl", WebPageManager.getExpiredBrandPageUrl());
                    launchIntent.putExtra("PULL_TO_REFRESH", false);
                    launchIntent.putExtra("HideTopBar", true);
                    activity.startActivity(launchIntent);
                    activity.finish();
                    return;
                }

                // The flag is set as soon as the dialog is shown, so after that the dialog is not
                // shown again in this process.
                if (isExpiredDismissed()) {
                    return;
                }

                // The expiry millis are formatted as year/month/day with slashes in the app's
                // locale; the message text depends on whether the network is available.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", IdParser.getLocale());
                String expireString = dateFormat.format(QuickLaunchPreferenceHelper.QuickLaunchSettings2.getExpiryTime());
                String message = String.format(
                        activity.getString(
                                YMKNetworkAPI.isNetworkAvailable() ? R.string.consultation_expired : R.string.consultation_expired_no_network),
                        expireString
                );

                AlertDialog dialog = new AlertDialog.Builder(activity).setMessage((CharSequence) message)
                                                                  .setPositiveButton(R.string.dialog_Ok, (d, which) -> finishAndKillProcess(activity, d, which))
                                                                  .create();
                // Not cancelable, and OK is the only button, so leaving the dialog always ends the
                // process.
                dialog.setCancelable(false);
                dialog.setOnShowListener(d -> onExpiredDialogShown(d));
                dialog.show();
            }
        }

        /**
         * Globals are cleared before the process is killed; finish is requested first, but killing
         * the pid ends everything at once.
         */
        private static void finishAndKillProcess(Activity activity, DialogInterface di, int which) {
            Globals.clearAll();
            activity.finish();
            android.os.Process.killProcess(android.os.Process.myPid());
        }

        private static void onExpiredDialogShown(DialogInterface di) {
            markExpiredDismissed();
        }

        public void onPause() {
            // Undoes onResume: the storage listener is removed and the device-status subscription
            // disposed, so no prompt appears while the page is paused.
            StorageMonitor.getInstance().clearListener(this);

            if (statusDisposable != null) {
                removeDisposable(statusDisposable);
                statusDisposable.dispose();
                statusDisposable = null;
            }

            setPaused(true);

            // Cancels a focus-plus-resume emission that is still waiting. Removing RESUME means a
            // later focus gain alone cannot emit until the next resume.
            AppContext.cancel(notifyActivityRunnable);
            showStates.remove(OnShowState.RESUME);
        }

        public void onSaveInstanceState(Bundle bundle) {
            long imageId = StatusManager.getInstance().getImageId();
            // Saved under a fixed key so the image id can be read back from the bundle after
            // recreation.
            bundle.putLong("StatusManager:image.id", imageId);

            stateSaved = true;
        }

        public void onStop() {
            CLFlurryAgentHelper.onActivityStop(activity);
        }

        public void onDestroy() {
            Globals.detach(activity);

            if (finishRunnable != null) {
                Globals.removeRunnable(finishRunnable);
                finishRunnable = null;
            }

            // Completing the subject ends every observeActivity subscriber, including a busy
            // dialog still waiting for its first emission.
            activitySubject.onComplete();

            Log.verbose("BaseFragmentActivity", "disposables size:" + disposables.size());
            // After dispose, the CompositeDisposable disposes anything added later right away.
            disposables.dispose();

            if (hasBusyDialog()) {
                // Zeroing the count and nulling the dialog makes later close calls on open handles
                // do nothing, because hideBusyIndicator requires a dialog.
                busyCount = 0;
                try {
                    busyDialog.dismiss();
                } catch (Throwable e) {
                    Log.error("BaseFragmentActivity", "onDestroy", e);
                }
                busyDialog = null;
            }
        }

        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            Log.info("ActivityLifecycle", "Support.onActivityResult " + this);
            // The share provider's static callback manager decides; true stops the framework's own
            // result handling in the host.
            boolean consumed = ShareActionProvider.callbackManager.onActivityResult(requestCode, resultCode, data);
            return consumed;
        }

        public void applyContentView(int layoutResId) {
            setupDecorView();
            WindowUtils.setStatusBarColor(activity.getWindow(), R.color.pfcommon_status_bar);
        }

        public void applyContentView(View view) {
            setupDecorView();
            WindowUtils.setStatusBarColor(activity.getWindow(), R.color.pfcommon_status_bar);
        }

        public void applyContentView(View view, ViewGroup.LayoutParams params) {
            setupDecorView();
            WindowUtils.setStatusBarColor(activity.getWindow(), R.color.pfcommon_status_bar);
        }

        public void setupDecorView() {
            // The decor view is the window's root, so the test button sits beside the content
            // rather than inside it.
            ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
            addGcButton(decorView);
        }

        /**
         * For test
         */
        private void addGcButton(ViewGroup container) {
            // Only when the test config enables it: inflated without attaching, then added last to
            // the decor view, so it draws over the content.
            if (TestConfigHelper.getInstance().isGcButtonEnabled()) {
                LayoutInflater inflater = LayoutInflater.from(activity);
                TextView textView = (TextView) inflater.inflate(R.layout.unit_gc_button, container, false);
                textView.setOnClickListener(v -> runGc(v));
                container.addView(textView);
            }
        }

        private static void runGc(View v) {
            // Requests a collection and then finalization; both are only requests to the runtime.
            Runtime.getRuntime().gc();
            Runtime.getRuntime().runFinalization();
        }

        @Deprecated
        private Runnable createFinishRunnable() {
            // The lambda captures this Support, so Globals holds a reference to it until onDestroy
            // removes the runnable.
            finishRunnable = () -> finishActivityIfNeeded();
            return finishRunnable;
        }

        private void finishActivityIfNeeded() {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }

        @Deprecated
        /**
         * Whether the host is the bottom activity of its task, read from the task list; hosts
         * route their Activity.isTaskRoot() here.
         */
        public boolean isTaskRoot() {
            // getAppTasks lists only this app's tasks. The match is by task id, and false comes
            // back when no task matches, the base activity is unknown or the service is missing.
            android.app.ActivityManager manager =
                    (android.app.ActivityManager) activity.getSystemService(android.content.Context.ACTIVITY_SERVICE);
            if (manager != null) {
                for (android.app.ActivityManager.AppTask task : manager.getAppTasks()) {
                    android.app.ActivityManager.RecentTaskInfo info = task.getTaskInfo();
                    if (info.id == activity.getTaskId() && info.baseActivity != null) {
                        return info.baseActivity.equals(activity.getComponentName());
                    }
                }
            }
            return false;
        }

        public boolean isPaused() {
            return paused;
        }

        /**
         * @param paused set paused status to {@code true} for paused,
         *               {@code false} otherwise.
         * @hide
         */
        private void setPaused(boolean paused) {
            this.paused = paused;
        }

        /**
         * Runs specified {@code runnable} immediately if the state of activity is not paused,
         * otherwise execute {@code runnable} on {@link #onResume()} later.
         *
         * @param runnable the {@code Runnable} to execute.
         * @return {@code true} if executing immediately, {@code false} otherwise.
         * @hide
         */
        @Override
        public boolean runIfAlive(final Runnable runnable) {
            // Runs immediately on the caller's thread while resumed. Queued work runs later on the
            // thread that calls onResume, in the order it was added.
            if (isPaused()) {
                pendingRunnables.add(runnable);
                return false;
            }
            runnable.run();
            return true;
        }

        /**
         * @hide
         */
        @Override
        public void addDisposable(Disposable disposable) {
            // Tracked until removed or until onDestroy disposes the composite.
            disposables.add(disposable);
        }

        /**
         * @hide
         */
        @Override
        public void removeDisposable(Disposable disposable) {
            // On a CompositeDisposable, remove also disposes the item it removes.
            disposables.remove(disposable);
        }

        /**
         * Observable for the activity.
         *
         * @hide
         */
        @Override
        public Observable<Activity> observeActivity() {
            return activityObservable;
        }

        public void onWindowFocusChanged(final boolean hasFocus) {
            // Focus gain after resume emits directly. Losing focus removes only the focus state,
            // so regaining focus while still resumed emits again.
            if (hasFocus) {
                showStates.add(OnShowState.WINDOW_FOCUS_GAIN);
                if (showStates.contains(OnShowState.RESUME)) {
                    showStates.clear();
                    activitySubject.onNext(activity);
                }

            } else {
                showStates.remove(OnShowState.WINDOW_FOCUS_GAIN);
            }
        }

        @Override
        public void onMediaEject(Uri mediaUri) {
            // A null uri or path is ignored. Only an eject of the primary external storage path,
            // compared without case, shows the fatal dialog; other volumes are ignored.
            if (mediaUri == null) {
                return;
            }

            String path = mediaUri.getPath();
            if (path == null) {
                return;
            }

            File externalStorage = Environment.getExternalStorageDirectory();
            // If the storage directory itself is null, the comparison is skipped and any ejected
            // path triggers the dialog.
            if (externalStorage != null && !path.equalsIgnoreCase(externalStorage.getAbsolutePath())) {
                return;
            }

            Log.debug("BaseFragmentActivity", "ExternalStorage: " + path + " unavailable!");
            showFatalErrorDialog(activity.getString(R.string.common_error_no_external_storage));
        }

        /**
         * Acquires a default {@link BusySession}.
         */
        @Override
        public BusySession acquireDefaultSession() {
            // One second plus 500 ms, so the default indicator appears only for work that lasts
            // longer than 1500 ms.
            return acquireSession(TimeUnit.SECONDS.toMillis(1) + TimeUnit.MILLISECONDS.toMillis(500), 0);
        }

        /**
         * Acquires a {@link BusySession}.
         *
         * @param timeout delay before the busy indicator is shown.
         * @param mode    specifies the execution mode.
         */
        @Override
        public BusySession acquireSession(long timeout, int mode) {
            return showBusyIndicator(timeout, mode, 0);
        }

        /**
         * Only the first open session builds the dialog: its timeout and mode are used, and later
         * calls only add to the count. For example, acquiring at 1500 ms and then at 500 ms keeps
         * the 1500 ms delay. If the permission check fails, an empty session is returned and the
         * count stays unchanged.
         */
        public BusySession showBusyIndicator(long timeout, int mode, long timeout2) {
            logAction("showBusyIndicator");
            if (!PermissionChecker.forActivity(activity).pass()) {
                return ViewOptions.EMPTY;
            }

            if (!hasBusyDialog()) {
                // Resets the debouncer so a click blocked just before busy work began is not also
                // throttled afterwards.
                getClickDebouncer().reset();

                busyDialog = new BusyIndicatorDialog.Builder(activity).setDelay(timeout)
                                                                  .setExtraDelay(timeout2)
                                                                  .build();

                try {
                    if (fullscreenDialog) {
                        FullscreenUtils.apply(busyDialog.getWindow());
                    }
                    busyDialog.show();
                } catch (WindowManager.BadTokenException e) {
                    // the activity might not be showing yet
                    // (that's why we got a BadTokenException).
                    scheduleBusyDialog();
                } catch (Throwable e) {
                    Log.warn("BaseFragmentActivity", "showBusyIndicator error.", e);
                }
            }
            // Incremented even when showing failed with some other error, so each returned handle
            // still has one count to close.
            busyCount++;

            return new BusyHandle();
        }

        private void scheduleBusyDialog() {
            // Kept in the composite so it ends in onDestroy; later emissions call
            // showBusyDialogIfNeeded again.
            addDisposable(observeActivity().subscribe((Activity activity) -> showBusyDialogIfNeeded(activity),
                    io.reactivex.internal.functions.Functions.emptyConsumer()));
        }

        private void showBusyDialogIfNeeded(Activity activity) throws Exception {
            // Checked again at emission time: the sessions may have closed already, or the dialog
            // may be showing.
            if (hasBusyDialog() && !busyDialog.isShowing()) {
                busyDialog.show();
            }
        }

        @Deprecated
        public void hideBusyIndicator() {
            logAction("hideBusyIndicator");
            if (hasBusyDialog()) {
                // For example, with two open sessions the first close leaves 1 and the dialog
                // stays; the second close reaches 0 and dismisses it.
                busyCount--;
                if (busyCount == 0) {
                    // the last client has finished using us - close the session.
                    try {
                        busyDialog.dismiss();
                    } catch (Throwable e) {
                        Log.error("BaseFragmentActivity", "hideBusyIndicator", e);
                    }
                    busyDialog = null;
                }
            }
        }

        private boolean hasBusyDialog() {
            return busyDialog != null;
        }

        /**
         * Registers pending callbacks for the activity's back press events
         *
         * @param callback {@code Runnable} to be registered.
         * @return registered id for current callback.
         * @hide
         */
        public final int registerPending(Runnable callback) {
            return backPressRegistry.register(callback);
        }

        /**
         * Remove the pending associated with the specified id
         *
         * @param id id to be removed
         * @return {@code true} if pending associated with the {@code id}
         * is removed successfully, {@code false} otherwise.
         * @hide
         */
        public final boolean removePending(int id) {
            return backPressRegistry.unregister(id);
        }

        /**
         * Runs the pending callback on a single case event that requires to suppress default
         * back press behaviors.
         *
         * @return {@code true} if the back press is consumed, {@code false} otherwise
         * @hide
         */
        public final boolean tryConsumeBackPress() {
            // Only the most recently registered callback runs, once per press; whether it stays
            // registered is up to the registry.
            if (backPressRegistry.isEmpty()) {
                return false;
            }

            backPressRegistry.runLast();
            return true;
        }

        @Override
        public ClickDebouncer getClickDebouncer() {
            return clickDebouncer;
        }

        private String getStorageErrorMessage() {
            if (!Globals.isStorageAvailable()) {
                return activity.getString(R.string.common_error_no_external_storage);
            }
            // An empty string means storage is available; onResume checks for emptiness, not for
            // null.
            return "";
        }

        /**
         * Posted to the UI thread so it can be called from storage callbacks on other threads. If
         * the dialog cannot be shown, the process is killed right away instead of waiting for OK.
         */
        private void showFatalErrorDialog(final String message_) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        showDialog();
                    } catch (Throwable e) {
                        Log.error("BaseFragmentActivity", "showDlgAndKillProcessDueToFatalError", e);
                        killProcess();
                    }
                }

                private void showDialog() {
                    new AlertDialog.Builder(activity).withoutTitle()
                                                      .setMessage((CharSequence) message_)
                                                      .setPositiveButton(R.string.dialog_Ok, (dialog, which) -> onDialogOk(dialog, which))
                                                      .show();
                }

                private void onDialogOk(DialogInterface dialog, int which) {
                    killProcess();
                }

                // Globals are cleared and the fatal message logged to UMA before the own pid is
                // killed, so those steps happen before the process ends.
                private void killProcess() {
                    Globals.clearAll();
                    activity.finish();
                    UMA.logEvent("fatal:" + message_);
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            });
        }

        /**
         * Fetches the location once and logs it as an event.
         */
        private void recordLocation() {
            Log.info("BaseFragmentActivity", "recordLocationEvent");
            // The future is read on the io scheduler, so the event is built off the main thread. A
            // null location is sent as a failure with empty accuracy and coordinates, and
            // coordinates are rounded by LocationFetcher.
            addDisposable(
                    Single.fromFuture(new LocationFetcher(activity.getApplicationContext()).requestLocation())
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .subscribe(new Consumer() {
                        @Override
                        public void accept(Object object_) throws Exception {
                            Location location = (Location) object_;
                            Log.info("BaseFragmentActivity", "onNext(): location: " + location);
                            boolean success = location != null;
                            new LocationEvent.Builder()
                            .setAccuracy(success ? String.valueOf(location.getAccuracy()) : "")
                            .setLatitude(success ? String.valueOf(LocationFetcher.roundCoordinate(location.getLatitude())) : "")
                            .setLongitude(success ? String.valueOf(LocationFetcher.roundCoordinate(location.getLongitude())) : "")
                            .setSuccess(success)
                            .send();
                        }

                    }, (Throwable throwable) -> logLocationError(throwable)));
        }

        /**
         * Errors are only logged; no failure event is sent for them.
         */
        private static void logLocationError(Throwable throwable) throws Exception {
            Log.info("BaseFragmentActivity", "onError(): ", throwable);
        }

        public void showToast(final String msg) {
            // Posted through runOnUiThread, so it runs at once on the UI thread and is queued from
            // other threads.
            activity.runOnUiThread(() -> toast(msg));
        }

        private static void toast(String msg) {
            Toaster.show(msg);
        }

        /**
         * Re-applies the quick launch locale after a configuration change.
         *
         * @param newConfig The new device configuration.
         */
        public void onConfigurationChanged(Configuration newConfig) {
            IdParser.applyLocale(activity, QuickLaunchPreferenceHelper.QuickLaunchSettings2.getLocaleTag(), true);
        }

        /**
         * Read only when a new busy dialog is built, so it does not change a dialog that is
         * already open.
         */
        public void setFullscreenDialog(boolean fullscreenDialog) {
            this.fullscreenDialog = fullscreenDialog;
        }

        public final void logAction(String action) {
        }

        /**
         * Does nothing here; DefaultSupport overrides it to notify TaskExecutor.
         */
        public void onUserInteraction() {
        }

        private enum OnShowState {RESUME, WINDOW_FOCUS_GAIN}

        /**
         * A session handle over the shared dialog. The closed flag makes close take effect once,
         * so closing twice lowers the count only once. Its setters change the one dialog that all
         * open sessions share.
         */
        private class BusyHandle implements BusyDialogSession {
            boolean closed;

            @Override
            public void close() {
                if (!closed) {
                    hideBusyIndicator();
                    closed = true;
                }
            }

            @Override
            public void setAnchorView(View view) {
                if (!closed && busyDialog != null) {
                    busyDialog.setAnchorView(view);
                }
            }

            @Override
            public void setMode(int mode) {
                if (!closed && busyDialog != null) {
                    busyDialog.setMode(mode);
                }
            }

            @Override
            public void setViews(Iterable<View> views) {
                if (!closed && busyDialog != null) {
                    busyDialog.setViews(views);
                }
            }

            @Override
            public void setVisible(boolean toggle) {
                // The visibility flag is passed to the dialog's setCancelable.
                if (!closed && busyDialog != null) {
                    busyDialog.setCancelable(toggle);
                }
            }

            @Override
            public void setDialog(OnBackPressedListener dialog) {
                // Unlike the setters above, this and setWindowCallback still act after close while
                // the dialog exists.
                if (busyDialog != null) {
                    busyDialog.setCallback(dialog);
                }
            }

            @Override
            public void setWindowCallback(Window.Callback cb) {
                if (busyDialog != null) {
                    busyDialog.setWindowCallback(cb);
                }
            }
        }
    }
}

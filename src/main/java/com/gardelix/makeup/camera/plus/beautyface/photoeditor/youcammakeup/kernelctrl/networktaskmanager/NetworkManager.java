/*
 * Holds a lazily created process-wide singleton that, when built, applies the network settings and
 * attaches a callback to the init future. On success the callback reads the init response and
 * feeds it to the badge state and quick-launch preferences. It then configures the community
 * library, may run a rule sync, and updates the consultation period. On failure the callback only
 * resets that period. Listeners registered here are notified on demand under the instance lock,
 * and a concurrent map lets screens share values.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager;

import android.os.Environment;

import com.cyberlink.beautycircle.model.BeautyCircleConfig;
import com.cyberlink.beautycircle.utility.BeautyCircleUtility;
import com.google.common.util.concurrent.FutureCallback;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.debug.DebugLog;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.debug.DebugLog.TraceSection;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.BaseConfigHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.TestConfigHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests.RuleSyncRequest;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.InitResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.state.NewBadgeState;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit;
import com.perfectcorp.rulenotification.RuleNotificationManager;
import com.pf.common.futures.FutureCallback2;
import com.pf.common.futures.FutureUtils;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.rx.RxRunnables;
import com.pf.common.utility.Log;

import java.util.ArrayList;
import java.util.List;

public final class NetworkManager {

    public static final String REGID_FILE_PATH = BaseConfigHelper.CONFIG_DIR + "regid.txt";
    public static final String BAIDU_ID_FILE_PATH = BaseConfigHelper.CONFIG_DIR + "BaiduID.txt";


    /**
     * Static lock that guards only the lazy creation of the badge state in getNewBadgeState.
     */
    private static final Object BADGE_LOCK = new Object();
    /**
     * Guarded by the instance monitor, since add, remove and notify are all synchronized on this.
     */
    private final List<NetworkListener> listeners;
    /**
     * Assigned by setupInitCallback and registered on the init future there.
     */
    private FutureCallback<String> initCallback;
    private NewBadgeState newBadgeState;

    /**
     * Holder idiom: the instance is built on the first call, and class initialisation ensures the
     * constructor runs once.
     */
    public static NetworkManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private final java.util.Map<String, Object> cache = new java.util.concurrent.ConcurrentHashMap<>();

    /** Values shared between screens for the life of the process. */
    public java.util.Map<String, Object> getCache() {
        return cache;
    }

    private NetworkManager() {
        TraceSection trace = DebugLog.trace("NetworkManager", " - construct NetworkManager");
        // Network settings are applied before the init callback is created and attached.
        NetworkTaskManager.setup(TestConfigHelper.getInstance().getNetworkSetting());
        listeners = new ArrayList<>();
        TraceSection initTrace = DebugLog.trace("NetworkManager", " - init (background thread)");
        setupInitCallback();
        initTrace.close();
        trace.close();
    }

    private static final class InstanceHolder {
        static final NetworkManager INSTANCE = new NetworkManager();
    }

    private void setupInitCallback() {
        initCallback = new FutureCallback2<String>() {

            // Set by handleInit before sendDeviceInfo and scheduleRuleSync read it, and cleared on
            // failure.
            private InitResponse initResponse;

            @Override
            public void onSuccess(final String result) {
                handleInit(result);
            }

            public void handleInit(final String result) {
                // The response comes from the domain handler rather than from the future's result
                // string.
                initResponse = YMKInitDomainHandler.getInitResponse();
                DebugLog.trace("NetworkManager", " - init - InitTask - onSuccess - SettingHelper.setDefaultCountryForNewUser").close();
                final TraceSection trace = DebugLog.trace("NetworkManager", " - init - InitTask - onSuccess - mNewBadgeState.updateServerValue");
                // Goes through getNewBadgeState, so the badge state is created here if nothing has
                // asked for it yet.
                NetworkManager.this.getNewBadgeState().updateServerValue(initResponse);
                trace.close();

                QuickLaunchPreferenceHelper.setQuickLaunchSetting(initResponse.getQuickLaunchSetting());

                sendDeviceInfo();

                scheduleRuleSync();

                // If a lookup or either parse throws, the catch sets end 0 and uses the stored
                // start date. A start date saved before an end-date failure stays saved.
                try {
                    final long startDateMs = ConsultationModeUnit.DATE_FORMAT.parse(initResponse.getConsultationInfo().startDate).getTime();
                    QuickLaunchPreferenceHelper.setConsultationStartDate(startDateMs);
                    ConsultationModeUnit.updatePeriod(System.currentTimeMillis(), ConsultationModeUnit.DATE_FORMAT.parse(initResponse.getConsultationEndDate()).getTime(), startDateMs);
                } catch (Throwable e) {
                    Log.error("NetworkManager", "" + e);
                    ConsultationModeUnit.updatePeriod(System.currentTimeMillis(), 0L, QuickLaunchPreferenceHelper.getConsultationStartDate());
                }
            }

            @Override
            public void onFailure(final Throwable throwable) {
                initResponse = null;
                // Same reset as the parse-failure path: end 0 and the last stored start date.
                ConsultationModeUnit.updatePeriod(System.currentTimeMillis(), 0L, QuickLaunchPreferenceHelper.getConsultationStartDate());
            }

            void sendDeviceInfo() {
                // Any exception while building the config or initialising is logged and swallowed,
                // so handleInit goes on to the rule sync.
                try {
                    BeautyCircleUtility.init(new BeautyCircleConfig.Builder()
                            .downloadPath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath())
                            .apiDomain(YMKNetworkAPI.getApiDomain())
                            .serverSetting(initResponse.getBeautyCircleSetting())
                            .apiVersion("1.0")
                            .appVersion("38.0")
                            .sdkVersion(String.valueOf(4.0F))
                            .build());
                } catch (Exception e) {
                    Log.error("NetworkManager", e);
                }
            }

            // The mask is 5. Flags 5 or 7 pass the check, while flags 1, 4 or 0 return before any
            // config update or sync.
            void scheduleRuleSync() {
                // Runs only when both flag bits 0 and 2 are set.
                if ((Globals.featureFlags & (1 << 0 | 1 << 2)) != (1 << 0 | 1 << 2))
                    return;

                // The config is updated only when a response exists, and the next sync time is
                // read after that update.
                if (initResponse != null)
                    RuleNotificationManager.updateConfig(initResponse.getRuleConfig(), initResponse.getRuleVersion());

                final long nextRuleSyncTimestamp = RuleNotificationManager.getNextSyncTime();

                // No scheduler is given, so the runnable runs on the calling thread when
                // subscribed, and its completion is ignored.
                io.reactivex.Completable
                        .fromRunnable((Runnable) () -> syncRuleNotification(nextRuleSyncTimestamp))
                        .subscribe(RxRunnables.ignoreResult());
            }

            private static void syncRuleNotification(long timestamp) {
                RuleNotificationManager.sync(RuleSyncRequest.createRequest(timestamp));
            }
        };

        FutureUtils.addCallback(NetworkTaskManagerProvider.getInstance().getInitFuture(), initCallback);
    }

    public synchronized void addListener(final NetworkListener listener) {
        // Duplicates are ignored, so each listener gets one onUpdate per notifyListeners call.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(final NetworkListener listener) {
        // Removing a listener that was never added does nothing.
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    public synchronized void notifyListeners() {
        // Callbacks run on the caller's thread while the instance lock is held, so add and remove
        // calls from other threads wait until every listener has run.
        for (final NetworkListener listener : listeners) {
            listener.onUpdate();
        }
    }

    public NewBadgeState getNewBadgeState() {
        // Double-checked creation: the lock is taken only while the field is null, and the inner
        // check stops two threads from both constructing.
        if (newBadgeState == null) {
            synchronized (BADGE_LOCK) {
                if (newBadgeState == null) {
                    newBadgeState = new NewBadgeState(this);
                }
            }
        }
        return newBadgeState;
    }

    public interface NetworkListener {
        void onUpdate();
    }
}

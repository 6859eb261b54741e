/*
 * Checks whether this device is still among the devices bound to the configured store, saves the
 * answer in preferences and publishes it on a subject. A check runs the store request, maps the
 * response to a boolean in isCurrentDeviceBound, then goes to onDeviceStatusResult or
 * onDeviceStatusError. Two static flags gate the work: IS_INQUIRING allows one request in flight,
 * and IS_IDLING blocks checks while the reselect prompt is up. Dismissing that prompt schedules a
 * recheck after a configured number of minutes, which clears IS_IDLING and checks again.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.cyberlink.uma.UMAUniqueID;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.TestConfigHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.DeviceInfoResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.NetworkRequests;
import com.pf.common.AppContext;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.Log;

import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import w.dialogs.AlertDialog;

public class StatusMonitor {
    private static final String TAG = "StatusMonitor";

    /**
     * Set when the reselect prompt is shown and cleared only by clearIdling; while true,
     * checkDeviceStatus returns at once.
     */
    private static final AtomicBoolean IS_IDLING = new AtomicBoolean(false);

    /**
     * True from the start of a request until doFinally runs, so overlapping checkDeviceStatus
     * calls skip the request instead of queuing another.
     */
    private static final AtomicBoolean IS_INQUIRING = new AtomicBoolean(false);

    /**
     * Emits the fresh result on success, or the last stored result on error; as a PublishSubject
     * it reaches only subscribers present at emission time.
     */
    public static final Subject<Boolean> SHOW_STATUS_CHANGING_SUBJECT = PublishSubject.create();

    public static void clearIdling() {
        Log.debug(TAG, "Set IS_IDLING to false");
        IS_IDLING.set(false);
    }

    public static void checkDeviceStatus() {
        Log.debug(TAG, "Begin checkDeviceStatus");
        // A check needs both a store id and a device id; with either empty, no request is made.
        if (IS_IDLING.get() ||
                TextUtils.isEmpty(ConsultationModeUnit.getFeatureSubType()) ||
                TextUtils.isEmpty(ConsultationModeUnit.getDeviceId())) {
            Log.debug(TAG, "checkDeviceStatus early return, IS_IDLING: " + IS_IDLING + "\nstoreId: " + ConsultationModeUnit.getFeatureSubType() + ", deviceId:" + ConsultationModeUnit.getDeviceId());
            return;
        }
        // compareAndSet lets exactly one caller pass while a request is pending.
        if (IS_INQUIRING.compareAndSet(false, true)) {
            Log.debug(TAG, "Begin to call getDeviceInfo api, set IS_INQUIRING to true");
            // doFinally runs after either success or error, so IS_INQUIRING is reset whatever the
            // outcome and the next check can start.
            new NetworkRequests.ProductRequest(ConsultationModeUnit.getFeatureSubType())
                    .fetch()
                    .map(StatusMonitor::isCurrentDeviceBound)
                    .doFinally(StatusMonitor::resetInquiring)
                    .subscribe(StatusMonitor::onDeviceStatusResult, StatusMonitor::onDeviceStatusError);
        }
    }

    /**
     * Returns true only if this device's UMA unique id is among the bound device ids; a null
     * response or an empty bound list gives false. Example: bound ids "a" and "b" with local id
     * "b" gives true, local id "c" gives false.
     */
    private static Boolean isCurrentDeviceBound(DeviceInfoResponse getDeviceInfoResponse) throws Exception {
        Collection<String> deviceIdList = new ArrayList<>();
        if (getDeviceInfoResponse == null) {
            Log.debug(TAG, "getDeviceInfoResponse is null");
            return false;
        }
        List<DeviceInfoResponse.BindDevice> bindDevices = getDeviceInfoResponse.getData().getBindDevices();
        if (CollectionUtils.isEmpty(bindDevices)) {
            Log.debug(TAG, "bindDevices is empty");
            return false;
        }
        for (DeviceInfoResponse.BindDevice bindDevice : bindDevices) {
            Log.debug(TAG, "bindDevice.getId(): " + bindDevice.getId() +
                    "\nbindDevice.getDeviceName(): " + bindDevice.getDeviceName() +
                    "\nbindDevice.getDeviceId(): " + bindDevice.getDeviceId());
            deviceIdList.add(bindDevice.getDeviceId());
        }
        String deviceUMAID = UMAUniqueID.getUniqueId(AppContext.getContext());
        Log.debug(TAG, "deviceUMAID: " + deviceUMAID);
        return deviceIdList.contains(deviceUMAID);
    }

    private static void resetInquiring() throws Exception {
        Log.debug(TAG, "DoFinally, set IS_INQUIRING to false");
        IS_INQUIRING.set(false);
    }

    private static void onDeviceStatusResult(Boolean isCMDeviceStatusCorrect) throws Exception {
        Log.debug(TAG, "onSuccess, set IS_CM_DEVICE_STATUS_CORRECT and call SHOW_STATUS_CHANGING_SUBJECT " +
                "onNext, isCMDeviceStatusCorrect: " + isCMDeviceStatusCorrect);
        // Persisting the value lets the error path re-emit the last known status.
        PreferenceHelper.setCMDeviceStatusCorrect(isCMDeviceStatusCorrect);
        SHOW_STATUS_CHANGING_SUBJECT.onNext(isCMDeviceStatusCorrect);
    }

    private static void onDeviceStatusError(Throwable e) throws Exception {
        Log.debug(TAG, "onError, Something wrong when device's status checking", e);
        // A failed request leaves the stored status unchanged and republishes it, so subscribers
        // still get a value.
        SHOW_STATUS_CHANGING_SUBJECT.onNext(PreferenceHelper.isCMDeviceStatusCorrect());
    }

    /**
     * Shows nothing if the activity fails the permission check; otherwise at most one prompt
     * appears while IS_IDLING is set, and because it is not cancelable, only the OK button
     * dismisses it.
     */
    public static void showReselectStoreAndDevicePrompt(Activity activity) {
        Log.debug(TAG, "Enter showReselectStoreAndDevicePrompt(), activity: " + activity +
                "\nHangUp.filter(activity):" + PermissionChecker.forActivity(activity).pass());
        if (!PermissionChecker.forActivity(activity).pass())
            return;
        if (IS_IDLING.compareAndSet(false, true)) {
            Log.debug(TAG, "Show ReselectStoreAndDevicePrompt, set IS_IDLING to true");
            new AlertDialog.Builder(activity)
                    .withDefaultStyle()
                    .setMessage(R.string.consultation_reselect_store_prompt)
                    .setPositiveButton(R.string.dialog_Ok, (di, i) -> onReselectPromptDismissed(di, i))
                    .setCancelable(false).show();
        }
    }

    /**
     * The configured interval is in minutes and converted to milliseconds, so a value of 5 delays
     * the recheck by 300000 ms.
     */
    private static void onReselectPromptDismissed(DialogInterface di, int i) {
        Log.debug(TAG, "ReselectStoreAndDevicePrompt dialog dismiss");
        long delayMillis = TimeUnit.MINUTES.toMillis(
                Integer.valueOf(TestConfigHelper.getInstance().getDeviceStatusCheckingInterval()
                ));
        AppContext.runOnUiThreadDelayed(() -> recheckDeviceStatusDelayed(), delayMillis);
    }

    private static void recheckDeviceStatusDelayed() {
        Log.debug(TAG, "CheckDeviceStatus after postDelayed");
        // Idling must be cleared first, otherwise checkDeviceStatus would return early and no
        // recheck would happen.
        clearIdling();
        checkDeviceStatus();
    }
}

/*
 * Schedules a periodic device-info heartbeat for push notifications through PfWorkManager. Its
 * period and enabled flag come from the A/B test worker-ping settings for NOTIFICATION, with
 * twelve hours and enabled used on failure. Runs are aligned to period slots shifted by an offset
 * computed from that period. Each run sends a fresh DeviceInfoPayload map of device, app and
 * push-token fields. CnNotificationWorkProvider's payload builder also uses getPreferenceOrNull
 * for its token fields.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.heartbeat;

import com.cyberlink.uma.UMAUniqueID;
import com.google.gson.annotations.SerializedName;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.abtest.ABTestController;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.Value;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.pf.common.AppContext;
import com.pf.common.annotation.Keep;
import com.pf.common.utility.ObjectMaps;
import com.pf.common.gson.GsonHolder;
import com.pf.heartbeat.PfWorkManager;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class NotificationWorkProvider implements PfWorkManager.WorkProvider {

    private static final long SLOT_PERIOD_MS = TimeUnit.MINUTES.toMillis(30);

    private final PfWorkManager.WorkSchedule schedule = new PfWorkManager.WorkSchedule() {
        @Override
        public long getPeriod() {
            try {
                return ABTestController.getWorkerPing(getDataType()).period;
            } catch (Throwable e) {
                return 43200000L;
            }
        }

        @Override
        public long getOffset() {
            // The offset follows the current period, so a change in the A/B setting moves both the
            // slot length and the slot shift.
            return PfWorkManager.computeOffset(getPeriod());
        }

        @Override
        public long getFlexInterval() {
            return SLOT_PERIOD_MS;
        }

        @Override
        public long getNextTime(long howLongAgo) {
            // align reads the period twice, once directly and once inside getOffset, so each
            // alignment may run the settings lookup twice.
            return align(howLongAgo) + getPeriod();
        }

        @Override
        public boolean isExpired(long howLongAgo) {
            return howLongAgo < align(System.currentTimeMillis());
        }

        @Override
        public PfWorkManager.DataType getDataType() {
            return PfWorkManager.DataType.NOTIFICATION;
        }

        // Rounds a time down to the start of its period slot, shifted by the offset.
        private long align(long howLongAgo) {
            final long offsetMs = getOffset();
            final long periodMs = getPeriod();
            // With a 12 h period and a 3 h offset, a time of 20 h gives (20 - 3) / 12 = 1, and 1 ×
            // 12 + 3 = 15 h. isExpired then treats any last run before 15 h as due.
            return ((howLongAgo - offsetMs) / periodMs * periodMs) + offsetMs;
        }
    };

    @Override
    public boolean isEnabled() {
        try {
            return ABTestController.getWorkerPing(schedule.getDataType()).isEnable;
        } catch (Throwable e) {
            return true;
        }
    }

    @Override
    public Map<String, String> getData() {
        // A new payload is built on each call, so the tokens and app version are read at send
        // time.
        return ObjectMaps.toMap(new DeviceInfoPayload());
    }

    @Override
    public PfWorkManager.WorkSchedule getSchedule() {
        return schedule;
    }

    @Keep
    private static class DeviceInfoPayload {
        @SerializedName("UMAId")
        final String uma_id = UMAUniqueID.getUniqueId(AppContext.getContext());
        @SerializedName("ap")
        final String app = "Makeup Camera Plus ";
        @SerializedName("appversion")
        final String app_version = Value.getAppVersion();
        @SerializedName("model")
        final String device_model = Value.DEVICE_MODEL;
        final String fcm_id = getPreferenceOrNull("FIREBASE");
        final String jpush_id = getPreferenceOrNull("JPush");

        private DeviceInfoPayload() {
        }

        @Override
        public String toString() {
            return GsonHolder.GSON.toJson(this);
        }
    }

    public static String getPreferenceOrNull(String pref) {
        // Returns the stored push token for the given key, such as "FIREBASE" or "JPush", or null
        // when the helper returns null or an empty string.
        return emptyToNull(QuickLaunchPreferenceHelper.getPushToken(pref));
    }

    private static String emptyToNull(String string) {
        // Both null and "" become null. Any other string, including one made only of spaces, is
        // returned unchanged.
        return string == null ? null : string.isEmpty() ? null : string;
    }
}

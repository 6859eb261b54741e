/*
 * Supplies PfWorkManager with a periodic China notification heartbeat. It uses a fixed twelve-hour
 * schedule aligned to offset slots, and a payload built by HeartbeatPayloadBuilder with operation
 * "heartbeat". The builder is public, so the notification-click receiver can send one-off
 * heartbeats that add provider and id fields. Unlike the other providers here, the period is not
 * read from the A/B test settings, and isEnabled returns true.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.heartbeat;

import com.cyberlink.uma.UMAUniqueID;
import com.google.common.base.Preconditions;
import com.google.gson.annotations.SerializedName;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.Value;
import com.pf.common.AppContext;
import com.pf.common.annotation.Keep;
import com.pf.common.utility.ObjectMaps;
import com.pf.heartbeat.PfWorkManager;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class CnNotificationWorkProvider implements PfWorkManager.WorkProvider {

    private static final long WAKEUP_PERIOD_MS = TimeUnit.HOURS.toMillis(12);
    private static final long ALIGN_PERIOD_MS = TimeUnit.MINUTES.toMillis(30);
    /**
     * getNextTime and isExpired both work on slot starts from align. A run at any point in a slot
     * is therefore due again at the next slot start, not twelve hours after it ran.
     */
    private final PfWorkManager.WorkSchedule schedule = new PfWorkManager.WorkSchedule() {
        @Override
        public long getPeriod() {
            return WAKEUP_PERIOD_MS;
        }

        @Override
        public long getOffset() {
            return PfWorkManager.computeOffset(WAKEUP_PERIOD_MS);
        }

        @Override
        public long getFlexInterval() {
            return ALIGN_PERIOD_MS;
        }

        @Override
        public long getNextTime(long howLongAgo) {
            // With period P and offset O, a last run at O + P + 5 minutes aligns to O + P, so the
            // next time is O + 2P.
            return align(howLongAgo) + getPeriod();
        }

        @Override
        public boolean isExpired(long howLongAgo) {
            // Expired when the last run is before the start of the current slot, that is, when no
            // run has happened in this slot yet.
            return howLongAgo < align(System.currentTimeMillis());
        }

        @Override
        public PfWorkManager.DataType getDataType() {
            return PfWorkManager.DataType.CN_NOTIFICATION;
        }

        // Rounds a time down to the start of its period slot, shifted by the offset.
        private long align(long howLongAgo) {
            final long offsetMs = getOffset();
            final long periodMs = getPeriod();
            // Integer division drops the remainder. With a 12 h period, a 2 h offset and a time of
            // 27 h: (27 - 2) / 12 = 2, times 12 is 24, plus 2 gives 26 h.
            return ((howLongAgo - offsetMs) / periodMs * periodMs) + offsetMs;
        }
    };
    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public Map<String, String> getData() {
        return new HeartbeatPayloadBuilder("heartbeat").toMap();
    }

    @Override
    public PfWorkManager.WorkSchedule getSchedule() {
        return schedule;
    }

    @Keep
    public static final class HeartbeatPayloadBuilder {
        /**
         * The four optional fields stay null unless their setters are called; the periodic
         * heartbeat in getData never sets them.
         */
        private String filteredReason;
        private String iId;
        private String nId;
        private String provider;
        @SerializedName("UMAId")
        final String uma_id = UMAUniqueID.getUniqueId(AppContext.getContext());
        @SerializedName("ap")
        final String app = "Makeup Camera Plus ";
        @SerializedName("appversion")
        final String appVersion = Value.getAppVersion();
        @SerializedName("fcm_id")
        final String fcmId = NotificationWorkProvider.getPreferenceOrNull("FIREBASE");
        final String jPushId = NotificationWorkProvider.getPreferenceOrNull("JPush");
        @SerializedName("sr_no")
        final String srNo = Value.getSerialNumber(Globals.getInstance());
        private final String operation;

        public CnNotificationWorkProvider.HeartbeatPayloadBuilder setProvider(String provider) {
            this.provider = provider;
            return this;
        }

        public CnNotificationWorkProvider.HeartbeatPayloadBuilder setFilteredReason(String filteredReason) {
            this.filteredReason = filteredReason;
            return this;
        }

        public CnNotificationWorkProvider.HeartbeatPayloadBuilder setNId(String nId) {
            this.nId = nId;
            return this;
        }

        public CnNotificationWorkProvider.HeartbeatPayloadBuilder setIId(String iId) {
            this.iId = iId;
            return this;
        }

        /**
         * operation is required. Preconditions.checkNotNull throws a NullPointerException with
         * this message when it is null.
         */
        public HeartbeatPayloadBuilder(String operation) {
            this.operation = Preconditions
                    .checkNotNull(operation, "operation can't be null");
        }

        /**
         * Call this after the setters so the resulting map includes their values.
         */
        public Map<String, String> toMap() {
            return ObjectMaps.toMap(this);
        }
    }
}

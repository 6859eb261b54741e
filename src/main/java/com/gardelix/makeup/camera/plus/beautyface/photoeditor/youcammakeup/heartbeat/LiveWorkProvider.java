/*
 * Schedules a periodic refresh of local notifications as a PfWorkManager action provider; when the
 * task runs, doWork calls LocalNotificationServices.refresh(true). Period and enabled flag come
 * from the A/B test worker-ping settings for LIVE. When that lookup throws, they fall back to
 * twelve hours and enabled. Runs are spaced one period after the last run with a five-minute flex
 * interval, and an empty data map is sent.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.heartbeat;

import com.cyberlink.beautycircle.service.notification.LocalNotificationServices;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.abtest.ABTestController;
import com.pf.heartbeat.PfWorkManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class LiveWorkProvider extends PfWorkManager.ActionWorkProvider {

    private static final long LIVE_REFRESH_PERIOD_MS = TimeUnit.MINUTES.toMillis(5);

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
            return 0;
        }

        @Override
        public long getFlexInterval() {
            // The five-minute flex interval is handed to PfWorkManager as this task's allowed
            // window.
            return LIVE_REFRESH_PERIOD_MS;
        }

        @Override
        public long getNextTime(long howLongAgo) {
            return (howLongAgo + getPeriod());
        }

        @Override
        public boolean isExpired(long howLongAgo) {
            // With the 12 h fallback, a run at 08:00 counts as expired from just after 20:00, the
            // same point getNextTime returns.
            return (howLongAgo + getPeriod()) < System.currentTimeMillis();
        }

        @Override
        public PfWorkManager.DataType getDataType() {
            return PfWorkManager.DataType.LIVE;
        }
    };

    @Override
    public boolean isEnabled() {
        try {
            // Stays enabled when the settings lookup fails, so the refresh keeps running without
            // A/B test data.
            return ABTestController.getWorkerPing(schedule.getDataType()).isEnable;
        } catch (Throwable e) {
            return true;
        }
    }

    @Override
    public Map<String, String> getData() {
        return new HashMap<>();
    }

    @Override
    public PfWorkManager.WorkSchedule getSchedule() {
        return schedule;
    }

    @Override
    public void doWork() {
        LocalNotificationServices.refresh(true);
    }
}

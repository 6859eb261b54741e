/*
 * Runs the one-on-one reminder once a day through PfWorkManager. isEnabled defers to
 * OneOnOneRemindService, and when the work is due, doWork calls its remind method. The 24-hour
 * schedule is aligned to slots shifted by an offset computed from the period. It has a zero flex
 * interval and an empty data map.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.heartbeat;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.doserver.OneOnOneRemindService;
import com.pf.heartbeat.PfWorkManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class OneOnOneRemindWorkProvider extends PfWorkManager.ActionWorkProvider {

    @Override
    public boolean isEnabled() {
        return OneOnOneRemindService.isRemindEnabled();
    }

    @Override
    public Map<String, String> getData() {
        return new HashMap<>();
    }

    @Override
    public PfWorkManager.WorkSchedule getSchedule() {
        // Each getSchedule call builds a new schedule object. The object holds no state, so every
        // instance gives the same answers.
        return new PfWorkManager.WorkSchedule() {
            @Override
            public long getPeriod() {
                return TimeUnit.MILLISECONDS.convert(24, TimeUnit.HOURS);
            }

            @Override
            public long getOffset() {
                return PfWorkManager.computeOffset(getPeriod());
            }

            @Override
            public long getFlexInterval() {
                // The flex interval is zero here, where the other providers use five or thirty
                // minutes.
                return 0;
            }

            @Override
            public long getNextTime(long howLongAgo) {
                return align(howLongAgo) + getPeriod();
            }

            @Override
            public boolean isExpired(long howLongAgo) {
                return (howLongAgo < align(System.currentTimeMillis()));
            }

            @Override
            public PfWorkManager.DataType getDataType() {
                return PfWorkManager.DataType.ONE_ON_ONE_REMIND;
            }

            // Rounds a time down to the start of its period slot, shifted by the offset.
            private long align(long howLongAgo) {
                final long offsetMs = getOffset();
                final long periodMs = getPeriod();
                // With a 24 h period and offset O, a last run at O + 30 h aligns to O + 24 h.
                // getNextTime then gives O + 48 h.
                return ((howLongAgo - offsetMs) / periodMs * periodMs) + offsetMs;
            }
        };
    }

    @Override
    public void doWork() {
        OneOnOneRemindService.remind();
    }

}

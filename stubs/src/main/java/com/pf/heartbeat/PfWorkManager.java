// Replaces the maker's heartbeat library (com.pf.heartbeat.PfWorkManager): periodic background work with per-device schedules.
package com.pf.heartbeat;

import android.provider.Settings;

import com.pf.common.AppContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import io.reactivex.Single;

public final class PfWorkManager {

    public enum DataType {
        NOTIFICATION, CN_NOTIFICATION, LOCATION, LIVE, FLUSH, ONE_ON_ONE_REMIND
    }

    /** When a kind of work runs; times are epoch milliseconds. */
    public interface WorkSchedule {
        long getPeriod();

        long getOffset();

        long getFlexInterval();

        /** The next run after a run at the given time. */
        long getNextTime(long lastRunTime);

        /** True when a run at the given time is too old, so the work is due. */
        boolean isExpired(long lastRunTime);

        DataType getDataType();
    }

    /** Supplies the data a heartbeat of its kind sends. */
    public interface WorkProvider {
        boolean isEnabled();

        Map<String, String> getData();

        WorkSchedule getSchedule();
    }

    /** A provider that also does something itself when due. */
    public abstract static class ActionWorkProvider implements WorkProvider {
        public abstract void doWork();
    }

    /** Server-side switch and period of one kind of work (read from JSON). */
    public static final class PingConfig {
        public boolean isEnable = true;
        public long period = 43200000L;
    }

    private static final PfWorkManager INSTANCE = new PfWorkManager();

    private final List<WorkProvider> providers = new CopyOnWriteArrayList<>();
    private final Map<DataType, Long> lastSuccess = new java.util.concurrent.ConcurrentHashMap<>();

    private PfWorkManager() {
    }

    public static PfWorkManager getInstance() {
        return INSTANCE;
    }

    /** A fixed, per-device point in the period, so devices don't all wake at once. */
    public static long computeOffset(long period) {
        if (period <= 0) {
            return 0;
        }
        String id;
        try {
            id = Settings.Secure.getString(AppContext.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (RuntimeException e) {
            id = null;
        }
        long hash = (id != null ? id : AppContext.getContext().getPackageName()).hashCode() & 0x7fffffffL;
        return hash % period;
    }

    public void register(WorkProvider provider) {
        providers.add(provider);
    }

    /** Runs the enabled providers that are due; returns how many ran. */
    public synchronized int runDueWork() {
        int ran = 0;
        long now = System.currentTimeMillis();
        for (WorkProvider provider : providers) {
            WorkSchedule schedule = provider.getSchedule();
            Long last = lastSuccess.get(schedule.getDataType());
            if (!provider.isEnabled() || (last != null && !schedule.isExpired(last))) {
                continue;
            }
            if (provider instanceof ActionWorkProvider) {
                ((ActionWorkProvider) provider).doWork();
            }
            HeartbeatSender.send(provider.getData()).blockingAwait();
            lastSuccess.put(schedule.getDataType(), now);
            ran++;
        }
        return ran;
    }

    public Single<List<WorkInfo>> getWorkInfos() {
        return Single.fromCallable(new Callable<List<WorkInfo>>() {
            @Override
            public List<WorkInfo> call() {
                List<WorkInfo> infos = new ArrayList<>();
                for (WorkProvider provider : providers) {
                    WorkSchedule schedule = provider.getSchedule();
                    Long last = lastSuccess.get(schedule.getDataType());
                    long lastTime = last != null ? last : 0L;
                    infos.add(new WorkInfo(schedule.getDataType().name(), provider.isEnabled(), lastTime,
                            last != null ? schedule.getNextTime(lastTime) : System.currentTimeMillis()));
                }
                return infos;
            }
        });
    }
}

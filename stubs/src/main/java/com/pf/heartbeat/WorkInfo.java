// Replaces the maker's heartbeat library (com.pf.heartbeat.WorkInfo): state of one kind of periodic work.
package com.pf.heartbeat;

public final class WorkInfo {

    private final String action;
    private final boolean enable;
    private final long lastSuccessTime;
    private final long nextWakeupTime;

    WorkInfo(String action, boolean enable, long lastSuccessTime, long nextWakeupTime) {
        this.action = action;
        this.enable = enable;
        this.lastSuccessTime = lastSuccessTime;
        this.nextWakeupTime = nextWakeupTime;
    }

    public String getAction() {
        return action;
    }

    public boolean isEnable() {
        return enable;
    }

    public long getLastSuccessTime() {
        return lastSuccessTime;
    }

    public long getNextWakeupTime() {
        return nextWakeupTime;
    }
}

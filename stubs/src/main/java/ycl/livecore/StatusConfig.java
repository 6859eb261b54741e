// Replaces the live-stream player's status-view style: whether loading and error states are shown.
package ycl.livecore;

public final class StatusConfig {
    public final boolean showLoading;
    public final boolean showError;

    public StatusConfig(boolean showLoading, boolean showError) {
        this.showLoading = showLoading;
        this.showError = showError;
    }

    public static StatusConfig getDefault() {
        return new StatusConfig(true, true);
    }
}

package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.AppUtils;
import com.pf.common.network.NetworkTaskManager.TaskPriority;
import com.pf.common.utility.ConsultationModeHelper;

/**
 * <pre>
 * 描述：sku下载配置
 *
 * 可用{@code copyWith()}方法在已有配置之上替换taskName
 * </pre>
 **/
public class SkuDownloadConfig {
    /**
     * Generated per instance, so copyWith gives the copy a new tag rather than the original's; the
     * tag is passed to SkuRequestTask.create.
     */
    final String tag = AppUtils.generateTag();

    final boolean retryOnFailure;

    final boolean forceRefresh;

    final boolean cacheEnabled;

    final boolean silent;

    final boolean background;

    final boolean wifiOnly;

    final TaskPriority priority;

    final String taskName;

    //下载Tag
    final String downloadTag;

    /**
     * Only the builder constructs configs, so every field takes the builder's defaults unless a
     * setter overrode them.
     */
    private SkuDownloadConfig(SkuDownloadConfigBuilder builder) {
        retryOnFailure = builder.retryOnFailure;
        forceRefresh = builder.forceRefresh;
        cacheEnabled = builder.cacheEnabled;
        silent = builder.silent;
        background = builder.background;
        wifiOnly = builder.wifiOnly;
        priority = builder.priority;
        taskName = builder.taskName;
        downloadTag = builder.downloadTag;
        downloadKey = taskName;
        language = builder.language;
    }

    final String language;

    /** The consultation the download belongs to (the task name). */
    final String downloadKey;

    /**
     * Carries over every field except wifiOnly, which the builder resets to false, and tag, which
     * is regenerated.
     */
    static SkuDownloadConfig copyWith(SkuDownloadConfig originalConfig, String taskName) {
        return new SkuDownloadConfigBuilder()
            .setRetryOnFailure(originalConfig.retryOnFailure)
            .setForceRefresh(originalConfig.forceRefresh)
            .setCacheEnabled(originalConfig.cacheEnabled)
            .setSilent(originalConfig.silent)
            .setPriority(originalConfig.priority)
            .setBackground(originalConfig.background)
            .setTaskName(taskName)
            .setDownloadTag(originalConfig.downloadTag)
            .setLanguage(originalConfig.language)
            .build();
    }

    /** The builder under the short name the camera panels use. */
    public static final class Builder {
        private final SkuDownloadConfigBuilder builder = new SkuDownloadConfigBuilder();
        private boolean usePortrait;

        public Builder setPriority(TaskPriority priority) {
            builder.setPriority(priority);
            return this;
        }

        /** Whether the SKU is for the portrait (photo) target rather than the live camera. */
        public Builder setUsePortrait(boolean usePortrait) {
            this.usePortrait = usePortrait;
            return this;
        }

        public Builder setForceDownload(boolean force) {
            builder.setForceRefresh(force);
            return this;
        }

        /** Whether the SKU's items are downloaded with it; they always are, so the flag is not kept. */
        public Builder setIncludeItems(boolean includeItems) {
            return this;
        }

        /** Checking the version means the stored status is honoured (no forced download). */
        public Builder setCheckVersion(boolean checkVersion) {
            builder.setIgnoreStatus(!checkVersion);
            return this;
        }

        /** A failed update is retried when asked to update if needed. */
        public Builder setUpdateIfNeeded(boolean updateIfNeeded) {
            builder.setRetryOnFailure(updateIfNeeded);
            return this;
        }

        /** The feature asking for the download; it tags the download. */
        public Builder setSource(String source) {
            builder.setDownloadTag(source);
            return this;
        }

        public SkuDownloadConfig build() {
            return builder.build();
        }
    }

    public static final class SkuDownloadConfigBuilder {
        private boolean retryOnFailure;

        private boolean forceRefresh;

        /**
         * Caching is on by default; the other booleans default to false.
         */
        private boolean cacheEnabled = true;

        private boolean silent;

        private TaskPriority priority = TaskPriority.NORMAL;

        private boolean background;

        private boolean wifiOnly;

        //下载任务的名称
        private String taskName = ConsultationModeHelper.getConsultationKey();

        private String downloadTag = "DOWNLOAD";

        public SkuDownloadConfigBuilder setRetryOnFailure(boolean retryOnFailure) {
            this.retryOnFailure = retryOnFailure;
            return this;
        }

        public SkuDownloadConfigBuilder setForceRefresh(boolean forceRefresh) {
            this.forceRefresh = forceRefresh;
            return this;
        }

        public SkuDownloadConfigBuilder setCacheEnabled(boolean cacheEnabled) {
            this.cacheEnabled = cacheEnabled;
            return this;
        }

        public SkuDownloadConfigBuilder setSilent(boolean silent) {
            this.silent = silent;
            return this;
        }

        public SkuDownloadConfigBuilder setPriority(TaskPriority priority) {
            this.priority = priority;
            return this;
        }

        public SkuDownloadConfigBuilder setBackground(boolean background) {
            this.background = background;
            return this;
        }

        public SkuDownloadConfigBuilder setWifiOnly(boolean wifiOnly) {
            this.wifiOnly = wifiOnly;
            return this;
        }

        /** The consultation the SKUs are downloaded for; it is the task name. */
        public SkuDownloadConfigBuilder setConsultationKey(String consultationKey) {
            return setTaskName(consultationKey);
        }

        /** Downloads even SKUs whose stored status says they are current. */
        public SkuDownloadConfigBuilder setIgnoreStatus(boolean ignoreStatus) {
            return setForceRefresh(ignoreStatus);
        }

        /** The language the SKU data is asked in; empty means the app's language. */
        public SkuDownloadConfigBuilder setLanguage(String language) {
            this.language = language != null ? language : "";
            return this;
        }

        private String language = "";

        public SkuDownloadConfigBuilder setTaskName(String name) {
            this.taskName = name;
            return this;
        }

        /**
         * 设置下载Tag
         */
        public SkuDownloadConfigBuilder setDownloadTag(String tag) {
            this.downloadTag = tag;
            return this;
        }

        /**
         * Each call builds a new config from the builder's current values, so one builder can
         * produce several configs.
         */
        public SkuDownloadConfig build() {
            return new SkuDownloadConfig(this);
        }
    }
}

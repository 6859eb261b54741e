// Replaces the BeautyCircle library settings the app hands over at start.
package com.cyberlink.beautycircle.model;

public final class BeautyCircleConfig {
    public final String downloadPath;
    public final String apiDomain;
    public final Object serverSetting;
    public final String apiVersion;
    public final String appVersion;
    public final String sdkVersion;

    BeautyCircleConfig(Builder builder) {
        downloadPath = builder.downloadPath;
        apiDomain = builder.apiDomain;
        serverSetting = builder.serverSetting;
        apiVersion = builder.apiVersion;
        appVersion = builder.appVersion;
        sdkVersion = builder.sdkVersion;
    }

    public static final class Builder {
        private String downloadPath;
        private String apiDomain;
        private Object serverSetting;
        private String apiVersion;
        private String appVersion;
        private String sdkVersion;

        public Builder downloadPath(String value) {
            downloadPath = value;
            return this;
        }

        public Builder apiDomain(String value) {
            apiDomain = value;
            return this;
        }

        public Builder serverSetting(Object value) {
            serverSetting = value;
            return this;
        }

        public Builder apiVersion(String value) {
            apiVersion = value;
            return this;
        }

        public Builder appVersion(String value) {
            appVersion = value;
            return this;
        }

        public Builder sdkVersion(String value) {
            sdkVersion = value;
            return this;
        }

        public BeautyCircleConfig build() {
            return new BeautyCircleConfig(this);
        }
    }
}

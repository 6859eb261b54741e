// Replaces the maker's common library (com.pf.common.network.cache.CacheStatus): whether cached data has expired.
package com.pf.common.network.cache;

public final class CacheStatus {

    public final boolean expired;

    private CacheStatus(Builder builder) {
        expired = builder.expired;
    }

    public static final class Builder {
        private boolean expired = true;

        public Builder setExpired(boolean expired) {
            this.expired = expired;
            return this;
        }

        public CacheStatus build() {
            return new CacheStatus(this);
        }
    }
}

// Replaces the maker's common library (com.pf.common.cache.store.FetchPolicy): whether a request goes to the network or may use the cache.
package com.pf.common.cache.store;

public final class FetchPolicy {

    /** True: ask the network; false: the cached value may be used. */
    public final boolean fetchNetwork;

    private FetchPolicy(Builder builder) {
        fetchNetwork = builder.fetchNetwork;
    }

    public static final class Builder {
        private boolean fetchNetwork = true;

        public Builder fetchNetwork(boolean fetchNetwork) {
            this.fetchNetwork = fetchNetwork;
            return this;
        }

        public FetchPolicy build() {
            return new FetchPolicy(this);
        }
    }
}

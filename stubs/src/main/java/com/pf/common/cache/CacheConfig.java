// Replaces the maker's common library (com.pf.common.cache.CacheConfig): one cached value in preferences, with expiry and a last-modified check.
package com.pf.common.cache;

import com.pf.common.utility.SharedPrefsWrapper;

import java.util.concurrent.TimeUnit;

public class CacheConfig {

    private static final long DEFAULT_EXPIRY_MILLIS = TimeUnit.DAYS.toMillis(1);
    private static final String TIME_SUFFIX = "_cache_time";

    private final SharedPrefsWrapper prefs;
    private final String key;
    private final long expiryMillis;
    private final LastModifiedCacheConfig lastModified;

    CacheConfig(CacheConfigBuilder builder) {
        prefs = builder.prefs;
        key = builder.key;
        expiryMillis = builder.expiryMillis;
        lastModified = builder.factory != null ? builder.factory.create(builder.prefs, builder.key) : null;
    }

    public SharedPrefsWrapper getPrefs() {
        return prefs;
    }

    public String getKey() {
        return key;
    }

    public boolean hasValue() {
        return prefs.contains(key);
    }

    /** True when nothing is stored, the value is older than the expiry, or the last-modified check says it is outdated. */
    public boolean isExpired() {
        if (!hasValue()) {
            return true;
        }
        if (expiryMillis > 0 && System.currentTimeMillis() - prefs.getLong(key + TIME_SUFFIX, 0) > expiryMillis) {
            return true;
        }
        return isOutdated();
    }

    /** Like {@link #isExpired()} but ignoring the age of the value. */
    public boolean isOutdated() {
        return !hasValue() || (lastModified != null && lastModified.isOutdated());
    }

    public String getValue() {
        return prefs.getString(key, null);
    }

    public void setValue(String value) {
        prefs.edit().putString(key, value).putLong(key + TIME_SUFFIX, System.currentTimeMillis()).apply();
        if (lastModified != null) {
            lastModified.markUpdated();
        }
    }

    /** Forgets this value. */
    public void clear() {
        prefs.removeKeys(key, key + TIME_SUFFIX);
    }

    /** Forgets every value of the preferences store. */
    public void evictAll() {
        prefs.clear();
    }

    /** Like {@link #evictAll()}, written to disk before it returns. */
    public void evictAllNow() {
        prefs.clearNow();
    }

    public static class CacheConfigBuilder {
        private final SharedPrefsWrapper prefs;
        private final String key;
        private long expiryMillis;
        private LastModifiedConfigFactory factory;

        public CacheConfigBuilder(SharedPrefsWrapper prefs, String key) {
            this.prefs = prefs;
            this.key = key;
        }

        public CacheConfigBuilder setExpiration(long duration, TimeUnit unit) {
            expiryMillis = unit.toMillis(duration);
            return this;
        }

        /** Values expire after one day. */
        public CacheConfigBuilder useDefaultExpiry() {
            expiryMillis = DEFAULT_EXPIRY_MILLIS;
            return this;
        }

        public CacheConfigBuilder setLastModifiedConfigFactory(LastModifiedConfigFactory factory) {
            this.factory = factory;
            return this;
        }

        public CacheConfig build() {
            return new CacheConfig(this);
        }
    }

    /** Decides whether the stored value is outdated by something other than its age. */
    public abstract static class LastModifiedCacheConfig {
        protected final SharedPrefsWrapper prefs;
        protected final String key;

        protected LastModifiedCacheConfig(SharedPrefsWrapper prefs, String key) {
            this.prefs = prefs;
            this.key = key;
        }

        protected abstract boolean isOutdated();

        /** Called after a new value was stored. */
        protected abstract void markUpdated();
    }

    public interface LastModifiedConfigFactory {
        LastModifiedCacheConfig create(SharedPrefsWrapper prefs, String primaryKey);
    }
}

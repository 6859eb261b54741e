// Replaces the BeautyCircle model cache entry: a JSON payload stored under an id with its time.
package com.perfectcorp.model;

import java.util.Date;

public class Cache {
    public String id;
    public String type;
    public Date lastModified;
    public String data;

    /** Something that can be stored as a Cache entry. */
    public interface Cacheable {
        Cache toCache();

        /** The id the entry is cached under; null when the cache picks one. */
        default String getCacheId() {
            return null;
        }
    }
}

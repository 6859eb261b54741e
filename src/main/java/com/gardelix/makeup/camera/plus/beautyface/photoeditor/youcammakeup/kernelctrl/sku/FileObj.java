/*
 * Keeps a sorted, duplicate-free, unmodifiable set of SKU ids and tests later id collections
 * against it by set equality, so order and repeats never matter; serialize and parse turn the set
 * into and back from one comma-joined string.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

/**
 * The set of SKU ids of the last full metadata fetch, so a later fetch of the same ids can be
 * told apart from a different one.
 */
public final class FileObj {

    private final Set<String> ids;

    public FileObj(Collection<String> ids) {
        // The TreeSet copy sorts and drops repeats, so ["b","a","a"] is stored as {a,b} and
        // serializes as "a,b"; a null collection gives the empty set.
        this.ids = ids == null ? Collections.<String>emptySet() : Collections.unmodifiableSet(new TreeSet<>(ids));
    }

    public Set<String> getIds() {
        return ids;
    }

    public boolean matches(Collection<String> other) {
        return other != null && ids.equals(new TreeSet<>(other));
    }

    public String serialize() {
        return TextUtils.join(",", ids);
    }

    public static FileObj parse(String value) {
        if (TextUtils.isEmpty(value)) {
            return new FileObj(Collections.<String>emptySet());
        }
        return new FileObj(Arrays.asList(value.split(",")));
    }
}

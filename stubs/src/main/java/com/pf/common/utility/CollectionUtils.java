// Replaces the maker's common library (com.pf.common.utility.CollectionUtils).
package com.pf.common.utility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public final class CollectionUtils {

    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static <T> boolean isEmpty(T[] array) {
        return array == null || array.length == 0;
    }

    @SafeVarargs
    public static <T> List<T> concat(Collection<? extends T>... collections) {
        List<T> result = new ArrayList<>();
        for (Collection<? extends T> c : collections) {
            if (c != null) {
                result.addAll(c);
            }
        }
        return result;
    }
}

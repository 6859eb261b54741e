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

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static <T> boolean isEmpty(T[] array) {
        return array == null || array.length == 0;
    }

    /** A new list holding the elements of all parts in order (null parts are skipped). */
    @SafeVarargs
    public static <T> List<T> concat(Iterable<? extends T>... parts) {
        List<T> result = new ArrayList<>();
        for (Iterable<? extends T> part : parts) {
            if (part != null) {
                for (T item : part) {
                    result.add(item);
                }
            }
        }
        return result;
    }
}

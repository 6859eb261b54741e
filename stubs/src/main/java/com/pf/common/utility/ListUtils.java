// Replaces the maker's common library (com.pf.common.utility.ListUtils).
package com.pf.common.utility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class ListUtils {

    private ListUtils() {
    }

    /** A new list: the elements of the collection followed by the item. */
    public static <T> List<T> append(Collection<? extends T> list, T item) {
        List<T> result = list != null ? new ArrayList<T>(list) : new ArrayList<T>();
        result.add(item);
        return result;
    }
}

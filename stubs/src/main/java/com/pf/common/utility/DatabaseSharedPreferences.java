// Replaces the maker's common library (com.pf.common.utility.DatabaseSharedPreferences): named preference stores for caches.
package com.pf.common.utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.pf.common.AppContext;

public final class DatabaseSharedPreferences {

    private DatabaseSharedPreferences() {
    }

    /** The store of that name (kept in the app's preferences files). */
    public static SharedPreferences create(String name) {
        return AppContext.getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}

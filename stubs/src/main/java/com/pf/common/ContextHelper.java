// Replaces the maker's common library (com.pf.common.ContextHelper).
package com.pf.common;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

public final class ContextHelper {

    private ContextHelper() {
    }

    /** The activity a (possibly wrapped) context belongs to, or null. */
    public static Activity unwrap(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}

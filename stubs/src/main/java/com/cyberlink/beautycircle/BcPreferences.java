// Replaces the BeautyCircle preferences: its SharedPreferences file.
package com.cyberlink.beautycircle;

import android.content.Context;
import android.content.SharedPreferences;
import com.pf.common.AppContext;

public final class BcPreferences {
    private BcPreferences() {
    }

    public static SharedPreferences get() {
        return AppContext.getContext().getSharedPreferences("BeautyCircle", Context.MODE_PRIVATE);
    }
}

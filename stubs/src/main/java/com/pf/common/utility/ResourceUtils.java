// Replaces the maker's common library (com.pf.common.utility.ResourceUtils): resources of the application context.
package com.pf.common.utility;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

import com.pf.common.AppContext;

public final class ResourceUtils {

    private ResourceUtils() {
    }

    private static Resources resources() {
        return AppContext.getContext().getResources();
    }

    public static String getString(int resId, Object... formatArgs) {
        return formatArgs.length == 0 ? resources().getString(resId) : resources().getString(resId, formatArgs);
    }

    public static int getDimensionPixelSize(int resId) {
        return resources().getDimensionPixelSize(resId);
    }

    /** The sum of the given dimensions, in pixels. */
    public static float getDimension(int... resIds) {
        float sum = 0;
        for (int id : resIds) {
            sum += resources().getDimension(id);
        }
        return sum;
    }

    public static int getColor(int resId) {
        return ContextCompat.getColor(AppContext.getContext(), resId);
    }

    public static Drawable getDrawable(int resId) {
        return ContextCompat.getDrawable(AppContext.getContext(), resId);
    }

    /** The drawable named so in the app's resources (R.drawable.name); null when there is none. */
    public static Drawable getDrawable(String name) {
        int id = resources().getIdentifier(name, "drawable", AppContext.getContext().getPackageName());
        return id != 0 ? getDrawable(id) : null;
    }

    public static int getScreenWidth() {
        return resources().getDisplayMetrics().widthPixels;
    }

    public static int dpToPx(float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources().getDisplayMetrics()));
    }
}

/*
 * Hides the status and navigation bars of a window with both the FLAG_FULLSCREEN window flag and
 * sticky immersive system UI flags, so bars swiped into view hide again; a null window is ignored.
 */
package w.utility;

import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/** Makes a window (of a dialog over a full-screen page) full screen too, so the bars don't come back. */
public final class FullscreenUtils {

    private FullscreenUtils() {
    }

    public static void apply(Window window) {
        if (window == null) {
            return;
        }
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }
}

/*
 * Keeps the given window's screen awake, then hands it to FullscreenUtils to hide the bars; a null
 * window skips both steps.
 */
package w.utility;

import android.view.Window;
import android.view.WindowManager;

/** Window setup of the video call page: the screen stays on and the page is full screen. */
public final class WindowHelper {

    private WindowHelper() {
    }

    public static void configure(Window window) {
        if (window == null) {
            return;
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        FullscreenUtils.apply(window);
    }
}

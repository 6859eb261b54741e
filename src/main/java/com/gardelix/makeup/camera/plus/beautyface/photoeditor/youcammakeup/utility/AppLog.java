/*
 * Forwards a tag and message to both the common debug log and a log writer, but only while the
 * static enabled flag is on.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility;

import com.cyberlink.beautycircle.utility.doserver.Logger;
import com.cyberlink.beautycircle.utility.doserver.LogWriter;
import com.pf.common.AppContext;
import com.pf.common.utility.Log;

public class AppLog {
    /**
     * Built once when the class initializes, from the application context, so that context must
     * exist before AppLog is first used.
     */
    private static LogWriter logger = createLogger();
    private static boolean enabled = false;

    public static void log(String tag, String message) {
        if (enabled) {
            Log.debug(tag, message);
            logger.debug(tag, message);
        }

    }

    private static LogWriter createLogger() {
        return Logger.create(AppContext.getContext(), 3);
    }
}

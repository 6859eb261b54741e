/*
 * Static logging facade for consultation mode that writes through one shared LogWriter. At class
 * load it picks a real writer if the quick-launch logging setting is on, else the no-op writer.
 * refreshLogger can later switch from the no-op writer to a real one but never back.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation;

import com.cyberlink.beautycircle.utility.doserver.LogWriter;
import com.cyberlink.beautycircle.utility.doserver.Logger;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.pf.common.AppContext;
import com.pf.common.utility.Log;

public final class ConsultationLogger {

    /**
     * Read by every log method, and replaced only by refreshLogger.
     */
    private static LogWriter logger = createLogger();

    private static LogWriter createLogger() {
        return QuickLaunchPreferenceHelper.QuickLaunchSettings2.isLoggingEnabled() ? Logger.create(AppContext.getContext(), 2) : Logger.NO_OP;
    }

    /**
     * Ignores the logging setting and only swaps out the no-op writer, so repeated calls keep the
     * first real writer.
     */
    public static void refreshLogger() {
        if (logger == Logger.NO_OP) {
            logger = Logger.create(AppContext.getContext(), 2);
        }
    }

    public static void logInfo(String tag, String message) {
        logger.info(tag, message);
    }

    /**
     * Writes at info level with the stack trace appended.
     */
    public static void logInfo(String tag, String message, Throwable t) {
        logger.info(tag, message + "\n" + Log.getStackTraceString(t));
    }

    /**
     * Same message-plus-stack-trace format as the three-argument logInfo, but written at error
     * level.
     */
    public static void logError(String tag, String message, Throwable t) {
        logger.error(tag, message + "\n" + Log.getStackTraceString(t));
    }
}

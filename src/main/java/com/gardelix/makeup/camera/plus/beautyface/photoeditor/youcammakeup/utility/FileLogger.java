/*
 * Sends app log output to a timestamped text file on external storage, but only when the build's
 * EN_ENABLE_LOG_TO_FILE string resource reads "true". init makes one shared instance, and start
 * registers that file with Log as an extra output.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility;

import android.content.Context;
import android.os.Environment;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.pf.common.utility.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class FileLogger {
    private static FileLogger instance = null;
    private boolean started;
    private final File logFile;

    public FileLogger() {
        this.logFile = createLogFile(new Date());
    }

    public static void init(final Context context) {
        // Further init calls do nothing once the instance exists, so only one log file is opened
        // per process.
        if (instance == null && isLogToFileEnabled(context)) {
            instance = new FileLogger();
            instance.start();
        }
    }

    private static boolean isLogToFileEnabled(final Context context) {
        try {
            // Anything other than a case-insensitive "true", or a missing resource, turns file
            // logging off.
            return Boolean.parseBoolean(context.getString(R.string.EN_ENABLE_LOG_TO_FILE));
        } catch (Throwable ignore) {
            return false;
        }
    }

    private void start() {
        try {
            Log.addOutput(Log.FileOutput.create(logFile));
            started = true;
        } catch (Throwable ignore) {
        }
    }

    private static File createLogFile(final Date date) {
        // The file name uses the creation time down to milliseconds in a fixed US locale, so
        // separate runs get different files.
        return new File(Environment.getExternalStorageDirectory(),
                "YMK_LOG_" + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US).format(date) + ".txt");
    }
}

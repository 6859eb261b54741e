// Replaces the BeautyCircle consultation-server logger: writes to logcat and a log file in the app's files folder.
package com.cyberlink.beautycircle.utility.doserver;

import android.content.Context;
import android.util.Log;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class Logger implements LogWriter {
    /** Writes nothing. */
    public static final LogWriter NO_OP = new LogWriter() {
        @Override
        public void debug(String tag, String message) {
        }

        @Override
        public void info(String tag, String message) {
        }

        @Override
        public void error(String tag, String message) {
        }
    };

    private final File file;
    private final int minLevel;

    private Logger(File file, int minLevel) {
        this.file = file;
        this.minLevel = minLevel;
    }

    /** A logger keeping messages at or above the given android.util.Log level. */
    public static Logger create(Context context, int minLevel) {
        File dir = new File(context.getFilesDir(), "logs");
        dir.mkdirs();
        return new Logger(new File(dir, "server.log"), minLevel);
    }

    public File getFile() {
        return file;
    }

    @Override
    public void debug(String tag, String message) {
        write(Log.DEBUG, tag, message);
    }

    @Override
    public void info(String tag, String message) {
        write(Log.INFO, tag, message);
    }

    @Override
    public void error(String tag, String message) {
        write(Log.ERROR, tag, message);
    }

    private synchronized void write(int level, String tag, String message) {
        if (level < minLevel) {
            return;
        }
        Log.println(level, tag, String.valueOf(message));
        try (PrintWriter out = new PrintWriter(new FileWriter(file, true))) {
            out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                    + " " + "VDIWEA".charAt(Math.max(0, Math.min(5, level - 2))) + "/" + tag + ": " + message);
        } catch (IOException e) {
            Log.w("Logger", "Can't write " + file, e);
        }
    }
}

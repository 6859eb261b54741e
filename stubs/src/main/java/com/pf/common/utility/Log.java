// Replaces the maker's common library (com.pf.common.utility.Log): tagged logging through android.util.Log and extra outputs.
package com.pf.common.utility;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Log {

    public interface Output {
        void write(int priority, String tag, String message);
    }

    private static final List<Output> OUTPUTS = new CopyOnWriteArrayList<>();

    private Log() {
    }

    public static void addOutput(Output output) {
        OUTPUTS.add(output);
    }

    public static void verbose(Object... args) {
        print(android.util.Log.VERBOSE, args);
    }

    public static void debug(Object... args) {
        print(android.util.Log.DEBUG, args);
    }

    public static void info(Object... args) {
        print(android.util.Log.INFO, args);
    }

    public static void warn(Object... args) {
        print(android.util.Log.WARN, args);
    }

    public static void error(Object... args) {
        print(android.util.Log.ERROR, args);
    }

    /** Debug message with the stack of the call (or of the throwable given). */
    public static void trace(String tag, String message) {
        print(android.util.Log.DEBUG, tag, message, new Throwable("trace"));
    }

    public static void trace(String tag, String message, Throwable t) {
        print(android.util.Log.DEBUG, tag, message, t);
    }

    /** An unexpected state worth reporting: logged at error level with its stack. */
    public static void report(Object... args) {
        Object[] withStack = args;
        if (args.length == 0 || !(args[args.length - 1] instanceof Throwable)) {
            withStack = new Object[args.length + 1];
            System.arraycopy(args, 0, withStack, 0, args.length);
            withStack[args.length] = new Throwable("report");
        }
        print(android.util.Log.ERROR, withStack);
    }

    public static String getStackTraceString(Throwable t) {
        return android.util.Log.getStackTraceString(t);
    }

    private static void print(int priority, Object... args) {
        String tag = "Log";
        int from = 0;
        int to = args.length;
        if (args.length > 1 && args[0] instanceof String) {
            tag = (String) args[0];
            from = 1;
        }
        Throwable t = null;
        if (to > from && args[to - 1] instanceof Throwable) {
            t = (Throwable) args[to - 1];
            to--;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < to; i++) {
            if (i > from) {
                sb.append(' ');
            }
            sb.append(args[i]);
        }
        if (t != null) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(android.util.Log.getStackTraceString(t));
        }
        String message = sb.toString();
        android.util.Log.println(priority, tag, message);
        for (Output output : OUTPUTS) {
            output.write(priority, tag, message);
        }
    }

    public static final class FileOutput implements Output {
        private static final String LEVELS = "??VDIWEA";
        private final PrintWriter writer;
        private final SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);

        private FileOutput(File file) throws IOException {
            writer = new PrintWriter(new FileWriter(file, true), true);
        }

        public static FileOutput create(File file) throws IOException {
            return new FileOutput(file);
        }

        @Override
        public synchronized void write(int priority, String tag, String message) {
            char level = priority >= 0 && priority < LEVELS.length() ? LEVELS.charAt(priority) : '?';
            writer.println(format.format(new Date()) + " " + level + "/" + tag + ": " + message);
        }
    }
}

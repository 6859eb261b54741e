// Replaces the maker's common library (com.pf.common.io.IO): stream and path helpers.
package com.pf.common.io;

import com.pf.common.utility.FileUtils2;

import java.io.File;
import java.io.IOException;

public final class IO {

    private IO() {
    }

    /** Closes each one, ignoring nulls and failures. */
    public static void closeQuietly(AutoCloseable... closeables) {
        for (AutoCloseable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (Exception ignored) {
                    // closing is best effort
                }
            }
        }
    }

    public static void copy(File src, File dst) throws IOException {
        FileUtils2.copy(src, dst);
    }

    public static long copy(java.io.InputStream in, java.io.OutputStream out) throws IOException {
        return FileUtils2.copy(in, out);
    }

    /** The path with a trailing separator. */
    public static String appendSeparator(String path) {
        return path.endsWith(File.separator) ? path : path + File.separator;
    }
}

/*
 * Maps a failure to a message resource by walking its cause chain and stopping at the first
 * I/O-related exception.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * The message shown for a failure: network trouble or a general error.
 */
public final class ErrorMessageUtils {

    private ErrorMessageUtils() {
    }

    /** The string resource describing the failure, looking through its causes. */
    public static int getErrorMessageResId(Throwable error) {
        for (Throwable t = error; t != null; t = t.getCause()) {
            // These two are IOException subclasses, so they must be tested before the IOException
            // branch. Example: a RuntimeException wrapping a SocketTimeoutException gives
            // network_not_available.
            if (t instanceof UnknownHostException || t instanceof SocketTimeoutException) {
                return R.string.network_not_available;
            }
            if (t instanceof IOException) {
                return R.string.network_server_not_available;
            }
        }
        // Also the result for a null error, since the loop then never runs.
        return R.string.more_error;
    }
}

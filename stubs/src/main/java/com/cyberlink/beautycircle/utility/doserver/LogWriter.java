// Replaces the BeautyCircle consultation-server log writer interface.
package com.cyberlink.beautycircle.utility.doserver;

public interface LogWriter {
    void debug(String tag, String message);

    void info(String tag, String message);

    void error(String tag, String message);
}

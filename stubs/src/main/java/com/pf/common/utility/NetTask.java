// Replaces the maker's common library (com.pf.common.utility.NetTask): recent network requests, and answer codes.
package com.pf.common.utility;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class NetTask {

    private static final int MAX_HISTORY = 100;

    /** Codes of answers that can't be used. */
    public enum ResponseCode {
        INVALID_DATA(-2147483646),
        NETWORK_ERROR(-2147483645);

        private final int code;

        ResponseCode(int code) {
            this.code = code;
        }

        public int code() {
            return code;
        }
    }

    private static final Map<Long, NetTaskRecord> HISTORY = Collections.synchronizedMap(new LinkedHashMap<Long, NetTaskRecord>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, NetTaskRecord> eldest) {
            return size() > MAX_HISTORY;
        }
    });
    private static long next;

    private NetTask() {
    }

    public static void record(String url, String result) {
        synchronized (HISTORY) {
            HISTORY.put(next++, new NetTaskRecord(url, System.currentTimeMillis(), result));
        }
    }

    /** The last requests, oldest first. */
    public static Map<Long, NetTaskRecord> getHistory() {
        synchronized (HISTORY) {
            return new LinkedHashMap<>(HISTORY);
        }
    }
}

// Replaces the BeautyCircle network log: the requests this client made, kept for the debug page.
package com.cyberlink.beautycircle.utility;

import com.pf.common.utility.NetTaskRecord;
import java.util.ArrayList;

public final class BcNetworkHistory {
    private static final ArrayList<NetTaskRecord> HISTORY = new ArrayList<>();

    private BcNetworkHistory() {
    }

    public static synchronized void add(NetTaskRecord record) {
        HISTORY.add(record);
    }

    public static synchronized ArrayList<NetTaskRecord> getHistory() {
        return new ArrayList<>(HISTORY);
    }
}

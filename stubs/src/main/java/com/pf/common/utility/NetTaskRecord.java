// Replaces the maker's common library (com.pf.common.utility.NetTaskRecord): one request in the network history.
package com.pf.common.utility;

public final class NetTaskRecord {

    public final String url;
    public final long time;
    public final String result;

    public NetTaskRecord(String url, long time, String result) {
        this.url = url;
        this.time = time;
        this.result = result;
    }

    @Override
    public String toString() {
        return url + " -> " + result;
    }
}

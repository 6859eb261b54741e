// Stand-in for the in-house ad library's loaded-ad record; the stand-in never delivers one, so none is valid.
package com.pfAD;

public class AdInfo {
    private final long loadedAt;
    private final long validForMillis;

    public AdInfo(long loadedAt, long validForMillis) {
        this.loadedAt = loadedAt;
        this.validForMillis = validForMillis;
    }

    /** Whether the ad is still fresh enough to show. */
    public boolean isValid() {
        return System.currentTimeMillis() - loadedAt < validForMillis;
    }
}

// Replaces the live-stream player settings: buffering and looping.
package ycl.livecore;

public final class PlayerConfig {
    public final int minBufferMs;
    public final int maxBufferMs;
    public final boolean loop;

    public PlayerConfig(int minBufferMs, int maxBufferMs, boolean loop) {
        this.minBufferMs = minBufferMs;
        this.maxBufferMs = maxBufferMs;
        this.loop = loop;
    }

    public static PlayerConfig getDefault() {
        return new PlayerConfig(2500, 15000, false);
    }
}

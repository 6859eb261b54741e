/*
 * Builds launcher promotion tile events and keeps per-tile bookkeeping in two static maps keyed by
 * tile name. Before reporting a show, callers can check isVisible and getLastShownOrder, then
 * record the new state with setVisible and setLastShownOrder. All four methods synchronize on the
 * class, so reads and writes from different threads see one another. The builder holds an
 * operation and an optional banner item, which the public constructor turns into parameters.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.banner.BannerPrototype;

import java.util.HashMap;
import java.util.Map;

/**
 * The promotion tiles of the launcher: shown or clicked. Which tiles are visible and the last
 * banner order shown per tile are kept so a show is reported once.
 */
public class YMKLauncherPromoteTileEvent extends AnalyticsEvent {

    public enum Operation {
        SHOW("show"),
        CLICK("click");

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    /**
     * Tile name to whether the tile is on screen. Entries are never removed.
     */
    private static final Map<String, Boolean> visible = new HashMap<>();
    /**
     * Tile name to the banner order last reported shown for that tile.
     */
    private static final Map<String, Integer> lastShownOrder = new HashMap<>();

    public YMKLauncherPromoteTileEvent(Builder builder) {
        super("YMK_Launcher_PromoteTile", "1");
        Map<String, String> map = createParams("1", builder.operation.name);
        if (builder.banner != null) {
            // A null caption or source becomes an empty string, so item_id and source are always
            // present when a banner is set. Without a banner, none of the three keys are written.
            map.put("item_id", builder.banner.caption != null ? builder.banner.caption : "");
            map.put("source", builder.banner.source != null ? builder.banner.source : "");
            // The banner's index is sent as its decimal text.
            map.put("index", String.valueOf(builder.banner.index));
        }
        setParams(map);
    }

    public static synchronized boolean isVisible(String tileName) {
        // A tile never set and a tile set false both read as not visible.
        return Boolean.TRUE.equals(visible.get(tileName));
    }

    public static synchronized void setVisible(String tileName, boolean value) {
        visible.put(tileName, value);
    }

    /** -1 when nothing was shown for the tile yet. */
    public static synchronized int getLastShownOrder(String tileName) {
        Integer order = lastShownOrder.get(tileName);
        return order != null ? order : -1;
    }

    public static synchronized void setLastShownOrder(String tileName, int order) {
        lastShownOrder.put(tileName, order);
    }

    public static final class Builder {
        private final Operation operation;
        private BannerPrototype.BannerItem banner;

        public Builder(Operation operation) {
            this.operation = operation;
        }

        public Builder setBanner(BannerPrototype.BannerItem banner) {
            this.banner = banner;
            return this;
        }
    }
}

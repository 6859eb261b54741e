/*
 * Sends launcher page events that combine per-event choices from the builder with visit-wide
 * static state. Callers update that state through setHasNewBadge, setScrolled and
 * trackVisiblePosition, and each event snapshots it at construction, so the order of updates and
 * sends decides what is reported. reset clears the state, including the public tilesShown and
 * isFromResume flags. It has to run at the start of a visit, or values carry over from the
 * previous one.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import android.content.res.Resources;
import android.view.View;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Launcher page events: the page shown or left, and tiles clicked. The state of the current
 * launcher visit (new badge, scrolling, the deepest feed position seen) is kept and added to
 * every event until reset.
 */
public class YMKLauncherEvent extends AnalyticsEvent {

    public enum TileType {
        NONE(""),
        LAUNCHER("launcher"),
        CAM("cam"),
        LOOKS("looks"),
        SETTING("setting"),
        SKINCARE("skincare"),
        BRAND_WALL("brand_wall"),
        BEAUTY_ADVISER("beauty_adviser"),
        ONE_TO_ONE("1to1"),
        BACK("back");

        private final String name;

        TileType(String name) {
            this.name = name;
        }
    }

    public enum Operation {
        NONE(""),
        SHOW("show"),
        CLICK("click");

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    /** Whether the tiles were reported shown in this visit. */
    public static boolean tilesShown;
    /** Whether the launcher was shown again on resume rather than created. */
    public static boolean isFromResume;

    /**
     * Visit state copied into every event and cleared by reset.
     */
    private static boolean hasNewBadge;
    private static boolean scrolled;
    private static int maxVisiblePosition;

    private YMKLauncherEvent(Builder builder) {
        super("YMK_Launcher", "1");
        Map<String, String> map = createParams();
        // NONE, for either operation or tile, omits the key instead of sending an empty string.
        if (builder.operation != Operation.NONE) {
            map.put("operation", builder.operation.name);
        }
        if (builder.tile != TileType.NONE) {
            map.put("tile", builder.tile.name);
        }
        // These four keys are always present. With nothing tracked since reset, they read false,
        // false, 0 and false.
        map.put("new_badge", booleanToString(hasNewBadge));
        map.put("scroll", booleanToString(scrolled));
        map.put("max_position", String.valueOf(maxVisiblePosition));
        map.put("from_resume", booleanToString(isFromResume));
        // first_show and leave are written only when true, so a missing key means false.
        if (builder.firstShow) {
            map.put("first_show", booleanToString(true));
        }
        if (builder.leave) {
            map.put("leave", booleanToString(true));
        }
        if (!builder.visibleTiles.isEmpty()) {
            // Tile names are joined with commas, so three visible views named a, b and c give
            // "a,b,c". An empty list omits the key.
            map.put("visible_tiles", android.text.TextUtils.join(",", builder.visibleTiles));
        }
        setParams(map);
    }

    public static void setHasNewBadge(boolean value) {
        hasNewBadge = value;
    }

    public static void setScrolled(boolean value) {
        scrolled = value;
    }

    /** Keeps the deepest 1-based feed position seen in this visit. */
    public static void trackVisiblePosition(int position) {
        // The value only grows: positions 3, 7 and 5 leave 7. After reset, a negative position
        // cannot lower it below 0.
        maxVisiblePosition = Math.max(maxVisiblePosition, position);
    }

    /** Starts a new launcher visit. */
    public static void reset() {
        hasNewBadge = false;
        scrolled = false;
        maxVisiblePosition = 0;
        tilesShown = false;
        isFromResume = false;
    }

    public static final class Builder {
        private final TileType tile;
        private final Operation operation;
        private final List<String> visibleTiles = new ArrayList<>();
        private boolean firstShow;
        private boolean leave;

        public Builder(TileType tile, Operation operation) {
            this.tile = tile;
            this.operation = operation;
        }

        /** Names the visible tiles by their view id names. */
        public Builder setVisibleTiles(Collection<? extends View> views) {
            // Clearing first makes each call replace the list rather than add to it. A null
            // collection yields an empty list, so the key is left out.
            visibleTiles.clear();
            for (View view : views != null ? views : Collections.<View>emptyList()) {
                visibleTiles.add(idName(view));
            }
            return this;
        }

        public Builder setFirstShow() {
            firstShow = true;
            return this;
        }

        /** The launcher is being left. */
        public Builder markLeave() {
            leave = true;
            return this;
        }

        public void send() {
            new YMKLauncherEvent(this).send();
        }

        private static String idName(View view) {
            // A view without an id falls back to its class's simple name, so several such views
            // can share one entry.
            if (view.getId() == View.NO_ID) {
                return view.getClass().getSimpleName();
            }
            try {
                // Uses the id's resource entry name, the part after the type in the id's resource
                // name.
                return view.getResources().getResourceEntryName(view.getId());
            } catch (Resources.NotFoundException e) {
                // An id with no resource entry is sent as its decimal number.
                return String.valueOf(view.getId());
            }
        }
    }
}

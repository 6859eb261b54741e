/*
 * Reports which launcher tile the user clicked: the constructor takes a LauncherTileName, starts
 * from the base class's createParams map, puts the tile's wire name under "tile" and passes the
 * map to setParams.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import java.util.Map;

/**
 * A launcher tile was clicked.
 */
public class YMKLauncherTileClicksEvent extends AnalyticsEvent {

    public enum LauncherTileName {
        LiveMakeup("live_makeup"),
        Templates("templates"),
        Setting("setting");

        private final String name;

        LauncherTileName(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public YMKLauncherTileClicksEvent(LauncherTileName launcherTileName) {
        super("YMK_Launcher_Tile_Clicks", "1");
        Map<String, String> map = createParams();
        map.put("tile", launcherTileName.getName());
        setParams(map);
    }
}

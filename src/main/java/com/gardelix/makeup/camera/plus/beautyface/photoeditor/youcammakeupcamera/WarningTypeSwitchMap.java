/*
 * Keeps two process-wide flags for the live preview's media controls in volatile statics, so every
 * caller reads the last value set from any thread. reset puts them back to visible and not
 * animated.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera;

/**
 * Whether the live preview camera shows its media controls, and whether showing or hiding them
 * is animated. The camera's refresh resets it to shown, without animation.
 */
public final class WarningTypeSwitchMap {

    private static volatile boolean visible = true;
    private static volatile boolean animated;

    private WarningTypeSwitchMap() {
    }

    public static void setVisible(boolean visible, boolean animated) {
        WarningTypeSwitchMap.visible = visible;
        WarningTypeSwitchMap.animated = animated;
    }

    public static boolean isVisible() {
        return visible;
    }

    public static boolean isAnimated() {
        return animated;
    }

    public static void reset() {
        setVisible(true, false);
    }
}

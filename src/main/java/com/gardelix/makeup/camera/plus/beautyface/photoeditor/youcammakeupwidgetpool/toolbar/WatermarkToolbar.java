package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.toolbar;

/**
 * Watermark state of the editor: whether the brand watermark shows and whether the watermark tool
 * is enabled (taps on the watermark are handled only while it is).
 */
public final class WatermarkToolbar {

    private WatermarkToolbar() {
    }

    /** Whether the brand (SKU series) watermark is shown. */
    public static final class State {
        private static volatile boolean visible;

        private State() {
        }

        public static void setVisible(boolean visible) {
            State.visible = visible;
        }

        public static boolean isVisible() {
            return visible;
        }
    }

    /** Whether the watermark tool is enabled for the current look. */
    public static final class WatermarkToolbarState {
        private static volatile boolean enabled;

        private WatermarkToolbarState() {
        }

        public static void setEnabled(boolean enabled) {
            WatermarkToolbarState.enabled = enabled;
        }

        public static boolean isEnabled() {
            return enabled;
        }

        public static boolean isDisabled() {
            return !enabled;
        }
    }
}

/*
 * Shifts a value by 100 each way: toSliderValue(0) is 100 and fromSliderValue(150) is 50. Neither
 * method clamps, so values outside the ranges pass through shifted.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility;

/**
 * Converts between a slider's progress (0 to 200) and the value it stands for (-100 to 100),
 * for sliders whose middle is the neutral value.
 */
public final class IntConverter {

    private static final int OFFSET = 100;

    private IntConverter() {
    }

    public static int toSliderValue(int value) {
        return value + OFFSET;
    }

    public static int fromSliderValue(int progress) {
        return progress - OFFSET;
    }
}

/*
 * Turns GestureDetector flings into one of four directions. SimpleGestureListener compares the
 * start and end points and calls the one-argument onFling, which a subclass implements.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Told when the user flings across the camera preview (the panels switch colour or pattern).
 */
public interface FlingGestureListener {

    /** The way the finger moved. */
    enum Direction {
        LEFT, RIGHT, UP, DOWN
    }

    void onFling(Direction direction);

    /** A gesture listener that reports flings as a Direction: the axis with the longer move wins. */
    abstract class SimpleGestureListener extends GestureDetector.SimpleOnGestureListener implements FlingGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // GestureDetector only goes on to report a fling when onDown returns true.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
            // Null events, or a fling with no movement, are not consumed.
            if (start == null || end == null) {
                return false;
            }
            float dx = end.getX() - start.getX();
            float dy = end.getY() - start.getY();
            if (dx == 0 && dy == 0) {
                return false;
            }
            // Equal moves count as horizontal. A dx of -120 with a dy of 80 gives LEFT, and a dx
            // of 30 with a dy of -90 gives UP.
            if (Math.abs(dx) >= Math.abs(dy)) {
                onFling(dx < 0 ? Direction.LEFT : Direction.RIGHT);
            } else {
                onFling(dy < 0 ? Direction.UP : Direction.DOWN);
            }
            return true;
        }
    }
}

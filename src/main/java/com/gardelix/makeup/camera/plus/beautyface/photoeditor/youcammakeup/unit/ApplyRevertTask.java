/*
 * Pairs an action with its undo, run through apply and revert.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit;

public interface ApplyRevertTask {
    void apply();

    void revert();
}

package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ad;

/**
 * Listener a screen registers for its ad placements.
 */
public interface AdListener extends AdListenerAdapter {
}

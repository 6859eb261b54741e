/*
 * Warms up the engine by calling ModelFile.getVenusEngine once and discarding the result; any
 * setup work and any blocking happen inside that call.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.core;

/**
 * Sets up the engine and its model files ahead of first use (extracting models from assets), so
 * the first editing or camera session does not wait for it. Blocks; call off the main thread.
 */
public final class VenusModelInitializer {

    private VenusModelInitializer() {
    }

    public static void initialize() {
        ModelFile.getVenusEngine();
    }
}

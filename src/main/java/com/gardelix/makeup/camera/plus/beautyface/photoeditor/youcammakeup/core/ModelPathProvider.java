/*
 * Lets a caller ask an engine for the file path of a model by its version string.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.core;

/**
 * An engine that keeps some model files itself and tells where a model version lies.
 */
public interface ModelPathProvider {
    String resolveModelPath(String modelVersion);
}

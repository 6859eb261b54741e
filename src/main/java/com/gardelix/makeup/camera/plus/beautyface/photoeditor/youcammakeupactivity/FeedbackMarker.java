/*
 * Empty marker interface; it declares no members to implement.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

public interface FeedbackMarker {
}

package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility;

/**
 * Marks a page whose leaving exclusive (brand) mode is reported as an error.
 */
public interface LogExclusiveLeaveError {
}

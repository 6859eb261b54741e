/*
 * Exposes four named variants of beautifier task information (default, current, pending and
 * saved), each delivered asynchronously as a future of BeautifierTaskInfo.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel;

import com.google.common.util.concurrent.ListenableFuture;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.BeautifierTaskInfo;

public interface TaskInfoSource {

    ListenableFuture<BeautifierTaskInfo> getDefaultTaskInfo();

    ListenableFuture<BeautifierTaskInfo> getCurrentTaskInfo();

    ListenableFuture<BeautifierTaskInfo> getPendingTaskInfo();

    ListenableFuture<BeautifierTaskInfo> getSavedTaskInfo();

}

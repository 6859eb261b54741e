/*
 * Declares a single call that supplies beautifier task information asynchronously, as a future
 * that completes with a BeautifierTaskInfo.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel;

import com.google.common.util.concurrent.ListenableFuture;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.BeautifierTaskInfo;

@Deprecated
public interface BeautifierTaskSource {

    ListenableFuture<BeautifierTaskInfo> getTaskInfoFuture();
}

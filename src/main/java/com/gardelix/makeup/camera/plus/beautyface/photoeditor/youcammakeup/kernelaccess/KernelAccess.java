/*
 * Gathers kernel singletons behind static fields and offers helpers that read the current image
 * state and submit a beautifier task. statusManager is the one mutable reference: it is volatile
 * and refreshStatusManager re-reads StatusManager.getInstance(), while the other managers are
 * fixed when the class loads. waitForTask registers a listener before submitting, and its future
 * completes when the task manager reports that same task object done. INSTANCE exposes
 * setCurrentState and getSkuManager for callers that work through an instance.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelaccess;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.BeautifierManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.BeautifierTaskInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.Stylist;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.BeautifierEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.ImageStateInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager;
import com.pf.common.utility.Log;

public final class KernelAccess {

    /**
     * Volatile so a reassignment by refreshStatusManager is seen by every thread on its next read.
     */
    public static volatile StatusManager statusManager = StatusManager.getInstance();

    public static final BeautifierManager taskHub = BeautifierManager.getInstance();
    public static final BeautifierEditCenter editCenter = BeautifierEditCenter.getInstance();
    public static final Stylist stylist = Stylist.getInstance();
    public static final SkuManager2 skuManager = SkuManager2.getInstance();

    /** For callers that reach the kernel through an instance. */
    public static final KernelAccess INSTANCE = new KernelAccess();

    /** Makes the edit data the current one of the editor. */
    public void setCurrentState(DataEditCenter state) {
        statusManager.setDataEditor(state);
    }

    public com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuManager getSkuManager() {
        return SkuManager2.getDefaultSkuManager();
    }

    public static void refreshStatusManager() {
        statusManager = StatusManager.getInstance();
    }

    public static ImageStateInfo currentImageState() {
        return statusManager.getImageStateInfo(statusManager.getImageId());
    }

    public static ListenableFuture<BeautifierTaskInfo> waitForTask(
            final ImageStateInfo imageStateInfo,
            final BeautifierTaskInfo task) {
        final SettableFuture<BeautifierTaskInfo> future = SettableFuture.create();
        // The listener is added before submit so a task that finishes at once cannot report done
        // before anyone listens.
        taskHub.addListener(new BeautifierManager.BeautifierListener() {
            @Override
            public void onBeautifierTaskDone(BeautifierTaskInfo taskInfo) {
                // Matched by reference, so a different task object with equal contents is ignored
                // and the listener stays registered; only the matching task removes it and sets
                // the future.
                if (taskInfo != task) {
                    return;
                }
                taskHub.removeListener(this);
                future.set(taskInfo);
            }
        });
        // The source is set before submit so the task runs against this image's edit data rather
        // than whatever the edit center held before.
        editCenter.setSource(imageStateInfo.getApplyEffectConfig().getDataEditCenter());
        editCenter.submit(task);
        return future;
    }

    public static DataEditCenter currentEditResult() {
        // Any Throwable from the lookup chain is logged and swallowed; the caller then gets a new
        // empty DataEditCenter, never null.
        try {
            return currentImageState().getApplyEffectConfig().getDataEditCenter();
        } catch (Throwable e) {
            Log.error("Cake", e);
        }
        return new DataEditCenter();
    }

    public static boolean isActive() {
        // Goes through getOrCreateImageState, so checking readiness may also create an image state
        // for the current image id.
        return statusManager.getOrCreateImageState(statusManager.getImageId()).isReady();
    }
}

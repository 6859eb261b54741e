/*
 * Pairs a cancellable SKU download job with its SKU metadata and a network priority, so the job
 * can be queued by priority. Running the wrapper runs the job, which reads its own volatile cancel
 * flag. Equality follows the metadata GUID, so copies made with withPriority count as the same
 * download and share one job.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku;

import android.text.TextUtils;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.pf.common.checks.Checks;
import com.pf.common.network.NetworkTaskManager;

final class SkuDownloadTask2 extends PrioritizedTask implements Runnable
{
    private final CancellableTask task;
    private final SkuMetadata metadata;

    SkuDownloadTask2(final CancellableTask task, final SkuMetadata metadata, final NetworkTaskManager.TaskPriority priority) {
        super(priority);
        this.task = task;
        this.metadata = metadata;
    }

    @Override
    public void run() {
        this.task.run();
    }

    SkuMetadata getMetadata() {
        return this.metadata;
    }

    @Override
    public boolean equals(final Object o) {
        // Priority is ignored here: two wrappers with the same GUID but different priorities are
        // equal, which matches hashCode.
        return o instanceof SkuDownloadTask2 && TextUtils.equals(this.metadata.getGuid(), ((SkuDownloadTask2)o).metadata.getGuid());
    }

    @Override
    public int hashCode() {
        return Checks.hash(this.metadata.getGuid());
    }

    /**
     * Sets the shared job's cancel flag and swallows any exception thrown by cancel.
     */
    void executeSafely() {
        try {
            this.task.cancel();
        }
        catch (Exception ex) {}
    }

    static SkuDownloadTask2 withPriority(final SkuDownloadTask2 skuDownloadTask2, final NetworkTaskManager.TaskPriority taskPriority) {
        return new SkuDownloadTask2(skuDownloadTask2.task, skuDownloadTask2.metadata, taskPriority);
    }

    abstract static class CancellableTask extends SkuDownloadCallback implements Runnable
    {
        private volatile boolean cancelled;

        @Override
        public boolean isCancelled() {
            return this.cancelled;
        }

        public void cancel() {
            this.cancelled = true;
        }
    }
}

/*
 * Builds the high-priority network task that downloads a look, and updates the matching row of a
 * LookEffectAdapter as that download progresses, completes or has its files deleted.
 * createDownloadTask files the download under the looks category, keys it by the look's GUID,
 * allows overwriting and attaches listeners that report with the camera source. DownloadCallback
 * holds the adapter only weakly, so once the adapter is collected its callbacks stop touching
 * rows. The completion and deletion callbacks clear the look's pending mark before redrawing its
 * row.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.paging;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKDownloadLookEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.makeup.MakeupItemMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.types.CategoryType;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.download.LookDownloadListeners;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadMakeupHelper;
import com.pf.common.network.DownloadKey;
import com.pf.common.network.NetworkTask;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.utility.References;
import com.pf.common.utility.FileUtils2;

import java.io.File;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

class LookDownloadHelper {
    static NetworkTask createDownloadTask(MakeupItemMetadata metadata) {
        // download
        return DownloadMakeupHelper.MakeupDownloadBuilder.forMetadata(metadata)
                .setCategoryId(CategoryType.getCategoryId(CategoryType.LOOKS))
                .setAllowOverwrite(true)
                .setDownloadKey(DownloadKey.GuidKey.of(metadata.getGuid()))
                .toTaskBuilder()
                .setPriority(NetworkTaskManager.TaskPriority.HIGH)
                .setListener(LookDownloadListeners.create(YMKDownloadLookEvent.Source.CAM,
                        metadata.getGuid(),
                        metadata.getEventExtra()))
                .build();
    }

    static class DownloadCallback {
        /**
         * Starts empty and is replaced by a weak reference in the constructor, so a running
         * download does not keep the adapter reachable.
         */
        private Reference<LookEffectAdapter> adapterRef = References.empty();

        DownloadCallback(LookEffectAdapter adapter) {
            if (adapterRef.get() != adapter) {
                adapterRef = new WeakReference<>(adapter);
            }
        }

        private LookEffectAdapter getAdapter() {
            return adapterRef.get();
        }

        public void onProgress(final MakeupItemMetadata metadata, double progress) {
            LookEffectAdapter adapter = getAdapter();
            if (adapter != null) {
                // The progress goes in as a change payload, so the bound row receives it in its
                // payload list instead of a plain rebind.
                adapter.notifyItemChanged(adapter.indexOfLook(metadata.getGuid()), Double.valueOf(progress));
            }
        }

        public void onDownloaded(MakeupItemMetadata metadata) {
            LookEffectAdapter adapter = getAdapter();
            if (adapter != null) {
                // Clears the mark set by trackPending before the redraw, so the redraw sees the
                // look as no longer pending.
                adapter.unmarkPending(metadata.getGuid());
                adapter.notifyItemChanged(adapter.indexOfLook(metadata.getGuid()));
            }
        }

        public void onFileDeleted(MakeupItemMetadata metadata) {
            // The thumbnail is deleted even when the adapter has been collected, because this
            // happens before the adapter lookup.
            FileUtils2.delete(new File(DownloadFolderHelper.getSimpleThumbnailPath(metadata)));
            LookEffectAdapter adapter = getAdapter();
            if (adapter != null) {
                adapter.unmarkPending(metadata.getGuid());
                adapter.notifyItemChanged(adapter.indexOfLook(metadata.getGuid()));
            }
        }
    }
}

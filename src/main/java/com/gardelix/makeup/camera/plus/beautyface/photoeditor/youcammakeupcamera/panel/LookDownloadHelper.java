/*
 * Links a running look download back to the grid. A DownloadTracker built on a LookAdapter tells
 * it, on success or on failure alike, that the look's guid is no longer downloading, and the
 * adapter then redraws that cell.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.makeup.MakeupItemMetadata;

import java.lang.ref.WeakReference;

final class LookDownloadHelper {
    private LookDownloadHelper() {
    }

    /**
     * Ends an adapter's follow-up of one look download and redraws its cell. The adapter is held
     * weakly, so a running download does not keep a closed panel alive.
     */
    static final class DownloadTracker {
        private final WeakReference<LookAdapter> adapterRef;

        DownloadTracker(LookAdapter adapter) {
            adapterRef = new WeakReference<>(adapter);
        }

        void onDownloadCompleted(MakeupItemMetadata metadata) {
            finish(metadata);
        }

        void onDownloadFailed(MakeupItemMetadata metadata) {
            finish(metadata);
        }

        private void finish(MakeupItemMetadata metadata) {
            LookAdapter adapter = adapterRef.get();
            // Nothing happens once the adapter has been collected, or when there is no metadata to
            // take the guid from.
            if (adapter != null && metadata != null) {
                adapter.onDownloadFinished(metadata.getGuid());
            }
        }
    }
}

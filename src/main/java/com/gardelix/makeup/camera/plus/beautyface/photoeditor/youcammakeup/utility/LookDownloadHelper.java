/*
 * Connects look downloads to the looks panel. One static method submits a high-priority download
 * task for a look, and LooksPanelController pushes progress, refreshes and deletions to the
 * panel's adapter. The controller holds the RecyclerView only weakly, and each of its updates does
 * nothing once the view is gone or its adapter is not a LooksImageAdapter.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility;

import android.support.v7.widget.RecyclerView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKDownloadLookEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.makeup.MakeupItemMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.types.CategoryType;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.download.LookDownloadListeners;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadMakeupHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.lookspanel.LooksImageAdapter;
import com.pf.common.network.DownloadKey;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.network.NetworkTask;
import com.pf.common.utility.FileUtils2;
import com.pf.common.utility.References;

import java.io.File;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public class LookDownloadHelper {

    public static class LooksPanelController {
        /**
         * A weak reference, so the controller does not keep the panel's view alive.
         */
        private Reference<RecyclerView> recyclerViewRef = References.empty();

        /**
         * Swaps in a weak reference to view unless the current reference already points at it.
         */
        public LooksPanelController(RecyclerView view) {
            if (recyclerViewRef.get() != view) {
                recyclerViewRef = new WeakReference(view);
            }
        }

        /**
         * Returns null when the view has been collected or carries some other adapter; callers
         * treat null as nothing to update.
         */
        private LooksImageAdapter getLooksAdapter() {
            RecyclerView view = recyclerViewRef.get();
            if (view == null) {
                return null;
            }
            RecyclerView.Adapter adapter = view.getAdapter();
            return adapter instanceof LooksImageAdapter ? (LooksImageAdapter) adapter : null;
        }

        public void updateDownloadProgress(MakeupItemMetadata metadata, double progress) {
            LooksImageAdapter looksAdapter = getLooksAdapter();
            if (looksAdapter != null) {
                looksAdapter.updateProgress(metadata.getGuid(), recyclerViewRef.get(), progress);
            }
        }

        public void refreshLookItem(MakeupItemMetadata metadata) {
            LooksImageAdapter looksAdapter = getLooksAdapter();
            if (looksAdapter != null) {
                looksAdapter.refreshItem(metadata.getGuid());
                looksAdapter.refresh();
            }
        }

        /**
         * The look's download folder is deleted before the adapter refreshes, and it is deleted
         * even when no adapter is reachable.
         */
        public void onLookDeleted(MakeupItemMetadata metadata) {
            FileUtils2.delete(new File(DownloadFolderHelper.getFolderPath(metadata)));
            LooksImageAdapter looksAdapter = getLooksAdapter();
            if (looksAdapter != null) {
                looksAdapter.refreshItem(metadata.getGuid());
                looksAdapter.refresh();
            }
        }
    }

    /**
     * Submits the task at once and returns it, with overwrite on and the download key built from
     * the download URL. Download events are reported with the CAM source and the look's GUID and
     * name.
     */
    public static NetworkTask createLookDownloadTask(MakeupItemMetadata metadata) {
        return DownloadMakeupHelper.MakeupDownloadBuilder.create(metadata).setCategoryId(CategoryType.getCategoryId(CategoryType.LOOKS)).setOverwrite(true).setDownloadKey(DownloadKey.GuidKey.of(metadata.getDownloadUrl())).toTaskBuilder().setPriority(NetworkTaskManager.TaskPriority.HIGH).setListener(LookDownloadListeners.create(YMKDownloadLookEvent.Source.CAM, metadata.getGuid(), metadata.getName())).submit();
    }
}

/*
 * Carries everything a look cell needs while it binds: a PanelConfig of drawing flags, the remove,
 * touch and click listeners, edit mode, one selected position, and the set of guids whose
 * downloads are followed. Cells register a download with addDownload. When that download ends,
 * onDownloadFinished drops the guid and redraws the cell that indexOfGuid finds. Changes to edit
 * mode or to the selection notify the affected rows, so the cells rebind from the new state.
 * release drops the followed downloads when the grid goes away.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel;

import android.view.MotionEvent;
import android.view.View;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.LiveCameraView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * The look grid's adapter: the cells are {@link LookEffectItem.BaseItem}s, which read the
 * adapter's settings and listeners when they bind and register their downloads here.
 */
public class LookAdapter extends eu.davidea.flexibleadapter.FlexibleAdapter<eu.davidea.flexibleadapter.items.IFlexible> {

    /** Told when the delete icon of a cell is tapped. */
    public interface RemoveListener {
        /**
         * A no-op default, so the adapter never holds a null remove listener.
         */
        RemoveListener NONE = position -> {
        };

        void onRemove(int position);
    }

    /** Sees every touch on a cell, with the cell's position. */
    public interface TouchHandler {
        /**
         * The default returns false, leaving every touch unconsumed.
         */
        TouchHandler NONE = (view, event, position) -> false;

        boolean onTouch(View view, MotionEvent event, int position);
    }

    /** How the grid draws its cells. */
    public static final class PanelConfig {
        private boolean alternateStyle;
        private boolean preloaded;

        /** Light cell text, for a grid drawn over the camera preview. */
        public boolean useAlternateStyle() {
            return alternateStyle;
        }

        public PanelConfig setAlternateStyle(boolean alternateStyle) {
            this.alternateStyle = alternateStyle;
            return this;
        }

        /** Every look of the grid is on the device already, so no cell offers a download. */
        public boolean isPreloaded() {
            return preloaded;
        }

        public PanelConfig setPreloaded(boolean preloaded) {
            this.preloaded = preloaded;
            return this;
        }
    }

    final LiveCameraView cameraHost;
    final PanelConfig settings = new PanelConfig();
    /** Guids whose download this adapter already follows. */
    final Set<String> downloadingIds = new HashSet<>();
    RemoveListener removeListener = RemoveListener.NONE;
    TouchHandler touchHandler = TouchHandler.NONE;
    OnItemClickListener listener;
    private final CompositeDisposable downloads = new CompositeDisposable();
    private boolean editMode;
    /**
     * -1 means no cell is selected.
     */
    private int selectedPosition = -1;

    public LookAdapter(LiveCameraView cameraHost) {
        super(new ArrayList<>());
        this.cameraHost = cameraHost;
    }

    public PanelConfig getPanelConfig() {
        return settings;
    }

    public void setRemoveListener(RemoveListener removeListener) {
        // Null resets the listener to NONE, which keeps the never-null rule.
        this.removeListener = removeListener != null ? removeListener : RemoveListener.NONE;
    }

    public void setTouchHandler(TouchHandler touchHandler) {
        this.touchHandler = touchHandler != null ? touchHandler : TouchHandler.NONE;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    void addDownload(Disposable download, String guid) {
        // The guid and the subscription are stored side by side, and release clears both together.
        downloadingIds.add(guid);
        downloads.add(download);
    }

    void onDownloadFinished(String guid) {
        downloadingIds.remove(guid);
        // The cell is looked up again by guid because its position may have changed since the
        // download started.
        notifyItemChanged(indexOfGuid(guid));
    }

    public int indexOfGuid(String guid) {
        // Linear scan over all cells. Only LookEffectItem cells are compared and the others are
        // skipped; -1 comes back when no cell has the guid.
        for (int i = 0; i < getItemCount(); i++) {
            Object item = getItem(i);
            if (item instanceof LookEffectItem && ((LookEffectItem) item).getGuid().equals(guid)) {
                return i;
            }
        }
        return -1;
    }

    /** In edit mode downloaded and custom looks show their delete icon. */
    public boolean isEditMode() {
        return editMode;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        // Every cell is rebound, since each may show or hide its delete icon.
        notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /** The selected look's cell is shown activated. */
    @Override
    public boolean isSelected(int position) {
        return position == selectedPosition;
    }

    /**
     * Redraws only the old and the new cell. Example: moving from 2 to 5 notifies rows 2 and 5,
     * while passing -1 clears the selection and redraws just the old row.
     */
    public void setSelectedPosition(int position) {
        int previous = selectedPosition;
        selectedPosition = position;
        if (previous >= 0) {
            notifyItemChanged(previous);
        }
        if (position >= 0) {
            notifyItemChanged(position);
        }
    }

    /** Stops following the downloads; the downloads themselves go on. */
    public void release() {
        // clear disposes what it holds but, unlike dispose, leaves the container usable, so
        // addDownload keeps working after release.
        downloads.clear();
        downloadingIds.clear();
    }
}

/*
 * Shows an album's photos in a three-column grid and turns taps, long presses and drags into
 * opening, picking or multi-selecting photos. initialize runs from both constructors. It sets up a
 * PhotoAdapter whose ad positions fill a whole row, plus click, long-click and touch handlers.
 * These handlers share the mode, zoomEnabled, gesture position and gesture mode fields. A long
 * press starts a drag selection that the touch listener extends across visible cells until the
 * finger lifts, and every selection change is reported to the toggle listener. The remaining
 * methods pass loading, reloading, ad and selection settings on to the adapter.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.librarypicker.photopage;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.controller.adapter.AdapterDecorations;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.DbUtility;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.Photo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.MediaHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.librarypicker.LibraryViewFragment;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.IntentExtraHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.librarypicker.photopage.PhotoItemView;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.LibraryPickerActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.CameraCtrl;
import com.pf.common.utility.PermissionChecker;

import java.io.File;
import java.util.List;

public final class PhotoView extends RecyclerView {
    /**
     * Adapter position of the last tapped or long-pressed photo; getSelectedItemPosition reports
     * it only while the adapter holds a selection.
     */
    private int selectedPosition;
    /**
     * When false and mode is NORMAL, a tap opens the photo in the library fragment instead of
     * selecting or picking it.
     */
    private boolean zoomEnabled;
    private PhotoAdapter adapter;
    public void initialize(@NonNull Context context) {
        // Mode and gesture mode are set before the edit-mode check, so both have values even when
        // the layout editor renders the view.
        mode = Mode.NORMAL;
        gestureSelectMode = GestureSelectMode.NONE;
        // Skip setup when rendered in the layout editor.
        if (isInEditMode()) {
            return;
        }
        final LibraryPickerActivity activity = (LibraryPickerActivity) context;

        final GridLayoutManager layoutManager = new GridLayoutManager(context, 3);
        // The lookup gives an ad position all 3 spans so it fills its own row, and gives every
        // other position 1 span, one column of three.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return adapter.isAdPosition(position) ? 3 : 1;
            }
        });
        layoutManager.setOrientation(GridLayoutManager.VERTICAL);
        setLayoutManager(layoutManager);

        final AdapterDecorations.SpacingDecoration itemDecoration = new AdapterDecorations.SpacingDecoration(R.dimen.t4dp);
        addItemDecoration(itemDecoration);

        adapter = new PhotoAdapter(activity, this, CameraCtrl.Config.current());
        // Stable ids let the RecyclerView keep view holders matched to the same items when the
        // data changes.
        adapter.setHasStableIds(true);
        setAdapter(adapter);

        adapter.setOnItemClickListener(new PhotoAdapter.ItemClickListener() {
            @Override
            public void onItemClick(final int position) {
                // A tap does nothing until the activity's permission check passes.
                if ( !PermissionChecker.forActivity(activity).pass() ) return;

                final RecyclerView.ViewHolder holder = findViewHolderForAdapterPosition(position);
                // A position with no holder on screen, or whose holder has view type 0, is
                // ignored.
                if (holder == null || holder.getItemViewType() == 0) {
                    return;
                }
                selectedPosition = position;

                final PhotoItemView view = ((PhotoAdapter.PhotoViewHolder) holder).getPhotoItemView();
                final long selectedItemId = view.getItem().getImageId();
                // With zoom disabled in NORMAL mode, a tap opens the photo under the current
                // session id and returns before the file check below.
                if (!zoomEnabled && mode == Mode.NORMAL) {
                    final LibraryViewFragment libraryView =
                            (LibraryViewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_library_view);
                    libraryView.openPhoto(StatusManager.getInstance().getSessionId(), selectedItemId,  true);
                    return;
                }

                // From here on the image must exist on disk; a missing file ends the tap with
                // nothing changed.
                if (!DbUtility.checkFileExists(activity, selectedItemId)) {
                    return;
                }

                StatusManager.getInstance().setFaceIndex(getFirstVisiblePosition());

                // In SELECT mode a tap toggles the photo: an id already in the selection is
                // removed, any other id is added, and then the cell and the toggle listener are
                // updated.
                if (mode == Mode.SELECT) {
                    final List<Long> selectedIds = adapter.getSelectedIds();
                    boolean select = true;
                    if (selectedIds.contains(selectedItemId)) {
                        adapter.deselect(selectedItemId);
                        select = false;
                    } else {
                        adapter.select(selectedItemId);
                    }
                    view.setSelected(select);
                    if (toggleListener != null) {
                        toggleListener.onSelectionChanged();
                    }
                } else {
                    // If the launching intent's "target" extra matches the BC post target string,
                    // ignoring case, the photo is shared and the activity finishes. Otherwise the
                    // photo's album id is passed to onPhotoPicked, and an unknown image id is
                    // ignored.
                    if (activity.getString(R.string.target_BCPost).equalsIgnoreCase(
                            IntentExtraHelper.getString(activity, "target", null))) {
                        shareAndFinish(activity, selectedItemId);
                    } else {
                        final Photo image = DbUtility.getImageById(selectedItemId);
                        if (image == null) {
                            return;
                        }
                        final long albumId = image.getAlbumId();
                        activity.onPhotoPicked(albumId);
                    }
                }
            }
        });

        adapter.setOnItemLongClickListener(new PhotoAdapter.ItemLongClickListener() {
            @Override
            public void onItemLongClick(final int position) {
                final RecyclerView.ViewHolder holder = findViewHolderForAdapterPosition(position);
                if (holder == null || holder.getItemViewType() == 0) {
                    return;
                }
                // A long press anchors the drag here: start and end both equal this position, so
                // the first move measures from this cell.
                selectedPosition = gestureStartPosition = gestureEndPosition = position;
                if (gestureListener != null) {
                    gestureListener.onGestureSelectionEnabled();
                }

                final PhotoItemView view = ((PhotoAdapter.PhotoViewHolder) holder).getPhotoItemView();
                final long selectedItemId = view.getItem().getImageId();
                final List<Long> selectedIds = adapter.getSelectedIds();

                // The pressed photo's current state sets the direction for the whole drag. A photo
                // that is already selected makes the drag deselect; otherwise the drag selects.
                gestureSelectMode = selectedIds.contains(selectedItemId) ?
                        GestureSelectMode.DESELECT : GestureSelectMode.SELECT;
                if (gestureSelectMode == GestureSelectMode.SELECT) {
                    adapter.select(selectedItemId);
                    view.setSelected(true);
                } else {
                    adapter.deselect(selectedItemId);
                    view.setSelected(false);
                }

                if (toggleListener != null) {
                    toggleListener.onSelectionChanged();
                }
            }
        });

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Without an active long-press drag, touches fall through to the RecyclerView's
                // normal handling, including scrolling.
                if (gestureSelectMode == GestureSelectMode.NONE) {
                    return false;
                }
                final int action = event.getActionMasked();
                // Lifting or cancelling ends the drag; returning false leaves the event to default
                // handling.
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    gestureSelectMode = GestureSelectMode.NONE;
                    return false;
                }
                // The coordinates are truncated to whole pixels before the hit test.
                final View view = findChildViewUnder((float) ((int)event.getX()), (float)((int)event.getY()));
                final int position = getChildAdapterPosition(view);
                final List<Long> selectedIds = adapter.getSelectedIds();
                final int firstVisiblePosition = getFirstVisiblePosition();
                // When there is no adapter position (-1), or the finger is still on the cell where
                // the drag last ended, the event is consumed and nothing changes.
                if (position == gestureEndPosition || position == -1) {
                    return true;
                }
                // Walks every position between the previous drag end and the current one,
                // whichever way the finger moved.
                int start = Math.min(position, gestureEndPosition);
                int end = Math.max(position, gestureEndPosition);
                for (int i = start; i <= end; i++) {
                    GestureSelectMode selectMode = gestureSelectMode;
                    // Cells farther from the start than the current position, but no farther than
                    // the previous end, are being backed out of, so they get the opposite action.
                    // Example: start 5, previous end 9, now 7. The range is 7 to 9; cell 7 gets
                    // the drag's action, while cells 8 and 9, at distances 3 and 4 (more than 2,
                    // at most 4), are reverted.
                    if (Math.abs(i - gestureStartPosition) > Math.abs(position - gestureStartPosition) &&
                            Math.abs(i - gestureStartPosition) <= Math.abs(gestureEndPosition - gestureStartPosition)) {
                        selectMode = selectMode == GestureSelectMode.SELECT ? GestureSelectMode.DESELECT : GestureSelectMode.SELECT;
                    }
                    // The child index is the adapter position minus the first visible position.
                    // Only children that are a CardView whose first child is a PhotoItemView are
                    // changed.
                    if (getChildAt(i - firstVisiblePosition) instanceof CardView) {
                        CardView cardView = (CardView) getChildAt(i - firstVisiblePosition);
                        if (cardView == null) {
                            continue;
                        }
                        if (cardView.getChildAt(0) instanceof PhotoItemView) {
                            PhotoItemView photoItemView = (PhotoItemView) cardView.getChildAt(0);
                            final long selectedItemId = photoItemView.getItem().getImageId();
                            boolean selectedBefore = selectedIds.contains(selectedItemId);
                            // A cell changes only when its current state differs from the action,
                            // so sweeping over an already selected cell while selecting leaves it
                            // as it is.
                            if (selectMode == GestureSelectMode.SELECT && !selectedBefore) {
                                adapter.select(selectedItemId);
                                photoItemView.setSelected(true);
                            } else if (selectMode == GestureSelectMode.DESELECT && selectedBefore) {
                                adapter.deselect(selectedItemId);
                                photoItemView.setSelected(false);
                            }
                        }
                    }
                }
                // The new end becomes the reference point for backing out on the next move.
                gestureEndPosition = position;
                if (toggleListener != null) {
                    toggleListener.onSelectionChanged();
                }
                return true;
            }
        });
    }

    public enum GestureSelectMode {
        NONE, SELECT, DESELECT
    }

    public int getFirstVisiblePosition() {
        final GridLayoutManager layoutManager = (GridLayoutManager) getLayoutManager();
        return layoutManager.findFirstVisibleItemPosition();
    }

    public int getSelectedItemPosition(){
        // Returns -1 whenever the selection is empty, even if a photo was tapped earlier.
        if(adapter.getSelectedIds().size() == 0)
            return -1;
        return selectedPosition;
    }

    public enum Mode {
        NORMAL,
        SELECT
    }

    /**
     * Gets the image's stored path, turns it into a file URI, starts a post with that image, and
     * then finishes the calling activity.
     */
    private static void shareAndFinish(@NonNull Activity activity, long imageId) {
        final String previewPath = MediaHelper.getLegacyDao().getPath(imageId);
        final String uri = new File(previewPath).toURI().toString();
        Intents.startPostWithImage(activity, uri);
        activity.finish();
    }

    public void loadAlbum(long albumId, int position) {
        adapter.loadAlbum(albumId, position);
    }

    public void clearSelection() {
        adapter.clearSelection();
    }

    public void reloadAdapter() {
        adapter.reload();
    }

    public void setEnableTileAD(boolean enabled) {
        adapter.setAdEnabled(enabled);
    }

    public void clearCache() {
        adapter.clearCache();
    }

    /**
     * Keeps the local mode, which controls tap handling, in step with the adapter's select mode.
     */
    public void setMode(@NonNull Mode mode) {
        this.mode = mode;
        adapter.setSelectMode(mode == Mode.SELECT);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    public interface OnToggleItemSelectionListener {
        void onSelectionChanged(); // Invoked after selection toggled.
    }

    public interface OnEnableGestureSelectionListener {
        void onGestureSelectionEnabled(); // Invoked after gesture selection enabled.
    }

    private PhotoView.OnToggleItemSelectionListener toggleListener;
    private PhotoView.OnEnableGestureSelectionListener gestureListener;
    private Mode mode;
    private int gestureStartPosition;
    private int gestureEndPosition;
    private GestureSelectMode gestureSelectMode;
public void setOnToggleItemSelectionListener(@Nullable OnToggleItemSelectionListener listener) {
        toggleListener = listener;
    }

    public void setOnEnableGestureSelectionListener(@Nullable OnEnableGestureSelectionListener listener) {
        gestureListener = listener;
    }

    public void setIsGotoZoomView(boolean isGotoZoomView) {
        this.gotoZoomView = isGotoZoomView;
    }

    private boolean gotoZoomView;

    /**
     * Turns adapter selection on or off to match; with zoom enabled, taps skip the direct open
     * path in the click listener.
     */
    public void setIsZoomEnabled(boolean zoomEnabled) {
        this.zoomEnabled = zoomEnabled;
        this.adapter.setSelectEnabled(zoomEnabled);
    }
}

/*
 * Keeps a list of SessionState objects for one image, with a cursor on the current one. Undo and
 * redo only move the cursor, while saveImageState removes everything after the cursor before it
 * appends. setImageState must run first: until then the cursor is -1 and the state getters return
 * null. Methods that touch the list or the cursor are synchronized on the instance. The processing
 * flag is volatile, and the face contour intensity state is kept apart from the history.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.viewengine.EngineImageInput;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.facecontour.FaceContourPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.toolbar.FineTuneToolBar;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.functions.BiFunction;

/**
 * The edit history of one photo: its session states in order, with a cursor for undo and redo.
 * Saving a state after an undo drops the states that could have been redone.
 */
public class ImageEditState {

    private final long imageId;
    private final String sessionName;
    private final List<SessionState> states = new ArrayList<>();
    /**
     * -1 means the history is empty; otherwise it is an index into states.
     */
    private int cursor = -1;
    /**
     * setImageState resets this to 0. Its first state gets count -1, and later saves get 0, 1, 2
     * and so on.
     */
    private int saveCount;
    /**
     * Volatile so that a flag set on one thread is seen on another without locking.
     */
    private volatile boolean processing;

    public ImageEditState(long imageId, String sessionName) {
        this.imageId = imageId;
        this.sessionName = sessionName;
    }

    public long getImageId() {
        return imageId;
    }

    public String getSessionDirectory() {
        // Joins the global session path with the session name; for example, a local fine-tune
        // session gives the global path followed by /_fine_tune.
        return StatusManager.getGlobalSessionPath() + "/" + sessionName;
    }

    public synchronized SessionState getCurrentState() {
        return cursor >= 0 ? states.get(cursor) : null;
    }

    public SessionState getSessionState() {
        return getCurrentState();
    }

    public synchronized SessionState getPreviousSessionState() {
        // Null when the cursor is on the first state or the history is empty.
        return cursor >= 1 ? states.get(cursor - 1) : null;
    }

    /**
     * The first state of the history, i.e. the photo before any makeup.
     */
    public synchronized SessionState getMakeupState() {
        return states.isEmpty() ? null : states.get(0);
    }

    public boolean isReady() {
        return getCurrentState() != null;
    }

    /**
     * The image before any edit, or null when the history is empty.
     */
    public EngineImageInput getOriginalStep() {
        SessionState state = getMakeupState();
        return state != null ? state.getEngineInput() : null;
    }

    public EngineImageInput getCurrentStep() {
        SessionState state = getCurrentState();
        return state != null ? state.getEngineInput() : null;
    }

    public ImageStateInfo getImageStateInfo() {
        SessionState state = getCurrentState();
        return state != null ? state.getImageStateInfo() : null;
    }

    public boolean isFaceInfoInitialized() {
        ImageStateInfo info = getImageStateInfo();
        // Needs a current state whose info lists at least one detected face.
        return info != null && !info.getDetectedFaces().isEmpty();
    }

    private FaceContourPanel.IntensityState intensityState = new FaceContourPanel.IntensityState();

    /** The face contour intensities of this photo, kept while the photo is edited. */
    public synchronized FaceContourPanel.IntensityState getIntensityState() {
        return intensityState;
    }

    /** Starts over with empty face contour intensities. */
    public synchronized void refresh() {
        // Replaces the object, so code still holding the old one writes to an object this class no
        // longer returns.
        intensityState = new FaceContourPanel.IntensityState();
    }

    /** The intensity state to write into when the photo has no saved image path yet. */
    public FaceContourPanel.IntensityState notifyNullImagePath() {
        return getIntensityState();
    }

    public boolean hasImageBuffer() {
        return getCurrentStep() != null;
    }

    public boolean isProcessing() {
        return processing;
    }

    public void setProcessing(boolean processing) {
        this.processing = processing;
    }

    /**
     * With three states, cursor 2 can undo but not redo, and cursor 0 can redo but not undo. An
     * empty history, with cursor -1, can do neither.
     */
    public synchronized boolean canUndo() {
        return cursor > 0;
    }

    public synchronized boolean canRedo() {
        return cursor >= 0 && cursor < states.size() - 1;
    }

    public synchronized SessionState undo() {
        // At the first state nothing moves and the same state is returned, so the return value
        // alone does not show whether a step was taken.
        if (canUndo()) {
            cursor--;
        }
        return getCurrentState();
    }

    public synchronized SessionState redo() {
        if (canRedo()) {
            cursor++;
        }
        return getCurrentState();
    }

    /**
     * Starts the history over with the given state.
     */
    public synchronized void setImageState(ImageStateInfo info, EngineImageInput input, FineTuneToolBar.FineTuneTabType tabType) {
        // Removes all states and resets the save count, so the new state is the only one and has
        // no previous state.
        states.clear();
        cursor = -1;
        saveCount = 0;
        states.add(newState(info, input, tabType, null, -1));
        cursor = 0;
    }

    public boolean applyImageState(ImageStateInfo info, EngineImageInput input, FineTuneToolBar.FineTuneTabType tabType) {
        return saveImageState(info, input, tabType, null);
    }

    /**
     * Adds a state after the current one. When {@code sameStateChecker} says the new info is the same
     * kind of change as the current one (not the first state), the new state takes its place.
     */
    public synchronized boolean saveImageState(ImageStateInfo info, EngineImageInput input, FineTuneToolBar.FineTuneTabType tabType,
                                               BiFunction<ImageStateInfo, ImageStateInfo, Boolean> sameStateChecker) {
        SessionState current = getCurrentState();
        try {
            // Only applies past the first state. The cursor steps back so that the new state
            // replaces the current one and links to the state before it. For example, with states
            // A and B at cursor 1, if the checker says B matches the new C, the history becomes A,
            // C.
            if (cursor > 0 && sameStateChecker != null && Boolean.TRUE.equals(sameStateChecker.apply(current.getImageStateInfo(), info))) {
                cursor--;
                current = getCurrentState();
            }
        } catch (Exception e) {
            // A checker that throws leaves the history and cursor unchanged and reports false.
            return false;
        }
        // Removes the redo branch, and after a replacement also the replaced state.
        while (states.size() > cursor + 1) {
            states.remove(states.size() - 1);
        }
        // The state at the cursor becomes previous, and the count uses saveCount before increasing
        // it.
        states.add(newState(info, input, tabType, current, saveCount++));
        cursor = states.size() - 1;
        return true;
    }

    private SessionState newState(ImageStateInfo info, EngineImageInput input, FineTuneToolBar.FineTuneTabType tabType, SessionState previous, int count) {
        return SessionState.builder()
                .imageEditState(this)
                .imageStateInfo(info)
                .engineImageInput(input)
                .previous(previous)
                .fineTuneTabType(tabType)
                .count(count)
                .build();
    }

    public ImageStateChangedEvent createImageStateChangedEvent() {
        // Reads the current and previous states in two separate synchronized calls and marks the
        // event as APPLY.
        return new ImageStateChangedEvent(imageId, getCurrentState(), getPreviousSessionState(), ImageStateChangedEvent.ActionDirection.APPLY);
    }

    /**
     * Empties the history only; intensityState and saveCount stay as they are.
     */
    public synchronized void release() {
        states.clear();
        cursor = -1;
    }
}

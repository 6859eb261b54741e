/*
 * An immutable event naming a photo, the session state it moved to, the state before it, and an
 * ActionDirection giving the cause. The is... helpers test the direction or compare the two
 * states.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status;

/**
 * The image state of one photo changed: the new session state, the one before it and why.
 */
public class ImageStateChangedEvent {

    /**
     * The reason for a change, set by whoever creates the event;
     * ImageEditState.createImageStateChangedEvent always uses APPLY.
     */
    public enum ActionDirection {
        APPLY, APPLY_AFTER_FACE_CHANGED, FACE_CHANGED, UNDO, REDO, RESET, RESTORE
    }

    private final long imageId;
    private final SessionState sessionState;
    private final SessionState previousSessionState;
    private final ActionDirection actionDirection;

    public ImageStateChangedEvent(long imageId, SessionState sessionState, SessionState previousSessionState, ActionDirection actionDirection) {
        this.imageId = imageId;
        this.sessionState = sessionState;
        this.previousSessionState = previousSessionState;
        this.actionDirection = actionDirection;
    }

    public long getImageId() {
        return imageId;
    }

    public SessionState getSessionState() {
        return sessionState;
    }

    public SessionState getPreviousSessionState() {
        return previousSessionState;
    }

    public ActionDirection getActionDirection() {
        return actionDirection;
    }

    public boolean isReset() {
        return actionDirection == ActionDirection.RESET;
    }

    public boolean isUndoRedoEvent() {
        return actionDirection == ActionDirection.UNDO || actionDirection == ActionDirection.REDO;
    }

    public boolean isStateRestored() {
        return actionDirection == ActionDirection.RESTORE;
    }

    /**
     * True when the event moves to a different state than the one before it.
     */
    public boolean isStateChanged() {
        // Compares by reference, so two distinct state objects count as changed even when their
        // contents are equal. Two nulls count as unchanged.
        return sessionState != previousSessionState;
    }

    @Override
    public String toString() {
        return "ImageStateChangedEvent{imageId=" + imageId + ", direction=" + actionDirection + "}";
    }
}

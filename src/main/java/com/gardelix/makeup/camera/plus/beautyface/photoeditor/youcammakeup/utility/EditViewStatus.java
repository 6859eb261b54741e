/*
 * Carries the visibility wanted for each editor bar button as an immutable value built through
 * StatusBuilder, where every button starts as UNCHANGED and only the setters called override it.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility;

/**
 * Which editor bar buttons to show: a View visibility for each, or {@link #UNCHANGED} to leave the
 * button as it is.
 */
public final class EditViewStatus {

    /**
     * -1 lies outside the View visibility constants VISIBLE (0), INVISIBLE (4) and GONE (8), so it
     * cannot be mistaken for one; readers must check for it before passing a value to
     * setVisibility.
     */
    public static final int UNCHANGED = -1;

    public final int topBarVisibility;
    public final int compareVisibility;
    public final int manualVisibility;
    public final int undoVisibility;
    public final int redoVisibility;

    private EditViewStatus(StatusBuilder builder) {
        topBarVisibility = builder.topBar;
        compareVisibility = builder.compare;
        manualVisibility = builder.manual;
        undoVisibility = builder.undo;
        redoVisibility = builder.redo;
    }

    public static final class StatusBuilder {
        private int topBar = UNCHANGED;
        private int compare = UNCHANGED;
        private int manual = UNCHANGED;
        private int undo = UNCHANGED;
        private int redo = UNCHANGED;

        public StatusBuilder setTopBarVisibility(int visibility) {
            topBar = visibility;
            return this;
        }

        public StatusBuilder setCompareVisibility(int visibility) {
            compare = visibility;
            return this;
        }

        public StatusBuilder setManualVisibility(int visibility) {
            manual = visibility;
            return this;
        }

        public StatusBuilder setUndoVisibility(int visibility) {
            undo = visibility;
            return this;
        }

        public StatusBuilder setRedoVisibility(int visibility) {
            redo = visibility;
            return this;
        }

        /**
         * Copies the builder's current values, so the builder can be changed and built again
         * without affecting statuses already built.
         */
        public EditViewStatus build() {
            return new EditViewStatus(this);
        }
    }
}

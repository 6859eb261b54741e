/*
 * Describes one beautifier run as a set of Flag values plus a look id, a face index and a result
 * buffer type, and carries the run's outcome. Instances come from Builder, either fresh or seeded
 * from another run, or from the copy constructor. Each instance gets its own EnumSet of flags, so
 * no path shares flags with its source. The outcome fields (success, resultBuffer, faceChanged)
 * are volatile, so a value set on one thread is visible when another thread reads it.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.viewengine.EngineImageInput;

import java.util.EnumSet;
import java.util.Set;

/**
 * What one beautifier run should do (which effects, whether it renders, records history...) and,
 * once done, its outcome and result image.
 */
public class BeautifierTaskInfo {

    public enum ResultBufferType {
        NONE, VENUS, ACCESSORY
    }

    public enum Flag {
        PREVIEW, HISTORY, RENDER, FULL_RENDER, APPLY, LOOK, BEAUTIFY, MAKEUP, HAIR_DYE, NO_ANIMATION,
        SESSION, MAIN_IMAGE, FULL_IMAGE, COMMIT, BUSY_INDICATOR, GLOBAL, SAVE_RESULT, RESHAPE_ONLY,
        LOOK_APPLIED, CHANGED, MANUAL_APPLY, SKU_GUIDE, SKIN_SETTING, SKIN_BEAUTIFY, IMAGE_UPDATE,
        HIGH_QUALITY
    }

    private final Set<Flag> flags;
    private final String lookId;
    private final int faceIndex;
    private final ResultBufferType resultBufferType;
    private volatile boolean success;
    private volatile EngineImageInput resultBuffer;
    private volatile boolean faceChanged;

    private BeautifierTaskInfo(Builder builder) {
        // Copying means later Builder changes do not reach the built run; an empty builder gives
        // an empty set.
        this.flags = builder.flags.isEmpty() ? EnumSet.noneOf(Flag.class) : EnumSet.copyOf(builder.flags);
        this.lookId = builder.lookId;
        this.faceIndex = builder.faceIndex;
        this.resultBufferType = builder.resultBufferType;
    }

    public BeautifierTaskInfo(BeautifierTaskInfo other) {
        // Because flags is declared as Set, this calls copyOf(Collection), which rejects an empty
        // collection that is not an EnumSet; the empty branch never depends on that.
        this.flags = other.flags.isEmpty() ? EnumSet.noneOf(Flag.class) : EnumSet.copyOf(other.flags);
        this.lookId = other.lookId;
        this.faceIndex = other.faceIndex;
        this.resultBufferType = other.resultBufferType;
        this.success = other.success;
        // The result buffer object is shared by reference with the source, not duplicated.
        this.resultBuffer = other.resultBuffer;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** A builder that starts from the flags, look, face and buffer type of the given run. */
    public static Builder builder(BeautifierTaskInfo other) {
        // Only the request side is carried over, so success, resultBuffer and faceChanged start
        // fresh in the run built from this.
        Builder builder = new Builder().setLookGuid(other.lookId).setFaceIndex(other.faceIndex)
                .setResultBufferType(other.resultBufferType);
        // The flags are added to the builder's own EnumSet, so later builder calls leave the
        // source's set untouched.
        builder.flags.addAll(other.flags);
        return builder;
    }

    public boolean has(Flag flag) {
        return flags.contains(flag);
    }

    /** Marks this run's edit changed, keeping the instance its panel recognises its own task by. */
    void markChanged() {
        // Changes only this instance's set; copies made before this call do not gain CHANGED.
        flags.add(Flag.CHANGED);
    }

    public boolean isPreview() {
        return has(Flag.PREVIEW);
    }

    public boolean isRecordHistory() {
        return has(Flag.HISTORY);
    }

    public boolean isRender() {
        // FULL_RENDER on its own also counts as rendering.
        return has(Flag.RENDER) || has(Flag.FULL_RENDER);
    }

    public boolean isLookEnabled() {
        return has(Flag.LOOK);
    }

    /** Renders on the full-size photo file rather than the editor's buffer. */
    public boolean isFullImage() {
        return has(Flag.FULL_IMAGE);
    }

    /** Starts from the current session step instead of the original photo. */
    public boolean isSessionSource() {
        return has(Flag.SESSION);
    }

    public boolean isCommit() {
        return has(Flag.COMMIT);
    }

    public boolean isImageUpdate() {
        return has(Flag.IMAGE_UPDATE);
    }

    public boolean isManualApply() {
        return has(Flag.MANUAL_APPLY);
    }

    public boolean isSaveResult() {
        return has(Flag.SAVE_RESULT);
    }

    public boolean hasResultBuffer() {
        // A null type counts as no buffer, the same as NONE.
        return resultBufferType != null && resultBufferType != ResultBufferType.NONE;
    }

    public boolean isFaceChanged() {
        return faceChanged;
    }

    public void setFaceChanged(boolean faceChanged) {
        this.faceChanged = faceChanged;
    }

    public boolean isBeautifyEnabled() {
        return has(Flag.BEAUTIFY);
    }

    /**
     * True when the run applies any effect (a look, makeup or the beautifier).
     */
    public boolean isEnabled() {
        // APPLY also counts, so a run made through Task.start() is enabled even with no effect
        // flag set.
        return has(Flag.LOOK) || has(Flag.MAKEUP) || has(Flag.BEAUTIFY) || has(Flag.APPLY);
    }

    public String getLookId() {
        return lookId;
    }

    public int getFaceIndex() {
        return faceIndex;
    }

    public ResultBufferType getResultBufferType() {
        return resultBufferType;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public EngineImageInput getResultBuffer() {
        return resultBuffer;
    }

    public void setResultBuffer(EngineImageInput resultBuffer) {
        this.resultBuffer = resultBuffer;
    }

    @Override
    public String toString() {
        // EnumSet lists flags in declaration order; for example, {RENDER, PREVIEW} with look "x"
        // prints BeautifierTaskInfo[PREVIEW, RENDER] look=x.
        return "BeautifierTaskInfo" + flags + (lookId != null ? " look=" + lookId : "");
    }

    public static final class Builder {
        /**
         * EnumSet keeps flags unique, so withPreview() followed by applyToPreview() adds PREVIEW
         * only once.
         */
        private final EnumSet<Flag> flags = EnumSet.noneOf(Flag.class);
        private String lookId;
        /**
         * Built runs keep -1 unless setFaceIndex is called.
         */
        private int faceIndex = -1;
        /**
         * Starting at NONE means hasResultBuffer() is false unless saveResult() or
         * setResultBufferType changes it.
         */
        private ResultBufferType resultBufferType = ResultBufferType.NONE;

        public Builder set(Flag flag) {
            flags.add(flag);
            return this;
        }

        public Builder withPreview() { return set(Flag.PREVIEW); }
        public Builder withHistory() { return set(Flag.HISTORY); }
        public Builder withRender() { return set(Flag.RENDER); }
        public Builder withFullRender() { return set(Flag.FULL_RENDER); }
        public Builder withApply() { return set(Flag.APPLY); }
        public Builder withUpdate() { return set(Flag.IMAGE_UPDATE); }
        public Builder withMakeup() { return set(Flag.MAKEUP); }
        public Builder withoutAnimation() { return set(Flag.NO_ANIMATION); }
        public Builder withSession() { return set(Flag.SESSION); }
        public Builder withMainImage() { return set(Flag.MAIN_IMAGE); }
        public Builder withFullImage() { return set(Flag.FULL_IMAGE); }
        public Builder withCommit() { return set(Flag.COMMIT); }
        public Builder withBusyIndicator() { return set(Flag.BUSY_INDICATOR); }
        public Builder enableLook() { return set(Flag.LOOK); }
        public Builder enableBeautify() { return set(Flag.BEAUTIFY); }
        public Builder applyToPreview() { return set(Flag.PREVIEW); }
        public Builder applyMakeup() { return set(Flag.MAKEUP); }
        public Builder applyHairDye() { return set(Flag.HAIR_DYE); }
        public Builder setGlobal() { return set(Flag.GLOBAL); }
        /**
         * Also sets the buffer type to VENUS; a later setResultBufferType call overrides it,
         * because the last write wins.
         */
        public Builder saveResult() { resultBufferType = ResultBufferType.VENUS; return set(Flag.SAVE_RESULT); }
        public Builder reshapeOnly() { return set(Flag.RESHAPE_ONLY); }
        public Builder recordHistory() { return set(Flag.HISTORY); }
        public Builder markLookApplied() { return set(Flag.LOOK_APPLIED); }
        public Builder markChanged() { return set(Flag.CHANGED); }
        public Builder manualApply() { return set(Flag.MANUAL_APPLY); }
        public Builder enableSkuGuide() { return set(Flag.SKU_GUIDE); }
        public Builder enableSkinSetting() { return set(Flag.SKIN_SETTING); }
        public Builder enableSkinBeautify() { return set(Flag.SKIN_BEAUTIFY); }
        public Builder enableImageUpdate() { return set(Flag.IMAGE_UPDATE); }
        public Builder enableHighQuality() { return set(Flag.HIGH_QUALITY); }

        /**
         * The usual edit run: render to the preview and record the step in the history.
         */
        public Builder withDefaults() {
            // The order of calls matters: calling this after getTask().start() adds PREVIEW back.
            return withPreview().withRender().withHistory();
        }

        public Builder setLookGuid(String lookGuid) {
            this.lookId = lookGuid;
            return this;
        }

        public Builder setFaceIndex(int faceIndex) {
            this.faceIndex = faceIndex;
            return this;
        }

        public Builder setResultBufferType(ResultBufferType type) {
            this.resultBufferType = type;
            return this;
        }

        public BeautifierTaskInfo build() {
            // Each build() makes a new run with its own copy of the flags, so one builder can
            // produce several independent runs.
            return new BeautifierTaskInfo(this);
        }

        /** The run being built, so it can be started at once instead of going through a preview. */
        public Task getTask() {
            return new Task();
        }

        /**
         * An inner, non-static class, so that start() edits the enclosing builder's flags.
         */
        public final class Task {
            private Task() {
            }

            /** Makes the run apply directly: drops the preview pass. */
            public Builder start() {
                // Removing PREVIEW before adding APPLY drops any preview set earlier; for example,
                // withDefaults() followed by getTask().start() leaves RENDER, HISTORY and APPLY.
                flags.remove(Flag.PREVIEW);
                return set(Flag.APPLY);
            }
        }
    }
}

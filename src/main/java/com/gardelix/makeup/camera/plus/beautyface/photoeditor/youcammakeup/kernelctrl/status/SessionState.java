/*
 * Pairs an ImageStateInfo with the EngineImageInput for one step of an image session and moves
 * that input between memory and a dump file on request. The constructor derives the dump path from
 * the session directory, the image id and the step count, and retains the input. It also collects
 * the face indexes edited so far, from the previous state plus this one. SessionStateImpl tracks
 * where the input lives: swapToFile writes the buffer out and releases memory, loading reopens it
 * from the file, and takeDumpFilePath hands the file over and leaves nothing loadable.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status;

import com.cyberlink.youcammakeup.jniproxy.NativeImageBuffer;
import com.google.common.collect.ImmutableSet;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.ResultCallback;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.ImageSessionUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.viewengine.EngineImageInput;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.toolbar.FineTuneToolBar;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Associates an image session with its image state info and keeps track of where its engine input lives
 * (memory, dump file or both).
 */
public final class SessionState {
    /**
     * A HashSet, so an index edited in several steps is kept once; getFaceIndexes returns an
     * immutable copy.
     */
    private final Collection<Integer> faceIndexes = new HashSet<>();
    private final SessionStateImpl impl;
    private final ImageStateInfo imageStateInfo;
    private final int count;
    private final FineTuneToolBar.FineTuneTabType fineTuneTabType;

    public static Builder builder() {
        return new Builder();
    }

    /**
     * imageEditState, imageStateInfo and engineImageInput are all dereferenced here, so each must
     * be set on the Builder.
     */
    private SessionState(Builder builder) {
        ImageEditState imageEditState = builder.imageEditState;
        this.count = builder.count;
        this.imageStateInfo = builder.imageStateInfo;
        EngineImageInput engineImageInput = builder.engineImageInput;
        SessionState previous = builder.previous;
        // Example: directory /s, imageId 7 and count 3 give /s/7_3, while any negative count gives
        // /s/7_init. The Builder's count defaults to 0, which gives /s/7_0.
        String dumpFilePath = imageEditState.getSessionDirectory() + "/" + imageStateInfo.imageId;
        if (count >= 0) {
            dumpFilePath += "_" + count;
        } else {
            dumpFilePath += "_init";
        }
        this.impl = new SessionStateImpl(dumpFilePath, engineImageInput);
        this.fineTuneTabType = builder.fineTuneTabType;
        collectFaceIndexes(imageStateInfo, previous);
    }

    /**
     * Inherits every index of the previous state, then adds this state's faceIndex only when its
     * edit data is not empty. Example: previous {0} with faceIndex 1 and a non-empty edit gives
     * {0, 1}; with an empty edit it stays {0}.
     */
    private void collectFaceIndexes(ImageStateInfo imageStateInfo, SessionState previous) {
        if (previous != null) {
            faceIndexes.addAll(previous.faceIndexes);
        }
        // A missing apply-effect config counts as no result, as getDataEditCenter below also
        // allows for.
        if (imageStateInfo.getApplyEffectConfig() != null
                && hasResult(imageStateInfo.getApplyEffectConfig().getDataEditCenter())) {
            faceIndexes.add(imageStateInfo.faceIndex);
        }
    }

    private static boolean hasResult(DataEditCenter dataEditCenter) {
        return !dataEditCenter.isEmpty();
    }

    public Set<Integer> getFaceIndexes() {
        return ImmutableSet.copyOf(faceIndexes);
    }

    public FineTuneToolBar.FineTuneTabType getFineTuneTabType() {
        return fineTuneTabType;
    }

    /** The edit this state holds. */
    public DataEditCenter getCurrentState() {
        return getDataEditCenter();
    }

    public ImageStateInfo getImageState() {
        return imageStateInfo;
    }

    public DataEditCenter getEditData() {
        return getDataEditCenter();
    }

    public ImageStateInfo getImageStateInfo() {
        return imageStateInfo;
    }

    public DataEditCenter getDataEditCenter() {
        // Never returns null: with no apply-effect config it returns a new, empty DataEditCenter,
        // and getCurrentState and getEditData return the same thing.
        return imageStateInfo.getApplyEffectConfig() != null ? imageStateInfo.getApplyEffectConfig().getDataEditCenter() : new DataEditCenter();
    }

    /**
     * The callback runs on the calling thread before this returns, and the input is not retained
     * again, unlike with getEngineInput.
     */
    public void loadEngineInput(ResultCallback<EngineImageInput, Void, Void> callback) {
        impl.load(callback);
    }

    public EngineImageInput getEngineInput() {
        return impl.getEngineInput();
    }

    boolean swapToFile() {
        return impl.swapToFile();
    }

    public String takeDumpFilePath() {
        return impl.takeDumpFilePath();
    }

    /**
     * the role of SessionStateImpl is to manage swapping state.
     */
    private static final class SessionStateImpl {
        private final String dumpFilePath;

        /**
         * Null after releaseMemory until ensureInMemory reopens it from the dump file.
         */
        private EngineImageInput engineInput;
        private SwapState swapState;

        SessionStateImpl(String dumpFilePath, EngineImageInput engineImageInput) {
            this.dumpFilePath = dumpFilePath;
            this.engineInput = engineImageInput;
            // The state holds its own retain on the input from the start, matched by the release
            // in releaseMemory.
            engineInput.retain();
            swapState = SwapState.MEMORY;
        }

        void load(ResultCallback<EngineImageInput, Void, Void> callback) {
            if (ensureInMemory()) {
                callback.onSuccess(engineInput);
            } else {
                callback.onError(null);
            }
        }

        /**
         * Each non-null return adds a retain, which the caller then holds; null comes back when
         * ensureInMemory fails or no input is held.
         */
        public EngineImageInput getEngineInput() {
            if (ensureInMemory()) {
                if (engineInput  != null) {
                    engineInput.retain();
                    return engineInput;
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }

        /**
         * From FILE nothing changes, and from BOTH only memory is dropped. From NONE, or with no
         * input or buffer, it fails. From MEMORY the buffer is written to the dump path and then
         * memory is dropped, ending in FILE.
         */
        boolean swapToFile() {
            if (swapState == SwapState.FILE) {
                return true;
            } else if (swapState == SwapState.BOTH) {
                releaseMemory();
                return true;
            } else if (swapState == SwapState.NONE) {
                return false;
            } else if (engineInput == null) {
                return false;
            }
            NativeImageBuffer buffer = engineInput.getImageBuffer();
            if (buffer == null) {
                return false;
            }
            buffer.saveToFile(dumpFilePath);
            // Moving to BOTH before releaseMemory is what makes the release end in FILE; from
            // MEMORY it would end in NONE and the file would never be reopened.
            swapState = SwapState.BOTH;
            releaseMemory();
            return true;
        }

        /**
         * Drops the state's retain and moves MEMORY to NONE and BOTH to FILE, while FILE and NONE
         * stay as they are.
         */
        private void releaseMemory() {
            if (engineInput != null) {
                engineInput.release();
                this.engineInput = null;
            }
            if (swapState == SwapState.MEMORY) {
                swapState = SwapState.NONE;
            } else if (swapState == SwapState.BOTH) {
                swapState = SwapState.FILE;
            }
        }

        /**
         * Only FILE does work: the dump file is reopened, and on success the state becomes MEMORY;
         * a failed reopen leaves FILE, so a later call tries again.
         */
        private boolean ensureInMemory() {
            if (swapState == SwapState.MEMORY) {
                return true;
            } else if (swapState == SwapState.BOTH) {
                return true;
            } else if (swapState == SwapState.NONE) {
                return false;
            } else {
                this.engineInput = ImageSessionUtils.openImageSession(dumpFilePath, true);
                if (engineInput == null) {
                    return false;
                }
                swapState = SwapState.MEMORY;
                return true;
            }
        }

        /**
         * Releases any loaded input and ends in NONE, so afterwards loads fail and swapToFile
         * returns false; the path is returned whether or not a file was written.
         */
        public String takeDumpFilePath() {
            if (swapState == SwapState.BOTH || swapState == SwapState.MEMORY) {
                releaseMemory();
            }
            swapState = SwapState.NONE;
            return dumpFilePath;
        }

        @Override
        public String toString() {
            return "swapState=" + swapState + ", dumpFilePath=" + dumpFilePath;
        }
    }

    /**
     * Where the input lives: FILE means only in the dump file, MEMORY only loaded, BOTH in both,
     * and NONE nowhere usable.
     */
    private enum SwapState {
        FILE,
        MEMORY,
        BOTH,
        NONE,
        ;
    }

    @Override
    public String toString() {
        return "count=" + count + ", imageStateInfo={ " + imageStateInfo + " }, sessionStateImpl={ " + impl + " }";
    }

    public static final class Builder {
        private ImageEditState imageEditState;
        private int count;
        private ImageStateInfo imageStateInfo;
        private EngineImageInput engineImageInput;
        private SessionState previous;
        /**
         * count defaults to 0 and previous to null, and fineTuneTabType starts at NONE.
         */
        private FineTuneToolBar.FineTuneTabType fineTuneTabType = FineTuneToolBar.FineTuneTabType.NONE;

        public Builder imageEditState(ImageEditState imageEditState) {
            this.imageEditState = imageEditState;
            return this;
        }

        public Builder count(int count) {
            this.count = count;
            return this;
        }

        public Builder imageStateInfo(ImageStateInfo imageStateInfo) {
            this.imageStateInfo = imageStateInfo;
            return this;
        }

        public Builder engineImageInput(EngineImageInput engineImageInput) {
            this.engineImageInput = engineImageInput;
            return this;
        }

        public Builder previous(SessionState previous) {
            this.previous = previous;
            return this;
        }

        public Builder fineTuneTabType(FineTuneToolBar.FineTuneTabType fineTuneTabType) {
            this.fineTuneTabType = fineTuneTabType;
            return this;
        }

        public SessionState build() {
            return new SessionState(this);
        }
    }
}

/*
 * Holds one snapshot of an image's edit state: id, sizes, orientation, detected and tracked faces,
 * the selected face's lip regions, makeup and beauty modes, and edit data. Instances come only
 * from Builder; build() runs the constructor from the builder's fields, then sets the native face
 * infos and the saved edit result, which the constructor does not read. Most fields are final, but
 * faceIndex, the face lists and the lip regions can change later through the package-private
 * updateFaces and setters. FaceState and DataStore guard their values with synchronized methods.
 * Face lists and regions pass through VenusHelper copy helpers both in and out.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status;

import com.cyberlink.youcammakeup.jniproxy.LipStickRegions;
import com.cyberlink.youcammakeup.jniproxy.UIImageOrientation;
import com.google.common.base.Preconditions;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.VenusHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.EditDataHolder;
import com.pf.ymk.engine.DetectedFace;
import com.cyberlink.youcammakeup.jniproxy.FaceRect;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.MakeupMode;

import java.util.ArrayList;
import java.util.List;

public final class ImageStateInfo {

    public static Builder builder() {
        return new Builder();
    }


    /**
     * Kind of state; each constant fixes shouldOverrideSession, which is false only for GLOBAL,
     * and GLOBAL is also the Builder's default.
     */
    public enum Type {
        GLOBAL(false),
        FINE_TUNE(true),
        SWITCH_FACE(true),
        CAMERA(true),
        ;

        public final boolean shouldOverrideSession;

        Type(boolean shouldOverrideSession) {
            this.shouldOverrideSession = shouldOverrideSession;
        }
    }

    public final long imageId;
    public final long imageWidth;
    public final long imageHeight;
    public final UIImageOrientation orientation;
    /**
     * Both face lists are final and are only cleared and refilled, never swapped, which keeps
     * faceList, a view over detectedFaces, in step with them.
     */
    private final List<DetectedFace> detectedFaces = new ArrayList<>();
    private final List<DetectedFace> trackedFaces = new ArrayList<>();
    private final String defaultName;
    private final EditDataHolder editDataHolder;
    private final boolean restoreEnabled;
    private LipStickRegions regions, altRegions;
    public final MakeupMode makeupMode;
    public final BeautyMode beautyMode;
    public final Type type;
    public final ItemSubType itemSubType;
    /**
     * Starts at -2, the same default as the Builder, and updateFaces treats -2 and -1 as no
     * selected face and leaves the lip regions as they are. The field is public and not final, so
     * it can change after build.
     */
    public int faceIndex = -2;
    private String stateTag = "";
    /** Read-only view of the detected faces. */
    public final List<DetectedFace> faceList = java.util.Collections.unmodifiableList(detectedFaces);
    /** Feature points of the selected face; null when none were given. */
    public final com.cyberlink.youcammakeup.jniproxy.FaceDetectResult featurePoints;
    private final long sourceWidth;
    private final long sourceHeight;
    /**
     * Filled from a new ArrayList made in the constructor, so later calls to Builder.history do
     * not reach a built instance.
     */
    private final List<String> history;
    private final String sessionInfo;

    /**
     * Reads every field set on the Builder except uiFaceInfo, engineFaceInfo and the edit
     * snapshot, which build() applies after this runs.
     */
    private ImageStateInfo(Builder builder) {
        this.imageId = builder.imageId;
        this.imageWidth = builder.imageWidth;
        this.imageHeight = builder.imageHeight;
        this.orientation = builder.orientation;
        setDetectedFaces(builder.detectedFaces);
        setTrackedFaces(builder.trackedFaces);
        // The builder's regions already went through copyLipStickRegions in its setters, and they
        // pass through it once more here.
        this.regions = VenusHelper.copyLipStickRegions(builder.regions);
        this.altRegions = VenusHelper.copyLipStickRegions(builder.altRegions);
        this.faceIndex = builder.faceIndex;
        this.defaultName = builder.defaultName;
        this.editDataHolder = builder.editDataHolder;
        this.stateTag = builder.stateTag;
        this.makeupMode = builder.makeupMode;
        this.beautyMode = builder.beautyMode;
        this.type = builder.type;
        this.itemSubType = builder.itemSubType;
        this.restoreEnabled = builder.restoreEnabled;
        this.featurePoints = builder.featurePoints;
        this.sourceWidth = builder.sourceWidth;
        this.sourceHeight = builder.sourceHeight;
        this.history = new ArrayList<>(builder.history);
        this.sessionInfo = builder.sessionInfo;
    }

    private void setRegions(LipStickRegions regions) {
        this.regions = VenusHelper.copyLipStickRegions(regions);
    }

    private void setAltRegions(LipStickRegions altRegions) {
        this.altRegions = VenusHelper.copyLipStickRegions(altRegions);
    }

    /**
     * Both getters return the result of copyLipStickRegions rather than the stored field, just as
     * the setters do on the way in.
     */
    public LipStickRegions getRegions() {
        return VenusHelper.copyLipStickRegions(regions);
    }

    public LipStickRegions getAltRegions() {
        return VenusHelper.copyLipStickRegions(altRegions);
    }

    @Override
    public String toString() {
        return "imageId=" + imageId + ", imageWidth=" + imageWidth + ", imageHeight=" + imageHeight + ", orientation=" + orientation + ", makeupMode=" + makeupMode + ", beautyMode=" + beautyMode + ", type=" + type;
    }

    public String getDefaultName() {
        return defaultName;
    }

    /** The face the edit applies to, as the face model gave it back. */
    public static final class FaceState {
        private FaceRect faceInfo;

        public synchronized void setFaceInfo(FaceRect faceInfo) {
            this.faceInfo = faceInfo;
        }

        public synchronized FaceRect getFaceInfo() {
            return faceInfo;
        }
    }

    /**
     * One FaceState per instance; its synchronized methods let the face be set and read from
     * different threads. getFaceData reads it, and nothing in this class sets it.
     */
    private final FaceState faceState = new FaceState();

    public FaceState getFaceState() {
        return faceState;
    }

    /** The detected face of this image; null before detection. */
    public FaceRect getFaceData() {
        return faceState.getFaceInfo();
    }

    /**
     * Sets the selected face and replaces the detected faces. For any index other than -2 and -1,
     * it then reads that face's first and second regions from its feature points, so the index
     * must lie within the list. Example: updateFaces(faces, 0) with face 0 having feature points
     * stores that face's first and second regions; if face 0 or its points are null, both regions
     * become null. Regions are read from the passed list, not from the stored copy.
     */
    void updateFaces(List<DetectedFace> detectedFaces, int index) {
        faceIndex = index;
        setDetectedFaces(detectedFaces);
        if (faceIndex != -2 && faceIndex != -1) {
            LipStickRegions regions = detectedFaces.get(faceIndex) != null && detectedFaces.get(faceIndex).getFeaturePoints() != null ? detectedFaces.get(faceIndex).getFeaturePoints().getFirstRegions() : null;
            LipStickRegions altRegions = detectedFaces.get(faceIndex) != null && detectedFaces.get(faceIndex).getFeaturePoints() != null ? detectedFaces.get(faceIndex).getFeaturePoints().getSecondRegions() : null;
            setRegions(regions);
            setAltRegions(altRegions);
        }
    }

    /**
     * Clears before adding, so the call replaces the list; because detectedFaces is final and
     * wrapped by faceList, the read-only view shows each replacement.
     */
    void setDetectedFaces(List<DetectedFace> detectedFaces) {
        this.detectedFaces.clear();
        this.detectedFaces.addAll(VenusHelper.copyFaces(detectedFaces));
    }

    void setTrackedFaces(List<DetectedFace> trackedFaces) {
        this.trackedFaces.clear();
        this.trackedFaces.addAll(VenusHelper.copyFaces(trackedFaces));
    }

    public int getFaceIndex() {
        return faceIndex;
    }

    /**
     * Counts the stored detected faces; tracked faces are not included.
     */
    public int getFaceCount() {
        return detectedFaces.size();
    }

    public UIImageOrientation getOrientation() {
        return orientation;
    }

    /** Size of the source image; the image size when no source size was given. */
    public long getSourceWidth() {
        // Any value of 0 or below falls back to the image size. Example: sourceWidth never set (0)
        // with imageWidth 1080 gives 1080, while sourceWidth 4000 gives 4000.
        return sourceWidth > 0 ? sourceWidth : imageWidth;
    }

    public long getSourceHeight() {
        return sourceHeight > 0 ? sourceHeight : imageHeight;
    }

    /** Tags of the states this one was derived from, oldest first (a copy). */
    public List<String> getHistory() {
        return new ArrayList<>(history);
    }

    /** Name of the edit session this state belongs to; null when none was given. */
    public String getSessionInfo() {
        return sessionInfo;
    }

    /** The lip contours of the selected face: first the outer, then the inner. */
    public LipStickRegions getFirstRegions() {
        return getRegions();
    }

    public LipStickRegions getSecondRegions() {
        return getAltRegions();
    }

    /** The faces as the editor shows them. */
    public List<DetectedFace> getUiFaces() {
        // Same list as getFaces and getDetectedFaces, and each call goes through copyFaces again.
        return getDetectedFaces();
    }

    public List<DetectedFace> getFaces() {
        return getDetectedFaces();
    }

    /** The faces as the engine tracks them. */
    public List<DetectedFace> getEngineFaces() {
        // Backed by the tracked faces, which only the Builder and setTrackedFaces fill.
        return getTrackedFaces();
    }

    public List<DetectedFace> getDetectedFaces() {
        return VenusHelper.copyFaces(detectedFaces);
    }

    public List<DetectedFace> getTrackedFaces() {
        return VenusHelper.copyFaces(trackedFaces);
    }

    /**
     * May be null, because build() makes a holder only when an edit snapshot was given and no
     * holder was set.
     */
    public EditDataHolder getApplyEffectConfig() {
        return editDataHolder;
    }

    /** The edit state of the image (same holder as getApplyEffectConfig). */
    public EditDataHolder getEditState() {
        return editDataHolder;
    }

    /**
     * Created empty with each instance, and build() saves into it only when the Builder had an
     * edit snapshot.
     */
    private final DataStore dataStore = new DataStore();

    /** The edit result saved with this image state. */
    public DataStore getDataStore() {
        return dataStore;
    }

    /** Keeps a copy of the last edit result saved for the image. */
    public static final class DataStore {
        /**
         * Written only through save, so every read and write of it holds this object's lock.
         */
        private com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter saved;

        /**
         * A null edit center clears what was saved; otherwise editCenter.copy() is stored, not
         * editCenter itself.
         */
        public synchronized void save(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter editCenter) {
            saved = editCenter != null ? editCenter.copy() : null;
        }

        /** The saved edit result (a copy); null before anything was saved. */
        public synchronized com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter get() {
            return saved != null ? saved.copy() : null;
        }
    }

    public String getStateTag() {
        return stateTag;
    }

    private com.cyberlink.youcammakeup.jniproxy.NativeFaceInfo uiFaceInfo;
    private com.cyberlink.youcammakeup.jniproxy.NativeFaceInfo engineFaceInfo;

    /** The face data handed to the engine for display; null when none was given. */
    public com.cyberlink.youcammakeup.jniproxy.NativeFaceInfo getUiFaceInfo() {
        return uiFaceInfo;
    }

    /** The face data handed to the engine for the source image; null when none was given. */
    public com.cyberlink.youcammakeup.jniproxy.NativeFaceInfo getEngineFaceInfo() {
        return engineFaceInfo;
    }

    /** The edit result saved with the image, as a view onto the data store. */
    public EditInfo getEditInfo() {
        // Each call wraps the same DataStore in a new EditInfo, so an EditInfo taken earlier still
        // sees later saves.
        return new EditInfo(dataStore);
    }

    /** Whether the state keeps its edit for restoring. */
    public boolean isEnabled() {
        return isRestoreEnabled();
    }

    /**
     * A thin read-only view of a DataStore; its constructor is package-private, so outside code
     * gets one only from getEditInfo.
     */
    public static final class EditInfo {
        private final DataStore store;

        EditInfo(DataStore store) {
            this.store = store;
        }

        /** The saved edit result (a copy); null before anything was saved. */
        public com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter getDataEditCenter() {
            return store.get();
        }
    }

    /**
     * Set only through Builder.restoreEnabled, and false when that was never called.
     */
    public boolean isRestoreEnabled() {
        return restoreEnabled;
    }

    /**
     * Collects the values for ImageStateInfo. Setters return the builder for chaining and may be
     * called in any order, except that faceCount checks against the faces set so far.
     */
    public final static class Builder {
        private final List<DetectedFace> detectedFaces = new ArrayList<>();
        private final List<DetectedFace> trackedFaces = new ArrayList<>();
        /**
         * These three are read from StatusManager when the Builder is created. The Builder has no
         * setter for makeupMode, beautyMode or itemSubType, so a built state always carries the
         * values current at builder() time.
         */
        private MakeupMode makeupMode = StatusManager.getInstance().getMakeupMode();
        private BeautyMode beautyMode = StatusManager.getInstance().getBeautyMode();
        private Type type = Type.GLOBAL;
        private ItemSubType itemSubType = StatusManager.getInstance().getItemSubType();
        private long imageId;
        private long imageWidth;
        private long imageHeight;
        private UIImageOrientation orientation;
        private EditDataHolder editDataHolder;
        private String defaultName;
        private LipStickRegions regions, altRegions;
        /**
         * The default of -2 passes through to ImageStateInfo.faceIndex when faceIndex(...) is not
         * called.
         */
        private int faceIndex = -2;
        private String stateTag = "";
        private boolean restoreEnabled;

        public Builder imageId(final long imageId) {
            this.imageId = imageId;
            return this;
        }

        public Builder imageWidth(final long imageWidth) {
            this.imageWidth = imageWidth;
            return this;
        }

        public Builder imageHeight(final long imageHeight) {
            this.imageHeight = imageHeight;
            return this;
        }

        /**
         * width and height are aliases for imageWidth and imageHeight.
         */
        public Builder width(final long width) {
            return imageWidth(width);
        }

        public Builder height(final long height) {
            return imageHeight(height);
        }

        private long sourceWidth;
        private long sourceHeight;
        private com.cyberlink.youcammakeup.jniproxy.FaceDetectResult featurePoints;
        private final List<String> history = new ArrayList<>();
        private String sessionInfo;

        /**
         * A value of 0 or below, the default, makes getSourceWidth fall back to the image width.
         */
        public Builder sourceWidth(final long sourceWidth) {
            this.sourceWidth = sourceWidth;
            return this;
        }

        public Builder sourceHeight(final long sourceHeight) {
            this.sourceHeight = sourceHeight;
            return this;
        }

        public Builder faceList(List<DetectedFace> faces) {
            return detectedFaces(faces);
        }

        /** The count always follows the face list; a count that disagrees with it is rejected. */
        public Builder faceCount(final int faceCount) {
            // Example: after a faceList of 2 faces, faceCount(2) passes and faceCount(3) throws
            // IllegalArgumentException; called before any face list, only 0 passes.
            Preconditions.checkArgument(faceCount == detectedFaces.size(), "faceCount %s != faces %s", faceCount, detectedFaces.size());
            return this;
        }

        public Builder featurePoints(com.cyberlink.youcammakeup.jniproxy.FaceDetectResult featurePoints) {
            this.featurePoints = featurePoints;
            return this;
        }

        /**
         * Replaces the whole history, and null leaves it empty.
         */
        public Builder history(List<String> history) {
            this.history.clear();
            if (history != null) {
                this.history.addAll(history);
            }
            return this;
        }

        public Builder sessionInfo(String sessionInfo) {
            this.sessionInfo = sessionInfo;
            return this;
        }

        public Builder orientation(final UIImageOrientation orientation) {
            this.orientation = orientation;
            return this;
        }

        /**
         * Clears first, so a later call replaces the faces rather than adding to them;
         * faceList(...) is the same setter.
         */
        public Builder detectedFaces(List<DetectedFace> detectedFaces) {
            this.detectedFaces.clear();
            this.detectedFaces.addAll(VenusHelper.copyFaces(detectedFaces));
            return this;
        }

        public Builder trackedFaces(List<DetectedFace> trackedFaces) {
            this.trackedFaces.clear();
            this.trackedFaces.addAll(VenusHelper.copyFaces(trackedFaces));
            return this;
        }

        public Builder faceIndex(final int index) {
            this.faceIndex = index;
            return this;
        }

        public Builder editDataHolder(final EditDataHolder editDataHolder) {
            this.editDataHolder = editDataHolder;
            return this;
        }

        public Builder defaultName(final String defaultName) {
            this.defaultName = defaultName;
            return this;
        }

        public Builder regions(LipStickRegions regions) {
            this.regions = VenusHelper.copyLipStickRegions(regions);
            return this;
        }

        public Builder altRegions(LipStickRegions altRegions) {
            this.altRegions = VenusHelper.copyLipStickRegions(altRegions);
            return this;
        }

        public Builder stateTag(String tag) {
            this.stateTag = tag;
            return this;
        }

        public Builder type(final Type type) {
            // Null is rejected at once with a NullPointerException, so type is never null in a
            // built state.
            this.type = Preconditions.checkNotNull(type, "type can't be null");
            return this;
        }

        public Builder restoreEnabled(boolean restoreEnabled) {
            this.restoreEnabled = restoreEnabled;
            return this;
        }

        private com.cyberlink.youcammakeup.jniproxy.NativeFaceInfo uiFaceInfo;
        private com.cyberlink.youcammakeup.jniproxy.NativeFaceInfo engineFaceInfo;
        private com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.EditSnapshot editSnapshot;

        public Builder uiFaceInfo(com.cyberlink.youcammakeup.jniproxy.NativeFaceInfo faceInfo) {
            this.uiFaceInfo = faceInfo;
            return this;
        }

        public Builder engineFaceInfo(com.cyberlink.youcammakeup.jniproxy.NativeFaceInfo faceInfo) {
            this.engineFaceInfo = faceInfo;
            return this;
        }

        /**
         * The edit result saved with the state (see getDataStore()); it is also the state's edit
         * data holder when none is given.
         */
        public Builder editSnapshot(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.EditSnapshot snapshot) {
            this.editSnapshot = snapshot;
            return this;
        }

        public ImageStateInfo build() {
            // The holder must be made before the constructor runs, since the constructor copies
            // editDataHolder; an explicitly set holder wins over the snapshot.
            if (editDataHolder == null && editSnapshot != null) {
                editDataHolder = new EditDataHolder(editSnapshot.getDataEditCenter());
            }
            ImageStateInfo info = new ImageStateInfo(this);
            // The constructor does not read these values, so they are set on the instance here.
            // Example: with a snapshot and no holder, the holder wraps the snapshot's
            // DataEditCenter, and the data store also saves a copy of that DataEditCenter.
            info.uiFaceInfo = uiFaceInfo;
            info.engineFaceInfo = engineFaceInfo;
            if (editSnapshot != null) {
                info.dataStore.save(editSnapshot.getDataEditCenter());
            }
            return info;
        }
    }
}

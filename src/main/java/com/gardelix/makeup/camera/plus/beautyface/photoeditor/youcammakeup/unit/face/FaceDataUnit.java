/*
 * Reads face lists and the selected face index out of the kernel status manager, and holds static
 * feature-point caches that other code fills and later writes back onto DetectedFace objects. Face
 * lookups go through getSessionStatus, which picks the fine-tune or global edit state for the
 * current image id. Each list lookup first checks that the current image state has initialized
 * face info and otherwise returns an empty list, and single-face lookups fall back to EMPTY_FACE.
 * The cache methods work in pairs: a cache call stores its input through a copy helper, and a
 * later update or apply call writes it onto a face. clearCaches drops all three caches, so update
 * and apply calls after it do nothing.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.face;

import com.cyberlink.youcammakeup.jniproxy.FaceDetectResult;
import com.cyberlink.youcammakeup.jniproxy.FaceRect;
import com.cyberlink.youcammakeup.jniproxy.LipRegions;
import com.cyberlink.youcammakeup.jniproxy.LipStickRegions;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelaccess.KernelAccess;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.VenusHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.ImageEditState;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.ImageStateInfo;
import com.pf.common.utility.Log;
import com.pf.ymk.engine.DetectedFace;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class FaceDataUnit {
    /**
     * Shared immutable list returned when face info is missing, so callers get an empty list
     * instead of null but cannot add to it.
     */
    private static final List<DetectedFace> EMPTY_FACE_LIST = Collections.emptyList();
    /**
     * Sentinel returned by the single-face getters when a lookup fails; isEmptyFace recognizes it
     * by reference, so another DetectedFace built with the same argument is not treated as empty.
     */
    public static final DetectedFace EMPTY_FACE = new DetectedFace(0);
    /**
     * Set by cacheEngineFeaturePoints and cacheUiFeaturePoints, read by the update and apply
     * methods, and reset to null by clearCaches.
     */
    private static FaceDetectResult cachedEngineFeaturePoints;
    private static FaceDetectResult cachedUiFeaturePoints;
    /**
     * Set by cacheFeaturePair, read by applyFeaturePair and reset to null by clearCaches.
     */
    private static FaceFeaturePair cachedFeaturePair;

    /**
     * Holds two LipRegions and passes each through VenusHelper.copyLipRegions both when stored and
     * when returned, so callers work with what that helper hands back rather than with the fields.
     */
    public static final class FaceFeaturePair {
        private LipRegions first;
        private LipRegions second;

        public FaceFeaturePair(LipRegions lipRegions, LipRegions lipRegions2) {
            this.first = VenusHelper.copyLipRegions(lipRegions);
            this.second = VenusHelper.copyLipRegions(lipRegions2);
        }

        @Override
        public int hashCode() {
            // Hashes the x and y of all six points of both regions, 24 values in a fixed order;
            // both regions must be non-null here.
            return Objects.hash(
                    this.first.getFirstPoint().getX(), this.first.getFirstPoint().getY(),
                    this.first.getSecondPoint().getX(), this.first.getSecondPoint().getY(),
                    this.first.getThirdPoint().getX(), this.first.getThirdPoint().getY(),
                    this.first.getFourthPoint().getX(), this.first.getFourthPoint().getY(),
                    this.first.getFifthPoint().getX(), this.first.getFifthPoint().getY(),
                    this.first.getSixthPoint().getX(), this.first.getSixthPoint().getY(),
                    this.second.getFirstPoint().getX(), this.second.getFirstPoint().getY(),
                    this.second.getSecondPoint().getX(), this.second.getSecondPoint().getY(),
                    this.second.getThirdPoint().getX(), this.second.getThirdPoint().getY(),
                    this.second.getFourthPoint().getX(), this.second.getFourthPoint().getY(),
                    this.second.getFifthPoint().getX(), this.second.getFifthPoint().getY(),
                    this.second.getSixthPoint().getX(), this.second.getSixthPoint().getY());
        }

        @Override
        public boolean equals(Object object) {
            boolean firstEqual;
            boolean secondEqual = false;
            if (this == object) {
                return true;
            }
            if (object == null || getClass() != object.getClass()) {
                return false;
            }
            FaceFeaturePair faceFeaturePair = (FaceFeaturePair) object;
            // Two null regions count as equal, while a null on one side only leaves the flag false
            // because the isSameAs checks below run only when both sides are set. Example:
            // this.first null and the other's first set gives firstEqual false, so the pairs
            // differ.
            if (this.first == null && faceFeaturePair.first == null) {
                firstEqual = true;
            } else {
                firstEqual = false;
            }
            if (this.second == null && faceFeaturePair.second == null) {
                secondEqual = true;
            }
            if (this.first != null && faceFeaturePair.first != null) {
                firstEqual = this.first.isSameAs(faceFeaturePair.first);
            }
            if (this.second != null && faceFeaturePair.second != null) {
                secondEqual = this.second.isSameAs(faceFeaturePair.second);
            }
            if (firstEqual && secondEqual) {
                return true;
            }
            return false;
        }

        public LipRegions getFirst() {
            return VenusHelper.copyLipRegions(this.first);
        }

        public LipRegions getSecond() {
            return VenusHelper.copyLipRegions(this.second);
        }
    }

    // Feature points taken from the global session, used when no per-look points are stored.
    public static class FeatureCache {
        /**
         * Both start as EMPTY and change only through loadFromImageState or, for the engine
         * points, setEngineFeatures; the feature stores read and write engineFeatures for their
         * original entries.
         */
        private static FeaturePoints engineFeatures = FeaturePoints.EMPTY;
        private static FeaturePoints uiFeatures = FeaturePoints.EMPTY;

        public static FeaturePoints getEngineFeatures() {
            return engineFeatures;
        }

        /**
         * Rebuilds a FeaturePoints from the getters, and because FeaturePoints returns its first
         * argument from getFirst and its second from getSecond, the order is kept.
         */
        public static FeaturePoints copyUiFeatures() {
            return new FeaturePoints(uiFeatures.getFirst(), uiFeatures.getSecond());
        }

        /**
         * When the global session has no image state the previous points stay in place; otherwise
         * engine and UI points are both rebuilt from the same first and second regions.
         */
        public static void loadFromImageState() {
            ImageStateInfo currentImageState = FaceDataUnit.getSessionImageState(SessionType.GLOBAL);
            if (currentImageState != null) {
                engineFeatures = new FeaturePoints(currentImageState.getFirstRegions(), currentImageState.getSecondRegions());
                uiFeatures = new FeaturePoints(currentImageState.getFirstRegions(), currentImageState.getSecondRegions());
            }
        }

        public static void setEngineFeatures(FeaturePoints featurePoints) {
            engineFeatures = featurePoints;
        }
    }

    public static class FeaturePoints {
        /**
         * Shared default for FeatureCache until something is loaded or set.
         */
        public static FeaturePoints EMPTY = new FeaturePoints(new LipStickRegions(), new LipStickRegions());
        private final LipStickRegions exterior;
        private final LipStickRegions interior;

        /**
         * The first argument is kept as interior and returned by getFirst, the second as exterior
         * and returned by getSecond, so passing getFirst and getSecond back in rebuilds the same
         * order.
         */
        public FeaturePoints(LipStickRegions lipStickRegions, LipStickRegions lipStickRegions2) {
            this.interior = VenusHelper.copyLipStickRegions(lipStickRegions);
            this.exterior = VenusHelper.copyLipStickRegions(lipStickRegions2);
        }

        public LipStickRegions getFirst() {
            return VenusHelper.copyLipStickRegions(this.interior);
        }

        public LipStickRegions getSecond() {
            return VenusHelper.copyLipStickRegions(this.exterior);
        }
    }

    public enum SessionType {
        GLOBAL,
        FINE_TUNE
    }

    public static List<DetectedFace> getUiFaces() {
        return getSessionUiFaces(SessionType.GLOBAL);
    }

    public static List<DetectedFace> getSessionUiFaces(SessionType sessionType) {
        // Initialization is checked on the current image state, not on the requested session; the
        // session state must also be non-null, or the shared empty list comes back.
        if (KernelAccess.statusManager.getCurrentImageState().isFaceInfoInitialized()) {
            ImageStateInfo sessionImageState = getSessionImageState(sessionType);
            if (sessionImageState != null) {
                return sessionImageState.getUiFaces();
            }
        }
        Log.error("FaceDataUnit", "#sessionUiFaceList, face info is not initialized");
        return EMPTY_FACE_LIST;
    }

    public static List<DetectedFace> getEngineFaces() {
        return getSessionEngineFaces(SessionType.GLOBAL);
    }

    public static List<DetectedFace> getSessionEngineFaces(SessionType sessionType) {
        if (KernelAccess.statusManager.getCurrentImageState().isFaceInfoInitialized()) {
            // A session that is not initialized is only logged here; its faces are still returned
            // if its state exists.
            if (!getSessionStatus(sessionType).isFaceInfoInitialized()) {
                Log.error("FaceDataUnit", "sessionType " + sessionType + " face info is not initialized");
            }
            ImageStateInfo sessionImageState = getSessionImageState(sessionType);
            if (sessionImageState != null) {
                return sessionImageState.getEngineFaces();
            }
        }
        Log.error("FaceDataUnit", "#sessionEngineFaceList, face info is not initialized");
        return EMPTY_FACE_LIST;
    }

    public static ImageStateInfo getSessionImageState(SessionType sessionType) {
        return getSessionStatus(sessionType).getImageStateInfo();
    }

    /**
     * FINE_TUNE reads the fine-tune state for the current image id; GLOBAL, and any other value,
     * gets or creates the regular state for that id.
     */
    private static ImageEditState getSessionStatus(SessionType type) {
        ImageEditState editState;
        switch (type) {
            case FINE_TUNE:
                editState = KernelAccess.statusManager.getFineTuneImageState(KernelAccess.statusManager.getImageId());
                break;
            default:
                editState = KernelAccess.statusManager.getOrCreateImageState(KernelAccess.statusManager.getImageId());
        }
        return editState;
    }

    // Returns -2 while the face info is not initialized.
    public static int getCurrentFaceIndex() {
        // The index comes from the current image state and is used to index both sessions' lists.
        return KernelAccess.statusManager.getCurrentImageState().isFaceInfoInitialized() ? KernelAccess.statusManager.getCurrentImageState().getImageStateInfo().faceIndex : -2;
    }

    public static DetectedFace getCurrentUiFace() {
        return getSessionUiFace(SessionType.GLOBAL);
    }

    private static DetectedFace getSessionUiFace(SessionType sessionType) {
        try {
            // An out-of-range index, including -2 before face info is ready or any index into the
            // empty list, makes get throw, and the catch logs and returns EMPTY_FACE. Example:
            // uninitialized info gives an empty list and index -2, so the result is EMPTY_FACE.
            return getSessionUiFaces(sessionType).get(getCurrentFaceIndex());
        } catch (Throwable th) {
            // The logged list size is that of the global UI faces, whatever session was asked for.
            Log.error("FaceDataUnit", "#currentUiFace, index: " + getCurrentFaceIndex() + ", face list size: " + getUiFaces().size());
            return EMPTY_FACE;
        }
    }

    public static DetectedFace getCurrentEngineFace() {
        return getSessionEngineFace(SessionType.GLOBAL);
    }

    public static DetectedFace getSessionEngineFace(SessionType sessionType) {
        try {
            return getSessionEngineFaces(sessionType).get(getCurrentFaceIndex());
        } catch (Throwable th) {
            Log.error("FaceDataUnit", "#currentEngineFace, index: " + getCurrentFaceIndex() + ", face list size: " + getEngineFaces().size());
            return EMPTY_FACE;
        }
    }

    public static void cacheEngineFeaturePoints(FaceDetectResult faceDetectResult) {
        Log.trace("FaceDataUnit", "cache EngineFeaturePoints");
        cachedEngineFeaturePoints = DetectedFace.copyFeaturePoints(faceDetectResult);
    }

    public static void updateEngineFeaturePoints(DetectedFace detectedFace) {
        // With nothing cached, for instance after clearCaches, the face is left untouched;
        // otherwise all of its feature points are replaced.
        if (cachedEngineFeaturePoints != null) {
            Log.trace("FaceDataUnit", "updateEngineFeaturePoints");
            detectedFace.setFeaturePoints(cachedEngineFeaturePoints);
        }
    }

    public static void cacheUiFeaturePoints(FaceDetectResult faceDetectResult) {
        Log.trace("FaceDataUnit", "cache UiFeaturePoints");
        cachedUiFeaturePoints = DetectedFace.copyFeaturePoints(faceDetectResult);
    }

    public static void updateUiFeaturePoints(DetectedFace detectedFace) {
        if (cachedUiFeaturePoints != null) {
            Log.trace("FaceDataUnit", "updateUiFeaturePoints");
            detectedFace.setFeaturePoints(cachedUiFeaturePoints);
        }
    }

    public static void clearCaches() {
        cachedUiFeaturePoints = null;
        cachedEngineFeaturePoints = null;
        cachedFeaturePair = null;
    }

    public static void applyUiFeaturePoints(DetectedFace detectedFace) {
        // Unlike updateUiFeaturePoints, this keeps the face's other feature points and swaps in
        // only the first and second regions from the UI cache, working on a copy that is then set
        // back on the face. A null face or an empty cache does nothing.
        if (detectedFace != null && cachedUiFeaturePoints != null) {
            FaceDetectResult featurePoints = DetectedFace.copyFeaturePoints(detectedFace.getFeaturePoints());
            featurePoints.setFirstRegions(cachedUiFeaturePoints.getFirstRegions());
            featurePoints.setSecondRegions(cachedUiFeaturePoints.getSecondRegions());
            detectedFace.setFeaturePoints(featurePoints);
        }
    }

    public static void cacheFeaturePair(FaceFeaturePair faceFeaturePair) {
        // Rebuilds the pair from the argument's getters, so a null argument throws.
        cachedFeaturePair = new FaceFeaturePair(faceFeaturePair.getFirst(), faceFeaturePair.getSecond());
    }

    public static void applyFeaturePair(DetectedFace detectedFace) {
        // Does nothing before cacheFeaturePair has run or after clearCaches.
        if (cachedFeaturePair != null) {
            detectedFace.setRegions(cachedFeaturePair.getFirst(), cachedFeaturePair.getSecond());
        }
    }

    public static boolean isEmptyFace(DetectedFace detectedFace) {
        return detectedFace == null || detectedFace == EMPTY_FACE;
    }

    public static boolean isValidFaceRect(FaceRect faceRect) {
        // Rejects null and rects with zero width or height, such as top 10 and bottom 10; inverted
        // rects with top greater than bottom still pass.
        return faceRect != null && faceRect.getTop() != faceRect.getBottom() && faceRect.getLeft() != faceRect.getRight();
    }
}

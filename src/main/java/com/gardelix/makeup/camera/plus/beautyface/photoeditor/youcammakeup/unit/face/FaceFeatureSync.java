/*
 * Records per-session lip and feature point sets in two in-memory stores reached through Stylist:
 * a default store keyed by look id and an eyebrow store keyed by pattern id. Whether the current
 * beauty mode is EYE_BROW picks both the store and the key. syncFromImageState reads the selected
 * UI face from an image state and writes its UI points, engine regions and enabled flag through a
 * SyncTask subclass. pushFeatures writes regions handed in directly, hasStoredFeatures reads only
 * the enabled flag, and copyFeatures clones one default-store session into another. Writes for the
 * original look or an ORIGINAL eyebrow pattern go to the shared FaceDataUnit.FeatureCache instead
 * of a store's map.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.face;

import android.text.TextUtils;

import com.cyberlink.youcammakeup.jniproxy.FaceDetectResult;
import com.cyberlink.youcammakeup.jniproxy.LipRegions;
import com.cyberlink.youcammakeup.jniproxy.LipStickRegions;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelaccess.KernelAccess;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.BeautifierTaskInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.Stylist;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.ImageStateInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.pf.common.utility.Log;
import com.pf.ymk.engine.DetectedFace;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FaceFeatureSync {

    /**
     * Template for one sync pass: subclasses supply the session key and the three store writes,
     * while run picks the face and calls them in a fixed order.
     */
    private static abstract class SyncTask implements Runnable {
        protected final ImageStateInfo imageState;

        SyncTask(ImageStateInfo imageStateInfo) {
            this.imageState = imageStateInfo;
        }

        @Override
        public void run() {
            boolean enabled;
            String sessionKey = sessionKey();
            // No bounds check is made, so faceIndex must point into the UI face list or get throws
            // out of run; the key is computed once beforehand so all three writes share it.
            DetectedFace detectedFace = this.imageState.getUiFaces().get(this.imageState.faceIndex);
            // UI points come from the face's feature points, while engine points come from the
            // face's own regions.
            storeUiPoints(sessionKey, detectedFace.getFeaturePoints().getFirstRegions(), detectedFace.getFeaturePoints().getSecondRegions());
            storeEnginePoints(sessionKey, detectedFace.getFirstRegions(), detectedFace.getSecondRegions());
            if (this.imageState.isEnabled()) {
                enabled = true;
            } else {
                enabled = false;
            }
            storeFlag(sessionKey, enabled);
        }

        protected abstract String sessionKey();

        protected abstract void storeEnginePoints(String sessionId, LipRegions lipRegions, LipRegions lipRegions2);

        protected abstract void storeFlag(String sessionId, boolean enabled);

        protected abstract void storeUiPoints(String sessionId, LipStickRegions lipStickRegions, LipStickRegions lipStickRegions2);
    }

    /**
     * Writes under the pattern id into the eyebrow store and, whenever the look id is non-empty,
     * repeats the same write into the default store under that look id.
     */
    private static final class EyebrowPatternSyncTask extends SyncTask {
        EyebrowPatternSyncTask(ImageStateInfo imageStateInfo) {
            super(imageStateInfo);
        }

        @Override
        protected String sessionKey() {
            return this.imageState.getEditInfo().getDataEditCenter().getPatternEntry().getPatternId();
        }

        @Override
        protected void storeUiPoints(String sessionId, LipStickRegions lipStickRegions, LipStickRegions lipStickRegions2) {
            Stylist.getInstance().getEyebrowFeatureStore().storeUiFeatures(sessionId, new FaceDataUnit.FeaturePoints(lipStickRegions, lipStickRegions2));
            // The look id is read again on each write, so it reflects the data edit center at the
            // time of that call.
            String engineSessionKey = getEngineSessionKey();
            if (!TextUtils.isEmpty(engineSessionKey)) {
                Stylist.getInstance().getDefaultFeatureStore().storeUiFeatures(engineSessionKey, new FaceDataUnit.FeaturePoints(lipStickRegions, lipStickRegions2));
            }
        }

        @Override
        protected void storeEnginePoints(String sessionId, LipRegions lipRegions, LipRegions lipRegions2) {
            Stylist.getInstance().getEyebrowFeatureStore().storeEngineFeatures(sessionId, new FaceDataUnit.FaceFeaturePair(lipRegions, lipRegions2));
            String engineSessionKey = getEngineSessionKey();
            if (!TextUtils.isEmpty(engineSessionKey)) {
                Stylist.getInstance().getDefaultFeatureStore().storeEngineFeatures(engineSessionKey, new FaceDataUnit.FaceFeaturePair(lipRegions, lipRegions2));
            }
        }

        @Override
        protected void storeFlag(String sessionId, boolean enabled) {
            Stylist.getInstance().getEyebrowFeatureStore().setEnabled(sessionId, enabled);
            String engineSessionKey = getEngineSessionKey();
            if (!TextUtils.isEmpty(engineSessionKey)) {
                Stylist.getInstance().getDefaultFeatureStore().setEnabled(engineSessionKey, enabled);
            }
        }

        private String getEngineSessionKey() {
            return this.imageState.getEditInfo().getDataEditCenter().getLookId();
        }
    }

    /**
     * Writes only to the default store, keyed by look id.
     */
    private static final class LookSyncTask extends SyncTask {
        LookSyncTask(ImageStateInfo imageStateInfo) {
            super(imageStateInfo);
        }

        @Override
        protected String sessionKey() {
            return this.imageState.getEditInfo().getDataEditCenter().getLookId();
        }

        @Override
        protected void storeUiPoints(String sessionId, LipStickRegions lipStickRegions, LipStickRegions lipStickRegions2) {
            Stylist.getInstance().getDefaultFeatureStore().storeUiFeatures(sessionId, new FaceDataUnit.FeaturePoints(lipStickRegions, lipStickRegions2));
        }

        @Override
        protected void storeEnginePoints(String sessionId, LipRegions lipRegions, LipRegions lipRegions2) {
            Stylist.getInstance().getDefaultFeatureStore().storeEngineFeatures(sessionId, new FaceDataUnit.FaceFeaturePair(lipRegions, lipRegions2));
        }

        @Override
        protected void storeFlag(String sessionId, boolean enabled) {
            Stylist.getInstance().getDefaultFeatureStore().setEnabled(sessionId, enabled);
        }
    }

    public static void syncFromImageState(ImageStateInfo imageStateInfo) {
        // A null state, or one without a pattern entry, is skipped, even for the look task that
        // keys by look id.
        if (hasFaceInfo(imageStateInfo)) {
            // Non-eyebrow modes use LookSyncTask, which writes to the default store, and eyebrow
            // mode uses EyebrowPatternSyncTask, which writes to the eyebrow store.
            if (isNonEyebrowMode()) {
                new LookSyncTask(imageStateInfo).run();
            } else {
                new EyebrowPatternSyncTask(imageStateInfo).run();
            }
        }
    }

    public static void pushFeatures(BeautifierTaskInfo beautifierTaskInfo, LipStickRegions lipStickRegions, LipStickRegions lipStickRegions2, LipRegions lipRegions, LipRegions lipRegions2) {
        // Both LipStickRegions must be non-null; the LipRegions are passed on as given.
        if (beautifierTaskInfo != null && lipStickRegions != null && lipStickRegions2 != null) {
            boolean isNonEyebrowMode = isNonEyebrowMode();
            String sessionId;
            // Non-eyebrow mode keys by the task's look id and eyebrow mode by resolveSessionId; an
            // empty id drops the whole call.
            if (isNonEyebrowMode()) {
                sessionId = beautifierTaskInfo.getLookId();
            } else {
                sessionId = resolveSessionId();
            }
            if (!TextUtils.isEmpty(sessionId)) {
                if (isNonEyebrowMode) {
                    Stylist.getInstance().getDefaultFeatureStore().storeUiFeatures(sessionId, new FaceDataUnit.FeaturePoints(lipStickRegions, lipStickRegions2));
                    Stylist.getInstance().getDefaultFeatureStore().storeEngineFeatures(sessionId, new FaceDataUnit.FaceFeaturePair(lipRegions, lipRegions2));
                    // The enabled flag is only ever set to true here, so a disabled task leaves
                    // any earlier flag in place, unlike SyncTask, which also clears it.
                    if (beautifierTaskInfo.isEnabled()) {
                        Stylist.getInstance().getDefaultFeatureStore().setEnabled(sessionId, true);
                    }
                } else {
                    Stylist.getInstance().getEyebrowFeatureStore().storeUiFeatures(sessionId, new FaceDataUnit.FeaturePoints(lipStickRegions, lipStickRegions2));
                    Stylist.getInstance().getEyebrowFeatureStore().storeEngineFeatures(sessionId, new FaceDataUnit.FaceFeaturePair(lipRegions, lipRegions2));
                    if (beautifierTaskInfo.isEnabled()) {
                        Stylist.getInstance().getEyebrowFeatureStore().setEnabled(sessionId, true);
                        // The copy into the default store under the look id happens only for
                        // enabled tasks, whereas EyebrowPatternSyncTask copies on every sync.
                        if (!TextUtils.isEmpty(beautifierTaskInfo.getLookId())) {
                            String lookId = beautifierTaskInfo.getLookId();
                            Stylist.getInstance().getDefaultFeatureStore().storeUiFeatures(lookId, new FaceDataUnit.FeaturePoints(lipStickRegions, lipStickRegions2));
                            Stylist.getInstance().getDefaultFeatureStore().storeEngineFeatures(lookId, new FaceDataUnit.FaceFeaturePair(lipRegions, lipRegions2));
                            Stylist.getInstance().getDefaultFeatureStore().setEnabled(lookId, true);
                        }
                    }
                }
            }
        }
    }

    private static String resolveSessionId() {
        // Prefers the status manager's first path; when that is empty it falls back to the pattern
        // id of the global image state for the current image, and if that state has no pattern
        // entry the empty first path is returned, so pushFeatures skips the write.
        String firstPath = KernelAccess.statusManager.getFirstPath();
        if (TextUtils.isEmpty(firstPath)) {
            long imageId = StatusManager.getInstance().getImageId();
            ImageStateInfo imageStateInfo = KernelAccess.statusManager.getOrCreateImageState(imageId).getImageStateInfo();
            if (hasFaceInfo(imageStateInfo)) {
                firstPath = imageStateInfo.getEditInfo().getDataEditCenter().getPatternEntry().getPatternId();
            }
        }
        return firstPath;
    }

    private static boolean hasFaceInfo(ImageStateInfo imageStateInfo) {
        // True only when the state, its edit info, data edit center and pattern entry are all
        // non-null.
        return (imageStateInfo == null || imageStateInfo.getEditInfo() == null || imageStateInfo.getEditInfo().getDataEditCenter() == null || imageStateInfo.getEditInfo().getDataEditCenter().getPatternEntry() == null) ? false : true;
    }

    private static boolean isNonEyebrowMode() {
        return StatusManager.getInstance().getBeautyMode() != BeautyMode.EYE_BROW;
    }

    public static boolean hasStoredFeatures(DataEditCenter dataEditCenter) {
        try {
            boolean isNonEyebrowMode = isNonEyebrowMode();
            // In eyebrow mode a missing pattern entry throws here, and the catch turns that and
            // any other exception into false.
            String sessionKey = isNonEyebrowMode ? dataEditCenter.getLookId() : dataEditCenter.getPatternEntry().getPatternId();
            if (TextUtils.isEmpty(sessionKey)) {
                return false;
            }
            // Only the enabled flag is consulted, so a session with stored points but no flag
            // reports false.
            if (isNonEyebrowMode) {
                return Stylist.getInstance().getDefaultFeatureStore().isEnabled(sessionKey);
            }
            return Stylist.getInstance().getEyebrowFeatureStore().isEnabled(sessionKey);
        } catch (Exception e) {
            return false;
        }
    }

    public static void copyFeatures(String sourceSessionId, String targetSessionId) {
        if (!TextUtils.isEmpty(sourceSessionId) && !TextUtils.isEmpty(targetSessionId)) {
            // Copies only within the default store.
            DefaultFeatureStore store = Stylist.getInstance().getDefaultFeatureStore();
            // A locked source locks the target too, but an unlocked source never unlocks a locked
            // target.
            if (!store.isUnlocked(sourceSessionId)) {
                store.lockSession(targetSessionId);
            }
            // getUiFeatures falls back to the FeatureCache engine points for a source with no
            // entry, so the target usually receives those rather than null.
            FaceDataUnit.FeaturePoints uiFeatures = store.getUiFeatures(sourceSessionId);
            if (uiFeatures != null) {
                store.storeUiFeatures(targetSessionId, new FaceDataUnit.FeaturePoints(uiFeatures.getFirst(), uiFeatures.getSecond()));
            } else {
                store.storeUiFeatures(targetSessionId, (FaceDataUnit.FeaturePoints) null);
            }
            // A source with no engine pair yields null, and storing null removes the target's
            // pair, so afterwards the target matches the source.
            FaceDataUnit.FaceFeaturePair engineFeatures = store.getEngineFeatures(sourceSessionId);
            if (engineFeatures != null) {
                store.storeEngineFeatures(targetSessionId, new FaceDataUnit.FaceFeaturePair(engineFeatures.getFirst(), engineFeatures.getSecond()));
            } else {
                store.storeEngineFeatures(targetSessionId, (FaceDataUnit.FaceFeaturePair) null);
            }
            // The flag is copied either way: a disabled source removes the target from the enabled
            // set.
            boolean isEnabled = store.isEnabled(sourceSessionId);
            store.setEnabled(targetSessionId, isEnabled);
            return;
        }
    }

    /**
     * Per-session state behind both stores: locked ids, UI points, engine pairs and enabled ids;
     * subclasses decide where UI points and flags actually go.
     */
    private static abstract class FeatureStore {
        /**
         * Only read by isUnlocked and written by lockSession; copyFeatures uses it to carry a lock
         * from source to target.
         */
        private final Set<String> lockedSessions = new HashSet<>();
        private final Map<String, FaceDataUnit.FeaturePoints> uiFeaturesBySession = new HashMap<>();
        private final Map<String, FaceDataUnit.FaceFeaturePair> engineFeaturesBySession = new HashMap<>();
        private final Set<String> enabledSessions = new HashSet<>();

        public final boolean isUnlocked(String sessionId) {
            return !this.lockedSessions.contains(sessionId);
        }

        public final void lockSession(String sessionId) {
            this.lockedSessions.add(sessionId);
        }

        void putUiFeatures(String key, FaceDataUnit.FeaturePoints value) {
            this.uiFeaturesBySession.put(key, value);
        }

        public FaceDataUnit.FeaturePoints getUiFeatures(String sessionId) {
            // A session with no entry falls back to the FeatureCache engine points, while an entry
            // stored as null returns null, since the key is checked rather than the value.
            return this.uiFeaturesBySession.containsKey(sessionId) ? this.uiFeaturesBySession.get(sessionId) : FaceDataUnit.FeatureCache.getEngineFeatures();
        }

        // Incomplete pairs are not kept.
        void putEngineFeatures(String key, FaceDataUnit.FaceFeaturePair value) {
            // A null pair, or one whose getters return null, removes any existing entry instead of
            // storing it, so getEngineFeatures then returns null for that key.
            if (value == null || value.getFirst() == null || value.getSecond() == null) {
                this.engineFeaturesBySession.remove(key);
            } else {
                this.engineFeaturesBySession.put(key, value);
            }
        }

        public final FaceDataUnit.FaceFeaturePair getEngineFeatures(String sessionId) {
            // Returns null when no pair is stored.
            return this.engineFeaturesBySession.containsKey(sessionId) ? this.engineFeaturesBySession.get(sessionId) : null;
        }

        protected abstract void storeEngineFeatures(String sessionId, FaceDataUnit.FaceFeaturePair faceFeaturePair);

        protected abstract void storeUiFeatures(String sessionId, FaceDataUnit.FeaturePoints featurePoints);

        protected abstract void storeFlag(String sessionId, boolean flag);

        public void setEnabled(String sessionId, boolean enabled) {
            // Disabling removes the id, so isEnabled treats never-set and disabled sessions alike.
            if (enabled) {
                this.enabledSessions.add(sessionId);
            } else {
                this.enabledSessions.remove(sessionId);
            }
        }

        public boolean isEnabled(String sessionId) {
            return this.enabledSessions.contains(sessionId);
        }
    }

    public static class EyebrowFeatureStore extends FeatureStore {
        /**
         * Built when the class is first loaded, which runs the constructor below against the
         * kernel's current edit result and selected UI face.
         */
        public static final EyebrowFeatureStore INSTANCE = new EyebrowFeatureStore();

        @Override
        protected final void storeEngineFeatures(String sessionId, FaceDataUnit.FaceFeaturePair faceFeaturePair) {
            putEngineFeatures(sessionId, faceFeaturePair);
        }

        public EyebrowFeatureStore() {
            DataEditCenter.PatternEntry patternEntry = KernelAccess.currentEditResult().getPatternEntry();
            // Seeds the store only when the current edit has a pattern with a non-empty id: that
            // id is locked, then given the selected UI face's points, its regions as the engine
            // pair, and an enabled flag that is true only when the current image state exists and
            // is enabled.
            if (patternEntry != null && !TextUtils.isEmpty(patternEntry.getPatternId())) {
                lockSession(patternEntry.getPatternId());
                DetectedFace currentUiFace = FaceDataUnit.getCurrentUiFace();
                FaceDetectResult featurePoints = currentUiFace.getFeaturePoints();
                storeUiFeatures(patternEntry.getPatternId(), new FaceDataUnit.FeaturePoints(featurePoints.getFirstRegions(), featurePoints.getSecondRegions()));
                storeEngineFeatures(patternEntry.getPatternId(), new FaceDataUnit.FaceFeaturePair(currentUiFace.getFirstRegions(), currentUiFace.getSecondRegions()));
                ImageStateInfo currentImageState = KernelAccess.currentImageState();
                storeFlag(patternEntry.getPatternId(), (currentImageState == null || !currentImageState.isEnabled()) ? false : true);
            }
        }

        // The original pattern keeps its points in the shared cache.
        @Override
        protected final void storeUiFeatures(String patternId, FaceDataUnit.FeaturePoints featurePoints) {
            // An unknown pattern id is logged with a stack trace and the write is dropped. An
            // ORIGINAL pattern gets no map entry, so getUiFeatures for it falls back to the same
            // FeatureCache points.
            YMKPrimitiveData.PatternPrimitive pattern = PanelDataCenter.getPattern(patternId);
            if (pattern == null) {
                Log.error("EyebrowMap", "updatePair, pattern is null, id: " + patternId + ", makeupMode: " + KernelAccess.statusManager.getMakeupMode() + ", beautyMode: " + KernelAccess.statusManager.getBeautyMode(), new Throwable("Eyebrow updatePair, pattern is null! pattern id: " + patternId));
                return;
            }
            switch (pattern.getEyebrowMode()) {
                case ORIGINAL:
                    FaceDataUnit.FeatureCache.setEngineFeatures(featurePoints);
                    break;
                default:
                    putUiFeatures(patternId, featurePoints);
                    break;
            }
        }

        @Override
        protected final void storeFlag(String sessionId, boolean enabled) {
            setEnabled(sessionId, enabled);
        }
    }

    public static class DefaultFeatureStore extends FeatureStore {
        /**
         * Created at class load with empty collections.
         */
        public static final DefaultFeatureStore INSTANCE = new DefaultFeatureStore();

        @Override
        protected final void storeEngineFeatures(String key, FaceDataUnit.FaceFeaturePair faceFeaturePair) {
            putEngineFeatures(key, faceFeaturePair);
        }

        @Override
        public final FaceDataUnit.FeaturePoints getUiFeatures(String sessionId) {
            // The original look always reads the shared cache; it never has a map entry because
            // storeUiFeatures redirects that key.
            if ("default_original_looks".equals(sessionId)) {
                return FaceDataUnit.FeatureCache.getEngineFeatures();
            }
            return super.getUiFeatures(sessionId);
        }

        // The original look keeps its points in the shared cache.
        @Override
        protected final void storeUiFeatures(String sessionId, FaceDataUnit.FeaturePoints featurePoints) {
            // An empty id is treated like the original look and also goes to the shared cache,
            // which ORIGINAL eyebrow patterns write as well, so either store can overwrite the
            // other's original points.
            if (TextUtils.isEmpty(sessionId) || "default_original_looks".equals(sessionId)) {
                FaceDataUnit.FeatureCache.setEngineFeatures(featurePoints);
            } else {
                putUiFeatures(sessionId, featurePoints);
            }
        }

        @Override
        protected final void storeFlag(String sessionId, boolean enabled) {
            setEnabled(sessionId, enabled);
        }
    }
}

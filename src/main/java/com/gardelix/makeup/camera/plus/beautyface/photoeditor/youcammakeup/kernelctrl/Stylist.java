/*
 * Process-wide singleton holding the photo editor's current state: the panel's pattern, palette,
 * colours and intensities, the update and render dirty flags, face models, wig editing state,
 * accessory placements and masks. Edits are queued as StylistTasks on one daemon thread. Each run
 * installs the task's edit data as the current DataEditCenter, passes it to StatusManager unless
 * the task is a preview, and completes a future with the task info. render and createBitmap use
 * the same thread, so they run after every task queued before them. resetAll clears the static
 * mode and edit data together with the instance's selection.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl;

import android.graphics.Bitmap;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.EditDataHolder;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.face.FaceFeatureSync;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.ymk.engine.DetectedFace;
import com.pf.ymk.engine.FaceInfo;
import com.cyberlink.youcammakeup.jniproxy.FaceRect;
import com.pf.ymk.model.BeautyMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Applies the edit data of the photo editor panels: it keeps the panel's current selection and
 * runs {@link StylistTask}s one after another, handing their edit data to the status manager.
 * The rendering engine behind it is a stand-in, so a run changes no pixels.
 */
public final class Stylist {

    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final Stylist INSTANCE = new Stylist();

    /**
     * Never null: setBeautyMode and resetAll both store UNDEFINED in place of null.
     */
    private static volatile BeautyMode beautyMode = BeautyMode.UNDEFINED;
    private static volatile boolean forceApply;
    /**
     * The current edit data. It is set by setDataEditCenter and by each executed task run, and
     * read by getDataEditor and getEditDataHolder.
     */
    private static volatile DataEditCenter dataEditCenter;

    /**
     * Names a part of the photo a panel edits, so a run can focus the viewer on it.
     */
    public static final class StylistTarget {
        private final String name;

        /**
         * Only code in this package can create targets; other packages use the fixed instance
         * fields declared below.
         */
        StylistTarget(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public enum MotionName {
        NONE, PAN, ZOOM, ROTATE
    }

    /**
     * Whether a wig is worn and which one.
     */
    public static final class WigState {
        private final boolean enabled;
        private final String patternGuid;

        public WigState(boolean enabled, String patternGuid) {
            this.enabled = enabled;
            this.patternGuid = patternGuid;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public String getPatternGuid() {
            return patternGuid;
        }
    }

    public enum Effect {
        CONTOUR, HIGHLIGHT
    }

    /**
     * Told to show or hide the guide lines of the selected SKU item.
     */
    public interface GuideLineListener {
        void onGuideLineChanged(boolean visible);
    }

    /**
     * Eyebrow shape values (each 0..100) the next eyebrow run uses.
     */
    public static final class EyebrowParams {
        /**
         * Each value starts at 50, the middle of the 0..100 range, and initEyebrowState puts them
         * back there.
         */
        public int arch = 50;
        public int thickness = 50;
        public int position = 50;
    }

    /**
     * Whether the panel animates while a run is busy.
     */
    public static final class AnimationUnit {
        /**
         * Volatile because a task run clears it on the Stylist thread while other threads may read
         * it.
         */
        private volatile boolean animating;

        public boolean isAnimating() {
            return animating;
        }

        public void setAnimating(boolean animating) {
            this.animating = animating;
        }
    }

    /**
     * Told when a run is done.
     */
    public interface TaskCallback {
        void onTaskDone(BeautifierTaskInfo info);
    }

    /**
     * One shared target per part of the photo, each named by the string that getName and toString
     * return.
     */
    public final StylistTarget eyeWearTarget = new StylistTarget("eyeWear");
    public final StylistTarget necklaceTarget = new StylistTarget("necklace");
    public final StylistTarget earringsTarget = new StylistTarget("earrings");
    public final StylistTarget hatTarget = new StylistTarget("hat");
    public final StylistTarget hairBandTarget = new StylistTarget("hairBand");
    public final StylistTarget teethWhitenerTarget = new StylistTarget("teethWhitener");
    public final StylistTarget skinSmootherTarget = new StylistTarget("skinSmoother");
    public final StylistTarget shineRemovalTarget = new StylistTarget("shineRemoval");
    public final StylistTarget redEyeRemovalTarget = new StylistTarget("redEyeRemoval");
    public final StylistTarget faceReshaperTarget = new StylistTarget("faceReshaper");
    public final StylistTarget eyeSparkleTarget = new StylistTarget("eyeSparkle");
    public final StylistTarget eyeEnlargerTarget = new StylistTarget("eyeEnlarger");
    public final StylistTarget eyeBagRemovalTarget = new StylistTarget("eyeBagRemoval");
    public final StylistTarget blemishRemovalTarget = new StylistTarget("blemishRemoval");
    public final StylistTarget noseContourTarget = new StylistTarget("noseContour");

    public final Effect contourEffect = Effect.CONTOUR;
    public final Effect highlightEffect = Effect.HIGHLIGHT;
    public final EyebrowParams eyebrowParams = new EyebrowParams();

    /** Pattern guids left out of the current run (e.g. patterns the engine cannot fine-tune). */
    public static final class PatternFilter {
        /**
         * Synchronized, so filters can be added and checked from different threads. isFiltered
         * reports a null guid as not filtered without asking the set.
         */
        private final java.util.Set<String> filtered = java.util.Collections.synchronizedSet(new java.util.HashSet<String>());

        public boolean isFiltered(String patternGuid) {
            return patternGuid != null && filtered.contains(patternGuid);
        }

        public void add(String patternGuid) {
            filtered.add(patternGuid);
        }

        public void clear() {
            filtered.clear();
        }
    }

    private final PatternFilter patternFilter = new PatternFilter();

    public PatternFilter getPatternFilter() {
        return patternFilter;
    }

    /** The eyebrow panel starts from the middle shape values and no filtered pattern. */
    public void initEyebrowState() {
        eyebrowParams.arch = 50;
        eyebrowParams.thickness = 50;
        eyebrowParams.position = 50;
        patternFilter.clear();
    }
    public final AnimationUnit panelAnimationUnit = new AnimationUnit();
    /**
     * Any guide line change, whether shown or hidden, only asks for a new frame; the visibility
     * value is not consulted.
     */
    public final GuideLineListener skuGuideLineListener = visible -> setNeedRender(true);

    /**
     * Ready-made callbacks for task builders. Each one only sets or clears the dirty flags or the
     * panel animation, and runs on the Stylist thread after a successful run.
     */
    public final TaskCallback renderCallback = info -> setNeedRender(false);
    public final TaskCallback previewCallback = info -> setNeedRender(true);
    public final TaskCallback taskCallback = info -> setNeedUpdate(false);
    public final TaskCallback showNormalUi = info -> panelAnimationUnit.setAnimating(false);
    /**
     * Clears both flags, as finishApply does.
     */
    public final TaskCallback refreshCallback = info -> {
        setNeedUpdate(false);
        setNeedRender(false);
    };

    /**
     * One worker thread runs tasks and renders strictly in submission order. It is a daemon
     * thread, so it never keeps the process alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Stylist");
        t.setDaemon(true);
        return t;
    });
    /**
     * Tasks queued but not yet started. apply removes a task when its run begins, and clearTasks
     * empties the list so runs still queued cancel instead of running.
     */
    private final List<StylistTask> pending = Collections.synchronizedList(new ArrayList<>());

    /**
     * pattern and palette are untyped; getDataEditor builds an editor from them only when both are
     * SKU items.
     */
    private volatile Object pattern;
    private volatile Object palette;
    /**
     * Replaced rather than mutated: setColors stores a copy, so the caller's list can change
     * afterwards without affecting this one.
     */
    private volatile List<?> colors = Collections.emptyList();
    private volatile int intensity;
    /**
     * Dirty flags. The apply methods and callbacks set them; finishApply, refreshCallback and a
     * successful render clear them.
     */
    private volatile boolean needUpdate;
    private volatile boolean needRender;
    /**
     * Null until a wig is set or applied, and null again after reset. setWigApplied and
     * setWigPattern replace it as a whole and never change it in place.
     */
    private volatile WigState wigState;
    private volatile List<Integer> intensities = Collections.emptyList();
    private volatile float shineIntensity;
    private volatile boolean editing;
    private volatile boolean applyHairDye = true;
    /**
     * Enum set wrapped so add, remove and contains can be called from any thread.
     */
    private final java.util.Set<BeautyMode> appliedModes = java.util.Collections.synchronizedSet(java.util.EnumSet.noneOf(BeautyMode.class));

    private Stylist() {
    }

    public static Stylist getInstance() {
        return INSTANCE;
    }

    /**
     * The face model fields are guarded by this object's monitor: every setter and getter below is
     * synchronized.
     */
    private String shapeModelPath;
    private String hairModelPath;
    private FaceRect face;
    private FaceInfo.ModelData eyeModel;
    private FaceInfo.ModelData lipModel;

    /** The face shape model of the face being edited (a model file path). */
    public synchronized void applyShape(String path) {
        shapeModelPath = path;
        // Every model change marks the edit data as needing an update.
        setNeedUpdate(true);
    }

    public synchronized void applyHair(String path) {
        hairModelPath = path;
        setNeedUpdate(true);
    }

    /** The face being edited; forceRender also asks for a new frame. */
    public synchronized void applyFace(FaceRect face, boolean forceRender) {
        this.face = face;
        setNeedUpdate(true);
        if (forceRender) {
            setNeedRender(true);
        }
    }

    public synchronized void applyFeatures(FaceInfo.ModelData eye, FaceInfo.ModelData lip) {
        eyeModel = eye;
        lipModel = lip;
        setNeedUpdate(true);
    }

    /** The face last applied. */
    public synchronized FaceRect getFeatures() {
        return face;
    }

    public synchronized String getShapeModelPath() {
        return shapeModelPath;
    }

    public synchronized String getHairModelPath() {
        return hairModelPath;
    }

    public synchronized FaceInfo.ModelData getEyeModel() {
        return eyeModel;
    }

    public synchronized FaceInfo.ModelData getLipModel() {
        return lipModel;
    }

    public static void setBeautyMode(BeautyMode mode) {
        beautyMode = mode != null ? mode : BeautyMode.UNDEFINED;
    }

    public static BeautyMode getBeautyMode() {
        return beautyMode;
    }

    /**
     * A static flag that keeps its value until changed here or cleared by resetAll.
     */
    public static void setForceApply(boolean force) {
        forceApply = force;
    }

    public static boolean isForceApply() {
        return forceApply;
    }

    /**
     * Replaced by every executed task run, so a value set here lasts only until the next such run
     * or resetAll.
     */
    public static void setDataEditCenter(DataEditCenter center) {
        dataEditCenter = center;
    }

    public static DataEditCenter getDataEditCenter() {
        return dataEditCenter;
    }

    /**
     * Forgets the beauty mode, the edit data and the panel selection.
     */
    public static void resetAll() {
        beautyMode = BeautyMode.UNDEFINED;
        forceApply = false;
        dataEditCenter = null;
        // The instance's selection, dirty flags and wig state are cleared last. The face models,
        // wig panel fields, intensities, masks and accessory placements are kept.
        INSTANCE.reset();
    }

    /**
     * The style id of an accessory pattern: the part of the guid before the first '_'.
     */
    public static String getStyleGuid(String patternGuid) {
        if (patternGuid == null) {
            return "";
        }
        // The guid is split only at a '_' after the first character. For example, abc_def gives
        // abc, while _abc, or a guid with no '_', is returned whole.
        int index = patternGuid.indexOf('_');
        return index > 0 ? patternGuid.substring(0, index) : patternGuid;
    }

    /**
     * A copy scaled to fit 256 pixels; with {@code square} it is cropped to a centred square first.
     */
    public static Bitmap createThumbnail(Bitmap source, boolean square) {
        if (source == null) {
            return null;
        }
        Bitmap bitmap = source;
        if (square) {
            // The crop is centred. For 400x300 the side is 300, the x offset is (400-300)/2 = 50
            // and the y offset is 0.
            int side = Math.min(source.getWidth(), source.getHeight());
            bitmap = Bitmap.createBitmap(source, (source.getWidth() - side) / 2, (source.getHeight() - side) / 2, side, side);
        }
        // The scale is capped at 1, so small images are never enlarged. A 1024x512 bitmap gets
        // 256/1024 = 0.25 and becomes 256x128; a 200x100 one keeps its size.
        float scale = Math.min(1F, 256F / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        // Math.max keeps each side at least one pixel: a 2000x3 bitmap scales the 3 to 0.384,
        // which rounds to 0 and is raised to 1.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)), Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    /**
     * Applies the current edit data to a photo of one face. The stand-in engine returns a copy.
     */
    public static Bitmap stylize(Bitmap source, DetectedFace face) {
        // Returns a mutable copy in the source's own config, or in ARGB_8888 when the source
        // reports none. A null source gives null.
        return source != null ? source.copy(source.getConfig() != null ? source.getConfig() : Bitmap.Config.ARGB_8888, true) : null;
    }

    /**
     * A copy of the current edit data, to be stored with an image state.
     */
    public EditDataHolder getEditDataHolder() {
        // Wraps a new DataEditCenter built from the current one, not the current object itself.
        return new EditDataHolder(new DataEditCenter(dataEditCenter));
    }

    public FaceFeatureSync.DefaultFeatureStore getDefaultFeatureStore() {
        return FaceFeatureSync.DefaultFeatureStore.INSTANCE;
    }

    public FaceFeatureSync.EyebrowFeatureStore getEyebrowFeatureStore() {
        return FaceFeatureSync.EyebrowFeatureStore.INSTANCE;
    }

    public void setPattern(Object pattern) {
        this.pattern = pattern;
    }

    public Object getPattern() {
        return pattern;
    }

    public void setPalette(Object palette) {
        this.palette = palette;
    }

    public Object getPalette() {
        return palette;
    }

    public void setColors(List<?> colors) {
        this.colors = colors != null ? new ArrayList<>(colors) : Collections.emptyList();
    }

    public List<?> getColors() {
        return colors;
    }

    public void setIntensity(int intensity) {
        this.intensity = intensity;
    }

    public int getIntensity() {
        return intensity;
    }

    public void setNeedUpdate(boolean needUpdate) {
        this.needUpdate = needUpdate;
    }

    public boolean isNeedUpdate() {
        return needUpdate;
    }

    public void setNeedRender(boolean needRender) {
        this.needRender = needRender;
    }

    public boolean isNeedRender() {
        return needRender;
    }

    public WigState getWigState() {
        return wigState;
    }

    public void setWigApplied(boolean applied) {
        WigState state = wigState;
        // Keeps the guid of the previous wig state, or null when there was none, and changes only
        // the enabled flag.
        wigState = new WigState(applied, state != null ? state.getPatternGuid() : null);
    }

    // ---- the wig being edited (WigPanel) ----

    /** How the user bent the wig by hand: whether it is bent and after how many gestures. */
    public static final class WarpState {
        private final boolean warped;
        private final int warpCount;

        public WarpState(boolean warped, int warpCount) {
            this.warped = warped;
            this.warpCount = warpCount;
        }

        public boolean isWarped() {
            return warped;
        }

        public int getWarpCount() {
            return warpCount;
        }
    }

    /**
     * Used as the panel's starting intensity, and by createWigSetting when the intensity list is
     * empty.
     */
    private static final int DEFAULT_WIG_INTENSITY = 50;
    /**
     * These wig panel fields are neither volatile nor locked, unlike the selection fields above.
     */
    private DataEditCenter wigSession;
    private int wigFaceIndex;
    private com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit.Pattern2 wigPattern =
            com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit.Pattern2.NONE;
    private com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit.Palette wigPalette =
            com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit.Palette.NONE;
    private List<com.pf.ymk.model.YMKPrimitiveData.ColorEntry> wigColors = Collections.emptyList();
    private List<Integer> wigIntensities = Collections.singletonList(DEFAULT_WIG_INTENSITY);
    /**
     * Keyed by wig pattern guid: the palette chosen for each pattern and a flag. Both are kept
     * until clearWigCache.
     */
    private final java.util.Map<String, String> wigPaletteByPattern = new java.util.HashMap<>();
    private final java.util.Map<String, Boolean> wigPatternFlags = new java.util.HashMap<>();
    private boolean wigWarped;
    private WarpState warpState = new WarpState(false, 0);
    /**
     * Set by reloadWig and clearWigModel and cleared only by a saving updateWig; it tells the next
     * update that the wig model must be handed over again.
     */
    private boolean wigModelChanged;
    private android.graphics.Matrix wigTransform;

    public int getDefaultWigIntensity() {
        return DEFAULT_WIG_INTENSITY;
    }

    /** The wig panel starts on this session and face. */
    public void initWig(DataEditCenter session, int faceIndex) {
        // Only records the session and face index; unlike reloadWig, it leaves wigModelChanged as
        // it is.
        wigSession = session;
        wigFaceIndex = faceIndex;
    }

    /** Undo/redo replaced the session: the wig model is built again from it. */
    public void reloadWig(DataEditCenter session, int faceIndex) {
        initWig(session, faceIndex);
        wigModelChanged = true;
    }

    public void resetWigPattern() {
        // Goes through setWigPattern so that the wig state's guid also follows the NONE pattern's
        // id.
        setWigPattern(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit.Pattern2.NONE);
    }

    public void resetWigPalette() {
        wigPalette = com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit.Palette.NONE;
        wigColors = Collections.emptyList();
    }

    public void resetWigWarp() {
        wigWarped = false;
        warpState = new WarpState(false, 0);
    }

    /** Forgets the palette and flag remembered for each wig style. */
    public void clearWigCache() {
        // Leaves the current wig pattern, palette and colours untouched.
        wigPaletteByPattern.clear();
        wigPatternFlags.clear();
    }

    /** The built wig model is dropped; the next update builds it again. */
    public void clearWigModel() {
        wigModelChanged = true;
    }

    public void setWigModelChanged(boolean changed) {
        wigModelChanged = changed;
    }

    public void setWigPattern(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit.Pattern2 pattern) {
        wigPattern = pattern;
        WigState state = wigState;
        // The enabled flag carries over from the old state, or is false when there was none, and
        // the guid becomes the new pattern's id. A null pattern throws here.
        wigState = new WigState(state != null && state.isEnabled(), pattern.getId());
    }

    public String getWigPatternName() {
        return wigPattern.getData().getName();
    }

    public void setWigPalette(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit.Palette palette) {
        wigPalette = palette;
    }

    public void setPaletteForPattern(String patternGuid, String paletteGuid) {
        wigPaletteByPattern.put(patternGuid, paletteGuid);
    }

    /** The palette set for the wig pattern; the current wig palette's id when none was set. */
    public String getWigPaletteId(String patternGuid) {
        String paletteGuid = wigPaletteByPattern.get(patternGuid);
        // A pattern never given a palette falls back to the current wig palette, which is NONE
        // after resetWigPalette.
        return paletteGuid != null ? paletteGuid : wigPalette.getId();
    }

    public void setPatternFlag(String patternGuid, boolean flag) {
        wigPatternFlags.put(patternGuid, flag);
    }

    public void setWigWarped(boolean warped) {
        wigWarped = warped;
    }

    public void setWigColors(List<com.pf.ymk.model.YMKPrimitiveData.ColorEntry> colors) {
        // The list is copied, so later changes to the caller's list are not seen, and a null list
        // throws.
        wigColors = new ArrayList<>(colors);
    }

    public void setWigIntensities(List<Integer> intensities) {
        wigIntensities = new ArrayList<>(intensities);
    }

    /** Where the user placed the wig over the face; null when there is no face to place it on. */
    public void setWigTransform(android.graphics.Matrix transform) {
        wigTransform = transform;
    }

    public WarpState getWarpState() {
        return warpState;
    }

    public void setWarpState(boolean warped, int warpCount) {
        // Also copies the warped flag into wigWarped, which createWigSetting reads.
        warpState = new WarpState(warped, warpCount);
        wigWarped = warped;
    }

    /**
     * Hands the wig edits over: true when the model changed since the last saving update, which
     * then counts as saved.
     */
    public boolean updateWig(boolean save) {
        // Example: after clearWigModel, updateWig(false) returns true and keeps the flag.
        // updateWig(true) then returns true and clears it, and a second updateWig(true) returns
        // false.
        boolean changed = wigModelChanged;
        if (save) {
            wigModelChanged = false;
        }
        return changed;
    }

    /** The bending gestures end; the current warp stays as the wig's. */
    public void finishWigEditing() {
        // Can only turn wigWarped on. Once true, it stays true until resetWigWarp,
        // setWigWarped(false) or setWarpState(false, ...).
        wigWarped = wigWarped || warpState.isWarped();
    }

    /** The session's wig setting for the current pattern, palette, colours and intensity. */
    public DataEditCenter.MakeupSetting createWigSetting() {
        // Only the colour primitive of each entry goes into the setting.
        List<com.pf.ymk.model.YMKPrimitiveData.ColorPrimitive> colors = new ArrayList<>();
        for (com.pf.ymk.model.YMKPrimitiveData.ColorEntry entry : wigColors) {
            colors.add(entry.getColor());
        }
        // A pattern with no stored flag counts as false. The intensity is the first entry of the
        // list, or 50 when the list is empty.
        Boolean flag = wigPatternFlags.get(wigPattern.getId());
        return new DataEditCenter.MakeupSetting(wigPattern.getSku(), wigPattern.getId(), wigPalette.getId(), colors,
                wigIntensities.isEmpty() ? DEFAULT_WIG_INTENSITY : wigIntensities.get(0), wigPattern.getSkuGuid(),
                wigTransform, wigWarped, flag != null && flag);
    }

    /**
     * Clears the panel selection.
     */
    public void reset() {
        pattern = null;
        palette = null;
        colors = Collections.emptyList();
        intensity = 0;
        needUpdate = false;
        needRender = false;
        wigState = null;
    }

    public void resetEditState() {
        // Unlike reset, it keeps the intensity, the dirty flags and the wig state.
        pattern = null;
        palette = null;
        colors = Collections.emptyList();
    }

    public void setIntensities(List<Integer> intensities) {
        // Stores a copy; null becomes an empty list.
        this.intensities = intensities != null ? new ArrayList<>(intensities) : Collections.<Integer>emptyList();
    }

    public List<Integer> getIntensities() {
        return intensities;
    }

    public void setColorIntensities(List<Integer> intensities) {
        setIntensities(intensities);
    }

    public void setShineIntensity(float shineIntensity) {
        this.shineIntensity = shineIntensity;
    }

    public float getShineIntensity() {
        return shineIntensity;
    }

    public void setEditing(boolean editing) {
        this.editing = editing;
    }

    public boolean isEditing() {
        return editing;
    }

    /**
     * Guarded by this object's monitor through setAdjustment. The latest placement for an
     * accessory type replaces any earlier one.
     */
    private final java.util.Map<com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.accessorypreviewview.AccessoryDrawingCtrl.AccessoryType,
            com.cyberlink.youcammakeup.jniproxy.BeautyAdjustment> accessoryAdjustments = new java.util.HashMap<>();

    /** The placement the user gave the accessory; the next render uses it. */
    public synchronized void setAdjustment(
            com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.accessorypreviewview.AccessoryDrawingCtrl.AccessoryType type,
            com.cyberlink.youcammakeup.jniproxy.BeautyAdjustment adjustment) {
        // Any placement change asks for a new frame.
        accessoryAdjustments.put(type, adjustment);
        setNeedRender(true);
    }

    public void startAccessoryEdit() {
        // Accessory editing shares the editing flag with setEditing, so stopping one also ends the
        // other.
        setEditing(true);
    }

    public void stopAccessoryEdit() {
        setEditing(false);
    }

    public void setApplyHairDye(boolean apply) {
        this.applyHairDye = apply;
    }

    /**
     * Marks a feature as applied (or not) in the current edit data.
     */
    public void setModeApplied(BeautyMode mode, boolean applied) {
        // Adding a mode twice, or removing one that is absent, has no effect.
        if (applied) {
            appliedModes.add(mode);
        } else {
            appliedModes.remove(mode);
        }
    }

    public boolean isModeApplied(BeautyMode mode) {
        return appliedModes.contains(mode);
    }

    /**
     * The editor of the feature being edited: the pattern, palette, colours and intensity a panel gave the stylist
     * (the eyeliner panel sets them, then saves this editor to its session); without them the current edit data's
     * editor, or a new one.
     */
    public DataEditCenter.DataEditor getDataEditor() {
        // Both pattern and palette must be SKU items. The editor then takes its SKU metadata and
        // its guid from the palette, a guid from the pattern, and the current colours and
        // intensity. Otherwise the saved editor for the current beauty mode is used.
        if (pattern instanceof com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit.SkuItem
                && palette instanceof com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit.SkuItem) {
            com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit.SkuItem<?> set =
                    (com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit.SkuItem<?>) palette;
            return new DataEditCenter.DataEditor(set.getSkuMetadata(),
                    ((com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit.SkuItem<?>) pattern).getGuid(),
                    set.getGuid(), null, (List) colors, intensity);
        }
        DataEditCenter center = dataEditCenter;
        // With no edit data, or none for this mode, the call ends in newDataEditor, which returns
        // an empty editor because the SKU case was already ruled out.
        DataEditCenter.DataEditor editor = center != null ? center.getEditor(beautyMode) : null;
        return editor != null ? editor : newDataEditor();
    }

    /** A new editor of the pattern, palette, colours and intensity a panel gave the stylist (the eyelash panel's edit); empty without them. */
    public DataEditCenter.DataEditor newDataEditor() {
        // When both are SKU items, getDataEditor returns from its first branch, so these two
        // methods never call each other in a loop.
        return pattern instanceof com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit.SkuItem
                && palette instanceof com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit.SkuItem
                ? getDataEditor() : new DataEditCenter.DataEditor();
    }

    /**
     * True when no run is waiting.
     */
    public boolean isReady() {
        // A task counts as pending from apply until its run begins. So this turns true as soon as
        // the last queued run starts, not when it ends.
        return pending.isEmpty();
    }

    public void prepareTask() {
        setNeedUpdate(true);
    }

    public void refresh() {
        setNeedRender(true);
    }

    public void applyChanges() {
        // prepareTask and refresh each set one flag, applyChanges sets both, and finishApply
        // clears both.
        setNeedUpdate(true);
        setNeedRender(true);
    }

    public void finishApply() {
        setNeedUpdate(false);
        setNeedRender(false);
    }

    /**
     * Runs a task info on the current edit data (the edit session the open panel registered with the status manager,
     * where the eyelash panel writes its editor); false when there is no edit data.
     */
    public boolean applyTask(BeautifierTaskInfo info) {
        // Takes the edit data from StatusManager's getDataEditorState rather than the static
        // field. The task keeps the builder defaults: apply, execute and SKU on, with no preview
        // and no callback.
        DataEditCenter center = StatusManager.getInstance().getDataEditorState();
        if (center == null) {
            return false;
        }
        // The returned future is dropped, so the caller learns only that the run was queued.
        apply(new StylistTask.StylistTaskBuilder(center, info).build());
        return true;
    }

    public void clearTasks() {
        // Queued runs then find their task missing and cancel their futures without running.
        pending.clear();
    }

    public void clearCache() {
        needRender = true;
    }

    /** An empty snapshot to fill with the edit data of a new state. */
    public com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.EditSnapshot newEditSnapshot() {
        return new com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.EditSnapshot();
    }

    /** The current photo with the current edit, rendered afresh, as the background of a saved look. */
    public ListenableFuture<Bitmap> createLookBackground() {
        // Uses the edit data of a fresh holder from getEditDataHolder and forces a render.
        return createBitmap(true, getEditDataHolder().getDataEditCenter());
    }

    /**
     * A concurrent map, which holds no null keys or values. This is why findMask answers a null
     * guid itself and setMask removes on a null mask.
     */
    private final java.util.Map<String, com.pf.ymk.model.YMKPrimitiveData.Mask> masks = new java.util.concurrent.ConcurrentHashMap<>();

    /** The mask (layer) chosen for an accessory pattern. */
    public void setMask(String patternGuid, com.pf.ymk.model.YMKPrimitiveData.Mask mask) {
        if (mask == null) {
            masks.remove(patternGuid);
        } else {
            masks.put(patternGuid, mask);
        }
    }

    public com.pf.ymk.model.YMKPrimitiveData.Mask findMask(String patternGuid) {
        return patternGuid == null ? null : masks.get(patternGuid);
    }

    /** True while the hair of the current photo has not been found yet. */
    public boolean needsHairMaskDetection() {
        long imageId = com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager.getInstance().getImageId();
        // Asks the view engine for the current image's mask result on every call; null means hair
        // detection has not produced one yet.
        return com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.viewengine.ViewEngine.getInstance().getMaskResult(imageId) == null;
    }

    /**
     * The current photo with the current style, as a bitmap; cancelled when the permission check
     * fails and failed when there is no photo. forceRender marks the style to be rendered again
     * first.
     */
    public ListenableFuture<android.graphics.Bitmap> render(final com.pf.common.utility.ActivityUtils.PermissionResult permission, final boolean forceRender) {
        final SettableFuture<android.graphics.Bitmap> future = SettableFuture.create();
        // Set before queuing, so the flag is already true when this method returns; only a
        // successful run clears it.
        if (forceRender) {
            needRender = true;
        }
        executor.execute(() -> {
            // The permission is checked on the worker thread, after earlier queued work. A failed
            // check cancels the future without touching the photo or the flag.
            if (!permission.pass()) {
                future.cancel(false);
                return;
            }
            com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.viewengine.EngineImageInput image =
                    com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.viewengine.ViewEngine.getInstance()
                            .getImage(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager.getInstance().getImageId());
            android.graphics.Bitmap bitmap = image != null ? image.getBitmap() : null;
            // No image, or an image without a bitmap, fails the future with IllegalStateException
            // and leaves needRender as it was.
            if (bitmap == null) {
                future.setException(new IllegalStateException("no photo to render"));
                return;
            }
            needRender = false;
            // Callers get a mutable ARGB_8888 copy, so drawing on it leaves the engine's bitmap
            // unchanged.
            future.set(bitmap.copy(android.graphics.Bitmap.Config.ARGB_8888, true));
        });
        return future;
    }

    /**
     * The current photo for the edit data given, as a bitmap; failed when there is no photo. Engine
     * stand-in: the photo is returned as it is, without the style drawn on it.
     */
    public ListenableFuture<android.graphics.Bitmap> createBitmap(final boolean forceRender, final DataEditCenter center) {
        final SettableFuture<android.graphics.Bitmap> future = SettableFuture.create();
        if (forceRender) {
            needRender = true;
        }
        // Queued on the task thread, so it runs after every task queued earlier.
        executor.execute(() -> {
            com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.viewengine.EngineImageInput image =
                    com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.viewengine.ViewEngine.getInstance()
                            .getImage(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager.getInstance().getImageId());
            android.graphics.Bitmap bitmap = image != null ? image.getBitmap() : null;
            if (bitmap == null) {
                future.setException(new IllegalStateException("no photo to render"));
                return;
            }
            // Unlike render, a successful run here does not clear needRender.
            future.set(bitmap.copy(android.graphics.Bitmap.Config.ARGB_8888, true));
        });
        return future;
    }

    /**
     * Runs the task after the ones before it: its edit data becomes the current edit data (unless it
     * is only a preview) and the task info completes the returned future.
     */
    public ListenableFuture<BeautifierTaskInfo> apply(final StylistTask task) {
        final SettableFuture<BeautifierTaskInfo> future = SettableFuture.create();
        // Added before queuing, so a clearTasks call between here and the run can still cancel it.
        pending.add(task);
        executor.execute(() -> {
            // False when clearTasks removed the task. The run then only cancels the future and
            // changes no state.
            if (!pending.remove(task)) {
                future.cancel(false);
                return;
            }
            try {
                BeautifierTaskInfo info = task.getTaskInfo();
                // The animation stops before the edit data is installed, even if the run fails
                // later.
                if (task.getAnimationUnit() != null) {
                    task.getAnimationUnit().setAnimating(false);
                }
                // Example: a preview task with execute on becomes the current edit data here but
                // is not passed to the status manager. With execute off, or no edit data, neither
                // happens and the info is not marked changed.
                if (task.isExecute() && task.getDataEditCenter() != null) {
                    setDataEditCenter(task.getDataEditCenter());
                    if (!task.isPreview()) {
                        StatusManager.getInstance().setDataEditor(task.getDataEditCenter());
                    }
                    // The edit data changed: the panel keeps it in the photo's history.
                    info.markChanged();
                }
                // Success is set before the callback, so a callback always sees a successful info.
                // An exception from the callback fails the future instead of stopping the worker
                // thread.
                info.setSuccess(true);
                if (task.getCallback() != null) {
                    task.getCallback().onTaskDone(info);
                }
                future.set(info);
            } catch (Throwable t) {
                future.setException(t);
            }
        });
        return future;
    }

    /**
     * A StylistTask is run as described; each has its own edit data and task info.
     */
    public static final class StylistTask {
        /**
         * All fields are final and copied from the builder at build time, so a built task does not
         * change when its builder is reused.
         */
        private final DataEditCenter dataEditCenter;
        private final BeautifierTaskInfo taskInfo;
        private final StylistTarget target;
        private final boolean preview;
        private final boolean showBusy;
        private final boolean blocking;
        private final boolean forceRefresh;
        private final int busyText;
        private final TaskCallback callback;
        private final boolean apply;
        private final boolean applySku;
        private final boolean execute;
        private final boolean needUpdate;
        private final boolean saveState;
        private final boolean updatePatterns;
        private final Effect effect;
        private final EyebrowParams params;
        private final AnimationUnit animationUnit;
        private final GuideLineListener guideLineListener;

        private StylistTask(StylistTaskBuilder builder) {
            this.apply = builder.apply;
            this.applySku = builder.applySku;
            this.execute = builder.execute;
            this.needUpdate = builder.needUpdate;
            this.saveState = builder.saveState;
            this.updatePatterns = builder.updatePatterns;
            this.effect = builder.effect;
            this.params = builder.params;
            this.animationUnit = builder.animationUnit;
            this.guideLineListener = builder.guideLineListener;
            this.dataEditCenter = builder.dataEditCenter;
            this.taskInfo = builder.taskInfo;
            this.target = builder.target;
            this.preview = builder.preview;
            this.showBusy = builder.showBusy;
            this.blocking = builder.blocking;
            this.forceRefresh = builder.forceRefresh;
            this.busyText = builder.busyText;
            this.callback = builder.callback;
        }

        public DataEditCenter getDataEditCenter() {
            return dataEditCenter;
        }

        public BeautifierTaskInfo getTaskInfo() {
            return taskInfo;
        }

        public StylistTarget getTarget() {
            return target;
        }

        public boolean isPreview() {
            return preview;
        }

        public boolean isShowBusy() {
            return showBusy;
        }

        public boolean isBlocking() {
            return blocking;
        }

        public boolean isForceRefresh() {
            return forceRefresh;
        }

        public int getBusyText() {
            return busyText;
        }

        public TaskCallback getCallback() {
            return callback;
        }

        public boolean isApply() {
            return apply;
        }

        public boolean isApplySku() {
            return applySku;
        }

        public boolean isExecute() {
            return execute;
        }

        public boolean isNeedUpdate() {
            return needUpdate;
        }

        public boolean isSaveState() {
            return saveState;
        }

        public boolean isUpdatePatterns() {
            return updatePatterns;
        }

        public Effect getEffect() {
            return effect;
        }

        public EyebrowParams getParams() {
            return params;
        }

        public AnimationUnit getAnimationUnit() {
            return animationUnit;
        }

        public GuideLineListener getGuideLineListener() {
            return guideLineListener;
        }

        public static final class StylistTaskBuilder {
            private final DataEditCenter dataEditCenter;
            private final BeautifierTaskInfo taskInfo;
            private StylistTarget target;
            private boolean preview;
            private boolean showBusy;
            private boolean blocking;
            private boolean forceRefresh;
            private int busyText;
            private TaskCallback callback;
            /**
             * apply, applySku and execute default to true; every other flag defaults to false and
             * every reference to null.
             */
            private boolean apply = true;
            private boolean applySku = true;
            private boolean execute = true;
            private boolean needUpdate;
            private boolean saveState;
            private boolean updatePatterns;
            private Effect effect;
            private EyebrowParams params;
            private AnimationUnit animationUnit;
            private GuideLineListener guideLineListener;

            public StylistTaskBuilder(DataEditCenter dataEditCenter, BeautifierTaskInfo taskInfo) {
                this.dataEditCenter = dataEditCenter;
                // A null task info is replaced with an empty one, so every run has an info to
                // complete its future with.
                this.taskInfo = taskInfo != null ? taskInfo : BeautifierTaskInfo.builder().build();
            }

            public StylistTaskBuilder setTarget(StylistTarget target) {
                this.target = target;
                return this;
            }

            public StylistTaskBuilder setPreview(boolean preview) {
                this.preview = preview;
                return this;
            }

            public StylistTaskBuilder setShowBusy(boolean showBusy) {
                this.showBusy = showBusy;
                return this;
            }

            public StylistTaskBuilder setBlocking(boolean blocking) {
                this.blocking = blocking;
                return this;
            }

            public StylistTaskBuilder setForceRefresh(boolean forceRefresh) {
                this.forceRefresh = forceRefresh;
                return this;
            }

            public StylistTaskBuilder setBusyText(int busyText) {
                this.busyText = busyText;
                // Giving a busy text also turns showBusy on.
                this.showBusy = true;
                return this;
            }

            public StylistTaskBuilder setCallback(TaskCallback callback) {
                this.callback = callback;
                return this;
            }

            public StylistTaskBuilder setRenderCallback(TaskCallback callback) {
                // Uses the same slot as setCallback, so whichever is called last wins.
                return setCallback(callback);
            }

            public StylistTaskBuilder setApply(boolean apply) {
                this.apply = apply;
                return this;
            }

            public StylistTaskBuilder setApplySku(boolean applySku) {
                this.applySku = applySku;
                return this;
            }

            public StylistTaskBuilder setExecute(boolean execute) {
                this.execute = execute;
                return this;
            }

            public StylistTaskBuilder setNeedUpdate(boolean needUpdate) {
                this.needUpdate = needUpdate;
                return this;
            }

            public StylistTaskBuilder setSaveState(boolean saveState) {
                this.saveState = saveState;
                return this;
            }

            public StylistTaskBuilder setUpdatePatterns(boolean updatePatterns) {
                this.updatePatterns = updatePatterns;
                return this;
            }

            public StylistTaskBuilder setEffect(Effect effect) {
                this.effect = effect;
                return this;
            }

            public StylistTaskBuilder setParams(EyebrowParams params) {
                this.params = params;
                return this;
            }

            public StylistTaskBuilder setAnimationUnit(AnimationUnit animationUnit) {
                this.animationUnit = animationUnit;
                return this;
            }

            public StylistTaskBuilder setGuideLineListener(GuideLineListener guideLineListener) {
                this.guideLineListener = guideLineListener;
                return this;
            }

            public StylistTask build() {
                return new StylistTask(this);
            }
        }
    }
}

/*
 * Holds the editor's shared session state (current image id and path, session id, face index,
 * makeup and beauty modes, panel choices, per-image edit histories) and tells registered listeners
 * when parts of it change. getInstance() takes the instance for the current key from a cache, so
 * setCurrentKey() and resetCurrentKey() move every later caller at once to a separate instance or
 * back to the shared one. Setters that notify store the new value first and then post a task to
 * the main looper. That task copies the matching listener list under the instance lock and calls
 * each listener on the main thread. Edit histories live in a map of ImageEditState by image id,
 * with a separate fine-tune session, and saveImageStateAsync writes to them on an executor. The
 * face methods check for a usable image and edit view, then either reuse faces FaceDataUnit
 * already holds or run or accept a detection, and push the result into the viewer, the image state
 * and Stylist.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.cyberlink.youcammakeup.jniproxy.FaceDetectResult;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.LegacyListener;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelaccess.KernelAccess;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ImageData;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.DatabaseContract.Columns;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.category.Film;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.BeautifierTaskInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.Stylist;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.VenusHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.panzoomviewer.ImageLoader;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.panzoomviewer.ImageViewer;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.panzoomviewer.PanZoomViewer;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.viewengine.EngineImageInput;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.viewengine.ViewEngine;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.face.FaceDataUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.EditViewStatus;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.FeatureFlags2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.EditViewActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.toolbar.FineTuneToolBar;
import com.pf.common.checks.Checks;
import com.pf.common.debug.NotAnError;
import com.pf.common.utility.FileUtils2;
import com.pf.common.utility.Log;
import com.pf.ymk.engine.DetectedFace;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.MakeupMode;

import io.reactivex.functions.BiFunction;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

public class StatusManager
{
    /**
     * Made once, from a random UUID, when the class loads, and shared by every instance; switching
     * the current key does not change it.
     */
    public static final UUID uniqueId = UUID.randomUUID();
    // GLOBAL_KEY maps to the shared holder instance, any other key gets its own StatusManager
    private static final LoadingCache<Object, StatusManager> INSTANCES = CacheBuilder.newBuilder().build(new CacheLoader<Object, StatusManager>() {
        @Override
        public StatusManager load(final Object key) throws Exception {
            // Runs only on the first request for a key. Every later getUnchecked with an equal key
            // returns the cached instance, with its listeners and edit histories.
            return this.createInstance(key);
        }

        // Keys are compared by equals(), and the cache has no size or time limit, so nothing in
        // this class drops an instance once it has been made for a key.
        private StatusManager createInstance(final Object key) throws Exception {
            // The reference check sends the shared key to the holder singleton instead of a fresh
            // instance, so the global instance is one object whether it is reached through the
            // cache or through InstanceHolder.
            return (key == StatusManager.GLOBAL_KEY) ? InstanceHolder.INSTANCE : new StatusManager();
        }
    });
    /**
     * A bare Object equals only itself, so no caller outside the class can build a key that
     * selects the shared instance.
     */
    private static final Object GLOBAL_KEY = new Object();
    /**
     * Must stay below GLOBAL_KEY, because static fields initialise in text order and above it this
     * would start as null. Volatile, so a key switch made on one thread is seen by getInstance()
     * on another.
     */
    private static volatile Object currentKey = StatusManager.GLOBAL_KEY;
    /**
     * Wraps isSameState as an RxJava BiFunction so that it can be passed to
     * ImageEditState.saveImageState, as saveImageStateAsyncOn does.
     */
    public static final BiFunction<ImageStateInfo, ImageStateInfo, Boolean> SAME_STATE_CHECKER = new BiFunction<ImageStateInfo, ImageStateInfo, Boolean>() {
        @Override
        public Boolean apply(final ImageStateInfo imageStateInfo, final ImageStateInfo other) throws Exception {
            return isSameState(imageStateInfo, other);
        }
    };
    /**
     * Held by reference as passed to setImageIds. getImageIds returns a read-only view of that
     * same list, so later changes to the caller's list show through it.
     */
    private List<Long> imageIds;
    /**
     * Index of the chosen face. setSessionId resets it to 0 whenever the session id actually
     * changes.
     */
    private int faceIndex;
    /**
     * Last path given to setImagePath. setImageId passes the value current at its call to image
     * change listeners.
     */
    private String imagePath;
    private boolean toggled;
    private Film activeMakeup;
    private boolean dirty;
    private boolean locked;
    private boolean enabled;
    private String defaultName;
    @Deprecated
    private DataEditCenter dataEditor;
    private String stateTag;
    private boolean launcherVisible;
    private List<Film> makeupRecords;
    @Deprecated
    private boolean restoreEnabled;
    private final List<String> pathList;
    private long timestamp;
    /**
     * Every notifier posts through this handler, so listeners always run later on the main thread,
     * even when the notifier is itself called on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Each listener list is guarded by this instance's monitor: the add and remove methods lock
     * it, and every notifier copies the list under the same lock before it iterates.
     */
    private final List<StatusManager.MakeupListener> makeupListeners = new ArrayList<StatusManager.MakeupListener>();
    private final List<StatusManager.ImageChangeListener> imageChangeListeners = new ArrayList<StatusManager.ImageChangeListener>();
    private final List<StatusManager.StateListener> stateListeners = new ArrayList<StatusManager.StateListener>();
    private final List<StatusManager.ActionListener> actionListeners = new ArrayList<StatusManager.ActionListener>();
    private final List<StatusManager.CompletionListener> completionListeners = new ArrayList<StatusManager.CompletionListener>();
    private final List<StatusManager.FaceDetectListener> faceDetectListeners = new ArrayList<StatusManager.FaceDetectListener>();
    private final List<StatusManager.KeyListener> keyListeners = new ArrayList<StatusManager.KeyListener>();
    private final List<StatusManager.BufferListener> bufferListeners = new ArrayList<StatusManager.BufferListener>();
    private final List<StatusManager.ToggleListener> toggleListeners = new ArrayList<StatusManager.ToggleListener>();
    private final List<StatusManager.ImageDataListener> imageDataListeners = new ArrayList<StatusManager.ImageDataListener>();
    private final List<StatusManager.SessionListener> sessionListeners = new ArrayList<StatusManager.SessionListener>();
    private final List<StatusManager.ImageStateListener> imageStateListeners = new ArrayList<StatusManager.ImageStateListener>();
    private final List<StatusManager.PanZoomListener> panZoomListeners = new ArrayList<StatusManager.PanZoomListener>();
    private final List<StatusManager.NullPathListener> nullPathListeners = new ArrayList<StatusManager.NullPathListener>();
    private final List<StatusManager.ViewUpdateListener> viewUpdateListeners = new ArrayList<StatusManager.ViewUpdateListener>();
    private final List<StatusManager.MakeupModeListener> makeupModeListeners = new ArrayList<StatusManager.MakeupModeListener>();
    private final List<StatusManager.BooleanListener> flagListeners = new ArrayList<StatusManager.BooleanListener>();
    private final List<StatusManager.ItemListener> itemListeners = new ArrayList<StatusManager.ItemListener>();
    private final List<StatusManager.MarkerListener> markerListeners = new ArrayList<StatusManager.MarkerListener>();
    private final List<StatusManager.MotionListener> motionListeners = new ArrayList<StatusManager.MotionListener>();
    private final List<StatusManager.WigWarpListener> wigWarpListeners = new ArrayList<StatusManager.WigWarpListener>();
    private final List<StatusManager.RefreshListener> refreshListeners = new ArrayList<StatusManager.RefreshListener>();
    /**
     * -1 means no image. hasImage() tests against it, and setImageId logs a stack trace whenever
     * the id is set back to -1.
     */
    private long imageId = -1L;
    /**
     * Stays -1 until setSessionId stores a different id.
     */
    private long sessionId = -1L;
    private MakeupMode makeupMode;
    private BeautyMode beautyMode;
    private ItemSubType itemSubType;
    /**
     * Volatile because it is set and read without a lock. resetState() sets it back to true.
     */
    private volatile boolean dataEditorIdle = true;
    /**
     * Concurrent map from image id to its edit history. getOrCreateImageState fills it on demand,
     * and clearImageStates() puts in a fresh map after releasing every entry.
     */
    private Map<Long, ImageEditState> imageStates;
    /**
     * Fine-tune edit histories, kept apart from imageStates. clearImageStates() leaves them alone
     * and clearFineTuneState() empties them.
     */
    private final SessionManagerLocal fineTuneSession;
    /**
     * Faces stored by setDetectedFaces. This list is separate from faceList, and both its setter
     * and its getter copy.
     */
    private final List<DetectedFace> detectedFaces;
    
    /**
     * Private, so instances come only from the cache loader or InstanceHolder. Modes start
     * UNDEFINED and the sub type starts NONE, the same sub type that resetState() restores.
     */
    private StatusManager() {
        this.restoreEnabled = true;
        this.pathList = new ArrayList<String>();
        this.timestamp = -1L;
        this.makeupMode = MakeupMode.UNDEFINED;
        this.beautyMode = BeautyMode.UNDEFINED;
        this.itemSubType = ItemSubType.NONE;
        this.imageStates = new ConcurrentHashMap<Long, ImageEditState>();
        this.fineTuneSession = new SessionManagerLocal(SessionManagerLocal.LocalSessionType.FINE_TUNE);
        this.detectedFaces = new ArrayList<DetectedFace>();
    }
    
    @Deprecated
    public void setImageRecords(final List<Film> makeupRecords) {
        this.makeupRecords = makeupRecords;
    }
    
    @Deprecated
    public List<Film> getMakeupRecords() {
        return this.makeupRecords;
    }
    
    @Deprecated
    public long getTimestamp() {
        return this.timestamp;
    }
    
    @Deprecated
    public void setTimestamp(final long timestamp) {
        this.timestamp = timestamp;
    }
    
    /** Set while the launcher page is started. */
    public void setLauncherVisible(final boolean launcherVisible) {
        this.launcherVisible = launcherVisible;
    }

    @Deprecated
    public String getStateTag() {
        return this.stateTag;
    }
    
    @Deprecated
    public void setStateTag(final String stateTag) {
        this.stateTag = stateTag;
    }
    
    @Deprecated
    public DataEditCenter getDataEditorState() {
        return this.dataEditor;
    }
    
    @Deprecated
    public void setDataEditor(final DataEditCenter dataEditor) {
        this.dataEditor = dataEditor;
    }
    
    @Deprecated
    public void setSinglePath(final String path) {
        // A null path is stored as a single null entry, so getFirstPath() then returns null rather
        // than an empty string.
        this.replacePaths(Collections.singletonList(path));
    }
    
    @Deprecated
    public String getFirstPath() {
        // Returns an empty string, not null, when no path is stored.
        return this.pathList.isEmpty() ? "" : this.pathList.get(0);
    }
    
    @Deprecated
    private void replacePaths(final List<String> list) {
        // Clearing first means a null list leaves no paths instead of keeping the old ones.
        this.pathList.clear();
        if (list != null) {
            this.pathList.addAll(list);
        }
    }
    
    @Deprecated
    public void setDefaultName(final String defaultName) {
        this.defaultName = defaultName;
    }

    private volatile boolean intentFromShortcut;
    /**
     * Volatile and replaced as a whole list, so a reader gets either the old list or the new one,
     * never one that is half filled.
     */
    private volatile List<DetectedFace> faceList = Collections.emptyList();

    /** Whether the current page was opened from a launcher shortcut. */
    public void setIntentFromShortcut(final boolean fromShortcut) {
        this.intentFromShortcut = fromShortcut;
    }

    public boolean isIntentFromShortcut() {
        return intentFromShortcut;
    }

    /** The faces found in the current camera frame; an empty list clears them. */
    public void setFaceList(final List<DetectedFace> faces) {
        // Copies the input, so later changes to the caller's list do not reach this state. Null
        // becomes the shared empty list.
        this.faceList = faces == null ? Collections.<DetectedFace>emptyList() : new ArrayList<>(faces);
    }

    public List<DetectedFace> getFaceList() {
        // Read-only view of the stored copy. setFaceList never changes a copy after assigning it,
        // so the view a caller holds stays stable.
        return Collections.unmodifiableList(faceList);
    }
    
    public static StatusManager getInstance() {
        // getUnchecked loads an instance on the first use of a key, and the global key yields
        // InstanceHolder.INSTANCE. The result changes as soon as setCurrentKey runs, so a caller
        // that needs one instance across several steps should keep the reference.
        return StatusManager.INSTANCES.getUnchecked(StatusManager.currentKey);
    }
    
    public static void setCurrentKey(final Object currentKey) {
        // A null key is refused before the switch. Instances are kept per key, so switching back
        // to an earlier key brings back its state and listeners.
        StatusManager.currentKey = Checks.checkNotNull(currentKey, "key can't be null");
        KernelAccess.refreshStatusManager();
    }
    
    public static void resetCurrentKey() {
        // Points getInstance() back at the shared instance. Instances made for other keys stay
        // cached.
        StatusManager.currentKey = StatusManager.GLOBAL_KEY;
        KernelAccess.refreshStatusManager();
    }
    
    public void addMakeupListener(final MakeupListener m) {
        // Adding a listener that is already present is ignored, so one object is called at most
        // once per event.
        synchronized (this) {
            if (!this.makeupListeners.contains(m)) {
                this.makeupListeners.add(m);
            }
        }
    }
    
    public void removeMakeupListener(final MakeupListener m) {
        // Removing a listener that is not present does nothing.
        synchronized (this) {
            if (this.makeupListeners.contains(m)) {
                this.makeupListeners.remove(m);
            }
        }
    }
    
    public void addImageChangeListener(final ImageChangeListener i) {
        // Uses the same locking pattern as the other add methods, so registration can happen from
        // any thread while a notifier is copying the list.
        synchronized (this) {
            if (!this.imageChangeListeners.contains(i)) {
                this.imageChangeListeners.add(i);
            }
        }
    }
    
    public void removeImageChangeListener(final ImageChangeListener i) {
        synchronized (this) {
            if (this.imageChangeListeners.contains(i)) {
                this.imageChangeListeners.remove(i);
            }
        }
    }
    
    public void addStateListener(final StateListener s) {
        // Duplicates are skipped. The list holds registrations only, because no notifier in this
        // class reads it.
        synchronized (this) {
            if (!this.stateListeners.contains(s)) {
                this.stateListeners.add(s);
            }
        }
    }
    
    public void removeStateListener(final StateListener s) {
        synchronized (this) {
            if (this.stateListeners.contains(s)) {
                this.stateListeners.remove(s);
            }
        }
    }
    
    public void addActionListener(final ActionListener a) {
        synchronized (this) {
            if (!this.actionListeners.contains(a)) {
                this.actionListeners.add(a);
            }
        }
    }
    
    public void removeActionListener(final ActionListener a) {
        synchronized (this) {
            if (this.actionListeners.contains(a)) {
                this.actionListeners.remove(a);
            }
        }
    }
    
    public void addCompletionListener(final CompletionListener c) {
        synchronized (this) {
            if (!this.completionListeners.contains(c)) {
                this.completionListeners.add(c);
            }
        }
    }
    
    public void addFaceDetectListener(final FaceDetectListener f) {
        // Registered listeners receive every notifyFaceDetected call, on the main thread.
        synchronized (this) {
            if (!this.faceDetectListeners.contains(f)) {
                this.faceDetectListeners.add(f);
            }
        }
    }
    
    public void removeFaceDetectListener(final FaceDetectListener f) {
        synchronized (this) {
            if (this.faceDetectListeners.contains(f)) {
                this.faceDetectListeners.remove(f);
            }
        }
    }
    
    public void addBufferListener(final BufferListener b) {
        // Listeners here receive notifyBufferChanged events.
        synchronized (this) {
            if (!this.bufferListeners.contains(b)) {
                this.bufferListeners.add(b);
            }
        }
    }
    
    public void removeBufferListener(final BufferListener b) {
        synchronized (this) {
            if (this.bufferListeners.contains(b)) {
                this.bufferListeners.remove(b);
            }
        }
    }
    
    public void addToggleListener(final ToggleListener t) {
        // Listeners here receive every setToggled call, including calls that repeat the current
        // value.
        synchronized (this) {
            if (!this.toggleListeners.contains(t)) {
                this.toggleListeners.add(t);
            }
        }
    }
    
    public void removeToggleListener(final ToggleListener t) {
        synchronized (this) {
            if (this.toggleListeners.contains(t)) {
                this.toggleListeners.remove(t);
            }
        }
    }
    
    public void addImageStateListener(final ImageStateListener i) {
        synchronized (this) {
            if (!this.imageStateListeners.contains(i)) {
                this.imageStateListeners.add(i);
            }
        }
    }
    
    public void removeImageStateListener(final ImageStateListener i) {
        synchronized (this) {
            if (this.imageStateListeners.contains(i)) {
                this.imageStateListeners.remove(i);
            }
        }
    }
    
    public void addSessionListener(final SessionListener s) {
        // Listeners here hear about a session id only when setSessionId actually changes it.
        synchronized (this) {
            if (!this.sessionListeners.contains(s)) {
                this.sessionListeners.add(s);
            }
        }
    }
    
    public void removeSessionListener(final SessionListener s) {
        synchronized (this) {
            if (this.sessionListeners.contains(s)) {
                this.sessionListeners.remove(s);
            }
        }
    }
    
    public void addPanZoomListener(final PanZoomListener p) {
        // Listeners here receive notifyZoomState events.
        synchronized (this) {
            if (!this.panZoomListeners.contains(p)) {
                this.panZoomListeners.add(p);
            }
        }
    }
    
    public void removePanZoomListener(final PanZoomListener p) {
        synchronized (this) {
            if (this.panZoomListeners.contains(p)) {
                this.panZoomListeners.remove(p);
            }
        }
    }
    
    public void addNullPathListener(final NullPathListener n) {
        synchronized (this) {
            if (!this.nullPathListeners.contains(n)) {
                this.nullPathListeners.add(n);
            }
        }
    }
    
    public void removeNullPathListener(final NullPathListener n) {
        synchronized (this) {
            if (this.nullPathListeners.contains(n)) {
                this.nullPathListeners.remove(n);
            }
        }
    }
    
    public void addViewUpdateListener(final ViewUpdateListener v) {
        synchronized (this) {
            if (!this.viewUpdateListeners.contains(v)) {
                this.viewUpdateListeners.add(v);
            }
        }
    }
    
    public void removeViewUpdateListener(final ViewUpdateListener v) {
        synchronized (this) {
            if (this.viewUpdateListeners.contains(v)) {
                this.viewUpdateListeners.remove(v);
            }
        }
    }
    
    public void addMarkerListener(final MarkerListener m) {
        synchronized (this) {
            if (!this.markerListeners.contains(m)) {
                this.markerListeners.add(m);
            }
        }
    }
    
    public void removeMarkerListener(final MarkerListener m) {
        synchronized (this) {
            if (this.markerListeners.contains(m)) {
                this.markerListeners.remove(m);
            }
        }
    }
    
    public void addRefreshListener(final RefreshListener r) {
        // Listeners here are called with no arguments by notifyRefresh.
        synchronized (this) {
            if (!this.refreshListeners.contains(r)) {
                this.refreshListeners.add(r);
            }
        }
    }
    
    public void removeRefreshListener(final RefreshListener r) {
        synchronized (this) {
            if (this.refreshListeners.contains(r)) {
                this.refreshListeners.remove(r);
            }
        }
    }
    
    public void addMotionListener(final MotionListener m) {
        synchronized (this) {
            if (!this.motionListeners.contains(m)) {
                this.motionListeners.add(m);
            }
        }
    }
    
    public void removeMotionListener(final MotionListener m) {
        synchronized (this) {
            if (this.motionListeners.contains(m)) {
                this.motionListeners.remove(m);
            }
        }
    }
    
    public void addWigWarpListener(final WigWarpListener w) {
        // Listeners here receive notifyWigWarpState events.
        synchronized (this) {
            if (!this.wigWarpListeners.contains(w)) {
                this.wigWarpListeners.add(w);
            }
        }
    }
    
    public void removeWigWarpListener(final WigWarpListener w) {
        synchronized (this) {
            if (this.wigWarpListeners.contains(w)) {
                this.wigWarpListeners.remove(w);
            }
        }
    }
    
    public Film getActiveMakeup() {
        // Returns the last value set, which may be null before any call.
        return this.activeMakeup;
    }
    
    public void setActiveMakeup(final Film activeMakeup) {
        this.activeMakeup = activeMakeup;
        // Like the other notifiers this one copies the list under the lock, but it reads
        // activeMakeup when the runnable runs. A listener gets the latest value, not the one
        // passed here, and two quick calls can deliver the same value twice.
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                final Collection<MakeupListener> list;
                synchronized (StatusManager.this) {
                    list = new ArrayList<MakeupListener>(StatusManager.this.makeupListeners);
                }
                for (final MakeupListener makeupListener : list) {
                    makeupListener.onMakeupChanged(StatusManager.this.activeMakeup);
                }
            }
        });
    }
    
    public long getImageId() {
        return this.imageId;
    }

    /** Whether an image has been set (the id is -1 until then). */
    public boolean hasImage() {
        return this.imageId != -1L;
    }
    
    public void setImageId(final long imageId, final UUID uuid) {
        // Setting the same id again returns early with no event, so listeners see only real
        // changes.
        if (this.imageId == imageId) {
            return;
        }
        // -1 is still stored and announced. The trace only records which caller cleared the image.
        if (imageId == -1L) {
            Log.trace("StatusManager", "#setImageID", new Throwable("#setImageID -1"));
        }
        this.imageId = imageId;
        // Both values are captured at this call, so listeners get the path current at this moment.
        // To send a new path with a new id, call setImagePath first. Example:
        // setImagePath("a.jpg") then setImageId(7, u) sends (7, "a.jpg", u); the other order sends
        // the old path.
        final long finalId = this.imageId;
        final Object imagePath = this.imagePath;
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                final Collection<ImageChangeListener> list;
                synchronized (StatusManager.this) {
                    list = new ArrayList<ImageChangeListener>(StatusManager.this.imageChangeListeners);
                }
                for (final ImageChangeListener imageChangeListener : list) {
                    imageChangeListener.onImageChanged(finalId, imagePath, uuid);
                }
            }
        });
    }
    
    public List<Long> getImageIds() {
        // Returns null until a list is set, otherwise a read-only view over the stored list.
        return (this.imageIds == null) ? null : Collections.unmodifiableList(this.imageIds);
    }
    
    public void setImageIds(final List<Long> imageIds, final UUID uuid) {
        // Compared by reference, so an equal but distinct list still replaces the stored one. No
        // listener is called here.
        if (this.imageIds == imageIds) {
            return;
        }
        this.imageIds = imageIds;
    }
    
    public void setImagePath(final String imagePath) {
        // An unchanged path returns with no event. Otherwise key listeners receive the new path, a
        // String passed through their Object parameter.
        if (Checks.isEqual(this.imagePath, imagePath)) {
            return;
        }
        this.imagePath = imagePath;
        final String finalPath = this.imagePath;
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                final Collection<KeyListener> list;
                synchronized (StatusManager.this) {
                    list = new ArrayList<KeyListener>(StatusManager.this.keyListeners);
                }
                for (final KeyListener keyListener : list) {
                    keyListener.onKeyChanged(finalPath);
                }
            }
        });
    }
    
    /** For an image held only in memory (no file), its id stands as its path key. */
    public void setImagePath(final long imageId) {
        // Example: id 42 becomes the key "42", which then goes through the same change check and
        // key event as a file path.
        setImagePath(String.valueOf(imageId));
    }

    public long getSessionId() {
        return this.sessionId;
    }
    
    public void setSessionId(final long sessionId) {
        // faceIndex resets to 0 only on a real change. Setting the same id keeps the chosen face
        // and sends nothing.
        if (this.sessionId == sessionId) {
            return;
        }
        this.sessionId = sessionId;
        this.faceIndex = 0;
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                final Collection<SessionListener> list;
                synchronized (StatusManager.this) {
                    list = new ArrayList<SessionListener>(StatusManager.this.sessionListeners);
                }
                for (final SessionListener sessionListener : list) {
                    // The default onSessionIdChanged forwards to onSessionChanged, so an
                    // implementer needs only that method.
                    sessionListener.onSessionIdChanged(sessionId);
                }
            }
        });
    }
    
    public int getFaceIndex() {
        return this.faceIndex;
    }
    
    public void setFaceIndex(final int faceIndex) {
        // Stored as given, with no range check and no event.
        this.faceIndex = faceIndex;
    }
    
    public MakeupMode getMakeupMode() {
        return this.makeupMode;
    }
    
    public void setMakeupMode(final MakeupMode makeupMode, final boolean dispatch) {
        // The mode is stored even when dispatch is false, in which case only the listener call is
        // skipped. The posted event carries the mode passed here.
        this.makeupMode = makeupMode;
        if (dispatch) {
            this.notifyMakeupModeChanged(this.makeupMode);
        }
    }
    
    public BeautyMode getBeautyMode() {
        return this.beautyMode;
    }
    
    private volatile boolean intentFromCamera;
    private volatile boolean fromLauncher;
    private volatile String lastActivity = "";
    private volatile String currentPaletteGuid = "";
    private volatile String currentPatternGuid = "";
    /**
     * Copy-on-write lists let readers iterate while a setter replaces the contents. Each write
     * copies the backing array.
     */
    private final java.util.List<Object> lookEffects = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final java.util.List<Object> effectInfos = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Whether the editor was opened with a photo taken by the camera. */
    public void setIntentFromCamera(final boolean fromCamera) {
        this.intentFromCamera = fromCamera;
    }

    public boolean isIntentFromCamera() {
        return this.intentFromCamera;
    }

    public void setFromLauncher(final boolean fromLauncher) {
        this.fromLauncher = fromLauncher;
    }

    public boolean isFromLauncher() {
        return this.fromLauncher;
    }

    public void setLastActivity(final String name) {
        // Null is stored as an empty string, so getLastActivity() never returns null. The palette
        // and pattern setters below follow the same rule.
        this.lastActivity = name != null ? name : "";
    }

    public String getLastActivity() {
        return this.lastActivity;
    }

    /** The palette chosen in the current panel. */
    public void setCurrentPalette(final String paletteGuid) {
        this.currentPaletteGuid = paletteGuid != null ? paletteGuid : "";
    }

    public void setPaletteGuid(final String paletteGuid) {
        // Gives the same result as setCurrentPalette.
        setCurrentPalette(paletteGuid);
    }

    public String getCurrentPaletteGuid() {
        return this.currentPaletteGuid;
    }

    public void setPatternGuid(final String patternGuid) {
        this.currentPatternGuid = patternGuid != null ? patternGuid : "";
    }

    public String getCurrentPatternGuid() {
        return this.currentPatternGuid;
    }

    /** The effects of the look being shown (a video consultation sends them). */
    public void setLookEffects(final java.util.List<?> effects) {
        // Clearing first means a null argument empties the effects.
        this.lookEffects.clear();
        if (effects != null) {
            this.lookEffects.addAll(effects);
        }
    }

    public java.util.List<Object> getLookEffects() {
        // Unmodifiable view of the live list, so later setLookEffects calls show through a view a
        // caller already holds.
        return java.util.Collections.unmodifiableList(this.lookEffects);
    }

    public void setEffectInfos(final java.util.Collection<?> infos) {
        // Accepts any collection. A null argument leaves the infos empty.
        this.effectInfos.clear();
        if (infos != null) {
            this.effectInfos.addAll(infos);
        }
    }

    public java.util.List<Object> getEffectInfos() {
        return java.util.Collections.unmodifiableList(this.effectInfos);
    }

    /** The edit history of an image, made when it has none yet. */
    public ImageEditState getImageSession(final long imageId) {
        // Creates an empty history on the first request for an id, so this never returns null.
        return getOrCreateImageState(imageId);
    }

    public ImageEditState getSessionManager(final long imageId) {
        // Gives the same result as getImageSession, since both go through getOrCreateImageState.
        return getOrCreateImageState(imageId);
    }

    /** Forgets the panel choices: palette, pattern, sub type, look effects. */
    public void resetState() {
        // Makeup mode, beauty mode, image id and session stay as they are. Only panel choices go
        // back to defaults, and the editor is marked idle again.
        this.currentPaletteGuid = "";
        this.currentPatternGuid = "";
        this.itemSubType = ItemSubType.NONE;
        this.lookEffects.clear();
        this.effectInfos.clear();
        this.dataEditorIdle = true;
    }

    /** False while a panel is being entered, so no second entry starts before it is done. */
    public boolean isDataEditorIdle() {
        return this.dataEditorIdle;
    }

    public void setDataEditorIdle(final boolean idle) {
        // No event is sent. Readers poll isDataEditorIdle().
        this.dataEditorIdle = idle;
    }
    
    public ItemSubType getItemSubType() {
        return this.itemSubType;
    }
    
    public void setItemSubType(final ItemSubType itemSubType) {
        this.itemSubType = itemSubType;
    }
    
    public void setBeautyMode(final BeautyMode beautyMode) {
        this.beautyMode = beautyMode;
    }
    
    public void notifyImageDataChanged(final long imageId, final ImageData imageData) {
        // imageId and imageData are captured as passed, so listeners see these values even if the
        // current image changes before the task runs.
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                final Collection<ImageDataListener> list;
                synchronized (StatusManager.this) {
                    list = new ArrayList<ImageDataListener>(StatusManager.this.imageDataListeners);
                }
                for (final ImageDataListener imageDataListener : list) {
                    imageDataListener.onImageDataChanged(imageId, imageData);
                }
            }
        });
    }
    
    /**
     * Package-private, so only classes in this package can raise image state events.
     */
    void notifyImageState(final ImageStateChangedEvent evt) {
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                final Collection<ImageStateListener> list;
                synchronized (StatusManager.this) {
                    list = new ArrayList<ImageStateListener>(StatusManager.this.imageStateListeners);
                }
                for (final ImageStateListener imageStateListener : list) {
                    imageStateListener.onImageStateChanged(evt);
                }
            }
        });
    }
    
    public void notifyFaceDetected(final FaceDetectResult faceDetectResult, final FaceDataUnit.FaceFeaturePair faceFeaturePair, final BeautifierTaskInfo beautifierTaskInfo) {
        // The three arguments reach each listener unchanged, on the main thread.
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                final Collection<FaceDetectListener> list;
                synchronized (StatusManager.this) {
                    list = new ArrayList<FaceDetectListener>(StatusManager.this.faceDetectListeners);
                }
                for (final FaceDetectListener faceDetectListener : list) {
                    faceDetectListener.onFaceDetected(faceDetectResult, faceFeaturePair, beautifierTaskInfo);
                }
            }
        });
    }
    
    public void notifyBufferChanged(final ImageLoader.BufferName bufferName) {
        // Listeners get the buffer name passed here, one posted task per call.
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                final Collection<BufferListener> list;
                synchronized (StatusManager.this) {
                    list = new ArrayList<BufferListener>(StatusManager.this.bufferListeners);
                }
                for (final BufferListener bufferListener : list) {
                    bufferListener.onBufferChanged(bufferName);
                }
            }
        });
    }
    
    public void notifyRefresh() {
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                final Collection<RefreshListener> list;
                synchronized (StatusManager.this) {
                    list = new ArrayList<RefreshListener>(StatusManager.this.refreshListeners);
                }
                for (final RefreshListener refreshListener : list) {
                    refreshListener.onRefresh();
                }
            }
        });
    }
    
    public void notifyZoomState(final PanZoomViewer.ZoomState zoomState, final int zoomPercent) {
        // The state and percent are captured as passed. Two quick calls give two events, in order.
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                final Collection<PanZoomListener> list;
                synchronized (StatusManager.this) {
                    list = new ArrayList<PanZoomListener>(StatusManager.this.panZoomListeners);
                }
                for (final PanZoomListener panZoomListener : list) {
                    panZoomListener.onZoomStateChanged(zoomState, zoomPercent);
                }
            }
        });
    }
    
    public void notifyNullImagePath() {
        // NotAnError only carries the caller's stack into the trace log. Nothing is thrown.
        Log.trace("StatusManager", "dispatchNullImagePathObserver", new NotAnError());
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                final Collection<NullPathListener> list;
                synchronized (StatusManager.this) {
                    list = new ArrayList<NullPathListener>(StatusManager.this.nullPathListeners);
                }
                for (final NullPathListener nullPathListener : list) {
                    nullPathListener.onNullPath();
                }
            }
        });
    }
    
    public void notifyViewUpdate() {
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                final Collection<ViewUpdateListener> list;
                synchronized (StatusManager.this) {
                    list = new ArrayList<ViewUpdateListener>(StatusManager.this.viewUpdateListeners);
                }
                for (final ViewUpdateListener viewUpdateListener : list) {
                    viewUpdateListener.onViewUpdate();
                }
            }
        });
    }
    
    @Deprecated
    public static void forwardToEditView(final EditViewStatus editViewRequest) {
        final EditViewActivity editViewActivity = Globals.getInstance().getEditViewActivity();
        // Does nothing when no edit view activity is registered.
        if (editViewActivity != null) {
            editViewActivity.handleEditViewRequest(editViewRequest);
        }
    }
    
    public void updateEditViewButtons() {
        final EditViewActivity activity = Globals.getInstance().getEditViewActivity();
        // Returns with no update when the edit view is gone.
        if (activity == null) {
            return;
        }
        // Reads the id through getInstance(), the instance selected by the current key.
        final long imageId = getInstance().getImageId();
        ImageEditState imageEditState;
        // While fine-tune mode is on, undo and redo come from the fine-tune session. Otherwise
        // they come from the main history, which is created if it is missing.
        if (isFineTuneActive()) {
            imageEditState = this.getFineTuneImageState(imageId);
        }
        else {
            imageEditState = this.getOrCreateImageState(imageId);
        }
        // Undo and redo are worked out on the calling thread. Only the button update runs on the
        // UI thread, using these captured values.
        final boolean canUndo = imageEditState.canUndo();
        final boolean canRedo = imageEditState.canRedo();
        final boolean canUndoRedo = canUndo || canRedo;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // In WIG mode the fourth flag is also true when the wig is enabled. Example:
                // canUndo false, canRedo false and the wig enabled give updateButtons(false,
                // false, false, true); outside WIG mode the same case gives all false.
                if (StatusManager.this.getBeautyMode() == BeautyMode.WIG) {
                    final Stylist.WigState wigState = Stylist.getInstance().getWigState();
                    boolean isWigEnabled = false;
                    // A missing wig state counts as not enabled.
                    if (wigState != null) {
                        isWigEnabled = wigState.isEnabled();
                    }
                    // Simple mode gets only undo and redo, so the wig state does not affect it.
                    if (activity.isInSimpleMode()) {
                        activity.updateSimpleButtons(canUndo, canRedo);
                    }
                    else {
                        activity.updateButtons(canUndo, canUndo, canRedo, canUndoRedo || isWigEnabled);
                    }
                }
                else if (activity.isInSimpleMode()) {
                    activity.updateSimpleButtons(canUndo, canRedo);
                }
                else {
                    activity.updateButtons(canUndo, canUndo, canRedo, canUndoRedo);
                }
            }
        });
    }
    
    private static boolean isFineTuneActive() {
        final EditViewActivity editViewActivity = Globals.getInstance().getEditViewActivity();
        // False when no edit view activity exists.
        return editViewActivity != null && editViewActivity.isFineTuneMode();
    }
    
    public boolean isToggled() {
        return this.toggled;
    }
    
    public void setToggled(final boolean toggled) {
        // Unlike setImageId there is no unchanged check, so every call posts an event even when
        // the value stays the same.
        this.toggled = toggled;
        final boolean current = this.toggled;
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                final Collection<ToggleListener> list;
                synchronized (StatusManager.this) {
                    list = new ArrayList<ToggleListener>(StatusManager.this.toggleListeners);
                }
                for (final ToggleListener toggleListener : list) {
                    toggleListener.onToggleChanged(current);
                }
            }
        });
    }
    
    @Deprecated
    public void setRestoreEnabled(final boolean restoreEnabled) {
        this.restoreEnabled = restoreEnabled;
    }
    
    @Deprecated
    public boolean isRestoreEnabled() {
        return this.restoreEnabled;
    }
    
    @Deprecated
    public ImageEditState getOrCreateImageState(final long key) {
        // A missing id gets a fresh ImageEditState tagged "_global". Any long gets an entry, so
        // asking with -1 creates a history for -1.
        if (!this.imageStates.containsKey(key)) {
            this.imageStates.put(key, new ImageEditState(key, "_global"));
        }
        return this.imageStates.get(key);
    }
    
    public ImageEditState getCurrentImageState() {
        // With no image set, this creates and returns the history for id -1.
        return this.getOrCreateImageState(this.getImageId());
    }
    
    public void removeImageState(final long imageId) {
        // Releases the history before dropping it. An unknown id is a no-op.
        final ImageEditState imageEditState = this.imageStates.get(imageId);
        if (imageEditState == null) {
            return;
        }
        imageEditState.release();
        this.imageStates.remove(Long.valueOf(imageId));
    }
    
    public void clearImageStates() {
        // An empty map is kept as it is.
        if (this.imageStates.size() == 0) {
            return;
        }
        // Every history is released before the map is replaced.
        final Iterator<ImageEditState> iterator = this.imageStates.values().iterator();
        while (iterator.hasNext()) {
            iterator.next().release();
        }
        this.imageStates = new ConcurrentHashMap<Long, ImageEditState>();
    }
    
    public boolean hasSavedInfo(final long key) {
        // Checking containsKey first means asking about an unknown id creates no history, unlike
        // getImageStateInfo.
        return this.imageStates.containsKey(key) && this.getOrCreateImageState(key).getImageStateInfo() != null;
    }
    
    public ImageStateInfo getImageStateInfo(final long imageId) {
        // Creates an empty history for an unknown id and returns its info, which may be null.
        return this.getOrCreateImageState(imageId).getImageStateInfo();
    }
    
    public void setImageState(final ImageStateInfo imageStateInfo, final EngineImageInput engineImageInput) {
        // Routes by the info's own imageId, not by the current image id, and always stores it as a
        // non-fine-tune entry.
        this.getOrCreateImageState(imageStateInfo.imageId).setImageState(imageStateInfo, engineImageInput, FineTuneToolBar.FineTuneTabType.NONE);
    }
    
    /**
     * Decides whether a new state counts as the same as the previous one. The result reaches
     * saveImageState through SAME_STATE_CHECKER.
     */
    private static Boolean isSameState(final ImageStateInfo imageStateInfo, final ImageStateInfo other) throws Exception {
        // With the feature flag on, every pair counts as different and none of the checks below
        // run.
        if (FeatureFlags2.Feature.isActive()) {
            return false;
        }
        boolean same = true;
        // A missing side counts as the same.
        if (imageStateInfo == null || other == null) {
            same = true;
        }
        else if (imageStateInfo.type == other.type && imageStateInfo.type.shouldOverrideSession) {
            same = true;
        }
        else {
            boolean sameFace = true;
            // Face index matters only when both sides are FACE_CONTOUR. Example: both FACE_CONTOUR
            // with faces 0 and 1 and all else equal gives false; both in another beauty mode with
            // faces 0 and 1 gives true.
            if (imageStateInfo.beautyMode == BeautyMode.FACE_CONTOUR && other.beautyMode == BeautyMode.FACE_CONTOUR && imageStateInfo.faceIndex != other.faceIndex) {
                sameFace = false;
            }
            // Any difference in makeup mode, sub type, beauty mode or type makes the pair
            // different.
            if (imageStateInfo.makeupMode != other.makeupMode || imageStateInfo.itemSubType != other.itemSubType || imageStateInfo.beautyMode != other.beautyMode || !sameFace || imageStateInfo.type != other.type) {
                same = false;
            }
        }
        return same;
    }
    
    public ListenableFuture<ImageStateInfo> saveImageStateAsync(final ImageStateInfo imageStateInfo, final EngineImageInput engineImageInput) {
        // AsyncTask.SERIAL_EXECUTOR runs tasks one at a time in the order they were submitted, so
        // saves made through this method keep their order.
        return this.saveImageStateAsyncOn(imageStateInfo, engineImageInput, AsyncTask.SERIAL_EXECUTOR);
    }
    
    public ListenableFuture<ImageStateInfo> saveImageStateAsyncOn(final ImageStateInfo imageStateInfo, final EngineImageInput engineImageInput, final Executor executor) {
        // The history is looked up or created on the calling thread, before the task is queued.
        final ImageEditState imageEditState = this.getOrCreateImageState(imageStateInfo.imageId);
        final ListenableFutureTask<ImageStateInfo> task = ListenableFutureTask.create(new Callable<ImageStateInfo>() {
            @Override
            public ImageStateInfo call() throws Exception {
                // A false result becomes an IOException, so the future fails and get() throws
                // ExecutionException instead of returning the info.
                if (!imageEditState.saveImageState(imageStateInfo, engineImageInput, FineTuneToolBar.FineTuneTabType.NONE, StatusManager.SAME_STATE_CHECKER)) {
                    throw new IOException("save image state failed...");
                }
                // Succeeds with the same info object that was passed in.
                return imageStateInfo;
            }
        });
        // Runs on whatever executor is given. With a direct executor, the save finishes before
        // this method returns.
        executor.execute(task);
        return task;
    }
    
    public static void clearSessionFiles() {
        // Deletes the local, global and saved-buffer folders under the root path. The fine-tune
        // folder is left to clearFineTuneSession().
        final String localPath = Globals.getRootPath() + "/session_local";
        final String globalPath = Globals.getRootPath() + "/session_global";
        final String savedBufferPath = Globals.getRootPath() + "/_imagebuffer_saved";
        FileUtils2.delete(new File(localPath));
        FileUtils2.delete(new File(globalPath));
        FileUtils2.delete(new File(savedBufferPath));
    }
    
    public static void clearFineTuneSession() {
        FileUtils2.delete(new File(Globals.getRootPath() + "/session_fine_tune"));
    }
    
    public static String getGlobalSessionPath() {
        // The same folder that clearSessionFiles() deletes.
        return Globals.getRootPath() + "/session_global";
    }
    
    public static String getCachePhotoPath() {
        return Globals.getRootPath() + "/cachephoto";
    }
    
    public static String getLargePhotoPath() {
        return Globals.getRootPath() + "/largephoto";
    }
    
    public void applyDetectedFace(final DetectedFace detectedFace) {
        // Each guard returns silently. Unlike detectFaces, there is no callback to tell the
        // caller.
        if (detectedFace == null) {
            return;
        }
        final Long imageId = this.getImageId();
        // Goes on only for a valid database id or for an image the view engine holds in memory
        // alone.
        if (!Columns.isValidId(imageId) && !ViewEngine.ViewEngineGuard.isInMemoryImage(imageId)) {
            return;
        }
        // The state comes from KernelAccess.statusManager, not from this instance.
        final ImageStateInfo imageStateInfo = KernelAccess.statusManager.getCurrentImageState().getImageStateInfo();
        if (imageStateInfo == null) {
            return;
        }
        final BaseFragmentActivity editViewActivity = Globals.getInstance().getEditViewActivity();
        if (editViewActivity == null) {
            return;
        }
        final ImageViewer viewer = (ImageViewer)editViewActivity.findViewById(R.id.panZoomViewer);
        // All updates happen only when the viewer is found. Without it, the image state is left
        // unchanged.
        if (viewer != null) {
            final List<DetectedFace> list = new ArrayList<DetectedFace>();
            list.add(detectedFace);
            viewer.faceState.setFaces(list);
            // The single face becomes the chosen face, at index 0, in both the viewer and the
            // image state.
            viewer.faceState.setFaceIndex(0);
            imageStateInfo.updateFaces(list, 0);
            imageStateInfo.setTrackedFaces(list);
            imageStateInfo.getFaceState().setFaceInfo(list.get(0).getFaceData().getFace());
        }
    }
    
    public void detectFaces(final VenusHelper.FaceDetectCallback faceDetectCallback) {
        // Guards run in order: image id, an edit still processing, edit view present. Each failure
        // calls onDetectFailed and stops, and a null callback is allowed throughout.
        final Long imageId = this.getImageId();
        if (!Columns.isValidId(imageId) && !ViewEngine.ViewEngineGuard.isInMemoryImage(imageId)) {
            if (faceDetectCallback != null) {
                faceDetectCallback.onDetectFailed();
            }
            return;
        }
        if (this.getCurrentImageState().isProcessing()) {
            if (faceDetectCallback != null) {
                faceDetectCallback.onDetectFailed();
            }
            return;
        }
        final BaseFragmentActivity editViewActivity = Globals.getInstance().getEditViewActivity();
        if (editViewActivity == null) {
            if (faceDetectCallback != null) {
                faceDetectCallback.onDetectFailed();
            }
            return;
        }
        final int currentFaceIndex = FaceDataUnit.getCurrentFaceIndex();
        final ImageViewer viewer = (ImageViewer)editViewActivity.findViewById(R.id.panZoomViewer);
        // -2 means the face unit has no faces yet, so detection has to run
        if (currentFaceIndex != -2) {
            // Faces FaceDataUnit already holds are reused without running detection, and the
            // viewer is updated only if it exists.
            if (viewer != null) {
                viewer.faceState.setFaces(FaceDataUnit.getUiFaces());
                viewer.faceState.setFaceIndex(currentFaceIndex);
            }
            if (faceDetectCallback != null) {
                faceDetectCallback.onDetectComplete(FaceDataUnit.getUiFaces());
            }
        }
        else {
            // Full-scale buffer for the image. From here on every exit path releases it: the
            // null-info branch and both detector callbacks do so.
            final EngineImageInput input = ViewEngine.getInstance().getBuffer(imageId.longValue(), 1.0, null);
            if (input == null) {
                if (faceDetectCallback != null) {
                    faceDetectCallback.onDetectFailed();
                }
                return;
            }
            final ImageStateInfo imageStateInfo = this.getCurrentImageState().getImageStateInfo();
            if (imageStateInfo == null) {
                input.release();
                if (faceDetectCallback != null) {
                    faceDetectCallback.onDetectFailed();
                }
                return;
            }
            // The detector answers through this callback. The image state captured above is the
            // one updated, even if the current image changed in the meantime.
            VenusHelper.getInstance().detect(input, this.imagePath, new VenusHelper.FaceDetectCallback() {
                @Override
                public void onDetectComplete(final List<DetectedFace> detectedFaces) {
                    Log.debug("StatusManager", "detectFaces onComplete start");
                    // Stores a copy of the results for getDetectedFaces() before anything else is
                    // updated.
                    StatusManager.this.setDetectedFaces(detectedFaces);
                    // Empty results give index -1, which makes applyFaceResult skip Stylist.
                    // Otherwise VenusHelper picks the main face.
                    final int index = detectedFaces.isEmpty() ? -1 : VenusHelper.findMainFaceIndex(detectedFaces);
                    if (viewer != null) {
                        viewer.faceState.setFaces(detectedFaces);
                        viewer.faceState.setFaceIndex(index);
                    }
                    applyFaceResult(imageStateInfo, detectedFaces, index);
                    // Released after the faces are applied and before the caller's callback runs.
                    input.release();
                    Log.debug("StatusManager", "detectFaces onComplete end");
                    if (faceDetectCallback != null) {
                        faceDetectCallback.onDetectComplete(detectedFaces);
                    }
                }
                
                @Override
                public void onDetectFailed() {
                    // On failure nothing is stored. The buffer is still released before the caller
                    // hears of it.
                    input.release();
                    if (faceDetectCallback != null) {
                        faceDetectCallback.onDetectFailed();
                    }
                }
            });
        }
    }
    
    public void applyDetectedFaces(final VenusHelper.FaceDetectCallback faceDetectCallback, final List<DetectedFace> list) {
        // Follows detectFaces but takes faces from the caller instead of running the detector.
        // Here the image state is checked before the edit view, there is no processing check, and
        // getDetectedFaces() is not updated.
        final Long imageId = this.getImageId();
        if (!Columns.isValidId(imageId) && !ViewEngine.ViewEngineGuard.isInMemoryImage(imageId)) {
            if (faceDetectCallback != null) {
                faceDetectCallback.onDetectFailed();
            }
            return;
        }
        final ImageStateInfo imageStateInfo = this.getCurrentImageState().getImageStateInfo();
        if (imageStateInfo == null) {
            if (faceDetectCallback != null) {
                faceDetectCallback.onDetectFailed();
            }
            return;
        }
        final BaseFragmentActivity editViewActivity = Globals.getInstance().getEditViewActivity();
        if (editViewActivity == null) {
            if (faceDetectCallback != null) {
                faceDetectCallback.onDetectFailed();
            }
            return;
        }
        final int currentFaceIndex = FaceDataUnit.getCurrentFaceIndex();
        final ImageViewer viewer = (ImageViewer)editViewActivity.findViewById(R.id.panZoomViewer);
        if (currentFaceIndex != -2) {
            if (viewer != null) {
                viewer.faceState.setFaces(FaceDataUnit.getUiFaces());
                viewer.faceState.setFaceIndex(currentFaceIndex);
            }
            if (faceDetectCallback != null) {
                faceDetectCallback.onDetectComplete(FaceDataUnit.getUiFaces());
            }
        }
        else {
            // list must be non-null on this branch, because isEmpty() is called on it. An empty
            // list gives index -1.
            final int index = list.isEmpty() ? -1 : VenusHelper.findMainFaceIndex(list);
            if (viewer != null) {
                viewer.faceState.setFaces(list);
                viewer.faceState.setFaceIndex(index);
            }
            applyFaceResult(imageStateInfo, list, index);
            if (faceDetectCallback != null) {
                faceDetectCallback.onDetectComplete(list);
            }
        }
    }
    
    public void refreshDetectedFaces(final VenusHelper.FaceDetectCallback faceDetectCallback, final List<DetectedFace> list) {
        // Follows applyDetectedFaces but touches neither the edit view nor the viewer. Only the
        // image state and Stylist are updated.
        final Long imageId = this.getImageId();
        if (!Columns.isValidId(imageId) && !ViewEngine.ViewEngineGuard.isInMemoryImage(imageId)) {
            if (faceDetectCallback != null) {
                faceDetectCallback.onDetectFailed();
            }
            return;
        }
        final ImageStateInfo imageStateInfo = this.getCurrentImageState().getImageStateInfo();
        if (imageStateInfo == null) {
            if (faceDetectCallback != null) {
                faceDetectCallback.onDetectFailed();
            }
            return;
        }
        // When FaceDataUnit already holds faces, the given list is ignored and those faces go to
        // the callback.
        if (FaceDataUnit.getCurrentFaceIndex() != -2) {
            if (faceDetectCallback != null) {
                faceDetectCallback.onDetectComplete(FaceDataUnit.getUiFaces());
            }
        }
        else {
            applyFaceResult(imageStateInfo, list, list.isEmpty() ? -1 : VenusHelper.findMainFaceIndex(list));
            if (faceDetectCallback != null) {
                faceDetectCallback.onDetectComplete(list);
            }
        }
    }
    
    /**
     * Always stores the list on the image state. Shape, hair, face and feature data are applied to
     * Stylist only when faceIndex is at least 0, so -1 for an empty list skips all of them.
     */
    private static void applyFaceResult(final ImageStateInfo imageStateInfo, final List<DetectedFace> list, final int faceIndex) {
        imageStateInfo.updateFaces(list, faceIndex);
        imageStateInfo.setTrackedFaces(list);
        // The list entry is checked for null, but getFaceData() is not, so each entry is expected
        // to carry face data.
        if (faceIndex >= 0 && list.get(faceIndex) != null && list.get(faceIndex).getFaceData().getShapeData() != null) {
            Stylist.getInstance().applyShape(list.get(faceIndex).getFaceData().getShapeData().getPath());
        }
        if (faceIndex >= 0 && list.get(faceIndex) != null && list.get(faceIndex).getFaceData().getHairData() != null) {
            Stylist.getInstance().applyHair(list.get(faceIndex).getFaceData().getHairData().getPath());
        }
        if (faceIndex >= 0 && list.get(faceIndex) != null) {
            Stylist.getInstance().applyFace(list.get(faceIndex).getFaceData().getFace(), false);
            Stylist.getInstance().applyFeatures(list.get(faceIndex).getFaceData().getEyeData(), list.get(faceIndex).getFaceData().getLipData());
            // Face info is read back from Stylist after applyFace and applyFeatures, so these
            // calls must stay in this order.
            imageStateInfo.getFaceState().setFaceInfo(Stylist.getInstance().getFeatures());
        }
    }
    
    public ImageEditState getFineTuneImageState(final long key) {
        // Delegates to the fine-tune session, which is kept apart from imageStates.
        return this.fineTuneSession.get(key);
    }
    
    public void clearFineTuneState() {
        // Empties only the in-memory fine-tune session. The files removed by
        // clearFineTuneSession() are handled separately.
        this.fineTuneSession.clear();
    }
    
    public boolean hasFineTuneState(final long key) {
        return this.fineTuneSession.has(key);
    }
    
    public ImageStateInfo getFineTuneInfo(final long imageId) {
        return this.fineTuneSession.getInfo(imageId);
    }
    
    public void setFineTuneState(final ImageStateInfo imageStateInfo, final EngineImageInput engineImageInput, final FineTuneToolBar.FineTuneTabType fineTuneTabType) {
        // Stores the state in the fine-tune session with its tab type, unlike setImageState, which
        // always uses NONE.
        this.fineTuneSession.setState(imageStateInfo, engineImageInput, fineTuneTabType);
    }
    
    public void setFineTuneStateWithListener(final ImageStateInfo imageStateInfo, final EngineImageInput engineImageInput, final FineTuneToolBar.FineTuneTabType fineTuneTabType, final LegacyListener legacyListener) {
        this.fineTuneSession.setStateWithListener(imageStateInfo, engineImageInput, fineTuneTabType, legacyListener);
    }
    
    public void addMakeupModeListener(final MakeupModeListener m) {
        synchronized (this) {
            if (!this.makeupModeListeners.contains(m)) {
                this.makeupModeListeners.add(m);
            }
        }
    }
    
    public void removeMakeupModeListener(final MakeupModeListener m) {
        synchronized (this) {
            if (this.makeupModeListeners.contains(m)) {
                this.makeupModeListeners.remove(m);
            }
        }
    }
    
    private void notifyMakeupModeChanged(final MakeupMode makeupMode) {
        // Called by setMakeupMode when dispatch is true. Listeners get the mode passed in, not a
        // later value.
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                final Collection<MakeupModeListener> list;
                synchronized (StatusManager.this) {
                    list = new ArrayList<MakeupModeListener>(StatusManager.this.makeupModeListeners);
                }
                for (final MakeupModeListener makeupModeListener : list) {
                    makeupModeListener.onMakeupModeChange(makeupMode);
                }
            }
        });
    }
    
    public void notifyFlagChanged(final boolean flag) {
        // Listeners receive the value passed here, on the main thread.
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                final Collection<BooleanListener> list;
                synchronized (StatusManager.this) {
                    list = new ArrayList<BooleanListener>(StatusManager.this.flagListeners);
                }
                for (final BooleanListener booleanListener : list) {
                    booleanListener.onFlagChanged(flag);
                }
            }
        });
    }
    
    @Deprecated
    public void notifyItemChanged(final String itemName, final boolean addOrRemove, final Float... args) {
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                final Collection<ItemListener> list;
                synchronized (StatusManager.this) {
                    list = new ArrayList<ItemListener>(StatusManager.this.itemListeners);
                }
                for (final ItemListener itemListener : list) {
                    itemListener.onItemChanged(itemName, addOrRemove, args);
                }
            }
        });
    }
    
    public boolean isDirty() {
        return this.dirty;
    }
    
    public void setDirty(final boolean dirty) {
        // Plain field with no event or lock. A reader on another thread may not see the change at
        // once, because the field is not volatile.
        this.dirty = dirty;
    }
    
    public boolean isLocked() {
        return this.locked;
    }
    
    public void setLocked(final boolean locked) {
        this.locked = locked;
    }
    
    public void setDetectedFaces(final Collection<DetectedFace> c) {
        // c must not be null, because addAll would throw after the old faces had already been
        // cleared.
        this.detectedFaces.clear();
        this.detectedFaces.addAll(c);
    }
    
    public List<DetectedFace> getDetectedFaces() {
        // Returns a fresh copy on each call, so callers may change it freely.
        final List<DetectedFace> list = new ArrayList<DetectedFace>();
        list.addAll(this.detectedFaces);
        return list;
    }
    
    public boolean isEnabled() {
        return this.enabled;
    }
    
    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }
    
    public void notifyMotionChanged(final Stylist.MotionName motionName, final boolean b) {
        // As in notifyNullImagePath, the trace records only the caller's stack.
        Log.trace("StatusManager", "dispatchMotionChangObserver", new NotAnError());
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                final Collection<MotionListener> list;
                synchronized (StatusManager.this) {
                    list = new ArrayList<MotionListener>(StatusManager.this.motionListeners);
                }
                for (final MotionListener motionListener : list) {
                    motionListener.onMotionChanged(motionName, b);
                }
            }
        });
    }
    
    public void notifyWigWarpState(final WigWarpState wigWarpState) {
        // The state passed here reaches each listener unchanged.
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                final Collection<WigWarpListener> list;
                synchronized (StatusManager.this) {
                    list = new ArrayList<WigWarpListener>(StatusManager.this.wigWarpListeners);
                }
                for (final WigWarpListener wigWarpListener : list) {
                    wigWarpListener.onWigWarpStateChanged(wigWarpState);
                }
            }
        });
    }
    
    interface BooleanListener
    {
        /**
         * Receives the value given to notifyFlagChanged, on the main thread.
         */
        void onFlagChanged(final boolean flag);
    }
    
    public interface MakeupModeListener
    {
        void onMakeupModeChange(final MakeupMode makeupMode);
    }
    
    /**
     * INSTANCE is built on the first access to this class, and the JVM runs that initialisation
     * once even with several threads. The cache loader returns it for the global key.
     */
    private static class InstanceHolder
    {
        private static final StatusManager INSTANCE = new StatusManager();
    }
    
    public interface RefreshListener
    {
        void onRefresh();
    }
    
    public interface WigWarpListener
    {
        void onWigWarpStateChanged(final WigWarpState wigWarpState);
    }
    
    public interface MotionListener
    {
        void onMotionChanged(final Stylist.MotionName motionName, final boolean p1);
    }
    
    public interface MarkerListener
    {
    }
    
    public interface ViewUpdateListener
    {
        void onViewUpdate();
    }
    
    public interface NullPathListener
    {
        void onNullPath();
    }
    
    @Deprecated
    interface ItemListener
    {
        void onItemChanged(final String itemName, final boolean addOrRemove, final Float... args);
    }
    
    public interface PanZoomListener
    {
        void onZoomStateChanged(final PanZoomViewer.ZoomState zoomState, final int zoomPercent);
    }
    
    public interface ImageStateListener
    {
        void onImageStateChanged(final ImageStateChangedEvent event);
    }
    
    public interface SessionListener
    {
        /**
         * The default bridges the call made by setSessionId to onSessionChanged. An implementer
         * may override either method.
         */
        default void onSessionIdChanged(final long sessionId) { onSessionChanged(sessionId); }

        void onSessionChanged(long sessionId);
    }
    
    interface ImageDataListener
    {
        void onImageDataChanged(final long imageId, final ImageData imageData);
    }
    
    public interface ToggleListener
    {
        void onToggleChanged(final boolean toggled);
    }
    
    public interface BufferListener
    {
        void onBufferChanged(final ImageLoader.BufferName bufferName);
    }
    
    interface KeyListener
    {
        /**
         * Receives the new image path from setImagePath, always a String.
         */
        void onKeyChanged(final Object key);
    }
    
    public interface FaceDetectListener
    {
        void onFaceDetected(final FaceDetectResult result, final FaceDataUnit.FaceFeaturePair featurePair, final BeautifierTaskInfo taskInfo);
    }
    
    public interface CompletionListener
    {
    }
    
    public interface ActionListener
    {
    }
    
    public interface StateListener
    {
    }
    
    public interface MakeupListener
    {
        /**
         * Called on the main thread with activeMakeup as read when the task runs.
         */
        void onMakeupChanged(final Film makeup);
    }
    
    public interface ImageChangeListener
    {
        /**
         * key is the image path captured when setImageId was called, and session is the UUID
         * passed to it.
         */
        void onImageChanged(final long imageId, final Object key, final UUID session);
    }
    
    @Deprecated
    public enum WigWarpState
    {
        START, 
        CONTINUE, 
        END;
    }
}

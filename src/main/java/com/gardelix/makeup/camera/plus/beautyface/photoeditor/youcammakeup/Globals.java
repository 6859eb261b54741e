/*
 * The Application subclass, which keeps process-wide state in static fields and on its single
 * instance. That state covers a main-thread Handler and a small background pool, weak registries
 * of live activities and dialogs, the face cache of the image being edited, and the page and
 * launch fields. Activities register with attach and detach and supply finish runnables.
 * finishAllActivities, beforeRelaunch and clearAll use these to tear everything down before a
 * restart. Storage helpers derive folder paths from the app's files and cache directories, falling
 * back to internal ones when external storage is absent.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.cyberlink.beautycircle.model.network.NetworkFeedback;
import com.cyberlink.uma.UMAUniqueID;
import com.facebook.FacebookSdk;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.makeup.MakeupItemMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.heartbeat.HeartbeatWorkers;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.masteraccess.Exporter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.AppUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.MakeupTreeLoader;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.MakeupItemTreeManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.EditViewActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.LauncherActivity;
import com.pf.common.AppContext;
import com.pf.common.utility.Log;
import com.pf.ymk.engine.DetectedFace;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The application: app context, main-thread posting, the live activities and the process-wide
 * page and launch state.
 */
public class Globals extends Application {

    private static final String TAG = "Globals";

    /**
     * Maps an activity, by its simple class name, to a slot in typedActivities; only these types
     * can be found with getActivity.
     */
    public enum ActivityType {
        EditView("EditViewActivity"),
        Notice("NoticeActivity"),
        BeautyTipCategory("BeautyTipCategoryActivity"),
        BeautyTipFilm("BeautyTipFilmActivity"),
        BeautyTipOneFilm("VideoPlaybackActivity");

        private final String activityName;

        ActivityType(String activityName) {
            this.activityName = activityName;
        }

        /**
         * Compares simple class names, so an activity whose class is renamed or subclassed under
         * another name gets null and is never stored by type.
         */
        static ActivityType of(Activity activity) {
            String name = activity.getClass().getSimpleName();
            for (ActivityType type : values()) {
                if (type.activityName.equals(name)) {
                    return type;
                }
            }
            return null;
        }
    }

    /** Loads, in the background, data the pages will need soon (the makeup item tree). */
    public static final BackgroundLoader backgroundLoader = new BackgroundLoader();

    /** Bit set of enabled network features; bits 0 and 2 together turn on the full sync. */
    public static volatile int featureFlags;

    /**
     * Assigned in the constructor and again in onCreate; it is volatile because other threads read
     * it through getInstance.
     */
    private static volatile Globals instance;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so runnables can be added or removed while finishAllActivities is iterating.
     */
    private static final List<Runnable> finishRunnables = new CopyOnWriteArrayList<>();
    /**
     * Weak keys, so an activity that is destroyed without calling detach still drops out once it
     * is collected.
     */
    private static final Set<Activity> liveActivities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
    /**
     * One slot per type: attaching a second activity of the same type replaces the first.
     */
    private static final Map<ActivityType, WeakReference<Activity>> typedActivities = new EnumMap<>(ActivityType.class);
    private static final DialogRegistry dialogRegistry = new DialogRegistry();
    private static final LeakWatcher leakWatcher = new LeakWatcher();
    /**
     * The queue is unbounded, so extra threads are never added and at most the two core threads
     * run tasks; the rest wait in the queue.
     */
    private static final ThreadPoolExecutor executor = new ThreadPoolExecutor(2, 4, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    /**
     * Guarded by the class lock that init holds.
     */
    private static boolean initialized;
    private static NetworkFeedback.FeedbackConfig feedbackConfig;

    /** The image the faces below were detected in; -1 when none are cached. */
    public volatile long imageId = -1L;
    /** Faces detected in the image {@link #imageId}, reused while that image is edited. */
    public final List<DetectedFace> faces = new CopyOnWriteArrayList<>();
    /** The selected face in {@link #faces}; -2 when none is selected. */
    public volatile int faceIndex = -2;

    /**
     * Never null, because the setter replaces null with EMPTY.
     */
    private volatile MakeupItemMetadata makeupItemMetadata = MakeupItemMetadata.EMPTY;

    private volatile String pausedActivityName;
    private volatile String launchSource;
    private volatile String startPage;
    private volatile String selectedPath;
    private volatile long lastSavedId = -1L;
    private volatile String lastSavedPath;
    private WeakReference<LauncherActivity> launcherActivity = new WeakReference<>(null);

    public Globals() {
        // Set here as well as in onCreate so getInstance works even before onCreate runs.
        instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // AppContext is initialized before init(), so code that reaches the context through
        // AppContext during init already finds it.
        AppContext.init(this);
        init();
        FacebookSdk.sdkInitialize(this);
        HeartbeatWorkers.start();
    }

    public static Globals getInstance() {
        // Reads the volatile field once into a local so the check and the return see the same
        // value.
        Globals app = instance;
        if (app == null) {
            // The fallback casts AppContext's context, which holds only once AppContext.init has
            // been given this Application.
            app = (Globals) AppContext.getContext();
            instance = app;
        }
        return app;
    }

    public static Context getAppContext() {
        return getInstance().getApplicationContext();
    }

    /**
     * Prepares the process-wide helpers once; later calls do nothing.
     */
    public static synchronized void init() {
        if (initialized) {
            return;
        }
        // The flag is set before YMKNetworkAPI.init, so even if that call throws, later calls
        // still return at once.
        initialized = true;
        YMKNetworkAPI.init(getInstance());
    }

    /**
     * Ready once the application is created and the activity is not finishing.
     */
    public static boolean isReady(Activity activity) {
        // Gives false before the application exists, before init has run, or for a null or
        // finishing activity.
        return instance != null && initialized && activity != null && !activity.isFinishing();
    }

    // --- main thread ---

    /** Runs at once when called on the main thread, otherwise posts to it. */
    public static void runOnUiThread(Runnable runnable) {
        // Comparing loopers tells whether the current thread is the main thread; off it, runnables
        // run later, in the order they were posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    /** Always queues, also when called on the main thread. */
    public static void postToUiThread(Runnable runnable) {
        // Use this when the caller must return before the runnable runs.
        mainHandler.post(runnable);
    }

    public static void postDelayed(Runnable runnable, long delayMillis) {
        mainHandler.postDelayed(runnable, delayMillis);
    }

    public static void removeCallbacks(Runnable runnable) {
        mainHandler.removeCallbacks(runnable);
    }

    /** Runs the task on the background pool. */
    public static void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    public ThreadPoolExecutor getExecutor() {
        return executor;
    }

    // --- activities ---

    public static void attach(Activity activity) {
        // The liveActivities monitor also guards typedActivities, so both change together.
        synchronized (liveActivities) {
            liveActivities.add(activity);
            ActivityType type = ActivityType.of(activity);
            if (type != null) {
                typedActivities.put(type, new WeakReference<>(activity));
            }
        }
    }

    public static void detach(Activity activity) {
        synchronized (liveActivities) {
            liveActivities.remove(activity);
            ActivityType type = ActivityType.of(activity);
            // The slot is removed only while it still holds this activity, so detaching an older
            // instance does not drop a newer one of the same type.
            if (type != null && typedActivities.get(type) != null && typedActivities.get(type).get() == activity) {
                typedActivities.remove(type);
            }
        }
    }

    public Activity getActivity(ActivityType type) {
        synchronized (liveActivities) {
            WeakReference<Activity> ref = typedActivities.get(type);
            return ref != null ? ref.get() : null;
        }
    }

    public EditViewActivity getEditViewActivity() {
        return (EditViewActivity) getActivity(ActivityType.EditView);
    }

    public void setLauncherActivity(LauncherActivity activity) {
        launcherActivity = new WeakReference<>(activity);
    }

    /** The runnable finishes its activity when finishAllActivities runs. */
    public static void addRunnable(Runnable finishRunnable) {
        finishRunnables.add(finishRunnable);
    }

    public static void removeRunnable(Runnable finishRunnable) {
        finishRunnables.remove(finishRunnable);
    }

    public static void finishAllActivities() {
        // Iterates a snapshot of the runnables; when called off the main thread, each is posted,
        // so activities may finish after this method returns.
        for (Runnable runnable : new ArrayList<>(finishRunnables)) {
            runOnUiThread(runnable);
        }
    }

    /** Closes every activity and drops the state a fresh start must not see. */
    public static void beforeRelaunch() {
        // Finishing comes before clearing; off the main thread, the finish runnables are posted
        // and so actually run after clearAll.
        finishAllActivities();
        clearAll();
    }

    public static void clearAll() {
        resetEditState();
        synchronized (liveActivities) {
            // Only the typed slots are cleared; liveActivities empties as its weakly held
            // activities are collected.
            typedActivities.clear();
        }
        Globals app = instance;
        // Before the application exists, there are no instance fields to reset.
        if (app != null) {
            app.pausedActivityName = null;
            app.launchSource = null;
            app.startPage = null;
            app.launcherActivity = new WeakReference<>(null);
        }
    }

    public static void resetEditState() {
        Globals app = instance;
        if (app != null) {
            // The values -1 and -2 are the "none" markers the field comments describe.
            app.imageId = -1L;
            app.faces.clear();
            app.faceIndex = -2;
            app.selectedPath = null;
            app.lastSavedId = -1L;
            app.lastSavedPath = null;
        }
    }

    // --- page state ---

    /** The page being left: set on pause, cleared (null) on resume. */
    public void setPausedActivityName(String name) {
        pausedActivityName = name;
    }

    public void setLaunchSource(String source) {
        launchSource = source;
    }

    public void setStartPage(String page) {
        startPage = page;
    }

    public void setSelectedPath(String path) {
        selectedPath = path;
    }

    public void setLastSavedId(long id) {
        lastSavedId = id;
    }

    /** The makeup item (a look collection) the user works with, EMPTY when none. */
    public MakeupItemMetadata getMakeupItemMetadata() {
        return makeupItemMetadata;
    }

    public void setMakeupItemMetadata(MakeupItemMetadata metadata) {
        makeupItemMetadata = metadata != null ? metadata : MakeupItemMetadata.EMPTY;
    }

    public void setLastSavedFile(File file) {
        // A null file clears the path, so getLastSavedFile returns null again.
        lastSavedPath = file != null ? file.getPath() : null;
    }

    /** The path of the file saved last, null before the first save. */
    public String getLastSavedFile() {
        return lastSavedPath;
    }

    /** Records an error the app recovers from, with the page that was active. */
    public static void onNonFatalError() {
        Globals app = instance;
        // The IllegalStateException is created only to carry a stack trace into the log; the page
        // is null whenever the last call set it to null.
        Log.error(TAG, "non-fatal error, page=" + (app != null ? app.pausedActivityName : null),
                new IllegalStateException("non-fatal"));
    }

    // --- storage ---

    public static boolean isStorageAvailable() {
        // Mounted external storage counts as available, without any check of the internal folder.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return true;
        }
        File dir = getInstance().getFilesDir();
        // Otherwise, the internal files folder must exist or be creatable, and must be writable.
        return dir != null && (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
    }

    public static String getRootPath() {
        return getInternalStorageFolder();
    }

    public static String getInternalStorageFolder() {
        return getInstance().getFilesDir().getAbsolutePath();
    }

    public static String getInternalAlternateFolder() {
        return getInstance().getCacheDir().getAbsolutePath();
    }

    public static String getExternalStorageFolder() {
        File dir = getInstance().getExternalFilesDir(null);
        // getExternalFilesDir gives null when external storage is unavailable, so the internal
        // files folder is used instead.
        return dir != null ? dir.getAbsolutePath() : getInternalStorageFolder();
    }

    public static String getExternalAlternateFolder() {
        File dir = getInstance().getExternalCacheDir();
        return dir != null ? dir.getAbsolutePath() : getInternalAlternateFolder();
    }

    public static String getTempFolderPath() {
        // These only build path strings; nothing here creates the folders.
        return getRootPath() + "/temp";
    }

    public static String getShareFolderPath() {
        return getRootPath() + "/share";
    }

    public static String getCacheFolderPath() {
        return getInternalAlternateFolder() + "/cache";
    }

    public static String getBackupFolderPath() {
        return getRootPath() + "/backup";
    }

    /** Base download retry count before the policy scales it. */
    public static int getBaseRetryLimit() {
        return 3;
    }

    /**
     * The highest frequency of cpu0 in kHz, or null where the kernel does not tell it.
     */
    public static Integer getCpuMaxFrequency() {
        File file = new File("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
        // A missing or unreadable file gives null.
        if (!file.canRead()) {
            return null;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line = reader.readLine();
            // The line is trimmed before parsing; text that is not an integer throws
            // NumberFormatException, which the catch turns into null.
            return line != null ? Integer.valueOf(line.trim()) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The one feedback configuration the feedback pages share: the product (package), app
     * version and analytics id. Attachments are set on it per report.
     */
    public static synchronized NetworkFeedback.FeedbackConfig getFeedbackConfig() {
        // Built lazily, once, under the class lock; every caller gets the same mutable object, so
        // a field one caller sets stays there for the next caller.
        if (feedbackConfig == null) {
            NetworkFeedback.FeedbackConfig config = new NetworkFeedback.FeedbackConfig();
            config.product = getAppContext().getPackageName();
            config.version = AppUtils.getAppVersion();
            config.umaId = UMAUniqueID.getUniqueId(getAppContext());
            config.sr = "";
            config.codeName = android.os.Build.VERSION.CODENAME;
            feedbackConfig = config;
        }
        return feedbackConfig;
    }

    // --- registries ---

    public static DialogRegistry getDialogRegistry() {
        return dialogRegistry;
    }

    public static LeakWatcher getLeakWatcher() {
        return leakWatcher;
    }

    /** Preloading that runs once enabled and started; starting again reloads. */
    public static final class BackgroundLoader {
        private volatile boolean enabled;

        public BackgroundLoader setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public void start() {
            // Does nothing until setEnabled(true); each call subscribes a new load on the io
            // scheduler and only logs its result or error.
            if (!enabled) {
                return;
            }
            MakeupTreeLoader.load(MakeupItemTreeManager.DisplayMakeupType.All)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .subscribe(tree -> Log.debug(TAG, "makeup tree preloaded"),
                            error -> Log.warn(TAG, "makeup tree preload failed", error));
        }
    }

    /** The dialogs that are open now. */
    public static final class DialogRegistry {
        /**
         * Weakly held, so a dialog that is collected without unregister no longer counts in size.
         */
        private final Set<Object> dialogs = Collections.newSetFromMap(new WeakHashMap<Object, Boolean>());

        public synchronized void register(Object dialog) {
            dialogs.add(dialog);
        }

        public synchronized void unregister(Object dialog) {
            dialogs.remove(dialog);
        }

        public synchronized int size() {
            return dialogs.size();
        }
    }

    private final ExportHelper exportHelper = new ExportHelper();

    public ExportHelper getExportHelper() {
        return exportHelper;
    }

    /** Saves a picture with its export option to a new JPEG file in the cache folder. */
    public static final class ExportHelper {
        public final io.reactivex.functions.Function<android.util.Pair<android.graphics.Bitmap, Exporter.ExportOption>, io.reactivex.Single<File>> saveToFile =
                picture -> io.reactivex.Single.fromCallable(() -> {
                    File file = File.createTempFile("export", ".jpg", AppContext.getContext().getCacheDir());
                    com.pf.common.utility.Bitmaps.Writer.JPEG.write(picture.first, file);
                    return file;
                });
    }

    /** Keeps weak references to destroyed objects; one still reachable later is a leak. */
    public static final class LeakWatcher {
        /**
         * countRetained counts the references that are not yet cleared, so its result can drop
         * after a garbage collection.
         */
        private final List<WeakReference<Object>> watched = new CopyOnWriteArrayList<>();

        public void watch(Object destroyed) {
            watched.add(new WeakReference<>(destroyed));
        }

        public int countRetained() {
            int count = 0;
            for (WeakReference<Object> ref : watched) {
                if (ref.get() != null) {
                    count++;
                }
            }
            return count;
        }
    }
}

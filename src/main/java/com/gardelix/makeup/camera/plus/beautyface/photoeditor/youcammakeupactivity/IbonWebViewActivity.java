/*
 * Shows a web page in a WebView and links it to collage images made on the device. On creation it
 * starts a background chain that sets two fixed image ids on StatusManager, loads collage
 * templates into a CollagePagerAdapter, and then crops and rewrites each rendered image in place.
 * That chain is cached in prepareCompletable, so it runs once and later callers share its result.
 * The page calls back through a JavaScript object named "control": setAllCollage waits for that
 * chain and then sends the file URLs to the page, ibonUpload saves one collage as a share image
 * and returns its URI, and the two back commands go through handleBackPress on the UI thread.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.cyberlink.beautycircle.utility.js.JsBridge;
import com.cyberlink.uma.UMAUniqueID;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.masteraccess.Exporter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.editview.savemylook.collage.CollagePagerAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.BusySession;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.CollageDownloader;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationShareImageUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.JavascriptCalls;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.collageBasicView.CollageTemplateSource;
import com.pf.common.AppContext;
import com.pf.common.annotation.ConsultationAnnotation;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.FileUtils2;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.CompletableSource;
import io.reactivex.subjects.CompletableSubject;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import w.dialogs.AlertDialog;

/**
 * Web view for ibon service
 */
public class IbonWebViewActivity extends WebViewerExActivity {
    /**
     * Static, so it is shared by every instance and set before launch through setDismissListener.
     * It fires at most once: the first back press that is not taken by web history calls it and
     * then clears it.
     */
    private static DialogInterface.OnDismissListener dismissListener;

    /**
     * Volatile because it is written in the collage save chain on the calling thread and read in
     * onDestroy on the main thread. Only the last file saved is kept here, so onDestroy deletes
     * only that file.
     */
    private volatile File shareImageFile;
    /**
     * Cached Completable from buildCollageCompletable. loadCollage and every setAllCollage request
     * subscribe to this same instance, so the preparation runs only once.
     */
    private io.reactivex.Completable prepareCompletable;
    private boolean hideTopBar;
    /**
     * Read from an intent extra whose key is the BACK_TARGET_FINISH string resource. When true,
     * leaving the web history finishes this activity directly.
     */
    private boolean finishOnBack;
    /**
     * Set only by backToLauncher, just before it calls handleBackPress.
     */
    private boolean launcherReturn;
    private final ConsultationShareImageUnit shareImageUnit = ConsultationShareImageUnit.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent MIntent = getIntent();
        if (MIntent != null) {
            hideTopBar = MIntent.getBooleanExtra("HideTopBar", false);
            finishOnBack = MIntent.getBooleanExtra(getString(R.string.BACK_TARGET_FINISH), false);
        }

        if (webView != null) {
            // A text zoom of 100 keeps the page text at its own size whatever font scale the
            // system uses.
            webView.getSettings().setTextZoom(100);
        }
        // The adapter must exist before loadCollage subscribes, because the chain registers a
        // finish listener on it and adds templates to it.
        collageAdapter = new CollagePagerAdapter(this);
        loadCollage();

        // ADJUST_RESIZE shrinks the window when the soft keyboard opens, so page inputs stay
        // visible.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onDestroy() {
        // Releases the adapter, then deletes the share image recorded by the most recent
        // successful collage save.
        collageAdapter.release();
        if (shareImageFile != null) {
            FileUtils2.delete(shareImageFile);
        }
        super.onDestroy();
    }

    public static void setDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
    }

    /**
     * Order matters here. If the page has history, it only steps back and returns true, and
     * nothing else runs. Otherwise it fires the dismiss listener once, wipes the WebView (cache,
     * history, blank page), and then either finishes, goes to LauncherActivity, or defers to the
     * superclass.
     */
    @Override
    protected boolean handleBackPress() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        // The static field is copied to a local and cleared after the call, so a second back press
        // does not notify again.
        DialogInterface.OnDismissListener listener = dismissListener;
        if (listener != null) {
            listener.onDismiss(null);
            dismissListener = null;
        }
        if (webView != null) {
            webView.clearCache(true);
            webView.clearHistory();
            webView.clearView();
            webView.loadUrl("about:blank");
        }
        if (finishOnBack) {
            finish();
            return true;
        }
        if (launcherReturn) {
            Intent intent = new Intent(getApplicationContext(), LauncherActivity.class);
            startActivity(intent);
            finish();
            return true;
        }
        return super.handleBackPress();
    }

    // start - collage
    private CollagePagerAdapter collageAdapter;
    /**
     * Passed to addItems, which puts new templates at the front of the adapter.
     */
    private final CollagePagerAdapter.AddDirection addDirection = CollagePagerAdapter.AddDirection.Front;

    private void loadCollage() {
        // The default busy session stays open until the chain ends in success or error;
        // doOnTerminate closes it on the main thread.
        final BusySession session = busySessionProvider.acquireDefaultSession();

        prepareCompletable = buildCollageCompletable();
        // mergeArray with one source acts like that single source. The work runs on the io
        // scheduler and results come back on the main thread. A failure is only logged here,
        // because buildCollageCompletable already shows the user a dialog.
        busySessionProvider.add(io.reactivex.Completable.mergeArray(new CompletableSource[]{prepareCompletable})
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnTerminate(new io.reactivex.functions.Action() {
                    @Override
                    public void run() throws Exception {
                        session.close();
                    }
                })
                .subscribe(io.reactivex.internal.functions.Functions.EMPTY_ACTION, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Log.error("IbonWebViewActivity", "prepare image failed", throwable);
                    }
                }));
    }

    /**
     * Builds the chain in this order: set image ids, load templates for the collage config, render
     * them through createCollageSource, then handle errors on the main thread. Because of cache(),
     * an error is replayed to later subscribers too, so a setAllCollage request after a failed
     * preparation gets that same error.
     */
    private io.reactivex.Completable buildCollageCompletable() {
        return io.reactivex.Completable.fromRunnable(new Runnable() {
            @Override
            public void run() {
                // The two ids are set on StatusManager before any template is loaded, with a null
                // UUID.
                ImmutableList<Long> selectIds = ImmutableList.of((long) -10, (long) -11);
                StatusManager status = StatusManager.getInstance();
                status.setImageIds(selectIds, (java.util.UUID) null);
            }
        }).andThen(CollageDownloader.loadCollageTemplates(PreferenceHelper.getCollageConfig()))
                .flatMapCompletable(new Function<List<CollageTemplateSource.CollageTemplate>, CompletableSource>() {
                    @Override
                    public CompletableSource apply(List<CollageTemplateSource.CollageTemplate> templates) throws Exception {
                        return createCollageSource(templates);
                    }
                })
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // No dialog is shown if the permission check for this activity does not
                        // pass. The OK button is wrapped in the same check, and pressing it leaves
                        // through handleBackPress.
                        if (!PermissionChecker.forActivity(IbonWebViewActivity.this).pass()) {
                            return;
                        }
                        new w.dialogs.AlertDialog.Builder(IbonWebViewActivity.this)
                                .withDefaultStyle()
                                .setMessage(R.string.consultation_no_collage)
                                .setPositiveButton(R.string.dialog_Ok, PermissionChecker.wrap(
                                        PermissionChecker.forActivity(IbonWebViewActivity.this),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                IbonWebViewActivity.this.handleBackPress();
                                            }
                                        }
                                ))
                                .show();
                    }
                }).cache();
    }

    /**
     * Returns a subject that the adapter's finish listener completes or fails. The listener is
     * registered before addItems, so it is in place when the added templates finish.
     */
    private CompletableSource createCollageSource(List<CollageTemplateSource.CollageTemplate> templates) {
        final CompletableSubject completion = CompletableSubject.create();
        collageAdapter.setOnFinishListener(new CollagePagerAdapter.OnFinishListener() {
            @Override
            public void onFinish() {
                if (!PermissionChecker.forActivity(IbonWebViewActivity.this).pass()) {
                    return;
                }
                // With at least one collage, every adapter path gets one decode, crop and write
                // job. With none, the subject fails, which leads to the no-collage dialog.
                if (collageAdapter.getCount() > 0) {
                    List jobList = Lists.newArrayList();
                    for (int i = 0; i < collageAdapter.getCount(); i++) {
                        final String path = collageAdapter.getPath(i);
                        jobList.add(Single.fromCallable(new Callable<Bitmap>() {
                                    @Override
                                    public Bitmap call() throws Exception {
                                        // If decodeFile returns null, fromCallable turns it into
                                        // an error, and that error fails the whole concat.
                                        return BitmapFactory.decodeFile(path);
                                    }
                                })
                                .map(new Function<Bitmap, File>() {
                                    // Example: a 1000x1000 image has ratio 1.0 > 0.65, so the crop
                                    // width is 650 and the left offset is (1000-650)/2 = 175. A
                                    // 600x1000 image has ratio 0.6 and is kept unchanged. The
                                    // result overwrites the file at the original path.
                                    @Override
                                    public File apply(Bitmap bitmap) throws Exception {
                                        // crop the center to a width/height ratio of 0.65 when the image is wider
                                        Bitmap cropped = (float) bitmap.getWidth() / bitmap.getHeight() > 0.65F
                                                ? Bitmap.createBitmap(bitmap,
                                                (bitmap.getWidth() - (int) (bitmap.getHeight() * 0.65F)) / 2, 0,
                                                (int) (bitmap.getHeight() * 0.65F), bitmap.getHeight()) : bitmap;
                                        File file = new File(Objects.requireNonNull(path));
                                        Bitmaps.Writer.DEFAULT.write(cropped, file);
                                        return file;
                                    }
                                }).toCompletable());
                    }
                    // Completes only after every save job has finished. An error in any job is
                    // forwarded to completion.
                    io.reactivex.Completable.concat(jobList).subscribe(new io.reactivex.functions.Action() {
                        @Override
                        public void run() throws Exception {
                            completion.onComplete();
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            completion.onError(throwable);
                        }
                    });
                } else {
                    // Reached when the adapter reports finish with no pages. The error goes to
                    // doOnError in buildCollageCompletable.
                    completion.onError(new RuntimeException("collagePagerAdapter return empty collage"));
                }
            }
        });

        // add templates to collage adapter
        collageAdapter.addItems(addDirection, templates);
        // The caller waits on this until the adapter reports finish and all save jobs end.
        return completion;
    }
    // end - collage

    @Override
    protected void initWebView(WebView webView) {
        super.initWebView(webView);
        // Registered after the base setup, under the name "control", so page scripts reach
        // ControlBridge.action through that object.
        webView.addJavascriptInterface(new ControlBridge(), "control");
    }

    /**
     * Android calls JavascriptInterface methods on a WebView background thread, not the UI thread.
     * That is why the back commands post to the UI thread and the cache methods are synchronized.
     */
    private class ControlBridge {
        /**
         * With HTML escaping disabled, characters such as '=' and '&' in file paths stay literal
         * in the JSON sent to the page.
         */
        private final com.google.gson.Gson gson = new com.google.gson.GsonBuilder().disableHtmlEscaping().create();
        /**
         * Maps a photo number (adapter index) to one cached save Single, so repeated uploads of
         * the same photo reuse the same file. An entry is removed when its save fails.
         */
        private final SparseArray<Single<File>> collageCache = new SparseArray<>();

        /**
         * The command is matched case-insensitively; unknown commands are ignored. The param is
         * JSON and is parsed only by the branches that need it.
         */
        @JavascriptInterface
        public void action(String command, String param) {
            Log.error("IbonWebViewActivity", "action command " + command + " params " + param);

            if ("setAllCollage".equalsIgnoreCase(command)) {
                handleSetAllCollage(param);
            } else if ("backToCamera".equalsIgnoreCase(command)) {
                backToCamera();
            } else if ("backToLauncher".equalsIgnoreCase(command)) {
                backToLauncher();
            } else if ("ibonUpload".equalsIgnoreCase(command)) {
                handleUpload(param);
            }
        }

        /**
         * Waits for prepareCompletable before reading the adapter. It pushes the URL list only
         * when it is non-empty, but always asks the page to show its free dialog. A preparation
         * error is dropped by the empty consumer.
         */
        private void handleSetAllCollage(String param) {
            final TargetRequest request = gson.fromJson(param, TargetRequest.class);
            busySessionProvider.add(prepareCompletable
                    .subscribe(new io.reactivex.functions.Action() {
                        @Override
                        public void run() throws Exception {
                            final String payload = CollageUrlPayload.buildPayload(collageAdapter, gson);
                            if (!TextUtils.isEmpty(payload)) {
                                callJavascript(new Callable<JsBridge.Script>() {
                                    @Override
                                    public JsBridge.Script call() throws Exception {
                                        return JavascriptCalls.setAllCollage(payload, request.targetId);
                                    }
                                });
                            }
                            callJavascript(new Callable<JsBridge.Script>() {
                                @Override
                                public JsBridge.Script call() throws Exception {
                                    return JavascriptCalls.showFreeDialog(UMAUniqueID.getUniqueId(IbonWebViewActivity.this));
                                }
                            });
                        }
                    }, io.reactivex.internal.functions.Functions.emptyConsumer()));
        }

        private void backToCamera() {
            // Posted to the UI thread because this is called from the JavaScript bridge thread.
            AppContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleBackPress();
                }
            });
        }

        private void backToLauncher() {
            AppContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Set before the back press. If the page still has history, that press only
                    // goes back, and the flag stays set for a later one.
                    launcherReturn = true;
                    handleBackPress();
                }
            });
        }

        /**
         * Calls within 400 ms of the last accepted one are dropped by the click debouncer. No
         * scheduler is set here, so the first decode and write run on the bridge thread that
         * called action. A fresh share file is created on each call, but a Single that is already
         * cached ignores it and returns its first file.
         */
        private void handleUpload(String param) {
            final PhotoNumberRequest request = gson.fromJson(param, PhotoNumberRequest.class);
            if (!getClickDebouncer().isThrottled(400L, TimeUnit.MILLISECONDS, null)) {
                busySessionProvider.add(getCachedCollage(request.photoNumber, createShareFile())
                        .flatMap(new Function<File, SingleSource<Uri>>() {
                            @Override
                            public SingleSource<Uri> apply(File file) throws Exception {
                                return shareImageUnit.saveShareImage(file);
                            }
                        })
                        .subscribe(new Consumer<Uri>() {
                            @Override
                            public void accept(final Uri uri) throws Exception {
                                callJavascript(new Callable<JsBridge.Script>() {
                                    @Override
                                    public JsBridge.Script call() throws Exception {
                                        // The page gets the saved image URI and this device's
                                        // unique id.
                                        return JavascriptCalls.setIbonQrCode(uri.toString(), UMAUniqueID.getUniqueId(IbonWebViewActivity.this));
                                    }
                                });
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                throwable.printStackTrace();
                            }
                        }));
            }
        }

        /**
         * Builds storage/consultation_share_image/<nanoTime>/look_detail.jpg. The nano timestamp
         * gives each call its own folder, and mkdirs makes sure that folder exists before the
         * image is written.
         */
        private File createShareFile() {
            String root = DownloadFolderHelper.getStorageFolder();
            long stamp = System.nanoTime();
            File file = new File(root + "/consultation_share_image/"
                    + stamp
                    + "/look_detail.jpg");
            file.getParentFile().mkdirs();
            return file;
        }

        /**
         * Synchronized with getCachedCollage, since the removal runs from the Single's error
         * callback.
         */
        private synchronized void removeCachedCollage(int index) {
            collageCache.remove(index);
        }

        /**
         * The lookup and insert happen under one lock, so two calls for the same index cannot
         * create two save chains.
         */
        private synchronized Single<File> getCachedCollage(int index, File target) {
            Single<File> single = collageCache.get(index);
            if (single == null) {
                single = createCollageSingle(index, target);
                collageCache.append(index, single);
            }
            return single;
        }

        /**
         * Defer reads the adapter path at subscribe time, and an empty path becomes an error. A
         * null target sends the image to a new export path instead. On success the file is
         * recorded for deletion in onDestroy. On error the cache entry is removed, so the next
         * upload tries again instead of getting the replayed error.
         */
        private Single<File> createCollageSingle(final int index, final File target) {
            return Single.defer(new Callable<SingleSource<File>>() {
                @Override
                public SingleSource<File> call() throws Exception {
                    String path = collageAdapter.getPath(index);
                    if (TextUtils.isEmpty(path)) {
                        return Single.error(new RuntimeException("collage image path is empty"));
                    }
                    return Single.just(BitmapFactory.decodeFile(path))
                            .map(new Function<Bitmap, File>() { // save to target
                                @Override
                                public File apply(Bitmap bitmap) throws Exception {
                                    File targetFile;
                                    if (target == null) {
                                        String folder = Exporter.getExportFolder();
                                        File file = new File(folder);
                                        if (!Exporter.isExternalStorageAvailable() && !Exporter.createFolder(null, file)) {
                                            throw new RuntimeException("Create out put folder failed");
                                        }
                                        targetFile = new File(Exporter.newExportFilePath());
                                    } else {
                                        targetFile = target;
                                    }
                                    Bitmaps.Writer.DEFAULT.write(bitmap, targetFile);
                                    return targetFile;
                                }
                            });
                }
            }).doOnSuccess(new Consumer<File>() { // cache to activity
                @Override
                public void accept(File file) throws Exception {
                    shareImageFile = file;
                }
            }).doOnError(new Consumer<Throwable>() { // clear cache on error
                @Override
                public void accept(Throwable throwable) throws Exception {
                    removeCachedCollage(index);
                }
            }).cache();
        }
    }

    /**
     * Parsed from JSON like {"targetid":"..."}. targetId stays "" when the key is missing.
     */
    @ConsultationAnnotation
    private static final class TargetRequest {
        @com.google.gson.annotations.SerializedName(value = "targetid")
        private String targetId = "";
    }

    /**
     * photonumber is used as the adapter index and is 0 when absent.
     */
    @ConsultationAnnotation
    private static final class PhotoNumberRequest {
        @com.google.gson.annotations.SerializedName(value = "targetid")
        private String targetId = "";

        @com.google.gson.annotations.SerializedName(value = "photonumber")
        private int photoNumber;
    }

    /**
     * Exists only to be serialized. buildPayload sends just its "urls" array, not the wrapping
     * object.
     */
    @ConsultationAnnotation
    private static final class CollageUrlPayload {
        @ConsultationAnnotation
        private static final class CollageUrl {
            private String url = "";
        }

        private List<CollageUrl> urls = new ArrayList<>();

        private static List<CollageUrl> collectUrls(CollagePagerAdapter adapter) {
            List<CollageUrl> urls = new ArrayList<>();
            for (int i = 0; i < adapter.getCount(); i++) {
                String path = adapter.getPath(i);
                if (TextUtils.isEmpty(path)) {
                    continue;
                }

                CollageUrl collageUrl = new CollageUrl();
                collageUrl.url = "file://" + path;
                urls.add(collageUrl);
            }
            return urls;
        }

        /**
         * Returns "" when no page has a path, and the caller then skips the setAllCollage call.
         */
        private static String buildPayload(CollagePagerAdapter adapter, com.google.gson.Gson gson) {
            List<CollageUrl> urls = collectUrls(adapter);
            if (CollectionUtils.isEmpty(urls)) {
                return "";
            }

            CollageUrlPayload payload = new CollageUrlPayload();
            payload.urls = urls;
            return gson.toJsonTree(payload).getAsJsonObject().get("urls").toString();
        }
    }

    @Override
    protected boolean shouldHideTopBar(Uri uri) {
        // The top bar is hidden when the intent asked for it, or when the superclass hides it for
        // this URI.
        return hideTopBar || super.shouldHideTopBar(uri);
    }

    @Override
    protected String getPageName() {
        return "SharePageWebViewActivity";
    }
}

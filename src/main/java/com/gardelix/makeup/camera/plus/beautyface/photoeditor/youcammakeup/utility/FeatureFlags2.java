/*
 * Downloads SKUs by id or by metadata, and keeps the app's preview (feature) and batch modes along
 * with a few fixed UI switches. A downloader instance holds the SKU ids, an optional progress
 * dialog and a settable future. Each downloadSkus override builds an Observable of per-SKU results
 * and passes it to subscribeDownload. That method counts progress on the main thread, fails when
 * any SKU is missing, then downloads the series logos and completes the future. BatchSkuDownloader
 * and Feature keep static mode state mirrored in QuickLaunchPreferenceHelper; their activate
 * methods end the previous mode, set the new one, reinitialize the network API and clear SKU
 * caches on the io scheduler. The colour picker flag reads Feature's static state, so its answers
 * change as feature mode is entered and left.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility;

import android.app.Activity;
import android.text.TextUtils;

import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.YmkDatabase;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.quicklaunch.QuickLaunchDao;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.debug.DebugLog;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.Result;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuDownloadConfig;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.ProductItemInfoHolder;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationLogger;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.CustomerLogoUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.dialogs.DownloadProgressDialog;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerStore;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.PhotoChooser;
import com.pf.common.futures.FutureUtils;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;

public class FeatureFlags2 {
    /**
     * Cached result of the feature-mode and batch-mode preferences. Only refreshSkipStatus fills
     * it, so it stays false until that method is first called.
     */
    private static boolean skipStatusCheck;
    protected final Activity activity;
    /**
     * Completed once by subscribeDownload, with null on success or with the stream's error.
     * Because a settable future keeps its first outcome, a second download on the same instance
     * cannot change a result already set.
     */
    protected final SettableFuture<Void> resultFuture;
    private final Set<String> failedIds;
    /**
     * A hash set, so an id passed twice is downloaded and counted once. Its size sets both the
     * progress dialog's maximum and the target of the success check in subscribeDownload.
     */
    protected Set<String> skuIds;
    private DownloadProgressDialog progressDialog;
    /**
     * Counts every result seen, successful or not, and drives the dialog's progress.
     */
    private int completedCount;

    /**
     * Copies the given ids into a new hash set, so later changes to the caller's list don't reach
     * the download.
     */
    private FeatureFlags2(Activity activity, List<String> skuIds) {
        this.skuIds = Sets.newHashSet();
        this.resultFuture = SettableFuture.create();
        this.failedIds = Sets.newHashSet();
        this.activity = activity;
        this.skuIds.addAll(skuIds);
    }

    private FeatureFlags2(Activity activity) {
        this(activity, Collections.emptyList());
    }

    /** The colour picker of the feature mode: whether it is on, and whether it is the new one. */
    public static final ColorPickerFlag COLOR_PICKER = new ColorPickerFlag();
    /** The colour panels build their colours from the SKU's own colour data. */
    public static final Switch USE_SKU_COLORS = new Switch(true);

    public static final class ColorPickerFlag {
        private ColorPickerFlag() {
        }

        public boolean isEnabled() {
            return Feature.isColorPickerEnabled();
        }

        public boolean isNewStyle() {
            return Feature.isNewColorPickerEnabled();
        }
    }

    /** A fixed switch of the app's code paths. */
    public static final class Switch {
        private final boolean enabled;

        private Switch(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }

    /** How the colour panels build and apply makeup colours: the current (second) way. */
    public static final class MakeupColors {
        private MakeupColors() {
        }

        public static boolean useNewApply() {
            return USE_SKU_COLORS.isEnabled();
        }

        public static boolean useNewPicker() {
            return USE_SKU_COLORS.isEnabled();
        }
    }

    /**
     * With no default given, any error other than the three template exceptions maps to the
     * network-not-available message.
     */
    public static int getErrorMessageRes(Throwable t) {
        return getErrorMessageRes(t, 0);
    }

    /**
     * Checks the three template exceptions first, in order, and only then falls back. A defaultRes
     * of 0 means none was given, so 0 itself is never returned. For example, an IOException with
     * defaultRes 0 yields network_not_available, and with a nonzero defaultRes it yields that
     * value.
     */
    public static int getErrorMessageRes(Throwable t, int defaultRes) {
        if (t instanceof YMKNetworkAPI.TemplateNotFoundException) {
            return R.string.common_error_item_does_not_exist;
        } else if (t instanceof YMKNetworkAPI.TemplateNotSupportException) {
            return R.string.Message_Dialog_update_app_to_try;
        } else if (t instanceof YMKNetworkAPI.TemplateOutOfDateException) {
            return R.string.Message_Dialog_link_out_of_date;
        } else if (defaultRes == 0) {
            return R.string.network_not_available;
        } else {
            return defaultRes;
        }
    }

    public static void refreshSkipStatus() {
        // Reads both preferences once and stores the result. shouldSkipStatus reports this stored
        // value until this method runs again, so callers must refresh it after switching modes.
        skipStatusCheck = QuickLaunchPreferenceHelper.isFeatureMode() || QuickLaunchPreferenceHelper.isBatchMode();
    }

    /**
     * Whether the batch SKU mode (another locale's SKUs downloaded for a session) is still set;
     * screens outside the picker and editor leave it through the splash screen.
     */
    public static boolean isSpecialModeActive() {
        // Unlike shouldSkipStatus, this reads the preference on every call and ignores feature
        // mode.
        return QuickLaunchPreferenceHelper.isBatchMode();
    }

    public static boolean shouldSkipStatus() {
        return skipStatusCheck;
    }

    protected void showProgressDialog() {
        // Creates a new dialog on each call. Its maximum is the size of skuIds at this moment, so
        // it must be shown after skuIds holds every id to be downloaded.
        progressDialog = new DownloadProgressDialog(activity, false, R.layout.business_download_progress_dialog);
        progressDialog.setMaxProgress(skuIds.size());
        progressDialog.show();
    }

    public ListenableFuture<Void> downloadSkus(boolean showProgressDialog) {
        return downloadSkus(showProgressDialog, ConsultationModeUnit.ConsultationCallback.NO_OP);
    }

    public ListenableFuture<Void> downloadSkus(boolean showProgressDialog, ConsultationModeUnit.ConsultationCallback cb) {
        // Shows the dialog before starting, so its progress is in place before any result arrives.
        // The future is returned at once and completes later on the main thread.
        if (showProgressDialog) {
            showProgressDialog();
        }

        subscribeDownload(SkuManager2.getInstance().downloadSkuByGuids(skuIds), cb);
        return resultFuture;
    }

    void subscribeDownload(Observable<Result<String>> flowable, final ConsultationModeUnit.ConsultationCallback cb) {
        // Every step after observeOn runs on the main thread, so the dialog updates and the
        // callback calls all happen there.
        flowable.observeOn(AndroidSchedulers.mainThread()).doOnNext(new Consumer<Result<String>>() {
            @Override
            public void accept(Result<String> res) throws Exception {
                // Each emitted result counts as one confirmation and one step of progress, whether
                // it succeeded or failed. For example, 3 of 5 results seen shows progress 3 of 5.
                cb.onConfirmed();
                FeatureFlags2.this.completedCount++;

                if (progressDialog != null)
                    progressDialog.updateProgress(completedCount);
            }
        })
                .toList()
                .map(new Function<List<Result<String>>, Collection<String>>() {
                    @Override
                    public Collection<String> apply(List<Result<String>> results) throws Exception {
                        // toList waits for the whole stream, so this runs once with all results.
                        // Failed results are logged and left out of the returned collection.
                        final Collection<String> collection = new ArrayList<>();
                        for (Result<String> result : results) {
                            if (result.isPresent()) {
                                collection.add(result.get());
                            } else {
                                Log.debug("SkuDownloader", "download sku failed", result.getError());
                                ConsultationLogger.logError("SkuDownloader", "download sku failed", result.getError());
                            }
                        }
                        // One missing success fails the whole download. With 5 ids and 4
                        // successes, DownloadFailedException is thrown, the logo step is skipped,
                        // the dialog is dismissed and the future fails with that exception.
                        if (collection.size() != skuIds.size()) {
                            failedIds.addAll(Collections2.filter(skuIds, snapshot -> collection.contains(snapshot)));
                            throw new YMKNetworkAPI.DownloadFailedException();
                        }
                        return collection;
                    }
                })
                .flatMap(new Function<Collection<String>, SingleSource<Collection<String>>>() {
                    @Override
                    public SingleSource<Collection<String>> apply(Collection<String> skuIds) throws Exception {
                        // The parameter shadows the skuIds field and holds only the ids that
                        // downloaded. Their metadata is collected so the series logos can be
                        // fetched for them.
                        ConsultationLogger.logInfo("SkuDownloader", "download sku success");
                        Collection<SkuMetadata> skuMetadata = new ArrayList<>();
                        for (String skuGuid : skuIds) {
                            skuMetadata.add(SkuManager2.getDefaultSkuManager().getSkuMetadata(skuGuid));
                        }

                        boolean sucConsolEnable = QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled();
                        // Which logo source is used depends on whether consultation mode is
                        // enabled. A logo error is logged and then passed on, so it also fails the
                        // future; on completion the same id collection is emitted onward.
                        return (sucConsolEnable ? CustomerLogoUnit.downloadSkuSeriesLogos(skuMetadata) : ProductItemInfoHolder.downloadSkuSeriesLogos(skuMetadata))
                                .doOnComplete(new Action() {
                                    @Override
                                    public void run() throws Exception {
                                        Log.debug("SkuDownloader", "finished download sku series logo");
                                        ConsultationLogger.logInfo("SkuDownloader", "finished download sku series logo");
                                    }
                                })
                                .doOnError(new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable t) throws Exception {
                                        ConsultationLogger.logError("SkuDownloader", "failed download sku series logo", t);
                                    }
                                })
                                .andThen(Single.fromCallable(new Callable<Collection<String>>() {
                                    @Override
                                    public Collection<String> call() throws Exception {
                                        return skuIds;
                                    }
                                }));
                    }
                })
                .doFinally(new Action() {
                    @Override
                    public void run() throws Exception {
                        // Runs after success, error or disposal. The dialog is dismissed only when
                        // it exists, is still showing and the activity passes PermissionChecker;
                        // otherwise it is left as it is.
                        cb.onDismissed();
                        if (progressDialog != null && progressDialog.isShowing() && PermissionChecker.forActivity(activity).pass()) {
                            progressDialog.dismiss();
                        }
                    }
                })
                .subscribe(new Consumer<Collection<String>>() {
                          @Override
                          public void accept(Collection<String> skuIds) throws Exception {
                              ConsultationLogger.logInfo("SkuDownloader", "download sku and logo finish");
                              // Success is reported only after every SKU and its series logos have
                              // downloaded.
                              resultFuture.set(null);
                          }
                      },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable t) throws Exception {
                                ConsultationLogger.logError("SkuDownloader", "download sku and logo failed", t);
                                resultFuture.setException(t);
                            }
                        });
    }

    /**
     * Downloads ids in batches with high priority and forced refresh. It also holds the static
     * batch-mode session that activateConfig sets and resetConfig ends.
     */
    public static class BatchSkuDownloader extends FeatureFlags2 {
        private static volatile boolean active;
        private static DownloadConfig currentConfig = DownloadConfig.DEFAULT;

        public BatchSkuDownloader(Activity activity, Collection<String> skuIds) {
            // Guava's ImmutableList.copyOf rejects a null id with a NullPointerException before
            // anything is stored.
            super(activity, ImmutableList.copyOf(skuIds));
        }

        @Override
        public ListenableFuture<Void> downloadSkus(boolean showProgressDialog, ConsultationModeUnit.ConsultationCallback cb) {
            if (showProgressDialog) {
                showProgressDialog();
            }
            // Splits the ids into lists of 30 and merges the result stream of each list. For
            // example, 65 ids give batches of 30, 30 and 5 whose results may interleave, and
            // subscribeDownload still sees 65 results in total. Batch contents follow the hash
            // set's order, not the caller's.
            subscribeDownload(Observable.fromIterable(Lists.partition(ImmutableList.copyOf(skuIds), 30)).flatMap(BatchSkuDownloader::fetchBatch), cb);
            return resultFuture;
        }

        private static ObservableSource<Result<String>> fetchBatch(List<String> list) throws Exception {
            return SkuManager2.getInstance()
                    .downloadSkuByGuids(list, new SkuDownloadConfig.SkuDownloadConfigBuilder()
                            .setPriority(NetworkTaskManager.TaskPriority.HIGH)
                            .setForceRefresh(true)
                            .build()
                    );
        }

        public static Completable activateConfig(final DownloadConfig config) {
            // Nothing runs until the Completable is subscribed. The work, including the blocking
            // network reinitialize, then runs on the io scheduler.
            return Completable.fromRunnable(() -> applyConfig(config))
                    .subscribeOn(Schedulers.io());
        }

        private static void applyConfig(DownloadConfig config) {
            // Ends any earlier batch session first, so its stored locale row and caches are
            // cleared before the new locale is written.
            resetConfig();
            QuickLaunchPreferenceHelper.setBatchMode(true);
            QuickLaunchPreferenceHelper.setQuickLaunchLocale(config.locale);
            active = true;
            currentConfig = config;
            // Blocks until the network API has reinitialized under the new locale. Only then are
            // SKU caches cleared, so they are refetched under it.
            FutureUtils.get(YMKNetworkAPI.reinitialize());
            CleanHelper.cleanSkuAndAllCaches();
        }

        public static boolean isActive() {
            return active;
        }

        public static void resetConfig() {
            // Does nothing unless the batch-mode preference is set. Otherwise it deletes the quick
            // launch row stored under the session's locale (skipped when the locale is empty),
            // clears caches, and restores the default config and both preferences.
            if (QuickLaunchPreferenceHelper.isBatchMode()) {
                String id = QuickLaunchPreferenceHelper.getQuickLaunchLocale();
                if (!TextUtils.isEmpty(id)) {
                    QuickLaunchDao.delete(Objects.requireNonNull(YmkDatabase.writableDatabase()), id);
                }
                CleanHelper.cleanSkuAndAllCaches();
                currentConfig = DownloadConfig.DEFAULT;
                active = false;
                QuickLaunchPreferenceHelper.setQuickLaunchLocale("");
                QuickLaunchPreferenceHelper.setBatchMode(false);
            }
        }

        public static DownloadConfig getCurrentConfig() {
            return currentConfig;
        }

        public static class DownloadConfig {
            /**
             * Config with an empty id, label and locale, used whenever no batch session is set.
             */
            final static DownloadConfig DEFAULT = new DownloadConfigBuilder().build();
            public final String id;
            public final String label;
            public final String locale;

            public DownloadConfig(DownloadConfigBuilder builder) {
                id = builder.id;
                label = builder.label;
                locale = builder.locale;
            }

            public static class DownloadConfigBuilder {
                /**
                 * The builder's fields start as empty strings, so any value not set stays empty
                 * rather than null.
                 */
                String id = "";
                String label = "";
                String locale = "";

                public DownloadConfigBuilder setId(String id) {
                    this.id = id;
                    return this;
                }

                public DownloadConfigBuilder setLabel(String label) {
                    this.label = label;
                    return this;
                }

                public DownloadConfigBuilder setLocale(String locale) {
                    this.locale = locale;
                    return this;
                }

                public DownloadConfig build() {
                    return new DownloadConfig(this);
                }
            }
        }
    }

    /**
     * Downloads SKUs given as metadata, in a given language. Its ids come from that metadata when
     * downloadSkus runs, not from the constructor, so skuIds starts empty.
     */
    public static class LanguageSkuDownloader extends FeatureFlags2 {
        private final Collection<SkuMetadata> skus;
        private final String language;

        public LanguageSkuDownloader(Activity activity, String locale, Collection<SkuMetadata> skus) {
            super(activity);
            language = locale;
            this.skus = skus;
        }

        @Override
        public ListenableFuture<Void> downloadSkus(boolean showProgressDialog, ConsultationModeUnit.ConsultationCallback cb) {
            // The trace opened here is closed in doFinally, after either success or failure.
            final DebugLog.TraceSection trace = DebugLog.trace("SkuDownloader", "downloadSku with language " + language);
            ConsultationLogger.logInfo("SkuDownloader", "downloadSku with language " + language);
            // There is no subscribeOn, so the mapping runs on the calling thread. The ids are
            // added to skuIds before the download starts, and the size check in subscribeDownload
            // depends on that.
            Single.just(skus)
                    .map(this::fetchSkuMetadata)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally(trace::close)
                    .subscribe(collection -> onSkusFetched(cb, collection), resultFuture::setException);

            return resultFuture;
        }

        private Collection fetchSkuMetadata(Collection collection) throws Exception {
            // Adds each metadata's guid to skuIds and passes the collection through unchanged.
            skuIds.addAll(Collections2.transform(collection, SkuMetadata::getGuid));
            return collection;
        }

        private void onSkusFetched(ConsultationModeUnit.ConsultationCallback cb, Collection collection) throws Exception {
            // Status is ignored only when consultation is enabled, the server is the test server and consultation mode is not activated.
            boolean consultationEnable = QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled();
            boolean isTestServer = YMKNetworkAPI.isTestBedServer();
            boolean isConsultationActivated = ConsultationModeUnit.isActivated();
            // For example: consultation enabled, test server and not activated gives true.
            // Activating consultation, or using any other server, gives false.
            boolean ignoreStatus = consultationEnable && isTestServer && !isConsultationActivated;
            ConsultationLogger.logInfo("SkuDownloader", "start download sku, ignoreStatus=" + ignoreStatus
                    + ", consultation enable=" + consultationEnable
                    + ", isTestServer=" + isTestServer
                    + ", isActivate=" + isConsultationActivated
            );

            // Uses low priority, unlike the high priority of the id-based downloaders. The
            // language and status flag apply to every SKU in the call.
            SkuDownloadConfig config = new SkuDownloadConfig.SkuDownloadConfigBuilder().setPriority(NetworkTaskManager.TaskPriority.LOW).setIgnoreStatus(ignoreStatus).setLanguage(language)
                    .build();
            subscribeDownload(SkuManager2.getInstance().downloadSkuByMetadata(collection, config, true), cb);
        }
    }

    /**
     * Downloads the given ids with high priority and forced refresh. It also holds the static
     * feature-mode state set by activateState, from which the static queries below are derived.
     */
    public static final class Feature extends FeatureFlags2 {
        /**
         * Written on the io scheduler by applyState and read by the static queries; volatile makes
         * that write visible to other threads.
         */
        private static volatile boolean active;
        private static FeatureState currentState = FeatureState.DEFAULT;

        public Feature(Activity activity, List<String> skuIds) {
            super(activity, skuIds);
        }

        @Override
        public ListenableFuture<Void> downloadSkus(boolean showProgressDialog, ConsultationModeUnit.ConsultationCallback cb) {
            if (showProgressDialog) {
                showProgressDialog();
            }
            // Sends all ids in one call, without the batching of BatchSkuDownloader.
            subscribeDownload(SkuManager2.getInstance().downloadSkuByGuids(skuIds, new SkuDownloadConfig.SkuDownloadConfigBuilder().setPriority(NetworkTaskManager.TaskPriority.HIGH).setForceRefresh(true).build()), cb);
            return resultFuture;
        }

        public static Completable activateState(final FeatureState state) {
            // Deferred like activateConfig: the state is applied only when the Completable is
            // subscribed, and then on the io scheduler.
            return Completable.fromRunnable(() -> applyState(state))
                    .subscribeOn(Schedulers.io());
        }

        private static void applyState(FeatureState state) {
            // Leaves any earlier feature mode first, which clears the colour picker stores and
            // caches. It then marks feature mode on and normal mode off in the preferences.
            resetState();
            QuickLaunchPreferenceHelper.setFeatureMode(true);
            QuickLaunchPreferenceHelper.setNormalMode(false);
            active = true;
            currentState = state;
            // Blocks on the io thread until the network API has reinitialized. It then clears the
            // SKU caches and resets PhotoChooser, so nothing from the previous mode is reused.
            FutureUtils.get(YMKNetworkAPI.reinitialize());
            CleanHelper.cleanSkuAndAllCaches();
            PhotoChooser.reset();
        }

        public static boolean isActive() {
            return active;
        }

        public static boolean isEnabled() {
            return isActive();
        }

        public static void resetState() {
            // Does nothing unless the feature-mode preference is set. Otherwise it restores the
            // default state, swaps the mode preferences back, and clears the colour picker stores,
            // SKU caches and PhotoChooser.
            if (QuickLaunchPreferenceHelper.isFeatureMode()) {
                active = false;
                currentState = FeatureState.DEFAULT;
                QuickLaunchPreferenceHelper.setFeatureMode(false);
                QuickLaunchPreferenceHelper.setNormalMode(true);
                ColorPickerStore.getInstance().clear();
                ColorPickerHelper.getInstance().clear();
                CleanHelper.cleanSkuAndAllCaches();
                PhotoChooser.reset();
            }
        }

        public static ColorPickerUnit.ConsoleEnv getConsoleEnv() {
            return currentState.consoleEnv;
        }

        public static List<String> getSkuIds() {
            return currentState.skuIds;
        }

        public static List<String> getExtraIds() {
            return currentState.extraIds;
        }

        public static String getCategory() {
            return currentState.category;
        }

        public static boolean isFlagged() {
            return currentState.flagged;
        }

        /** The colour picker works in feature mode. */
        public static boolean isColorPickerEnabled() {
            return isActive();
        }

        /** The flagged feature mode uses the new colour picker (adjust and upload buttons). */
        public static boolean isNewColorPickerEnabled() {
            // Needs both the active flag and a flagged state. After resetState the default state
            // is unflagged, so this is false.
            return isActive() && isFlagged();
        }

        /** In feature mode the hair camera's menu sits on the bottom edge. */
        public static boolean isBottomAligned() {
            return isActive();
        }

        /** The flagged feature mode edits custom palettes (the new colour picker). */
        public static boolean isCustomPaletteEnabled() {
            return isNewColorPickerEnabled();
        }

        /** A SKU preview (feature mode) is running. */
        public static boolean isPreviewMode() {
            return isActive();
        }

        public static boolean hasCategory() {
            // The default state's category is empty, so this is false unless a non-empty category
            // was set.
            return !TextUtils.isEmpty(currentState.category);
        }

        /** The hair camera opens on the extra (SKU set) ids of the feature state. */
        public static List<String> getHairCamSkuSetGuids() {
            return getExtraIds();
        }

        /** The server environment colors are uploaded to. */
        public static ColorPickerUnit.ConsoleEnv getServerType() {
            return getConsoleEnv();
        }

        /** A SKU preview does not offer to try fine-tuning. */
        public static boolean isTryFineTuneDisabled() {
            return isPreviewMode();
        }

        /**
         * Snapshot of one feature session, built only through FeatureStateBuilder; the session id
         * lists it holds cannot be modified.
         */
        public static class FeatureState {
            final static FeatureState DEFAULT = new FeatureStateBuilder().build();
            final ColorPickerUnit.ConsoleEnv consoleEnv;
            final List<String> skuIds;
            final String category;
            final boolean flagged;
            final List<String> extraIds;

            public FeatureState(FeatureStateBuilder builder) {
                consoleEnv = builder.consoleEnv;
                // Guava's copy makes the ids immutable and throws NullPointerException for a null
                // list or a null id.
                skuIds = ImmutableList.copyOf(builder.skuIds);
                category = builder.category;
                flagged = builder.flagged;
                // When CollectionUtils reports the extra ids empty, an immutable empty list is
                // stored instead of a copy.
                if (!CollectionUtils.isEmpty((Collection<?>) builder.extraIds)) {
                    extraIds = ImmutableList.copyOf(builder.extraIds);
                } else {
                    extraIds = Collections.emptyList();
                }
            }

            public static class FeatureStateBuilder {
                /**
                 * Defaults: no console environment, no ids, an empty category and not flagged.
                 */
                ColorPickerUnit.ConsoleEnv consoleEnv = ColorPickerUnit.ConsoleEnv.NONE;
                List<String> skuIds = Collections.emptyList();
                String category = "";
                boolean flagged;
                List<String> extraIds = Collections.emptyList();

                public FeatureStateBuilder setConsoleEnv(ColorPickerUnit.ConsoleEnv consoleEnv) {
                    this.consoleEnv = consoleEnv;
                    return this;
                }

                public FeatureStateBuilder setSkuIds(List<String> skuIds) {
                    this.skuIds = skuIds;
                    return this;
                }

                public FeatureStateBuilder setCategory(String category) {
                    this.category = category;
                    return this;
                }

                public FeatureStateBuilder setFlagged(boolean flagged) {
                    this.flagged = flagged;
                    return this;
                }

                public FeatureStateBuilder setExtraIds(List<String> extraIds) {
                    this.extraIds = extraIds;
                    return this;
                }

                public FeatureState build() {
                    return new FeatureState(this);
                }
            }
        }
    }
}

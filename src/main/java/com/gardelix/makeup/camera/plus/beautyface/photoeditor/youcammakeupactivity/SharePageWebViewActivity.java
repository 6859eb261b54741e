/*
 * Runs the web page that shares a finished consultation look: it prepares images in the
 * background, answers the page's JavaScript commands, and exports, shares, prints, uploads or
 * emails the results. onCreate reads intent flags and starts two cached Completables on the io
 * scheduler, holding a busy session until both end. prepareSource either saves one engine image to
 * a temp file (brand flow) or loads collages into collageAdapter. detailSource renders the product
 * detail image and fills productInfos. ShareWebBridge receives commands through action(), waits on
 * these sources or on the collageReady and detailReady subjects, and answers through
 * callJavascript. onDestroy deletes the temp and exported files.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.print.PrintHelper;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.cyberlink.beautycircle.utility.RegionUtils;
import com.cyberlink.beautycircle.utility.js.JsBridge;
import com.cyberlink.youcammakeup.jniproxy.UIImageOrientation;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.JdkFutureAdapters;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKGetPhotoEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKSendMailEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelaccess.KernelAccess;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests.SendEmailRequests;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.PhotoWebPageResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.RecommendResponses;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities.TempFolderHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.viewengine.EngineImageInput;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.viewengine.ViewEngine;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.masteraccess.Exporter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.editview.savemylook.DetailAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.editview.savemylook.collage.CollagePagerAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.LookExporter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.SkuTemplateUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.BusySession;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ActionUrlHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.brandcampaign.ShareUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.NetworkRequests;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.BitmapCombiner;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.CollageDownloader;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationShareImageUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.JavascriptCalls;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.collageBasicView.CollageTemplateSource;
import com.pf.common.AppContext;
import com.pf.common.annotation.ConsultationAnnotation;
import com.pf.common.rx.RxCallbacks;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.EmptyChecker;
import com.pf.common.utility.FileUtils2;
import com.pf.common.utility.IdParser;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ThrowableUtils;
import com.pf.makeupcam.utility.AspectRatio;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.internal.functions.Functions;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.CompletableSubject;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

import w.dialogs.AlertDialog;

/**
 * Back navigation is decided by flags that come from the launching intent (fromCamera,
 * finishAllWhenBack, backTargetFinish, hairCamMode) or that the bridge sets (closeRequested,
 * launcherRequested); handleBackPress checks them in a fixed order.
 */
public class SharePageWebViewActivity
        extends WebViewerExActivity {
    /**
     * Taken from the INTENT_FROM_CAMERA extra. When true and no earlier branch of handleBackPress
     * applies, leaving the page starts CameraActivity in a new, cleared task.
     */
    private boolean fromCamera;
    private boolean finishAllWhenBack;
    private boolean hideTopBar;
    /**
     * Set by ShareWebBridge before it calls handleBackPress, so that the WebView does not just
     * step back in its history but the activity really leaves the page.
     */
    private boolean closeRequested;
    /**
     * Set by the backToLauncher command; handleBackPress then starts LauncherActivity in a cleared
     * task and finishes, and this branch comes before backTargetFinish and fromCamera.
     */
    private boolean launcherRequested;
    private boolean backTargetFinish;
    private boolean hairCamMode;
    /**
     * Comes from the EVENT_PREFIX extra and is null when the extra or the intent is missing;
     * handleGetEventPrefix sends it to the page only when it is not empty.
     */
    private String eventPrefix;
    /**
     * Static, so it is shared by every instance and outlives the activity that set it.
     * handleBackPress fires it at most once, with a null dialog, and then clears it.
     */
    private static DialogInterface.OnDismissListener dismissListener;
    private final ConsultationShareImageUnit shareImageUnit = ConsultationShareImageUnit.getInstance();
    /**
     * Completed or failed only by onCollageLoaded, which runs once the adapter has loaded
     * collages; startCollageDisplay returns it, so the collage branch of prepareSource ends only
     * when this subject ends.
     */
    private final CompletableSubject collageReady = CompletableSubject.create();
    /**
     * Completed in renderDetailBitmap right after productInfos is filled and before the detail
     * bitmap is rendered and saved. Commands that only need the product list can go on without
     * waiting for the file write.
     */
    private final CompletableSubject detailReady = CompletableSubject.create();
    /**
     * Built once in initShareFlow and cached, so every bridge command that subscribes to it shares
     * one run and gets the same result or error, even after it has finished.
     */
    private Completable prepareSource;
    /**
     * Cached like prepareSource: the render and file write happen once, no matter how many
     * subscribers there are.
     */
    private Completable detailSource;
    private final SharePathHolder pathHolder = new SharePathHolder();
    private final CollagePagerAdapter.AddDirection addDirection = CollagePagerAdapter.AddDirection.Front;
    private CollagePagerAdapter collageAdapter;
    /**
     * Written on an io thread once the detail JPEG is saved and read from bridge threads, hence
     * volatile. It stays null until detailSource succeeds, so export and print leave out the look
     * detail until then.
     */
    private volatile File customImageFile;
    /**
     * Holds the file of the last successful collage export, whichever photo number it was for;
     * onDestroy may delete it and remove it from the media store.
     */
    private volatile File exportedFile;
    /**
     * Set when the sendMail command starts. Together with uploadDone it keeps onDestroy from
     * deleting the exported file while a mail that uses it may still be in progress.
     */
    private volatile boolean emailFlow;
    private volatile boolean uploadDone;
    /**
     * Plain list filled once by collectProductInfos while detailSource runs. Bridge methods read
     * it after detailReady or prepareSource, and the online paths copy its items before changing
     * icons.
     */
    private final List<ProductInfo> productInfos = Lists.newArrayList();

    /**
     * Intent extras are read before the adapter is created and the share flow starts. With no
     * intent every flag stays false and eventPrefix stays null. collageAdapter must exist before
     * initShareFlow, because the collage pipeline and onDestroy use it.
     */
    @Override
    protected void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        Intent localIntent = getIntent();
        if (localIntent != null) {
            this.fromCamera = localIntent.getBooleanExtra("INTENT_FROM_CAMERA", false);
            this.finishAllWhenBack = localIntent.getBooleanExtra("FINISH_ALL_WHEN_BACK", false);
            this.hideTopBar = localIntent.getBooleanExtra("HideTopBar", false);
            this.backTargetFinish = localIntent.getBooleanExtra(getString(R.string.BACK_TARGET_FINISH),
                    false);
            this.hairCamMode = localIntent.getBooleanExtra("HairCamMode", false);
            this.eventPrefix = localIntent.getStringExtra("EVENT_PREFIX");
        }
        this.collageAdapter = new CollagePagerAdapter(this);

        initShareFlow();
    }

    /**
     * Cleanup order: release the adapter, delete the detail image, then maybe the exported file.
     * For example, with emailFlow true and uploadDone false the exported file stays on disk; once
     * a mail ends either way it is deleted. The media store entry is removed only when the delete
     * succeeds.
     */
    @Override
    public void onDestroy() {
        this.collageAdapter.release();
        if (this.customImageFile != null) {
            FileUtils2.delete(this.customImageFile);
        }
        if ((this.exportedFile != null) && ((!this.emailFlow) || (this.uploadDone))) {
            if (FileUtils2.delete(this.exportedFile)) {
                Exporter.removeFromMediaStore(Globals.getInstance()
                        , this.exportedFile.getPath());
            }
        }
        this.pathHolder.clearSharePath();
        super.onDestroy();
    }

    /**
     * Both sources run merged under one busy session. doFinally closes the session on success, on
     * error and on dispose. Errors are only logged; showing the no-collage dialog is left to the
     * collage pipeline itself.
     */
    private void initShareFlow() {
        final BusySession localBusySession = this.busySessionProvider.acquireDefaultSession();
        this.prepareSource = createShareSource();
        this.detailSource = createDetailSource();
        // subscribeOn(io) moves the collage work off the main thread, but detailSource has its own
        // subscribeOn(mainThread) nearer its source, so its render step still runs on the main
        // thread.
        this.busySessionProvider.add(Completable.mergeArray(this.prepareSource, this.detailSource)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> SharePageWebViewActivity.closeSession(localBusySession))
                .subscribe(Functions.EMPTY_ACTION, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable)
                            throws Exception {
                        SharePageWebViewActivity.logPrepareFailure(throwable);
                    }
                }));

        // A second subscription to the cached detailSource does not render again. It ties the
        // detail result to the activity's disposables as well, with errors ignored.
        addDisposable(this.detailSource.subscribe(Functions.EMPTY_ACTION, Functions.emptyConsumer()));
    }

    private static void closeSession(BusySession paramBusySession)
            throws Exception {
        paramBusySession.close();
    }

    private static void logPrepareFailure(Throwable paramThrowable)
            throws Exception {
        Log.debug("SharePageWebViewActivity", "prepare image failed", paramThrowable);
    }

    /**
     * The brand is read once, here in onCreate, to choose between saving the single photo and
     * building collages; later bridge commands read the current brand again on every call.
     */
    private Completable createShareSource() {
        if (isBrandFlow(ConsultationModeUnit.getCurrentBrand())) {
            return this.pathHolder.createSharePath();
        }

        return createCollageSource();
    }

    /**
     * buildCollageTemplates() is called while this chain is assembled, so its size check of engine
     * image -11 runs before updateCollageStatus; only the subscription to the returned Single
     * waits for the runnable. An error reaches doOnError on the main thread, and cache() makes the
     * dialog show only once per run.
     */
    private Completable createCollageSource() {
        final SharePageWebViewActivity activity = this;

        return Completable.fromRunnable(new Runnable() {
            @Override
            public void run() {
                updateCollageStatus();
            }
        })
                .andThen(buildCollageTemplates())
                .flatMapCompletable(new Function<List<CollageTemplateSource.CollageTemplate>, CompletableSource>() {
                    @Override
                    public CompletableSource apply(List<CollageTemplateSource.CollageTemplate> templates) {
                        return activity.startCollageDisplay(templates);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable)
                            throws Exception {
                        activity.showNoCollageDialog(throwable);
                    }
                })
                .cache();
    }

    /**
     * Sets image ids -10 and -11 in StatusManager with a null second argument. It runs as the
     * first step of the collage pipeline, on the io thread.
     */
    private static void updateCollageStatus() {
        StatusManager.getInstance()
                .setImageIds(ImmutableList.of(Long.valueOf(-10L), Long.valueOf(-11L)), null);
    }

    /**
     * Does nothing when the activity's PermissionChecker does not pass. Otherwise a title-less
     * dialog is shown whose OK button, wrapped by the same checker, runs handleBackPress, so the
     * user leaves the page.
     */
    private void showNoCollageDialog(Throwable paramThrowable)
            throws Exception {
        if (!PermissionChecker.forActivity(this)
                .pass()) {
            return;
        }
        final SharePageWebViewActivity activity = this;
        new AlertDialog.Builder(this).withoutTitle()
                .setMessage(R.string.consultation_no_collage)
                .setPositiveButton(R.string.dialog_Ok, PermissionChecker.wrap(PermissionChecker.forActivity(this),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.onNoCollageDismissed(dialog, which);
                            }
                        }))
                .show();
    }

    private void onNoCollageDismissed(DialogInterface paramDialogInterface, int paramInt) {
        handleBackPress();
    }

    /**
     * The width and height of engine image -11 choose which collages to download; a missing image
     * gives -1 for both. Brand collages are added when the size fits RATIO_4_TO_3 and store
     * collages when it fits RATIO_16_TO_9. If neither fits, the builder gets neither call. The
     * long sizes are narrowed to int for matches.
     */
    private static SingleSource<List<CollageTemplateSource.CollageTemplate>> buildCollageTemplates() {
        CollageDownloader.CollageDownloadBuilder localCollageDownloadBuilder = new CollageDownloader.CollageDownloadBuilder();
        EngineImageInput localEngineImageInput = ViewEngine.getInstance()
                .getImage(-11L);
        long width = (localEngineImageInput == null) ? -1L : localEngineImageInput.getWidth();
        long height = (localEngineImageInput == null) ? -1L : localEngineImageInput.getHeight();
        if (AspectRatio.RATIO_4_TO_3.matches((int) width, (int) height)) {
            localCollageDownloadBuilder.withBrandCollages();
        }
        if (AspectRatio.RATIO_16_TO_9.matches((int) width, (int) height)) {
            localCollageDownloadBuilder.withStoreCollages();
        }
        return localCollageDownloadBuilder.buildCollagePipeline();
    }

    /**
     * The Callable renders on the main thread; the map then moves to io to write the JPEG to one
     * fixed path, replacing any earlier file and creating the folder first. The saved file goes
     * into customImageFile, and toCompletable drops the value, so subscribers only learn that it
     * finished.
     */
    private Completable createDetailSource() {
        final SharePageWebViewActivity activity = this;
        return Single.fromCallable(new Callable<Bitmap>() {
            @Override
            public Bitmap call()
                    throws Exception {
                return activity.renderDetailBitmap();
            }
        })
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(Schedulers.io())
                .map(new Function<Bitmap, File>() {
                    @Override
                    public File apply(Bitmap bitmap) throws Exception {
                        File file = new File(detailImagePath());

                        if (file.exists()) {
                            file.delete();
                        }
                        file.getParentFile()
                                .mkdirs();
                        Bitmaps.Writer.DEFAULT.write(bitmap, file);
                        return file;
                    }

                    private String detailImagePath() {
                        return DownloadFolderHelper.getStorageFolder() + "/consultation_look_detail/look_detail.jpg";
                    }
                })
                .doOnSuccess(new Consumer<File>() {
                    @Override
                    public void accept(File file)
                            throws Exception {
                        activity.setCustomImageFile(file);
                    }
                })
                .toCompletable()
                .cache();
    }

    /**
     * The order matters: product infos are collected and detailReady is completed before the
     * slower render, so waiters on detailReady see a full productInfos list. Any throwable fails
     * detailReady and is rethrown, so detailSource fails as well.
     */
    private Bitmap renderDetailBitmap()
            throws Exception {
        try {
            DetailAdapter localDetailAdapter = new DetailAdapter(this,
                    KernelAccess.currentEditResult());

            collectProductInfos(localDetailAdapter);
            this.detailReady.onComplete();
            return LookExporter.renderProductsBitmap(this, localDetailAdapter);
        } catch (Throwable localThrowable) {
            this.detailReady.onError(localThrowable);
            throw ThrowableUtils.propagate(localThrowable);
        }
    }

    private void setCustomImageFile(File paramFile)
            throws Exception {
        this.customImageFile = paramFile;
    }

    /**
     * Only PRODUCT and PRODUCTS rows are used: the default branch skips the row, and those two
     * cases fall out of the switch to the code below. Each row adds exactly one ProductInfo to
     * productInfos, a single product or one hair dye group.
     */
    private void collectProductInfos(DetailAdapter paramDetailAdapter) {
        for (int i = 0; i < paramDetailAdapter.getItemCount(); i++) {
            DetailAdapter.AdapterItem localAdapterItem = paramDetailAdapter.getAdapterItem(i);
            switch (localAdapterItem.viewType) {
                default:
                    continue;
                case PRODUCT:
                case PRODUCTS:
            }
            BeautyMode localBeautyMode = localAdapterItem.data.getBeautyMode();
            switch (localBeautyMode) {
                default:
                    addSingleProduct(localBeautyMode, localAdapterItem);
                    break;
                case HAIR_DYE:
                    // Hair dye with several colors is listed as one group of sub products
                    DataEditCenter.ColorItem localColorItem = (DataEditCenter.ColorItem) localAdapterItem.data.getSetting();
                    // More than one item guid makes a group with one sub product per guid; exactly
                    // one guid is handled like any other single product.
                    if (localColorItem.getItemGuids()
                            .size() > 1) {
                        addHairDyeProducts(localColorItem, localAdapterItem);
                    } else {
                        addSingleProduct(localBeautyMode, localAdapterItem);
                    }
                    break;
            }
        }
    }

    /**
     * Each recommended product becomes a ProductInfo whose icon is the recommendation's image URL
     * and whose colors are its color codes. It goes to products when its item guid is in the
     * recommendation settings' list and to mayAlsoLikes otherwise. If no SKU item is found,
     * shadeId and skuItemGUID are empty strings.
     */
    private SharePageWebViewActivity.ProductPageData buildProductPageData(Iterable<RecommendResponses.RecommendedProduct> recommendedProducts, List<String> photoUrls) {
        List products = new ArrayList();
        List mayAlsoLikes = new ArrayList();
        List<String> recommendedItemGuids = ConsultationModeUnit.AiRecommendHelper.getSettings()
                .getRecommendedItemGuids();
        for (RecommendResponses.RecommendedProduct localRecommendedProduct : recommendedProducts) {
            BeautyMode localBeautyMode = SkuTemplateUtils.toBeautyMode(localRecommendedProduct.getType());
            SkuMetadata localSkuMetadata = SkuManager2.getInstance()
                    .getSkuMetadata(localBeautyMode.getFeatureType()
                            .toString(), localRecommendedProduct.getItemGuid(), SkuUnit.defaultSource());

            SkuMetadata.Item localItem = SkuManager2.getInstance().getSkuItem(localRecommendedProduct.getSkuGuid(), localRecommendedProduct.getItemGuid(), SkuUnit.sourceFor(localRecommendedProduct.getSkuGuid()));

            YMKFeatures.EventFeature localEventFeature = YMKFeatures.getEventFeature(localBeautyMode, ItemSubType.fromName(localBeautyMode, localSkuMetadata.getSubType()));
            // The display name wins over the plain name when it is not empty; cropRule comes from
            // gradientFor on the product type, not from crop points.
            SharePageWebViewActivity.ProductInfo localProductInfo = new SharePageWebViewActivity.ProductInfo(localRecommendedProduct.getSkuType(), localItem != null ? localItem.getShadeId() : "", localRecommendedProduct.getImageUrl(), localSkuMetadata.getBrand(), !TextUtils.isEmpty(localSkuMetadata.getDisplayName()) ? localSkuMetadata.getDisplayName() : localSkuMetadata.getName(), resolveShadeIcon(localRecommendedProduct.getItemGuid(), localBeautyMode), localSkuMetadata.getSkuGuid(), localItem != null ? localItem.getItemGuid() : "", localEventFeature.getName(), resolveRedirectLink(localItem), gradientFor(localRecommendedProduct.getType()), localRecommendedProduct.getColorCodes());
            if (recommendedItemGuids.contains(localRecommendedProduct.getItemGuid())) {
                products.add(localProductInfo);
            } else {
                mayAlsoLikes.add(localProductInfo);
            }
        }
        return new SharePageWebViewActivity.ProductPageData(photoUrls, products, mayAlsoLikes);
    }

    /**
     * Turns a SKU type into a crop rule string. Eye shadow gives (0.0,0.0) to (1.0,0.7) and every
     * other mode (1.0,0.75), so for example eye shadow produces "(0.0,0.0):(1.0,0.7)" through
     * ProductInfo.gradientString.
     */
    private String gradientFor(String paramString) {
        BeautyMode localBeautyMode = SkuTemplateUtils.toBeautyMode(paramString);
        Pair localPair = null;
        switch (localBeautyMode) {
            case EYE_SHADOW:
                localPair = new Pair(new PointF(0.0F, 0.0F), new PointF(1.0F, 0.7F));
                break;
            default:
                localPair = new Pair(new PointF(0.0F, 0.0F), new PointF(1.0F, 0.75F));
        }
        return SharePageWebViewActivity.ProductInfo.gradientString((PointF) localPair.first, (PointF) localPair.second);
    }

    /**
     * One sub product is built per item guid, in order, all sharing the row's crop points. The
     * group takes the upper-cased hair color title as its skuType, and sub products have a null
     * skuType. Only the group itself is added to productInfos.
     */
    private void addHairDyeProducts(DataEditCenter.ColorItem paramColorItem, DetailAdapter.AdapterItem paramAdapterItem) {
        ArrayList localArrayList = new ArrayList();
        for (int i = 0; i < paramColorItem.getItemGuids()
                .size(); i++) {
            String itemGuid = paramColorItem.getItemGuids()
                    .get(i);
            SkuMetadata localSkuMetadata = SkuManager2.getInstance()
                    .getSkuMetadata(BeautyMode.HAIR_DYE.getFeatureType()
                            .toString(), itemGuid, SkuUnit.defaultSource());

            SkuMetadata.Item localItem = SkuManager2.getInstance().getSkuItem(localSkuMetadata.getSkuGuid(), new SkuUnit.Palette(localSkuMetadata, itemGuid).getItemGuid(),
                    SkuUnit.sourceFor(localSkuMetadata.getSkuGuid()));

            Pair localPair = paramAdapterItem.data.getCropPoints();
            // The hex code keeps the low 24 bits of color i, padded to six upper-case digits; for
            // example 0xFF8A3324 becomes "8A3324" and 0x0000FF becomes "0000FF". Colors and item
            // guids are read at the same index i, so the two lists must line up.
            SharePageWebViewActivity.ProductInfo localProductInfo = new SharePageWebViewActivity.ProductInfo(null, localItem != null ? localItem.getShadeId() : "", SkuManager2.getInstance().getProductIcon(localSkuMetadata.getSkuGuid(), SkuUnit.isWhiteListed(localSkuMetadata.getSkuGuid())), localSkuMetadata.getBrand(), !TextUtils.isEmpty(localSkuMetadata.getDisplayName()) ? localSkuMetadata.getDisplayName() : localSkuMetadata.getName(), resolveShadeIcon(itemGuid, BeautyMode.HAIR_DYE), localSkuMetadata.getSkuGuid(), localItem != null ? localItem.getItemGuid() : "", BeautyMode.HAIR_DYE.getEventFeature().getName(), resolveRedirectLink(localItem), SharePageWebViewActivity.ProductInfo.gradientString((PointF) localPair.first, (PointF) localPair.second), Collections.singletonList(String.format("%06X", new Object[]{Integer.valueOf(0xFFFFFF & ((YMKPrimitiveData.ColorPrimitive) paramColorItem.getColors()
                    .get(i)).getColor())})));
            localArrayList.add(localProductInfo);
        }
        String hairColorTitle = getString(R.string.beautifier_hair_color);
        SharePageWebViewActivity.ProductInfo localProductInfo2 = new SharePageWebViewActivity.ProductInfo(hairColorTitle.toUpperCase(Locale.US), localArrayList);
        this.productInfos.add(localProductInfo2);
    }

    /**
     * Returns a shade name, not an image. An unknown palette gives an empty string. When
     * SkuManager2 has no shade name, eye shadow falls back to its eye shadow name and every other
     * mode to the palette's own name.
     */
    public static String resolveShadeIcon(String paramString, BeautyMode paramBeautyMode) {
        YMKPrimitiveData.PalettePrimitive localPaletteInfo = PanelDataCenter.getPalette(paramString);
        if (localPaletteInfo == null) {
            return "";
        }
        String str = SkuManager2.getInstance().getShadeName(localPaletteInfo.getSkuGuid(), localPaletteInfo.getItemGuid(),
                SkuUnit.sourceFor(localPaletteInfo.getSkuGuid()));
        if (TextUtils.isEmpty(str)) {
            switch (paramBeautyMode) {
                default:
                    return localPaletteInfo.getName();
                case EYE_SHADOW:
                    return SkuManager2.getInstance().getEyeShadowName(localPaletteInfo.getSkuGuid(), localPaletteInfo.getItemGuid(),
                            SkuUnit.sourceFor(localPaletteInfo.getSkuGuid()));
            }
        }

        return str;
    }

    /**
     * A null item gives an empty string. If the action URI has a RedirectUrl query parameter, that
     * value is returned instead of the whole URI; for example an action URI ending in
     * ?RedirectUrl=abc yields abc. Otherwise the action URI is returned as text.
     */
    public static String resolveRedirectLink(SkuMetadata.Item paramItem) {
        String redirectLink = paramItem != null ? paramItem.getActionUri().toString() : "";
        if (TextUtils.isEmpty(redirectLink)) {
            redirectLink = "";
        } else if (!TextUtils.isEmpty(Uri.parse(redirectLink)
                .getQueryParameter("RedirectUrl"))) {
            redirectLink = Uri.parse(redirectLink).getQueryParameter("RedirectUrl");
        }
        return redirectLink;
    }

    /**
     * Every text field comes straight from the detail row, and the crop rule from its crop points.
     * hexColorCodes stays null, unlike hair dye sub products, which always carry one code.
     */
    private void addSingleProduct(BeautyMode paramBeautyMode, DetailAdapter.AdapterItem paramAdapterItem) {
        SkuMetadata localSkuMetadata = paramAdapterItem.data.getSkuMetadata();
        SkuMetadata.Item localItem = paramAdapterItem.data.getSkuItem();
        Pair localPair = paramAdapterItem.data.getCropPoints();
        SharePageWebViewActivity.ProductInfo localProductInfo = new SharePageWebViewActivity.ProductInfo(paramAdapterItem.data.getSkuType(), localItem != null ? localItem.getShadeId() : "", paramAdapterItem.data.getProductIcon(), paramAdapterItem.data.getBrandName(), paramAdapterItem.data.getProductName(), paramAdapterItem.data.getShadeName(),

                localSkuMetadata.getSkuGuid(), localItem != null ? localItem.getItemGuid() : "", paramBeautyMode.getEventFeature()
                .getName(), resolveRedirectLink(localItem), SharePageWebViewActivity.ProductInfo.gradientString((PointF) localPair.first, (PointF) localPair.second),
                null);

        this.productInfos.add(localProductInfo);
    }

    /**
     * The load listener is set before the collages are added, so the callback that settles
     * collageReady is in place when loading ends. The flag passed to addCollages is true for a
     * quick launch look or when consultation quick launch is enabled and configured.
     */
    private CompletableSource startCollageDisplay(List<CollageTemplateSource.CollageTemplate> paramList) {
        final SharePageWebViewActivity activity = this;
        this.collageAdapter.setOnCollageLoadedListener(() -> activity.onCollageLoaded());
        DataEditCenter localDataEditCenter = KernelAccess.currentEditResult();

        boolean bool = (QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled() && ConsultationModeUnit.isQuickLaunchConfigured()) || localDataEditCenter.isQuickLaunchLook();

        // addDirection is always Front.
        this.collageAdapter.addCollages(this.addDirection, paramList, bool);
        return this.collageReady;
    }

    /**
     * When the PermissionChecker does not pass, nothing happens and collageReady stays pending, so
     * everything waiting on it keeps waiting. Zero collages fail it with a RuntimeException, which
     * ends prepareSource with an error and shows the no-collage dialog.
     */
    private void onCollageLoaded() {
        if (!PermissionChecker.forActivity(this)
                .pass()) {
            return;
        }
        if (this.collageAdapter.getCount() > 0) {
            this.collageReady.onComplete();
        } else {
            RuntimeException localRuntimeException = new RuntimeException("collagePagerAdapter return empty collage");
            this.collageReady.onError(localRuntimeException);
        }
    }

    public static void setDismissListener(DialogInterface.OnDismissListener paramOnDismissListener) {
        dismissListener = paramOnDismissListener;
    }

    /**
     * True means the back press was handled here. If the WebView has history and neither close nor
     * launcher was requested, it only goes back one page. Otherwise the WebView is cleared and
     * blanked, then the first matching of launcher, backTargetFinish and fromCamera decides where
     * to go; with none of them the parent class decides.
     */
    @Override
    protected boolean handleBackPress() {
        if (dismissListener != null) {
            dismissListener.onDismiss(null);
            dismissListener = null;
        }
        if (this.webView != null) {
            if ((this.webView.canGoBack()) && (!this.closeRequested) && (!this.launcherRequested)) {
                this.webView.goBack();
                return true;
            }
            this.webView.clearCache(true);
            this.webView.clearHistory();
            this.webView.clearView();
            this.webView.loadUrl("about:blank");
        }
        // Runs before the navigation checks below, so finishAllWhenBack can be combined with any
        // of them.
        if (this.finishAllWhenBack) {
            Globals.finishAllActivities();
        }
        if (this.launcherRequested) {
            startActivity(new Intent(getApplicationContext(), LauncherActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));

            finish();
            return true;
        }
        if (this.backTargetFinish) {
            finish();
            return true;
        }
        if (this.fromCamera) {
            Intent localIntent = new Intent(getApplicationContext(), CameraActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // The hair camera flag is passed on only when it is true; otherwise the extra is left
            // out.
            if (this.hairCamMode) {
                localIntent.putExtra("HairCamMode", true);
            }
            startActivity(localIntent);
            finish();
            return true;
        }
        return super.handleBackPress();
    }

    /**
     * The page's JavaScript talks to this activity only through ShareWebBridge, which handles the
     * share commands and passes unknown ones to the parent interface.
     */
    @Override
    protected WebViewerExActivity.JsInterface createJsInterface(WebView paramWebView) {
        return new ShareWebBridge(this, paramWebView);
    }

    /**
     * The HideTopBar extra hides the top bar for every page; without it the parent class decides
     * for each URI.
     */
    @Override
    protected boolean shouldHideTopBar(Uri paramUri) {
        if (this.hideTopBar) {
            return true;
        }
        return super.shouldHideTopBar(paramUri);
    }

    // The brand shares the single original photo instead of the collages
    private boolean isBrandFlow(ConsultationModeUnit.ConsultationBrand paramConsultationBrand) {
        // The brand decides whether the flow works on one saved photo or on the adapter's
        // collages; every bridge command that reads a path checks this again with the current
        // brand.
        return paramConsultationBrand.isSinglePhotoMode();
    }

    @Override
    protected String getPageName() {
        return "SharePageWebViewActivity";
    }

    // Keeps the path of the original photo saved for sharing
    private static final class SharePathHolder {
        /**
         * Written on the io thread when the photo is saved, read from bridge threads and cleared
         * in onDestroy; null until createSharePath finishes.
         */
        private final AtomicReference<String> sharePath = new AtomicReference<>();

        /**
         * Cached, so the photo is saved at most once for all subscribers. The file name is a
         * millisecond timestamp in the yyyy-MM-dd-HH-mm-ss-SSS pattern under the temp folder's
         * share directory. The path is stored only after saveToFile returns, so readers never see
         * a path whose file is still being written.
         */
        Completable createSharePath() {
            return Completable.fromRunnable(new Runnable() {
                @Override
                public void run() {
                    EngineImageInput localEngineImageInput = ViewEngine.getInstance()
                            .getImage(-11L);
                    String timestamp = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS", Locale.US)
                            .format(Long.valueOf(System.currentTimeMillis()));
                    String folder = TempFolderHelper.getTempFolder() + "/share/";
                    new File(folder).mkdirs();
                    String path = folder + timestamp + ".jpg";
                    localEngineImageInput.saveToFile(path, UIImageOrientation.ImageRotate0);
                    SharePathHolder.this.sharePath.set(path);
                }
            }).cache();
        }

        /**
         * getAndSet makes a second call do nothing. The file is only marked with deleteOnExit, so
         * it stays until the process ends rather than being removed now.
         */
        void clearSharePath() {
            String path = this.sharePath.getAndSet(null);
            if (!TextUtils.isEmpty(path)) {
                new File(path).deleteOnExit();
            }
        }

        String getSharePath() {
            return this.sharePath.get();
        }
    }

    /**
     * Parsed by Gson from the shareTo parameters using the keys photonumber and targetmedia. A
     * missing targetmedia keeps the empty default.
     */
    @ConsultationAnnotation
    private static final class ShareTargetRequest {
        @SerializedName("photonumber")
        private int photoNumber;
        @SerializedName("targetmedia")
        private String targetMedia = "";
        private static final Map<String, ShareUtils.Target> TARGET_BY_NAME;

        static {
            TARGET_BY_NAME = ImmutableMap.<String, ShareUtils.Target>builder()
                    .put("FB", ShareUtils.Target.FACEBOOK_ME)
                    .put("IG", ShareUtils.Target.INSTAGRAM)
                    .put("U", ShareUtils.Target.U)
                    .put("WECHAT", ShareUtils.Target.WECHAT)
                    .put("WECHATMOMENTS", ShareUtils.Target.WECHAT_MOMENT)
                    .put("TWITTER", ShareUtils.Target.TWITTER)
                    .put("WEIBO", ShareUtils.Target.WEIBO)
                    .put("EMAIL", ShareUtils.Target.EMAIL)
                    .build();
        }

        /**
         * The lookup ignores case through Locale.US upper-casing, so "ig" and "IG" both give
         * INSTAGRAM; an unknown or empty name gives null, and handleShareTo then stops after
         * logging.
         */
        private ShareUtils.Target getTarget() {
            return TARGET_BY_NAME.get(this.targetMedia.toUpperCase(Locale.US));
        }
    }

    @ConsultationAnnotation
    private static final class ShareUrlsPayload {
        private List<ShareUrl> urls = new ArrayList<>();

        /**
         * Returns an empty string when the adapter has no usable paths; setAllCollageFor then
         * sends nothing.
         */
        private static String buildUrlsJson(CollagePagerAdapter paramCollagePagerAdapter, Gson paramGson) {
            List<ShareUrl> localList = collectUrls(paramCollagePagerAdapter);
            if (CollectionUtils.isEmpty(localList)) {
                return "";
            }
            SharePageWebViewActivity.ShareUrlsPayload localShareUrlsPayload = new SharePageWebViewActivity.ShareUrlsPayload();
            localShareUrlsPayload.urls = localList;
            return paramGson.toJsonTree(localShareUrlsPayload)
                    .getAsJsonObject()
                    .get("urls")
                    .toString();
        }

        private static List<ShareUrl> collectUrls(CollagePagerAdapter paramCollagePagerAdapter) {
            List<ShareUrl> localArrayList = new ArrayList<>();
            for (int i = 0; i < paramCollagePagerAdapter.getCount(); i++) {
                String str = paramCollagePagerAdapter.getImagePath(i);
                if (TextUtils.isEmpty(str)) {
                    continue;
                }
                SharePageWebViewActivity.ShareUrlsPayload.ShareUrl localShareUrl = new SharePageWebViewActivity.ShareUrlsPayload.ShareUrl();
                localShareUrl.url = ("file://" + str);
                localArrayList.add(localShareUrl);
            }
            return localArrayList;
        }

        private static List<String> collectFileUrls(CollagePagerAdapter paramCollagePagerAdapter) {
            List localArrayList = new ArrayList();
            for (int i = 0; i < paramCollagePagerAdapter.getCount(); i++) {
                String str = paramCollagePagerAdapter.getImagePath(i);
                if (TextUtils.isEmpty(str)) {
                    continue;
                }
                localArrayList.add("file://" + str);
            }
            return localArrayList;
        }

        private static String buildUrlJson(String paramString, Gson paramGson) {
            List<ShareUrl> localArrayList = new ArrayList<>();
            SharePageWebViewActivity.ShareUrlsPayload.ShareUrl localShareUrl = new SharePageWebViewActivity.ShareUrlsPayload.ShareUrl();
            localShareUrl.url = paramString;
            localArrayList.add(localShareUrl);

            SharePageWebViewActivity.ShareUrlsPayload localShareUrlsPayload = new SharePageWebViewActivity.ShareUrlsPayload();
            localShareUrlsPayload.urls = localArrayList;
            return paramGson.toJsonTree(localShareUrlsPayload)
                    .getAsJsonObject()
                    .get("urls")
                    .toString();
        }

        /**
         * Entries that are null or empty are dropped. This also drops the nulls that Guava's
         * successfulAsList puts in place of failed uploads.
         */
        private static String buildUrlsJsonFrom(Iterable<String> paramIterable, Gson paramGson) {
            List<ShareUrl> localArrayList = new ArrayList<>();
            for (String str : paramIterable) {
                if (TextUtils.isEmpty(str)) {
                    continue;
                }
                SharePageWebViewActivity.ShareUrlsPayload.ShareUrl localShareUrl = new SharePageWebViewActivity.ShareUrlsPayload.ShareUrl();
                localShareUrl.url = str;
                localArrayList.add(localShareUrl);
            }
            SharePageWebViewActivity.ShareUrlsPayload localShareUrlsPayload = new SharePageWebViewActivity.ShareUrlsPayload();
            localShareUrlsPayload.urls = localArrayList;
            return paramGson.toJsonTree(localShareUrlsPayload)
                    .getAsJsonObject()
                    .get("urls")
                    .toString();
        }

        @ConsultationAnnotation
        private static final class ShareUrl {
            private String url = "";
        }
    }

    /**
     * Gson builds this through its private no-argument constructor, so -1 stays in the index
     * fields whose keys are missing from the JSON, and uiId defaults to an empty string.
     */
    @ConsultationAnnotation
    private static final class PhotoIndexRequest {
        @SerializedName("uiid")
        private final String uiId;
        @SerializedName("photoindex")
        private final int photoIndex;
        @SerializedName("photonumber")
        private final int photoNumber;

        private PhotoIndexRequest() {
            this.uiId = "";
            this.photoIndex = -1;
            this.photoNumber = -1;
        }

        /**
         * photoindex wins when it is 0 or more; otherwise photonumber is used. For example
         * {"photonumber":2} gives 2, {"photoindex":0,"photonumber":2} gives 0, and neither key
         * gives -1.
         */
        private int resolveIndex() {
            return this.photoIndex < 0 ? this.photoNumber : this.photoIndex;
        }

    }

    @ConsultationAnnotation
    private static final class PhotoTargetRequest {
        @SerializedName("photonumber")
        private int photoNumber;
        @SerializedName("targetid")
        private String targetId = "";

    }

    @ConsultationAnnotation
    private static final class TargetRequest {
        @SerializedName("targetid")
        private String targetId = "";

    }

    /**
     * The brand and store fields are read from ConsultationModeUnit when the object is created, so
     * they reflect the settings at that moment. Gson writes all five fields under their own names
     * for setLookDetail and setLookDetailOnline.
     */
    @ConsultationAnnotation
    private static final class StoreShareData {
        private final String brandId = ConsultationModeUnit.getBrandId();
        private final String storeId = ConsultationModeUnit.getStoreId();
        private final String storeName = ConsultationModeUnit.getStoreName();
        private final List<String> sources;
        private final List<SharePageWebViewActivity.ProductInfo> products;

        private StoreShareData(List<String> sources, List<SharePageWebViewActivity.ProductInfo> products) {
            this.sources = sources;
            this.products = products;
        }

    }

    @ConsultationAnnotation
    public static final class ProductPhotoPayload {
        private final List<SharePageWebViewActivity.ProductInfo> products;
        private final String photoURL;

        public ProductPhotoPayload(List<SharePageWebViewActivity.ProductInfo> products, String photoURL) {
            this.products = products;
            this.photoURL = photoURL;
        }

        public String getPhotoUrl() {
            return this.photoURL;
        }

        public String toJson() {
            return new Gson().toJson(this);
        }

    }

    @ConsultationAnnotation
    public static final class ProductsPhotosPayload {
        private final List<SharePageWebViewActivity.ProductInfo> products;
        private final List<String> photoURL;

        public ProductsPhotosPayload(List<SharePageWebViewActivity.ProductInfo> products, List<String> photoURL) {
            this.products = products;
            this.photoURL = photoURL;
        }

        public String toJson() {
            return new Gson().toJson(this);
        }
    }

    @ConsultationAnnotation
    class ProductPageData {
        private final List<String> photoURL;
        private final List<SharePageWebViewActivity.ProductInfo> products;
        private final List<SharePageWebViewActivity.ProductInfo> mayAlsoLikes;

        public ProductPageData(List<String> photoURL, List<SharePageWebViewActivity.ProductInfo> products, List<SharePageWebViewActivity.ProductInfo> mayAlsoLikes) {
            this.photoURL = photoURL;
            this.products = products;
            this.mayAlsoLikes = mayAlsoLikes;
        }

        public String toJson() {
            return new Gson().toJson(this);
        }
    }

    @ConsultationAnnotation
    public static final class ProductInfo {
        private final String skuType;
        private final String shadeId;
        private String productIcon;
        private final String brandName;
        private final String productName;
        private final String shadeName;
        private final String skuGUID;
        private final String skuItemGUID;
        private final String featureType;
        private final String shopURL;
        private final String cropRule;
        private final List<String> hexColorCodes;
        private final List<SharePageWebViewActivity.ProductInfo> subProducts;

        public ProductInfo(String skuType, String shadeId, String productIcon, String brandName, String productName, String shadeName, String skuGUID, String skuItemGUID, String featureType, String shopURL, String cropRule, List<String> hexColorCodes) {
            this.skuType = skuType;
            this.shadeId = shadeId;
            this.productIcon = productIcon;
            this.brandName = brandName;
            this.productName = productName;
            this.shadeName = shadeName;
            this.skuGUID = skuGUID;
            this.skuItemGUID = skuItemGUID;
            this.featureType = featureType;
            this.shopURL = shopURL;
            this.cropRule = cropRule;
            this.hexColorCodes = hexColorCodes;
            this.subProducts = null;
        }

        public ProductInfo(String skuType, List<SharePageWebViewActivity.ProductInfo> subProducts) {
            this.skuType = skuType;
            this.shadeId = null;
            this.productIcon = null;
            this.brandName = null;
            this.productName = null;
            this.shadeName = null;
            this.skuGUID = null;
            this.skuItemGUID = null;
            this.featureType = null;
            this.shopURL = null;
            this.cropRule = null;
            this.hexColorCodes = null;
            this.subProducts = subProducts;
        }

        /**
         * Deep copy: the color list and every sub product are copied, so setProductIcon on the
         * copy or its sub products never changes the item held in productInfos.
         */
        public ProductInfo(SharePageWebViewActivity.ProductInfo paramProductInfo) {
            this.skuType = paramProductInfo.skuType;
            this.shadeId = paramProductInfo.shadeId;
            this.productIcon = paramProductInfo.productIcon;
            this.brandName = paramProductInfo.brandName;
            this.productName = paramProductInfo.productName;
            this.shadeName = paramProductInfo.shadeName;
            this.skuGUID = paramProductInfo.skuGUID;
            this.skuItemGUID = paramProductInfo.skuItemGUID;
            this.featureType = paramProductInfo.featureType;
            this.shopURL = paramProductInfo.shopURL;
            this.cropRule = paramProductInfo.cropRule;
            if (paramProductInfo.hexColorCodes != null) {
                this.hexColorCodes = Lists.newArrayList(paramProductInfo.hexColorCodes);
            } else {
                this.hexColorCodes = null;
            }
            if (paramProductInfo.subProducts != null) {
                this.subProducts = new ArrayList<>();
                for (SharePageWebViewActivity.ProductInfo localProductInfo : paramProductInfo.subProducts) {
                    this.subProducts.add(new SharePageWebViewActivity.ProductInfo(localProductInfo));
                }
            } else {
                this.subProducts = null;
            }
        }

        public void setProductIcon(String paramString) {
            this.productIcon = paramString;
        }

        public String getProductIcon() {
            return this.productIcon;
        }

        public List<SharePageWebViewActivity.ProductInfo> getSubProducts() {
            return this.subProducts;
        }

        /**
         * Joins two points as "(x,y):(x,y)" using Java's float text, so (1.0F, 0.75F) prints as
         * "(1.0,0.75)" and never as "(1,0.75)".
         */
        private static String gradientString(PointF paramPointF1, PointF paramPointF2) {
            return pointString(paramPointF1) + ":" + pointString(paramPointF2);
        }

        private static String pointString(PointF paramPointF) {
            return "(" + paramPointF.x + "," + paramPointF.y + ")";
        }
    }

    private class ShareWebBridge
            extends WebViewerExActivity.BaseJsInterface {
        /**
         * One Gson instance serves both parsing command parameters and writing the payloads.
         */
        private final Gson gson = new Gson();

        // Collage export per photo number, dropped again when it fails
        private final SparseArray<Single<File>> pendingCollageExports = new SparseArray<>();

        ShareWebBridge(Activity paramActivity, WebView paramWebView) {
            super(paramActivity, paramWebView);
        }

        /**
         * Commands are matched without regard to case, and params is the raw JSON text each
         * handler parses; any other command goes to the parent interface. Every command is logged
         * together with its parameters.
         */
        @Override
        @JavascriptInterface
        public void action(String command, String params) {
            Log.debug("SharePageWebViewActivity", "action command " + command + " params " + params);
            if ("setCollage".equalsIgnoreCase(command)) {
                handleSetCollage(params);
            } else if ("setAllCollage".equalsIgnoreCase(command)) {
                handleSetAllCollage(params);
            } else if ("setLookDetail".equalsIgnoreCase(command)) {
                handleSetLookDetail(params);
            } else if ("backToCamera".equalsIgnoreCase(command)) {
                handleBackToCamera();
            } else if ("shareTo".equalsIgnoreCase(command)) {
                handleShareTo(params);
            } else if ("uploadCollage".equalsIgnoreCase(command)) {
                handleUploadCollage(params);
            } else if ("sendMail".equalsIgnoreCase(command)) {
                handleSendMail(params);
            } else if ("print".equalsIgnoreCase(command)) {
                handlePrint(params);
            } else if ("backToLauncher".equalsIgnoreCase(command)) {
                handleBackToLauncher();
            } else if ("isEU".equalsIgnoreCase(command)) {
                handleIsEu(params);
            } else if ("setLookDetailWithJSON".equalsIgnoreCase(command)) {
                handleSetLookDetailWithJson();
            } else if ("setProductInfo".equalsIgnoreCase(command)) {
                handleSetProductInfo();
            } else if ("sendMailForWebGetPhoto".equalsIgnoreCase(command)) {
                handleSendMailForWebGetPhoto(params);
            } else if ("showWebPageQRCode".equalsIgnoreCase(command)) {
                handleShowWebPageQrCode(params);
            } else if ("returnAIPage".equalsIgnoreCase(command)) {
                handleReturnToQrCode();
            } else if ("getEventPrefix".equalsIgnoreCase(command)) {
                handleGetEventPrefix();
            } else if ("genericSendMail".equalsIgnoreCase(command)) {
                handleGenericSendMail(params);
            } else if ("setLookDetailWithJSONOnline".equalsIgnoreCase(command)) {
                handleSetLookDetailOnline();
            } else if ("setAllCollageOnline".equalsIgnoreCase(command)) {
                handleSetAllCollageOnline(params);
            } else {
                super.action(command, params);
            }
        }

        /**
         * The image path comes from the request's photo index in the adapter; an empty path ends
         * silently. The mail goes out with the full productInfos list, a send event is logged on
         * success, and errors end in an empty observer.
         */
        private void handleGenericSendMail(String paramString) {
            ConsultationShareImageUnit.MailRequest localMailRequest = gson.fromJson(paramString, ConsultationShareImageUnit.MailRequest.class);
            String str = SharePageWebViewActivity.this.collageAdapter.getImagePath(localMailRequest.getPhotoIndex());
            if (EmptyChecker.isEmpty(str)) {
                return;
            }
            SharePageWebViewActivity.this.shareImageUnit.sendMail(localMailRequest, str, SharePageWebViewActivity.this.productInfos)
                    .doOnSuccess(new Consumer<SendEmailRequests.Params>() {
                        @Override
                        public void accept(SendEmailRequests.Params paramMail)
                                throws Exception {
                            logMailEvent(paramMail);
                        }
                    })
                    .subscribe(RxCallbacks.emptyObserver());
        }

        private void logMailEvent(SendEmailRequests.Params paramMail)
                throws Exception {
            new YMKSendMailEvent.Builder(paramMail.email, paramMail.photoUrl).send();
        }

        private void handleGetEventPrefix() {
            if (TextUtils.isEmpty(SharePageWebViewActivity.this.eventPrefix)) {
                return;
            }
            SharePageWebViewActivity.this.callJavascript(() -> loadEventPrefixInfo());
        }

        private JsBridge.Script loadEventPrefixInfo()
                throws Exception {
            return JavascriptCalls.setEventPrefix(SharePageWebViewActivity.this.eventPrefix);
        }

        /**
         * Waits for the cached prepareSource, so a command that comes early is answered only once
         * the photo or collages exist. If preparation fails, the empty error consumer means the
         * page gets no reply.
         */
        private void handleSetCollage(String paramString) {
            final SharePageWebViewActivity.PhotoTargetRequest localPhotoTargetRequest = gson.fromJson(paramString, SharePageWebViewActivity.PhotoTargetRequest.class);

            SharePageWebViewActivity.this.busySessionProvider.add(SharePageWebViewActivity.this.prepareSource.subscribe(
                    () -> setCollageFor(localPhotoTargetRequest), Functions.emptyConsumer()));
        }

        /**
         * The brand flow always uses the single saved photo, whatever photoNumber says; the
         * collage flow uses the adapter path at photoNumber. An empty path sends nothing.
         */
        private void setCollageFor(final SharePageWebViewActivity.PhotoTargetRequest paramPhotoTargetRequest)
                throws Exception {
            String str;
            if (!SharePageWebViewActivity.this.isBrandFlow(ConsultationModeUnit.getCurrentBrand())) {
                str = SharePageWebViewActivity.this.collageAdapter.getImagePath(paramPhotoTargetRequest.photoNumber);
            } else {
                str = SharePageWebViewActivity.this.pathHolder.getSharePath();
            }
            if (TextUtils.isEmpty(str)) {
                return;
            }
            final String path = str;
            SharePageWebViewActivity.this.callJavascript(() -> buildSetCollageCall(paramPhotoTargetRequest, path));
        }

        private JsBridge.Script buildSetCollageCall(SharePageWebViewActivity.PhotoTargetRequest paramPhotoTargetRequest, String paramPath)
                throws Exception {
            String lookGuid = lookGuidForPhoto(paramPhotoTargetRequest.photoNumber);
            if (!TextUtils.isEmpty(lookGuid)) {
                new YMKGetPhotoEvent.Builder(YMKGetPhotoEvent.Type.CARD_SHOW).lookGuid(lookGuid)
                        .send();
            }
            return JavascriptCalls.setImage("file://" + paramPath, paramPhotoTargetRequest.targetId);
        }

        private void handleSetAllCollage(String paramString) {
            final SharePageWebViewActivity.TargetRequest localTargetRequest = gson.fromJson(paramString, SharePageWebViewActivity.TargetRequest.class);

            SharePageWebViewActivity.this.busySessionProvider.add(SharePageWebViewActivity.this.prepareSource.subscribe(
                    () -> setAllCollageFor(localTargetRequest), Functions.emptyConsumer()));
        }

        /**
         * In the brand flow a missing saved path throws; the exception goes to the empty error
         * consumer, so the page gets no answer. The collage flow sends nothing when no collage has
         * a path.
         */
        private void setAllCollageFor(final SharePageWebViewActivity.TargetRequest paramTargetRequest)
                throws Exception {
            String str = null;
            if (!SharePageWebViewActivity.this.isBrandFlow(ConsultationModeUnit.getCurrentBrand())) {
                str = SharePageWebViewActivity.ShareUrlsPayload.buildUrlsJson(SharePageWebViewActivity.this.collageAdapter, gson);

            } else {
                if (EmptyChecker.isEmpty(SharePageWebViewActivity.this.pathHolder.getSharePath())) {
                    throw new IllegalArgumentException("image path is empty");
                }
                str = SharePageWebViewActivity.ShareUrlsPayload.buildUrlJson(SharePageWebViewActivity.this.pathHolder.getSharePath(), gson);

            }
            if (EmptyChecker.isEmpty(str)) {
                return;
            }
            final String json = str;
            SharePageWebViewActivity.this.callJavascript(() -> buildSetAllCollageCall(json, paramTargetRequest));
        }

        private JsBridge.Script buildSetAllCollageCall(String paramString, SharePageWebViewActivity.TargetRequest paramTargetRequest)
                throws Exception {
            return JavascriptCalls.setAllCollage(paramString, paramTargetRequest.targetId);
        }

        /**
         * After preparation, every image is uploaded and the page gets the remote URLs. The chain
         * is subscribed on io because collectCollageUris blocks on a future. Any failure tells the
         * page through setAllCollageOnlineFailure.
         */
        private void handleSetAllCollageOnline(String paramString) {
            final SharePageWebViewActivity.TargetRequest localTargetRequest = gson.fromJson(paramString, SharePageWebViewActivity.TargetRequest.class);

            SharePageWebViewActivity.this.busySessionProvider.add(SharePageWebViewActivity.this.prepareSource.andThen(Single.defer(new Callable<SingleSource<List<String>>>() {
                        @Override
                        public SingleSource<List<String>> call()
                                throws Exception {
                            return collectCollageUris();
                        }
                    }))
                    .doOnSuccess(new Consumer<List<String>>() {
                        @Override
                        public void accept(List<String> collageUris)
                                throws Exception {
                            sendAllCollageList(localTargetRequest, collageUris);
                        }
                    })
                    .subscribeOn(Schedulers.io())
                    .subscribe(Functions.emptyConsumer(), new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable)
                                throws Exception {
                            handleAllCollageOnlineFailure(throwable);
                        }
                    }));
        }

        /**
         * Adapter paths are added even when empty; uploadImagesAsync drops those whose file does
         * not exist, so the URL list can be shorter than the collage count. Single.fromFuture
         * blocks the io thread until every upload has finished.
         */
        private SingleSource<List<String>> collectCollageUris()
                throws Exception {
            Collection<String> localCollection = new ArrayList<>();
            if (!SharePageWebViewActivity.this.isBrandFlow(ConsultationModeUnit.getCurrentBrand())) {
                for (int i = 0; i < SharePageWebViewActivity.this.collageAdapter.getCount(); i++) {
                    localCollection.add(SharePageWebViewActivity.this.collageAdapter.getImagePath(i));
                }
            } else {
                localCollection.add(SharePageWebViewActivity.this.pathHolder.getSharePath());
            }
            return Single.fromFuture(uploadImagesAsync(localCollection));
        }

        private void sendAllCollageList(final SharePageWebViewActivity.TargetRequest paramTargetRequest, List<String> paramList)
                throws Exception {
            final String str = SharePageWebViewActivity.ShareUrlsPayload.buildUrlsJsonFrom(paramList, gson);
            SharePageWebViewActivity.this.callJavascript(() -> buildSetAllCollageOnlineCall(str, paramTargetRequest));
        }

        private JsBridge.Script buildSetAllCollageOnlineCall(String paramString, SharePageWebViewActivity.TargetRequest paramTargetRequest)
                throws Exception {
            return JavascriptCalls.setAllCollageOnline(paramString, paramTargetRequest.targetId);
        }

        private void handleAllCollageOnlineFailure(Throwable paramThrowable)
                throws Exception {
            SharePageWebViewActivity.this.callJavascript((Callable<JsBridge.Script>) JavascriptCalls::setAllCollageOnlineFailure);
        }

        /**
         * Waits only for detailSource, not prepareSource, because the reply needs just the saved
         * detail image; it goes to addDisposable and not to the busy sessions.
         */
        private void handleSetLookDetail(String paramString) {
            final SharePageWebViewActivity.TargetRequest localTargetRequest = gson.fromJson(paramString, SharePageWebViewActivity.TargetRequest.class);
            SharePageWebViewActivity activity = SharePageWebViewActivity.this;
            activity.addDisposable(activity.detailSource.subscribe(
                    () -> setLookDetailFor(localTargetRequest), Functions.emptyConsumer()));
        }

        private void setLookDetailFor(final SharePageWebViewActivity.TargetRequest paramTargetRequest)
                throws Exception {
            SharePageWebViewActivity.this.callJavascript(() -> buildLookDetailCall(paramTargetRequest));
        }

        private JsBridge.Script buildLookDetailCall(SharePageWebViewActivity.TargetRequest paramTargetRequest)
                throws Exception {
            return JavascriptCalls.setImage(SharePageWebViewActivity.this.customImageFile.getAbsolutePath(), paramTargetRequest.targetId);
        }

        /**
         * The work is posted to the UI thread because handleBackPress touches the WebView and
         * starts activities.
         */
        private void handleBackToCamera() {
            AppContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SharePageWebViewActivity.ShareWebBridge.this.finishToCamera();
                }
            });
        }

        /**
         * The flag has to be set before handleBackPress, otherwise a WebView with history would
         * just go back a page.
         */
        private void finishToCamera() {
            SharePageWebViewActivity.this.closeRequested = true;
            SharePageWebViewActivity.this.handleBackPress();
        }

        private void handleBackToLauncher() {
            AppContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SharePageWebViewActivity.ShareWebBridge.this.finishToLauncher();
                }
            });
        }

        private void finishToLauncher() {
            SharePageWebViewActivity.this.launcherRequested = true;
            SharePageWebViewActivity.this.handleBackPress();
        }

        /**
         * A card used event is logged before the target is checked, so even an unknown targetmedia
         * is recorded. The share itself starts on the UI thread, where shareCollage acquires its
         * busy session.
         */
        private void handleShareTo(String paramString) {
            final SharePageWebViewActivity.ShareTargetRequest localShareTargetRequest = gson.fromJson(paramString, SharePageWebViewActivity.ShareTargetRequest.class);
            final ShareUtils.Target localTarget = localShareTargetRequest.getTarget();
            String lookGuid = lookGuidForPhoto(localShareTargetRequest.photoNumber);
            if (!TextUtils.isEmpty(lookGuid)) {
                new YMKGetPhotoEvent.Builder(YMKGetPhotoEvent.Type.CARD_USED).operation(YMKGetPhotoEvent.Operation.SHARE)
                        .lookGuid(lookGuid)
                        .targetMedia(localShareTargetRequest.targetMedia)
                        .send();
            }
            if (localTarget == null) {
                return;
            }
            Runnable shareCollageTask = new Runnable() {
                @Override
                public void run() {
                    SharePageWebViewActivity.ShareWebBridge.this.shareCollage(localShareTargetRequest, localTarget);
                }
            };

            AppContext.runOnUiThread(shareCollageTask);
        }

        /**
         * A null target file means the export gets a new file in the export folder. The busy
         * session is closed after success or error; an error shows a dialog on the main thread.
         */
        private void shareCollage(final SharePageWebViewActivity.ShareTargetRequest paramShareTargetRequest, final ShareUtils.Target paramTarget) {
            final BusySession localBusySession = SharePageWebViewActivity.this.busySessionProvider.acquireDefaultSession();
            Single<File> localSingle = getOrCreateCollageExport(paramShareTargetRequest.photoNumber, null);

            SharePageWebViewActivity.this.busySessionProvider.add(localSingle.observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .doAfterTerminate(localBusySession::close)
                    .subscribe(new Consumer<File>() {
                        @Override
                        public void accept(File file)
                                throws Exception {
                            shareFile(paramTarget, file);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable)
                                throws Exception {
                            handleExportError(throwable);
                        }
                    }));
        }

        /**
         * Only email shares get the current brand's subject and body text; every other target gets
         * just the image URI and the target.
         */
        private void shareFile(ShareUtils.Target paramTarget, File paramFile)
                throws Exception {
            ShareUtils.ShareContent.ShareContentBuilder localShareContentBuilder = new ShareUtils.ShareContent.ShareContentBuilder().setImageUri(Uri.fromFile(paramFile))
                    .setTarget(paramTarget);
            if (ShareUtils.Target.EMAIL == paramTarget) {
                localShareContentBuilder.setSubject(ConsultationModeUnit.getCurrentBrand()
                                .getEmailSubject())
                        .setText(ConsultationModeUnit.getCurrentBrand()
                                .getEmailBody());
            }
            ShareUtils.ShareContent localShareContent = localShareContentBuilder.build();
            ShareUtils.share(SharePageWebViewActivity.this, localShareContent);
        }

        /**
         * Used for export, share and mail errors: logs the throwable and shows the generic error
         * dialog on this activity.
         */
        private void handleExportError(Throwable paramThrowable)
                throws Exception {
            Log.debug("SharePageWebViewActivity", "export image failed", paramThrowable);
            new AlertDialog.Builder(SharePageWebViewActivity.this)
                    .setMessage(R.string.more_error)
                    .show();
        }

        /**
         * synchronized because share runs on the UI thread while upload and mail start on the
         * JavaScript thread. The default brand gets an error that is not stored. Otherwise one
         * cached export per photo number is kept, so a later call for the same number returns the
         * existing Single and its file, whatever paramFile is passed then.
         */
        private synchronized Single<File> getOrCreateCollageExport(int paramInt, File paramFile) {
            ConsultationModeUnit.ConsultationBrand localConsultationBrand = ConsultationModeUnit.getCurrentBrand();
            if (ConsultationModeUnit.isDefaultBrand(localConsultationBrand)) {
                return Single.error(new RuntimeException("brand setting is empty!"));
            }
            Single<File> localSingle = this.pendingCollageExports.get(paramInt);
            if (localSingle == null) {
                localSingle = createCollageExport(paramInt, localConsultationBrand, paramFile);
                this.pendingCollageExports.append(paramInt, localSingle);
            }
            return localSingle;
        }

        private synchronized void removeCollageExport(int paramInt) {
            this.pendingCollageExports.remove(paramInt);
        }

        /**
         * defer postpones the work to the first subscription, and cache shares its single result
         * with every later subscriber. Success records the file in exportedFile, and an error
         * drops the cache entry so the next request builds the export again.
         */
        private Single<File> createCollageExport(final int paramInt, final ConsultationModeUnit.ConsultationBrand paramConsultationBrand, final File paramFile) {
            return Single.defer(new Callable<SingleSource<File>>() {
                @Override
                public SingleSource<File> call()
                        throws Exception {
                    return buildCollageExport(paramConsultationBrand, paramInt, paramFile);
                }
            })
                    .doOnSuccess(new Consumer<File>() {
                        @Override
                        public void accept(File file)
                                throws Exception {
                            setExportedFile(file);
                        }
                    })
                    .doOnError(new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable)
                                throws Exception {
                            onCollageExportError(paramInt, throwable);
                        }
                    })
                    .cache();
        }

        /**
         * Decoding runs at subscription time on the subscribing thread. The photo or collage is
         * combined with the brand's orientation, its logo when both the brand flag and a logo path
         * exist, and the detail image when the brand wants it and detailSource has already saved
         * one. An empty source path fails the Single.
         */
        private SingleSource<File> buildCollageExport(ConsultationModeUnit.ConsultationBrand paramConsultationBrand, int paramInt, final File paramFile)
                throws Exception {
            String str;
            if (!SharePageWebViewActivity.this.isBrandFlow(paramConsultationBrand)) {
                str = SharePageWebViewActivity.this.collageAdapter.getImagePath(paramInt);
            } else {
                str = SharePageWebViewActivity.this.pathHolder.getSharePath();
            }
            if (TextUtils.isEmpty(str)) {
                return Single.error(new RuntimeException("collage image path is empty"));
            }
            BitmapCombiner.Builder localBuilder = new BitmapCombiner.Builder(BitmapFactory.decodeFile(str)).setOrientation(paramConsultationBrand.isPortraitLayout() ? BitmapCombiner.Orientation.PORTRAIT : BitmapCombiner.Orientation.LANDSCAPE);
            if (paramConsultationBrand.hasLogo()) {
                String logoPath = QuickLaunchPreferenceHelper.QuickLaunchSettings2.getLogoPath();
                if (!TextUtils.isEmpty(logoPath)) {
                    localBuilder.setLogo(BitmapFactory.decodeFile(logoPath));
                }
            }
            if ((paramConsultationBrand.hasLookDetail()) && (SharePageWebViewActivity.this.customImageFile != null)) {
                localBuilder.setLookDetail(BitmapFactory.decodeFile(SharePageWebViewActivity.this.customImageFile.getAbsolutePath()));
            }
            return localBuilder.build()
                    .combine()
                    .map(new Function<Bitmap, File>() {
                        @Override
                        public File apply(Bitmap bitmap)
                                throws Exception {
                            return saveExportedImage(paramFile, bitmap);
                        }
                    });
        }

        /**
         * A given file is written as it is; its folder already exists because createShareFile made
         * it. With null, the export folder is created when it is missing, and failing to create it
         * throws, which fails the export.
         */
        private File saveExportedImage(File paramFile, Bitmap paramBitmap)
                throws Exception {
            File localFile = paramFile;
            if (localFile == null) {
                String str = Exporter.getExportFolder();
                File exportFolder = new File(str);
                if ((!Exporter.outputFolderExists())
                        && (!Exporter.createFolder(null, exportFolder))) {
                    throw new RuntimeException("Create out put folder failed");
                }
                localFile = new File(Exporter.newExportFilePath());
            }

            Log.debug("SharePageWebViewActivity", "save upload image at: " + localFile);
            Bitmaps.Writer.DEFAULT.write(paramBitmap, localFile);
            return localFile;
        }

        private void setExportedFile(File paramFile)
                throws Exception {
            SharePageWebViewActivity.this.exportedFile = paramFile;
        }

        private void onCollageExportError(int paramInt, Throwable paramThrowable)
                throws Exception {
            removeCollageExport(paramInt);
        }

        /**
         * The export for this photo number goes into a fresh share file, is uploaded, and the
         * returned URI is shown as a QR page under targetId. Any failure tells the page to stop
         * generating the QR code for the same target.
         */
        private void handleUploadCollage(String paramString) {
            final SharePageWebViewActivity.PhotoTargetRequest localPhotoTargetRequest = gson.fromJson(paramString, SharePageWebViewActivity.PhotoTargetRequest.class);

            SharePageWebViewActivity.this.busySessionProvider.add(getOrCreateCollageExport(localPhotoTargetRequest.photoNumber, createShareFile())
                    .flatMap((Function) (Function<File, SingleSource>) SharePageWebViewActivity.this.shareImageUnit::upload)
                    .subscribe(new Consumer<Uri>() {
                        @Override
                        public void accept(Uri uri)
                                throws Exception {
                            sendUploadResult(localPhotoTargetRequest, uri);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable)
                                throws Exception {
                            handleUploadFailure(localPhotoTargetRequest, throwable);
                        }
                    }));
        }

        private void sendUploadResult(final SharePageWebViewActivity.PhotoTargetRequest paramPhotoTargetRequest, final Uri paramUri)
                throws Exception {
            SharePageWebViewActivity.this.callJavascript(() -> buildUploadResultCall(paramUri, paramPhotoTargetRequest));
        }

        /**
         * The QR show event is left out in preview mode; the page gets the upload URI as text
         * along with the target id.
         */
        private JsBridge.Script buildUploadResultCall(Uri paramUri, SharePageWebViewActivity.PhotoTargetRequest paramPhotoTargetRequest)
                throws Exception {
            Log.debug("SharePageWebViewActivity", "uploadCollage success url=" + paramUri + ", photo number=" + paramPhotoTargetRequest.photoNumber);
            if (!ConsultationModeUnit.isPreviewMode()) {
                new YMKGetPhotoEvent.Builder(YMKGetPhotoEvent.Type.QRCODE_SHOW).operation(YMKGetPhotoEvent.Operation.QRCODE_SHOW)
                        .lookGuid(lookGuidForPhoto(paramPhotoTargetRequest.photoNumber))
                        .send();
            }
            return JavascriptCalls.showQrCodePage(paramUri.toString(), paramPhotoTargetRequest.targetId);
        }

        private void handleUploadFailure(final SharePageWebViewActivity.PhotoTargetRequest paramPhotoTargetRequest, Throwable paramThrowable)
                throws Exception {
            Log.debug("SharePageWebViewActivity", "uploadCollage success failed", paramThrowable);
            Callable<JsBridge.Script> stopQrCodeScript = new Callable<JsBridge.Script>() {
                @Override
                public JsBridge.Script call() throws Exception {
                    return JavascriptCalls.stopGenerateQrCode(paramPhotoTargetRequest.targetId);
                }
            };
            SharePageWebViewActivity.this.callJavascript(stopQrCodeScript);
        }

        /**
         * emailFlow is set before anything else, so onDestroy keeps the exported file until the
         * mail ends. Each mail is built from the export, the product JSON of the current edit
         * result, and the request's address and receive flag.
         */
        private void handleSendMail(String paramString) {
            SharePageWebViewActivity.this.emailFlow = true;
            final SharePageWebViewActivity.EmailShareRequest emailShareRequest = gson.fromJson(paramString, SharePageWebViewActivity.EmailShareRequest.class);

            SharePageWebViewActivity.this.busySessionProvider.add(getOrCreateCollageExport(emailShareRequest.photoNumber, createShareFile())
                    .flatMapCompletable(new Function<File, CompletableSource>() {
                        @Override
                        public CompletableSource apply(File file) throws Exception {
                            return sendLookMail(file);
                        }

                        private CompletableSource sendLookMail(final File file) {
                            String lookGuid = lookGuidForPhoto(emailShareRequest.photoNumber);
                            if (!TextUtils.isEmpty(lookGuid)) {
                                new YMKGetPhotoEvent.Builder(YMKGetPhotoEvent.Type.CARD_USED).lookGuid(lookGuid)
                                        .operation(YMKGetPhotoEvent.Operation.SEND)
                                        .send();
                            }
                            return loadProductsJson()
                                    .flatMap((Function) ((Function<JSONArray, SingleSource>) array -> sendMailWithProducts(file, emailShareRequest, array)))
                                    .doOnSuccess((Consumer<SendEmailRequests.Params>) mail -> logSentMail(mail))
                                    .toCompletable();
                        }

                        private SingleSource sendMailWithProducts(File file, SharePageWebViewActivity.EmailShareRequest request, JSONArray array)
                                throws Exception {
                            return SharePageWebViewActivity.this.shareImageUnit.sendMail(file, request.email, array, request.receiveFlag);
                        }

                        private void logSentMail(SendEmailRequests.Params mail)
                                throws Exception {
                            new YMKSendMailEvent.Builder(mail.email, mail.photoUrl).send();
                        }

                        private Single<JSONArray> loadProductsJson() {
                            return Single.fromCallable(new Callable<JSONArray>() {
                                @Override
                                public JSONArray call()
                                        throws Exception {
                                    return buildProductsArray();
                                }
                            });
                        }

                        // Only rows of type PRODUCT are listed, and only when the adapter reports
                        // products. Each item's object is built once to check that it has at least
                        // one key and again to be stored.
                        private JSONArray buildProductsArray()
                                throws Exception {
                            JSONArray localJSONArray = new JSONArray();
                            DetailAdapter localDetailAdapter = new DetailAdapter(SharePageWebViewActivity.this, KernelAccess.currentEditResult());
                            if (localDetailAdapter.hasProducts()) {
                                for (int i = 0; i < localDetailAdapter.getItemCount(); i++) {
                                    DetailAdapter.AdapterItem localAdapterItem = localDetailAdapter.getAdapterItem(i);
                                    if ((localAdapterItem.viewType == DetailAdapter.ViewType.PRODUCT) && (buildProductJson(localAdapterItem.data).length() > 0)) {
                                        localJSONArray.put(buildProductJson(localAdapterItem.data));
                                    }
                                }
                            }
                            return localJSONArray;
                        }

                        // The link prefers the shopping URL, then the more-info URL, then the
                        // product URL, taking only non-empty ones. When the host equals the
                        // host_redirect string, the RedirectUrl query value is used instead. The
                        // result is URL-encoded as UTF-8. Any exception is logged and the object
                        // keeps the keys set so far.
                        private JSONObject buildProductJson(DetailAdapter.DetailData paramDetailData) {
                            JSONObject object = new JSONObject();
                            try {
                                object.put("product", paramDetailData.getProductName());
                                object.put("shade", paramDetailData.getShadeName());
                                SkuUnit.SkuItem<?> skuInfo = paramDetailData.getSkuPattern();
                                String link = "";
                                if (skuInfo.hasShoppingUrl() && isValidUri(skuInfo.getShoppingUrl())) {
                                    link = skuInfo.getShoppingUrl().toString();
                                } else if (skuInfo.hasMoreInfoUrl() && isValidUri(skuInfo.getMoreInfoUrl())) {
                                    link = skuInfo.getMoreInfoUrl().toString();
                                } else if (skuInfo.hasProductUrl() && isValidUri(skuInfo.getProductUrl())) {
                                    link = skuInfo.getProductUrl().toString();
                                }
                                if (!TextUtils.isEmpty(link)) {
                                    Uri uri = Uri.parse(link);
                                    String host = uri.getHost();
                                    object.put("link",
                                            URLEncoder.encode(SharePageWebViewActivity.this.getString(R.string.host_redirect)
                                                    .equals(host) ? uri.getQueryParameter("RedirectUrl") : link, "UTF-8"));
                                }
                            } catch (Throwable throwable) {
                                Log.error("SharePageWebViewActivity", "createSkuInfo exception", throwable);
                            }
                            return object;
                        }

                        private boolean isValidUri(URI uri) {
                            return uri != null && !uri.toString().isEmpty();
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(() -> onSendMailDone(), throwable -> onSendMailFailed(throwable)));
        }

        /**
         * Marks the mail as finished so onDestroy may delete the exported file.
         */
        private void onSendMailDone()
                throws Exception {
            SharePageWebViewActivity.this.uploadDone = true;
        }

        private void onSendMailFailed(Throwable paramThrowable)
                throws Exception {
            // Also marks the mail as finished, so a failed mail does not keep the exported file
            // alive past onDestroy.
            SharePageWebViewActivity.this.uploadDone = true;
            handleExportError(paramThrowable);
        }

        /**
         * System.nanoTime gives each call its own folder, so two exports do not write the same
         * look_detail.jpg. Only the parent folders are created here; the file itself is written by
         * saveExportedImage.
         */
        private File createShareFile() {
            String path = DownloadFolderHelper.getStorageFolder() + "/consultation_share_image/" + System.nanoTime() + "/look_detail.jpg";
            File file = new File(path);
            file.getParentFile().mkdirs();
            return file;
        }

        /**
         * A print event is logged when a look guid exists. The bitmap is built on io and printing
         * starts on the main thread. Errors are swallowed, so a failed build prints nothing and
         * shows nothing.
         */
        private void handlePrint(String paramString) {
            SharePageWebViewActivity.PhotoTargetRequest localPhotoTargetRequest = gson.fromJson(paramString, SharePageWebViewActivity.PhotoTargetRequest.class);
            String lookGuid = lookGuidForPhoto(localPhotoTargetRequest.photoNumber);
            if (!TextUtils.isEmpty(lookGuid)) {
                new YMKGetPhotoEvent.Builder(YMKGetPhotoEvent.Type.CARD_USED).lookGuid(lookGuid)
                        .operation(YMKGetPhotoEvent.Operation.PRINT)
                        .send();
            }
            SharePageWebViewActivity.this.addDisposable(createPrintBitmap(localPhotoTargetRequest.photoNumber, ConsultationModeUnit.getCurrentBrand())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMapCompletable((Function<Bitmap, CompletableSource>) bitmap -> createPrintTask(bitmap))
                    .subscribe(Functions.EMPTY_ACTION, Functions.emptyConsumer()));
        }

        private CompletableSource createPrintTask(final Bitmap paramBitmap)
                throws Exception {
            return Completable.fromRunnable(() -> printBitmap(paramBitmap));
        }

        /**
         * Prints in color, and only a bitmap that passes Bitmaps.isValid is printed; otherwise the
         * call does nothing.
         */
        private void printBitmap(Bitmap paramBitmap) {
            PrintHelper helper = new PrintHelper(SharePageWebViewActivity.this);
            helper.setColorMode(PrintHelper.COLOR_MODE_COLOR);
            if (Bitmaps.isValid(paramBitmap)) {
                helper.printBitmap("Makeup Camera Plus  Collage", paramBitmap);
            }
        }

        private Single<Bitmap> createPrintBitmap(final int paramInt, final ConsultationModeUnit.ConsultationBrand paramConsultationBrand) {
            return Single.defer((Callable<SingleSource<? extends Bitmap>>) () -> buildPrintBitmap(paramInt, paramConsultationBrand));
        }

        /**
         * Same source choice and overlays as buildCollageExport, plus the brand's print option.
         * When the brand has a print size, the combiner gets its width and height; otherwise it
         * keeps the image's own size. The combined bitmap is returned without being saved.
         */
        private SingleSource<Bitmap> buildPrintBitmap(int paramInt, ConsultationModeUnit.ConsultationBrand paramConsultationBrand)
                throws Exception {
            String str;
            if (!SharePageWebViewActivity.this.isBrandFlow(paramConsultationBrand)) {
                str = SharePageWebViewActivity.this.collageAdapter.getImagePath(paramInt);
            } else {
                str = SharePageWebViewActivity.this.pathHolder.getSharePath();
            }
            if (TextUtils.isEmpty(str)) {
                return Single.error(new RuntimeException("collage image path is empty"));
            }
            BitmapCombiner.Builder localBuilder;
            if (paramConsultationBrand.hasPrintSize()) {
                localBuilder = new BitmapCombiner.Builder(BitmapFactory.decodeFile(str), paramConsultationBrand.getPrintWidth(), paramConsultationBrand.getPrintHeight());
            } else {
                localBuilder = new BitmapCombiner.Builder(BitmapFactory.decodeFile(str));
            }
            localBuilder.setOrientation(paramConsultationBrand.isPortraitLayout() ? BitmapCombiner.Orientation.PORTRAIT : BitmapCombiner.Orientation.LANDSCAPE)
                    .setPrintOption(paramConsultationBrand.getPrintOption());
            if (paramConsultationBrand.hasLogo()) {
                String logoPath = QuickLaunchPreferenceHelper.QuickLaunchSettings2.getLogoPath();
                if (!TextUtils.isEmpty(logoPath)) {
                    localBuilder.setLogo(BitmapFactory.decodeFile(logoPath));
                }
            }
            if (paramConsultationBrand.hasLookDetail() && SharePageWebViewActivity.this.customImageFile != null) {
                localBuilder.setLookDetail(BitmapFactory.decodeFile(SharePageWebViewActivity.this.customImageFile.getAbsolutePath()));
            }
            return localBuilder.build().combine();
        }

        /**
         * The photo number indexes the current brand's look guid list; an empty list or a number
         * at or past its end gives an empty string. For example, with three guids, photo number 3
         * gives "", and callers then skip the event.
         */
        private String lookGuidForPhoto(int photoNumber) {
            List<String> list = ConsultationModeUnit.getCurrentBrand().getLookGuids();
            if (!CollectionUtils.isEmpty(list) && photoNumber < list.size()) {
                return list.get(photoNumber);
            }
            return "";
        }

        private void handleIsEu(String paramString) {
            final SharePageWebViewActivity.TargetRequest localTargetRequest = gson.fromJson(paramString, SharePageWebViewActivity.TargetRequest.class);
            SharePageWebViewActivity.this.callJavascript(() -> buildIsEuCall(localTargetRequest));
        }

        /**
         * The country comes from IdParser's locale, or from its default locale when that is null,
         * and the page gets whether RegionUtils counts it as an EU country.
         */
        private JsBridge.Script buildIsEuCall(SharePageWebViewActivity.TargetRequest paramTargetRequest)
                throws Exception {
            Locale locale = IdParser.getLocale();
            String country = (locale == null ? IdParser.defaultLocale() : locale).getCountry();
            return JavascriptCalls.setIsEu(paramTargetRequest.targetId, RegionUtils.isEuCountry(country));
        }

        /**
         * Waits until both the collages have loaded and the product infos are collected; if either
         * subject fails or never ends, no reply is sent. The reply pairs each collage's source
         * with the product list.
         */
        private void handleSetLookDetailWithJson() {
            SharePageWebViewActivity activity = SharePageWebViewActivity.this;
            activity.addDisposable(Completable.mergeArray(activity.collageReady, activity.detailReady)
                    .doOnComplete(() -> sendLookDetailJson())
                    .subscribe(Functions.EMPTY_ACTION, Functions.emptyConsumer()));
        }

        private void sendLookDetailJson()
                throws Exception {
            SharePageWebViewActivity.this.callJavascript(() -> buildLookDetailJsonCall());
        }

        private JsBridge.Script buildLookDetailJsonCall()
                throws Exception {
            List list = Lists.newArrayList();
            for (int i = 0; i < SharePageWebViewActivity.this.collageAdapter.getCount(); i++) {
                list.add(SharePageWebViewActivity.this.collageAdapter.getCollage(i).source);
            }
            SharePageWebViewActivity.StoreShareData storeShareData = new SharePageWebViewActivity.StoreShareData(list, SharePageWebViewActivity.this.productInfos);
            return JavascriptCalls.setLookDetail(gson.toJson(storeShareData));
        }

        /**
         * After both subjects complete, every product icon is uploaded on io and the page gets
         * copies of the products with the returned URLs. Any failure sends
         * setLookDetailOnlineFailure instead.
         */
        private void handleSetLookDetailOnline() {
            SharePageWebViewActivity activity = SharePageWebViewActivity.this;
            activity.addDisposable(Completable.mergeArray(activity.collageReady, activity.detailReady)
                    .andThen(Single.defer((Callable<SingleSource<List<String>>>) () -> collectProductIconUris()))
                    .doOnSuccess((Consumer<List<String>>) list -> sendLookDetailOnline(list))
                    .subscribeOn(Schedulers.io())
                    .subscribe(Functions.emptyConsumer(), (Consumer<Throwable>) throwable -> handleLookDetailOnlineFailure(throwable)));
        }

        /**
         * Flattens icons in a fixed order: a product's own icon when it has no sub products,
         * otherwise each sub product's icon. For example, [A, group(B1,B2), C] gives [A, B1, B2,
         * C]; sendLookDetailOnline reads the results back in the same order.
         */
        private SingleSource<List<String>> collectProductIconUris()
                throws Exception {
            Collection<String> collection = new ArrayList<>();
            for (Iterator iterator = SharePageWebViewActivity.this.productInfos.iterator(); iterator.hasNext();) {
                SharePageWebViewActivity.ProductInfo productInfo = (SharePageWebViewActivity.ProductInfo) iterator.next();
                if (CollectionUtils.isEmpty(productInfo.subProducts)) {
                    collection.add(productInfo.productIcon);
                } else {
                    for (SharePageWebViewActivity.ProductInfo subProduct : productInfo.subProducts) {
                        collection.add(subProduct.productIcon);
                    }
                }
            }
            return Single.fromFuture(uploadIconsAsync(collection));
        }

        /**
         * iconIndex walks the uploaded list in the order collectProductIconUris built it, so the
         * list must have one entry per icon. Copies are changed, so productInfos keeps its local
         * paths for later commands.
         */
        private void sendLookDetailOnline(List paramList)
                throws Exception {
            List products = new ArrayList<>();
            int collageIndex = 0;
            int iconIndex = 0;
            for (SharePageWebViewActivity.ProductInfo productInfo : SharePageWebViewActivity.this.productInfos) {
                SharePageWebViewActivity.ProductInfo copy = new SharePageWebViewActivity.ProductInfo(productInfo);
                if (CollectionUtils.isEmpty(copy.subProducts)) {
                    copy.setProductIcon((String) paramList.get(iconIndex++));
                } else {
                    for (SharePageWebViewActivity.ProductInfo subProduct : copy.subProducts) {
                        subProduct.setProductIcon((String) paramList.get(iconIndex++));
                    }
                }
                products.add(copy);
            }
            List sources = Lists.newArrayList();
            for (; collageIndex < SharePageWebViewActivity.this.collageAdapter.getCount(); collageIndex++) {
                sources.add(SharePageWebViewActivity.this.collageAdapter.getCollage(collageIndex).source);
            }
            final SharePageWebViewActivity.StoreShareData storeShareData = new SharePageWebViewActivity.StoreShareData(sources, products);
            SharePageWebViewActivity.this.callJavascript(() -> buildLookDetailOnlineCall(storeShareData));
        }

        private JsBridge.Script buildLookDetailOnlineCall(SharePageWebViewActivity.StoreShareData paramStoreShareData)
                throws Exception {
            return JavascriptCalls.setLookDetailOnline(gson.toJson(paramStoreShareData));
        }

        private void handleLookDetailOnlineFailure(Throwable paramThrowable)
                throws Exception {
            SharePageWebViewActivity.this.callJavascript((Callable<JsBridge.Script>) JavascriptCalls::setLookDetailOnlineFailure);
        }

        private void handleSetProductInfo() {
            SharePageWebViewActivity.this.busySessionProvider.add(SharePageWebViewActivity.this.prepareSource.subscribe(
                    () -> sendProductInfo(), Functions.emptyConsumer()));
        }

        private void sendProductInfo()
                throws Exception {
            if (SharePageWebViewActivity.this.isBrandFlow(ConsultationModeUnit.getCurrentBrand())
                    && TextUtils.isEmpty(SharePageWebViewActivity.this.pathHolder.getSharePath())) {
                throw new IllegalArgumentException("image path is empty");
            }
            List list;
            if (SharePageWebViewActivity.this.isBrandFlow(ConsultationModeUnit.getCurrentBrand())) {
                list = Collections.singletonList(SharePageWebViewActivity.this.pathHolder.getSharePath());
            } else {
                list = SharePageWebViewActivity.ShareUrlsPayload.collectFileUrls(SharePageWebViewActivity.this.collageAdapter);
            }
            String json;
            if (ConsultationModeUnit.getCurrentBrand().isAiRecommendEnabled()
                    && ConsultationModeUnit.AiRecommendHelper.getSettings() != ConsultationModeUnit.AiRecommendHelper.RecommendResult.EMPTY) {
                json = SharePageWebViewActivity.this.buildProductPageData(ConsultationModeUnit.AiRecommendHelper.getSettings().getProducts(), list).toJson();
            } else {
                Log.debug("SharePageWebViewActivity", new SharePageWebViewActivity.ProductsPhotosPayload(SharePageWebViewActivity.this.productInfos, list).toJson());
                json = new SharePageWebViewActivity.ProductsPhotosPayload(SharePageWebViewActivity.this.productInfos, list).toJson();
            }
            final String productJson = json;
            SharePageWebViewActivity.this.callJavascript(() -> buildProductInfoCall(productJson));
        }

        private JsBridge.Script buildProductInfoCall(String paramString)
                throws Exception {
            return JavascriptCalls.setProductInfo(paramString, YMKNetworkAPI.isTestBedServer() ? 1 : 0);
        }

        /**
         * The image chosen by resolveIndex, or the brand photo, is uploaded. Its URL is wrapped in
         * product JSON, sent to the brand's photo web page request, and the response uuid is shown
         * as a QR code tied to uiId. An empty path ends silently; any failure tells the page to
         * stop the QR code for uiId.
         */
        private void handleShowWebPageQrCode(String paramString) {
            final SharePageWebViewActivity.PhotoIndexRequest localPhotoIndexRequest = gson.fromJson(paramString, SharePageWebViewActivity.PhotoIndexRequest.class);
            String path;
            if (!SharePageWebViewActivity.this.isBrandFlow(ConsultationModeUnit.getCurrentBrand())) {
                path = SharePageWebViewActivity.this.collageAdapter.getImagePath(localPhotoIndexRequest.resolveIndex());
            } else {
                path = SharePageWebViewActivity.this.pathHolder.getSharePath();
            }
            if (TextUtils.isEmpty(path)) {
                return;
            }
            final boolean useRecommendation = ConsultationModeUnit.getCurrentBrand().isAiRecommendEnabled()
                    && ConsultationModeUnit.AiRecommendHelper.getSettings() != ConsultationModeUnit.AiRecommendHelper.RecommendResult.EMPTY;
            SharePageWebViewActivity activity = SharePageWebViewActivity.this;
            activity.addDisposable(activity.shareImageUnit.upload(new File(path)).map(Uri::toString)
                    .flatMap((Function) ((Function<String, Single>) photoUrl -> buildPhotoPageJson(useRecommendation, photoUrl)))
                    .flatMap((Function) ((Function<String, Single>) pageJson -> requestPhotoWebPage(pageJson)))
                    .subscribe((Consumer<PhotoWebPageResponse>) response -> onPhotoWebPageReady(localPhotoIndexRequest, response),
                            (Consumer<Throwable>) throwable -> onPhotoWebPageFailed(localPhotoIndexRequest, throwable)));
        }

        /**
         * The recommendation choice is made once, when the command arrives, and passed in, so a
         * settings change during the upload does not switch the JSON shape.
         */
        private Single<String> buildPhotoPageJson(boolean paramUseRecommendation, String paramString)
                throws Exception {
            return paramUseRecommendation ? buildRecommendedPageJson(ConsultationModeUnit.AiRecommendHelper.getSettings().getProducts(), paramString) : buildProductPhotoJson(SharePageWebViewActivity.this.productInfos, paramString);
        }

        private Single requestPhotoWebPage(String paramString)
                throws Exception {
            return new NetworkRequests.PhotoWebPageRequest(ConsultationModeUnit.getCurrentBrand()
                    .getBrandId(), paramString).fetch();
        }

        private void onPhotoWebPageReady(final SharePageWebViewActivity.PhotoIndexRequest paramPhotoIndexRequest, final PhotoWebPageResponse paramResponse)
                throws Exception {
            Log.debug("SharePageWebViewActivity",
                    "getPhotoWebPageURL: " + ConsultationModeUnit.getCurrentBrand().getPhotoWebPageUrl() + "\nuuid: " + paramResponse.getUuid() + "\nuiId: " + paramPhotoIndexRequest.uiId);
            SharePageWebViewActivity.this.callJavascript(() -> buildQrCodeCall(paramResponse, paramPhotoIndexRequest));
        }

        private JsBridge.Script buildQrCodeCall(PhotoWebPageResponse paramResponse, SharePageWebViewActivity.PhotoIndexRequest paramPhotoIndexRequest)
                throws Exception {
            return JavascriptCalls.showWebPageQrCode(ConsultationModeUnit.getCurrentBrand()
                    .getPhotoWebPageUrl(), paramResponse.getUuid(), paramPhotoIndexRequest.uiId, YMKNetworkAPI.isTestBedServer() ? 1 : 0);
        }

        private void onPhotoWebPageFailed(final SharePageWebViewActivity.PhotoIndexRequest paramPhotoIndexRequest, Throwable paramThrowable)
                throws Exception {
            Log.error("SharePageWebViewActivity", "Something wrong when showWebPageQRCode", paramThrowable);
            SharePageWebViewActivity.this.callJavascript(() -> buildQrCodeFailureCall(paramPhotoIndexRequest));
        }

        private JsBridge.Script buildQrCodeFailureCall(SharePageWebViewActivity.PhotoIndexRequest paramPhotoIndexRequest)
                throws Exception {
            return JavascriptCalls.stopGenerateQrCode(paramPhotoIndexRequest.uiId);
        }

        /**
         * Collects one icon for a plain product or one per sub product and pairs the upload
         * results with the product, for withUploadedIcons to apply.
         */
        private Single<Pair<SharePageWebViewActivity.ProductInfo, List<String>>> uploadProductIcons(SharePageWebViewActivity.ProductInfo paramProductInfo) {
            Collection collection = new ArrayList<>();
            if (CollectionUtils.isEmpty(paramProductInfo.subProducts)) {
                collection.add(paramProductInfo.productIcon);
            } else {
                for (Iterator iterator = paramProductInfo.subProducts.iterator(); iterator.hasNext();) {
                    SharePageWebViewActivity.ProductInfo subProduct = (SharePageWebViewActivity.ProductInfo) iterator.next();
                    collection.add(subProduct.productIcon);
                }
            }
            return Single.fromFuture(uploadIconsAsync((Collection<String>) collection)).zipWith(Single.just(paramProductInfo), (list, product) -> pairOf(list, product));
        }

        private Pair<SharePageWebViewActivity.ProductInfo, List<String>> pairOf(List<String> paramList, SharePageWebViewActivity.ProductInfo paramProductInfo)
                throws Exception {
            return new Pair<>(paramProductInfo, paramList);
        }

        /**
         * Works on a copy. A plain product takes result 0, and a group's sub products take results
         * 0, 1, 2 and so on in list order, matching the order uploadProductIcons built.
         */
        private SharePageWebViewActivity.ProductInfo withUploadedIcons(Pair<SharePageWebViewActivity.ProductInfo, List<String>> paramPair) {
            SharePageWebViewActivity.ProductInfo productInfo = new SharePageWebViewActivity.ProductInfo(paramPair.first);
            boolean noSubProducts = CollectionUtils.isEmpty(productInfo.subProducts);
            int index = 0;
            if (noSubProducts) {
                productInfo.setProductIcon(paramPair.second.get(0));
            } else {
                for (Iterator iterator = productInfo.subProducts.iterator(); iterator.hasNext();) {
                    SharePageWebViewActivity.ProductInfo subProduct = (SharePageWebViewActivity.ProductInfo) iterator.next();
                    subProduct.setProductIcon(paramPair.second.get(index));
                    index++;
                }
            }
            return productInfo;
        }

        private Single<String> buildProductPhotoJson(Iterable<SharePageWebViewActivity.ProductInfo> paramIterable, final String paramString) {
            return io.reactivex.Observable.fromIterable(paramIterable).flatMapSingle(product -> uploadProductIcons(product)).map(pair -> withUploadedIcons(pair)).toList().map(list -> toProductPhotoJson(paramString, list));
        }

        private String toProductPhotoJson(String paramString, List paramList)
                throws Exception {
            return new SharePageWebViewActivity.ProductPhotoPayload(paramList, paramString).toJson();
        }

        private Single<String> buildRecommendedPageJson(Iterable<RecommendResponses.RecommendedProduct> paramIterable,
                String paramString) {
            // Wraps the single uploaded photo URL as the page's photo list and builds the
            // recommendation payload synchronously.
            return Single.just(SharePageWebViewActivity.this.buildProductPageData(paramIterable, Collections.singletonList(paramString)).toJson());
        }

        /**
         * Opens PromotionWebViewerActivity with the AI_RECOMMEND_RETURN_TO_QR_CODE flag and
         * finishes this page.
         */
        private void handleReturnToQrCode() {
            Log.debug("SharePageWebViewActivity", "returnToQRCode");
            Intent intent = new Intent(SharePageWebViewActivity.this, PromotionWebViewerActivity.class)
                    .putExtra("AI_RECOMMEND_RETURN_TO_QR_CODE", true);
            SharePageWebViewActivity.this.startActivity(intent);
            SharePageWebViewActivity.this.finish();
        }

        /**
         * Paths whose file does not exist are left out, so the result can be shorter than the
         * input. Each upload is turned into a Future that is listened to on a pool thread, and
         * successfulAsList gives null for any upload that fails instead of failing the whole list.
         */
        private ListenableFuture<List<String>> uploadImagesAsync(Iterable<String> paramIterable) {
            Collection collection = new ArrayList<>();
            for (String path : paramIterable) {
                File file = new File(path);
                if (file.exists()) {
                    collection.add(JdkFutureAdapters.listenInPoolThread(SharePageWebViewActivity.this.shareImageUnit.upload(file)
                            .map(Uri::toString).toFuture()));
                }
            }
            return Futures.successfulAsList(collection);
        }

        // Keeps one result per given path, in order; paths that are not local files are kept as they are
        private ListenableFuture<List<String>> uploadIconsAsync(Iterable<String> paramIterable) {
            // Unlike uploadImagesAsync, every input keeps one slot in the result, so positions
            // line up with the input.
            Collection collection = new ArrayList<>();
            for (String path : paramIterable) {
                // A null path takes the else branch and comes back as null.
                if (path != null && new File(path).exists()) {
                    collection.add(JdkFutureAdapters.listenInPoolThread(SharePageWebViewActivity.this.shareImageUnit.upload(new File(path))
                            .map(Uri::toString).toFuture()));
                } else {
                    collection.add(Futures.immediateFuture(path));
                }
            }
            return Futures.successfulAsList(collection);
        }

        /**
         * The photo is not uploaded here: the mail carries the getPhotoURL the page sent, with the
         * current brand id, the receive flag and the SMTP server. The request runs on io, and both
         * outcomes are only logged.
         */
        private void handleSendMailForWebGetPhoto(String paramString) {
            SharePageWebViewActivity.EmailRequest emailRequest = gson.fromJson(paramString, SharePageWebViewActivity.EmailRequest.class);
            SendEmailRequests.Params mail = new SendEmailRequests.Builder(emailRequest.email, ConsultationModeUnit.getCurrentBrand().getBrandId(), emailRequest.getPhotoURL).receiveFlag(emailRequest.receiveFlag)
                    .smtpServer(emailRequest.smtpServer).build();
            SharePageWebViewActivity.this.addDisposable(RequestBuilderHelper.send(mail).build(NetworkTaskManagerProvider.getInstance(), Schedulers.io())
                    .subscribe((Consumer<String>) result -> logSendPhotoSuccess(result),
                            (Consumer<Throwable>) throwable -> logSendPhotoFailure(throwable)));
        }

        private void logSendPhotoFailure(Throwable paramThrowable)
                throws Exception {
            Log.debug("SharePageWebViewActivity", "Something wrong when sent photo");
        }

        private void logSendPhotoSuccess(String paramString)
                throws Exception {
            Log.debug("SharePageWebViewActivity", "Sent photo by email success");
        }
    }

    @ConsultationAnnotation
    static final class EmailRequest {
        @SerializedName("receiveflag")
        boolean receiveFlag;
        String getPhotoURL = "";
        String email = "";
        String smtpServer = "";
    }

    @ConsultationAnnotation
    private static final class EmailShareRequest {
        @SerializedName("receiveflag")
        private boolean receiveFlag;
        @SerializedName("photonumber")
        private int photoNumber;
        private String email;
    }

}

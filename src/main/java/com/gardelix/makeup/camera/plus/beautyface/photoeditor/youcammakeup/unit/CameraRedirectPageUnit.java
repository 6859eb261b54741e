/*
 * Sends the camera flow on to a follow-up page after a capture or edit. It picks a Page from the
 * intent and the consultation brand settings, and rebuilds the status manager's image state for
 * the current image. It then runs face detection and the live effect, and opens the page or the
 * page's fallback. The pages are collage and detail dialogs, a result share dialog that exports
 * the photo and may save the current look, share web pages, and a feature path. The feature path
 * turns a brand deep link into an EditViewActivity intent, and DeepLinkLauncher then fetches the
 * SKU or templates that intent asks for before starting the edit view. Each entry point that takes
 * a DialogInterface.OnDismissListener stores it in the static dismissListener before opening a
 * page, so every page shares the last listener given. Busy sessions from ActivityCameraHost are
 * held while async work runs and are closed in completion hooks.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import com.cyberlink.youcammakeup.jniproxy.NativeFaceInfo;
import com.cyberlink.youcammakeup.jniproxy.UIImageOrientation;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.SettableFuture;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.ActivityCameraHost;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.ActivityHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseDialogFragment;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.YmkDatabase;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelaccess.KernelAccess;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.BeautifierTaskInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.ImageSessionUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.Stylist;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.VenusHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.BeautifierEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DevelopSettingProvider;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.EditSnapshot;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadMakeupHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.BrandCampaignPreferences;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.Result;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.ImageStateInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.viewengine.EngineImageInput;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.viewengine.ViewEngine;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.masteraccess.Exporter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.setting.PhotoQuality;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.ShareLookTemplates;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.SkuTemplateUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.TemplateUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.event.EventUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.face.FaceDataUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.DeepLinkHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.DownloadUseUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ErrorMessageUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.CloudAlbumFullToast;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.CameraActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.EditViewActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.IbonWebViewActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.SharePageWebViewActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.CameraCtrl;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.WebPageManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.dialogs.DialogMessages;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.dialogs.DetailDialog;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.dialogs.SaveMyLookCollageShareDialog;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.dialogs.SharePageDialog;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.EditDataHolder;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.share.SharePhotoDialog;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.ShareActionProvider;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.toolbar.MakeupLooksBottomToolbar;
import com.pf.common.futures.FutureCallback2;
import com.pf.common.futures.FutureUtils;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.rx.hangup.RxHangUpCompletable;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.NumberUtils;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ThrowableUtils;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.ymk.engine.DetectedFace;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.MakeupMode;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.internal.functions.Functions;
import w.dialogs.AlertDialog;

/**
 * Has only static members; apart from the cached dismissListener, all state lives in
 * StatusManager, KernelAccess, Globals and the other singletons it calls.
 */
public class CameraRedirectPageUnit {
    /**
     * Serves one deep-link intent: launch() starts the SKU fetch and the template check or
     * download. Each finished load sets its flag and calls runWhenReady, which starts
     * EditViewActivity through continuation once the flags allow it. The activity is held only
     * through a WeakReference.
     */
    private static class DeepLinkLauncher {
        private final Intent intent;
        /**
         * True only when both the SkuType and SkuGuid extras are non-empty; set in handleSku.
         */
        private boolean hasSkuTryIt;
        private SkuTemplateUtils.SkuTryItUrl skuTryItUrl;
        /**
         * skuLoaded and skuError are set only by the fetch callbacks on the main thread, and
         * runWhenReady reads them right after.
         */
        private boolean skuLoaded;
        private boolean skuError;
        /**
         * Set by either TemplateRequest subclass in onResult, whether or not a template was
         * recorded.
         */
        private boolean templateLoaded;
        /**
         * True when extractTemplateId gave a non-empty id; the guids array itself is never empty
         * (see handleTemplate).
         */
        private boolean hasTemplates;
        /**
         * Put on the EditViewActivity intent as EXTRA_KEY_DOWNLOADED_TEMPLATE; only onResult
         * assigns it.
         */
        private DownloadUseUtils.UseTemplate downloadedTemplate;
        /**
         * continuation only checks this for null, as the sign that onResult recorded a template.
         */
        private String templateName;
        private MakeupMode makeupMode;
        private BeautyMode beautyMode;

        private final Runnable continuation;

        private final WeakReference<Activity> activityRef;
        /**
         * Busy view from the host's default session; runWhenReady closes it before launching or on
         * a SKU error, and the download's doFinally closes it after a download.
         */
        private ViewOptions dialogOptions;
        /**
         * Holds only the last dialog from showError, so a new error replaces the previous one;
         * network-error dialogs are not stored here.
         */
        private AlertDialog dialog;
        private TemplateRequest request;
        /**
         * Read from the ENTER_PERFECT_STYLE extra (false when absent). It makes handleTemplate
         * call onResult without a download, and makes TemplateTask record its template even when
         * it is not available locally.
         */
        private boolean perfectStyle;

        DeepLinkLauncher(Activity activity, Intent intent) {
            this.activityRef = new WeakReference<>(activity);
            this.intent = intent;
            // Runs on the UI thread via Globals.postToUiThread. It copies every extra of the
            // deep-link intent onto a new EditViewActivity intent, then adds the SKU and template
            // extras that the loads produced.
            this.continuation = new Runnable() {
                @Override
                public void run() {
                    Intent retIntent = new Intent(activityRef.get(), EditViewActivity.class);
                    retIntent.putExtras(DeepLinkLauncher.this.intent);

                    // The SKU try-it URL is sent only when handleSku built one; the makeup mode is
                    // first set to UNDEFINED in the status manager.
                    if (DeepLinkLauncher.this.hasSkuTryIt && skuTryItUrl != null) {
                        StatusManager.getInstance().setMakeupMode(MakeupMode.UNDEFINED, false);
                        retIntent.putExtra("EXTRA_KEY_SKU_TRY_IT_URL", skuTryItUrl);
                    }

                    if (hasTemplates || perfectStyle) {
                        // makeupMode starts as null and is set together with templateName in
                        // onResult, so a non-null templateName means a template was recorded for a
                        // concrete mode.
                        if (templateName != null && makeupMode != MakeupMode.UNDEFINED) {
                            DownloadUseUtils.setLiveMode(false);
                            retIntent.putExtra("EXTRA_KEY_DOWNLOADED_TEMPLATE", downloadedTemplate);
                        }
                    }

                    activityRef.get().startActivity(retIntent);
                }
            };
        }

        /**
         * The busy view is acquired before any load starts. If the intent asks for neither a SKU
         * nor a template (and has no ENTER_PERFECT_STYLE), neither handler calls runWhenReady.
         */
        private void launch() {
            ensureDialog();
            handleSku(intent);
            handleTemplate(intent);
        }

        private void handleSku(Intent intent) {
            // A missing intent or extras bundle leaves hasSkuTryIt false, so the SKU side does not
            // block runWhenReady.
            if (intent == null || intent.getExtras() == null) {
                return;
            }

            Bundle bundle = intent.getExtras();
            // Absent extras read as "", so the emptiness checks below treat missing and empty the
            // same.
            String skuType = bundle.getString("SkuType", "");
            String skuGuid = bundle.getString("SkuGuid", "");
            String skuItemGuid = bundle.getString("SkuItemGuid", "");
            String skuSubitemGuid = bundle.getString("SkuSubitemGuid", "");

            // Item and subitem guids are optional; only the type and the SKU guid decide whether a
            // try-it is requested.
            hasSkuTryIt = !skuType.isEmpty() && !skuGuid.isEmpty();

            if (hasSkuTryIt) {
                // The pattern and palette ids come from the SKU type plus the item and subitem
                // guids; they travel in the SkuTryItUrl to the edit view.
                String imageUrl = SkuTemplateUtils.getPatternId(skuType, skuItemGuid, skuSubitemGuid);
                String iconUrl = SkuTemplateUtils.getPaletteId(skuType, skuItemGuid, skuSubitemGuid);

                skuTryItUrl = new SkuTemplateUtils.SkuTryItUrl(skuType, skuGuid, imageUrl, iconUrl);
                skuLoaded = false;

                // Only the first emission of fetchSkus is used; firstOrError turns a stream that
                // completes without a value into an error, which goes to the error consumer below.
                Disposable ret = SkuManager2.getInstance().fetchSkus(new String[]{skuTryItUrl.skuGuid})
                        .firstOrError()
                        .map(new Function<Result<String>, SkuMetadata>() {
                            @Override
                            public SkuMetadata apply(Result<String> ret) throws Exception {
                                // A failed Result is rethrown here, so every fetch failure ends in
                                // the error consumer rather than in accept.
                                if (!ret.isSuccess()) {
                                    throw ThrowableUtils.propagate(ret.getError());
                                }

                                // If findSkuById returned null, RxJava's map would signal a
                                // NullPointerException, which also reaches the error consumer.
                                return SkuManager2.getInstance().findSkuById(ret.getValue(), SkuUnit.isWhiteListed(ret.getValue()));
                            }
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                            new Consumer<SkuMetadata>() {
                                @Override
                                public void accept(SkuMetadata skuMetadata) throws Exception {
                                    // Success only sets skuLoaded; runWhenReady still waits for a
                                    // pending template before launching.
                                    skuLoaded = true;
                                    runWhenReady(continuation);
                                }
                            },
                            new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) throws Exception {
                                    // skuError is set before runWhenReady, so runWhenReady takes
                                    // its error branch: it closes the busy view and shows the
                                    // network message. showError then adds the message for this
                                    // specific throwable.
                                    skuError = true;
                                    runWhenReady(continuation);
                                    showError(ErrorMessageUtils.getErrorMessageResId(throwable));
                                }
                            }
                        );

                // The subscription is tied to the activity's disposables only when the activity is
                // a BaseFragmentActivity; otherwise it is not tracked.
                Activity activity = activityRef.get();
                if (activity instanceof BaseFragmentActivity) {
                    BaseFragmentActivity baseActivity = (BaseFragmentActivity) activity;
                    baseActivity.addDisposable(ret);
                }
            }
        }

        /**
         * Parses the template extras, builds a LookTask or TemplateTask, and either reports an
         * already available template at once or downloads it under the busy view.
         */
        private void handleTemplate(Intent intent) {
            if (intent == null || intent.getExtras() == null) {
                return;
            }
            Bundle bundle = intent.getExtras();
            String type = bundle.getString("Type", "");
            // A single Type extra sets both modes: the beauty mode and the makeup mode.
            BeautyMode beautyMode = BeautyMode.valueOfDeepLinkType(type);
            MakeupMode makeupMode = DeepLinkHelper.parseMakeupMode(type);

            String guid = extractTemplateId(intent, beautyMode);
            // Splits on runs of commas and whitespace, e.g. "a, b c" gives ["a","b","c"]. An empty
            // guid gives [""], so guids.length is at least 1 and hasTemplates depends on the
            // emptiness check.
            String guids[] = guid.split("[,\\s]+");
            String downloadUrl = bundle.getString("downloadurl", "");
            String version = bundle.getString("version", "");

            String patternGuid = bundle.getString("PatternGuid", "");
            String paletteGuid = bundle.getString("PaletteGuid", "");

            perfectStyle = bundle.getBoolean("ENTER_PERFECT_STYLE");

            // Looks use every guid from the link. Other types use a single id built from the
            // pattern and palette guids, and ignore the guids array when downloading.
            request = makeupMode == MakeupMode.LOOKS
                ? new LookTask(guids, downloadUrl, version)
                : new TemplateTask(patternGuid, paletteGuid, makeupMode, beautyMode, downloadUrl, version);

            hasTemplates = !TextUtils.isEmpty(guid) && guids.length > 0;

            // The non-short-circuit & calls isAvailable for every guid. For example, with
            // ["a","b"] and only "a" present: true & true & false gives false, so a download
            // starts.
            boolean downloaded = true;
            for (String g : guids) {
                downloaded = downloaded & request.isAvailable(g);
            }

            if (hasTemplates || perfectStyle) {
                // Only guids[0] is reported, and onResult checks availability again; with
                // perfectStyle and no guid, guids[0] is "".
                if (downloaded || perfectStyle) {
                    request.onResult(guids[0]);

                } else {
                    // Acquires a busy view only if none is set, because doFinally below closes
                    // dialogOptions.
                    if (dialogOptions == null) {
                        ensureDialog();
                    }
                    // Download errors are reported by doOnError inside download(), so the
                    // subscriber ignores both outcomes; a successful download calls onResult from
                    // doOnSuccess.
                    request.download(makeupMode == MakeupMode.LOOKS)
                            .doFinally(new Action() {
                                @Override
                                public void run() throws Exception {
                                    dialogOptions.close();
                                }
                            })
                            .subscribe(Functions.emptyConsumer(), Functions.emptyConsumer());
                }
            }
        }

        /**
         * Returns the id whose availability decides whether a download is needed: a look guid for
         * Look links, otherwise the combined template id.
         */
        private static String extractTemplateId(Intent intent, BeautyMode beautyMode) {
            Bundle bundle = intent.getExtras();
            if (bundle == null) {
                return "";
            }

            String type = bundle.getString("Type", "");
            // The match ignores case, so "look" and "LOOK" also take the look branch.
            if (type.equalsIgnoreCase("Look")) {
                String patternGuid = bundle.getString("guid", "");
                String skuGuid = bundle.getString("Guid", "");
                // The lowercase "guid" extra wins over "Guid"; showFeature writes "Guid", so its
                // links fall back to it.
                return !TextUtils.isEmpty(patternGuid) ? patternGuid : skuGuid;

            } else {
                String patternGuid = bundle.getString("PatternGuid", "");
                String paletteGuid = bundle.getString("PaletteGuid", "");
                // For non-look types the id comes from the beauty mode plus the pattern and
                // palette guids, which is the same id TemplateTask downloads.
                return DownloadUseUtils.UseTemplate.templateId(beautyMode, patternGuid, paletteGuid);
            }
        }

        /**
         * Wraps a downloader built either from an explicit download URL plus the first guid, or
         * from the whole guid list. The version is parsed with TemplateUtils.TEMPLATE_VERSION as the fallback
         * value.
         */
        private abstract class TemplateRequest {
            private final DownloadMakeupHelper.DownloadRequest downloader;

            TemplateRequest(String guids[], String downloadUrl, String version) {
                // When a download URL is given, only guids[0] is paired with it; otherwise the
                // whole list is requested.
                downloader = (!Strings.isNullOrEmpty(downloadUrl) ?
                        DownloadMakeupHelper.DownloadRequestSpec.of(downloadUrl, guids[0]) :
                        DownloadMakeupHelper.DownloadRequestSpec.of(Lists.newArrayList(guids)))
                        .setMinVersion(NumberUtils.parseFloat(version, TemplateUtils.TEMPLATE_VERSION)).build();
            }

            /**
             * isLook is forwarded to the downloader. Callbacks run on the main thread, so onResult
             * and showError touch the UI there.
             */
            io.reactivex.Single<String> download(boolean isLook) {
                return downloader.execute(isLook)
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnError(new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable e) throws Exception {
                                // A version-too-low error asks the user to update; every other
                                // failure shows the generic network message. In both cases
                                // templateLoaded stays false.
                                if (e instanceof YMKNetworkAPI.TemplateVersionTooLowException) {
                                    showError(R.string.Message_Dialog_update_app_to_try);

                                } else {
                                    showNetworkError();
                                }
                            }
                        })
                        .doOnSuccess(new Consumer<String>() {
                            @Override
                            public void accept(String result) throws Exception {
                                // After onResult, the status manager's makeup mode becomes LOOKS
                                // for either subclass.
                                onResult(result);
                                StatusManager.getInstance().setMakeupMode(MakeupMode.LOOKS, false);
                            }
                        });
            }

            /**
             * Contract: record the template when it can be used, set templateLoaded, then call
             * runWhenReady.
             */
            abstract void onResult(String result);

            /**
             * Tells whether the id is already present in local panel data; handleTemplate uses it
             * to skip the download.
             */
            abstract boolean isAvailable(String result);
        }

        private final class LookTask extends TemplateRequest {
            LookTask(String[] guids, String url, String version) {
                super(guids, url, version);
            }

            @Override
            void onResult(String result) {
                // The look is recorded only when the panel data now has it. templateLoaded is set
                // either way, so a launch can go ahead with no template.
                if (isAvailable(result)) {
                    DeepLinkLauncher.this.makeupMode = MakeupMode.LOOKS;
                    DeepLinkLauncher.this.beautyMode = BeautyMode.UNDEFINED;
                    DeepLinkLauncher.this.templateName = result;
                    DeepLinkLauncher.this.downloadedTemplate = new DownloadUseUtils
                        .UseTemplate(result, MakeupMode.LOOKS, BeautyMode.UNDEFINED);
                }

                DeepLinkLauncher.this.templateLoaded = true;
                runWhenReady(continuation);
            }

            @Override
            boolean isAvailable(String guid) {
                return PanelDataCenter.hasLook(guid);
            }
        }

        private final class TemplateTask extends TemplateRequest {
            private final MakeupMode mode;
            private final BeautyMode beautyMode;
            private final String templateGuid;
            private final String paletteGuid;

            TemplateTask(
                String templateGuid,
                String paletteGuid,
                MakeupMode mode,
                BeautyMode beautyMode,
                String url,
                String version
            ) {
                // The superclass receives a one-element array holding the combined id, so the
                // downloader fetches exactly that template.
                super(new String[] {
                    DownloadUseUtils.UseTemplate.templateId(beautyMode, templateGuid, paletteGuid)
                }, url, version);
                this.templateGuid = templateGuid;
                this.paletteGuid = paletteGuid;
                this.mode = mode;
                this.beautyMode = beautyMode;
            }

            @Override
            void onResult(String result) {
                // With perfectStyle the template is recorded even when it is not in local panel
                // data.
                if (isAvailable(result) || perfectStyle) {
                    DeepLinkLauncher.this.makeupMode = mode;
                    DeepLinkLauncher.this.beautyMode = beautyMode;
                    DeepLinkLauncher.this.templateName = result;
                    // The UseTemplate is built from the pattern and palette guids, not from the
                    // result string.
                    DeepLinkLauncher.this.downloadedTemplate = new DownloadUseUtils.UseTemplate(templateGuid, paletteGuid, mode, beautyMode);
                }

                DeepLinkLauncher.this.templateLoaded = true;
                runWhenReady(continuation);
            }

            @Override
            boolean isAvailable(String guid) {
                // The beauty mode decides whether the id is looked up as a palette or as a
                // pattern.
                return DownloadUseUtils.UseTemplate.usesPalette(beautyMode)
                    ? PanelDataCenter.hasPalette(guid) : PanelDataCenter.hasPattern(guid);
            }
        }

        /**
         * Decides whether the edit view can start now. Without permission nothing happens. With no
         * SKU and no template it launches at once. A SKU error shows a network error instead. Once
         * every requested SKU and template has loaded it closes the dialog and launches. Otherwise
         * it keeps the busy dialog up and waits for the next call.
         */
        private void runWhenReady(Runnable task) {
            // When the permission check fails nothing changes, so the next load that finishes can
            // still trigger the launch.
            if (task == null || !PermissionChecker.forActivity(activityRef.get()).pass()) {
                return;
            }

            // hasSku() is true when either a SKU or a template was requested. For example, a link
            // with both: SKU success gives skuLoaded true but templateLoaded false, so the method
            // waits. onResult then makes isTemplateReady true, and the method closes the busy view
            // and posts the launch.
            if (!hasSku()) {
                Globals.postToUiThread(task);

            } else if (isSkuError()) {
                ViewOptions opt = dialogOptions;
                if (opt != null) opt.close();
                showNetworkError();

            } else if (isTemplateReady()) {
                ViewOptions opt = dialogOptions;
                if (opt != null) opt.close();
                Globals.postToUiThread(task);

            } else if (dialogOptions == null) {
                ensureDialog();
            }
        }

        private boolean hasSku() {
            return hasSkuTryIt || hasTemplates;
        }

        private boolean isSkuError() {
            return skuError;
        }

        /**
         * Every requested load must finish, so when a link carries both a SKU and a template, the
         * launch waits for both.
         */
        private boolean isTemplateReady() {
            // Truth trace: SKU not requested and template loaded gives (true) && (true), so the
            // launch goes ahead; a requested SKU that has not loaded gives false in the first
            // term.
            return (!hasSkuTryIt || skuLoaded) && (!hasTemplates || templateLoaded);
        }

        /**
         * Dismisses the previous error dialog first, so at most one showError dialog is tracked at
         * a time.
         */
        private void showError(int msgId) {
            if (dialog != null) {
                dialog.dismiss();
            }

            dialog = new AlertDialog.Builder(activityRef.get())
                .withDefaultStyle()
                .setMessage(msgId)
                .setPositiveButton(R.string.dialog_Ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK forwards this dialog to the shared dismissListener, the one
                            // stored at the moment of the click.
                            dismissListener.onDismiss(dialog);
                        }
                    }
                )
                .show();
        }

        /**
         * The dialog is not kept in the dialog field, so a later showError does not dismiss it.
         */
        private void showNetworkError() {
            new AlertDialog.Builder(activityRef.get())
                .withDefaultStyle()
                .setMessage(R.string.network_not_available)
                .setPositiveButton(R.string.dialog_Ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismissListener.onDismiss(dialog);
                        }
                    }
                )
                .show();
        }

        /**
         * Requires the activity to implement ActivityCameraHost and its default session to be a
         * ViewOptions; the casts fail otherwise, and a cleared WeakReference gives null.
         */
        private ViewOptions ensureDialog() {
            dialogOptions = (ViewOptions) ((ActivityCameraHost) activityRef.get()).acquireDefaultSession();
            return dialogOptions;
        }
    }

    /**
     * Each page's open() shows its UI. openFallback() runs when face work fails or finds no face;
     * COLLAGE and IBON_SHARE_PAGE override it to open their normal page anyway.
     */
    public enum Page {
        COLLAGE {
            @Override
            void open(Activity activity) {
                showCollageDialog(activity);
            }

            @Override
            void openFallback(Activity activity) {
                showCollageDialog(activity);
            }
        },
        DETAIL {
            @Override
            void open(Activity activity) {
                showDetailDialog(activity);
            }
        },
        RESULT {
            @Override
            void open(Activity activity) {
                showResultPage(activity);
            }
        },
        FEATURE {
            @Override
            void open(Activity activity) {
                showFeature(activity);
            }
        },
        SHARE_WEB_PAGE {
            @Override
            void open(Activity activity) {
                showSharePage(activity);
            }
        },
        IBON_SHARE_PAGE {
            @Override
            void open(Activity activity) {
                showIbonPage(activity);
            }

            @Override
            void openFallback(Activity activity) {
                showIbonPage(activity);
            }
        };

        /**
         * Called on the main thread after face detection and the live effect succeed, or directly
         * by showCollage.
         */
        abstract void open(Activity activity);

        // By default, warns that no face was found
        void openFallback(final Activity activity) {
            // The warning can be cancelled, and it reports its dismissal to dismissListener as
            // that field stands when the fallback opens.
            AlertDialog dialog = new AlertDialog.Builder(activity)
                .withDefaultStyle()
                .setCancelable(true)
                .setMessage(R.string.no_face_warning_picker)
                .setPositiveButton(R.string.dialog_Ok,
                    (dialog1, which) -> sendAccessibilityEvent(activity, dialog1, which))
                .create();
            dialog.setOnDismissListener(dismissListener);
            dialog.show();
        }

        private static void sendAccessibilityEvent(
                final Activity activity,
                DialogInterface dialog, final int which
        ) {
            // Does nothing for an activity that fails the permission check.
            if (!PermissionChecker.forActivity(activity).pass()) {
                return;
            }
            // The camera media buttons may be absent from the layout, in which case no event is
            // sent.
            View v = activity.findViewById(R.id.cameraMediaButtons);
            if (v != null) {
                v.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        }

        /**
         * Same result as fromIntent.
         */
        public static Page parseIntent(Intent intent) {
            return fromIntent(intent);
        }

        /**
         * The first match wins: event intent, brand collage, brand detail page, brand deep link,
         * QR code, Ibon URL, otherwise RESULT. For example, a brand with collage and detail off,
         * no deep link and the QR code ready gives SHARE_WEB_PAGE. Only the event check reads the
         * intent.
         */
        public static Page fromIntent(Intent intent) {
            if (EventUnit.isEventIntent(intent)) {
                return COLLAGE;
            }

            ConsultationModeUnit.ConsultationBrand brand = ConsultationModeUnit.getCurrentBrand();
            if (brand.isCollageEnabled()) {
                return COLLAGE;

            } else if (brand.isDetailPageEnabled()) {
                return DETAIL;

            } else if (!TextUtils.isEmpty(brand.getMakeupCamDeepLink())) {
                return FEATURE;

            } else if (ConsultationModeUnit.isQrCodeReady()) {
                return SHARE_WEB_PAGE;

            } else if (!TextUtils.isEmpty(PreferenceHelper.getIbonUrl())) {
                return IBON_SHARE_PAGE;
            }

            return RESULT;
        }
    }

    /**
     * Shared by all pages and dialogs and overwritten by each entry point that takes a listener;
     * the empty default is used until one is given.
     */
    private static DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {

        }
    };

    /** A redirect is pending while the activity was started back from a page the camera redirected to. */
    public static boolean hasRedirect(Activity activity) {
        return activity != null && activity.getIntent() != null && CameraCtrl.isRedirected(activity.getIntent());
    }

    /**
     * Same check as hasRedirect.
     */
    public static boolean handleRedirect(Activity activity) {
        return hasRedirect(activity);
    }

    /**
     * Same check as hasRedirect.
     */
    public static boolean shouldRedirect(Activity activity) {
        return hasRedirect(activity);
    }

    /**
     * Follows the showPage path: the image state is rebuilt and faces are detected before the page
     * opens.
     */
    public static void redirect(Page page, Activity activity, DialogInterface.OnDismissListener listener) {
        showPage(page, activity, listener);
    }

    /** From a camera session the page opens on the camera's result, stored on the engine executor. */
    public static void redirect(Page page, Activity activity, Executor engineExecutor, boolean keepLive,
            DialogInterface.OnDismissListener listener) {
        applyCameraResult(page, activity, engineExecutor, keepLive, listener);
    }

    /**
     * Same as redirect with the same arguments.
     */
    public static void show(Page page, Activity activity, DialogInterface.OnDismissListener listener) {
        redirect(page, activity, listener);
    }

    /**
     * Same as the executor form of redirect.
     */
    public static void show(Page page, Activity activity, Executor engineExecutor, boolean keepLive,
            DialogInterface.OnDismissListener listener) {
        redirect(page, activity, engineExecutor, keepLive, listener);
    }

    /**
     * The tag matches the one used when showResultDialogs shows the share page.
     */
    public static boolean isSharePageShowing(FragmentActivity activity) {
        return activity != null && activity.getSupportFragmentManager().findFragmentByTag("SharePageDialog") != null;
    }

    private static void showPageIfNeeded(Page page, Activity activity) {
        StatusManager manager = StatusManager.getInstance();
        // getImageStateInfo may return null, which only affects the faceIndex test below.
        long itemId = manager.getImageId();
        ImageStateInfo stateInfo = manager.getImageStateInfo(itemId);
        // Continues only when the status manager's state for the current item fails isFaceInfoInitialized(), or when
        // the stored face index is -2, the value commitCurrentImageState writes when no faces were
        // cached. It is skipped while isBusy reports that no engine input exists yet.
        if (!KernelAccess.statusManager.getOrCreateImageState(itemId).isFaceInfoInitialized() || (stateInfo != null && stateInfo.faceIndex == -2)) {
            if (!isBusy()) {
                showFaceSelection(page, activity);
            }
        }
    }

    /**
     * Opens the collage directly, with no face detection, after rebuilding the image state.
     */
    public static void showCollage(Activity activity, DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
        clearImageState();
        commitCurrentImageState();
        Page.COLLAGE.open(activity);
    }

    /**
     * The state is removed before it is committed, so showPageIfNeeded checks the state just built
     * from the engine buffer rather than an older one.
     */
    public static void showPage(Page page, Activity activity, DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
        clearImageState();
        commitCurrentImageState();
        showPageIfNeeded(page, activity);
    }

    /**
     * After a live capture the preview shows the captured picture; without one, the rest matches
     * showPage.
     */
    public static void showPageForLiveMakeup(Page page, Activity activity, DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
        // A captured live bitmap takes priority: only the preview opens, and the image state is
        // left as it is.
        Bitmap captured = LiveMakeupCtrl.getResultBitmap();
        if (captured != null) {
            showCapturePreview(activity, captured);
            return;
        }
        clearImageState();
        commitCurrentImageState();
        showPageIfNeeded(page, activity);
    }

    /** The capture preview: save, share, edit, retake, and the collage from its frame button. */
    private static void showCapturePreview(final Activity activity, Bitmap captured) {
        // The listener is read once here, so a collage opened later from the preview uses it even
        // if the static field changes in between.
        final DialogInterface.OnDismissListener listener = dismissListener;
        SharePhotoDialog dialog = new SharePhotoDialog.Builder(activity, captured, captured)
                .setShareSource(ShareActionProvider.ShareLookInfo.ShareSource.MAKEUP_CAM)
                .setCollageAction(true, () -> showCollage(activity, listener))
                .build();
        dialog.setOnDismissListener(listener);
        dialog.show();
    }

    public static void applyCameraResult(
            final Page page,
            final Activity activity,
            Executor engineExecutor,
            final boolean keepLive,
            DialogInterface.OnDismissListener listener
    ) {
        // The busy session is taken before any work and is closed only in the callback's onComplete() hook,
        // together with releasing the engine input.
        final BusySession s = ((ActivityCameraHost) activity).acquireDefaultSession();
        // The listener is stored before any page opens, since open() and openFallback() read the
        // static field.
        dismissListener = listener;

        clearImageState();
        commitCurrentImageState();

        // Captures the live edit data now, before the async save, so later live changes do not
        // reach this state.
        EditSnapshot editData = new EditSnapshot();
        editData.copyFrom(EditDataHolder.getCurrent());

        ImageStateInfo info = KernelAccess.statusManager.getCurrentImageState().getImageStateInfo();
        final EngineImageInput input = new EngineImageInput();
        // The engine input wraps the live result bitmap, and the image width and height below come
        // from it.
        input.setBitmap(LiveMakeupCtrl.getResultBitmap());

        // Keeps the committed state's id, face index, default name and state tag, but resets
        // orientation to ImageRotate0, clears all face data and marks the state as CAMERA.
        ImageStateInfo newImageStateInfo = ImageStateInfo.builder().imageId(info.imageId)
                .imageWidth(input.getWidth())
                .imageHeight(input.getHeight())
                .orientation(UIImageOrientation.ImageRotate0)
                .detectedFaces(Collections.<DetectedFace>emptyList())
                .trackedFaces(Collections.<DetectedFace>emptyList())
                .uiFaceInfo((NativeFaceInfo) null)
                .engineFaceInfo((NativeFaceInfo) null)
                .faceIndex(info.faceIndex)
                .defaultName(info.getDefaultName())
                .editSnapshot(editData)
                .stateTag(info.getStateTag())
                .type(ImageStateInfo.Type.CAMERA)
                .build();

        // The save runs on the caller's engine executor; the page opens on success and the page's
        // fallback opens on failure.
        ListenableFuture<ImageStateInfo> future = StatusManager.getInstance()
            .saveImageStateAsyncOn(newImageStateInfo, input, engineExecutor);

        FutureUtils.addCallback(future, new FutureCallback2<ImageStateInfo>() {
            @Override public void onSuccess(ImageStateInfo ret) {
                page.open(activity);
            }

            @Override public void onComplete() {
                input.release();
                // With keepLive the live result bitmap is kept for later use; otherwise it is
                // cleared once the save finishes.
                if (!keepLive) {
                    LiveMakeupCtrl.clearResultBitmap();
                }
                s.close();
            }

            @Override public void onFailure(Throwable t) {
                page.openFallback(activity);
            }
        });
    }

    /**
     * Runs only when StatusManager.hasImage() holds. It detects faces, loads the chosen face into the
     * beautifier and applies the live effect. When no face is found the page's fallback opens;
     * detection ending through onDetectFailed() just closes the busy session.
     */
    private static void showFaceSelection(final Page page, final Activity activity) {
        final StatusManager statusmgr = StatusManager.getInstance();
        // Without an image nothing happens and no busy session is taken, so the page does not
        // open.
        if (StatusManager.getInstance().hasImage()) {
            List<DetectedFace> detectedFaces = StatusManager.getInstance().getDetectedFaces();
            // The session is closed in every branch of the callback below: after the effect chain,
            // on an empty face list, or on a detection failure.
            final BusySession session = ((ActivityCameraHost) activity).acquireDefaultSession();
            statusmgr.refreshDetectedFaces(new VenusHelper.FaceDetectCallback() {
                @Override
                public void onDetectComplete(List<DetectedFace> detectedFaces) {
                    if (!detectedFaces.isEmpty()) {
                        // The feature cache is loaded from the image state before the stylist
                        // applies changes and the face data is set.
                        FaceDataUnit.FeatureCache.loadFromImageState();

                        Stylist.getInstance().applyChanges();
                        // FaceDataUnit.getCurrentFaceIndex() picks the index of the face in use, and the list is
                        // known to be non-empty here.
                        DetectedFace f = detectedFaces.get(FaceDataUnit.getCurrentFaceIndex());
                        // Beauty adjustment is turned off before setting the face data with a
                        // beautify-enabled task.
                        BeautifierEditCenter.getInstance().setBeautyAdjustmentEnabled(false);
                        BeautifierEditCenter.getInstance().setFaceData(f.getFaceRect(), f.getFeaturePoints(), f.getFirstRegions(), f.getSecondRegions(), false, BeautifierTaskInfo.builder().enableBeautify().build());

                        ListenableFuture<Void> future = applyLiveEffect(activity);

                        FutureUtils.addCallback(future, PermissionChecker.wrap(PermissionChecker.forActivity(activity),
                        new FutureCallback2<Void>() {
                            @Override public void onSuccess(Void ret) {
                                page.open(activity);
                            }
                            // This onComplete() hook closes the busy session after the effect is applied;
                            // onSuccess opens the page and onFailure its fallback.
                            @Override public void onComplete() {
                                closeSession();
                            }
                            @Override public void onFailure(Throwable t) {
                                page.openFallback(activity);
                            }
                        }));

                    } else {
                        // No faces: the session is closed first, then the page's fallback opens.
                        closeSession();
                        page.openFallback(activity);
                    }
                }

                @Override
                public void onDetectFailed() {
                    closeSession();
                }

                private void closeSession() {
                    session.close();
                }
            }, detectedFaces);
        }
    }

    /**
     * Consultation mode shows the save-collage dialog without a save button. A RESULT intent shows
     * it with one. Any other case shows the event collage share in brand-campaign or contest mode.
     */
    private static void showCollageDialog(Activity activity) {
        EventUnit.refreshEvents(true);
        if (QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled()) {
            showSaveCollageDialog(activity, false);

        } else if (Page.fromIntent(activity.getIntent()) == Page.RESULT) {
            showSaveCollageDialog(activity, true);

        } else {
            // An active brand campaign selects BRAND_CAMPAIGN; otherwise BC_CONTEST.
            SaveMyLookCollageShareDialog.Mode mode = BrandCampaignPreferences.getInstance().isBrandCampaignActive() ?
                    SaveMyLookCollageShareDialog.Mode.BRAND_CAMPAIGN :
                    SaveMyLookCollageShareDialog.Mode.BC_CONTEST;
            EventUnit.showCollageShareDialog(activity, PanelDataCenter.LookType.USERMADE, mode, dismissListener);
        }
    }

    private static void showSaveCollageDialog(Activity activity, boolean showSave) {
        SaveMyLookCollageShareDialog dialog = new SaveMyLookCollageShareDialog();

        Bundle b = new Bundle();
        // The collage-done target names CameraActivity, and the save-button flag comes from
        // showCollageDialog.
        b.putString("COLLAGE_DONE_TARGET", CameraActivity.class.getName());
        b.putBoolean("SHOW_SAVE_BUTTON", showSave);
        dialog.setLookType(PanelDataCenter.LookType.USERMADE);
        dialog.setArguments(b);
        // loadState runs after the arguments are set on the dialog.
        dialog.loadState();
        dialog.setDismissListener(dismissListener);
        showDialogFragment(activity, dialog, "SaveMyLookCollageShareDialog");
    }

    /**
     * Shows the detail dialog for the current edit result, with the camera shortcut and
     * open-camera options on.
     */
    private static void showDetailDialog(Activity activity) {
        new DetailDialog.Builder(activity, KernelAccess.currentEditResult())
                .setDismissListener(dismissListener)
                .setShowMakeupCam(true)
                .setOpenCamera(true)
                .build()
                .show();
    }

    /**
     * Looks up the look type on the database scheduler, then builds the share dialog on the main
     * thread; the session taken here is closed by the share callback or by onResultError.
     */
    private static void showResultPage(final Activity activity) {
        final BusySession session = ((ActivityCameraHost) activity).acquireSession(0L, 0);
        // Computed on the calling thread before the async lookup, from the edit state as it stands
        // now.
        final boolean showResultDialog = shouldShowResultDialog();
        final String brandKey = KernelAccess.currentEditResult().getLookGuid();

        io.reactivex.Single
            .fromCallable(new Callable<PanelDataCenter.LookType>() {
                @Override
                public PanelDataCenter.LookType call() throws Exception {
                    return PanelDataCenter.getLookType(brandKey);
                }
            })
            .subscribeOn(YmkDatabase.queryScheduler)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                new Consumer<PanelDataCenter.LookType>() {
                    @Override
                    public void accept(PanelDataCenter.LookType lookType) throws Exception {
                        showResultDialogs(showResultDialog, brandKey, activity, session, lookType);
                    }
                },
                new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable th) throws Exception {
                        onResultError(activity, session, th);
                    }
                }
            );
    }

    /**
     * The share dialog shows only after the export finishes and, when a result dialog is needed,
     * after the look save ends in success or failure.
     */
    private static void showResultDialogs(
            boolean showResultDialog,
            String brandKey,
            final Activity activity,
            final BusySession session,
            PanelDataCenter.LookType type
    ) throws Exception {
        // The BC card flag is set when a result dialog is needed or when the look is user made.
        boolean showBCCardOnShare = showResultDialog || type == PanelDataCenter.LookType.USERMADE;
        Bundle dialogArgs = new Bundle();
        boolean isDelayLoadAd = PhotoQuality.isDelayLoadAd(StatusManager.getInstance().getImageId());
        dialogArgs.putString("BUNDLE_KEY_MESSAGE", DialogMessages.SHARE_SAVED);
        dialogArgs.putBoolean("IS_DELAY_LOAD_AD", isDelayLoadAd);
        // The argument key is written exactly as SharePageDialog expects, spelling included.
        dialogArgs.putBoolean("IS_SHOW_SAHRE_BC_CARD", showBCCardOnShare);
        final SharePageDialog dialog = new SharePageDialog();
        dialog.setDismissListener(dismissListener);
        dialog.setArguments(dialogArgs);
        dialog.setShowShareTargets(true);
        dialog.setLookGuid(brandKey);
        dialog.setLaunchedFromCamera(CameraCtrl.isLaunchedFromCamera(activity.getIntent()));

        Exporter.ExportParams dropBlendParam = ViewEngine.getInstance().getExportParams(KernelAccess.statusManager.getImageId());
        // A camera launch exports the current step with ImageRotate0; otherwise the stored photo
        // for the current image id is exported. Both use the view engine's export parameters.
        ListenableFuture exportorFuture = CameraCtrl.isLaunchedFromCamera(activity.getIntent()) ?
            Exporter.export(UIImageOrientation.ImageRotate0,
                KernelAccess.statusManager.getCurrentImageState().getCurrentStep(), false, dropBlendParam) :
            Exporter.exportPhoto(KernelAccess.statusManager.getImageId(), null, dropBlendParam);

        // Records the saved photo id, resets develop settings for the image and gives the dialog
        // the saved URI; the display callback below is attached to the future returned here.
        final ListenableFuture future = FutureUtils.addCallback(exportorFuture, PermissionChecker.wrap(PermissionChecker.forActivity(activity),
            new FutureCallback2<Exporter.ExportResult>() {
                @Override public void onSuccess(Exporter.ExportResult result) {
                    new CloudAlbumFullToast();
                    Globals.getInstance().setLastSavedId(result.getPhotoId());
                    DevelopSettingProvider.getInstance().reset(StatusManager.getInstance().getImageId());
                    dialog.setImageUri(result.getUri());
                }
            }));

        // Shows the share dialog with a second busy view in the image_saved_dialog layout;
        // onComplete closes the session from showResultPage.
        final FutureCallback callback = PermissionChecker.wrap(PermissionChecker.forActivity(activity), new FutureCallback2<Exporter.ExportResult>() {
            @Override public void onSuccess(Exporter.ExportResult result) {
                ViewOptions dialogOptions = (ViewOptions) ((ActivityCameraHost) activity).acquireSession(0L, 0);
                dialogOptions.setMode(R.layout.image_saved_dialog);

                dialog.setBusyView(dialogOptions);
                showDialogFragment(activity, dialog, "SharePageDialog");
            }

            @Override public void onComplete() {
                super.onComplete();
                session.close();
            }
        });

        // For example, modified makeup makes showResultDialog true: the look is saved first, and
        // its new guid replaces brandKey on the dialog. A failed save still shows the dialog, with
        // brandKey.
        if (showResultDialog) {
            FutureUtils.addCallback(saveCurrentLook(), new FutureCallback2<String>() {
                @Override public void onSuccess(String result) {
                    dialog.setLookGuid(result);
                    FutureUtils.addCallback(future, callback);
                }

                @Override public void onFailure(Throwable t) {
                    FutureUtils.addCallback(future, callback);
                }
            });

        } else {
            FutureUtils.addCallback(future, callback);
        }
    }

    /**
     * Logs the look-type failure and closes the busy session only; no dialog opens. Nothing runs
     * if the activity fails the permission check.
     */
    private static void onResultError(final Activity activity, final BusySession session, final Throwable th) throws Exception {
        Log.debug("CameraRedirectPageUnit", "getLookType failed! ", th);
        PermissionChecker.wrap(PermissionChecker.forActivity(activity), new Action() {
            @Override
            public void run() throws Exception {
                closeSession(activity, session);
            }
        }).run();
    }

    /**
     * Posts the close to the UI thread, since this may be called from any thread.
     */
    private static void closeSession(Activity activity, final BusySession session) throws Exception {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                session.close();
            }
        });
    }

    /**
     * Shows a dialog fragment under a tag, replacing any fragment already shown under that tag in
     * the same transaction; the back stack entry lets Back pop it.
     */
    private static void showDialogFragment(Activity activity, BaseDialogFragment dialog, String tag) {
        if (!PermissionChecker.forActivity(activity).pass() || !(activity instanceof FragmentActivity)) {
            return;
        }

        FragmentActivity topActivity = (FragmentActivity) activity;
        FragmentManager fmgr = topActivity.getSupportFragmentManager();
        // A missing or destroyed fragment manager drops the request silently.
        if (fmgr == null || fmgr.isDestroyed()) {
            return;
        }

        FragmentTransaction ft = fmgr.beginTransaction();
        Fragment f = fmgr.findFragmentByTag(tag);
        if (f != null) {
            ft.remove(f);
        }

        // After state is saved, DialogFragment.show is skipped; it is the call that commits the
        // transaction, so the removal above is dropped too.
        if (!fmgr.isStateSaved()) {
            ft.addToBackStack(null);
            dialog.show(ft, tag);
        }
    }

    /**
     * Turns the brand's deep link into EditViewActivity extras that DeepLinkLauncher understands,
     * waits for any pending download, then launches.
     */
    private static void showFeature(final Activity activity) {
        Uri uri = Uri.parse(ConsultationModeUnit.getCurrentBrand().getMakeupCamDeepLink());
        String host = uri.getHost();
        List<String> path = uri.getPathSegments();

        // A share-form link has the action host plus at least one path segment, and the first
        // segment picks try-looks or pick-photo; a host-form link names the type in its host.
        boolean isShareType = activity.getString(R.string.action).equals(host) && !CollectionUtils.isEmpty(path);
        final boolean isTryLookType = activity.getString(R.string.host_trylooks).equals(host) ||
            isShareType && activity.getString(R.string.a_trylooks).equalsIgnoreCase(path.get(0));
        final boolean isPickPhotoType = activity.getString(R.string.host_pickphoto).equals(host) ||
            isShareType && activity.getString(R.string.a_pickphoto).equalsIgnoreCase(path.get(0));

        final Intent intent = new Intent(activity, EditViewActivity.class);
        intent.putExtra("EXTRA_FINISH_ALL_ACTIVITIES", true);
        // NEW_TASK together with CLEAR_TASK replaces the current task with the edit view.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        final String lookGuid = uri.getQueryParameter("Guid");
        final String sourceType = uri.getQueryParameter("SourceType");
        final String sourceId = uri.getQueryParameter("SourceId");

        ActivityHelper.markFromConsultation(intent);

        String type;
        // Try-look links always become a Look request keyed by the Guid query parameter.
        if (isTryLookType) {
            ActivityHelper.putExtra(intent, "Type", "Look");
            ActivityHelper.putExtra(intent, "Guid", lookGuid);
            ActivityHelper.putExtra(intent, "SourceType", sourceType);
            ActivityHelper.putExtra(intent, "SourceId", sourceId);

        } else if (isPickPhotoType) {
            if (isShareType) {
                // The makeup type is the second path segment in share form and the first in host
                // form, e.g. path [pickphoto-segment, X] gives X and host-form path [X] gives X;
                // missing segments give "".
                type = path.size() > 1 ? path.get(1) : "";
            } else {
                type = !path.isEmpty() ? path.get(0) : "";
            }

            final String skuGuid = uri.getQueryParameter("SkuGuid");
            final String skuItemGuid = uri.getQueryParameter("SkuItemGuid");
            final String skuSubitemGuid = uri.getQueryParameter("SkuSubitemGuid");
            final String patternGuid = uri.getQueryParameter("PatternGuid");
            final String paletteGuid = uri.getQueryParameter("PaletteGuid");
            final String ecShoppingUrl = uri.getQueryParameter("ECShoppingUrl");

            // Stores the shopping URL under the SKU guid before launching; either value may be
            // null.
            SkuManager2.getInstance().putUriForKey(skuGuid, ecShoppingUrl);

            ActivityHelper.putExtra(intent, "SourceType", sourceType);
            ActivityHelper.putExtra(intent, "SourceId", sourceId);
            // Order of priority: a SKU guid gives a SKU try-it, otherwise a look guid gives a
            // Look, otherwise pattern and palette with ENTER_PERFECT_STYLE set.
            if (!TextUtils.isEmpty(skuGuid)) {
                ActivityHelper.putExtra(intent, "SkuType", type);
                ActivityHelper.putExtra(intent, "SkuGuid", skuGuid);
                ActivityHelper.putExtra(intent, "SkuItemGuid", skuItemGuid);
                ActivityHelper.putExtra(intent, "SkuSubitemGuid", skuSubitemGuid);
            } else if (!TextUtils.isEmpty(lookGuid)) {
                ActivityHelper.putExtra(intent, "Type", "Look");
                ActivityHelper.putExtra(intent, "Guid", lookGuid);
            } else {
                ActivityHelper.putExtra(intent, "Type", type);
                ActivityHelper.putExtra(intent, "PatternGuid", patternGuid);
                ActivityHelper.putExtra(intent, "PaletteGuid", paletteGuid);
                intent.putExtra("ENTER_PERFECT_STYLE", true);
            }
        }
        final BusySession session = ((ActivityCameraHost) activity).acquireDefaultSession();
        // Waits for DownloadUseUtils.awaitPendingDownload while the activity is alive. The busy session closes on any
        // end, and the deep link launcher runs only on completion.
        DownloadUseUtils.awaitPendingDownload(activity)
            .compose(RxHangUpCompletable.create(PermissionChecker.forActivity(activity)))
            .doFinally(new Action() {
                @Override
                public void run() throws Exception {
                    session.close();
                }
            })
            .subscribe(new Action() {
                @Override
                public void run() throws Exception {
                    launchEditView(activity, intent);
                }
            }, RxSchedulers.ERROR_CONSUMER);
    }

    /**
     * Each call builds a new launcher, so its flags start fresh for this intent.
     */
    private static void launchEditView(Activity activity, Intent intent) throws Exception {
        new DeepLinkLauncher(activity, intent).launch();
    }

    private static void showSharePage(Activity activity) {
        // Hair-cam intents update the collage view; all others refresh events.
        if (CameraCtrl.isHairCam(activity.getIntent())) {
            EventUnit.updateCollageView();
        } else {
            EventUnit.refreshEvents();
        }

        // The dismiss listener is handed to the web activity through a static setter before it
        // starts.
        SharePageWebViewActivity.setDismissListener(dismissListener);
        activity.startActivity(new Intent(activity, SharePageWebViewActivity.class)
            .putExtra(activity.getResources().getString(R.string.BACK_TARGET_FINISH), true)
            .putExtra("HideTopBar", true)
            .putExtra("RedirectUrl", WebPageManager.getSharePageUrl())
            .putExtra("EVENT_PREFIX", ConsultationModeUnit.isShadeFinderMode() ?
                "shadefinder" : CameraCtrl.isAiBaTryLook(activity.getIntent()) ?
                "aitransfer" : "cosmetic")
        );
    }

    /**
     * Refreshes events, then opens the Ibon page full screen with the shared dismiss listener.
     */
    private static void showIbonPage(Activity activity) {
        EventUnit.refreshEvents(true);

        IbonWebViewActivity.setDismissListener(dismissListener);
        activity.startActivity(new Intent(activity, IbonWebViewActivity.class)
            .putExtra("HideTopBar", true)
            .putExtra("RedirectUrl", WebPageManager.getIbonPageUrl())
        );
    }

    /**
     * A result dialog is needed only when the current state has makeup and either the edit center
     * reports isModified() or its getIntensity() value differs from the looks toolbar's default look intensity.
     */
    private static boolean shouldShowResultDialog() {
        final DataEditCenter editCenter = KernelAccess.currentEditResult();

        boolean showResultDialog = false;
        if (DetailDialog.hasCurrentMakeup()) {
            if (editCenter.isModified()) {
                showResultDialog = true;

            } else if (editCenter.getIntensity() != MakeupLooksBottomToolbar.getDefaultIntensity()) {
                showResultDialog = true;
            }
        }
        return showResultDialog;
    }

    /**
     * Builds a look background bitmap, saves a new look template in EDIT mode under a fresh guid
     * used as both id and name, registers it as a new shared look and completes with that guid.
     */
    private static ListenableFuture<String> saveCurrentLook() {
        final SettableFuture<String> result = SettableFuture.create();

        // save look
        ListenableFuture<Bitmap> lookBgFuture = Stylist.getInstance().createLookBackground();
        FutureUtils.addCallback(lookBgFuture, new FutureCallback2<Bitmap>() {
            @Override
            public void onSuccess(Bitmap bg) {
                String guid = TemplateUtils.createGuid();
                DataEditCenter dataEditCenter = KernelAccess.currentEditResult();
                FutureUtils.addCallback(PanelDataCenter.saveLookTemplate(guid, guid, bg, PanelDataCenter.SupportMode.EDIT, dataEditCenter.copy(), true),
                        new FutureCallback2<String>() {
                    @Override
                    public void onSuccess(String lookGuid) {
                        ShareLookTemplates.saveNewLook(lookGuid);
                        result.set(lookGuid);
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        // A failed template save fails the returned future; showResultDialogs
                        // still shows its dialog in that case.
                        Log.error("CameraRedirectPageUnit", "saveLook", t);
                        result.setException(t);
                    }
                });
            }
        });
        return result;
    }

    /**
     * Chains four steps, each wrapped in the activity permission check: apply the current look
     * with beautify, clear the stylist caches, save the global history if the task asks for it,
     * then complete done. Any failing step fails done.
     */
    private static ListenableFuture<Void> applyLiveEffect(final Activity activity) {
        final SettableFuture<Void> done = SettableFuture.create();

        DataEditCenter dataEditCenter = EditDataHolder.getCurrent();
        // The skin smoothing intensity is set on the live edit data before it becomes the status
        // manager's data editor and the stylist task input.
        dataEditCenter.setSkinSmoothIntensity(45.0F);
        StatusManager.getInstance().setDataEditor(dataEditCenter);

        // Apply the current look
        Stylist.getInstance().prepareTask();
        final BeautifierTaskInfo beautifierTaskInfo = BeautifierTaskInfo.builder().enableLook().enableBeautify().build();
        Stylist.StylistTask stylistTask = new Stylist.StylistTask.StylistTaskBuilder(dataEditCenter, beautifierTaskInfo).build();
        ListenableFuture<BeautifierTaskInfo> apply = Stylist.getInstance().apply(stylistTask);
        FutureUtils.addCallback(apply, PermissionChecker.wrap(PermissionChecker.forActivity(activity),
            new FutureCallback2<BeautifierTaskInfo>() {
                @Override
                public void onSuccess(final BeautifierTaskInfo info) {
                    // Caches are cleared only after the look applied successfully.
                    ListenableFuture<Void> clearCacheFuture = clearEngineCache();
                    FutureUtils.addCallback(clearCacheFuture,
                        PermissionChecker.wrap(PermissionChecker.forActivity(activity), new FutureCallback2<Void>() {
                            @Override
                            public void onSuccess(Void ret) {
                                // History is saved only when the finished task reports both isRecordHistory()
                                // and isCommit(); otherwise the chain completes without saving.
                                if (info.isRecordHistory() && info.isCommit()) {
                                    ListenableFuture<Void> saveFuture = saveGlobalHistory();
                                    FutureUtils.addCallback(saveFuture, PermissionChecker.wrap(PermissionChecker.forActivity(activity), new FutureCallback2<Void>() {
                                        @Override
                                        public void onSuccess(Void ret) {
                                            done.set(null);
                                        }

                                        @Override
                                        public void onFailure(Throwable t) {
                                            Log.error("CameraRedirectPageUnit", "applyLiveEffect::saveGlobalHistory", t);
                                            done.setException(t);
                                        }
                                    }));
                                } else {
                                    done.set(null);
                                }
                            }

                            @Override
                            public void onFailure(Throwable t) {
                                Log.error("CameraRedirectPageUnit", "applyLiveEffect::clearEngineCache", t);
                                done.setException(t);
                            }

                            private ListenableFuture<Void> saveGlobalHistory() {
                                final SettableFuture<Void> saved = SettableFuture.create();
                                long imageId = StatusManager.getInstance().getImageId();
                                // The full-scale buffer may be null; every path that has one
                                // releases it once the save ends, or before returning early.
                                final EngineImageInput input = ViewEngine.getInstance().getBuffer(imageId, 1.0, null);
                                ImageStateInfo stateInfo = buildGlobalStateInfo();
                                if (stateInfo == null) {
                                    if (input != null) {
                                        input.release();
                                    }
                                    saved.setException(new IllegalStateException("global state info is null"));
                                    return saved;
                                }
                                FutureUtils.addCallback(StatusManager.getInstance().saveImageStateAsync(stateInfo, input), new FutureCallback2<ImageStateInfo>() {
                                    @Override
                                    public void onSuccess(ImageStateInfo ret) {
                                        saved.set(null);
                                    }

                                    @Override
                                    public void onFailure(Throwable t) {
                                        // Calls the default failure handling first, then fails the
                                        // history future.
                                        super.onFailure(t);
                                        saved.setException(t);
                                    }

                                    @Override
                                    public void onComplete() {
                                        if (input != null) {
                                            input.release();
                                        }
                                    }
                                });
                                return saved;
                            }

                            private ImageStateInfo buildGlobalStateInfo() {
                                // Rebuilds the current image's state from the GLOBAL session faces
                                // and the current data editor, keeping the size, orientation, face
                                // info, index, name and tag.
                                long imageId = StatusManager.getInstance().getImageId();
                                ImageStateInfo current = StatusManager.getInstance().getImageStateInfo(imageId);
                                if (current == null) {
                                    return null;
                                }
                                List<DetectedFace> faces = FaceDataUnit.getSessionUiFaces(FaceDataUnit.SessionType.GLOBAL);
                                List<DetectedFace> sourceFaces = FaceDataUnit.getSessionEngineFaces(FaceDataUnit.SessionType.GLOBAL);
                                int faceIndex = FaceDataUnit.getCurrentFaceIndex();
                                // UI feature points are applied only for an index present in both
                                // lists; e.g. index 1 with one face skips this step.
                                if (faceIndex >= 0 && faces.size() > faceIndex && sourceFaces.size() > faceIndex) {
                                    FaceDataUnit.applyUiFeaturePoints(faces.get(faceIndex));
                                    FaceDataUnit.applyUiFeaturePoints(sourceFaces.get(faceIndex));
                                }
                                // A new stylist snapshot is filled from the data editor state.
                                EditSnapshot editData = Stylist.getInstance().newEditSnapshot();
                                editData.copyFrom(StatusManager.getInstance().getDataEditorState());
                                return ImageStateInfo.builder().imageId(imageId)
                                        .imageWidth(current.imageWidth)
                                        .imageHeight(current.imageHeight)
                                        .orientation(current.orientation)
                                        .detectedFaces(faces)
                                        .trackedFaces(sourceFaces)
                                        .uiFaceInfo(current.getUiFaceInfo())
                                        .engineFaceInfo(current.getEngineFaceInfo())
                                        .faceIndex(current.faceIndex)
                                        .defaultName(current.getDefaultName())
                                        .editSnapshot(editData)
                                        .stateTag(current.getStateTag())
                                        .type(ImageStateInfo.Type.CAMERA)
                                        .build();
                            }
                        }));
                }

                @Override
                public void onFailure(Throwable t) {
                    Log.error("CameraRedirectPageUnit", "applyLiveEffect::applyLook", t);
                    done.setException(t);
                }

                // Runs the three clears in order on AsyncTask's default executor; the returned
                // ListenableFutureTask completes when they finish.
                private ListenableFuture<Void> clearEngineCache() {
                    ListenableFutureTask<Void> task = ListenableFutureTask.create(new Runnable() {
                        @Override
                        public void run() {
                            Stylist.getInstance().clearTasks();
                            Stylist.getInstance().clearCache();
                            Stylist.getInstance().clearWigCache();
                        }
                    }, null);

                    AsyncTask.execute(task);
                    return task;
                }
            }));
        return done;
    }

    /**
     * Drops any stored state for the current image id so the commit that follows starts from
     * nothing.
     */
    private static void clearImageState() {
        KernelAccess.statusManager.removeImageState(KernelAccess.statusManager.getImageId());
    }

    /**
     * Builds a fresh state from the engine's full-scale buffer; when the engine has no buffer for
     * the image, nothing is written.
     */
    private static void commitCurrentImageState() {
        long imageId = KernelAccess.statusManager.getImageId();
        EngineImageInput input = ViewEngine.getInstance().getBuffer(imageId, 1.0, null);
        if (input != null) {
            // use the faces cached in Globals when they belong to this image
            List<DetectedFace> faces = new ArrayList<DetectedFace>();
            // For example, if globals.imageId differs from imageId, faces stay empty and the index
            // stays -2, so showPageIfNeeded goes on to face selection.
            int index = -2;
            Globals globals = Globals.getInstance();
            if (globals.imageId == imageId) {
                faces.addAll(globals.faces);
                index = globals.faceIndex;
            }

            // The buffer is saved under a new id in the global session path, and the returned
            // string becomes the state's default name.
            String historyData = ImageSessionUtils.saveWithNewUuid(input, StatusManager.getGlobalSessionPath());

            ImageStateInfo info = ImageStateInfo.builder().imageId(imageId)
                .imageWidth(input.getWidth())
                .imageHeight(input.getHeight())
                .orientation(UIImageOrientation.ImageRotate0)
                .detectedFaces(faces)
                .trackedFaces(faces)
                .uiFaceInfo((NativeFaceInfo) null)
                .engineFaceInfo((NativeFaceInfo) null)
                .faceIndex(index)
                .defaultName(historyData)
                .editSnapshot(new EditSnapshot())
                .stateTag("")
                .build();

            // The state is set with the input first; the input is released only afterwards.
            StatusManager.getInstance().setImageState(info, input);
            input.release();
        }
    }

    /**
     * Busy means the status manager reports hasImage() while the view engine has no input for the current
     * image yet.
     */
    private static boolean isBusy() {
        return StatusManager.getInstance().hasImage() && ViewEngine.getInstance().getImage(StatusManager.getInstance().getImageId()) == null;
    }
}

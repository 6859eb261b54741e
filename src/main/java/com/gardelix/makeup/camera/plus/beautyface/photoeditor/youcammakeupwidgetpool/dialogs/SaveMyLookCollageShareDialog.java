/*
 * Shows the finished look as swipeable collage cards inside a dialog fragment and lets the user
 * save, share, print, get a QR code for, or submit the current card. loadState reads the arguments
 * and the current session's edit data to settle the mode, the SKU id and the template key, gathers
 * cached templates into collageItems and starts remote fetches for more. The mode it sets decides
 * layout, animation and buttons, so it must be set before onCreateDialog and onCreateView run.
 * onStart hands collageItems to the CollagePagerAdapter built in onActivityCreated, and later
 * results go to the adapter's front, shifting the pager and dropping the per-position cache of
 * exported photo ids. Save, share, QR and contest actions all go through saveCurrentPhoto, which
 * exports a card's bitmap once and reuses the stored photo id afterwards.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.print.PrintHelper;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.cyberlink.youcammakeup.jniproxy.UIImageOrientation;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.FutureCallback;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.ActivityHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseDialogFragment;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.MediaHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.SessionEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKBeforeAfterEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKPhoto_QrcodeEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKResultPagePopupEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKShareToEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelaccess.KernelAccess;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.AlbumEntry;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.ShareActionProvider;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests.CollageTemplateRequest;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.BrandCampaignPreferences;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.SessionState;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.viewengine.EngineImageInput;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.viewengine.ViewEngine;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.masteraccess.Exporter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.editview.savemylook.collage.CollagePagerAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.event.BcContestUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.event.EventUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuStyle;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ViewAnimationUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.brandcampaign.ShareUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.CameraActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.FeedbackMarker;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.LandscapePhotoQRCodeActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.PhotoQRCodeActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.CollageDownloader;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.collageBasicView.CollageTemplateSource;
import com.pf.common.AppContext;
import com.pf.common.checks.Checks;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.Toaster;
import com.pf.ymk.model.BeautyMode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import w.IndicatorView;
import w.LoadingCircleView;

public class SaveMyLookCollageShareDialog extends BaseDialogFragment
{
    /**
     * Created once when the class loads. loadCollageData registers the collage's image ids with
     * StatusManager under this id, and releaseResources clears them under the same id.
     */
    public static final UUID collageSessionId = UUID.randomUUID();
    private ViewPager collageViewPager;
    /**
     * Built in onActivityCreated and set to null in releaseResources. The click handlers read it
     * to find the current card's key and bitmap.
     */
    private CollagePagerAdapter collageAdapter;
    /**
     * Makes the dialog cancelable again when the adapter reports a change. registerObserver swaps
     * it in and releaseResources unregisters it.
     */
    private DataSetObserver adapterObserver;
    /**
     * Key of the card last reported to analytics. onPageSelected compares against it, so landing
     * on the same template again sends no second page event. The close and share events report it
     * as the card used.
     */
    private String currentItemKey = "";
    /**
     * Templates found locally by loadCollageData or loadFallbackTemplates. refreshAdapter appends
     * them to the adapter's back. While the list is empty, indicatorCount reports one dot.
     */
    private final List<CollageTemplateSource.CollageTemplate> collageItems = new LinkedList();
    /**
     * Maps a pager position to the photo id produced by exporting that page, so a second action on
     * the same page reuses the saved file instead of exporting again. It is cleared when templates
     * are added in front and set to null on release.
     */
    private SparseArray<Long> savedPhotoIds = new SparseArray();
    /**
     * SKU whose templates are wanted. It stays at the default id when the session has no SKU or
     * several different ones, and it becomes -2 when a share target is set.
     */
    private long skuId;
    /**
     * Custom text of the edit whose SKU matches skuId. When it is not empty, loadEventTemplates
     * narrows that SKU's templates to the one with this key.
     */
    private String templateKey;
    /**
     * True until templates first arrive and a card at the current position can be reported. This
     * gives the first card shown exactly one page event.
     */
    private boolean firstPageSelection;
    private Mode mode;
    private String eventId;
    /**
     * Share URL from the quick-launch settings. It is passed to every template request and lookup,
     * and when it is not empty it switches skuId to -2.
     */
    private String shareTarget;
    /**
     * True only when the COLLAGE_DONE_TARGET argument names CameraActivity. It decides whether the
     * done button goes to the camera or to the consultation deep link.
     */
    private boolean returnsToCamera;
    private View leftButton;
    private View middleButton;
    private View rightButton;
    private boolean showSaveButton;
    /**
     * Brand switches read once in the constructor. When any one of the three is off,
     * useCompactActions makes setupActionButtons use the done-button layout, which shows only the
     * enabled actions.
     */
    private final boolean canSave;
    private final boolean canGetPhoto;
    private final boolean canPrint;
    private final boolean allActionsAvailable;
    private final boolean useCompactActions;
    /**
     * hasTemplates is set when classic or skuId templates were found locally, and always in
     * campaign and contest modes. fallbackLoaded is set when skuId's own templates were found, or
     * the classic ones when skuId is the default. The request callback starts from both flags, so
     * it waits only for the sets still missing.
     */
    private boolean hasTemplates;
    private boolean fallbackLoaded;
    private PanelDataCenter.LookType lookType;
    /**
     * Handlers built once in the constructor. setupActionButtons and setupDoneButton can then
     * place the same handler on whichever slot the brand's switches pick.
     */
    private final View.OnClickListener backClickListener;
    private final View.OnClickListener doneClickListener;
    private final View.OnClickListener homeClickListener;
    private final View.OnClickListener shareClickListener;
    private final View.OnClickListener printClickListener;
    private final View.OnClickListener getPhotoClickListener;
    /**
     * Guards onStart so the observer registration and the offline fallback run only on the first
     * start, not each time the dialog returns to the foreground.
     */
    private boolean started;

    /**
     * Sets the defaults that loadState later overrides and builds the click handlers. Each handler
     * that logs an event reads the current card's key from the pager, and uses an empty key while
     * the adapter holds no templates.
     */
    public SaveMyLookCollageShareDialog() {
        this.skuId = SkuStyle.DEFAULT.getId();
        this.templateKey = "";
        this.firstPageSelection = true;
        this.mode = SaveMyLookCollageShareDialog.Mode.NORMAL;
        this.eventId = "";
        this.shareTarget = "";
        this.canSave = ConsultationModeUnit.getCurrentBrand().isShareEnabled();
        this.canGetPhoto = ConsultationModeUnit.getCurrentBrand().isGetPhotoEnabled();
        // Print is offered only when the brand enables it and the platform's print framework is
        // available.
        this.canPrint = ConsultationModeUnit.getCurrentBrand().isPrintEnabled() && PrintHelper.systemSupportsPrint();
        this.allActionsAvailable = this.canSave && this.canGetPhoto && this.canPrint;
        // Example: share and print on, get-photo off gives allActionsAvailable false, so
        // useCompactActions is true.
        this.useCompactActions = !this.allActionsAvailable;
        this.lookType = PanelDataCenter.LookType.NONE;
        this.backClickListener = new View.OnClickListener() {

            public void onClick(View view) {
                String itemKey;
                // getTemplate is asked for only when the adapter has items. With none, the event
                // carries an empty key.
                if(SaveMyLookCollageShareDialog.this.collageAdapter.getCount() > 0) {
                    CollageTemplateSource.CollageTemplate item = SaveMyLookCollageShareDialog.this.collageAdapter.getTemplate(SaveMyLookCollageShareDialog.this.collageViewPager.getCurrentItem());
                    itemKey = item.key;
                } else {
                    itemKey = "";
                }

                (new YMKBeforeAfterEvent(YMKBeforeAfterEvent.Operation.BACK, itemKey)).send();
                SaveMyLookCollageShareDialog.this.dismiss();
            }
        };
        this.doneClickListener = new View.OnClickListener() {

            // Dismisses first, then logs the event with the BACK operation and navigates away
            // using the host activity.
            public void onClick(View view) {
                SaveMyLookCollageShareDialog.this.dismiss();
                String itemKey;
                if(SaveMyLookCollageShareDialog.this.collageAdapter.getCount() > 0) {
                    CollageTemplateSource.CollageTemplate item = SaveMyLookCollageShareDialog.this.collageAdapter.getTemplate(SaveMyLookCollageShareDialog.this.collageViewPager.getCurrentItem());
                    itemKey = item.key;
                } else {
                    itemKey = "";
                }

                (new YMKBeforeAfterEvent(YMKBeforeAfterEvent.Operation.BACK, itemKey)).send();
                // With the done target set to the camera, a camera launch carrying
                // IGNORE_ON_NEW_INTENT happens only when the host is not already CameraActivity.
                // Otherwise the consultation deep link is opened.
                if(SaveMyLookCollageShareDialog.this.returnsToCamera) {
                    if(!(SaveMyLookCollageShareDialog.this.getActivity() instanceof CameraActivity)) {
                        ActivityHelper.launchCamera(SaveMyLookCollageShareDialog.this.getActivity(), (new Intent()).putExtra("IGNORE_ON_NEW_INTENT", true));
                    }
                } else {
                    ConsultationModeUnit.openConsultationDeepLink(SaveMyLookCollageShareDialog.this.getActivity());
                }

            }
        };
        this.homeClickListener = new View.OnClickListener() {

            // Logs HOME with the current card's key and opens the consultation deep link without
            // dismissing this dialog.
            public void onClick(View view) {
                String itemKey;
                if(SaveMyLookCollageShareDialog.this.collageAdapter.getCount() > 0) {
                    CollageTemplateSource.CollageTemplate item = SaveMyLookCollageShareDialog.this.collageAdapter.getTemplate(SaveMyLookCollageShareDialog.this.collageViewPager.getCurrentItem());
                    itemKey = item.key;
                } else {
                    itemKey = "";
                }

                (new YMKBeforeAfterEvent(YMKBeforeAfterEvent.Operation.HOME, itemKey)).send();
                ConsultationModeUnit.openConsultationDeepLink(SaveMyLookCollageShareDialog.this.getActivity());
            }
        };
        this.shareClickListener = new View.OnClickListener() {

            // Re-enables the share button when the share sheet is dismissed. The dialog interface
            // argument is not used.
            private void enableView(View view, DialogInterface dialogInterface) {
                view.setEnabled(true);
            }

            // Runs once the photo is saved. Only when both the fragment and the activity
            // permission checks pass does it hide the busy cursor and share. In consultation mode,
            // a brand with exactly one share type shares straight to that target. Otherwise
            // ShareDialog2 opens with the collage title and the saved URI.
            private void shareWithTarget(final View view, Uri uri) {
                ActivityUtils.PermissionResult permission = PermissionChecker.forFragment(SaveMyLookCollageShareDialog.this);
                if(PermissionChecker.allOf(PermissionChecker.forActivity(SaveMyLookCollageShareDialog.this.getActivity()), permission).pass()) {
                    SaveMyLookCollageShareDialog.this.hideWaitingCursor();
                    if(QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled()) {
                        // The email subject and body are added as query parameters only when the
                        // brand defines a subject.
                        if(!TextUtils.isEmpty(ConsultationModeUnit.getCurrentBrand().getEmailSubject())) {
                            uri = uri.buildUpon().appendQueryParameter("EMAIL_SUBJECT", ConsultationModeUnit.getCurrentBrand().getEmailSubject()).appendQueryParameter("EMAIL_CONTENT", ConsultationModeUnit.getCurrentBrand().getEmailContent()).build();
                        }

                        // A single configured share type skips the chooser. The button is
                        // re-enabled right away because no dismiss callback will follow.
                        if(ConsultationModeUnit.getCurrentBrand().getShareTypes().size() == 1) {
                            ShareActionProvider.ShareActionType shareType = (ShareActionProvider.ShareActionType)ConsultationModeUnit.getCurrentBrand().getShareTypes().get(0);
                            ShareUtils.ShareContent content = (new ShareUtils.ShareContent.ShareContentBuilder()).setSubject(ConsultationModeUnit.getCurrentBrand().getEmailSubject()).setText(ConsultationModeUnit.getCurrentBrand().getEmailContent()).setImageUri(uri).setTarget(ShareUtils.targetFor(shareType)).build();
                            ShareUtils.share(SaveMyLookCollageShareDialog.this.getActivity(), content);
                            view.setEnabled(true);
                            return;
                        }
                    }

                    Bundle arguments = new Bundle();
                    arguments.putString("BUNDLE_KEY_TITLE", ShareDialog2.Titles.COLLAGE_TITLE);
                    arguments.putParcelable("BUNDLE_KEY_URI", uri);
                    ShareDialog2 shareDialog = new ShareDialog2();
                    shareDialog.setArguments(arguments);
                    // The share button stays disabled until ShareDialog2 is dismissed.
                    shareDialog.setDismissListener(dialogInterface -> enableView(view, dialogInterface));
                    FragmentManager fragmentManager = SaveMyLookCollageShareDialog.this.getFragmentManager();
                    // With no fragment manager, or a destroyed one, nothing is shown.
                    if(fragmentManager == null || fragmentManager.isDestroyed()) {
                        return;
                    }

                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    // Any earlier share dialog under the same tag is removed in the same
                    // transaction, so only one is on screen.
                    Fragment previousDialog = fragmentManager.findFragmentByTag("ShareDialog");
                    if(previousDialog != null) {
                        transaction.remove(previousDialog);
                    }

                    // Showing commits the transaction, and a commit after the state is saved
                    // throws IllegalStateException. So in that state the dialog is not shown at
                    // all.
                    if(!fragmentManager.isStateSaved()) {
                        transaction.addToBackStack(null);
                        shareDialog.show(transaction, "ShareDialog");
                    }
                }

            }

            // Disables the button and shows the waiting cursor before the export starts, so
            // repeated taps cannot start a second export.
            public void onClick(final View view) {
                String itemKey;
                if(SaveMyLookCollageShareDialog.this.collageAdapter.getCount() > 0) {
                    CollageTemplateSource.CollageTemplate item = SaveMyLookCollageShareDialog.this.collageAdapter.getTemplate(SaveMyLookCollageShareDialog.this.collageViewPager.getCurrentItem());
                    itemKey = item.key;
                } else {
                    itemKey = "";
                }

                (new YMKBeforeAfterEvent(YMKBeforeAfterEvent.Operation.SHARE, itemKey)).send();
                view.setEnabled(false);
                SaveMyLookCollageShareDialog.this.showWaitingCursor();
                SaveMyLookCollageShareDialog.this.saveCurrentPhoto(new SaveMyLookCollageShareDialog.PhotoSavedListener() {
                    public void onPhotoSaved(Uri savedUri) {
                        shareWithTarget(view, savedUri);
                    }
                });
            }
        };
        this.printClickListener = new View.OnClickListener() {

            public void onClick(View view) {
                SaveMyLookCollageShareDialog.this.printCollage(view);
            }
        };
        this.getPhotoClickListener = new View.OnClickListener() {

            public void onClick(View view) {
                SaveMyLookCollageShareDialog.this.onGetQrClicked(view);
            }
        };
    }

    /**
     * Package-level way to post a toast from any thread. The export failure handler uses it.
     */
    static void showMessage(String message) {
        postToast(message);
    }

    /**
     * Order matters. readArguments sets mode and eventId, loadShareTarget sets shareTarget, and
     * loadCollageData uses all three to choose templates and build requests.
     */
    public final void loadState() {
        this.readArguments();
        this.loadShareTarget();
        this.loadCollageData();
    }

    private void readArguments() {
        // Without arguments the dialog keeps NORMAL mode, an empty event id, no save button, and
        // returnsToCamera false.
        if(this.getArguments() != null) {
            this.mode = modeFromArgs(this.getArguments());
            this.eventId = this.getArguments().getString("eventId", "");
            String cameraTarget = CameraActivity.class.getName();
            String doneTarget = this.getArguments().getString("COLLAGE_DONE_TARGET");
            // A missing COLLAGE_DONE_TARGET leaves returnsToCamera false, because equals returns
            // false for null.
            this.returnsToCamera = cameraTarget.equals(doneTarget);
            this.showSaveButton = this.getArguments().getBoolean("SHOW_SAVE_BUTTON");
        }
    }

    private void loadShareTarget() {
        this.shareTarget = QuickLaunchPreferenceHelper.QuickLaunchSettings2.getShareUrl();
    }

    private void loadCollageData() {
        // Chooses skuId and templateKey from the current session's edit data. Then, when the
        // collage is enabled, it collects local templates and starts the remote fetch.
        SessionState sessionState = StatusManager.getInstance().getCurrentImageState().getSessionState();
        DataEditCenter dataEditCenter = null;
        if(sessionState != null) {
            dataEditCenter = sessionState.getDataEditCenter();
        }

        // With edit data present, skuId becomes the single SKU used across the look, or the
        // default when the SKUs differ or the mode is campaign or contest. templateKey becomes
        // that SKU's custom text.
        if(dataEditCenter != null) {
            this.skuId = commonSkuId(skuIdsForMode(dataEditCenter, this.mode));
            this.templateKey = this.findSkuKey(dataEditCenter);
        }

        // Templates are gathered and requested only when the collage images are set. Otherwise
        // collageItems stays empty and the pager shows only the busy indicator.
        if(EventUnit.hasCollage()) {
            // Two fixed image ids are registered under collageSessionId before any templates are
            // collected.
            List<Long> imageIds = new ArrayList<>();
            imageIds.add(Long.valueOf(-10L));
            imageIds.add(Long.valueOf(-11L));
            StatusManager.getInstance().setImageIds(imageIds, collageSessionId);
            // -2 stands for templates picked by the share target instead of a SKU
            if(!TextUtils.isEmpty(this.shareTarget)) {
                this.skuId = -2L;
            }

            // Local templates are added in this order: skuId or event templates, classic defaults,
            // then magazine templates. Collecting them also sets hasTemplates and fallbackLoaded,
            // which decide below whether a callback is needed.
            Collection<CollageTemplateSource.CollageTemplate> templates = this.collectTemplates(this.mode, this.skuId);
            // Snapshot of the collected list. collageItems reaches the adapter only when onStart
            // calls registerObserver.
            ImmutableList<CollageTemplateSource.CollageTemplate> templateCopy = ImmutableList.copyOf(templates);
            this.collageItems.addAll(templateCopy);
            // Campaign and contest modes never wait for the classic set.
            if(SaveMyLookCollageShareDialog.Mode.isCampaignOrContest(this.mode)) {
                this.hasTemplates = true;
            }

            CollageTemplateRequest.Callback callback;
            // When skuId's own templates were already found locally, the request is sent with no
            // callback.
            if(!this.fallbackLoaded) {
                callback = this.createTemplateCallback();
            } else {
                callback = null;
            }

            // Consultation mode loads templates through the download pipeline instead of
            // CollageTemplateRequest. Otherwise a request is sent only while the network is up, so
            // offline the dialog keeps just the local templates.
            if(QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled()) {
                this.fetchCollageTemplatesAsync();
            } else {
                boolean networkAvailable = YMKNetworkAPI.isNetworkAvailable();
                if(networkAvailable) {
                    CollageTemplateRequest.request(this.skuId, this.eventId, this.shareTarget, callback, ConsultationModeUnit.ConsultationCallback.NO_OP);
                }
            }
        }

    }

    /**
     * Runs the collage download pipeline on the IO scheduler and delivers the list on the main
     * thread, where it goes in front of the adapter's templates. Errors go to an empty consumer,
     * so a failed download leaves the pager as it was. The subscription is handed to
     * addDisposable.
     */
    private void fetchCollageTemplatesAsync() {
        this.addDisposable((new CollageDownloader.CollageDownloadBuilder()).buildCollagePipeline().subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe((io.reactivex.functions.Consumer<List<CollageTemplateSource.CollageTemplate>>) templates -> this.addFrontTemplates(templates), io.reactivex.internal.functions.Functions.emptyConsumer()));
    }

    /**
     * Does nothing once the adapter has been released, so results that arrive after onDestroyView
     * are dropped.
     */
    private void addFrontTemplates(List<CollageTemplateSource.CollageTemplate> templates) throws Exception {
        if(this.collageAdapter != null) {
            this.collageAdapter.addTemplates(CollagePagerAdapter.AddDirection.Front, templates);
        }

    }

    // Collects templates as requests finish and asks for the default SKU's templates while some are still missing.
    private CollageTemplateRequest.Callback createTemplateCallback() {
        // Each callback instance keeps its own list and flags. Further responses for the default
        // SKU are routed back into this same instance.
        return new CollageTemplateRequest.Callback() {

            // Templates gathered across responses. They are pushed to the adapter's front in one
            // batch once both flags are true.
            private final List<CollageTemplateSource.CollageTemplate> templates = new ArrayList<>();
            // Both flags start from the dialog's state when the callback is created, so a set
            // already loaded locally is not waited for again.
            private boolean templatesReady = SaveMyLookCollageShareDialog.this.hasTemplates;
            private boolean fallbackReady = SaveMyLookCollageShareDialog.this.fallbackLoaded;

            // A response for the default SKU supplies the classic set if it is still missing, and
            // when skuId is itself the default that set also counts as skuId's. A response for
            // skuId adds its templates at the head of the list. Example with skuId 42 and nothing
            // local: the 42 response adds its templates and sets fallbackReady, then the default
            // response adds the classics and sets templatesReady.
            private void markLoaded(long loadedSkuId) {
                if(!this.templatesReady && loadedSkuId == SkuStyle.DEFAULT.getId()) {
                    List<CollageTemplateSource.CollageTemplate> classicTemplates = SaveMyLookCollageShareDialog.loadClassicTemplates();
                    if(!CollectionUtils.isEmpty(classicTemplates)) {
                        this.templates.addAll(classicTemplates);
                        this.templatesReady = true;
                        if(loadedSkuId == SaveMyLookCollageShareDialog.this.skuId) {
                            this.fallbackReady = true;
                        }
                    }
                } else if(!this.fallbackReady && loadedSkuId == SaveMyLookCollageShareDialog.this.skuId) {
                    this.templates.addAll(0, SaveMyLookCollageShareDialog.this.loadEventTemplates());
                    this.fallbackReady = true;
                    // A -2 response needs no classic set, so it completes both flags at once.
                    if(loadedSkuId == -2L) {
                        this.templatesReady = true;
                    }
                }

            }

            public void onResult(long loadedSkuId, String requestEventId, CollageTemplateRequest.Result result) {
                this.markLoaded(loadedSkuId);
                boolean keepListening;
                // Once both sets are in, they are added in a single Front call.
                // loadFallbackTemplates then gets the gathered list, and it acts only when that
                // list is empty in campaign, contest or -2 cases.
                if(this.templatesReady && this.fallbackReady) {
                    keepListening = false;
                    if(SaveMyLookCollageShareDialog.this.collageAdapter != null) {
                        SaveMyLookCollageShareDialog.this.collageAdapter.addTemplates(CollagePagerAdapter.AddDirection.Front, this.templates);
                    }

                    SaveMyLookCollageShareDialog.this.loadFallbackTemplates(this.templates, true);
                } else {
                    keepListening = true;
                }

                // Each response for an ordinary SKU also requests the default SKU's templates. The
                // callback goes along only while a set is still missing, so once both are ready
                // the follow-up request is sent without one.
                if(loadedSkuId != SkuStyle.DEFAULT.getId() && loadedSkuId != -2L) {
                    CollageTemplateRequest.request(SkuStyle.DEFAULT.getId(), "", "", keepListening ? this : null, ConsultationModeUnit.ConsultationCallback.NO_OP);
                }

            }
        };
    }

    /**
     * Builds a new list on each call and, as a side effect, updates hasTemplates and
     * fallbackLoaded through sessionTemplates and fetchClassicTemplates.
     */
    private Collection<CollageTemplateSource.CollageTemplate> collectTemplates(Mode mode, long skuId) {
        ArrayList<CollageTemplateSource.CollageTemplate> templates = new ArrayList<>();
        templates.addAll(this.sessionTemplates());
        templates.addAll(this.fetchClassicTemplates(mode));
        templates.addAll(magazineTemplates(mode, skuId));
        return templates;
    }

    /**
     * Switches to the default SKU in NORMAL mode when a campaign, contest or -2 lookup produced
     * nothing. It resets both flags, sets skuId to the default, appends the NORMAL-mode local
     * templates to collageItems, optionally pushes them to the adapter, and requests the default
     * SKU's templates when the local set is incomplete.
     */
    private void loadFallbackTemplates(Collection<CollageTemplateSource.CollageTemplate> loadedTemplates, boolean refresh) {
        if((!SaveMyLookCollageShareDialog.Mode.isCampaignOrContest(this.mode) && this.skuId != -2L || !loadedTemplates.isEmpty())) {
            return;
        }

        this.hasTemplates = false;
        this.fallbackLoaded = false;
        // From here on skuId is the default, so the callback created below treats one default
        // response as completing both sets.
        this.skuId = SkuStyle.DEFAULT.getId();
        Collection<CollageTemplateSource.CollageTemplate> templates = this.collectTemplates(SaveMyLookCollageShareDialog.Mode.NORMAL, this.skuId);
        ImmutableList<CollageTemplateSource.CollageTemplate> templateCopy = ImmutableList.copyOf(templates);
        this.collageItems.addAll(templateCopy);
        if(refresh) {
            this.refreshAdapter();
        }

        if(!this.hasTemplates || !this.fallbackLoaded){
            CollageTemplateRequest.Callback callback = this.createTemplateCallback();
            CollageTemplateRequest.request(this.skuId, "", "", callback, ConsultationModeUnit.ConsultationCallback.NO_OP);
        }

    }

    /**
     * Magazine templates stored under key 2 of the magazine type map. They are used only in NORMAL
     * mode with a skuId other than -2. The result is empty otherwise, or when no magazine type is
     * loaded.
     */
    private static Collection<? extends CollageTemplateSource.CollageTemplate> magazineTemplates(Mode mode, long skuId) {

        List<CollageTemplateSource.CollageTemplate> templates = Collections.emptyList();
        if(mode != Mode.NORMAL || skuId == -2L)
            return templates;

        HashMap<Integer, List<CollageTemplateSource.CollageTemplate>> typeTemplates = CollageTemplateSource.getInstance().templatesByType.get(CollageTemplateSource.ItemType.MAGAZINE);
        if(typeTemplates != null) {
            templates = typeTemplates.get(Integer.valueOf(2));
        }

        return templates;
    }

    /**
     * Returns the bundled classic templates only in NORMAL mode, for a skuId other than -2, and
     * when the default SKU's templates need no download. Finding any sets hasTemplates. If skuId
     * is the default, they also count as skuId's set and fallbackLoaded is set.
     */
    private Collection<? extends CollageTemplateSource.CollageTemplate> fetchClassicTemplates(Mode mode) {
        if(mode != Mode.NORMAL || this.skuId == -2L || CollageTemplateRequest.needsDownload(SkuStyle.DEFAULT.getId(), this.eventId, this.shareTarget)) {
            return Collections.emptyList();
        }

        List<CollageTemplateSource.CollageTemplate> classicTemplates = loadClassicTemplates();
        if(!CollectionUtils.isEmpty(classicTemplates)) {
            this.hasTemplates = true;
            if(this.skuId == SkuStyle.DEFAULT.getId()) {
                this.fallbackLoaded = true;
            }
        }

        return classicTemplates;
    }

    /**
     * Loads the default templates into the shared CollageTemplateSource and takes the classic
     * entries stored under key 2. The result is an empty list when no classic type exists.
     */
    private static List<CollageTemplateSource.CollageTemplate> loadClassicTemplates() {
        List<CollageTemplateSource.CollageTemplate> templates = Collections.emptyList();
        CollageTemplateSource.getInstance().loadDefaultTemplates();
        HashMap<Integer, List<CollageTemplateSource.CollageTemplate>> typeTemplates = CollageTemplateSource.getInstance().defaultTemplatesByType.get(CollageTemplateSource.ItemType.CLASSIC);
        if(typeTemplates != null) {
            templates = typeTemplates.get(Integer.valueOf(2));
        }

        return templates;
    }

    /**
     * Templates tied to skuId or eventId, read only when skuId is not the default and the request
     * would need no download. A non-empty result sets both flags.
     */
    private Collection<? extends CollageTemplateSource.CollageTemplate> sessionTemplates() {
        Collection<CollageTemplateSource.CollageTemplate> templates = Collections.emptyList();
        if(this.skuId != SkuStyle.DEFAULT.getId() && !CollageTemplateRequest.needsDownload(this.skuId, this.eventId, this.shareTarget)) {
            Collection<CollageTemplateSource.CollageTemplate> eventTemplates = this.loadEventTemplates();
            if(!eventTemplates.isEmpty()) {
                this.fallbackLoaded = true;
                this.hasTemplates = true;
            }

            templates = eventTemplates;
        }

        return templates;
    }

    /**
     * Campaign and contest modes ignore the look's SKUs and use only the default id. NORMAL uses
     * every SKU id in the edit data.
     */
    private static List<Long> skuIdsForMode(DataEditCenter dataEditCenter, SaveMyLookCollageShareDialog.Mode mode) {
        switch(mode) {
            case BRAND_CAMPAIGN:
            case BC_CONTEST:
                return Collections.singletonList(Long.valueOf(SkuStyle.DEFAULT.getId()));
            default:
                return dataEditCenter.getSkuIdValues();
        }
    }

    // Returns the one SKU id shared by all non-default entries, or the default id when they differ.
    private static long commonSkuId(Iterable<Long> skuIds) {
        long commonId = SkuStyle.DEFAULT.getId();

        // Example with default id D: [D, 7, 7] gives 7, [7, 9] gives D, and [D, null] gives D.
        // Nulls and default ids are skipped, and the loop stops at the first disagreement.
        for(Long id : skuIds) {
            if(id != null && !id.equals(Long.valueOf(SkuStyle.DEFAULT.getId()))) {
                if(commonId == SkuStyle.DEFAULT.getId()) {
                    commonId = id.longValue();
                } else if(commonId != id.longValue()) {
                    commonId = SkuStyle.DEFAULT.getId();
                    break;
                }
            }
        }

        return commonId;
    }

    /**
     * With an event id, this returns the event's templates from PanelDataCenter. Otherwise it
     * returns the templates stored for skuId and shareTarget, cut to the single one matching
     * templateKey when that key is set.
     */
    private Collection<CollageTemplateSource.CollageTemplate> loadEventTemplates() {
        Collection<CollageTemplateSource.CollageTemplate> templates;
        if(!TextUtils.isEmpty(this.eventId)) {
            templates = PanelDataCenter.getEventCollageTemplates(this.eventId);
        } else {
            List<CollageTemplateSource.CollageTemplate> skuTemplates = CollageTemplateSource.getInstance().getTemplatesForSku(Long.valueOf(this.skuId), this.shareTarget);
            if(skuTemplates.isEmpty()) {
                templates = skuTemplates;
            } else {
                templates = skuTemplates;
                if(!TextUtils.isEmpty(this.templateKey)) {
                    templates = Collections.singletonList(this.findSelectedTemplate(skuTemplates));
                }
            }
        }

        return templates;
    }

    /**
     * Returns the template whose key equals templateKey, or the first one when none matches. The
     * list must not be empty, and loadEventTemplates checks that before calling.
     */
    private CollageTemplateSource.CollageTemplate findSelectedTemplate(List<CollageTemplateSource.CollageTemplate> templates) {
        CollageTemplateSource.CollageTemplate selected = templates.get(0);

        for(CollageTemplateSource.CollageTemplate template : templates) {
            if(template.key.equals(this.templateKey)) {
                selected = template;
                break;
            }
        }

        return selected;
    }

    /**
     * Walks the SKU features in BeautyMode order and takes the custom text of the first editor
     * whose SKU id equals skuId. The result is empty when no editor matches.
     */
    private String findSkuKey(DataEditCenter dataEditCenter) {
        SkuManager skuManager = SkuManager2.getSkuManager();
        String key = "";

        for(BeautyMode beautyMode : BeautyMode.getSkuFeatures()) {
            DataEditCenter.DataEditor editor = dataEditCenter.getEditor(beautyMode);
            if(editor != null && editor.getSkuMetadata() != null) {
                SkuMetadata metadata = editor.getSkuMetadata();
                if(metadata.getSkuIdValue() == this.skuId) {
                    String guid = metadata.getGuid();
                    key = skuManager.getSkuCustomText(guid, editor.getItemGuid());
                    break;
                }
            }
        }

        return key;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Campaign and contest modes give the window their own enter and exit animation style.
        // NORMAL keeps the base dialog's.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if(SaveMyLookCollageShareDialog.Mode.isCampaignOrContest(this.mode)) {
            Checks.checkNotNull(dialog.getWindow()).getAttributes().windowAnimations = R.style.SaveMyLookCollageDialogAnimation;
        }

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Resets the swipe flag so this showing counts only swipes made in it. onPageSelected sets
        // it back to true.
        YMKBeforeAfterEvent.setPageSwiped(false);
        int layout = this.layoutId();
        return inflater.inflate(layout, container);
    }

    /**
     * Contest mode needs the layout with the editable photo title and the pencil that
     * setupContestTitle wires up.
     */
    private int layoutId() {
        return this.mode == SaveMyLookCollageShareDialog.Mode.BC_CONTEST?R.layout.save_my_look_collage_share_dialog_with_edit:R.layout.save_my_look_collage_share_dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host must be a BaseFragmentActivity, because its click debouncer wraps every button
        // handler here.
        final BaseFragmentActivity activity = Checks.checkNotNull((BaseFragmentActivity)this.getActivity());
        YMKShareToEvent.setSource(YMKShareToEvent.Source.BEFORE_AFTER);
        if(this.getView() != null) {
            this.collageViewPager = (ViewPager)this.getView().findViewById(R.id.collageViewPager);
            this.collageViewPager.setPageMargin(ResourceUtils.getDimensionPixelSize(R.dimen.f20dp));
            this.collageViewPager.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            this.leftButton = this.getView().findViewById(R.id.collageLeftButtonText);
            this.middleButton = this.getView().findViewById(R.id.collageMiddleButtonText);
            this.rightButton = this.getView().findViewById(R.id.collageRightButtonText);
            View backButton = this.getView().findViewById(R.id.collageBackBtn);
            TextView doneButton = (TextView)this.getView().findViewById(R.id.collageDoneBtn);
            View homeButton = this.getView().findViewById(R.id.collageHomeButton);
            int backVisibility;
            // 4 and 0 are View.INVISIBLE and View.VISIBLE. INVISIBLE keeps the back button's space
            // in the header.
            if(ConsultationModeUnit.hidesBackButton()) {
                backVisibility = 4;
            } else {
                backVisibility = 0;
            }

            backButton.setVisibility(backVisibility);
            if(this.showSaveButton) {
                this.setupSaveButton(doneButton);
            } else {
                doneButton.setVisibility(View.GONE);
            }

            // Home starts hidden. setupActionButtons shows it only in consultation mode with all
            // three actions enabled.
            homeButton.setVisibility(View.GONE);
            // Each of these checks the mode itself, so at most one of the two title setups does
            // anything. In campaign and contest modes the close setup also hides back and done.
            this.setupCloseButton();
            this.setupBrandCampaignTitle();
            this.setupContestTitle();
            final IndicatorView indicator = (IndicatorView)this.getView().findViewById(R.id.saveMyLookCollageViewPagerIndicator);
            final LoadingCircleView busyIndicator = (LoadingCircleView)this.getView().findViewById(R.id.collageBusyIndicator);
            // The busy circle spins and the dots stay hidden until updateIndicator sees templates.
            busyIndicator.start();
            indicator.setVisibility(View.INVISIBLE);
            // A new adapter is made for each view, since releaseResources in onDestroyView clears
            // the old one.
            if(this.collageAdapter == null) {
                this.initCollageAdapter(indicator, busyIndicator);
            }

            if(this.collageViewPager.getAdapter() == null) {
                this.collageViewPager.setAdapter(this.collageAdapter);
            }

            // The dot count starts at the number of local templates, or one when there are none
            // yet.
            IndicatorView.setup(indicator, this.indicatorCount(), R.drawable.shape_indicator_dot_n, R.drawable.shape_indicator_dot_share_page_p);
            this.collageViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                public void onPageScrollStateChanged(int state) {
                }

                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                // Marks that the user swiped, logs the new card only when its key differs from the
                // last one reported, and moves the dot.
                public void onPageSelected(int position) {
                    YMKBeforeAfterEvent.setPageSwiped(true);
                    String itemKey = SaveMyLookCollageShareDialog.this.collageAdapter.getTemplate(position).key;
                    if(!SaveMyLookCollageShareDialog.this.currentItemKey.equals(itemKey)) {
                        SaveMyLookCollageShareDialog.this.trackPageChange(itemKey);
                        SaveMyLookCollageShareDialog.this.currentItemKey = itemKey;
                    }

                    indicator.setIndex(position);
                }
            });
            backButton.setOnClickListener(activity.getClickDebouncer().wrap(this.backClickListener));
            // NORMAL mode puts Share in the right slot. setupActionButtons may replace it in
            // consultation mode.
            if(this.mode == SaveMyLookCollageShareDialog.Mode.NORMAL) {
                this.setRightButton(R.string.common_Share, this.shareClickListener);
            }

            if(SaveMyLookCollageShareDialog.Mode.isCampaignOrContest(this.mode)) {
                ViewAnimationUtils.animate(this.getView(), R.anim.slide_in_bottom);
            }

            this.setupActionButtons();
        }

    }

    /**
     * Each time templates are added, in either direction, updateIndicator syncs the dots, the busy
     * circle and the page position.
     */
    private void initCollageAdapter(final IndicatorView indicator, final LoadingCircleView busyIndicator) {
        this.collageAdapter = new CollagePagerAdapter(this.getActivity());
        this.collageAdapter.setOnTemplatesAddedListener(direction -> this.updateIndicator(indicator, busyIndicator, direction));
    }

    private void updateIndicator(final IndicatorView indicator, final LoadingCircleView busyIndicator, CollagePagerAdapter.AddDirection direction) {
        // The first card is reported only once a template exists at the current position. Until
        // then the flag stays set and later additions try again.
        if(this.firstPageSelection) {
            CollageTemplateSource.CollageTemplate item = this.collageAdapter.getTemplate(this.collageViewPager.getCurrentItem());
            if(item != null) {
                String itemKey = item.key;
                this.trackPageChange(itemKey);
                this.firstPageSelection = false;
                this.currentItemKey = itemKey;
            }
        }

        if(this.getView() != null) {
            final int itemCount = this.collageAdapter.getCount();
            int indicatorCount = indicator.getCount();
            // For a Front add, the current position moves one page forward without animation, and
            // the dot count goes up by one before it is corrected to the item count below.
            // Example: on page 0 with 3 dots, a Front add gives index 1 and 4 dots, then setCount
            // applies the adapter's real count if it differs.
            if(direction == CollagePagerAdapter.AddDirection.Front) {
                final int nextItem = this.collageViewPager.getCurrentItem() + 1;
                indicatorCount++;
                // Cached exports are keyed by position, which no longer matches after the shift.
                if(this.savedPhotoIds != null) {
                    this.savedPhotoIds.clear();
                }
                indicator.setCount(indicatorCount);
                indicator.setIndex(nextItem);
                this.collageViewPager.setCurrentItem(nextItem, false);
            }

            if(itemCount != indicatorCount) {
                indicator.setCount(itemCount);
            }

            byte visibility;
            // Dots show only with two or more cards, and the busy circle shows only while there
            // are none.
            if(itemCount > 1) {
                visibility = View.VISIBLE;
            } else {
                visibility = View.INVISIBLE;
            }

            indicator.setVisibility(visibility);
            if(itemCount > 0) {
                visibility = View.INVISIBLE;
            } else {
                visibility = View.VISIBLE;
            }

            busyIndicator.setVisibility(visibility);
        }

    }

    /**
     * Overlays the waiting cursor while an export runs. The share and contest paths hide it once
     * the photo URI arrives.
     */
    private void showWaitingCursor() {
        if(this.getView() != null) {
            this.getView().findViewById(R.id.dialogWaitingCursor).setVisibility(View.VISIBLE);
        }

    }

    private void hideWaitingCursor() {
        if(this.getView() != null) {
            this.getView().findViewById(R.id.dialogWaitingCursor).setVisibility(View.GONE);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        if(!this.started) {
            this.started = true;
            this.registerObserver();
            // Offline in campaign or contest modes no response can arrive, so the NORMAL-mode
            // fallback runs at once with an empty result. It refreshes the adapter only when there
            // were no local templates, because registerObserver has just added any that exist.
            if(SaveMyLookCollageShareDialog.Mode.isCampaignOrContest(this.mode)) {
                boolean networkAvailable = YMKNetworkAPI.isNetworkAvailable();
                if(!networkAvailable) {
                    boolean noItems = this.collageItems.isEmpty();
                    this.loadFallbackTemplates(Collections.emptyList(), noItems);
                }
            }
        }

    }

    /**
     * Keeps at least one dot while no templates are known.
     */
    private int indicatorCount() {
        int count;
        if(this.collageItems.isEmpty()) {
            count = 1;
        } else {
            count = this.collageItems.size();
        }

        return count;
    }

    @Override
    public void onResume() {
        Log.debug("SaveMyLookCollageShareDialog", "onResume");
        // Each resume logs a show event and a page event for the card on screen. With no cards the
        // key is empty, and trackPageChange then sends nothing.
        super.onResume();
        String itemKey = "";
        if(this.collageAdapter != null) {
            Log.debug("SaveMyLookCollageShareDialog", "collageViewAdapter.getCount() : " + this.collageAdapter.getCount());
            int currentItem = this.collageViewPager.getCurrentItem();
            if(this.collageAdapter.getCount() > 0) {
                CollageTemplateSource.CollageTemplate item = this.collageAdapter.getTemplate(currentItem);
                itemKey = item.key;
            } else {
                itemKey = "";
            }
        }

        this.trackShow(itemKey);
        this.trackPageChange(itemKey);
        this.currentItemKey = itemKey;
    }

    /**
     * Campaign and contest modes log a result-page popup with the event id. NORMAL logs a
     * before/after SHOW with the card key.
     */
    private void trackShow(String itemKey) {
        if(SaveMyLookCollageShareDialog.Mode.isCampaignOrContest(this.mode)) {
            (new YMKResultPagePopupEvent.Builder(YMKResultPagePopupEvent.Operation.SHOW)).setEventId(this.eventId).send();
        } else {
            (new YMKBeforeAfterEvent(YMKBeforeAfterEvent.Operation.SHOW, itemKey)).send();
        }

    }

    /**
     * Skipped for empty keys and in campaign or contest modes.
     */
    private void trackPageChange(String itemKey) {
        if(!itemKey.isEmpty() && !SaveMyLookCollageShareDialog.Mode.isCampaignOrContest(this.mode)) {
            (new YMKBeforeAfterEvent(itemKey)).send();
        }

    }

    @Override
    public void onDestroyView() {
        Log.debug("SaveMyLookCollageShareDialog", "onDestroyView");
        // Resources are released before the base class tears the view down.
        this.releaseResources();
        super.onDestroyView();
    }

    /**
     * Exports the visible card at most once. If its position already has a stored photo id, that
     * id becomes the last saved id and is either toasted as saved, when there is no listener, or
     * turned into a file URI for the listener. Otherwise the card's bitmap is exported, and an
     * invalid bitmap dismisses the dialog instead.
     */
    public void saveCurrentPhoto(SaveMyLookCollageShareDialog.PhotoSavedListener listener) {
        int currentItem = this.collageViewPager.getCurrentItem();
        if(this.savedPhotoIds != null && this.savedPhotoIds.get(currentItem) != null) {
            Long photoId = this.savedPhotoIds.get(currentItem);
            Globals.getInstance().setLastSavedId(photoId.longValue());
            if(listener == null) {
                String message = AppContext.getContext().getString(R.string.common_saved_successfully);
                postToast(message);
            } else {
                // getExportUri returns null when the album entry is gone. Listeners get that null,
                // and submitContest checks for it.
                Uri uri = getExportUri(photoId.longValue());
                listener.onPhotoSaved(uri);
            }

        } else {
            Bitmap bitmap = this.collageAdapter.getBitmap(currentItem);
            if(Bitmaps.isValid(bitmap)) {
                this.exportBitmap(bitmap, listener);
            } else {
                this.dismiss();
            }

        }
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        // Clears the QR code activity's cache whenever this dialog goes away.
        PhotoQRCodeActivity.clearCache();
    }

    public static Uri getExportUri(long photoId) {
        long fileId = MediaHelper.getLegacyDao().mapId(photoId);
        AlbumEntry album = MediaHelper.getSettingsDao().getAlbumById(fileId);
        Uri uri;
        if(album == null) {
            String message = AppContext.getContext().getString(R.string.Message_Dialog_File_Not_Found);
            postToast(message);
            uri = null;
        } else {
            uri = Uri.parse("file://" + album.getPath());
        }

        return uri;
    }

    /**
     * Posts to the UI thread, so export callbacks on other threads can call it.
     */
    private static void postToast(final String message) {
        Globals.runOnUiThread(new Runnable() {
            public void run() {
                SaveMyLookCollageShareDialog.showToast(message);
            }
        });
    }

    private static void showToast(String message) {
        Toaster.show(message);
    }

    /**
     * Makes the dialog non-cancelable until the adapter reports a data change, then appends
     * collageItems to the adapter. Any observer from an earlier call is unregistered first, so
     * only one stays attached.
     */
    private void registerObserver() {
        this.setCancelable(false);
        if(this.adapterObserver != null) {
            this.collageAdapter.unregisterDataSetObserver(this.adapterObserver);
        }

        DataSetObserver observer = new DataSetObserver() {
            public void onChanged() {
                SaveMyLookCollageShareDialog.this.setCancelable(true);
            }
        };
        this.adapterObserver = observer;
        this.collageAdapter.registerDataSetObserver(this.adapterObserver);
        this.refreshAdapter();
    }

    /**
     * Appends the whole collageItems list on every call.
     */
    private void refreshAdapter() {
        this.collageAdapter.addTemplates(CollagePagerAdapter.AddDirection.Back, this.collageItems);
    }

    /**
     * Wraps the bitmap in an engine input and exports it unrotated with the current image's export
     * parameters. The page index is captured now because the user can swipe while the export runs.
     */
    private void exportBitmap(final Bitmap bitmap, final SaveMyLookCollageShareDialog.PhotoSavedListener listener) {
        final EngineImageInput input = new EngineImageInput();
        input.setBitmap(bitmap);
        final int exportedItem = this.collageViewPager.getCurrentItem();
        Exporter.ExportParams exportOptions = ViewEngine.getInstance().getExportParams(KernelAccess.statusManager.getImageId());

        FutureUtils.addCallback(Exporter.export(UIImageOrientation.ImageRotate0, input, false, exportOptions), new FutureCallback() {
            private void notifyPhotoSaved(SaveMyLookCollageShareDialog.PhotoSavedListener savedListener, Exporter.ExportResult result) {
                if(savedListener != null) {
                    Uri uri = SaveMyLookCollageShareDialog.getExportUri(result.getPhotoId());
                    savedListener.onPhotoSaved(uri);
                }

            }

            private void releaseInput() {
                input.release();
            }

            // The input is released on both outcomes. If releaseResources has already run, the
            // result is logged as an error and neither stored nor delivered. Otherwise the photo
            // id becomes the last saved id, is stored for the exported page, and the listener is
            // called on the UI thread.
            public void onExported(final Exporter.ExportResult result) {
                this.releaseInput();
                if(SaveMyLookCollageShareDialog.this.savedPhotoIds != null && SaveMyLookCollageShareDialog.this.collageViewPager != null) {
                    Globals.getInstance().setLastSavedId(result.getPhotoId());
                    // Stored under the page shown when the export started, which is the page that
                    // was exported.
                    SaveMyLookCollageShareDialog.this.savedPhotoIds.put(exportedItem, Long.valueOf(result.getPhotoId()));
                    Globals.runOnUiThread(new Runnable() {
                        public void run() {
                            notifyPhotoSaved(listener, result);
                        }
                    });
                } else {
                    Log.error("SaveMyLookCollageShareDialog", "", new Throwable("call release() before image exported!!!"));
                }
            }

            // Releases the input and toasts the error message. The listener is not called.
            public void onFailure(Throwable error) {
                this.releaseInput();
                String message = "error code: " + error.getMessage();
                SaveMyLookCollageShareDialog.showMessage(message);
            }

            // FutureCallback's success entry. The export future's value is cast to an
            // ExportResult.
            public void onSuccess(Object result) {
                this.onExported((Exporter.ExportResult)result);
            }
        });
    }

    /**
     * Detaches the adapter from the pager, unregisters the observer, releases the adapter, and
     * drops the photo-id cache. It then clears the image ids registered under collageSessionId.
     * Nulling these fields makes late export results and pipeline results skip their work.
     */
    public void releaseResources() {
        if(this.collageViewPager != null) {
            this.collageViewPager.setAdapter(null);
            this.collageViewPager = null;
        }

        if(this.collageAdapter != null) {
            if(this.adapterObserver != null) {
                this.collageAdapter.unregisterDataSetObserver(this.adapterObserver);
                this.adapterObserver = null;
            }

            this.collageAdapter.release();
            this.collageAdapter = null;
        } else {
            this.adapterObserver = null;
        }

        if(this.savedPhotoIds != null) {
            this.savedPhotoIds.clear();
            this.savedPhotoIds = null;
        }

        StatusManager.getInstance().setImageIds((List)null, collageSessionId);
    }

    /**
     * Look type passed to the contest submission in submitContest.
     */
    public void setLookType(PanelDataCenter.LookType lookType) {
        this.lookType = lookType;
    }

    private void setupCloseButton() {
        // Campaign and contest modes replace back and done with a close button, which stays hidden
        // in consultation mode.
        if(SaveMyLookCollageShareDialog.Mode.isCampaignOrContest(this.mode) && ActivityUtils.isAlive(this.getActivity()) && this.getView() != null) {
            final BaseFragmentActivity activity = (BaseFragmentActivity)this.getActivity();
            this.getView().findViewById(R.id.collageBackBtn).setVisibility(View.INVISIBLE);
            this.getView().findViewById(R.id.collageDoneBtn).setVisibility(View.GONE);
            final View closeButton = this.getView().findViewById(R.id.collageCloseButton);
            short visibility;
            if(QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled()) {
                visibility = View.GONE;
            } else {
                visibility = View.VISIBLE;
            }

            closeButton.setVisibility(visibility);
            closeButton.setOnClickListener(activity.getClickDebouncer().wrap(new View.OnClickListener() {
                public void onClick(View view) {
                    SaveMyLookCollageShareDialog.this.onCloseClicked(view);
                }
            }));
        }

    }

    /**
     * Logs a CANCEL popup event with the event id and the last reported card, then dismisses.
     */
    private void onCloseClicked(View view) {
        (new YMKResultPagePopupEvent.Builder(YMKResultPagePopupEvent.Operation.CANCEL)).setEventId(this.eventId).setCardUsed(this.currentItemKey).send();
        this.dismiss();
    }

    private void setupBrandCampaignTitle() {
        // Title and share label come from the brand campaign preferences. An empty title hides the
        // title view, and an empty label keeps the default Share text.
        if(this.mode == SaveMyLookCollageShareDialog.Mode.BRAND_CAMPAIGN && this.getView() != null) {
            if(!TextUtils.isEmpty(BrandCampaignPreferences.getInstance().getTitle())) {
                ((TextView)this.getView().findViewById(R.id.collageTitle)).setText(BrandCampaignPreferences.getInstance().getTitle());
                this.getView().findViewById(R.id.collageTitle).setVisibility(View.VISIBLE);
            } else {
                this.getView().findViewById(R.id.collageTitle).setVisibility(View.GONE);
            }

            this.setRightButton(R.string.common_Share, new View.OnClickListener() {
                public void onClick(View view) {
                    SaveMyLookCollageShareDialog.this.onShareClicked(view);
                }
            });
            if(!TextUtils.isEmpty(BrandCampaignPreferences.getInstance().getShareButtonText())) {
                ((TextView)this.getView().findViewById(R.id.collageRightButtonText)).setText(BrandCampaignPreferences.getInstance().getShareButtonText());
            }

        }
    }

    /**
     * Uses the event id as the analytics session id before logging the share, then exports the
     * card and shares it.
     */
    private void onShareClicked(View view) {
        String sessionId = String.valueOf(this.eventId);
        SessionEvent.setSessionId(sessionId);
        (new YMKResultPagePopupEvent.Builder(YMKResultPagePopupEvent.Operation.SHARE)).setEventId(this.eventId).setCardUsed(this.currentItemKey).send();
        this.showWaitingCursor();
        this.saveCurrentPhoto(new SaveMyLookCollageShareDialog.PhotoSavedListener() {
            public void onPhotoSaved(Uri uri) {
                SaveMyLookCollageShareDialog.this.shareToPlatform(uri);
            }
        });
    }

    /**
     * The share target comes from the preference's share type and page id. The content carries the
     * preference's text and the saved image.
     */
    private void shareToPlatform(Uri uri) {
        this.hideWaitingCursor();
        EventUnit.ShareTo.PageIdType pageIdType = EventUnit.ShareTo.PageIdType.fromString(BrandCampaignPreferences.getInstance().getPageId());
        EventUnit.ShareTo.Type shareType = EventUnit.ShareTo.Type.fromKey(BrandCampaignPreferences.getInstance().getShareType(), pageIdType);
        String shareText = BrandCampaignPreferences.getInstance().getShareText();
        ShareUtils.ShareContent content = (new ShareUtils.ShareContent.ShareContentBuilder()).setText(shareText).setImageUri(uri).setTarget(shareType.getTarget()).build();
        ShareUtils.share(this.getActivity(), content);
    }

    private void setupContestTitle() {
        // Runs only in contest mode, with a live activity and an event in the activity's intent.
        // It shows the event title, fills in the editable photo title, opens the keyboard from the
        // pencil, and puts the contest share in the right slot.
        if(this.mode == SaveMyLookCollageShareDialog.Mode.BC_CONTEST && ActivityUtils.isAlive(this.getActivity()) && this.getView() != null) {
            final BaseFragmentActivity activity = (BaseFragmentActivity)this.getActivity();
            final EventUnit.Event event = EventUnit.getEventExtra(activity.getIntent());
            if(event == EventUnit.Event.EMPTY) {
                return;
            }

            if(!TextUtils.isEmpty(event.getTitle())) {
                ((TextView)this.getView().findViewById(R.id.collageTitle)).setText(event.getTitle());
                this.getView().findViewById(R.id.collageTitle).setVisibility(View.VISIBLE);
            } else {
                this.getView().findViewById(R.id.collageTitle).setVisibility(View.GONE);
            }

            final EditText titleEdit = (EditText)this.getView().findViewById(R.id.collageTitleEditText);
            // Any focus change, gained or lost, empties the title field. onContestShareClicked
            // puts back the event's default photo title if the field is left empty.
            titleEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View view, boolean hasFocus) {
                    titleEdit.getText().clear();
                }
            });
            titleEdit.setText(event.getPhotoTitle());
            this.getView().findViewById(R.id.collagePencil).setOnClickListener(activity.getClickDebouncer().wrap(new View.OnClickListener() {
                public void onClick(View view) {
                    InputMethodManager inputMethodManager = Checks.checkNotNull((InputMethodManager)Globals.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE));
                    // 1 is InputMethodManager.SHOW_IMPLICIT.
                    inputMethodManager.showSoftInput(titleEdit, 1);
                }
            }));
            this.setRightButton(R.string.common_Share, new View.OnClickListener() {
                public void onClick(View view) {
                    SaveMyLookCollageShareDialog.this.onContestShareClicked(titleEdit, event, activity, view);
                }
            });
            if(!TextUtils.isEmpty(event.getShareButtonText())) {
                ((TextView)this.getView().findViewById(R.id.collageRightButtonText)).setText(event.getShareButtonText());
            }

        }
    }

    /**
     * Logs the share, shows the waiting cursor, restores the default title when the field is
     * blank, then exports and submits.
     */
    private void onContestShareClicked(final EditText titleEdit, EventUnit.Event event, final BaseFragmentActivity activity, View view) {
        (new YMKResultPagePopupEvent.Builder(YMKResultPagePopupEvent.Operation.SHARE)).setEventId(this.eventId).setCardUsed(this.currentItemKey).send();
        this.showWaitingCursor();
        if(TextUtils.isEmpty(titleEdit.getText().toString())) {
            titleEdit.setText(event.getPhotoTitle());
        }

        this.saveCurrentPhoto(new SaveMyLookCollageShareDialog.PhotoSavedListener() {
            public void onPhotoSaved(Uri uri) {
                SaveMyLookCollageShareDialog.this.submitContest(activity, titleEdit, uri);
            }
        });
    }

    /**
     * Stops on a null URI. It copies the activity's intent extras, adds the image URI and the
     * typed title, and sets the result as the activity's intent before calling
     * requestAccountThenShare with the current look's GUID and lookType.
     */
    private void submitContest(BaseFragmentActivity activity, EditText titleEdit, Uri uri) {
        this.hideWaitingCursor();
        if(uri == null) {
            return;
        }

        String imageUri = uri.toString();
        Intent intent = (new Intent()).putExtras(activity.getIntent()).putExtra("ImageURI", imageUri);
        String title = titleEdit.getText().toString();
        Intent contestIntent = intent.putExtra("ContestTitle", title);
        activity.setIntent(contestIntent);
        BcContestUnit.requestAccountThenShare(activity, KernelAccess.currentEditResult().getLookGuid(), this.lookType);
    }

    /**
     * Each special mode is a boolean argument stored under its key. BRAND_CAMPAIGN is checked
     * first, so it wins when both are true. No flag gives NORMAL.
     */
    private static SaveMyLookCollageShareDialog.Mode modeFromArgs(Bundle arguments) {
        SaveMyLookCollageShareDialog.Mode[] specialModes = new SaveMyLookCollageShareDialog.Mode[]{SaveMyLookCollageShareDialog.Mode.BRAND_CAMPAIGN, SaveMyLookCollageShareDialog.Mode.BC_CONTEST};

        for(SaveMyLookCollageShareDialog.Mode candidate : specialModes) {
            String key = candidate.getKey();
            if(arguments.getBoolean(key, false)) {
                return candidate;
            }
        }

        return SaveMyLookCollageShareDialog.Mode.NORMAL;
    }

    /**
     * The three slot setters follow one pattern. If the activity is gone they do nothing;
     * otherwise they set the text, wrap the listener with the activity's debouncer, and show the
     * slot. leftButton is itself the text view, so findViewById returns that same view.
     */
    private void setLeftButton(int textRes, View.OnClickListener listener) {
        if(ActivityUtils.isAlive(this.getActivity())) {
            final BaseFragmentActivity activity = (BaseFragmentActivity)this.getActivity();
            TextView label = (TextView)this.leftButton.findViewById(R.id.collageLeftButtonText);
            label.setText(textRes);
            this.leftButton.setOnClickListener(activity.getClickDebouncer().wrap(listener));
            this.leftButton.setVisibility(View.VISIBLE);
        }
    }

    private void setMiddleButton(int textRes, View.OnClickListener listener) {
        if(ActivityUtils.isAlive(this.getActivity())) {
            final BaseFragmentActivity activity = (BaseFragmentActivity)this.getActivity();
            TextView label = (TextView)this.middleButton.findViewById(R.id.collageMiddleButtonText);
            label.setText(textRes);
            this.middleButton.setOnClickListener(activity.getClickDebouncer().wrap(listener));
            this.middleButton.setVisibility(View.VISIBLE);
        }

    }

    private void setRightButton(int textRes, View.OnClickListener listener) {
        if(ActivityUtils.isAlive(this.getActivity())) {
            final BaseFragmentActivity activity = (BaseFragmentActivity)this.getActivity();
            TextView label = (TextView)this.rightButton.findViewById(R.id.collageRightButtonText);
            label.setText(textRes);
            this.rightButton.setOnClickListener(activity.getClickDebouncer().wrap(listener));
            this.rightButton.setVisibility(View.VISIBLE);
        }

    }

    /**
     * The permission result is captured once when the button is set up and checked on each click.
     */
    private void setupSaveButton(TextView saveButton) {
        if(ActivityUtils.isAlive(this.getActivity())) {
            final BaseFragmentActivity activity = (BaseFragmentActivity)this.getActivity();
            final ActivityUtils.PermissionResult permission = PermissionChecker.forFragment(this);
            View.OnClickListener saveListener = new View.OnClickListener() {
                public void onClick(View view) {
                    SaveMyLookCollageShareDialog.this.onSaveClicked(permission, view);
                }
            };
            saveButton.setOnClickListener(activity.getClickDebouncer().wrap(saveListener));
            saveButton.setText(R.string.action_SAVE);
            saveButton.setVisibility(View.VISIBLE);
        }

    }

    /**
     * When the permission check fails, the click does nothing: no event and no export. When it
     * passes, a SAVE event is logged and the photo is saved.
     */
    private void onSaveClicked(ActivityUtils.PermissionResult permission, View view) {
        if(permission.pass()) {
            String itemKey;
            if(this.collageAdapter.getCount() > 0) {
                CollageTemplateSource.CollageTemplate item = this.collageAdapter.getTemplate(this.collageViewPager.getCurrentItem());
                itemKey = item.key;
            } else {
                itemKey = "";
            }

            (new YMKBeforeAfterEvent(YMKBeforeAfterEvent.Operation.SAVE, itemKey)).send();
            this.saveCurrentPhoto(new SaveMyLookCollageShareDialog.PhotoSavedListener() {
                public void onPhotoSaved(Uri uri) {
                    SaveMyLookCollageShareDialog.onSaved(uri);
                }
            });
        }

    }

    /**
     * The URI is not used. Only the success toast is posted.
     */
    private static void onSaved(Uri uri) {
        String message = AppContext.getContext().getString(R.string.common_saved_successfully);
        postToast(message);
    }

    /**
     * Shows done and fills the slots with the enabled actions, at most two, since this path runs
     * only when not all three are on. Example: save off, get-photo on, print on puts Get photo in
     * the middle and Print on the right.
     */
    private void setupDoneButton() {
        if(ActivityUtils.isAlive(this.getActivity()) && this.getView() != null) {
            final BaseFragmentActivity activity = (BaseFragmentActivity)this.getActivity();
            View doneButton = this.getView().findViewById(R.id.collageDoneBtn);
            doneButton.setOnClickListener(activity.getClickDebouncer().wrap(this.doneClickListener));
            doneButton.setVisibility(View.VISIBLE);
            if(this.canSave) {
                if(this.canGetPhoto) {
                    this.setMiddleButton(R.string.common_Share, this.shareClickListener);
                    this.setRightButton(R.string.get_photo, this.getPhotoClickListener);
                } else if(this.canPrint) {
                    this.setMiddleButton(R.string.common_Share, this.shareClickListener);
                    this.setRightButton(R.string.common_Print, this.printClickListener);
                } else {
                    this.setRightButton(R.string.common_Share, this.shareClickListener);
                }
            } else if(this.canGetPhoto) {
                if(this.canPrint) {
                    this.setMiddleButton(R.string.get_photo, this.getPhotoClickListener);
                    this.setRightButton(R.string.common_Print, this.printClickListener);
                } else {
                    this.setRightButton(R.string.get_photo, this.getPhotoClickListener);
                }
            } else {
                this.setRightButton(R.string.common_Print, this.printClickListener);
            }

        }
    }

    /**
     * Shows home with the consultation deep-link handler.
     */
    private void setupHomeButton() {
        if(ActivityUtils.isAlive(this.getActivity()) && this.getView() != null) {
            final BaseFragmentActivity activity = (BaseFragmentActivity)this.getActivity();
            final View homeButton = this.getView().findViewById(R.id.collageHomeButton);
            homeButton.setOnClickListener(activity.getClickDebouncer().wrap(this.homeClickListener));
            homeButton.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Changes the buttons only in consultation mode. With all three actions enabled it shows home
     * plus Share, Get photo and Print across the three slots; otherwise it uses the done-button
     * layout.
     */
    private void setupActionButtons() {
        if(QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled()) {
            if(this.useCompactActions) {
                this.setupDoneButton();
            } else {
                this.setupHomeButton();
                this.setLeftButton(R.string.common_Share, this.shareClickListener);
                this.setMiddleButton(R.string.get_photo, this.getPhotoClickListener);
                this.setRightButton(R.string.common_Print, this.printClickListener);
            }

        }
    }

    /**
     * Prints the current card's bitmap in color through the platform print framework, with no
     * export. An invalid bitmap posts an error toast instead.
     */
    private void printCollage(View view) {
        String itemKey;
        if(this.collageAdapter.getCount() > 0) {
            CollageTemplateSource.CollageTemplate item = this.collageAdapter.getTemplate(this.collageViewPager.getCurrentItem());
            itemKey = item.key;
        } else {
            itemKey = "";
        }

        (new YMKBeforeAfterEvent(YMKBeforeAfterEvent.Operation.PRINT, itemKey)).send();
        PrintHelper printHelper = new PrintHelper(this.getActivity());
        printHelper.setColorMode(PrintHelper.COLOR_MODE_COLOR);
        Bitmap bitmap = this.collageAdapter.getBitmap(this.collageViewPager.getCurrentItem());
        if(Bitmaps.isValid(bitmap)) {
            printHelper.printBitmap("Makeup Camera Plus  Collage", bitmap);
        } else {
            String message = AppContext.getContext().getString(R.string.more_error);
            postToast(message);
        }

    }

    /**
     * Unlike share, this neither disables the button nor shows the waiting cursor before
     * exporting.
     */
    private void onGetQrClicked(View view) {
        String itemKey = "";
        if(this.collageAdapter.getCount() > 0) {
            CollageTemplateSource.CollageTemplate item = this.collageAdapter.getTemplate(this.collageViewPager.getCurrentItem());
            itemKey = item.key;
        }

        (new YMKBeforeAfterEvent(YMKBeforeAfterEvent.Operation.GET_QR_CODE, itemKey)).send();
        this.saveCurrentPhoto(new SaveMyLookCollageShareDialog.PhotoSavedListener() {
            public void onPhotoSaved(Uri uri) {
                SaveMyLookCollageShareDialog.this.openQrCode(uri);
            }
        });
    }

    private void openQrCode(Uri uri) {
        // Hosts that implement FeedbackMarker get the landscape QR screen. The image URI and the
        // QR source go in the intent.
        if(ActivityUtils.isAlive(this.getActivity())) {
            Class activityClass;
            if(this.getActivity() instanceof FeedbackMarker) {
                activityClass = LandscapePhotoQRCodeActivity.class;
            } else {
                activityClass = PhotoQRCodeActivity.class;
            }

            Intent intent = (new Intent(this.getActivity(), activityClass)).putExtra("KEY_IMAGE_URI", uri);
            YMKPhoto_QrcodeEvent.Source.B_A_CARD.writeToIntent(intent);
            this.getActivity().startActivity(intent);
        }

    }

    /**
     * Receives the file URI of the saved collage, which can be null. It runs on the UI thread when
     * an export has just finished, or on the caller's thread when a stored photo id is reused.
     */
    interface PhotoSavedListener {
        void onPhotoSaved(Uri uri);
    }

    /**
     * Each key is also the argument name that modeFromArgs reads as a boolean flag.
     */
    public static enum Mode {
        NORMAL("Normal"),
        BRAND_CAMPAIGN("Brand_Campaign"),
        BC_CONTEST("BC_Contest");

        private final String key;

        private Mode(String key) {
            this.key = key;
        }

        public String getKey() {
            return this.key;
        }

        /**
         * True for both BRAND_CAMPAIGN and BC_CONTEST; only NORMAL gives false.
         */
        public static boolean isCampaignOrContest(SaveMyLookCollageShareDialog.Mode mode) {
            boolean contest;
            if(mode != BRAND_CAMPAIGN && mode != BC_CONTEST) {
                contest = false;
            } else {
                contest = true;
            }

            return contest;
        }
    }
}

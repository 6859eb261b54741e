/*
 * Base for editor panels that edit one photo through a working DataEditCenter and the shared
 * Stylist. The constructor, and each image state change, build the panel's edit session from the
 * current SessionState and hand it to the status manager. Stylist tasks run through applyStylist,
 * whose default callback commits a result into global history when the activity and fragment
 * permission checks pass, then puts the Stylist back into the panel's beauty mode.
 * onActivityCreated wires the buttons, listeners and Rx subscriptions, onResume loads the template
 * once, and onDestroyView and onDestroy release them. A nested subclass tracks one busy task at a
 * time through the task hub listener.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import com.cyberlink.beautycircle.Intents;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.DisposableHost;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKApplyBaseEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKFeatureRoomOperationEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKSavingPageEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelaccess.KernelAccess;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.BeautifierManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.BeautifierTaskInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.FaceChangeController;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.FineTunePageController;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.ImageStateNotifier;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.Stylist;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.VenusHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadMakeupHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.panzoomviewer.ImageLoader;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.panzoomviewer.ImageViewer;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.panzoomviewer.PanZoomViewer;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.ImageEditState;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.ImageStateChangedEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.ImageStateInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.SessionState;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.viewengine.EngineImageInput;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.viewengine.ViewEngine;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.SkuTemplateUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.TemplateItem;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.BusySession;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.ProductItemInfoHolder;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.face.FaceDataUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.DownloadUseUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.EditViewStatus;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.FeatureFlags2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap.CheckPurchaseTask;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.EditViewActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.accessory.HatPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.hairdye.TutorialHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.toolbar.BaseEditBottomFragment;
import com.pf.common.checks.Checks;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.debug.NotAnError;
import com.pf.common.futures.FutureCallback2;
import com.pf.common.futures.FutureUtils;
import com.pf.common.network.result.NetworkResult;
import com.pf.common.rx.RxCallbacks;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.rx.hangup.RxHangUpCompletable;
import com.pf.common.utility.ActivityUtils.PermissionResult;
import com.pf.common.utility.CameraButtonsHelper;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import w.TintableImageView;

/**
 * Subclasses supply getBeautyMode. The hooks applyTemplate, getPendingImageState,
 * onBeautifierFinished, onTaskCancelled and onFineTuneClosed do nothing or return null here, so a
 * subclass overrides only the stages it needs.
 */
public abstract class EditingSessionPanel
        extends EditViewActivity.BasePanel
        implements DisposableHost, ImageStateNotifier.ImageStateListener, SkuUnit.ItemChangeListener, BeautifierTaskSource {

    /**
     * Built in the constructor from the current session's editor; getTaskInfoFuture sets it to
     * null.
     */
    private DataEditCenter pendingSession;
    /**
     * Set once applyTemplate completes in onResume, so later resumes skip reloading;
     * resetTemplateLoaded clears it to force another load.
     */
    private boolean templateLoaded;
    /**
     * Chosen by getOrCreateTemplate during the first template load and read by
     * applySkuPanelAction, so it is null until onResume has built it.
     */
    private TemplateItem template;
    private TintableImageView compareButton;
    /**
     * Created lazily by applyPanel for the panel's view and destroyed in onDestroy; the pause,
     * release and restart helpers and onDestroy all accept it being null.
     */
    ProductItemInfoHolder overlayPanel;
    /**
     * Working editor for this panel, rebuilt from the SessionState by initEditSession at
     * construction and on every image state change.
     */
    private DataEditCenter editSession;
    /**
     * Holds every subscription registered through addDisposable; onDestroy disposes them together,
     * and CompositeDisposable disposes anything added after that straight away.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();


    /**
     * Attached by applyStylist: a successful result is committed to global history, failures are
     * only logged, and onComplete then puts the Stylist back into this panel's beauty mode.
     */
    protected final FutureCallback<BeautifierTaskInfo> defaultApplyCallback =
            new FutureCallback2<BeautifierTaskInfo>() {
                @Override
                public void onSuccess(final BeautifierTaskInfo result) {
                    EditingSessionPanel.this.commitBeautifierTask(result);
                }

                @Override
                public void onFailure(final Throwable t) {
                    Log.error("EditingSessionPanel", "DEFAULT_APPLY_STYLE_HANDLER", t);
                }

                @Override
                public void onComplete() {
                    EditingSessionPanel.this.resetStylistMode();
                }
            };

    public EditingSessionPanel() {
        // Reads the state of the current image, creating it if none exists, so the constructor
        // depends on the status manager already holding an image id.
        SessionState ss = getSessionState();
        DataEditCenter session = ss.getDataEditCenter();
        pendingSession = new DataEditCenter(session);
        // Registers the new editor with the status manager as a side effect, so creating a panel
        // changes the global data editor.
        initEditSession(ss);
    }

    @Override
    public void addDisposable(final Disposable disposable) {
        disposables.add(disposable);
    }

    @Override
    public void removeDisposable(final Disposable disposable) {
        disposables.remove(disposable);
    }

    @Override
    public void onDestroy() {
        // The overlay exists only if applyPanel ran at least once.
        if (overlayPanel != null) {
            overlayPanel.destroy();
        }
        // Ends the face change, download result and fine tune subscriptions, and any onResume
        // chain still running.
        disposables.dispose();
        super.onDestroy();
    }

    /** The editor's photo view. */
    protected final PanZoomViewer getPanZoomViewer() {
        // Looked up from the activity rather than the panel view; checkNotNull fails once the
        // fragment is detached.
        return (PanZoomViewer) Checks.checkNotNull(getActivity()).findViewById(R.id.panZoomViewer);
    }

    public final <V extends View> V findChildView(final int id) {
        // Searches the panel's own view; the generic return lets callers assign to any View
        // subclass without a cast, so a wrong view type fails with ClassCastException at the call
        // site.
        return Checks.checkNotNull(getView()).findViewById(id);
    }

    public abstract BeautyMode getBeautyMode();

    /**
     * Panels with no sub type keep NONE; the value feeds TemplateItem.create when no template
     * comes from the activity.
     */
    public ItemSubType getItemSubType() {
        return ItemSubType.NONE;
    }

    public final DataEditCenter getEditSession() {
        return editSession;
    }

    /**
     * Each call replaces editSession with a new editor built from the state's DataEditCenter and
     * registers it, so an editor reference taken earlier is no longer the registered one.
     */
    private void initEditSession(SessionState state) {
        editSession = new DataEditCenter(state.getDataEditCenter());
        KernelAccess.statusManager.setDataEditor(this.editSession);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Restore is switched on before any button or listener is set up.
        KernelAccess.statusManager.setRestoreEnabled(true);

        getTopMenu().attach(this);

        setupButtons();

        setupHelpButton();

        setupNewColorPicker();

        setupColorPickerButton();

        // Runs after the buttons exist, so the top bar and quick launch flags match the current
        // look.
        applyQuickLaunchState();

        // event listener
        getImageStateNotifier().addListener(this);

        // Pairs with onSessionEnd in onDestroyView; in the nested legacy subclass this registers
        // the task hub listener.
        onSessionBegin();

        // The Stylist starts undefined; defaultApplyCallback and finishTask later set it to this
        // panel's mode.
        Stylist.setBeautyMode(BeautyMode.UNDEFINED);

        YMKApplyBaseEvent.resetLook();

        // The fetched post ids go to an empty observer, and this subscription is not added to
        // disposables.
        TutorialHelper.fetchPostIds().subscribe(RxCallbacks.<java.util.Map<String, Long>>emptyObserver());

        // All three streams are observed on the main thread because their handlers touch views and
        // panel state; errors go to RxSchedulers.ERROR_CONSUMER.
        addDisposable(getEditActivity().getFaceChangeEvents()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Consumer<FaceChangeController.Source>) this::onFaceChangeSource, RxSchedulers.ERROR_CONSUMER));

        addDisposable(DownloadMakeupHelper
                .getResultStream()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Consumer<NetworkResult>) this::onNetworkResult, RxSchedulers.ERROR_CONSUMER));

        addDisposable(getEditActivity().getFineTuneEvents()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Consumer<FineTunePageController.Source>) this::onFineTuneSource, RxSchedulers.ERROR_CONSUMER));
    }

    private void onFaceChangeSource(FaceChangeController.Source source) throws Exception {
        // Only the switch-face button triggers a refresh; the event is built and delivered to this
        // panel directly with direction FACE_CHANGED.
        if (source == FaceChangeController.Source.SWITCH_FACE_BUTTON) {
            notifyImageStateChanged(ImageStateChangedEvent.ActionDirection.FACE_CHANGED);
        }
    }

    private void onNetworkResult(NetworkResult result) throws Exception {
        // Any download result, success or failure, cancels the pending task; the result itself is
        // not inspected.
        cancelPendingTask();
    }

    protected void onFineTuneClosed() {
    }

    private void onFineTuneSource(FineTunePageController.Source source) throws Exception {
        // Other fine tune sources are ignored.
        if (source == FineTunePageController.Source.CLOSE) {
            onFineTuneClosed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Shown while the resume chain runs and closed by doAfterTerminate on success or error.
        BusySession session = newBusySession();

        // If the beauty mode has a general setting, purchases are checked and then the template is
        // loaded on the main thread; otherwise the chain finishes at once with true. The result
        // goes through RxHangUpCompletable bound to this fragment's permission checker, and on
        // completion onResumeCleanup notifies the SKU listener.
        addDisposable(Single.fromCallable(this::checkGeneralSetting)
                .flatMap(new Function<Boolean, SingleSource<? extends Boolean>>() {
                    @Override
                    public Single<Boolean> apply(final Boolean whetherToCheck) {
                        if (!whetherToCheck) {
                            return Single.just(true);
                        } else {
                            return CheckPurchaseTask.INSTANCE
                                    .checkPurchase()
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .andThen(loadTemplate())
                                    .toSingleDefault(true);
                        }
                    }

                    // A repeat resume cancels any pending task and completes at once. The first
                    // one builds the template, runs the subclass's applyTemplate and, after it
                    // completes on the main thread, marks the template loaded, enables download
                    // use and handles a pending download.
                    Completable loadTemplate() {
                        if (templateLoaded) {
                            cancelPendingTask();
                            return Completable.complete();
                        }

                        // Stored on the panel before applyTemplate runs, so applySkuPanelAction
                        // sees the same template.
                        EditingSessionPanel.this.template = getOrCreateTemplate();

                        return applyTemplate(template)
                                .observeOn(AndroidSchedulers.mainThread())
                                .doOnComplete(() -> {
                                    templateLoaded = true;
                                    DownloadUseUtils.setUseEnabled(true);
                                    DownloadUseUtils.handlePendingDownload(getActivity());
                                    SkuTemplateUtils.setTemplateApplied(true);
                                });
                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .toCompletable()
                .compose(RxHangUpCompletable.create(PermissionChecker.forFragment(this)))
                .doAfterTerminate(session::close)
                .subscribe(this::onResumeCleanup, EditingSessionPanel::logResumeError));
    }

    private Boolean checkGeneralSetting() throws Exception {
        return getBeautyMode().hasGeneralSetting();
    }

    private void onResumeCleanup() throws Exception {
        getSkuEventListener().onPanelResumed();

        // Flushing the pending feature and saving page events is posted to the UI thread queue
        // rather than done inline.
        Globals.postToUiThread(EditingSessionPanel::flushEvents);
    }

    private static void flushEvents() {
        YMKFeatureRoomOperationEvent.flushPending();
        YMKSavingPageEvent.flushPending();
    }

    private static void logResumeError(
            final Throwable e) throws Exception {
        Log.error("EditingSessionPanel", "onResume()", e);
    }

    @Override
    public void onPause() {
        // Mirrors the onPanelResumed call made in onResumeCleanup.
        getSkuEventListener().onPanelPaused();
        super.onPause();
    }

    /**
     * Prepares the stored template when subscribed, then lets the SKU unit apply it; the true from
     * toSingleDefault only orders the two steps, and applySkuPanel ignores it.
     */
    protected final Single<Boolean> applySkuPanelAction(final SkuUnit skuUnit) {
        return Completable.fromAction(() -> SkuTemplateUtils
                .prepareTemplate(getActivity(), template))
                .toSingleDefault(true)
                .flatMap(ignore -> applySkuPanel(skuUnit, ignore));
    }

    private SingleSource<? extends Boolean> applySkuPanel(SkuUnit skuUnit, Boolean ignore) throws Exception {
        return skuUnit.applyTemplate(template);
    }

    /**
     * A template carried by the activity wins; otherwise a new one is built from the current
     * session state, beauty mode and sub type.
     */
    private TemplateItem getOrCreateTemplate() {
        TemplateItem fromActivity = TemplateItem.fromActivity(getActivity());
        return fromActivity == null
                ? TemplateItem.create(getSessionState(), getBeautyMode(), getItemSubType())
                : fromActivity;
    }

    /**
     * The base panel has nothing to apply and completes at once, which still lets onResume mark
     * the template as loaded.
     */
    protected Completable applyTemplate(
            final TemplateItem templateItem) {
        return Completable.complete();
    }

    /**
     * The next onResume with a general setting then builds and applies the template again.
     */
    public final void resetTemplateLoaded() {
        templateLoaded = false;
    }

    @Override
    public ListenableFuture<BeautifierTaskInfo> getTaskInfoFuture() {
        // The Stylist is pointed at the panel's edit session in GLOBAL mode before the busy
        // indicator is shown.
        applySessionToStylist(getEditSession(), FaceDataUnit.SessionType.GLOBAL);
        pendingSession = null;

        final BusySession session = newBusySession();

        // On success the SKU listener hears that the task finished, the Stylist session is torn
        // down and the subclass hook runs; onComplete closes the busy session.
        FutureCallback<BeautifierTaskInfo> callback =
                new FutureCallback2<BeautifierTaskInfo>() {
                    @Override
                    public void onSuccess(final BeautifierTaskInfo result) {
                        getSkuEventListener().onTaskFinished();
                        resetStylistSession();
                        onBeautifierFinished();
                    }

                    @Override
                    public void onComplete() {
                        session.close();
                    }
                };

        ImageStateInfo pendingImageState = getPendingImageState();
        // The base getPendingImageState returns null, so a panel that does not override it always
        // takes the else branch and returns a finished future holding null.
        if (pendingImageState != null) {
            BeautifierTaskInfo taskInfo = BeautifierTaskInfo.builder()
                    .setGlobal()
                    .build();
            // Waits for the kernel task on the pending state with a global task info and delivers
            // the callback on the main thread.
            return FutureUtils.addCallback(KernelAccess.waitForTask(pendingImageState, taskInfo), callback, CallingThread.MAIN);
        } else {
            // Runs the success path synchronously with a null result. The busy session is closed
            // on the next line because this direct onSuccess call does not reach the callback's
            // onComplete.
            callback.onSuccess(null);
            session.close();
            return Futures.immediateFuture(null);
        }
    }

    protected void onBeautifierFinished() {

    }

    protected ImageStateInfo getPendingImageState() {
        return null;
    }

    @Override
    public void onPanelExit() {
        super.onPanelExit();
        // Restores the detail button, top menu and zoom that the panel changed, before the panel
        // is closed.
        getEditActivity().showDetailButton();
        getTopMenu().setVisibility(View.VISIBLE);
        resetPanZoomView();
        closePanel();
    }

    private void resetPanZoomView() {
        // The activity can already be gone when the panel exits; then nothing is reset.
        if (getActivity() == null) {
            return;
        }

        // Same view as getPanZoomViewer, used through both its ImageViewer and PanZoomViewer
        // types.
        final ImageViewer viewer = (ImageViewer) getActivity().findViewById(R.id.panZoomViewer);
        ((PanZoomViewer) viewer).resetView();
        // Reloading the curView buffer with resetZoom set shows the image at its default zoom.
        ImageLoader.LoadOptions options = new ImageLoader.LoadOptions();
        options.resetZoom = true;
        viewer.loadBuffer(ImageLoader.BufferName.curView, options);
    }

    @Override
    public void onDestroyView() {
        // Undoes the listener and session registration made in onActivityCreated.
        getImageStateNotifier().removeListener(this);
        onSessionEnd();
        super.onDestroyView();
    }

    private void setupButtons() {
        // Panel layout: top bar, undo and redo hidden; compare and manual buttons shown.
        EditViewStatus builder = new EditViewStatus.StatusBuilder()
                .setTopBarVisibility(View.GONE)
                .setCompareVisibility(View.VISIBLE)
                .setManualVisibility(View.VISIBLE)
                .setUndoVisibility(View.GONE)
                .setRedoVisibility(View.GONE)
                .build();
        getEditActivity().setButtonVisibility(builder);
        compareButton = findChildView(R.id.editingCompareButton);
        // The activity's compare listener handles both press and release.
        compareButton.setOnTouchListener(getEditActivity().compareTouchListener);
        updateCompareButton();
        // The click guard is a debouncer, so quick repeated taps do not each enter manual mode.
        findChildView(R.id.editingManualButton).setOnClickListener(
                getClickGuard().wrap(
                        view -> onManualClick(view)));

        getEditActivity().updateEditButtons();
    }

    private void onManualClick(View view) {
        // The closer is created first, which ends the session and hides the panel before manual
        // mode starts.
        getEditActivity().enterManualMode(createSessionCloser());
    }

    protected final void refreshCompareButton() {
        updateCompareButton();
    }

    private void updateCompareButton() {
        // Null until setupButtons runs, so calls before onActivityCreated do nothing.
        if (compareButton != null) {
            compareButton.setVisibility(View.VISIBLE);
            // For example, an untouched photo gives isModified false, so the button is shown but
            // stays disabled.
            compareButton.setEnabled(KernelAccess.currentEditResult().isModified());
        }
    }

    public void setCompareColor(int colorResId) {
        if (compareButton != null) {
            // valueOf takes a color value, so the argument must be a resolved color int.
            compareButton.setColorFilter(ColorStateList.valueOf(colorResId));
        }
    }

    public void setCompareColorList(ColorStateList colorList) {
        if (compareButton != null) {
            compareButton.setColorFilter(colorList);
        }
    }

    protected void setupHelpButton() {
        View helpButton = findChildView(R.id.helpToBc);
        // Shown only when a tutorial post exists for this panel's help tag; otherwise its layout
        // visibility is kept.
        if (helpButton != null && TutorialHelper.hasPostId(getHelpTag())) {
            helpButton.setVisibility(View.VISIBLE);
            helpButton.setOnClickListener(getClickGuard().wrap(this::onHelpClicked));
        }
    }

    private void onHelpClicked(final View view) {
        // Sets the static openedFromLobby flag on EditViewActivity, state shared outside this
        // panel.
        EditViewActivity.openedFromLobby = true;
        new YMKSavingPageEvent(YMKSavingPageEvent.Operation.HELP).send();

        // go to help page
        Uri helpUri = TutorialHelper.getPostUri(getHelpTag());
        // The URI comes from the same help tag that setupHelpButton checked.
        Intents.openUri(getActivity(), helpUri, null, null);
    }

    private void setupNewColorPicker() {
        // Making the ViewStub visible inflates its layout, so the close button can be found only
        // after this point.
        if (FeatureFlags2.Feature.isNewColorPickerEnabled()) {
            ViewStub stub = findChildView(R.id.editingNewColorPickerButtonContainerStub);
            stub.setVisibility(View.VISIBLE);
            findChildView(R.id.editingNewColorPickerCloseButton).setOnClickListener(view -> onNewColorPickerClose(view));
            // The help and button-area views are collapsed to 0x0 instead of hidden. Later
            // visibility changes in onItemChanged therefore do not bring them back while the
            // new picker is on.
            for (View view : CameraButtonsHelper.of(getView(), R.id.helpToBc, R.id.editingButtonArea)) {
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                lp.height = 0;
                lp.width = 0;
                view.setLayoutParams(lp);
            }
        }
    }

    private void onNewColorPickerClose(final View view) {
        // Leaving goes through the color picker's confirmation dialog rather than closing the
        // panel directly.
        ColorPickerUnit.showLeaveDialog(EditingSessionPanel.this.getEditActivity());
    }

    private void setupColorPickerButton() {
        // The older picker button is inflated only when the new picker is off, so at most one of
        // the two stubs is inflated.
        if (FeatureFlags2.Feature.isColorPickerEnabled() && !FeatureFlags2.Feature.isNewColorPickerEnabled()) {
            ViewStub stub = findChildView(R.id.editingColorPickerButtonStub);
            stub.setVisibility(View.VISIBLE);
        }
    }

    private void applyQuickLaunchState() {
        DataEditCenter es = KernelAccess.currentEditResult();
        // Quick launch shows only when the preference is not disabled and a look is applied to the
        // current edit result.
        final boolean isQuickLaunch = (!QuickLaunchPreferenceHelper.Settings.isDisabled() && es.isLookApplied());

        getEditActivity().setTopBarShown(shouldShowTopBar());
        getEditActivity().setQuickLaunchShown(isQuickLaunch);
    }

    protected String getHelpTag() {
        // Subclasses can override this to point at another tutorial.
        return TutorialHelper.getButtonId(getBeautyMode());
    }

    private SessionCloser createSessionCloser() {
        // Ends the session and hides the panel at once; the returned closer undoes both.
        onSessionEnd();
        Checks.checkNotNull(getView()).setVisibility(View.GONE);
        return new SessionCloser() {
            @Override
            public void close() {
                Activity activity = getActivity();
                // If the activity or fragment check fails, the panel stays hidden and its session
                // stays ended.
                PermissionResult result = PermissionChecker.allOf(PermissionChecker.forActivity(activity),
                        PermissionChecker.forFragment(EditingSessionPanel.this));
                if (!result.pass()) {
                    return;
                }
                // Rebuilds the edit session from the image state first, so onSessionBegin sees the
                // state left by manual mode.
                notifyImageStateChanged(ImageStateChangedEvent.ActionDirection.APPLY);

                onSessionBegin();
                Checks.checkNotNull(getView()).setVisibility(View.VISIBLE);
                getTopMenu().setVisibility(View.VISIBLE);
            }
        };
    }

    @Deprecated
    void onSessionBegin() {
    }

    @Deprecated
    void onSessionEnd() {
    }

    protected void applyPanel(String type, String panelImagePath) {
        // The first call builds the overlay for this panel's beauty mode; later calls reuse it.
        if (overlayPanel == null) {
            overlayPanel = new ProductItemInfoHolder(getBeautyMode(), Checks.checkNotNull(getView()));
        }
        // Restarting before show lets a paused or stopped overlay play the new item.
        restartPanelIfNeeded();
        overlayPanel.show(type, panelImagePath);
    }

    protected void applySkuAfterState(SkuUnit sku) {
        // The after state shows the brand pattern image, while applySkuBeforeState shows the
        // selected sub item's image.
        applyPanel(
                sku.getSku().getType(),
                sku.getBrandPattern().getData().getPath());
    }

    protected void applySkuBeforeState(SkuUnit sku) {
        applyPanel(
                sku.getSku().getType(),
                sku.getSelectedSubItem().getImagePath());
    }

    protected void applySkuMetadata(
            String type,
            SkuMetadata.Detail detail) {
        // A null detail shows the type with an empty path.
        applyPanel(type, detail == null ? "" : detail.getPath());
    }

    protected void restartPanelIfNeeded() {
        // Restarts when the overlay has not started or is no longer running; a started, running
        // overlay is left alone.
        if (overlayPanel != null
                && (!overlayPanel.isStarted() || !overlayPanel.isRunning())) {
            overlayPanel.restart();
        }
    }

    protected void pausePanel() {
        if (overlayPanel != null) {
            overlayPanel.pause();
        }
    }

    protected void releasePanel() {
        if (overlayPanel != null) {
            overlayPanel.release();
        }
    }

    @Override
    public void onImageStateChanged(ImageStateChangedEvent event) {
        // Order matters: the editor is rebuilt from the new state before the Stylist mode and the
        // compare button are updated.
        initEditSession(event.getSessionState());
        updateStylistBeautyMode(event);
        updateCompareButton();
    }

    public void updateStylistBeautyMode(ImageStateChangedEvent event) {
        // A HatPanel always clears the Stylist mode; other panels clear it only on reset events.
        if (this instanceof HatPanel || event.isReset()) {
            Stylist.setBeautyMode(BeautyMode.UNDEFINED);
        }
    }

    /** The panel's edit session; see getEditSession. */
    protected DataEditCenter getDataEditCenter() {
        return getEditSession();
    }

    protected final DataEditCenter getEditCenter() {
        return getEditSession();
    }

    protected final com.pf.common.utility.ClickDebouncer getClickThrottle() {
        return getClickGuard();
    }

    private w.BarrierView barrierView;

    /** A barrier can be shown while the panel view is on screen. */
    protected boolean isBarrierEnabled() {
        // isShown also requires every ancestor to be visible and the view to be attached to a
        // window.
        return getView() != null && getView().isShown();
    }

    /** Covers the screen with a transparent barrier that reports touches, telling whether they hit {@code target}. */
    protected void showBarrier(View target, w.BarrierView.OnBarrierTouchListener listener) {
        // No barrier is shown without an activity.
        if (getActivity() == null) {
            return;
        }
        // Added once to the activity's content root at full size and reused afterwards;
        // hideBarrier only hides it.
        if (barrierView == null) {
            barrierView = new w.BarrierView(getActivity());
            ((ViewGroup) getActivity().findViewById(android.R.id.content)).addView(barrierView,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        barrierView.setTargetView(target);
        barrierView.setOnBarrierTouchListener(listener);
        barrierView.setVisibility(View.VISIBLE);
    }

    protected void hideBarrier() {
        // The listener is cleared so a hidden barrier keeps no stale callback.
        if (barrierView != null) {
            barrierView.setOnBarrierTouchListener(null);
            barrierView.setVisibility(View.GONE);
        }
    }

    protected boolean isBarrierShowing() {
        // The barrier view stays attached after hideBarrier, so only its visibility tells whether
        // it is showing.
        return barrierView != null && barrierView.getVisibility() == View.VISIBLE;
    }

    protected final void resetStylistMode() {
        // Counterpart to the UNDEFINED mode set in onActivityCreated and on reset events.
        Stylist.setBeautyMode(getBeautyMode());
    }

    @Override
    public void onItemChanged(SkuUnit sku, int state) {
        // Only state 0 hides: state 0 gives INVISIBLE, while any other value, such as 1 or -1,
        // gives VISIBLE.
        final int viewState = (state == 0)
                ? View.INVISIBLE
                : View.VISIBLE;
        // If the new color picker collapsed this area to zero size, this visibility change does
        // not make it reappear.
        CameraButtonsHelper.of(getView(), R.id.editingButtonArea).setVisibility(viewState);

        updateTopBar(viewState);

        View helpButton = findChildView(R.id.helpToBc);
        if (helpButton != null && TutorialHelper.hasPostId(getHelpTag())) {
            // The help button is removed from layout with GONE instead of INVISIBLE; for example
            // state 0 gives GONE and state 1 gives VISIBLE.
            helpButton.setVisibility((viewState == View.INVISIBLE) ? View.GONE : viewState);
        }

        // Overlay playback follows the same state: paused while hidden, restarted when shown.
        if (viewState == View.INVISIBLE) {
            pausePanel();
        } else {
            restartPanelIfNeeded();
        }
    }

    private void updateTopBar(int viewState) {
        EditViewActivity activity = getEditActivity();

        // shows or hides detail button
        if (activity.findViewById(R.id.EditViewDetailBtn) != null) {
            // Hiding passes the state through; showing uses showDetailButton instead of setting
            // VISIBLE directly.
            if (viewState != View.VISIBLE) {
                activity.setDetailButtonVisibility(viewState);
            } else {
                activity.showDetailButton();
            }
        }

        // shows or hides top bar
        final View view = activity.findViewById(R.id.topToolBar);
        if (view != null) {
            view.setVisibility(viewState);
        }
        // Example: VISIBLE with the preference enabled and a beauty mode that has a top bar gives
        // true; INVISIBLE always gives false.
        activity.setTopBarShown(viewState == View.VISIBLE && shouldShowTopBar());
    }

    /**
     * @return {@code true} if the beauty mode has top bar and user does not disable it
     */
    private boolean shouldShowTopBar() {
        return !QuickLaunchPreferenceHelper.Settings.isDisabled() && DataEditCenter.hasTopBar(getBeautyMode());
    }

    protected final void disableEditing() {
        // Turned off in commitBeautifierTask before the history save starts.
        getEditActivity().setEditingEnabled(false);
    }

    private void notifyImageStateChanged(ImageStateChangedEvent.ActionDirection direction) {
        // Reads or creates the image state for the current image and wraps its current and
        // previous session states in an event.
        long imageId = KernelAccess.statusManager.getImageId();
        ImageEditState imageState = KernelAccess.statusManager.getOrCreateImageState(imageId);
        ImageStateChangedEvent imageStateChangedEvent = new ImageStateChangedEvent(
                imageId,
                imageState.getSessionState(),
                imageState.getPreviousSessionState(),
                direction);
        // Delivered to this panel only, not through the image state notifier.
        onImageStateChanged(imageStateChangedEvent);
    }

    private void saveToLookIfNeeded() {
        // A separate, non-editable editor is built from the edit session for saving; the panel's
        // own editSession stays as it was.
        DataEditCenter interactiveDataEditor = new DataEditCenter(getEditSession());
        interactiveDataEditor.setEditable(false);
        // Saved to the look when a look is already applied or the beauty mode asks for it.
        interactiveDataEditor.setSaveToLook(interactiveDataEditor.isLookApplied()
                || getBeautyMode().shouldBeSavedToLook());
        // Replaces the editor registered by initEditSession until the next image state change.
        KernelAccess.statusManager.setDataEditor(interactiveDataEditor);
    }

    protected void resetEditViewDetail() {
        getEditActivity().showDetailButton();
    }

    protected final void saveGlobalHistory(BeautifierTaskInfo result) {
        // Activity and fragment checks are combined; if either fails, nothing is saved.
        PermissionResult beautyResult = PermissionChecker.allOf(PermissionChecker.forActivity(getActivity()),
                PermissionChecker.forFragment(this));
        // Example: a result without the CHANGED flag returns here with nothing saved, even when
        // both permission checks pass.
        boolean needSaving = beautyResult.pass() && result.has(BeautifierTaskInfo.Flag.CHANGED);
        if (!needSaving) {
            return;
        }

        // Runs before saveImageState, so the save sees the non-editable editor.
        saveToLookIfNeeded();

        // On success the detail and compare buttons refresh and the activity is told the task
        // finished, with the original result.
        FutureCallback<ImageStateInfo> futureCallback = new FutureCallback2<ImageStateInfo>() {
            @Override
            public void onSuccess(final ImageStateInfo state) {
                resetEditViewDetail();
                updateCompareButton();
                getEditActivity().onBeautifierTaskDone(result);
            }

            @Override
            public void onFailure(final Throwable t) {
                Log.error("SaveGlobalHistory", "save global history failed", t);
            }
        };
        ImageStateInfo dirtyType = ImageStateInfo.builder()
                .type(ImageStateInfo.Type.GLOBAL).build();
        // Saves a GLOBAL state; PermissionChecker.wrap ties the callback to the permission result
        // taken above, and it runs on the main thread.
        ListenableFuture<ImageStateInfo> future = getEditActivity().saveImageState(false, dirtyType);
        FutureCallback<ImageStateInfo> permissionCheckedCallback = PermissionChecker.wrap(beautyResult, futureCallback);
        FutureUtils.addCallback(future, permissionCheckedCallback, CallingThread.MAIN);
    }


    private void cancelPendingTask() {
        // Subclasses override onTaskCancelled; it is reached on every download result and on each
        // repeat resume.
        onTaskCancelled();
    }

    protected void onTaskCancelled() {

    }

    protected boolean isHairCamMode() {
        Activity activity = getActivity();
        // Returns false when the activity check fails, before the intent is read.
        if (!PermissionChecker.forActivity(activity).pass()) {
            return false;
        }
        boolean isHairCamTab = false;
        Intent intent = null;
        if (activity != null) {
            intent = activity.getIntent();
        }

        if (intent != null) {
            // Either extra set to true selects hair cam mode; missing extras count as false.
            isHairCamTab = intent.getBooleanExtra("HairCamMode", false)
                    || intent.getBooleanExtra("HairCamTab", false);
        }
        return isHairCamTab;
    }

    /**
     * Tracks a task through the task hub: the panel listens during its session and holds at most
     * one busy session with an optional expected task info.
     */
    @Deprecated
    public abstract static class LegacyEditingSessionPanel extends EditingSessionPanel implements BeautifierManager.BeautifierListener {
        /**
         * Busy session of the running task; null when no task is running.
         */
        @Deprecated
        private BusySession pendingEditor;

        /**
         * Task info the panel waits for; null accepts any finished task.
         */
        @Deprecated
        private BeautifierTaskInfo pendingTaskInfo;

        @Deprecated
        public final void startTask(final BusySession session) {
            // Starts a task with no expected task info, so the next done event of any task
            // finishes it.
            beginTask(session, null);
        }

        /** A busy session shown after the delay given; the text resource is the indicator's message. */
        @Deprecated
        public final BusySession beginTask(long delayMillis, int textResId) {
            return newBusySession(delayMillis);
        }

        /** Builds the panel's template again from the current edit. */
        public void getOrCreateTemplate() {
            // Calls the enclosing class's private getOrCreateTemplate through an
            // EditingSessionPanel reference, so this method does not call itself, and stores the
            // result in the template field.
            final EditingSessionPanel panel = this;
            panel.template = panel.getOrCreateTemplate();
        }

        @Deprecated
        public final void beginTask(BusySession session, BeautifierTaskInfo taskInfo) {
            // One task at a time: a second start while one is pending closes the new session at
            // once and reports an IllegalStateException, keeping the first task's session and
            // info.
            if (pendingEditor != null) {
                session.close();
                Log.report("EditingSessionPanel#LegacyV50",
                        "onBeautifierTaskStart : BUG! The previous tasks has not been done yet!",
                        new IllegalStateException());
            } else {
                pendingEditor = session;
                pendingTaskInfo = taskInfo;
                Log.debug("BusyDebug", "", new NotAnError("onBeautifierTaskStart"));
            }
        }

        @Deprecated
        public final void finishTask() {
            // The beauty mode is restored even when no session is pending.
            resetStylistMode();

            if (pendingEditor != null) {
                pendingEditor.close();
                pendingEditor = null;
            }
        }

        @Deprecated
        @Override
        public void onBeautifierTaskDone(final BeautifierTaskInfo result) {
            // Matches by identity: with an expected info, only that same object finishes the task
            // and other done events are ignored. Example: startTask stores null, so the first done
            // event commits and closes.
            if (pendingTaskInfo == null || result == pendingTaskInfo) {
                pendingTaskInfo = null;
                commitBeautifierTask(result);
                finishTask();
            }
        }

        @Override
        void onSessionBegin() {
            // Registered for the session so onBeautifierTaskDone receives task events;
            // onSessionEnd removes it.
            KernelAccess.taskHub.addListener(this);
        }

        @Override
        void onSessionEnd() {
            KernelAccess.taskHub.removeListener(this);
        }
    }

    /**
     * Inner class, so each binding belongs to one enclosing panel instance.
     */
    public abstract class SkuPanelBinding extends SkuPanel.LogHolder {
        @Override
        public void onItemsChanged() {
            // Refreshes the primary SKU view and, when a subclass provides one, the secondary.
            getPrimarySkuPanel().updateSkuView();
            if (getSecondarySkuPanel() != null) {
                getSecondarySkuPanel().updateSkuView();
            }
        }

        /**
         * Do Nothing
         */
        @Override
        public void onPanelReset() {
        }

        public abstract SkuUnit getPrimarySkuPanel();

        protected SkuUnit getSecondarySkuPanel() {
            // Null means the binding has only a primary panel.
            return null;
        }

    }

    /**
     * Passed to enterManualMode; close resumes the panel after manual editing.
     */
    public interface SessionCloser  {
        /**
         * A closer that does nothing, for callers that need no resume step.
         */
        SessionCloser defaultCloser = SessionCloser::doNothing;

        static void doNothing() {
        }

        void close();
    }

    @Override
    public final ListenableFuture<BeautifierTaskInfo> applyStylist(final Stylist.StylistTask stylistTask) {
        // Every stylist task started through this final method commits its result and restores the
        // beauty mode through defaultApplyCallback.
        return applyStylistWithCallback(stylistTask, defaultApplyCallback);
    }

    public final ListenableFuture<BeautifierTaskInfo> applyStylistWithCallback(final Stylist.StylistTask stylistTask,
                                                                               final FutureCallback<BeautifierTaskInfo> callback) {
        // Calls super.applyStylist directly, so the default callback is not attached a second time
        // when a custom callback is passed.
        return FutureUtils.addCallback(
                super.applyStylist(stylistTask),
                callback
        );
    }

    public final void applyStylistAsync(final Stylist.StylistTask stylistTask,
                                        final FutureCallback<BeautifierTaskInfo> callback) {
        // Zero delay: the indicator is requested at once and closed in onComplete whether the task
        // succeeded or failed.
        final BusySession session = newBusySession(0);
        FutureUtils.addCallback(
                applyStylistWithCallback(stylistTask, callback),
                new FutureCallback2<BeautifierTaskInfo>() {
                    @Override
                    public void onSuccess(final BeautifierTaskInfo result) {
                        // Do Nothing
                    }

                    @Override
                    public void onFailure(final Throwable t) {
                        // Do Nothing
                    }

                    @Override
                    public void onComplete() {
                        session.close();
                    }
                }
        );
    }

    protected final io.reactivex.Single<BeautifierTaskInfo> runTask(final Stylist.StylistTask stylistTask) {
        return applyStylistTask(stylistTask);
    }

    /** The stylist task as a Single that succeeds with the task's result. */
    public final io.reactivex.Single<BeautifierTaskInfo> applyStylistTask(final Stylist.StylistTask stylistTask) {
        // Goes through applyStylist, so defaultApplyCallback also commits the result alongside the
        // emitter. A null result becomes an IllegalStateException error, and tryOnError drops an
        // error instead of sending it to the global handler if the subscriber has already
        // disposed.
        return io.reactivex.Single.create(emitter -> FutureUtils.addCallback(applyStylist(stylistTask), new FutureCallback<BeautifierTaskInfo>() {
            @Override
            public void onSuccess(BeautifierTaskInfo result) {
                if (result != null) {
                    emitter.onSuccess(result);
                } else {
                    emitter.tryOnError(new IllegalStateException("stylist task gave no result"));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                emitter.tryOnError(t);
            }
        }));
    }

    /** The panel's close button: the panel closes. */
    protected void onCloseRequested() {
        // Subclasses can override this to confirm or clean up before closing.
        closePanel();
    }

    protected final void commitBeautifierTask(BeautifierTaskInfo result) {
        Activity act = getActivity();
        PermissionResult beautyResult = PermissionChecker.allOf(PermissionChecker.forActivity(act),
                PermissionChecker.forFragment(this));
        // If the activity or fragment check fails, nothing is committed and editing stays enabled.
        boolean shouldApply = beautyResult.pass();
        if (shouldApply) {
            disableEditing();
            saveGlobalHistory(result);
            // Restore is switched back on once the history save has started; the save itself
            // finishes later on the main thread.
            KernelAccess.statusManager.setRestoreEnabled(true);
        }
    }

    public SkuPanel.SkuEventListener getSkuEventListener() {
        // Default listener; subclasses return their own to receive resume, pause and task finished
        // events.
        return SkuPanel.SkuEventListener.DEFAULT;
    }

    @Override
    public String toString() {
        // Shows both this panel's mode and the status manager's makeup mode, which can differ.
        return "EditingSessionPanel [myBeautyMode=" + getBeautyMode() + ", SMBeautyMode="
                + KernelAccess.statusManager.getMakeupMode() + "]";
    }

    protected static void restoreViewEngineBufferFromSession() {
        // Any failure, including a missing current image state, is logged and swallowed.
        try {

            final EngineImageInput engineImage = KernelAccess.statusManager.getCurrentImageState()
                    .getSessionState().getEngineInput();
            // Only a present engine input is put back into ViewEngine, under the current image id.
            if (engineImage != null) {
                final ViewEngine viewEngine = ViewEngine.getInstance();
                viewEngine.putImage(KernelAccess.statusManager.getImageId(), engineImage);
            }
        } catch (Throwable e) {
            Log.error("EditingSessionPanel", "restoreViewEngineBufferFromSession exception", e);
        }
    }

    @Deprecated
    private static void showEditViewToolbar() {
        BaseEditBottomFragment.ViewOptions viewOptions = new BaseEditBottomFragment.ViewOptions();
        viewOptions.bShowEditViewBottomBar = true;
        viewOptions.bRemovePanel = true;
        viewOptions.bShowBasicEditMenu = false;
        viewOptions.bShowBasicBeautifierMenu = true;
        // Forwards the same button visibility that setupButtons applies.
        StatusManager.forwardToEditView(
                new EditViewStatus.StatusBuilder()
                        .setTopBarVisibility(View.GONE)
                        .setCompareVisibility(View.VISIBLE)
                        .setManualVisibility(View.VISIBLE)
                        .setUndoVisibility(View.GONE)
                        .setRedoVisibility(View.GONE)
                        .build()
        );
    }

    @Deprecated
    private static void resetStylistSession() {
        // Called after a successful task in getTaskInfoFuture: buttons refresh, queued tasks and
        // cache are dropped, all Stylist state is reset, restore is re-enabled, the engine is
        // released and the toolbar is shown.
        KernelAccess.statusManager.updateEditViewButtons();

        Stylist.getInstance().clearTasks();
        Stylist.getInstance().clearCache();
        Stylist.resetAll();
        KernelAccess.statusManager.setRestoreEnabled(true);

        VenusHelper.releaseEngine();
        showEditViewToolbar();
    }

    private static void applySessionToStylist(DataEditCenter session, FaceDataUnit.SessionType sessionType) {
        // The session type is set first, force apply and the update and render flags are set after
        // reset, and the data editor is attached last.
        VenusHelper.setSessionType(sessionType);
        Stylist stylist = Stylist.getInstance();
        Stylist.setForceApply(true);
        stylist.reset();
        stylist.setNeedUpdate(true);
        stylist.setNeedRender(true);
        Stylist.setDataEditCenter(session);
    }

    @Deprecated
    public final long getImageId() {
        // The image id comes from the shared status manager, not from panel state.
        return KernelAccess.statusManager.getImageId();
    }

    @Deprecated
    public final SessionState getSessionState() {
        // Creates the image state if the current id has none yet; the constructor relies on this.
        return KernelAccess.statusManager.getOrCreateImageState(getImageId()).getSessionState();
    }

}

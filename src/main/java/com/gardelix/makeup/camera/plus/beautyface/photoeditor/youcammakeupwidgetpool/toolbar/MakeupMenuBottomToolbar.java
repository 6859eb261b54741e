/*
 * Drives the horizontal makeup menu of the photo editor: a FlexibleAdapter-backed RecyclerView
 * holds a Looks entry and expandable groups whose sub items each carry a MenuItemClickListener
 * bound to one BeautyMode and an optional ItemSubType. A sub item tap waits for the feature's SKU
 * data and the top bar's pending beautifier task, then instantiates the matching
 * EditingSessionPanel and opens it. bindStatusListener picks the first panel from a template, a
 * try-it link or color picker arguments, else lip color. The StatusManager singleton holds the
 * current modes and a data-editor-idle flag that serializes panel entries. The constructor must
 * fill the listener maps before it builds the items.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.toolbar;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.cyberlink.beautycircle.Intents;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.ActivityHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Meri_Add_Wali_Class;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.ClickEventLogger;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.CrossType;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKAllFeaturesClicksEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKFeatureRoomOperationEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKSavingPageEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelaccess.KernelAccess;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.BeautifierTaskInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.ImageStateInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.viewengine.ViewEngine;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.masteraccess.Exporter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.SkuTemplateUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.BusySession;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.BusySessionProvider;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.RecyclerViewScrollHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.DownloadHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.DownloadUseUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.EditViewStatus;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap.IAPInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap.IAPWebStoreHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.EditViewActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.LauncherActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.dialogs.FreeTrialPromotionDialog;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.BeautifierTaskSource;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.EditingSessionPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.Toggleable;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.effect.EyeBagRemovalPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.effect.EyeEnlargerPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.effect.EyeSparklePanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.effect.FaceReshaperPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.effect.NoseContourPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.effect.ShineRemovalPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.effect.SkinSmoothPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.effect.TeethWhitenPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.beautify.toggle.BlemishRemovalPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.beautify.toggle.RedEyeRemovalPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.accessory.EarringsPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.accessory.EyeWearPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.accessory.HairBandPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.accessory.HatPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.accessory.NecklacePanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.blush.BlushPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.doubleeyelid.DoubleEyelidPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.eyebrows.EyebrowsPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.eyecolor.EyeColorPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.eyelashes.EyelashesPanel2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.eyeliner.EyelinerPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.eyeshadow.EyeShadowPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.facecontour.FaceContourPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.facecontour.HighlightPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.facepaint.FacePaintPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.foundation.FoundationPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.hairdye.HairDyePanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.lipstick.LipstickPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.wig.WigPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.toolbar.makeupmenu.DividerItem;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.toolbar.makeupmenu.ExpandableMakeupItem;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.toolbar.makeupmenu.MakeupMenuAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.toolbar.makeupmenu.MakeupMenuItem;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.toolbar.makeupmenu.ScaleItemAnimator;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.toolbar.makeupmenu.SubItem;
import com.pf.common.android.PackageUtils;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.debug.NotAnError;
import com.pf.common.futures.FluentFuture2;
import com.pf.common.futures.FutureCallback2;
import com.pf.common.futures.FutureUtils;
import com.pf.common.rx.RxRunnables;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.ConsultationModeHelper;
import com.pf.common.utility.FileUriUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.ThrowableUtils;
import com.pf.common.utility.ActivityUtils.PermissionResult;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.MakeupMode;
import com.pf.ymk.model.YMKFeatures;

import eu.davidea.flexibleadapter.common.SmoothScrollLinearLayoutManager;

import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import w.dialogs.BusyIndicatorDialog;

/**
 * Bottom fragment that owns the menu list and reacts to taps on it. It is handed to
 * MakeupMenuAdapter as the item click listener in notifyListenersLater, so onItemClick sees every
 * tap before the adapter's own handling.
 */
public class MakeupMenuBottomToolbar extends BaseEditBottomFragment implements eu.davidea.flexibleadapter.FlexibleAdapter.OnItemClickListener {
    private static final String TAG = "MakeupMenuBottomToolbar";
    /**
     * A separate log tag for the panel entry paths (bindStatusListener, enterBeautyMode,
     * enterMakeupModeWithSubType), so those traces can be filtered apart from the general TAG
     * output.
     */
    private static final String ENTER_PANEL_TAG = "MakeupMenuBottomToolbar_#141656";

    /**
     * Shared by onFeatureRoomEntered and enterLooks. Whichever of them runs first clears it and
     * skips its click event, so an entry made automatically at startup is not logged as a user
     * click. Every later entry sends its event.
     */
    private boolean isFirstLoad = true;

    /**
     * Created in notifyListenersLater from the window's decor view. onClick calls markSeen on it
     * for the tapped view, and collapseMenu hides all of its indicators.
     */
    private NewIconCtrl iconCtrl;
    private RecyclerView recyclerView;
    /**
     * Adapter position of the group last passed to scrollToItem. enterLooks uses it to collapse
     * that group and to refresh its row.
     */
    private int scrollPosition = 0;
    /**
     * Read by the layout manager's canScrollHorizontally override. clickAfterClose sets it to
     * false before the delayed group click, and onMenuAnimationFinished sets it back to true only
     * after an expand animation.
     */
    private boolean scrollEnabled = true;

    /**
     * Filled only by the two-argument MenuItemClickListener constructor, keyed by subtype. The
     * FACE_CONTOUR contour and highlight entries live here, not in beautyModeListeners.
     */
    private final Map<ItemSubType, MenuItemClickListener> subItemListeners = new EnumMap<>(ItemSubType.class);
    /**
     * Filled by the one-argument MenuItemClickListener constructor. A second listener for the same
     * BeautyMode would replace the first, because EnumMap.put overwrites.
     */
    private final Map<BeautyMode, MenuItemClickListener> beautyModeListeners = new EnumMap<>(BeautyMode.class);

    private MakeupMenuAdapter menuAdapter;
    /**
     * Gate for menu taps during group animations: onItemClick sets it busy when a group is tapped,
     * and it is reset when the animator finishes, when enterSubItem passes its permission check,
     * and when enterLooks starts. onItemClick forwards a MakeupMenuItem tap only while it is idle.
     */
    private final AnimationIdleFilter animationIdleFilter = new AnimationIdleFilter();

    AnimationIdleFilter getAnimationIdleFilter() {
        return animationIdleFilter;
    }
    /**
     * Assigned in onActivityCreated; MenuItemClickListener.onClick calls its counter method after
     * each sub item entry attempt.
     */
    Meri_Add_Wali_Class meraAD;

    /**
     * Set on every expandable group by the constructor loop. A group tap can first show the free
     * trial promotion dialog; the real click is then replayed through clickAfterClose, either at
     * once or after the dialog's later button.
     */
    private ExpandableMakeupItem.ExpandableItemListener itemClickListener = new ExpandableMakeupItem.ExpandableItemListener() {
        @Override
        public void onExpandableItemClick(final int position, final eu.davidea.viewholders.ExpandableViewHolder holder) {
            // The deferred group click is wrapped in a Runnable so that the dialog branch and the
            // direct branch run the same code.
            final Runnable onLaterClickRunnable = () -> clickAfterClose(holder);
            final PermissionResult p = PermissionChecker.forActivity(getActivity());
            // The dialog appears only when the activity passes its permission check, nothing has
            // been bought, and a promotion image URL is stored. If the stored URL is empty, for
            // example, the group opens at once.
            if (p.pass() && !IAPInfo.getInstance().isPurchased()
                && !TextUtils.isEmpty(PreferenceHelper.getFreeTrialPromotionImageUrl())) {
                String imageUrl = PreferenceHelper.getFreeTrialPromotionImageUrl();
                FreeTrialPromotionDialog dialog = new FreeTrialPromotionDialog(Objects.requireNonNull(getActivity()), imageUrl);
                // Sign up sends the user to the web store; the group click is not replayed on that
                // path.
                dialog.setSignUpClickListener(view -> openTryLookPopup(view));
                // Later replays the group click only after the activity's busy session observable
                // completes.
                dialog.setLaterClickListener(view -> closeAndRun(onLaterClickRunnable, view));
                dialog.show();
            } else {
                onLaterClickRunnable.run();
            }
        }

        private void clickAfterClose(eu.davidea.viewholders.ExpandableViewHolder holder) {
            // Scrolling and sticky headers are switched off while the group animates.
            // onMenuAnimationFinished turns both back on after an expand.
            scrollEnabled = false;
            menuAdapter.setDisplayHeadersAtStartUp(false).setStickyHeaders(false);

            // The click is replayed 200 ms later on the RecyclerView's message queue, after the
            // header settings have been changed, and goes through the view holder so the adapter
            // treats it as a normal tap.
            recyclerView.postDelayed(() -> performClick(holder), 200);
        }

        private void performClick(eu.davidea.viewholders.ExpandableViewHolder holder) {
            // This triggers the adapter's item click listener
            holder.onClick(holder.itemView);
        }

        private void openTryLookPopup(View view) {
            // The store URL is built with a source tag that marks this dialog as the origin.
            ActivityHelper.openWebStore(getActivity(), IAPWebStoreHelper.buildStoreUrl("photoedit_try_look_popup"), null);
        }

        private void closeAndRun(Runnable onLaterClickRunnable, View view) {
            // The busy session taken here is closed in doFinally, whether the observable
            // completes, fails or is disposed. The deferred click runs only when it completes.
            BusySession busySession = getBusySession();
            getEditActivity().getBusySessionObservable()
                    .doFinally(busySession::close)
                    .subscribe(RxRunnables.onComplete(onLaterClickRunnable::run));
        }
    };

    /**
     * Opens Looks when the current makeup mode is anything else. A tap while Looks is already
     * shown does nothing.
     */
    private class LooksClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (StatusManager.getInstance().getMakeupMode() != MakeupMode.LOOKS) {
                enterLooks();
            }
        }
    }

    /**
     * One instance per sub item feature, bound to a BeautyMode and, for face contour, an
     * ItemSubType. Each constructor registers the instance in one of the listener maps; subclasses
     * only supply onPanelReady for click logging. A tap runs enterSubItem, which waits for SKU
     * data and the beautifier task before enterFeatureRoom opens the panel.
     */
    abstract class MenuItemClickListener implements View.OnClickListener {
        final BeautyMode beautyMode;
        ItemSubType subItemType = ItemSubType.NONE;

        /**
         * Registers under the BeautyMode only; subItemType stays NONE.
         */
        MenuItemClickListener(BeautyMode beautyMode) {
            this.beautyMode = beautyMode;
            beautyModeListeners.put(beautyMode, this);
        }

        /**
         * Registers under the subtype only. That is why getBeautyModeListener needs its
         * FACE_CONTOUR case to find these listeners.
         */
        MenuItemClickListener(BeautyMode beautyMode, ItemSubType itemSubType) {
            this.beautyMode = beautyMode;
            subItemListeners.put(itemSubType, this);
            this.subItemType = itemSubType;
        }

        /**
         * Maps the bound BeautyMode to the panel class that enterFeatureRoom instantiates. Modes
         * without a case give null, and enterFeatureRoom's requireNonNull then throws, with the
         * failure passed to ThrowableUtils.propagate.
         */
        private Class<? extends EditingSessionPanel> getPanelClass() {
            Class<? extends EditingSessionPanel> panelClass = null;
            switch (beautyMode) {

                case BLUSH:
                    panelClass = BlushPanel.class;
                    break;
                case SKIN_TONER:
                    panelClass = FoundationPanel.class;
                    break;
                case SHINE_REMOVAL:
                    panelClass = ShineRemovalPanel.class;
                    break;
                case SKIN_SMOOTHER:
                    panelClass = SkinSmoothPanel.class;
                    break;
                case BLEMISH_REMOVAL:
                    panelClass = BlemishRemovalPanel.class;
                    break;
                case CONTOUR_NOSE:
                    panelClass = NoseContourPanel.class;
                    break;
                // Any subtype other than HIGHLIGHT, NONE included, opens FaceContourPanel.
                case FACE_CONTOUR:
                    // "face contour" and "highlight"
                    panelClass = (subItemType == ItemSubType.HIGHLIGHT)
                            ? HighlightPanel.class
                            : FaceContourPanel.class;
                    break;
                case FACE_RESHAPER:
                    panelClass = FaceReshaperPanel.class;
                    break;
                case FACE_ART:
                    panelClass = FacePaintPanel.class;
                    break;
                case EYE_LINES:
                    panelClass = EyelinerPanel.class;
                    break;
                case EYE_LASHES:
                    panelClass = EyelashesPanel2.class;
                    break;
                case EYE_SHADOW:
                    panelClass = EyeShadowPanel.class;
                    break;
                case EYE_ENLARGER:
                    panelClass = EyeEnlargerPanel.class;
                    break;
                case EYE_BAG_REMOVAL:
                    panelClass = EyeBagRemovalPanel.class;
                    break;
                case RED_EYE_REMOVAL:
                    panelClass = RedEyeRemovalPanel.class;
                    break;
                case EYE_BROW:
                    panelClass = EyebrowsPanel.class;
                    break;
                case EYE_CONTACT:
                    panelClass = EyeColorPanel.class;
                    break;
                case DOUBLE_EYELID:
                    panelClass = DoubleEyelidPanel.class;
                    break;
                case EYE_SPARKLE:
                    panelClass = EyeSparklePanel.class;
                    break;
                case LIP_STICK:
                    panelClass = LipstickPanel.class;
                    break;
                case TEETH_WHITENER:
                    panelClass = TeethWhitenPanel.class;
                    break;
                case WIG:
                    panelClass = WigPanel.class;
                    break;
                case HAIR_DYE:
                    panelClass = HairDyePanel.class;
                    break;

                case EYE_WEAR:
                    panelClass = EyeWearPanel.class;
                    break;
                case HAIR_BAND:
                    panelClass = HairBandPanel.class;
                    break;
                case NECKLACE:
                    panelClass = NecklacePanel.class;
                    break;
                case EARRINGS:
                    panelClass = EarringsPanel.class;
                    break;
                case HAT:
                    panelClass = HatPanel.class;
                    break;

                default:
                    break;
            }

            return panelClass;
        }

        /**
         * Declared final so that subclasses cannot skip the marking and entry steps; they only
         * override onPanelReady.
         */
        @Override
        public final void onClick(View view) {
            iconCtrl.markSeen(view);
            enterSubItem();
            meraAD.ADD_Chalao_Counter();
        }



        /**
         * Opens this listener's panel unless another entry is in progress. The busy session taken
         * at the start is closed in the else branch or in the future callback. A null edit
         * activity gives BusySession.EMPTY, so close() needs no null check.
         */
        private void enterSubItem() {
            Log.debug(TAG, "subItem onClick then call enter()");

            BusySession busySession = getEditActivity() != null ?
                    getEditActivity().getBusySession() : BusySession.EMPTY;

            final PermissionResult p = PermissionChecker.allOf(PermissionChecker.forActivity(getActivity()),
                    PermissionChecker.forFragment(MakeupMenuBottomToolbar.this));
            // The animation filter is reset once permissions pass, even when a later condition
            // blocks the entry.
            if (p.pass()) {
                getAnimationIdleFilter().reset();
            }
            // All four conditions must hold. For example, tapping lip color while LIP_STICK with
            // subtype NONE is already current fails the last clause, so only the busy session is
            // closed.
            if (p.pass()
                    && isPanelIdle()
                    && StatusManager.getInstance().isDataEditorIdle()
                    && (StatusManager.getInstance().getBeautyMode() != beautyMode
                    || StatusManager.getInstance().getItemSubType() != subItemType)
                    ) {
                // Works as a lock: enterSubItem calls started while it is false fail the
                // isDataEditorIdle check. It is released in enterFeatureRoom's UI-thread runnable.
                StatusManager.getInstance().setDataEditorIdle(false);

                Log.debug(TAG, "Call createInitLocalSkuFuture()");
                // Two steps run in order: the SKU wait, then the top bar's beautifier task future.
                // The SKU result string is ignored. A cancellation at either step reaches the
                // callback's onCancelled, which is delivered on the main thread through the
                // PermissionChecker wrapper built from p.
                FutureUtils.addCallback(FluentFuture2.from(createInitLocalSkuFuture())
                        .transformAsync((AsyncFunction<String, BeautifierTaskInfo>) ignored -> getBeautifierTaskFuture()),
                        PermissionChecker.wrap(p,
                                new FutureCallback2<BeautifierTaskInfo>() {
                                    @Override
                                    public void onCancelled() {
                                        // An image id of -1 starts LauncherActivity before
                                        // enterFeatureRoom is called in the next step.
                                        if (StatusManager.getInstance().getImageId() == -1) {
                                            Log.debug(TAG,"ImageID is -1, let user go to LauncherActivity");
                                            busySession.close();
                                            Intent intent = new Intent(getEditActivity(),LauncherActivity.class);
                                            startActivity(intent);
                                        }
                                        enterFeatureRoom();
                                        busySession.close();
                                    }
                                }
                        ),CallingThread.MAIN);
            } else {
                busySession.close();
            }
        }



        /**
         * Gives three possible results: a cancelled future when the activity fails its permission
         * check, an immediate mode name when the feature type is not one SkuManager2 manages, or a
         * SettableFuture that is completed on the main thread after waitForSkuReady ends.
         */
        private ListenableFuture<String> createInitLocalSkuFuture() {
            EditViewActivity activity = MakeupMenuBottomToolbar.this.getEditActivity();
            if (!PermissionChecker.forActivity(activity).pass()) {
                return Futures.immediateCancelledFuture();
            }

            // Feature types compare by their toString() form against SkuManager2's list of names.
            if (!SkuManager2.getFeatureTypeNames().contains(beautyMode.getFeatureType().toString())) {
                // If the type is not in the list, skip waiting for the SKU
                return Futures.immediateFuture(beautyMode.name());
            }

            Log.debug(TAG, "To subscribe waitForSkuReady, type: " + beautyMode.getFeatureType() + ", language: " + ConsultationModeHelper.getConsultationKey());

            SettableFuture<String> result = SettableFuture.create();
            // doFinally completes the future on completion, on error and on dispose, so the chain
            // never waits forever on this step. The disposable is registered with the activity so
            // the subscription ends with it.
            activity.addDisposable(SkuManager2.getInstance().waitForSkuReady(beautyMode.getFeatureType().toString(), ConsultationModeHelper.getConsultationKey())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .doFinally(() -> onSkuReady(result))
                    .subscribe(io.reactivex.internal.functions.Functions.EMPTY_ACTION, RxSchedulers.ERROR_CONSUMER));

            return result;
        }

        /**
         * Completes the future with the mode name, a value that the caller's transformAsync
         * ignores.
         */
        private void onSkuReady(SettableFuture<String> result) throws Exception {
            Log.debug(TAG, "waitForSkuReady done, mBeautyMode.name(): " + beautyMode.name());
            result.set(beautyMode.name());
        }

        /**
         * Status values are updated first, so the adapter refresh and the new panel read the new
         * mode. The panel is committed, then a posted runnable collapses the menu icons, clears
         * the data-editor lock and runs the logging step. onPanelEntered is called directly from
         * this method.
         */
        private void enterFeatureRoom() {

            Log.debug(TAG, "enterFeatureRoom");

            StatusManager.getInstance().setBeautyMode(beautyMode);
            StatusManager.getInstance().setItemSubType(subItemType);

            // Makes every menu row rebind after the beauty mode and subtype change.
            menuAdapter.notifyDataSetChanged();

            final EditingSessionPanel panel;
            try {
                Class<? extends EditingSessionPanel> panelClass = getPanelClass();
                // newInstance needs an accessible no-argument constructor on the panel class; any
                // failure, or a null class, leaves through the catch below.
                panel = Objects.requireNonNull(panelClass).newInstance();
            } catch (Throwable t) {
                throw ThrowableUtils.propagate(t);
            }

            StatusManager.forwardToEditView(new EditViewStatus.StatusBuilder().setUndoVisibility(View.INVISIBLE).build());
            // The makeup mode changes only when the feature belongs to another group, for example
            // moving from LIP_STICK to EYE_LINES.
            if (StatusManager.getInstance().getMakeupMode() != beautyMode.getMakeupMode()) {
                StatusManager.getInstance().setMakeupMode(beautyMode.getMakeupMode(), true);
            }
            // commitAllowingStateLoss lets the panel transaction go ahead even after the activity
            // has saved its state.
            getEditActivity().openPanel(panel).commitAllowingStateLoss();

            Globals.postToUiThread(new Runnable() {
                @Override
                public void run() {
                    collapseMenu();
                    // The data editor is freed only after the panel commit has been queued. This
                    // is what lets the next enterSubItem pass its isDataEditorIdle() check.
                    StatusManager.getInstance().setDataEditorIdle(true);

                    onFeatureRoomEntered();
                }
            });

            EditViewActivity editActivity = getEditActivity();
            if (editActivity != null) {
                editActivity.onPanelEntered(beautyMode);
            }
        }

        /**
         * Records the feature name for later feature room operation events. FACE_CONTOUR reports
         * highlight or contour pattern according to the subtype instead of its shared feature
         * name. onPanelReady is skipped only while isFirstLoad is still set.
         */
        private void onFeatureRoomEntered() {
            String makeupItemGuid = beautyMode.getEventFeature().getName();
            // special case for showing a different name
            if (beautyMode == BeautyMode.FACE_CONTOUR) {
                YMKFeatures.EventFeature feature = (subItemType == ItemSubType.HIGHLIGHT) ?
                        YMKFeatures.EventFeature.FaceHighlight :
                        YMKFeatures.EventFeature.FaceContourPattern;
                makeupItemGuid = feature.getName();
            }
            YMKFeatureRoomOperationEvent.setFeatureName(makeupItemGuid);

            if (MakeupMenuBottomToolbar.this.isFirstLoad) {
                MakeupMenuBottomToolbar.this.isFirstLoad = false;
            } else {
                onPanelReady();
            }
        }

        /**
         * Called by onFeatureRoomEntered after the first entry; every subclass in the constructor
         * sends a feature click event here.
         */
        abstract void onPanelReady();
    }

    /**
     * Marks the editor as opened from the lobby, then opens a view intent on a custom URI when the
     * target package is installed. The market listing opens when the package is missing or no
     * activity handles the URI. The click event is sent on every path.
     */
    private class NailClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            EditViewActivity.openedFromLobby = true;
            final String permissionKey = "xxxxxxxxxxxxxx";
            if (PackageUtils.isInstalled(Globals.getAppContext(), permissionKey)) {
                Uri intentUri = Uri.parse( "ycn://action_modelhand?CrossType="+ CrossType.YMK_LOBBY_NAIL.getType());
                Intent intent = new Intent(Intent.ACTION_VIEW, intentUri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    DownloadHelper.openMarket(getActivity(), permissionKey, "ymk", "lobby_nail");
                }
            } else {
                DownloadHelper.openMarket(getActivity(), permissionKey, "ymk", "lobby_nail");
            }

            // Click event sent to BE
            new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKAllFeaturesClicksEvent.PromotionFeature.NAILS).send();
        }
    }

    private class CoverGirlClickListener implements View.OnClickListener {
        /**
         * Returns null instead of throwing, so callers can stop quietly once the fragment is gone.
         */
        private TopToolBar getTopToolBar() {
            TopToolBar topBar = null;
            try {
                // TopToolBar.of can throw once the fragment has been destroyed. A null result here
                // stops the click quietly.
                topBar = TopToolBar.of(MakeupMenuBottomToolbar.this);
            } catch (Throwable throwable) {
                Log.debug(TAG, "Fragment destroyed.", throwable);
            }
            return topBar;
        }

        @Override
        public void onClick(View v) {
            TopToolBar topBar = getTopToolBar();
            if (topBar == null) {
                return;
            }

            // The session is closed in the cancelled branch, which is also where the collage is
            // launched after the top bar's pending task ends.
            final BusySession busySession = getBusySession();
            ListenableFuture<BeautifierTaskInfo> beautifierTaskInfoFuture = topBar.finishPendingTask();
            FutureCallback2<BeautifierTaskInfo> callback = new FutureCallback2<BeautifierTaskInfo>() {
                @Override
                public void onSuccess(BeautifierTaskInfo result) {
                }

                @Override
                public void onCancelled() {
                    busySession.close();

                    launchCollage();
                }

                @Override
                public void onFailure(Throwable t) {
                }
            };
            FutureUtils.addCallback(beautifierTaskInfoFuture,
                    PermissionChecker.wrap(PermissionChecker.forActivity(getActivity()),
                            callback));
        }

        /**
         * Marks the editor as opened from the lobby, exports to the collage entry activity and
         * sends the cover girl click event. The event is sent right away, without waiting for the
         * export.
         */
        private void launchCollage() {
            EditViewActivity.openedFromLobby = true;
            ListenableFuture<Exporter.ExportResult> future =
                    sendToCollage("xxxxxxxxxxxxxxxxxx",
                    "xxxxxxxxxxxxxxxxxx.action.CollagePreLoad", null, "lobby_covergirl");
            FutureUtils.addCallback(future, PermissionChecker.wrap(PermissionChecker.forActivity(getActivity()),
                new FutureCallback2<Exporter.ExportResult>() {
                        @Override
                        public void onSuccess(Exporter.ExportResult result) {
                        }

                        // The cancelled path covers two cases: the target package was missing, or
                        // the export session closed. In both, the top bar's buttons are restored.
                        @Override
                        public void onCancelled() {
                            TopToolBar topBar = getTopToolBar();
                            if (topBar != null) {
                                topBar.restoreButtons();
                            }
                        }

                        @Override
                        public void onFailure(Throwable t) {
                        }
                }));
            new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKAllFeaturesClicksEvent.PromotionFeature.COVER_GIRL).send();
        }

        /**
         * Has three outcomes. If the package is missing, the market opens and a cancelled future
         * returns. If it is installed but has no activity matching the action, category and MIME
         * type, its launch intent starts and a cancelled future returns. Otherwise the current
         * image is exported and, on success, sent with ACTION_SEND to the matched activity. The
         * returned future carries the callback.
         */
        private ListenableFuture<Exporter.ExportResult> sendToCollage(final String permissionKey, final String entryActivity, final String mimeType, final String lobbyString) {
            BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();
            if (PackageUtils.isInstalled(Globals.getAppContext(), permissionKey)) {
                final ActivityInfo activityInfo = PackageUtils.findActivity(Globals.getAppContext().getPackageManager(), permissionKey, entryActivity, "android.intent.category.DEFAULT",mimeType);

                if (activityInfo == null) {
                    Intent intent = Globals.getAppContext().getPackageManager().getLaunchIntentForPackage(permissionKey);
                    startActivity(intent);
                    return Futures.immediateCancelledFuture();
                }

                // The activity must be non-null and a BusySessionProvider; otherwise
                // requireNonNull or the cast throws. The session is closed only in the cancelled
                // callback.
                final BusySession busySession = BusySessionProvider.class.cast(Objects.requireNonNull(activity)).acquireSession(0L, 0);

                Exporter.ExportParams params = ViewEngine.getInstance().getExportParams(KernelAccess.statusManager.getImageId());

                ListenableFuture<Exporter.ExportResult> future = Exporter.exportPhoto(StatusManager.getInstance().getImageId(), null, params);
                FutureCallback2<Exporter.ExportResult> callback = new FutureCallback2<Exporter.ExportResult>() {
                    @Override
                    public void onSuccess(Exporter.ExportResult result) {
                        // The explicit component plus FLAG_GRANT_READ_URI_PERMISSION lets the
                        // receiving activity read the stream URI. EXTRA_STREAM holds the URI from
                        // FileUriUtils.toShareableUri, while PHOTO_URI holds the plain file URI as
                        // a string.
                        Intent intent = (new Intent()).setClassName(activityInfo.packageName, activityInfo.name)
                                .addCategory(Intent.CATEGORY_DEFAULT)
                                .setAction(Intent.ACTION_SEND)
                                .setType(mimeType)
                                .putExtra(Intent.EXTRA_STREAM, FileUriUtils.toShareableUri(Uri.fromFile(result.getFile())))
                                .putExtra("PHOTO_URI", Uri.fromFile(result.getFile()).toString())
                                .putExtra("CrossType", CrossType.YMK_LOBBY_COVERGILR.getType())
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException ignore) {
                            DownloadHelper.openMarket(getActivity(), permissionKey, "ymk", lobbyString);
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        // An export failure also opens the market listing.
                        DownloadHelper.openMarket(getActivity(), permissionKey, "ymk", lobbyString);
                    }

                    @Override
                    public void onCancelled() {
                        busySession.close();
                    }
                };
                return FutureUtils.addCallback(future, callback);
            } else {
                DownloadHelper.openMarket(getActivity(), permissionKey, "ymk", lobbyString);
                return Futures.immediateCancelledFuture();
            }
        }
    }

    /**
     * Marks the editor as opened from the lobby, hands a custom URI to Intents.openUri with the
     * lobby source tags, and sends the fun cam click event.
     */
    private class FunCamClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            EditViewActivity.openedFromLobby = true;
            Uri uri = Uri.parse("ycf://action_funcam?CrossType=" + CrossType.YMK_LOBBY_YCF.getType());
            Intents.openUri(getActivity(), uri, "ymk", "lobby_ycf");
            // Click event sent to BE
            new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKAllFeaturesClicksEvent.PromotionFeature.FUN_CAM).send();
        }
    }

    /**
     * Built once in the constructor and passed to MakeupMenuAdapter. Read-only, since it is
     * wrapped with unmodifiableList.
     */
    private final List<eu.davidea.flexibleadapter.items.AbstractFlexibleItem<? extends eu.davidea.viewholders.FlexibleViewHolder>> menuItems;

    /**
     * Order matters: every MenuItemClickListener is created first so that the maps hold them when
     * the SubItems below read them with get(). A SubItem built before its listener would receive
     * null.
     */
    public MakeupMenuBottomToolbar() {
        // Each listener registers itself in the listener maps
        new MenuItemClickListener(BeautyMode.BLUSH) {
            @Override
            void onPanelReady() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(beautyMode.getEventFeature()).send();
            }
        };
        new MenuItemClickListener(BeautyMode.SKIN_TONER) {
            @Override
            void onPanelReady() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(beautyMode.getEventFeature()).send();
            }
        };
        new MenuItemClickListener(BeautyMode.SHINE_REMOVAL) {
            @Override
            void onPanelReady() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(beautyMode.getEventFeature()).send();
            }
        };
        new MenuItemClickListener(BeautyMode.SKIN_SMOOTHER) {
            @Override
            void onPanelReady() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(beautyMode.getEventFeature()).send();
            }
        };
        new MenuItemClickListener(BeautyMode.BLEMISH_REMOVAL) {
            @Override
            void onPanelReady() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(beautyMode.getEventFeature()).send();
            }
        };
        new MenuItemClickListener(BeautyMode.CONTOUR_NOSE) {
            @Override
            void onPanelReady() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(beautyMode.getEventFeature()).send();
            }
        };
        // The two face contour listeners share BeautyMode.FACE_CONTOUR and differ only by subtype,
        // so each logs its own fixed event feature rather than the shared one.
        new MenuItemClickListener(BeautyMode.FACE_CONTOUR, ItemSubType.HIGHLIGHT) {
            @Override
            void onPanelReady() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.FaceHighlight).send();
            }
        };
        new MenuItemClickListener(BeautyMode.FACE_CONTOUR, ItemSubType.CONTOUR) {
            @Override
            void onPanelReady() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.FaceContourPattern).send();
            }
        };
        new MenuItemClickListener(BeautyMode.FACE_RESHAPER) {
            @Override
            void onPanelReady() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(beautyMode.getEventFeature()).send();
            }
        };
        new MenuItemClickListener(BeautyMode.FACE_ART) {
            @Override
            void onPanelReady() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(beautyMode.getEventFeature()).send();
            }
        };
        // Registered in beautyModeListeners, but no SubItem below uses it, so only enterBeautyMode
        // can reach it.
        new MenuItemClickListener(BeautyMode.MUSTACHE) {
            @Override
            void onPanelReady() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(beautyMode.getEventFeature()).send();
            }
        };
        new MenuItemClickListener(BeautyMode.EYE_LINES) {
            @Override
            void onPanelReady() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(beautyMode.getEventFeature()).send();
            }
        };
        new MenuItemClickListener(BeautyMode.EYE_LASHES) {
            @Override
            void onPanelReady() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(beautyMode.getEventFeature()).send();
            }
        };
        new MenuItemClickListener(BeautyMode.EYE_SHADOW) {
            @Override
            void onPanelReady() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(beautyMode.getEventFeature()).send();
            }
        };
        new MenuItemClickListener(BeautyMode.EYE_ENLARGER) {
            @Override
            void onPanelReady() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(beautyMode.getEventFeature()).send();
            }
        };
        new MenuItemClickListener(BeautyMode.EYE_BAG_REMOVAL) {
            @Override
            void onPanelReady() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(beautyMode.getEventFeature()).send();
            }
        };
        new MenuItemClickListener(BeautyMode.RED_EYE_REMOVAL) {
            @Override
            void onPanelReady() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(beautyMode.getEventFeature()).send();
            }
        };
        new MenuItemClickListener(BeautyMode.EYE_BROW) {
            @Override
            void onPanelReady() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(beautyMode.getEventFeature()).send();
            }
        };
        new MenuItemClickListener(BeautyMode.EYE_CONTACT) {
            @Override
            void onPanelReady() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(beautyMode.getEventFeature()).send();
            }
        };
        new MenuItemClickListener(BeautyMode.DOUBLE_EYELID) {
            @Override
            void onPanelReady() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(beautyMode.getEventFeature()).send();
            }
        };
        new MenuItemClickListener(BeautyMode.EYE_SPARKLE) {
            @Override
            void onPanelReady() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(beautyMode.getEventFeature()).send();
            }
        };
        new MenuItemClickListener(BeautyMode.LIP_STICK) {
            @Override
            void onPanelReady() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(beautyMode.getEventFeature()).send();
            }
        };
        new MenuItemClickListener(BeautyMode.TEETH_WHITENER) {
            @Override
            void onPanelReady() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(beautyMode.getEventFeature()).send();
            }
        };
        new MenuItemClickListener(BeautyMode.WIG) {
            @Override
            void onPanelReady() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(beautyMode.getEventFeature()).send();
            }
        };
        new MenuItemClickListener(BeautyMode.HAIR_DYE) {
            @Override
            void onPanelReady() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(beautyMode.getEventFeature()).send();
            }
        };
        new MenuItemClickListener(BeautyMode.EYE_WEAR) {
            @Override
            void onPanelReady() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(beautyMode.getEventFeature()).send();
            }
        };
        new MenuItemClickListener(BeautyMode.HAIR_BAND) {
            @Override
            void onPanelReady() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(beautyMode.getEventFeature()).send();
            }
        };
        new MenuItemClickListener(BeautyMode.NECKLACE) {
            @Override
            void onPanelReady() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(beautyMode.getEventFeature()).send();
            }
        };
        new MenuItemClickListener(BeautyMode.EARRINGS) {
            @Override
            void onPanelReady() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(beautyMode.getEventFeature()).send();
            }
        };
        new MenuItemClickListener(BeautyMode.HAT) {
            @Override
            void onPanelReady() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(beautyMode.getEventFeature()).send();
            }
        };

        // Left as a raw List because it mixes MakeupMenuItem, ExpandableMakeupItem and
        // DividerItem.
        final List menuList = new LinkedList<>();

        // Looks
        {
            // Looks is added first, so it sits at adapter position 0. enterLooks relies on this
            // when it calls notifyItemChanged(0).
            menuList.add(new MakeupMenuItem(R.drawable.image_selector_bottombar_main_looks_btn, R.string.makeup_mode_looks, new LooksClickListener(), MakeupMode.LOOKS));
        }

        // Mouth
        {
            // Each group carries the MakeupMode that selectMenuItem matches on, and the saving
            // page operation sent when it expands.
            final ExpandableMakeupItem item = new ExpandableMakeupItem(R.drawable.image_selector_group_mouse, R.string.makeup_mode_mouth, MakeupMode.MOUTH, YMKSavingPageEvent.Operation.MOUTH);

            // Lip Color
            item.addSubItem(new SubItem(R.drawable.image_selector_mouse_lip_color, R.string.beautifier_lip_stick, beautyModeListeners.get(BeautyMode.LIP_STICK), BeautyMode.LIP_STICK, item));

            // Teeth Whitener
            item.addSubItem(new SubItem(R.drawable.image_selector_mouse_teeth, R.string.beautifier_teeth_whitener, beautyModeListeners.get(BeautyMode.TEETH_WHITENER), BeautyMode.TEETH_WHITENER, item));

            menuList.add(item);
        }

        // Face
        {
            final ExpandableMakeupItem item = new ExpandableMakeupItem(R.drawable.image_selector_group_face, R.string.makeup_mode_face, MakeupMode.FACE, YMKSavingPageEvent.Operation.FACE);

            // Skin Smooth
            item.addSubItem(new SubItem(R.drawable.image_selector_face_smoothener, R.string.beautifier_skin_smoothen, beautyModeListeners.get(BeautyMode.SKIN_SMOOTHER), BeautyMode.SKIN_SMOOTHER, item));

            // Skin Tone
            item.addSubItem(new SubItem(R.drawable.image_selector_face_foundation, R.string.beautifier_skin_whiten, beautyModeListeners.get(BeautyMode.SKIN_TONER), BeautyMode.SKIN_TONER, item));
            // Complexion
            item.addSubItem(new SubItem(R.drawable.image_selector_face_blush, R.string.beautifier_complexion, beautyModeListeners.get(BeautyMode.BLUSH), BeautyMode.BLUSH, item));

            // Face Contour
            item.addSubItem(new SubItem(R.drawable.image_selector_face_contour, R.string.beautifier_face_contour, subItemListeners.get(ItemSubType.CONTOUR), BeautyMode.FACE_CONTOUR, item, ItemSubType.CONTOUR));
            // Highlight
            item.addSubItem(new SubItem(R.drawable.image_selector_face_highlight, R.string.beautifier_face_highlight, subItemListeners.get(ItemSubType.HIGHLIGHT), BeautyMode.FACE_CONTOUR, item, ItemSubType.HIGHLIGHT));
            // Face Art
            item.addSubItem(new SubItem(R.drawable.image_selector_face_paint, R.string.beautifier_face_art, beautyModeListeners.get(BeautyMode.FACE_ART), BeautyMode.FACE_ART, item));
            // Face Reshape
            item.addSubItem(new SubItem(R.drawable.image_selector_face_shapere, R.string.beautifier_face_reshape, beautyModeListeners.get(BeautyMode.FACE_RESHAPER), BeautyMode.FACE_RESHAPER, item));
            // Contour Nose
            item.addSubItem(new SubItem(R.drawable.image_selector_face_nose, R.string.beautifier_contour_nose, beautyModeListeners.get(BeautyMode.CONTOUR_NOSE), BeautyMode.CONTOUR_NOSE, item));
            // Blemish Removal
            item.addSubItem(new SubItem(R.drawable.image_selector_face_blemish, R.string.beautifier_pimple, beautyModeListeners.get(BeautyMode.BLEMISH_REMOVAL), BeautyMode.BLEMISH_REMOVAL, item));
            // Shine Removal
            item.addSubItem(new SubItem(R.drawable.image_selector_face_shine, R.string.beautifier_oil_removal, beautyModeListeners.get(BeautyMode.SHINE_REMOVAL), BeautyMode.SHINE_REMOVAL, item));

            menuList.add(item);
        }

        // Eye
        {
            final ExpandableMakeupItem item = new ExpandableMakeupItem(R.drawable.image_selector_group_eye, R.string.makeup_mode_eye, MakeupMode.EYE, YMKSavingPageEvent.Operation.EYE);

            // Eye Line
            item.addSubItem(new SubItem(R.drawable.image_selector_eye_liner, R.string.beautifier_eye_lines, beautyModeListeners.get(BeautyMode.EYE_LINES), BeautyMode.EYE_LINES, item));
            // Eye Lashes
            item.addSubItem(new SubItem(R.drawable.image_selector_eye_lashes, R.string.beautifier_eye_lashes, beautyModeListeners.get(BeautyMode.EYE_LASHES), BeautyMode.EYE_LASHES, item));
            // Eye Shadow
            item.addSubItem(new SubItem(R.drawable.image_selector_eye_shadow, R.string.beautifier_eye_shadow, beautyModeListeners.get(BeautyMode.EYE_SHADOW), BeautyMode.EYE_SHADOW, item));
            // Eyebrows
            item.addSubItem(new SubItem(R.drawable.image_selector_eye_brows, R.string.beautifier_eye_brow, beautyModeListeners.get(BeautyMode.EYE_BROW), BeautyMode.EYE_BROW, item));
            // Eye Contact
            item.addSubItem(new SubItem(R.drawable.image_selector_eye_contact, R.string.beautifier_eye_contact, beautyModeListeners.get(BeautyMode.EYE_CONTACT), BeautyMode.EYE_CONTACT, item));
            // Remover Eye Bags
            item.addSubItem(new SubItem(R.drawable.image_selector_eye_bag, R.string.beautifier_eye_bag, beautyModeListeners.get(BeautyMode.EYE_BAG_REMOVAL), BeautyMode.EYE_BAG_REMOVAL, item));
            // Enlarge Eyes
            item.addSubItem(new SubItem(R.drawable.image_selector_eye_enlarge, R.string.beautifier_enlarge_eye, beautyModeListeners.get(BeautyMode.EYE_ENLARGER), BeautyMode.EYE_ENLARGER, item));
            // Sparkle Eye
            item.addSubItem(new SubItem(R.drawable.image_selector_eye_brighten, R.string.beautifier_sparkle_eye, beautyModeListeners.get(BeautyMode.EYE_SPARKLE), BeautyMode.EYE_SPARKLE, item));
            // Eyelids
            item.addSubItem(new SubItem(R.drawable.image_selector_eye_lid, R.string.beautifier_eyelid, beautyModeListeners.get(BeautyMode.DOUBLE_EYELID), BeautyMode.DOUBLE_EYELID, item));
            // Red Eye
            item.addSubItem(new SubItem(R.drawable.image_selector_eye_red_eye, R.string.beautifier_red_eye, beautyModeListeners.get(BeautyMode.RED_EYE_REMOVAL), BeautyMode.RED_EYE_REMOVAL, item));

            menuList.add(item);
        }

        // Hair
        {
            // The hair group's mode is WIG, so selectMenuItem expands it for any BeautyMode whose
            // getMakeupMode() returns WIG.
            final ExpandableMakeupItem item = new ExpandableMakeupItem(R.drawable.image_selector_group_hair, R.string.makeup_mode_hair, MakeupMode.WIG, YMKSavingPageEvent.Operation.HAIR);

            // Hair Color
            item.addSubItem(new SubItem(R.drawable.image_selector_hair_color, R.string.beautifier_hair_color, beautyModeListeners.get(BeautyMode.HAIR_DYE), BeautyMode.HAIR_DYE, item));
            // Hair Style
            item.addSubItem(new SubItem(R.drawable.image_selector_hair_style, R.string.beautifier_hair_style, beautyModeListeners.get(BeautyMode.WIG), BeautyMode.WIG, item));

            menuList.add(item);
        }

        // ACCESSORY
        {
            final ExpandableMakeupItem item = new ExpandableMakeupItem(R.drawable.image_selector_group_accessories, R.string.makeup_mode_accessories, MakeupMode.ACCESSORY, YMKSavingPageEvent.Operation.ACCESSORIES);

            item.addSubItem(new SubItem(R.drawable.image_selector_accessories_eyewear, R.string.accessories_eyewear, beautyModeListeners.get(BeautyMode.EYE_WEAR), BeautyMode.EYE_WEAR, item));
            item.addSubItem(new SubItem(R.drawable.image_selector_accessories_hair_band, R.string.accessories_hair_band, beautyModeListeners.get(BeautyMode.HAIR_BAND), BeautyMode.HAIR_BAND, item));
            item.addSubItem(new SubItem(R.drawable.image_selector_accessories_necklace, R.string.accessories_necklace, beautyModeListeners.get(BeautyMode.NECKLACE), BeautyMode.NECKLACE, item));
            item.addSubItem(new SubItem(R.drawable.image_selector_accessories_earrings, R.string.accessories_earrings, beautyModeListeners.get(BeautyMode.EARRINGS), BeautyMode.EARRINGS, item));
            item.addSubItem(new SubItem(R.drawable.image_selector_accessories_hat, R.string.accessories_hat, beautyModeListeners.get(BeautyMode.HAT), BeautyMode.HAT, item));

            menuList.add(item);
        }

        // Only the groups get the click listener that may show the promotion dialog first.
        for (final Object menuItem : menuList) {
            if (menuItem instanceof ExpandableMakeupItem) {
                ((ExpandableMakeupItem) menuItem).setListener(itemClickListener);
            }
        }

        // With consultation mode off, the list ends with a divider after the groups.
        if (!QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled()) {
            // Promotion items are created but not shown; only the divider is added
            new MakeupMenuItem(R.drawable.image_selector_bottombar_main_ycp_promotion_btn, R.string.makeup_ycp_promotion, new CoverGirlClickListener(), true);
            new MakeupMenuItem(R.drawable.image_selector_bottombar_main_ycn_promotion_btn, R.string.makeup_ycn_promotion, new NailClickListener(), true);
            new MakeupMenuItem(R.drawable.feature_room_fun_cam_btn_gif, R.string.install_ycf, new FunCamClickListener(), true);
            menuList.add(new DividerItem());
        }

        // menuList is not used after this point, so the wrapper is the only path to the items.
        this.menuItems = Collections.unmodifiableList(menuList);
    }

    /**
     * The adapter is built here because notifyListenersLater needs both the activity window and
     * the fragment's view.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Despite its name, this builds the icon controller and the RecyclerView adapter.
        notifyListenersLater();
        meraAD = new Meri_Add_Wali_Class(getActivity());
    }


    /**
     * Returns null when the fragment has no EditViewActivity; callers check for this.
     */
    private EditViewActivity.BusySessions getBusySessions() {
        EditViewActivity activity = getEditActivity();
        return (activity == null) ? null : activity.getBusySessions();
    }

    /**
     * Chooses and opens the first panel. A template that BaseEditBottomFragment can apply closes
     * the feature room and menu sessions and returns. Otherwise it holds a panel session and picks
     * a target: template, try-it link or color picker arguments in that order, else LIP_STICK in
     * MOUTH. When the face has not been scanned yet, the choice waits for the scan; when the
     * target is already current, the panel session is closed instead.
     */
    public void bindStatusListener(){
        Log.debug(ENTER_PANEL_TAG, "enterPanel()", new NotAnError());
        final EditViewActivity editViewActivity = (EditViewActivity) getActivity();
        if (editViewActivity == null) {
            Log.debug(ENTER_PANEL_TAG, "enterPanel()::editViewActivity == null");
            return;
        }

        final EditViewActivity.BusySessions busySessions = getBusySessions();
        if (busySessions == null) {
            Log.debug(ENTER_PANEL_TAG, "enterPanel()::busySessions == null");
            return;
        }

        if (BaseEditBottomFragment.isTemplateApplicable(getActivity())) {
            busySessions.featureRoomSession.close();
            busySessions.menuSession.close();
            Log.debug(ENTER_PANEL_TAG, "enterPanel()::needSwitchFeatureRoom");
            return;
        }

        // Holds the busy indicator for at most 30 seconds (30000 ms). The session is stored in
        // panelSession, which the paths below close.
        final BusySession busySession = editViewActivity.acquireSession(
                TimeUnit.SECONDS.toMillis(30),
                BusyIndicatorDialog.Text.NO_CHANGE.stringResId);
        busySessions.panelSession.setSession(busySession);
        busySessions.featureRoomSession.close();

        busySessions.menuSession.close();

        final ColorPickerUnit.ColorPickerArgs colorPickerArgs = ColorPickerUnit.parseArgs(getActivity());
        DownloadUseUtils.UseTemplate useTemplate = DownloadUseUtils.getUseTemplate(getActivity());
        // An accessory template without a beauty mode is resolved from its type GUID. A null
        // lookup throws from requireNonNull.
        if (useTemplate != null && useTemplate.makeupMode == MakeupMode.ACCESSORY
                && useTemplate.beautyMode == BeautyMode.UNDEFINED) {
            useTemplate.beautyMode = Objects.requireNonNull(
                    PanelDataCenter.getPatternBeautyMode(useTemplate.typeGUID));
            Log.debug(ENTER_PANEL_TAG, "enterPanel()::useTemplate=" + useTemplate);
        }
        // A try-it link is read only while no beauty mode is selected; otherwise it is ignored.
        SkuTemplateUtils.SkuTryItUrl tryItUrl = (StatusManager.getInstance().getBeautyMode() == BeautyMode.UNDEFINED) ?
                SkuTemplateUtils.getSkuTryItUrl(getActivity()) : null;

        ImageStateInfo info = StatusManager.getInstance().getImageStateInfo(StatusManager.getInstance().getImageId());
        // With none of the three sources present, the default is lip color, for example on a plain
        // open of the editor.
        if (useTemplate == null && tryItUrl == null && colorPickerArgs == null) {
            // A missing state, or a faceIndex of -2, defers the entry to a scan face observer.
            if (info == null || info.faceIndex == -2) {
                editViewActivity.addScanFaceObserver(new EditViewActivity.ScanFaceObserver() {
                    @Override
                    public void onScanFaceComplete(ImageStateInfo imageInfo, boolean fullySucceeded) {
                        // The observer removes itself on its first call, so the entry happens at
                        // most once per registration.
                        editViewActivity.removeScanFaceObserver(this);

                        // A null image from the scan closes the panel session and opens nothing.
                        if (imageInfo == null) {
                            busySessions.panelSession.close();
                            Log.debug(ENTER_PANEL_TAG, "enterPanel()::ScanFaceCompleteObserver::return 2");
                            return;
                        }
                        enterMakeupMode(MakeupMode.MOUTH, BeautyMode.LIP_STICK);


                    }
                });
            } else {
                enterMakeupMode(MakeupMode.MOUTH, BeautyMode.LIP_STICK);

            }
        } else {
            if (info == null || info.faceIndex == -2) {
                editViewActivity.addScanFaceObserver(new EditViewActivity.ScanFaceObserver() {
                    @Override
                    public void onScanFaceComplete(ImageStateInfo imageInfo, boolean fullySucceeded) {
                        editViewActivity.removeScanFaceObserver(this);

                        if (imageInfo == null) {
                            busySessions.panelSession.close();
                            Log.debug(ENTER_PANEL_TAG, "enterPanel()::ScanFaceCompleteObserver::return 1");
                            return;
                        }
                        // Same priority as when no wait is needed. colorPickerArgs is non-null
                        // here, because the outer check made at least one source present.
                        if (useTemplate != null) {
                            enterMakeupMode(useTemplate.makeupMode, useTemplate.beautyMode);
                        } else if (tryItUrl != null) {
                            enterMakeupMode(SkuTemplateUtils.toBeautyMode(tryItUrl.type).getMakeupMode(),SkuTemplateUtils.toBeautyMode(tryItUrl.type));
                        } else {
                            enterMakeupMode(colorPickerArgs.getBeautyMode().getMakeupMode(),colorPickerArgs.getBeautyMode());
                        }
                    }
                });
            } else {
                // The scan is already done, so each source is compared with the current modes, and
                // a target that is already open only closes the panel session.
                MakeupMode currentMakeupMode = StatusManager.getInstance().getMakeupMode();
                BeautyMode currentBeautyMode = StatusManager.getInstance().getBeautyMode();
                if (useTemplate != null) {
                    if (!(currentMakeupMode == useTemplate.makeupMode &&
                            useTemplate.beautyMode == currentBeautyMode)) {
                        enterMakeupMode(useTemplate.makeupMode, useTemplate.beautyMode);
                    } else {
                        Log.debug(ENTER_PANEL_TAG, "enterPanel()::else 1");
                        busySessions.panelSession.close();
                    }
                } else if (tryItUrl != null) {
                    Log.debug(ENTER_PANEL_TAG, "enterPanel()::else 2");
                    MakeupMode tryItMakeupMode = SkuTemplateUtils.toBeautyMode(tryItUrl.type).getMakeupMode();
                    BeautyMode tryItBeautyMode = SkuTemplateUtils.toBeautyMode(tryItUrl.type);
                    if (currentMakeupMode == tryItMakeupMode && currentBeautyMode == tryItBeautyMode) {
                        Log.debug(ENTER_PANEL_TAG, "enterPanel()::else 3");
                        busySessions.panelSession.close();
                    } else {
                        // The subtype comes from the activity intent's subType extra first, then
                        // from the SKU metadata when a SKU GUID is present, and stays NONE
                        // otherwise.
                        ItemSubType beautySubType = ItemSubType.NONE;
                        Intent intent = editViewActivity.getIntent();
                        if (intent != null && !TextUtils.isEmpty(intent.getStringExtra("subType"))) {
                            beautySubType = ItemSubType.fromName(tryItBeautyMode, intent.getStringExtra("subType"));
                        } else if (!TextUtils.isEmpty(tryItUrl.skuGuid)) {
                            beautySubType = ItemSubType.fromName(tryItBeautyMode, SkuManager2.getDefaultSkuManager().findSkuMetadata(tryItUrl.skuGuid, SkuUnit.isWhiteListed(tryItUrl.skuGuid)).getSubType());
                        }
                        enterMakeupModeWithSubType(tryItMakeupMode, tryItBeautyMode, beautySubType);
                    }
                } else {
                    Log.debug(ENTER_PANEL_TAG, "enterPanel()::else 3");
                    MakeupMode cpMakeupMode = colorPickerArgs.getBeautyMode().getMakeupMode();
                    BeautyMode cpBeautyMode = colorPickerArgs.getBeautyMode();
                    if (currentMakeupMode == cpMakeupMode && currentBeautyMode == cpBeautyMode) {
                        Log.debug(ENTER_PANEL_TAG, "enterPanel()::else 3");
                        busySessions.panelSession.close();
                    } else {
                        enterMakeupMode(cpMakeupMode, cpBeautyMode);
                    }
                }
            }
        }
    }




    private void notifyListenersLater() {

        // Requires a live activity; requireNonNull throws when the fragment is detached.
        iconCtrl = new NewIconCtrl(Objects.requireNonNull(getActivity()).getWindow().getDecorView());


        // Requires the fragment view, so this must run after the view has been created.
        recyclerView = (RecyclerView) Objects.requireNonNull(getView()).findViewById(R.id.makeupMenu);
        menuAdapter = new MakeupMenuAdapter(menuItems, this);
        // With auto collapse, expanding one group collapses the one open before it.
        menuAdapter.setAutoCollapseOnExpand(true);
        menuAdapter.setMinCollapsibleLevel(Integer.MAX_VALUE);
        menuAdapter.setDisplayHeadersAtStartUp(true).setStickyHeaders(true);
        // Horizontal scrolling also depends on scrollEnabled, so it can be blocked while a group
        // animates.
        recyclerView.setLayoutManager(new SmoothScrollLinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false) {
            @Override
            public boolean canScrollHorizontally() {
                return super.canScrollHorizontally() && scrollEnabled;
            }
        });
        recyclerView.setItemAnimator(new ScaleItemAnimator(new LinearInterpolator()));
        recyclerView.setAdapter(menuAdapter);

        // A pool size of 0 keeps no group view holders for reuse, so each group row gets a fresh
        // holder when it appears again.
        recyclerView.getRecycledViewPool().setMaxRecycledViews(ExpandableMakeupItem.VIEW_TYPE, 0);
        menuAdapter.expandItemsAtStartUp();
        YMKSavingPageEvent.setPageType(YMKSavingPageEvent.PageType.MAKEUP);
    }

    /**
     * Does nothing when both the mode and the subtype are already current. Otherwise it expands
     * and scrolls to the group, then calls the listener's enterSubItem directly, which skips
     * onClick's icon marking and counter. getBeautyModeListener returns null for an unregistered
     * mode.
     */
    private void enterBeautyMode(BeautyMode beautyMode, ItemSubType itemSubType) {
        Log.debug(ENTER_PANEL_TAG, "enterPanel(BeautyMode)", new NotAnError());
        BeautyMode originalBeautyMode = StatusManager.getInstance().getBeautyMode();
        ItemSubType originalSubType = StatusManager.getInstance().getItemSubType();
        if (originalBeautyMode == beautyMode && originalSubType == itemSubType) {
            Log.debug(ENTER_PANEL_TAG, "enterPanel(BeautyMode)::return");
            return;
        }

        Log.debug(ENTER_PANEL_TAG, "enterPanel(BeautyMode)::beautyMode=" + beautyMode);

        selectMenuItem(beautyMode, itemSubType);
        getBeautyModeListener(beautyMode, itemSubType).enterSubItem();
    }

    /**
     * Shortcut with no subtype; face contour then resolves to its contour listener.
     */
    public void enterMakeupMode(MakeupMode makeupMode, BeautyMode beautyMode) {
        enterMakeupModeWithSubType(makeupMode, beautyMode, ItemSubType.NONE);
    }

    /**
     * A defined BeautyMode sets the makeup mode and enters the feature. The panel session is
     * closed right after the call returns, while the entry may still be waiting on futures. An
     * undefined or null mode is accepted only with LOOKS, which switches the toolbar to Looks
     * without opening a panel; any other pair, such as EYE with UNDEFINED, throws AssertionError.
     */
    public void enterMakeupModeWithSubType(MakeupMode makeupMode, BeautyMode beautyMode, ItemSubType itemSubType) {
        Log.debug(ENTER_PANEL_TAG, "enterPanel(MakeupMode, BeautyMode)", new NotAnError());
        MakeupMode origin = StatusManager.getInstance().getMakeupMode();
        if (beautyMode != BeautyMode.UNDEFINED && beautyMode != null) {
            StatusManager.getInstance().setMakeupMode(makeupMode, false);
            enterBeautyMode(beautyMode,itemSubType);
            EditViewActivity.BusySessions busySessions = getBusySessions();
            if (busySessions != null) {
                busySessions.panelSession.close();
            }

            Log.debug(ENTER_PANEL_TAG, "enterPanel(MakeupMode, BeautyMode)::beautyMode=" + beautyMode);
        } else if (makeupMode == MakeupMode.LOOKS) {
            // for Looks, we will simply change bottom toolbar to Looks' category but not to enter panel


            if (origin != MakeupMode.LOOKS) {
                StatusManager.forwardToEditView(new EditViewStatus.StatusBuilder().setUndoVisibility(View.INVISIBLE).build());
                new ClickEventLogger(YMKFeatures.EventFeature.Looks).send();
                enterLooks();
            }

            Log.debug(ENTER_PANEL_TAG, "enterPanel(MakeupMode, BeautyMode)::LOOKS");
        } else {
            throw new AssertionError("Should not be here!");
        }
    }

    /**
     * Hides the new-feature icons for any defined mode other than LOOKS.
     */
    @Override
    protected void applyMakeupMode(MakeupMode makeupMode) {
        boolean notLooks = (makeupMode != MakeupMode.LOOKS);
        if (makeupMode != MakeupMode.UNDEFINED && notLooks ) {
            collapseMenu();
        }
    }


    /**
     * Only hides the NewIconCtrl indicators; adapter groups are not collapsed here.
     */
    private void collapseMenu() {
        iconCtrl.hideAll();
    }

    /**
     * Switches to Looks after the top bar's pending beautifier task. Editing is turned off first.
     * In the cancelled callback the last expanded group is collapsed, panels close, and the
     * callback then enters Looks mode, sets LOOKS with an undefined beauty mode, and refreshes the
     * Looks row and that group.
     */
    private void enterLooks() {
        getAnimationIdleFilter().reset();

        final EditViewActivity editActivity = getEditActivity();
        final PermissionResult p = PermissionChecker.forActivity(editActivity);
        if (!p.pass()) {
            return;
        }

        editActivity.setEditingEnabled(false);
        FutureUtils.addCallback(getBeautifierTaskFuture(), PermissionChecker.wrap(p, new FutureCallback2<BeautifierTaskInfo>() {
            @Override
            public void onSuccess(BeautifierTaskInfo result) {
            }

            @Override
            public void onCancelled() {

                // Permissions are checked again because the activity may have been destroyed while
                // the task was pending.
                if (!p.pass()) {
                    return;
                }

                if (menuAdapter.isExpanded(scrollPosition)) {
                    menuAdapter.collapse(scrollPosition);
                }

                editActivity.closePanels(PermissionChecker.wrap(p, new Runnable() {
                    @Override
                    public void run() {
                        editActivity.enterLookMode();

                        StatusManager.getInstance().setMakeupMode(MakeupMode.LOOKS, true);
                        StatusManager.getInstance().setBeautyMode(BeautyMode.UNDEFINED);

                        menuAdapter.notifyItemChanged(0);
                        menuAdapter.notifyItemChanged(scrollPosition);

                        // Special case to provide the correct Looks-ID for event logging.
                        YMKFeatureRoomOperationEvent.setFeatureName(YMKFeatures.EventFeature.Looks.getName());

                        if (isFirstLoad) {
                            isFirstLoad = false;
                        } else {
                            new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.Looks).send();
                        }

                    }
                }));
            }

            @Override
            public void onFailure(Throwable t) {

            }
        }));
    }

    /**
     * FACE_CONTOUR uses the subtype listener when one is registered, else the contour one; for
     * example, FACE_CONTOUR with NONE returns the CONTOUR listener. Other modes come from
     * beautyModeListeners and are null when absent.
     */
    private MenuItemClickListener getBeautyModeListener(BeautyMode beautyMode,ItemSubType itemSubType) {
        if (beautyMode == BeautyMode.FACE_CONTOUR) {
            return subItemListeners.get((subItemListeners.get(itemSubType) != null) ? itemSubType : ItemSubType.CONTOUR);
        }
        return beautyModeListeners.get(beautyMode);
    }

    /**
     * Returns the top bar task source's future, or a cancelled future when the top bar is gone or
     * has no task source. Callers in this class act in onCancelled, so those cases still go ahead.
     */
    private ListenableFuture<BeautifierTaskInfo> getBeautifierTaskFuture() {
        TopToolBar topBar;
        try {
            topBar = TopToolBar.of(MakeupMenuBottomToolbar.this);
        } catch (Throwable throwable) {
            Log.debug(TAG, "Fragment destroyed.", throwable);
            topBar = null;
        }

        if (topBar != null) {
            BeautifierTaskSource beautifierTaskSource = topBar.getTaskSource();
            if (beautifierTaskSource != null) {
                return beautifierTaskSource.getTaskInfoFuture();
            }
        }
        return Futures.immediateCancelledFuture();
    }

    /**
     * True unless the top bar's task source is Toggleable, in which case its isToggled() value
     * decides. A source that reports false blocks enterSubItem.
     */
    private boolean isPanelIdle() {
        TopToolBar topBar;
        try {
            topBar = TopToolBar.of(MakeupMenuBottomToolbar.this);
        } catch (Throwable throwable) {
            Log.debug(TAG, "Fragment destroyed.", throwable);
            topBar = null;
        }

        if (topBar != null) {
            BeautifierTaskSource beautifierTaskSource = topBar.getTaskSource();
            if (beautifierTaskSource instanceof Toggleable) {
                return ((Toggleable) beautifierTaskSource).isToggled();
            }
        }
        return true;
    }


    /**
     * Returns false in every branch.
     */
    @Override
    public boolean onItemClick(View view, int position) {

        // A MakeupMenuItem tap is handled only while no animation is running; a tap during an
        // animation falls through and returns false.
        eu.davidea.flexibleadapter.items.AbstractFlexibleItem clickedItem = (eu.davidea.flexibleadapter.items.AbstractFlexibleItem) menuAdapter.getItem(position);

        // When no animation is running, a tap on a menu item is handed to the item itself through
        // performClick(), and the adapter's default handling is blocked.
        if (clickedItem instanceof MakeupMenuItem && getAnimationIdleFilter().isIdle()) {
            ((MakeupMenuItem) clickedItem).performClick();
            getAnimationIdleFilter().reset();
            return false;
        }
        // For a group, the filter is set busy and the animator listener is posted, so it is
        // attached after the adapter has started the expand or collapse animation.
        if (clickedItem instanceof ExpandableMakeupItem) {
            final ExpandableMakeupItem item = (ExpandableMakeupItem) clickedItem;

            // Read at click time; true sends the saving page event, scrolls to the group and leads
            // to the first sub item being clicked when the animation ends.
            final boolean isExpand = item.isExpanded();
            getAnimationIdleFilter().setBusy();

            final BusySession busySession = getEditActivity() != null ? getEditActivity().getBusySession() : BusySession.EMPTY;
            recyclerView.post(() -> animateMenuItem(isExpand, item, busySession));

            if (isExpand) {
                scrollToItem(position);
                new YMKSavingPageEvent(item.getOperation()).send();

            }

            return false;
        }
        return false;
    }

    /**
     * The listener fires when the ScaleItemAnimator finishes its running animations.
     */
    private void animateMenuItem(final boolean isExpand, final ExpandableMakeupItem item, final BusySession busySession) {
        final ScaleItemAnimator menuAnimator = (ScaleItemAnimator) menuAdapter.getRecyclerView().getItemAnimator();
        menuAnimator.setListener2(
                () -> onMenuAnimationFinished(isExpand, item, menuAnimator, busySession)
        );
    }

    /**
     * Runs once animations end. After an expand it clicks the first sub item, removes this
     * listener and restores scrolling and sticky headers. After collapsing the eye group, a full
     * refresh is posted. The busy session from onItemClick is closed on both paths.
     */
    private void onMenuAnimationFinished(boolean isExpand, ExpandableMakeupItem item, ScaleItemAnimator menuAnimator, BusySession busySession) {
        Log.debug(TAG, "onItemClick#menuAnimator.onAnimationsFinished");
        getAnimationIdleFilter().reset();
        if (isExpand) {
            // Auto click the first sub item after expanding a menu item
            final SubItem firstSubItem = (SubItem) item.getSubItem(0);
            firstSubItem.performClick();

            menuAnimator.setListener2((RecyclerView.ItemAnimator.ItemAnimatorFinishedListener) null);
            scrollEnabled = true;
            // clear the lock
            menuAdapter.setDisplayHeadersAtStartUp(true).setStickyHeaders(true);
        } else {
            if (item.getMode() == MakeupMode.EYE) {
                recyclerView.post(()->scrollPositionCollapse());
            }
        }

        busySession.close();
    }

    private void scrollPositionCollapse() {

        menuAdapter.notifyDataSetChanged();
    }

    /**
     * Records the position for enterLooks and scrolls the group to a fixed dimension offset from
     * the start. Math.max turns a negative position, such as -1 for an item the adapter cannot
     * find, into 0.
     */
    private void scrollToItem(final int position) {
        this.scrollPosition = position;
        ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(Math.max(position, 0), ResourceUtils.getDimensionPixelSize(R.dimen.t36dp));
    }

    /**
     * With a real subtype, the first sub item with that subtype wins; with null or NONE, the first
     * sub item with the BeautyMode wins. No match leaves the scroll unchanged.
     */
    private void scrollToSubItem(ExpandableMakeupItem item, BeautyMode beautyMode, ItemSubType itemSubType) {
        for (SubItem subItem : item.getSubItems()) {
            if (itemSubType != null && itemSubType != ItemSubType.NONE) {
                if (subItem.getSubType() == itemSubType) {
                    RecyclerViewScrollHelper.scrollToPosition(recyclerView, menuAdapter.getGlobalPositionOf(subItem));
                    break;
                }
            } else {
                if (subItem.getBeautyMode() == beautyMode) {
                    RecyclerViewScrollHelper.scrollToPosition(recyclerView, menuAdapter.getGlobalPositionOf(subItem));
                    break;
                }
            }
        }
    }

    /**
     * Expands the first group whose mode equals the feature's makeup mode, then scrolls to the
     * group and to the sub item. A mode with no matching group changes nothing.
     */
    private void selectMenuItem(BeautyMode beautyMode, ItemSubType itemSubType) {
        for (eu.davidea.flexibleadapter.items.AbstractFlexibleItem item : menuItems) {
            if (item instanceof ExpandableMakeupItem) {
                ExpandableMakeupItem group = (ExpandableMakeupItem) item;
                if (beautyMode.getMakeupMode() == group.getMode()) {
                    menuAdapter.expand(group);
                    scrollToItem(menuAdapter.getGlobalPositionOf((eu.davidea.flexibleadapter.items.IFlexible) group));
                    scrollToSubItem(group, beautyMode, itemSubType);
                    break;
                }
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.bottom_toolbar_main_menu_flattened;
    }
}

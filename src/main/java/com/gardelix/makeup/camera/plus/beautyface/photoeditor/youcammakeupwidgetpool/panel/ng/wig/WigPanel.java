/*
 * Drives the wig editing panel: a style tab listing patterns, a color tab listing palettes and a
 * seek bar for intensity, all fed from the SkuUnit held in deepLinkHandler. Choices flow from the
 * adapters into deepLinkHandler and the Stylist singleton (pattern, palette, colors, intensities,
 * warp), and syncStatus then writes them into the edit session's wig setting, after which Stylist
 * tasks render a preview or save a result. Pattern and palette lists are fetched on the RxJava io
 * scheduler and bound on the Android main thread, and the palette menu is rebuilt only at the end
 * of refreshPanelState. Setup runs in order: initStylist and initViews in onActivityCreated, then
 * applyTemplate starts the INIT load. Undo/redo events replay the session through
 * onImageStateChanged, and the task-info methods commit the wig, using pendingSkuResult to decide
 * whether a history entry is written.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.wig;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.cyberlink.youcammakeup.jniproxy.BeautyAdjustment;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.EditViewActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.ClickEventLogger;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKApplyBaseEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKHairStoreEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelaccess.KernelAccess;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.types.CategoryType;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.ActivityImageLoader;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.BeautifierTaskInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.Stylist;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.VenusHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.panzoomviewer.ImageLoader;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.panzoomviewer.ImageViewer;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.ImageStateChangedEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.SessionState;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.TemplateItem;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.FeatureTabUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.MoreButtonController;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.RecyclerViewScrollHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.SeekBarUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.WigHatSkuUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuItemBinder;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.CommonPanelItems;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorAdapter.ColorItem;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.EditingSessionPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.TaskInfoSource;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.wigpreviewview.WigPreviewController;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.wigpreviewview.WigView;
import com.pf.common.checks.Checks;
import com.pf.common.futures.FutureCallback2;
import com.pf.common.futures.FutureUtils;
import com.pf.common.debug.NotAnError;
import com.pf.common.rx.RxRunnables;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.CameraButtonsHelper;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ResourceUtils;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.CompletableSource;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

import w.BarrierView;
import w.dialogs.BusyIndicatorDialog;

/**
 * Implements WigWarpListener to count finished warps, InplaceDownloadable so applyPattern can
 * re-bind the pattern list in place, and TaskInfoSource to hand the editor futures of the
 * committed wig task.
 */
public class WigPanel extends EditingSessionPanel implements StatusManager.WigWarpListener, CommonPanelItems.InplaceDownloadable, TaskInfoSource {
   /**
    * Read once when the panel is constructed; used as the starting intensity in setupSeekBar, in
    * resetToDefault and in the empty-session branch of undo/redo.
    */
   private final int defaultIntensity = Stylist.getInstance().getDefaultWigIntensity();
   /**
    * Guids of the pattern and palette currently applied; an empty value makes hasValidSelection
    * false, which hides the seek bar, disables delete and skips saving on touch release.
    */
   private String selectedPatternGuid = "";
   private String selectedPaletteGuid = "";
   /**
    * Starts true and is only ever cleared, by showPreviewOnce, so showPreview on the preview
    * controller runs at most once per panel instance.
    */
   private boolean panelVisibility = true;
   private RecyclerView colorRecycler;
   private WigPaletteAdapter paletteAdapter;
   private RecyclerView patternRecycler;
   private WigPatternAdapter patternAdapter;
   private ViewFlipper categoryFlipper;
   private FeatureTabUnit featureTabUnit;
   private FeatureTabUnit.PatternTab patternTab;
   private FeatureTabUnit.ColorTab colorTab;
   private TemplateButtonBinding templateButtonBinding;
   private SeekBarUnit seekBarUnit;
   /**
    * The SkuUnit holding the current SKU, pattern and palette; most reads of the selection go
    * through it. It is built in setupSkuUnit, so it is null until initViews has run.
    */
   SkuUnit deepLinkHandler;
   private SkuItemBinder skuItemBinder;
   private MoreButtonController moreButtonController;
   /**
    * Set by startPatternInit from the SKU panel action's result; when true, buildInitFlow ignores
    * the session's wig setting and the INIT load renders its preview with history.
    */
   private boolean restoredFromSession;
   /**
    * Set when the store is opened from the more button; onResume reloads the pattern menu once and
    * then clears it.
    */
   private boolean needsRefresh;
   /**
    * Whether a committed result is already pending. getTaskInfoFuture alternates on it and
    * getCurrentTaskInfo skips the history entry while it is true; user edits such as touch
    * release, seek bar moves, pattern and palette picks clear it.
    */
   private boolean pendingSkuResult;
   /**
    * Logs a wig click event when the SKU panel opens and reports deepLinkHandler as the primary
    * SKU panel.
    */
   private final SkuPanel.SkuEventListener skuEventListener = new SkuPanelBinding() {
      @Override
      public void onPanelOpened() {
         (new ClickEventLogger(YMKFeatures.EventFeature.Wig)).send();
      }

      @Override
      public SkuUnit getPrimarySkuPanel() {
         return WigPanel.this.deepLinkHandler;
      }
   };

   @Override
   public BeautyMode getBeautyMode() {
      return BeautyMode.WIG;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      return inflater.inflate(R.layout.panel_wig, container, false);
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      // initStylist runs before initViews so the Stylist, preview and Venus wig state are reset
      // before setupSeekBar pushes the default intensity into Stylist.
      super.onActivityCreated(savedInstanceState);
      this.initStylist();
      this.initViews();
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      // Pairs with addWigWarpListener in initStylist so the StatusManager singleton stops calling
      // this panel once its view is destroyed.
      StatusManager.getInstance().removeWigWarpListener(this);
   }

   private void initViews() {
      // Order matters: setupSkuUnit hands seekBarUnit to the SkuUnit builder, so setupSeekBar must
      // run first, and the SkuItemBinder below reads deepLinkHandler's panel, so setupSkuUnit must
      // precede it.
      this.setupPreviewView();
      this.setupSeekBar();
      this.setupSkuUnit();
      this.setupFeatureTabs();
      // After a delete in the SKU panel, only a successful one clears the pending flag and
      // re-reads the selected pattern as a SKU change; a failed delete leaves the panel unchanged.
      this.skuItemBinder = new SkuItemBinder(this.deepLinkHandler.getPanel()) {
         @Override
         protected void onDeleteCompleted(boolean success, String guid) {
            if (success) {
               WigPanel.this.setPendingSkuResult(false);
               WigPanel.this.refreshPanelState(PatternMenuInitType.CHANGE_SKU, false).subscribe(RxRunnables.ignoreResult());
            }

         }
      };
   }

   private void setupPreviewView() {
      // Pads the preview so it sits below the top toolbar; the bottom padding is what
      // ResourceUtils.getDimension returns for the bottom bar height and minimum panel height
      // resources.
      View topToolBar = Checks.checkNotNull(this.getActivity()).findViewById(R.id.topToolBar);
      ImageViewer viewer = (ImageViewer)this.getActivity().findViewById(R.id.panZoomViewer);
      this.findChildView(R.id.wigPreviewView).setPadding(0, topToolBar.getHeight(), 0, (int)ResourceUtils.getDimension(new int[]{R.dimen.edit_bottom_bar_height, R.dimen.edit_panel_min_height}));
      WigView wigView = (WigView)this.findChildView(R.id.wigView);
      // Deleting first writes an empty wig setting into the session, then resetToDefault clears
      // the preview and reselects the NONE pattern; the button is enabled only while
      // hasValidSelection holds.
      wigView.setOnDeleteClickListener(new WigView.OnDeleteClickListener() {
         @Override
         public void onDeleteClick() {
            WigPanel.notifyEditFinished();
            WigPanel.this.getWigDeleteHandler().delete();
            WigPanel.this.resetToDefault().subscribe(RxRunnables.ignoreResult());
         }

         @Override
         public boolean isDeleteEnabled() {
            return WigPanel.this.getWigDeleteHandler().canDelete();
         }
      });
      wigView.setImageViewer(viewer);
      WigPreviewController.getInstance().setWigView(wigView);
      wigView.setOnTouchListener((WigView.OnWigTouchListener) this::onWigTouch);
   }

   /**
    * Returns true for every event so the WigView keeps receiving the whole gesture; on lift the
    * pending flag is cleared and refreshIfReady may save a history entry.
    */
   private boolean onWigTouch(View view, MotionEvent event) {
      // The wig is committed to history only when the finger lifts, not during moves.
      if (event.getActionMasked() == MotionEvent.ACTION_UP) {
         this.setPendingSkuResult(false);
         this.refreshIfReady();
      }

      return true;
   }

   /**
    * Both checks are needed: hasValidSelection also confirms PanelDataCenter still knows both
    * guids, so a removed pattern or palette saves nothing.
    */
   private void refreshIfReady() {
      if (this.hasPermission() && this.hasValidSelection()) {
         this.applyCurrentTask();
      }

   }

   private boolean hasPermission() {
      // Passes only when both the activity and this fragment pass; syncStatus, loadPaletteMenu and
      // the post-apply preview refresh all do nothing when it fails.
      return PermissionChecker.allOf(PermissionChecker.forActivity(this.getActivity()), PermissionChecker.forFragment(this)).pass();
   }

   private void refreshWig(boolean recordHistory) {
      this.applyWigStyle(recordHistory);
   }

   /**
    * Wipes the wig state held by Stylist, WigPreviewController and VenusHelper, then marks the
    * model changed and the wig not applied, so a new panel starts from no wig; it also registers
    * for warp events.
    */
   private void initStylist() {
      Stylist stylist = Stylist.getInstance();
      stylist.resetWigPattern();
      stylist.resetWigPalette();
      // initWig sits between the pattern/palette reset and the warp/cache/model reset, and takes
      // the current face index, which is -2 when reading it throws.
      stylist.initWig(this.getEditSession(), this.getFaceIndex());
      stylist.resetWigWarp();
      stylist.clearWigCache();
      stylist.clearWigModel();
      WigPreviewController.getInstance().resetPreview();
      // The preview starts empty and disabled until a pattern is chosen and rendered.
      WigPreviewController.getInstance().setPreviewEnabled(false);
      VenusHelper.getInstance().resetWig();
      stylist.setWigModelChanged(true);
      stylist.setWigApplied(false);
      StatusManager.getInstance().addWigWarpListener(this);
      this.getPanZoomViewer().setWigLayerVisible(true);
   }

   /**
    * Decides whether to restore the session's saved wig, then selects deepLinkHandler's pattern
    * and refreshes the panel as INIT or INIT_AND_USE_MAKEUP_SETTING; palette and intensity are
    * applied only after that refresh, including the palette menu, completes.
    */
   private io.reactivex.Completable buildInitFlow() {
      DataEditCenter session = this.getEditSession();
      boolean useMakeupSetting;
      // The session setting is used only for a fresh start whose setting has a pattern id and a
      // non-empty palette id, and only if ensurePatternSelected passes; it runs last because it
      // can switch deepLinkHandler to the first list item.
      if (!this.restoredFromSession && session != null && session.getWigSetting() != null && session.getWigSetting().getPatternId() != null && !session.getWigSetting().getPaletteId().isEmpty() && this.ensurePatternSelected()) {
         useMakeupSetting = true;
      } else {
         useMakeupSetting = false;
      }

      // Read after ensurePatternSelected, so it may be the fallback first item instead of the
      // brand pattern.
      SkuUnit.Pattern2 pattern = this.deepLinkHandler.getPattern();
      this.selectedPatternGuid = pattern.getGuid();
      this.selectPattern(this.selectedPatternGuid);
      Stylist.getInstance().setWigPattern(pattern);
      PatternMenuInitType type;
      if (useMakeupSetting) {
         type = PatternMenuInitType.INIT_AND_USE_MAKEUP_SETTING;
      } else {
         type = PatternMenuInitType.INIT;
      }

      WigPanel panel = this;
      // Effectively final copies for the completion lambda.
      boolean applySetting = useMakeupSetting;
      // reset is false, so refreshPanelState reads the pattern from the adapter selection that
      // selectPattern just set.
      return this.refreshPanelState(type, false).doOnComplete(() -> {
         panel.applyInitialState(applySetting, session);
      });
   }

   /**
    * Runs once the INIT refresh, palette list included, has completed. With the session setting,
    * the adapter's selected palette is reused and the session's intensity, pattern flag and warp
    * state go into Stylist; otherwise deepLinkHandler resolves a palette, warp is cleared and
    * intensity is read back from the seek bar, e.g. progress 30 gives intensity 70.
    */
   private void applyInitialState(boolean useMakeupSetting, DataEditCenter session) throws Exception {
      int selectedPosition = this.paletteAdapter.getSelectedPosition();
      SkuUnit.Palette palette;
      // -1 means no palette is selected, in which case the resolved palette is used even when the
      // session setting applies.
      if (useMakeupSetting && selectedPosition != -1) {
         ColorItem item = (ColorItem)this.paletteAdapter.getItem3(selectedPosition);
         palette = item.getPalette();
      } else {
         palette = this.deepLinkHandler.resolvePalette(true);
      }

      this.selectedPaletteGuid = palette.getGuid();
      this.selectPalette(this.selectedPaletteGuid);
      StatusManager.getInstance().setDefaultName(this.selectedPaletteGuid);
      Stylist.getInstance().setWigPalette(palette);
      int intensity;
      if (useMakeupSetting) {
         // The session stores intensity as a float and the cast truncates, e.g. 70.9 becomes 70.
         intensity = (int)session.getWigSetting().getIntensity();
         boolean patternFlag = session.getWigSetting().getPatternFlag();
         // The palette choice and the pattern flag are stored in Stylist per pattern guid.
         Stylist.getInstance().setPaletteForPattern(this.selectedPatternGuid, this.selectedPaletteGuid);
         Stylist.getInstance().setPatternFlag(this.selectedPatternGuid, patternFlag);
         Stylist.getInstance().setWigWarped(session.getWigSetting().isWarped());
      } else {
         Stylist.getInstance().setWigWarped(false);
         intensity = 100 - this.seekBarUnit.getProgress();
      }

      List<YMKPrimitiveData.ColorEntry> colors = PanelDataCenter.getColorEntries((YMKPrimitiveData.PalettePrimitive)palette.getData());
      Stylist.getInstance().setWigColors(colors);
      // applyIntensity writes Stylist and the seek bar; syncStatus then copies the Stylist state
      // into the session if permission passes.
      this.applyIntensity(intensity);
      this.syncStatus();
   }

   private void setupSeekBar() {
      // Only user moves reach Stylist. Progress is inverted, e.g. 25 gives intensity 75, and a
      // Stylist update runs only if syncStatus succeeds; while dragging, updateWig is called with
      // save false, so a history entry can be saved only when the drag ends.
      this.seekBarUnit = (new SeekBarUnit.FirstSeekBarUnit(this.getView()) {
         @Override
         protected void onProgressChanged(int progress, boolean fromUser, boolean dragging) {
            super.onProgressChanged(progress, fromUser, dragging);
            if (fromUser) {
               WigPanel.this.setPendingSkuResult(false);
               WigPanel.notifyEditFinished();
               WigPanel.this.applyIntensity(100 - progress);
               if (WigPanel.this.syncStatus()) {
                  WigPanel.this.applyStylistChange(!dragging);
               }
            }

         }

         @Override
         protected boolean isBeautifierBusy() {
            return VenusHelper.getInstance().isProcessing();
         }
      });
      // Pushes the default intensity to Stylist and shows its inverse on the bar before any
      // pattern is loaded.
      this.applyIntensity(this.defaultIntensity);
   }

   /**
    * Each tab shows the flipper child for the index FeatureTabUnit passes, scrolls its list to the
    * selected item and notifies deepLinkHandler.
    */
   private void setupFeatureTabs() {
      this.categoryFlipper = (ViewFlipper)this.findChildView(R.id.categoryFlipper);
      this.templateButtonBinding = new TemplateButtonBinding();
      this.colorTab = new FeatureTabUnit.ColorTab() {
         @Override
         public void onTabSelected(View view, int index, boolean fromUser) {
            WigPanel.this.categoryFlipper.setDisplayedChild(index);
            // The recyclers are assigned only when the menus load, so they can still be null if a
            // tab is selected earlier.
            if (WigPanel.this.colorRecycler != null) {
               RecyclerViewScrollHelper.scrollToPosition(WigPanel.this.colorRecycler, ((HolderTypeFactory)WigPanel.this.colorRecycler.getAdapter()).getSelectedPosition());
            }

            WigPanel.this.deepLinkHandler.onColorTabSelected();
            // Only the color tab refreshes the template button.
            WigPanel.this.templateButtonBinding.refresh();
         }
      };
      this.patternTab = new FeatureTabUnit.PatternTab() {
         @Override
         public void onTabSelected(View view, int index, boolean fromUser) {
            WigPanel.this.categoryFlipper.setDisplayedChild(index);
            if (WigPanel.this.patternRecycler != null) {
               RecyclerViewScrollHelper.scrollToPosition(WigPanel.this.patternRecycler, ((HolderTypeFactory)WigPanel.this.patternRecycler.getAdapter()).getSelectedPosition());
            }

            WigPanel.this.deepLinkHandler.onPatternTabSelected();
         }

         @Override
         protected String getTabKey() {
            return FeatureTabUnit.FeatureTab.STYLE.getValue();
         }
      };
      this.findChildView(R.id.tabContainerView).setVisibility(View.VISIBLE);
      this.featureTabUnit = new FeatureTabUnit(this.getView()) {
         @Override
         protected List<FeatureTabUnit.TabDescriptor> getTabs() {
            // The style tab is listed before the color tab.
            return Arrays.asList(WigPanel.this.patternTab, WigPanel.this.colorTab);
         }
      };
      this.featureTabUnit.bindClickListeners();
   }

   private void setupSkuUnit() {
      // seekBarUnit is registered with the SkuUnit at index 0, so it must exist already; every SKU
      // change is routed to onSkuChanged.
      this.deepLinkHandler = (new SkuUnit.Builder(this)).setOnSkuChangedListener((skuUnit, metadata, fromUser) -> {
         this.onSkuChanged(skuUnit, metadata, fromUser);
      }).addSeekBar(0, this.seekBarUnit).showSkuPanel().build();
   }

   /**
    * A SKU change always switches to the style tab. When the SKU's pattern guid matches
    * selectedPatternGuid only the UI is updated; otherwise the pattern menu is rebuilt as
    * CHANGE_SKU, which also re-resolves the palette and renders a preview.
    */
   private void onSkuChanged(SkuUnit skuUnit, SkuMetadata metadata, boolean fromUser) {
      this.applySkuAfterState(skuUnit);
      this.featureTabUnit.selectTab(this.patternTab);
      this.updateTabVisibility();
      PatternMenuInitType type;
      if (this.isSameSku(skuUnit)) {
         type = PatternMenuInitType.UPDATE_UI;
      } else {
         type = PatternMenuInitType.CHANGE_SKU;
      }

      this.loadPatternMenu(type, !this.isSameSku(skuUnit)).subscribe(RxRunnables.ignoreResult());
   }

   /**
    * When the brand pattern's wig model mode is COLORED, both tabs become INVISIBLE, keeping their
    * layout space, and the style tab is selected; otherwise both are shown.
    */
   private void updateTabVisibility() {
      boolean colored;
      if (((YMKPrimitiveData.PatternPrimitive)this.deepLinkHandler.getBrandPattern().getData()).getWigModelMode() == YMKPrimitiveData.WigModelMode.COLORED) {
         colored = true;
      } else {
         colored = false;
      }

      this.featureTabUnit.getTabView(this.colorTab).setVisibility(colored ? View.INVISIBLE : View.VISIBLE);
      this.featureTabUnit.getTabView(this.patternTab).setVisibility(colored ? View.INVISIBLE : View.VISIBLE);
      if (colored) {
         this.featureTabUnit.selectTab(this.patternTab);
      }

   }

   /**
    * Compares the SKU's current pattern guid with the one last applied by this panel.
    */
   private boolean isSameSku(SkuUnit skuUnit) {
      return Checks.isEqual(this.selectedPatternGuid, skuUnit.getPattern().getGuid());
   }

   private static void notifyEditFinished() {
      YMKApplyBaseEvent.finishEditing();
   }

   /**
    * Listeners are keyed by view type ordinal: the none item resets the wig, a pattern item
    * applies it as a SKU change.
    */
   private void bindPatternCallbacks() {
      this.patternAdapter.setOnTriggerListener(WigPatternAdapter.ViewType.NONE.ordinal(), (event) -> {
         return this.onNoneSelected(event);
      });
      this.patternAdapter.setOnTriggerListener(WigPatternAdapter.ViewType.PATTERN.ordinal(), (event) -> {
         return this.onPatternSelected(event);
      });
   }

   /**
    * Selecting none clears the preview, warp and intensity through resetToDefault, which forces
    * the NONE pattern.
    */
   private boolean onNoneSelected(HolderTypeFactory.TriggerEvent event) {
      this.patternAdapter.setSelectedPosition(event.getPosition());
      notifyEditFinished();
      this.resetToDefault().subscribe(RxRunnables.ignoreResult());
      return true;
   }

   /**
    * The adapter selection is set before refreshPanelState because that method reads the pattern
    * from it.
    */
   private boolean onPatternSelected(HolderTypeFactory.TriggerEvent event) {
      this.patternAdapter.setSelectedPosition(event.getPosition());
      this.setPendingSkuResult(false);
      notifyEditFinished();
      this.refreshPanelState(PatternMenuInitType.CHANGE_SKU, false).subscribe(RxRunnables.ignoreResult());
      return true;
   }

   /**
    * Created again each time the pattern list binds for a non-in-place type, replacing the
    * previous controller and its listener.
    */
   private void setupMoreButton() {
      this.moreButtonController = new MoreButtonController(Checks.checkNotNull(this.getView()), BeautyMode.WIG);
      this.moreButtonController.setOnMoreClickListener((view) -> {
         this.onMoreClicked(view);
      });
   }

   /**
    * needsRefresh makes onResume rebuild the pattern list after returning from the store; the
    * barrier is hidden before the store opens.
    */
   private void onMoreClicked(View view) {
      this.patternAdapter.onMoreClicked();
      this.hideBarrier();
      this.needsRefresh = true;
      YMKHairStoreEvent.setSource(YMKHairStoreEvent.Source.FEATURE_ROOM);
      this.skuItemBinder.openStore(CategoryType.WIGS, this.getString(R.string.makeup_mode_hair));
   }

   /**
    * Always shows the style tab. Except for in-place downloads, a new WigPatternAdapter is created
    * for the pattern grid, dropping the previous selection; the in-place path keeps the adapter
    * and the selection applyPattern set. Items are built on the io scheduler and bound on the main
    * thread.
    */
   private io.reactivex.Completable loadPatternMenu(PatternMenuInitType type, boolean recordHistory) {
      this.featureTabUnit.selectTab(this.patternTab);
      if (type != PatternMenuInitType.APPLY_INPLACE_DOWNLOAD) {
         this.patternRecycler = (RecyclerView)this.findChildView(R.id.patternGridView);
         this.patternAdapter = new WigPatternAdapter(this, this.patternRecycler);
      }

      WigPanel panel = this;
      return Single.fromCallable((Callable<List>) () -> {
         return panel.fetchPatternList();
      }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).flatMapCompletable((items) -> {
         return panel.bindPatternList(type, recordHistory, items);
      });
   }

   /**
    * Runs off the main thread. When the SKU metadata guid is the literal "Perfect", the patterns
    * go through WigHatSkuUtils.mergeModeSkus for this beauty mode; for any other SKU they are
    * copied into a new list. The adapter then builds its items from them.
    */
   private List fetchPatternList() throws Exception {
      List patterns = this.deepLinkHandler.getPatterns();
      Object items;
      if ("Perfect".equals(this.deepLinkHandler.getSkuMetadata().getGuid())) {
         items = WigHatSkuUtils.mergeModeSkus(this.getBeautyMode(), patterns);
      } else {
         items = new ArrayList(patterns);
      }

      return this.patternAdapter.buildItems((List)items);
   }

   /**
    * Main-thread step: replaces the items and, for non-in-place types, attaches the wrapped
    * adapter, the more button (visible only for a built-in SKU) and the click callbacks. An empty
    * list completes at once without selecting anything; INIT types run buildInitFlow and then
    * apply the wig, other types go through refreshPanelState.
    */
   private CompletableSource bindPatternList(PatternMenuInitType type, boolean recordHistory, List items) throws Exception {
      this.patternAdapter.replaceItems(items);
      if (type != PatternMenuInitType.APPLY_INPLACE_DOWNLOAD) {
         this.patternRecycler.setAdapter(this.skuItemBinder.wrapAdapter(this.patternAdapter, new SkuItemBinder.SkuItemListener() {
            @Override
            public boolean canClick() {
               // Item clicks are allowed only while isBarrierEnabled returns true.
               return WigPanel.this.isBarrierEnabled();
            }

            @Override
            public void onShowBarrier(BarrierView.OnBarrierTouchListener config) {
               WigPanel panel = WigPanel.this;
               panel.showBarrier(panel.patternRecycler, config);
            }

            @Override
            public void onHideBarrier() {
               WigPanel.this.hideBarrier();
            }
         }));
         this.setupMoreButton();
         this.moreButtonController.setVisibility(this.deepLinkHandler.isBuiltinSku() ? View.VISIBLE : View.GONE);
         this.bindPatternCallbacks();
         this.skuItemBinder.attachAdapter(this.patternAdapter);
      }

      if (this.patternAdapter.getItemCount() == 0) {
         return io.reactivex.Completable.complete();
      } else {
         switch(type) {
         case INIT:
         case INIT_AND_USE_MAKEUP_SETTING:
            WigPanel panel = this;
            return this.buildInitFlow().doOnComplete(() -> {
               panel.applyAfterInit(recordHistory);
            });
         case CHANGE_SKU:
         case APPLY_INPLACE_DOWNLOAD:
            // Clearing the flag makes the next task-info request build a fresh commit with
            // history.
            this.setPendingSkuResult(false);
            return this.refreshPanelState(type, false);
         default:
            return this.refreshPanelState(type, false);
         }
      }
   }

   private void applyAfterInit(boolean recordHistory) throws Exception {
      this.refreshWig(recordHistory);
   }

   /**
    * Picks the pattern: NONE when reset, else the adapter's selected item, else deepLinkHandler's
    * pattern, and pushes it to deepLinkHandler and Stylist. UPDATE_UI and UNDO_REDO keep the
    * current palette and model, other types rebuild them in applyPatternSelection. The returned
    * Completable rebuilds the palette menu.
    */
   private io.reactivex.Completable refreshPanelState(PatternMenuInitType type, boolean reset) {
      this.getPanZoomViewer().setWigLayerVisible(true);
      SkuUnit.Pattern2 pattern;
      if (reset) {
         pattern = SkuUnit.Pattern2.NONE;
         this.selectPattern(pattern.getGuid());
      } else if (this.patternAdapter.getSelectedPosition() > -1) {
         pattern = ((WigPatternAdapter.PatternItem)this.patternAdapter.getSelectedItem()).getPattern();
      } else {
         pattern = this.deepLinkHandler.getPattern();
      }

      this.deepLinkHandler.setPattern(pattern);
      Stylist.getInstance().setWigPattern(pattern);
      this.updateTabVisibility();
      switch(type) {
      case UPDATE_UI:
      case UNDO_REDO:
         break;
      default:
         this.applyPatternSelection(type, pattern.getGuid());
      }

      // StatusManager's single path follows the chosen pattern's id.
      StatusManager.getInstance().setSinglePath(pattern.getId());
      return this.loadPaletteMenu(type);
   }

   /**
    * INIT types keep the palette deepLinkHandler already holds; any other type marks the model
    * changed, stores the wig transform (null when VenusHelper has no face data), resets preview
    * and Venus wig and resolves a new palette. An empty guid hides the preview, then colors come
    * from the palette data and intensity from the inverted seek bar.
    */
   private void applyPatternSelection(PatternMenuInitType type, String patternGuid) {
      this.selectedPatternGuid = patternGuid;
      Stylist.getInstance().clearWigModel();
      SkuUnit.Palette palette;
      switch(type) {
      case INIT:
      case INIT_AND_USE_MAKEUP_SETTING:
         palette = this.deepLinkHandler.getPalette();
         break;
      default:
         Stylist.getInstance().setWigModelChanged(true);
         Stylist.getInstance().setWigTransform(VenusHelper.getInstance().getFaceData() == null ? null : WigPreviewController.getInstance().getWigTransform());
         WigPreviewController.getInstance().resetPreview();
         VenusHelper.getInstance().resetWig();
         palette = this.deepLinkHandler.resolvePalette(true);
      }

      if (TextUtils.isEmpty(patternGuid)) {
         WigPreviewController.getInstance().hidePreview();
      }

      this.selectedPaletteGuid = palette.getGuid();
      List<YMKPrimitiveData.ColorEntry> colors = PanelDataCenter.getColorEntries((YMKPrimitiveData.PalettePrimitive)palette.getData());
      Stylist.getInstance().setWigColors(colors);
      this.applyIntensity(100 - this.seekBarUnit.getProgress());
   }

   /**
    * Returns false without writing anything when permission fails. Otherwise it points
    * StatusManager at the selected guids and replaces the session's wig setting with one built
    * from Stylist, so Stylist must already hold the new state; callers use the result to decide
    * whether to run a Stylist task.
    */
   private boolean syncStatus() {
      if (!this.hasPermission()) {
         return false;
      } else {
         StatusManager.getInstance().setSinglePath(this.selectedPatternGuid);
         StatusManager.getInstance().setDefaultName(this.selectedPaletteGuid);
         this.getEditSession().setWigSetting(Stylist.getInstance().createWigSetting());
         return true;
      }
   }

   /**
    * Renders the current wig with history and render flags on a new session object built from the
    * edit session, showing the accessory busy text, and shows the preview after the first success.
    * Anything thrown while building or submitting the task is logged, not rethrown.
    */
   private void updatePreview() {
      Log.debug("WigPanel", "updatePreview start");
      this.applySkuAfterState(this.deepLinkHandler);

      try {
         BeautifierTaskInfo taskInfo = this.taskInfoBuilder().withHistory().withRender().build();
         Stylist.getInstance().clearWigModel();
         DataEditCenter session = new DataEditCenter(this.getEditSession());
         Stylist.StylistTask task = (new Stylist.StylistTask.StylistTaskBuilder(session, taskInfo)).setCallback(Stylist.getInstance().previewCallback).setShowBusy(true).setBusyText(BusyIndicatorDialog.Text.ACCESSORY.stringResId).build();
         ListenableFuture future = this.applyStylist(task);
         FutureUtils.addCallback(future, new FutureCallback2<BeautifierTaskInfo>() {
            @Override
            public void onSuccess(BeautifierTaskInfo result) {
               WigPanel.this.showPreviewOnce();
            }
         });
      } catch (Throwable e) {
         Log.warn("WigPanel", "updatePreview", e);
      }

   }

   /**
    * updateWig runs in both cases; a history entry is saved only when it returns true and save is
    * set, e.g. once at the end of a drag.
    */
   private void applyStylistChange(boolean save) {
      if (Stylist.getInstance().updateWig(save) && save) {
         this.applyCurrentTask();
      }

   }

   /**
    * Applies the wig with saveResult after resetting the preview and marking the wig not applied,
    * on a session object whose palette name is blanked. On success with permission the edit
    * buttons update, the busy indicator closes and a second render runs, with history and render
    * only when recordHistory is set; on failure only the busy indicator closes.
    */
   private void applyWigStyle(final boolean recordHistory) {
      Stylist stylist = Stylist.getInstance();
      WigPreviewController.getInstance().resetPreview();
      stylist.setWigApplied(false);
      BeautifierTaskInfo taskInfo = this.taskInfoBuilder().saveResult().build();
      DataEditCenter session = new DataEditCenter(this.getEditSession());
      if (session.getWigSetting() != null) {
         session.getWigSetting().setPaletteName("");
      }

      Stylist.StylistTask task = (new Stylist.StylistTask.StylistTaskBuilder(session, taskInfo)).setShowBusy(true).build();
      this.applyStylistAsync(task, new FutureCallback2<BeautifierTaskInfo>() {
         @Override
         public void onSuccess(BeautifierTaskInfo result) {
            if (WigPanel.this.hasPermission()) {
               WigPanel.this.refreshToolbar();
               WigPanel.this.hideProgress();
               this.refreshPreview(recordHistory);
            }

         }

         @Override
         public void onFailure(Throwable t) {
            WigPanel.this.hideProgress();
         }

         private void refreshPreview(boolean withHistory) {
            // No second render when the selected palette guid maps to the NONE palette primitive.
            if (PanelDataCenter.getPalettePrimitive(WigPanel.this.selectedPaletteGuid) == YMKPrimitiveData.PalettePrimitive.NONE) {
               return;
            }

            WigPanel.this.getPanZoomViewer().setWigLayerVisible(true);
            BeautifierTaskInfo.Builder builder = WigPanel.this.taskInfoBuilder();
            if (withHistory) {
               builder.withHistory().withRender();
            }

            BeautifierTaskInfo refreshTaskInfo = builder.build();
            DataEditCenter refreshSession = new DataEditCenter(WigPanel.this.getEditSession());
            Stylist.StylistTask refreshTask = (new Stylist.StylistTask.StylistTaskBuilder(refreshSession, refreshTaskInfo)).setCallback(Stylist.getInstance().previewCallback).setShowBusy(true).build();
            Log.debug("WigPanel", "initWigButNoDisplay start");
            ListenableFuture future = WigPanel.this.applyStylist(refreshTask);
            FutureUtils.addCallback(future, new FutureCallback2<BeautifierTaskInfo>() {
               @Override
               public void onSuccess(BeautifierTaskInfo result) {
                  WigPanel.this.showPreviewOnce();
               }
            });
         }
      });
   }

   // Shows the wig preview only after the first render.
   private void showPreviewOnce() {
      if (this.panelVisibility) {
         this.panelVisibility = false;
         WigPreviewController.getInstance().showPreview();
      }

   }

   /**
    * Completes at once, leaving the old palette list, when permission fails. Otherwise a new
    * WigPaletteAdapter with item animation off replaces the old one, color items are wired to
    * onPaletteSelected and the palettes are loaded.
    */
   private io.reactivex.Completable loadPaletteMenu(PatternMenuInitType type) {
      if (!this.hasPermission()) {
         return io.reactivex.Completable.complete();
      } else {
         this.colorRecycler = (RecyclerView)this.findChildView(R.id.colorGridView);
         this.colorRecycler.setItemAnimator(null);
         this.paletteAdapter = new WigPaletteAdapter(this.getActivity());
         this.paletteAdapter.setOnTriggerListener(WigPaletteAdapter.ViewType.COLOR.ordinal(), (event) -> {
            return this.onPaletteSelected(event);
         });
         this.colorRecycler.setAdapter(this.paletteAdapter);
         return this.loadPalettes(type);
      }
   }

   /**
    * Re-applies the adapter's pattern first unless the none item is selected, then applies and
    * saves the tapped palette; a full preview render follows only when that pattern step ran and
    * syncStatus succeeds.
    */
   private boolean onPaletteSelected(HolderTypeFactory.TriggerEvent event) {
      boolean patternChanged = this.selectPatternIfChanged();
      this.paletteAdapter.setSelectedPosition(event.getPosition());
      ColorItem item = (ColorItem)this.paletteAdapter.getSelectedItem();
      notifyEditFinished();
      this.applyPaletteSelection();
      this.deepLinkHandler.setPalette(item.getPalette());
      Stylist.getInstance().setWigPalette(item.getPalette());
      if (patternChanged && this.syncStatus()) {
         this.updatePreview();
      }

      return true;
   }

   /**
    * Returns false, changing nothing, when the selected item is the none item. Otherwise, also
    * when nothing is selected, it re-applies the adapter's selected pattern and returns true
    * without comparing it to the current one.
    */
   private boolean selectPatternIfChanged() {
      if (this.patternAdapter.hasSelection() && this.patternAdapter.getItemViewType(this.patternAdapter.getSelectedPosition()) == this.patternAdapter.getNoneViewType()) {
         return false;
      } else {
         this.getPanZoomViewer().setWigLayerVisible(true);
         SkuUnit.Pattern2 pattern = this.patternAdapter.getSelectedPattern();
         this.selectPattern(pattern.getGuid());
         this.deepLinkHandler.setPattern(pattern);
         Stylist.getInstance().setWigPattern(pattern);
         // UPDATE_UI falls into the default branch of applyPatternSelection, so the model is
         // marked changed, the preview reset and a palette resolved.
         this.applyPatternSelection(PatternMenuInitType.UPDATE_UI, pattern.getGuid());
         StatusManager.getInstance().setSinglePath(pattern.getId());
         return true;
      }
   }

   private List fetchPaletteList() throws Exception {
      return this.deepLinkHandler.getPalettes();
   }

   /**
    * Fetches palettes on the io scheduler and binds them on the main thread; unlike
    * loadPaletteMenu it reuses the existing paletteAdapter.
    */
   private io.reactivex.Completable loadPalettes(PatternMenuInitType type) {
      WigPanel panel = this;
      return Single.fromCallable((Callable<List>) () -> {
         return panel.fetchPaletteList();
      }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).flatMapCompletable((items) -> {
         return panel.bindPaletteList(type, items);
      });
   }

   /**
    * UPDATE_UI reselects and writes the session; UNDO_REDO and INIT_AND_USE_MAKEUP_SETTING only
    * reselect, leaving the session as it is; CHANGE_SKU and in-place downloads also render a
    * preview when syncStatus succeeds. INIT does nothing here because applyInitialState runs after
    * this completes.
    */
   private CompletableSource bindPaletteList(PatternMenuInitType type, List items) throws Exception {
      this.paletteAdapter.setItems(items);
      switch(type) {
      case UPDATE_UI:
         this.syncSelections(type);
         this.syncStatus();
         break;
      case UNDO_REDO:
      case INIT_AND_USE_MAKEUP_SETTING:
         this.syncSelections(type);
         break;
      case CHANGE_SKU:
      case APPLY_INPLACE_DOWNLOAD:
         this.syncSelections(type);
         if (this.syncStatus()) {
            this.updatePreview();
         }
      }

      return io.reactivex.Completable.complete();
   }

   /**
    * Highlights deepLinkHandler's pattern and a palette: the stored one for UPDATE_UI, UNDO_REDO
    * and INIT_AND_USE_MAKEUP_SETTING, a freshly resolved one otherwise; then applies
    * deepLinkHandler's current palette.
    */
   private void syncSelections(PatternMenuInitType type) {
      this.selectPattern(this.deepLinkHandler.getPattern().getGuid());
      SkuUnit.Palette palette;
      if (type != PatternMenuInitType.UPDATE_UI && type != PatternMenuInitType.UNDO_REDO && type != PatternMenuInitType.INIT_AND_USE_MAKEUP_SETTING) {
         palette = this.deepLinkHandler.resolvePalette(true);
      } else {
         palette = this.deepLinkHandler.getPalette();
      }

      this.selectPalette(palette.getGuid());
      this.applyPalette(this.deepLinkHandler.getPalette());
   }

   /**
    * Clears the pending flag, applies the adapter's selected palette, refreshes the template
    * button and, if syncStatus succeeds, updates the wig with save so a history entry follows when
    * updateWig reports a change.
    */
   private void applyPaletteSelection() {
      this.setPendingSkuResult(false);
      this.getPanZoomViewer().setWigLayerVisible(true);
      this.applyPalette(((ColorItem)this.paletteAdapter.getSelectedItem()).getPalette());
      this.templateButtonBinding.refresh();
      if (this.syncStatus()) {
         this.applyStylistChange(true);
      }

   }

   /**
    * Keeps selectedPaletteGuid, deepLinkHandler, the Stylist palette and colors in step, then
    * re-applies the seek bar's intensity, e.g. progress 40 gives 60.
    */
   private void applyPalette(SkuUnit.Palette palette) {
      this.selectedPaletteGuid = palette.getGuid();
      this.deepLinkHandler.setPalette(palette);
      Stylist.getInstance().setWigPalette(palette);
      List<YMKPrimitiveData.ColorEntry> colors = PanelDataCenter.getColorEntries((YMKPrimitiveData.PalettePrimitive)palette.getData());
      Stylist.getInstance().setWigColors(colors);
      this.applyIntensity(100 - this.seekBarUnit.getProgress());
   }

   // The seek bar shows the inverse of the stylist intensity.
   private void applyIntensity(int intensity) {
      // Stylist receives a list holding just this one value.
      List<Integer> intensities = new ArrayList<>();
      intensities.add(intensity);
      Stylist.getInstance().setWigIntensities(intensities);
      this.seekBarUnit.setProgress(100 - intensity);
   }

   /**
    * Looks the guid up in the adapter; if absent and the list is not empty, falls back to
    * SkuUnit.indexOfPalette over all listed palettes against deepLinkHandler's palette. The
    * result, possibly -1, is selected and scrolled to.
    */
   private void selectPalette(String guid) {
      int position = this.paletteAdapter.indexOf(guid);
      if (position == -1 && this.paletteAdapter.getItemCount() > 0) {
         List<SkuUnit.Palette> palettes = new LinkedList<>();

         for(int i = 0; i < this.paletteAdapter.getItemCount(); ++i) {
            ColorItem item = (ColorItem)this.paletteAdapter.getItem3(i);
            palettes.add(item.getPalette());
         }

         position = SkuUnit.indexOfPalette(palettes, this.deepLinkHandler.getPalette());
      }

      this.paletteAdapter.setSelectedPosition(position);
      RecyclerViewScrollHelper.scrollToPosition(this.colorRecycler, position);
   }

   /**
    * An unknown guid selects position 0 and also sets deepLinkHandler's pattern to NONE, so later
    * reads of the pattern see NONE.
    */
   private void selectPattern(String guid) {
      int position = this.patternAdapter.indexOfKey(guid);
      if (position <= -1) {
         position = 0;
         this.deepLinkHandler.setPattern(SkuUnit.Pattern2.NONE);
      }

      this.patternAdapter.setSelectedPosition(position);
      RecyclerViewScrollHelper.scrollToPosition(this.patternRecycler, position);
   }

   /**
    * An empty name leaves the session alone; otherwise the name goes into the wig setting and the
    * session is handed to the kernel status manager.
    */
   private void applyPatternName(String name) {
      if (!name.isEmpty()) {
         this.getEditSession().getWigSetting().setPatternName(name);
         KernelAccess.statusManager.setDataEditor(this.getEditSession());
      }

   }

   /**
    * Returns true when the brand pattern's id is in the list. Otherwise deepLinkHandler switches
    * to the first item and false is returned; the list is non-empty here because bindPatternList
    * only starts INIT flows when it has items.
    */
   private boolean ensurePatternSelected() {
      if (this.patternAdapter.indexOfKey(this.deepLinkHandler.getBrandPattern().getId()) < 0) {
         WigPatternAdapter.PatternItem item = (WigPatternAdapter.PatternItem)this.patternAdapter.getItem3(0);
         this.deepLinkHandler.setPattern(item.getPattern());
         return false;
      } else {
         return true;
      }
   }

   /**
    * Clears preview and warp, restores the default intensity, clears the pending flag, then
    * refreshes as a SKU change with reset, which selects NONE and rebuilds the palette menu.
    */
   private io.reactivex.Completable resetToDefault() {
      this.clearPreview();
      Stylist.getInstance().setWigWarped(false);
      this.applyIntensity(this.defaultIntensity);
      this.setPendingSkuResult(false);
      return this.refreshPanelState(PatternMenuInitType.CHANGE_SKU, true);
   }

   /**
    * Warp state returns to not warped with a count of 0, and the viewer reloads its current-view
    * buffer.
    */
   private void clearPreview() {
      VenusHelper.getInstance().clearWigPreview();
      Stylist.getInstance().setWarpState(false, 0);
      this.getPanZoomViewer().reloadBuffer(ImageLoader.BufferName.curView);
   }

   /**
    * Only END counts: each finished warp marks the state warped and raises the count by one, e.g.
    * from 2 to 3.
    */
   @Override
   public void onWigWarpStateChanged(StatusManager.WigWarpState state) {
      if (state == StatusManager.WigWarpState.END) {
         int warpCount = Stylist.getInstance().getWarpState().getWarpCount() + 1;
         Stylist.getInstance().setWarpState(true, warpCount);
      }

   }

   /**
    * Returns -2 when reading the current image state throws; that value then reaches Stylist init
    * and every task builder.
    */
   private int getFaceIndex() {
      try {
         return KernelAccess.currentImageState().faceIndex;
      } catch (Throwable e) {
         Log.error("WigPanel", "faceIndex exception", e);
         return -2;
      }
   }

   /**
    * Alternates on pendingSkuResult. When false, it syncs the session and name, marks the wig
    * applied, hides the wig layer and runs a save-with-history task; the returned future is set
    * with the built task info from onComplete. When true, the flag is cleared and the parent's
    * future is returned, so two calls with no edit between them commit once.
    */
   @Override
   public ListenableFuture<BeautifierTaskInfo> getTaskInfoFuture() {
      if (!this.isPendingSkuResult()) {
         this.setPendingSkuResult(true);
         this.syncStatus();
         Stylist.getInstance().finishWigEditing();
         this.applyPatternName(Stylist.getInstance().getWigPatternName());
         Stylist.getInstance().setWigApplied(true);
         this.getPanZoomViewer().setWigLayerVisible(false);
         final BeautifierTaskInfo taskInfo = this.taskInfoBuilder().withHistory().saveResult().build();
         Stylist.StylistTask task = (new Stylist.StylistTask.StylistTaskBuilder(new DataEditCenter(this.getEditSession()), taskInfo)).build();
         final SettableFuture<BeautifierTaskInfo> future = SettableFuture.create();
         this.applyStylistAsync(task, new FutureCallback2<BeautifierTaskInfo>() {
            @Override
            public void onSuccess(BeautifierTaskInfo result) {
               WigPanel.this.commitBeautifierTask(result);
            }

            @Override
            public void onComplete() {
               // The parent's result is not used; the returned future carries the local task info.
               WigPanel.super.getTaskInfoFuture();
               future.set(taskInfo);
            }

            @Override
            public void onFailure(Throwable t) {
            }
         });
         return future;
      } else {
         this.setPendingSkuResult(false);
         return super.getTaskInfoFuture();
      }
   }

   /**
    * Builds a history-only task info, without render or result save, and hands it to
    * saveGlobalHistory.
    */
   private void applyCurrentTask() {
      BeautifierTaskInfo taskInfo = this.taskInfoBuilder().withHistory().build();
      this.saveGlobalHistory(taskInfo);
   }

   @Override
   public void onResume() {
      super.onResume();
      // The reload runs at most once per store visit because the flag is cleared right after.
      if (this.needsRefresh) {
         this.loadPatternMenu(PatternMenuInitType.UPDATE_UI, false).subscribe(RxRunnables.ignoreResult());
      }

      this.needsRefresh = false;
   }

   @Override
   protected io.reactivex.Completable applyTemplate(TemplateItem template) {
      WigPanel panel = this;
      return this.applySkuPanelAction(this.deepLinkHandler).flatMapCompletable((restored) -> {
         return panel.startPatternInit(restored);
      });
   }

   /**
    * A restored session leaves pendingSkuResult false, a fresh start sets it true. The pattern
    * load is subscribed on its own and the returned Completable completes at once, so
    * applyTemplate does not wait for the lists.
    */
   private CompletableSource startPatternInit(Boolean restored) throws Exception {
      this.restoredFromSession = restored;
      this.setPendingSkuResult(!this.restoredFromSession);
      WigPanel panel = this;
      this.loadPatternMenu(PatternMenuInitType.INIT, this.restoredFromSession).doOnComplete(() -> {
         panel.refreshAfterInit();
      }).subscribe(RxRunnables.ignoreResult());
      return io.reactivex.Completable.complete();
   }

   private void refreshAfterInit() throws Exception {
      this.featureTabUnit.selectTab(this.patternTab);
      this.updateTabVisibility();
      this.applySkuAfterState(this.deepLinkHandler);
   }

   /**
    * Detaches the listeners, releases the WigView and clears it from the preview controller before
    * the parent finishes, so the singleton controller keeps no reference to this view.
    */
   @Override
   protected void onBeautifierFinished() {
      WigView wigView = (WigView)this.findChildView(R.id.wigView);
      wigView.setOnTouchListener(null);
      wigView.setOnDeleteClickListener(null);
      wigView.release();
      WigPreviewController.getInstance().setWigView(null);
      this.getPanZoomViewer().setWigLayerVisible(false);
      WigPreviewController.getInstance().resetPreview();
      super.onBeautifierFinished();
   }

   /**
    * Commits like getTaskInfoFuture but without the toggle: history is added only when no result
    * is pending, and the flag is then set, so repeat calls after one commit save without history.
    * The preview is reset before the task runs and the future is set from onComplete.
    */
   @Override
   public ListenableFuture<BeautifierTaskInfo> getCurrentTaskInfo() {
      final SettableFuture<BeautifierTaskInfo> future = SettableFuture.create();
      this.syncStatus();
      Stylist.getInstance().finishWigEditing();
      this.applyPatternName(Stylist.getInstance().getWigPatternName());
      Stylist.getInstance().setWigApplied(true);
      BeautifierTaskInfo.Builder builder = this.taskInfoBuilder().saveResult();
      if (!this.pendingSkuResult) {
         builder.withHistory();
      }

      this.pendingSkuResult = true;
      final BeautifierTaskInfo taskInfo = builder.build();
      Stylist.StylistTask task = (new Stylist.StylistTask.StylistTaskBuilder(new DataEditCenter(this.getEditSession()), taskInfo)).build();
      WigPreviewController.getInstance().resetPreview();
      Log.trace("WigPanel", "applyStyleForOverlayPanel start", new NotAnError("triggers applyAndSaveSession"));
      this.applyStylistAsync(task, new FutureCallback2<BeautifierTaskInfo>() {
         @Override
         public void onSuccess(BeautifierTaskInfo result) {
            WigPanel.this.commitBeautifierTask(result);
         }

         @Override
         public void onComplete() {
            future.set(taskInfo);
         }

         @Override
         public void onFailure(Throwable t) {
         }
      });
      return future;
   }

   @Override
   public ListenableFuture<BeautifierTaskInfo> getDefaultTaskInfo() {
      this.applyWigStyle(false);
      BeautifierTaskInfo taskInfo = this.taskInfoBuilder().build();
      return Futures.immediateFuture(taskInfo);
   }

   @Override
   public ListenableFuture<BeautifierTaskInfo> getPendingTaskInfo() {
      return this.getCurrentTaskInfo();
   }

   /**
    * Makes an existing wig setting visible or installs an empty one for the SKU, so the check
    * below can only hide the wig layer for a newly created setting. It then applies the preview
    * and starts a default task; onSessionStateReady ignores the returned future.
    */
   private ListenableFuture<BeautifierTaskInfo> prepareDefaultTask() {
      if (this.getEditSession().getWigSetting() != null) {
         this.getEditSession().getWigSetting().setVisible(true);
      } else {
         this.getEditSession().setWigSetting(createEmptyAsset(this.deepLinkHandler.getSkuMetadata()));
      }

      if (!this.getEditSession().getWigSetting().isVisible()) {
         this.getPanZoomViewer().setWigLayerVisible(false);
      }

      WigPreviewController.getInstance().applyPreview();
      return this.getDefaultTaskInfo();
   }

   /**
    * An empty wig setting for the given SKU: empty strings, no colors, zero intensity, a default
    * adjustment and both flags false; used on delete and during undo/redo.
    */
   private static DataEditCenter.MakeupSetting createEmptyAsset(SkuMetadata metadata) {
      List<YMKPrimitiveData.ColorPrimitive> colors = Collections.emptyList();
      BeautyAdjustment adjustment = new BeautyAdjustment();
      return new DataEditCenter.MakeupSetting(metadata, "", "", colors, 0.0F, "", adjustment, false, false);
   }

   /**
    * Commits through getCurrentTaskInfo, then on the completing thread hides the wig layer and
    * resets the preview, passing the task info through unchanged.
    */
   @Override
   public ListenableFuture<BeautifierTaskInfo> getSavedTaskInfo() {
      WigPanel panel = this;
      return Futures.transform(this.getCurrentTaskInfo(), (taskInfo) -> {
         return panel.onTaskDone(taskInfo);
      }, com.google.common.util.concurrent.MoreExecutors.directExecutor());
   }

   private BeautifierTaskInfo onTaskDone(BeautifierTaskInfo taskInfo) {
      this.getPanZoomViewer().setWigLayerVisible(false);
      WigPreviewController.getInstance().resetPreview();
      return taskInfo;
   }

   @Override
   public boolean isReady() {
      return this.hasPermission() && !com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.toolbar.TopToolBar.of(this).isBusy();
   }

   /**
    * Selects the position first so the APPLY_INPLACE_DOWNLOAD load, which keeps the current
    * adapter, applies that pattern; the list scrolls there only after loading completes.
    */
   @Override
   @SuppressLint({"CheckResult"})
   public void applyPattern(final int position) {
      this.patternAdapter.setSelectedPosition(position);
      this.loadPatternMenu(PatternMenuInitType.APPLY_INPLACE_DOWNLOAD, false).subscribe(RxRunnables.onComplete(() -> {
         this.patternRecycler.smoothScrollToPosition(position);
      }));
   }

   @Override
   public SkuPanel.SkuEventListener getSkuEventListener() {
      return this.skuEventListener;
   }

   /**
    * Any SKU item change hides the manual editing button and the wig preview.
    */
   @Override
   public void onItemChanged(SkuUnit skuUnit, int position) {
      super.onItemChanged(skuUnit, position);
      CameraButtonsHelper.of(this.getView(), Integer.valueOf(R.id.editingManualButton)).setVisibility(View.GONE);
      WigPreviewController.getInstance().hidePreview();
   }

   /**
    * Only undo/redo events are handled. The SKU guid is captured before the session is applied so
    * onSessionStateReady can tell whether the SKU changed; the subscription is tracked by
    * addDisposable, errors go to the shared error consumer and tabs and SKU state refresh when
    * done.
    */
   @Override
   public void onImageStateChanged(ImageStateChangedEvent event) {
      super.onImageStateChanged(event);
      SessionState state = event.getSessionState();
      if (event.isUndoRedoEvent()) {
         final String skuGuid = this.deepLinkHandler.getSkuMetadata().getGuid();
         WigPanel panel = this;
         this.addDisposable(this.deepLinkHandler.applySession(state).toSingleDefault(Boolean.valueOf(true)).flatMapCompletable((restored) -> {
            return panel.onSessionStateReady(state, skuGuid, restored);
         }).subscribe(() -> {
            this.refreshAfterDataLoad();
         }, RxSchedulers.ERROR_CONSUMER));
      }

   }

   /**
    * Reloads the wig from the session and prepares a default task. With a wig setting and real
    * pattern and palette, selection, intensity and seek bar follow the session; otherwise
    * everything goes back to NONE with the default intensity and items reload in the background.
    */
   private CompletableSource onSessionStateReady(SessionState state, String previousSkuGuid, Boolean restored) throws Exception {
      final String currentSkuGuid = this.deepLinkHandler.getSkuMetadata().getGuid();
      Stylist.getInstance().reloadWig(this.getEditSession(), this.getFaceIndex());
      this.prepareDefaultTask();
      if (state.getDataEditCenter() != null && state.getDataEditCenter().getWigSetting() != null && this.deepLinkHandler.getPattern() != SkuUnit.Pattern2.NONE && this.deepLinkHandler.getPalette() != SkuUnit.Palette.NONE) {
         this.syncIntensityFromSession();
         SkuUnit.Pattern2 pattern = this.deepLinkHandler.getPattern();
         this.selectedPatternGuid = pattern.getGuid();
         this.selectedPaletteGuid = this.deepLinkHandler.getPalette().getGuid();
         Stylist.getInstance().setWigPattern(pattern);
         this.updateSeekBarVisibility();
         io.reactivex.Completable completable = io.reactivex.Completable.complete();
         // Same SKU: the pattern list stays, the pattern is reselected and palettes reload, or the
         // palette selection is cleared when the pattern guid is empty.
         if (currentSkuGuid.equals(previousSkuGuid)) {
            this.selectPattern(pattern.getGuid());
            if (TextUtils.isEmpty(pattern.getGuid())) {
               this.paletteAdapter.clearSelection();
            } else {
               completable = this.loadPalettes(PatternMenuInitType.UNDO_REDO);
            }
         } else {
            // andThen starts the palette load only after the pattern menu is rebuilt.
            this.patternAdapter.clearSelection();
            completable = this.loadPatternMenu(PatternMenuInitType.UPDATE_UI, false).andThen(this.loadPalettes(PatternMenuInitType.UNDO_REDO));
         }

         return completable;
      } else {
         this.selectPattern(SkuUnit.Pattern2.NONE.getGuid());
         this.selectPalette(SkuUnit.Palette.NONE.getGuid());
         this.selectedPatternGuid = SkuUnit.Pattern2.NONE.getGuid();
         this.selectedPaletteGuid = SkuUnit.Palette.NONE.getGuid();
         this.updateSeekBarVisibility();
         Stylist.getInstance().setWigPattern(SkuUnit.Pattern2.NONE);
         this.applyIntensity(this.defaultIntensity);
         WigPanel panel = this;
         // Runs on its own subscription; the returned Completable does not wait for it.
         this.loadDataAsync().subscribe(RxRunnables.onComplete(() -> {
            panel.refreshAfterDataLoad();
         }));
         return io.reactivex.Completable.complete();
      }
   }

   /**
    * Queries items through the pattern adapter on the io scheduler, then on the main thread puts
    * them into the palette adapter with no selection.
    */
   private io.reactivex.Completable loadDataAsync() {
      WigPanel panel = this;
      return Single.fromCallable((Callable<List>) () -> {
         return panel.loadDataList();
      }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).flatMapCompletable((items) -> {
         return panel.onDataLoaded(items);
      });
   }

   private List loadDataList() throws Exception {
      return this.patternAdapter.queryItems(this.deepLinkHandler);
   }

   private CompletableSource onDataLoaded(List items) throws Exception {
      this.paletteAdapter.setItems(items);
      this.paletteAdapter.clearSelection();
      return io.reactivex.Completable.complete();
   }

   /**
    * 0 and 4 are the values of View.VISIBLE and View.INVISIBLE, so the bar keeps its layout space
    * when hidden.
    */
   private void updateSeekBarVisibility() {
      if (this.hasValidSelection()) {
         this.seekBarUnit.setVisibilityState(0);
      } else {
         this.seekBarUnit.setVisibilityState(4);
      }

   }

   /**
    * Both guids must be non-empty and still known to PanelDataCenter; otherwise the seek bar is
    * hidden, delete is disabled and touch release saves nothing.
    */
   private boolean hasValidSelection() {
      return !TextUtils.isEmpty(this.selectedPatternGuid) && !TextUtils.isEmpty(this.selectedPaletteGuid) && PanelDataCenter.hasPattern(this.selectedPatternGuid) && PanelDataCenter.hasPalette(this.selectedPaletteGuid);
   }

   private void refreshAfterDataLoad() {
      this.updateTabVisibility();
      this.applySkuAfterState(this.deepLinkHandler);
      this.templateButtonBinding.refresh();
   }

   /**
    * Session intensity 65.0 puts the seek bar at 35; nothing changes when the session has no wig
    * setting.
    */
   private void syncIntensityFromSession() {
      if (this.getEditSession().getWigSetting() != null) {
         float intensity = this.getEditSession().getWigSetting().getIntensity();
         this.seekBarUnit.setProgress((int)(100.0F - intensity));
      }

   }

   private void setPendingSkuResult(boolean pending) {
      this.pendingSkuResult = pending;
   }

   private boolean isPendingSkuResult() {
      return this.pendingSkuResult;
   }

   /** The editor's buttons follow the new edit state. */
   private void refreshToolbar() {
      EditViewActivity activity = this.getEditActivity();
      if (activity != null) {
         activity.updateEditButtons();
      }
   }

   /** The panel's busy indicator goes away. */
   private void hideProgress() {
      EditViewActivity activity = this.getEditActivity();
      if (activity != null) {
         activity.getBusySessions().panelSession.close();
      }
   }

   /**
    * A new handler per call; it holds no state of its own.
    */
   private WigDeleteHandler getWigDeleteHandler() {
      return new WigDeleteHandler();
   }

   /** The delete button on the wig preview: only a selected wig can go, and it leaves the session. */
   private final class WigDeleteHandler {
      boolean canDelete() {
         return WigPanel.this.hasValidSelection();
      }

      void delete() {
         WigPanel.this.getEditSession().setWigSetting(createEmptyAsset(WigPanel.this.deepLinkHandler.getSkuMetadata()));
      }
   }

   /**
    * Every task info carries the face index read at build time, -2 if reading it fails.
    */
   private BeautifierTaskInfo.Builder taskInfoBuilder() {
      return BeautifierTaskInfo.builder().setFaceIndex(this.getFaceIndex());
   }

   /**
    * Shows the current pattern's thumbnail and name on the template button; its views are looked
    * up once in the constructor, so it must be created after the panel view exists.
    */
   private final class TemplateButtonBinding {
      private final TextView labelView;
      private final ImageView imageView;
      private final ActivityImageLoader imageLoader;

      TemplateButtonBinding() {
         this.imageLoader = ActivityImageLoader.forActivity(Checks.checkNotNull(WigPanel.this.getActivity()));
         View toolView = WigPanel.this.findChildView(R.id.toolView);
         this.imageView = (ImageView)toolView.findViewById(R.id.panel_beautify_template_button_image);
         this.labelView = (TextView)toolView.findViewById(R.id.panel_beautify_template_item_name);
      }

      /**
       * Uses deepLinkHandler's pattern, falling back to the adapter's selected pattern when that
       * is NONE; before the pattern adapter exists the button is left unchanged.
       */
      final void refresh() {
         YMKPrimitiveData.PatternPrimitive primitive = (YMKPrimitiveData.PatternPrimitive)WigPanel.this.deepLinkHandler.getPattern().getPrimitive();
         if (primitive == YMKPrimitiveData.PatternPrimitive.NONE) {
            if (WigPanel.this.patternAdapter == null) {
               return;
            }

            primitive = (YMKPrimitiveData.PatternPrimitive)WigPanel.this.patternAdapter.getSelectedPattern().getPrimitive();
         }

         String thumbnail = primitive.getThumbnail();
         CharSequence label = this.resolveLabel(primitive);
         this.imageLoader.displayUrl(thumbnail, this.imageView);
         this.setLabel(this.labelView, label);
      }

      /**
       * Product patterns take the display name of the matching wig product, others their own name
       * text; any exception, a missing product included, gives an empty label, which setLabel
       * hides.
       */
      private CharSequence resolveLabel(YMKPrimitiveData.PatternPrimitive primitive) {
         try {
            if (primitive.isProduct().booleanValue()) {
               return Objects.requireNonNull(WigHatSkuUtils.findProduct(primitive.getGuid(), WigPanel.this.getBeautyMode())).getDisplayName();
            } else {
               return primitive.getNameInfo().getText();
            }
         } catch (Exception e) {
            return "";
         }
      }

      private void setLabel(TextView view, CharSequence label) {
         // INVISIBLE rather than GONE keeps the label's space in the layout.
         view.setVisibility(!TextUtils.isEmpty(label) ? View.VISIBLE : View.INVISIBLE);
         view.setText(label);
      }
   }
}

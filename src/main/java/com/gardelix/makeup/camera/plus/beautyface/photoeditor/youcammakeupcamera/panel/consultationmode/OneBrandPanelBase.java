/*
 * Drives a live-camera makeup panel with a list of brand palettes and a sub-menu of patterns that
 * a pattern button slides in and out. setupViews binds the views and adapters, and
 * onApplyStateChanged reloads palettes and patterns, resolves the selection in each and applies
 * the palette. A palette tap runs scrollToPattern, which stores the palette in skuController,
 * pushes its colours to EffectManager, reloads the patterns and starts the filter load. A pattern
 * tap runs onPatternSelected. During sub-menu animations a barrier view swallows touches, and the
 * camera host hears of changes only when it implements CameraViewCallbacks.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.BusySession;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.RecyclerViewScrollHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuItemBinder;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.CameraViewCallbacks;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.BaseItemAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.LiveMakeupPanel;
import com.pf.common.rx.RxRunnables;
import com.pf.common.utility.ResourceUtils;
import com.pf.makeupcam.camera.EffectManager;
import com.pf.ymk.model.YMKPrimitiveData;

import w.BarrierView;

public abstract class OneBrandPanelBase extends OneBrandBasePanel {
    private BarrierView barrierView;
    RecyclerView mainRecyclerView;
    protected ColorAdapter<?, ?> paletteAdapter;
    protected OneBrandPatternAdapter patternAdapter;
    RecyclerView subMenuRecyclerView;
    View patternButton;
    View productInfoView;
    private final View.OnLayoutChangeListener layoutChangeListener = (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> OneBrandPanelBase.this.onLayoutChanged(view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
    /**
     * Remembers the pattern button's last seen visibility, starting at VISIBLE, and acts only when
     * it changes. When the button turns INVISIBLE or GONE, it calls notifyPatternToggled with
     * true, so later layouts at the same visibility send nothing.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        private int visibility = View.VISIBLE;

        @Override
        public void onGlobalLayout() {
            if (OneBrandPanelBase.this.patternButton.getVisibility() != this.visibility) {
                this.visibility = OneBrandPanelBase.this.patternButton.getVisibility();
                if (this.visibility != View.VISIBLE) {
                    OneBrandPanelBase.this.notifyPatternToggled(OneBrandPanelBase.this.patternButton, true);
                }
            }
        }
    };

    /**
     * Passes the flag straight to the host's setCaptureEnabled. If makeupCamera does not implement
     * CameraViewCallbacks, this method and the two notify methods below do nothing.
     */
    protected void notifySubMenuShown(boolean showPivotCounter) {
        if (makeupCamera instanceof CameraViewCallbacks) {
            ((CameraViewCallbacks) makeupCamera).setCaptureEnabled(showPivotCounter);
        }
    }

    /**
     * Passes the flag to the host's setGridVisible; it is called when a sub-menu animation ends.
     */
    protected void notifySubMenuHidden(boolean showCaptureButton) {
        if (makeupCamera instanceof CameraViewCallbacks) {
            ((CameraViewCallbacks) makeupCamera).setGridVisible(showCaptureButton);
        }
    }

    protected void notifyPatternToggled(View buttonGroupLayout, boolean show) {
        if (makeupCamera instanceof CameraViewCallbacks) {
            ((CameraViewCallbacks) makeupCamera).setViewVisible(buttonGroupLayout, show);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(initPanel(), container, false);
        // On attach, the panel sends notifyPatternToggled(false) for the pattern button. On
        // detach, it sends true, unhooks the two listeners added in bindViews and then removes
        // this listener, so the listener serves one attach and detach cycle only.
        this.rootView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                View buttonGroupLayout = v.findViewById(R.id.liveCamShowPatternButton);
                if (buttonGroupLayout != null) {
                    OneBrandPanelBase.this.notifyPatternToggled(buttonGroupLayout, false);
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // patternButton stays null until bindViews has run, so a root detached before
                // setupViews skips the unhooking.
                if (OneBrandPanelBase.this.patternButton != null) {
                    OneBrandPanelBase.this.notifyPatternToggled(OneBrandPanelBase.this.patternButton, true);
                    OneBrandPanelBase.this.patternButton.removeOnLayoutChangeListener(OneBrandPanelBase.this.layoutChangeListener);
                    v.getViewTreeObserver().removeOnGlobalLayoutListener(OneBrandPanelBase.this.globalLayoutListener);
                }
                OneBrandPanelBase.this.rootView.removeOnAttachStateChangeListener(this);
            }
        });
        return this.rootView;
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        this.bindViews();
        this.initViews();
    }

    /**
     * Re-fetches the adapters and fills the palette list synchronously, then returns the
     * asynchronous pattern load. Callers should therefore touch both lists only after the returned
     * Completable completes.
     */
    protected io.reactivex.Completable initAndLoadPatterns() {
        this.initViews();
        this.submitFilterTask();
        return this.logTryoutEvent();
    }

    /**
     * clearItems empties the palette adapter before setPalettes, so a reload replaces the old
     * palettes instead of adding to them. The tap listeners are installed last, on the adapter
     * that mainRecyclerView now shows.
     */
    void submitFilterTask() {
        new SkuItemBinder(this.skuController.getPanel()).bindPanel(this.paletteAdapter);
        this.paletteAdapter.clearItems();
        this.paletteAdapter.setPalettes(this.skuController.getDefaultPalettes());
        this.mainRecyclerView.setAdapter(this.paletteAdapter);
        this.initSkuFromIntent();
    }

    /**
     * Clears the pattern list, loads the controller's patterns and finishes the UI work on the
     * main thread. The button becomes INVISIBLE (4) when there is at most one pattern and VISIBLE
     * (0) otherwise, and its activated state mirrors the sub-menu's visibility. The adapter is
     * then attached and its tap listener installed. For example, one loaded pattern gives a count
     * of 1, which hides the button and collapses an open sub-menu. fromCallable discards the
     * returned Completable.complete(), so the stream completes once the block returns.
     */
    io.reactivex.Completable logTryoutEvent() {
        this.patternAdapter.clearItems();
        return this.patternAdapter.loadPatternItems(this.skuController.getPatterns()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).ignoreElement().andThen(io.reactivex.Completable.fromCallable(() -> {
            OneBrandPanelBase.this.patternButton.setVisibility(OneBrandPanelBase.this.patternAdapter.getItemCount() <= 1 ? 4 : 0);
            OneBrandPanelBase.this.patternButton.setActivated(OneBrandPanelBase.this.subMenuRecyclerView.getVisibility() == View.VISIBLE);
            OneBrandPanelBase.this.subMenuRecyclerView.setAdapter(OneBrandPanelBase.this.patternAdapter);
            OneBrandPanelBase.this.findMainMenuRecycler();
            if (OneBrandPanelBase.this.patternButton.getVisibility() != View.VISIBLE) {
                OneBrandPanelBase.this.hideSubMenuAnimated();
            }

            return io.reactivex.Completable.complete();
        }));
    }

    /**
     * Always deactivates the button but animates only when the sub-menu is visible, so with the
     * sub-menu already hidden nothing else changes. At the start it raises the barrier and reports
     * notifySubMenuShown(false). At the end it reports notifySubMenuHidden(false) and drops the
     * barrier, while the helper sets the sub-menu GONE.
     */
    void hideSubMenuAnimated() {
        patternButton.setActivated(false);
        if (subMenuRecyclerView.getVisibility() == View.VISIBLE) {
            Animator animator = AnimationHelper.hidePanelAnimator(subMenuRecyclerView, patternButton, productInfoView);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    OneBrandPanelBase.this.notifySubMenuHidden(false);
                    OneBrandPanelBase.this.hideBarrier();
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    OneBrandPanelBase.this.showBarrier();
                    OneBrandPanelBase.this.notifySubMenuShown(false);
                }
            });
            animator.start();
        }

    }

    /**
     * Each layout-change callback for the pattern button sends notifyPatternToggled(false) for it.
     */
    private void onLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        this.notifyPatternToggled(v, false);
    }

    private void bindViews() {
        this.barrierView = (BarrierView) this.findView(R.id.showAnimBarrierView);
        this.barrierView.setOnBarrierTouchListener((view, event, consumed) -> onBarrierTouch(view, event, consumed));
        this.productInfoView = this.findView(R.id.product_item_info);
        this.patternButton = this.findView(R.id.liveCamShowPatternButton);
        this.patternButton.setOnClickListener(view -> {
            toggleSubMenu(view);
        });
        // Both listeners are removed again by the root view's detach callback registered in
        // onCreateView.
        this.patternButton.addOnLayoutChangeListener(this.layoutChangeListener);
        this.patternButton.getViewTreeObserver().addOnGlobalLayoutListener(this.globalLayoutListener);
    }

    /**
     * Hides only when the button is activated and the sub-menu is visible; any other combination
     * shows it, including an activated button with a hidden sub-menu. wasVisible is read before
     * the animation, so the listeners report the state being entered. Opening a hidden sub-menu
     * sends notifySubMenuShown(true) at the start and notifySubMenuHidden(true) at the end, while
     * closing sends false to both. The button is disabled for the whole animation so a tap cannot
     * start a second one. Its activated state flips right after start, not at the end.
     */
    private void toggleSubMenu(View patternButton) {
        Animator animator;
        boolean wasVisible = this.subMenuRecyclerView.getVisibility() == View.VISIBLE;
        if (patternButton.isActivated() && wasVisible) {
            animator = AnimationHelper.hidePanelAnimator(this.subMenuRecyclerView, this.patternButton, this.productInfoView);
        } else {
            animator = AnimationHelper.showPanelAnimator(this.subMenuRecyclerView, this.patternButton, this.productInfoView);
        }

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                OneBrandPanelBase.this.notifySubMenuHidden(!wasVisible);
                OneBrandPanelBase.this.hideBarrier();
                patternButton.setEnabled(true);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                OneBrandPanelBase.this.showBarrier();
                OneBrandPanelBase.this.notifySubMenuShown(!wasVisible);
                patternButton.setEnabled(false);
            }
        });
        animator.start();
        patternButton.setActivated(!patternButton.isActivated());
    }

    private void showBarrier() {
        this.barrierView.setVisibility(View.VISIBLE);
    }

    private void hideBarrier() {
        this.barrierView.setVisibility(View.GONE);
    }

    // Swallows every touch on the barrier while an animation runs.
    private static boolean onBarrierTouch(View view, MotionEvent event, boolean consumed) {
        return true;
    }

    /**
     * Takes the main recycler and the palette adapter from the subclass hooks and builds a new
     * pattern adapter on each call. Because initAndLoadPatterns calls this again, the
     * patternAdapter field is replaced on every load, and the new adapter reaches the sub-menu
     * only in logTryoutEvent.
     */
    private void initViews() {
        this.mainRecyclerView = this.getMainMenuRecycler();
        this.paletteAdapter = this.getSecondaryAdapter();
        this.subMenuRecyclerView = (RecyclerView) this.findView(R.id.livePanelSubMenuRecyclerView);
        this.patternAdapter = this.createPatternAdapter(this.subMenuRecyclerView);
    }

    /**
     * Installs the tap listener for PATTERN rows: a tap runs LiveMakeupPanel.onItemTriggered and
     * then onPatternSelected with the row's position. It runs each time logTryoutEvent finishes,
     * after the adapter has been attached.
     */
    protected void findMainMenuRecycler() {
        this.patternAdapter.setOnTriggerListener(OneBrandPatternAdapter.LivePatternAdapter.ViewType.PATTERN.ordinal(), new HolderTypeFactory.OnTriggerListener() {
            @Override
            public boolean onTrigger(HolderTypeFactory.TriggerEvent event) {
                LiveMakeupPanel.onItemTriggered();
                OneBrandPanelBase.this.onPatternSelected(event.getPosition());
                return true;
            }
        });
    }


    protected int initPanel() {
        return R.layout.panel_unit_live_2gridview_onebrand;
    }

    /**
     * A COLOR row tap selects that palette through scrollToPattern. A NONE row tap only marks that
     * row selected and runs resetState, which hides the pattern button and empties the pattern
     * list.
     */
    void initSkuFromIntent() {
        this.paletteAdapter.setOnTriggerListener(OneBrandPaletteAdapter.LivePaletteAdapter.ViewType.COLOR.ordinal(), new HolderTypeFactory.OnTriggerListener() {
            @Override
            public boolean onTrigger(HolderTypeFactory.TriggerEvent event) {
                LiveMakeupPanel.onItemTriggered();
                OneBrandPanelBase.this.scrollToPattern(event.getPosition());
                return true;
            }
        });
        this.paletteAdapter.setOnTriggerListener(OneBrandPaletteAdapter.LivePaletteAdapter.ViewType.NONE.ordinal(), new HolderTypeFactory.OnTriggerListener() {
            @Override
            public boolean onTrigger(HolderTypeFactory.TriggerEvent event) {
                LiveMakeupPanel.onItemTriggered();
                OneBrandPanelBase.this.paletteAdapter.setSelectedPosition(event.getPosition());
                OneBrandPanelBase.this.resetState();
                return true;
            }
        });
    }

    @Override
    protected void onPatternSelected(int position) {
        this.patternAdapter.setSelectedPosition(position);
        if (this.paletteAdapter.getSelectedPosition() == -1) {
            this.paletteAdapter.setSelectedPosition(0);
        }

        RecyclerViewScrollHelper.scrollAndCenterPosition(this.subMenuRecyclerView, position);
        this.startFilterLoad();
    }

    @Override
    protected boolean hasBrandLayout() {
        return true;
    }

    @Override
    protected void scrollToPattern(int position) {
        this.paletteAdapter.setSelectedPosition(position);
        RecyclerViewScrollHelper.scrollAndCenterPosition(this.mainRecyclerView, position);
        SkuUnit.Palette palette = ((ColorAdapter.ColorItem) this.paletteAdapter.getSelectedItem()).getPalette();
        this.skuController.setBrandPalette(palette);
        this.skuController.setModified(true);
        this.applyPatternChange(palette);
        this.applyColors(palette.getColors());
        this.loadPatternListWithSelection().subscribe(RxRunnables.onComplete(() -> {
            OneBrandPanelBase.this.startFilterLoad();
        }));
    }

    /** Records the chosen palette's colours as this mode's colours until the filter applies them. */
    protected void applyColors(java.util.List<? extends YMKPrimitiveData.ColorPrimitive> colors) {
        EffectManager.getInstance().setColors(this.getBeautyMode(), new java.util.ArrayList<YMKPrimitiveData.ColorPrimitive>(colors));
    }

    /**
     * Stores the selected palette again before the reload, then selects the pattern at
     * findSelectedItemIndex. When that index is -1 or lower, it selects the first pattern (0)
     * instead.
     */
    protected io.reactivex.Completable loadPatternListWithSelection() {
        this.skuController.setBrandPalette(((ColorAdapter.ColorItem) this.paletteAdapter.getSelectedItem()).getPalette());
        return this.logTryoutEvent().andThen(io.reactivex.Completable.fromCallable(() -> {
            int patternIndex = OneBrandPanelBase.this.findSelectedItemIndex();
            if (patternIndex > -1) {
                OneBrandPanelBase.this.patternAdapter.setSelectedPosition(patternIndex);
            } else {
                OneBrandPanelBase.this.patternAdapter.setSelectedPosition(0);
            }

            return io.reactivex.Completable.complete();
        }));
    }

    /**
     * Both -1 and position 0 count as unresolved, so the series index is tried next. If that is
     * also 0 or lower and SkuManager2 does not match the controller's SKU type and GUID, row 1 is
     * chosen. For example, -1, then -1, then no match gives 1. With a match, the -1 is kept and
     * written back, which sends onApplyStateChanged down its notifyFilterChanged branch.
     */
    protected int resolveBrandSelection() {
        int result = this.paletteAdapter.getSelectedPosition();
        if (result <= 0) {
            result = this.findSelectedSeriesIndex();
        }

        if (result <= 0 && !SkuManager2.getInstance().matches(this.skuController.getSkuMetadata().getType(), this.skuController.getSkuMetadata().getGuid())) {
            result = 1;
        }

        this.paletteAdapter.setSelectedPosition(result);
        return result;
    }

    /**
     * Follows the same steps as resolveBrandSelection, except only -1 and lower count as
     * unresolved and the fallback is the first pattern, 0. The result, even -1, is written back to
     * the adapter.
     */
    protected int resolvePatternSelection() {
        int result = this.patternAdapter.getSelectedPosition();
        if (result <= -1) {
            result = this.findSelectedItemIndex();
        }

        if (result <= -1 && !SkuManager2.getInstance().matches(this.skuController.getSkuMetadata().getType(), this.skuController.getSkuMetadata().getGuid())) {
            result = 0;
        }

        this.patternAdapter.setSelectedPosition(result);
        return result;
    }

    @Override
    protected void resetState() {
        super.resetState();
        this.patternButton.setVisibility(View.GONE);
        this.hideSubMenuAnimated();
        this.createTryoutEvent();
    }

    protected void createTryoutEvent() {
        this.patternAdapter.clearItems();
    }

    @Override
    protected OneBrandPatternAdapter getPatternAdapter() {
        return this.patternAdapter;
    }

    @Override
    protected RecyclerView getPatternRecycler() {
        return this.subMenuRecyclerView;
    }

    @Override
    protected ColorAdapter<?, ?> getMainMenuAdapter() {
        return this.paletteAdapter;
    }

    @Override
    protected void onApplyStateChanged(boolean padEvent) {
        BusySession s = createBusySession();
        // The busy session is closed through doAfterTerminate(...), which is expected to run when the load stream
        // ends, whether it completes or fails.
        this.initAndLoadPatterns().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doAfterTerminate(s::close).subscribe(RxRunnables.onComplete(() -> {
            OneBrandPanelBase.this.hideSubMenuAnimated();
            OneBrandPanelBase.this.syncSelections();
            OneBrandPanelBase.this.resolveBrandSelection();
            OneBrandPanelBase.this.resolvePatternSelection();
            if (OneBrandPanelBase.this.paletteAdapter.getSelectedPosition() != -1) {
                OneBrandPanelBase.this.onBrandChanged(OneBrandPanelBase.this.getRotation());
                OneBrandPanelBase.this.applyPatternChange(((ColorAdapter.ColorItem) OneBrandPanelBase.this.paletteAdapter.getSelectedItem()).getPalette());
                if (padEvent) {
                    OneBrandPanelBase.this.startFilterLoad();
                }
            } else {
                OneBrandPanelBase.this.notifyFilterChanged(false);
            }
        }));
    }

    @Override
    protected boolean isCurrentSkuSelected() {
        // A null pattern adapter or an invalid selected pattern position makes this false,
        // whatever the base class reports.
        boolean wasPatternSelected = this.getPatternAdapter() != null && this.getPatternAdapter().isValidPosition(this.getPatternAdapter().getSelectedPosition());
        return super.isCurrentSkuSelected() && wasPatternSelected;
    }

    @Override
    protected OneBrandPatternAdapter createPatternAdapter(RecyclerView patternRecycler) {
        return new OneBrandPatternAdapter.LivePatternAdapter(this, patternRecycler);
    }

    /** Told the new index when the brand (palette list orientation) changes; none by default. */
    protected android.view.OrientationEventListener orientationListener;

    protected BaseItemAdapter<?, ?> getPaletteAdapter() {
        return this.paletteAdapter;
    }

    /**
     * Tells the optional orientation listener first, then re-orients the palette adapter. The
     * recycler's adapter is set to null and back around the change so every row is bound again
     * with the new orientation. The panel from skuController is re-oriented as well, and toolView
     * is rotated: index 1 gives 90°, index 3 gives 270°, and index 2 or any other value gives 0°.
     */
    protected void onBrandChanged(int index) {
        if (this.orientationListener != null) {
            this.orientationListener.onOrientationChanged(index);
        }

        BaseItemAdapter<?, ?> tmpAdapter = this.getPaletteAdapter();
        if (this.mainRecyclerView != null && tmpAdapter != null) {
            this.mainRecyclerView.setAdapter(null);
            this.paletteAdapter.setOrientation(index);
            this.paletteAdapter.notifyItemsChanged();
            this.mainRecyclerView.setAdapter(tmpAdapter);
        }

        if (this.skuController != null && this.skuController.getPanel() != null) {
            this.skuController.getPanel().setOrientation(index);
        }

        if (this.getView() != null) {
            this.findView(R.id.one_brand_back_button_icon);
            View toolView = this.findView(R.id.toolView);
            float toolBarRotation = 0.0F;
            switch(index) {
                case 1:
                    toolBarRotation = 90.0F;
                    break;
                case 2:
                default:
                    toolBarRotation = 0.0F;
                    break;
                case 3:
                    toolBarRotation = 270.0F;
            }

            if (toolView != null) {
                toolView.setRotation(toolBarRotation);
            }
        }

    }


    /**
     * Does nothing before the panel is ready or while the palette list is empty. Otherwise it
     * syncs selections and selects the palette row that computeTargetPattern derives from the list
     * size and the current selection, running the full scrollToPattern chain.
     */
    public void refreshPatternsIfAny() {
        if (this.isReady()) {
            int size = this.paletteAdapter.getItemCount();
            if (size != 0) {
                this.syncSelections();
                int target = OneBrandBasePanel.computeTargetPattern(size, this.paletteAdapter.getSelectedPosition());
                this.scrollToPattern(target);
            }

        }
    }

    /**
     * Builds the sub-menu open and close animations. Each translate animator fixes its end value
     * from the view's translation at the moment it is created. Follow-up animators are therefore
     * built inside onAnimationEnd so they start from where the previous one stopped. Those
     * follow-ups are started on their own and are not part of the returned set.
     */
    static final class AnimationHelper {
        /**
         * Opening first turns the button +90° over 264 ms. It then fades and slides the sub-menu
         * in while lifting the button, and the product info when present, by the container height.
         * The sub-menu becomes VISIBLE when that second stage starts.
         */
        static Animator showPanelAnimator(View subMenu, View patternButton, View productInfo) {
            AnimatorSet animatorSet = new AnimatorSet();
            if (productInfo == null) {
                animatorSet.playTogether(slideInAnimator(subMenu), slideOutAnimator(patternButton));
            } else {
                animatorSet.playTogether(slideInAnimator(subMenu), slideOutAnimator(patternButton), slideOutAnimator(productInfo));
            }

            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    subMenu.setVisibility(View.VISIBLE);
                }
            });
            AnimatorSet animatorSet2 = new AnimatorSet();
            animatorSet2.playSequentially(new Animator[]{rotateAnimator(patternButton, 90.0F), animatorSet});
            return animatorSet2;
        }

        /**
         * Closing first turns the button back by -90° over 264 ms. It then fades the sub-menu out
         * over 561 ms while sliding the button and product info down by the container height,
         * which undoes the lift from showPanelAnimator. The sub-menu becomes GONE at the end.
         */
        static Animator hidePanelAnimator(View subMenu, View patternButton, View productInfo) {
            AnimatorSet animatorSet = new AnimatorSet();
            if (productInfo == null) {
                animatorSet.playTogether(fadeOutAnimator(subMenu), slideDownAnimator(patternButton));
            } else {
                animatorSet.playTogether(fadeOutAnimator(subMenu), slideDownAnimator(patternButton), slideDownAnimator(productInfo));
            }

            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    subMenu.setVisibility(View.GONE);
                }
            });
            AnimatorSet animatorSet2 = new AnimatorSet();
            animatorSet2.playSequentially(new Animator[]{rotateAnimator(patternButton, -90.0F), animatorSet});
            return animatorSet2;
        }

        private static Animator rotateAnimator(View v, float rotationDegree) {
            return rotateByAnimator(264L, v, rotationDegree);
        }

        /**
         * The view rises by t3dp over 231 ms, then a settle animator moves it back down by the
         * same amount over 330 ms. Meanwhile alpha runs from 0 to 1 over 561 ms, the same 231 +
         * 330 total, so the view ends at its starting position and fully opaque.
         */
        private static Animator slideInAnimator(final View view) {
            final Animator riseAnimator = translateYAnimator(231L, view, -ResourceUtils.getDimension(R.dimen.t3dp));
            riseAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    Animator settleAnimator = translateYAnimator(330L, view, ResourceUtils.getDimension(R.dimen.t3dp));
                    settleAnimator.start();
                }
            });
            Animator alphaAnimator = fadeAnimator(561L, view, 0.0F, 1.0F);
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(new Animator[]{riseAnimator, alphaAnimator});
            return animatorSet;
        }

        /**
         * The view lifts by the container height over 264 ms, overshoots by a further t4dp in 99
         * ms and returns by t4dp in 132 ms. This small bounce ends exactly one container height
         * up, 495 ms after it began.
         */
        private static Animator slideOutAnimator(final View view) {
            Animator riseAnimator = translateYAnimator(264L, view, -ResourceUtils.getDimension(R.dimen.consultation_camera_pattern_container_height));
            riseAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    Animator bounceAnimator = translateYAnimator(99L, view, -ResourceUtils.getDimension(R.dimen.t4dp));
                    bounceAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            Animator settleAnimator = translateYAnimator(132L, view, ResourceUtils.getDimension(R.dimen.t4dp));
                            settleAnimator.start();
                        }
                    });
                    bounceAnimator.start();
                }
            });
            return riseAnimator;
        }

        private static Animator slideDownAnimator(View view) {
            return translateYAnimator(561L, view, ResourceUtils.getDimension(R.dimen.consultation_camera_pattern_container_height));
        }

        private static Animator fadeOutAnimator(View view) {
            return fadeAnimator(561L, view, 1.0F, 0.0F);
        }

        private static Animator translateYAnimator(long duration, View view, float deltaY) {
            // The end value is the current translation plus the delta, read now. Given only an end
            // value, ObjectAnimator starts from the property's value when the animation begins.
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, new float[]{view.getTranslationY() + deltaY});
            objectAnimator.setDuration(duration);
            return objectAnimator;
        }

        private static Animator fadeAnimator(long duration, View view, float fromAlpha, float toAlpha) {
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, View.ALPHA, new float[]{fromAlpha, toAlpha});
            objectAnimator.setDuration(duration);
            return objectAnimator;
        }

        private static Animator rotateByAnimator(long duration, View view, float rotateDegree) {
            // Unlike translateYAnimator, both start and end are fixed at creation, so the view
            // jumps to the rotation read now if its rotation changed before the animation starts.
            ObjectAnimator rotateAnimator = ObjectAnimator.ofFloat(view, View.ROTATION, new float[]{view.getRotation(), view.getRotation() + rotateDegree});
            rotateAnimator.setDuration(duration);
            return rotateAnimator;
        }

    }
}

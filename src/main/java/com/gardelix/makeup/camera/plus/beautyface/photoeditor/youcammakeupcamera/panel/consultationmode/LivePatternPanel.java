/*
 * Drives a live-camera makeup panel with two horizontal lists: a palette list
 * (mainMenuRecyclerView) filled from skuUnit's colors, and a pattern list (subMenuRecyclerView)
 * that a pattern button slides in and out with an animation. refreshPanel runs sendTryoutEvent,
 * which binds views, fills the palette at once and returns a Completable that loads patterns and
 * then, on the main thread, sets the button and registers pattern taps. Tapping a palette item
 * goes through onBrandChanged and loadAndSelect, which reloads patterns for that palette before
 * selecting one and applying the filter. While a list animation runs, a barrier view swallows
 * touches, and changes to the button and list are passed to the camera when makeupCamera
 * implements CameraViewCallbacks.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.BusySession;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.RecyclerViewScrollHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.AccessibilityUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.CameraViewCallbacks;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.LiveMakeupPanel;

import com.pf.common.rx.RxRunnables;
import com.pf.common.utility.PermissionChecker;

import java.util.Objects;
import java.util.concurrent.Callable;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import w.BarrierView;

public abstract class LivePatternPanel extends MultiBrandBasePanel {
    /**
     * Made VISIBLE only while a sub menu animation runs; its touch listener consumes every touch,
     * so taps cannot reach views underneath mid-animation.
     */
    private BarrierView barrierView;
    /**
     * Holds the palette list; getPaletteRecycler returns subMenuRecyclerView instead.
     */
    RecyclerView mainMenuRecyclerView;
    protected com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorAdapter<?, ?> paletteAdapter;
    RecyclerView subMenuRecyclerView;
    protected MultiBrandPatternAdapter patternAdapter;
    View productInfoView, patternButton;
    /**
     * Reports every layout change of the pattern button to notifyPatternToggled with status false,
     * ignoring the bounds.
     */
    private final View.OnLayoutChangeListener layoutChangeListener = (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
            onLayoutChanged(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);

    /**
     * Reports only visibility changes of the pattern button to anything other than VISIBLE, each
     * with status true; for example VISIBLE to INVISIBLE notifies, INVISIBLE to GONE notifies
     * again, and GONE to VISIBLE just records the value.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        private int lastVisibility = View.VISIBLE;

        @Override
        public void onGlobalLayout() {
            if (patternButton.getVisibility() != lastVisibility) {
                lastVisibility = patternButton.getVisibility();
                if (lastVisibility != View.VISIBLE) {
                    notifyPatternToggled(patternButton, true);
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching to container; the layout comes from getLayoutResId, which a
        // subclass can override.
        rootView = inflater.inflate(getLayoutResId(), container, false);
        rootView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // Looks the button up from the attached view rather than the field, so this works
                // whether or not bindListeners has already run; layouts without the button are
                // skipped.
                View pattern = v.findViewById(R.id.liveCamShowPatternButton);
                if (pattern == null) {
                    return;
                }
                notifyPatternToggled(pattern, false);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // Undoes the listener registration done in bindListeners; the null check covers a
                // detach before bindListeners ran.
                if (patternButton != null) {
                    notifyPatternToggled(patternButton, true);
                    patternButton.removeOnLayoutChangeListener(layoutChangeListener);
                    patternButton.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
                }
                // The listener removes itself, so later attach or detach events of the same root
                // are no longer handled.
                rootView.removeOnAttachStateChangeListener(this);
            }
        });
        return rootView;
    }

    @Override
    protected void applyConsultationStyling() {
        super.applyConsultationStyling();
        // bindListeners finds the barrier, product info and button views, which initViews does not
        // set.
        bindListeners();
        initViews();
    }

    /**
     * Rebinds views, fills the palette synchronously, then returns the pattern load, whose final
     * step runs only after a subscriber is attached and loading completes.
     */
    protected Completable sendTryoutEvent() {
        initViews();
        loadFromIntent();
        return initMainMenu();
    }

    void loadFromIntent() {
        // The binder is attached to paletteAdapter before its items are replaced.
        new com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuItemBinder(skuUnit.getPanel())
                .bindPanel(paletteAdapter);

        // Items are cleared and reset before the adapter is attached, and the tap listeners are
        // registered afterwards.
        paletteAdapter.clearItems();
        paletteAdapter.setItems(skuUnit.getColors());
        mainMenuRecyclerView.setAdapter(paletteAdapter);
        bindPaletteTriggers();
    }

    /**
     * Patterns are cleared at once; the loaded value is ignored, and refreshPatternState is moved
     * to the main thread because it changes views.
     */
    Completable initMainMenu() {
        patternAdapter.clearItems();
        return patternAdapter.loadPatterns(skuUnit.getPatterns())
                .observeOn(AndroidSchedulers.mainThread())
                .ignoreElement()
                .andThen(Completable.fromCallable((Callable<Object>) () -> refreshPatternState()));
    }

    private Object refreshPatternState() throws Exception {
        // With zero or one pattern the button becomes INVISIBLE, keeping its space; for example
        // one pattern gives INVISIBLE, and the check below then closes any open pattern list.
        patternButton.setVisibility(patternAdapter.getItemCount() <= 1 ? View.INVISIBLE : View.VISIBLE);
        // Activated mirrors whether the pattern list is currently shown.
        patternButton.setActivated(subMenuRecyclerView.getVisibility() == View.VISIBLE);
        subMenuRecyclerView.setAdapter(patternAdapter);
        refreshIfReady();
        if (patternButton.getVisibility() != View.VISIBLE) {
            createTryoutEvent();
        }
        // fromCallable ignores this returned value; only completion matters.
        return Completable.complete();
    }

    void createTryoutEvent() {
        // Always deactivates the button, but animates only when the pattern list is visible;
        // otherwise nothing else changes.
        patternButton.setActivated(false);
        if (subMenuRecyclerView.getVisibility() == View.VISIBLE) {
            Animator animator = OneBrandPanelBase.AnimationHelper.hidePanelAnimator(subMenuRecyclerView, patternButton, productInfoView);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    setPanelOpen(false);
                    hideBarrier();
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    showBarrier();
                    // Camera capture is turned off as soon as the closing animation starts, while
                    // the panel flag and barrier wait for its end.
                    setSubMenuOpen(false);
                }
            });
            animator.start();
        }
    }

    private void onLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        notifyPatternToggled(v, false);
    }

    /**
     * Must run before any toggle or animation, since those use barrierView, patternButton and
     * productInfoView; each call adds listeners again, which are removed on detach.
     */
    private void bindListeners() {
        barrierView = (BarrierView) findView(R.id.showAnimBarrierView);
        barrierView.setOnBarrierTouchListener(LivePatternPanel::onBarrierTouch);

        productInfoView = findView(R.id.product_item_info);
        patternButton = findView(R.id.liveCamShowPatternButton);
        patternButton.setOnClickListener(this::toggleSubMenu);
        patternButton.addOnLayoutChangeListener(layoutChangeListener);
        patternButton.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);

    }

    /**
     * wasVisible is captured before the animator changes visibility, and both listeners rely on
     * it. The list hides only if the button is activated and the list is visible; for example, an
     * activated button with a hidden list opens it.
     */
    private void toggleSubMenu(View v) {
        final boolean wasVisible = subMenuRecyclerView.getVisibility() == View.VISIBLE;
        Animator a;
        if (v.isActivated() && wasVisible) {
            a = OneBrandPanelBase.AnimationHelper.hidePanelAnimator(subMenuRecyclerView, patternButton, productInfoView);
        } else {
            a = OneBrandPanelBase.AnimationHelper.showPanelAnimator(subMenuRecyclerView, patternButton, productInfoView);
        }
        a.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The new panel state is the opposite of wasVisible; when opening, focus moves to
                // the first pattern row for accessibility.
                setPanelOpen(!wasVisible);
                hideBarrier();
                v.setEnabled(true);
                if (!wasVisible)
                    AccessibilityUtils.sendFocusEvent(subMenuRecyclerView.getChildAt(0));
                setAccessibilityOrder(getActivity());
            }

            @Override
            public void onAnimationStart(Animator animation) {
                showBarrier();
                setSubMenuOpen(!wasVisible);
                // The button stays disabled until the animation ends, so a second tap cannot start
                // an overlapping animation.
                v.setEnabled(false);
            }
        });
        a.start();
        // Activated flips immediately, before the animation finishes.
        v.setActivated(!v.isActivated());

        // set button's content description
        String contentDescription = wasVisible ?
                getResources().getString(R.string.content_desc_app_camera_show_pattern) :
                getResources().getString(R.string.content_desc_app_camera_hide_pattern);
        // The description names the next action: a list that was visible is now hidden, so it
        // reads as show pattern.
        patternButton.setContentDescription(contentDescription);
    }

    private static boolean onBarrierTouch(View view, MotionEvent event, boolean inside) {
        // Consumes every touch, inside or outside, which makes the barrier block input.
        return true;
    }

    private void showBarrier() {
        barrierView.setVisibility(View.VISIBLE);
    }

    private void hideBarrier() {
        barrierView.setVisibility(View.GONE);
    }

    /**
     * Each call creates a new pattern adapter, so triggers registered on the old one are lost
     * until refreshIfReady registers them again in refreshPatternState.
     */
    private void initViews() {
        mainMenuRecyclerView = getMainMenuRecycler();
        paletteAdapter = getPaletteAdapter();
        subMenuRecyclerView = (RecyclerView) findView(R.id.livePanelSubMenuRecyclerView);
        patternAdapter = createPatternAdapter(subMenuRecyclerView);
    }

    protected void setSubMenuOpen(boolean open) {
        // Silently does nothing when the camera does not implement CameraViewCallbacks; the two
        // methods below follow the same rule.
        if (makeupCamera instanceof CameraViewCallbacks) {
            ((CameraViewCallbacks) makeupCamera).setCaptureEnabled(open);
        }
    }

    protected void setPanelOpen(boolean open) {
        if (makeupCamera instanceof CameraViewCallbacks) {
            ((CameraViewCallbacks) makeupCamera).setGridVisible(open);
        }
    }

    protected void notifyPatternToggled(View target, boolean status) {
        if (makeupCamera instanceof CameraViewCallbacks) {
            ((CameraViewCallbacks) makeupCamera).setViewVisible(target, status);
        }
    }

    protected void refreshIfReady() {
        // Registers the tap handler for PATTERN rows; returning true marks the event as handled.
        patternAdapter.setOnTriggerListener(MultiBrandPatternAdapter.LivePatternAdapter.ViewType.PATTERN.ordinal(), new HolderTypeFactory.OnTriggerListener() {
            @Override
            public boolean onTrigger(HolderTypeFactory.TriggerEvent event) {
                LiveMakeupPanel.onItemTriggered();
                onPatternChanged(event.getPosition());
                return true;
            }
        });
    }

    void bindPaletteTriggers() {
        // A COLOR row tap switches the palette through onBrandChanged.
        paletteAdapter
                .setOnTriggerListener(MultiBrandPaletteAdapter.LivePaletteAdapter.ViewType.COLOR.ordinal(), new HolderTypeFactory.OnTriggerListener() {
                    @Override
                    public boolean onTrigger(HolderTypeFactory.TriggerEvent event) {
                        LiveMakeupPanel.onItemTriggered();
                        onBrandChanged(event.getPosition());
                        return true;
                    }
                });
        paletteAdapter
                .setOnTriggerListener(MultiBrandPaletteAdapter.LivePaletteAdapter.ViewType.NONE.ordinal(), new HolderTypeFactory.OnTriggerListener() {
                    @Override
                    public boolean onTrigger(HolderTypeFactory.TriggerEvent event) {
                        LiveMakeupPanel.onItemTriggered();
                        paletteAdapter.setSelectedPosition(event.getPosition());
                        paletteAdapter.setSelectedPosition(paletteAdapter.getSelectedPosition());
                        reset();
                        patternButton.setVisibility(View.GONE);
                        createTryoutEvent();
                        patternAdapter.clearItems();

                        return true;
                    }
                });
    }

    @Override
    protected void onPatternChanged(int pos) {
        patternAdapter.setSelectedPosition(pos);
        patternAdapter.setSelectedPosition(pos);

        if (paletteAdapter.getSelectedPosition() == -1) {
            paletteAdapter.setSelectedPosition(0);
        }

        skuUnit.notifySkuChanged(patternAdapter.getCurrentItem().getPattern().getSku());
        RecyclerViewScrollHelper.scrollAndCenterPosition(subMenuRecyclerView, pos);
        applyFilterAsync();
    }

    @Override
    protected void onBrandChanged(int pos) {
        paletteAdapter.setSelectedPosition(pos);
        paletteAdapter.setSelectedPosition(pos);

        // The palette is applied and scrolled at once, but the filter is applied only after
        // loadAndSelect completes.
        RecyclerViewScrollHelper.scrollAndCenterPosition(mainMenuRecyclerView, pos);
        applySkuSelection(((ColorAdapter.ColorItem) paletteAdapter.getCurrentItem()).getPalette());
        setAccessibilityOrder(getActivity());
        loadAndSelect().subscribe(RxRunnables.onComplete(this::applyFilterAsync));
    }

    protected Completable loadAndSelect() {
        // Sets the palette and applying flag on skuUnit before initMainMenu reads
        // skuUnit.getPatterns().
        skuUnit.setBrandPalette(((ColorAdapter.ColorItem) paletteAdapter.getCurrentItem()).getPalette());
        skuUnit.setApplying(true);
        return initMainMenu()
                .andThen(Completable.fromCallable((Callable<Object>) () -> selectCurrentPattern()));
    }

    private Object selectCurrentPattern() throws Exception {
        // An index of -1 or less falls back to the first pattern.
        int patternIndex = getPatternIndex();
        if (patternIndex > -1) {
            Objects.requireNonNull(getPatternAdapter())
                    .setSelectedPosition(patternIndex);
        } else {
            patternAdapter.setSelectedPosition(0);
        }
        return Completable.complete();
    }

    @Override
    protected MultiBrandPatternAdapter getPatternAdapter() {
        return patternAdapter;
    }

    @Override
    protected RecyclerView getPaletteRecycler() {
        return subMenuRecyclerView;
    }

    @Override
    protected com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorAdapter<?, ?> getBrandAdapter() {
        return paletteAdapter;
    }

    @Override
    protected void refreshPanel() {
        // The busy session closes after completion or error; onLoadComplete runs only on
        // completion.
        BusySession session = createBusySession();
        sendTryoutEvent()
                .observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate(session::close)
                .subscribe(RxRunnables.onComplete(this::onLoadComplete));
    }

    private void onLoadComplete() {
        // Closes any open pattern list first; with no palette selection (-1) the filter is turned
        // off instead of applied.
        createTryoutEvent();
        refreshSelection();
        if (paletteAdapter.getSelectedPosition() != -1) {
            applySkuSelection(((ColorAdapter.ColorItem) paletteAdapter.getCurrentItem()).getPalette());
            applyFilterAsync();
        } else {
            notifyFilterEnabled(false);
        }
    }

    @Override
    protected boolean hasSelectableItems() {
        // False when the adapter is null or the selected pattern is not selectable, whatever the
        // base class says.
        boolean hasValidPatterns = getPatternAdapter() != null &&
                getPatternAdapter().isPatternSelectable(getPatternAdapter().getSelectedPosition());
        return super.hasSelectableItems() && hasValidPatterns;
    }

    @Override
    protected MultiBrandPatternAdapter createPatternAdapter(RecyclerView recycler) {
        return new MultiBrandPatternAdapter.LivePatternAdapter(this, recycler);
    }

    public void restoreSelection() {
        // Does nothing until the panel is ready.
        if (!isReady()) return;

        // With an empty palette there is no position to move to, so nothing is switched and
        // refreshSelection is not called.
        int colorSelectable = paletteAdapter.getItemCount();
        if (colorSelectable == 0) return;

        refreshSelection();

        // The target position is computed from the palette size and current selection, then
        // handled like a tapped palette item.
        onBrandChanged(OneBrandBasePanel.computeTargetPattern(colorSelectable, paletteAdapter.getSelectedPosition()));
    }

    @Override
    public void setAccessibilityOrder(Activity activity) {

        boolean hasPermission = PermissionChecker.forActivity(activity).pass();
        // Without the permission check passing, the traversal order is left unchanged.
        if (hasPermission) {

            View cameraTopBar = activity.findViewById(R.id.cameraTopBarContainer);
            View brandWatermark = activity.findViewById(R.id.brand_watermark_container);
            View consultationPreviewText = activity.findViewById(R.id.consultation_mode_preview_text);
            View liveMakeupMainMenu = activity.findViewById(R.id.live_makeup_main_menu);
            View liveCameraCategory = activity.findViewById(R.id.liveCameraCategoryContainer);
            View cameraMediaButtons = activity.findViewById(R.id.cameraMediaButtonContainer);
            View showPatternButton = activity.findViewById(R.id.liveCamShowPatternButton);
            View subMenuRecycler = activity.findViewById(R.id.livePanelSubMenuRecyclerView);

            // Pairs each view with the id passed: top bar, preview text, watermark, then product
            // brand name or back button; separately pattern list to back button, and pattern
            // button, main menu, category, media buttons, mode container.
            AccessibilityUtils.setTraversalBefore(cameraTopBar, R.id.consultation_mode_preview_text);
            AccessibilityUtils.setTraversalBefore(consultationPreviewText, R.id.brand_watermark_container);
            AccessibilityUtils.setTraversalBefore(brandWatermark,
                    hasValidProductName() ?
                            R.id.product_brand_name :
                            R.id.onebrand_back_button
            );
            AccessibilityUtils.setTraversalBefore(subMenuRecycler, R.id.onebrand_back_button);
            AccessibilityUtils.setTraversalBefore(showPatternButton, R.id.live_makeup_main_menu);
            AccessibilityUtils.setTraversalBefore(liveMakeupMainMenu, R.id.liveCameraCategoryContainer);
            AccessibilityUtils.setTraversalBefore(liveCameraCategory, R.id.cameraMediaButtonContainer);
            AccessibilityUtils.setTraversalBefore(cameraMediaButtons, R.id.cameraModeContainer);
        }
    }

    boolean hasValidProductName() {
        // -1 when the adapter has not been created yet, giving false.
        int brandPosition = paletteAdapter != null ? paletteAdapter.getSelectedPosition() : -1;
        if (brandPosition == -1) {
            return false;
        }
        String brandName = skuUnit.getCurrentSku().getBrandName();
        String skuName = ((ColorAdapter.ColorItem) paletteAdapter.getCurrentItem()).getPalette().getSku().getName();

        // False for the brand name "Perfect" or when the brand or sku name is empty; for example
        // brand "Perfect" with sku "Red" gives false.
        return !"Perfect".equals(brandName) &&
                !TextUtils.isEmpty(brandName) && !TextUtils.isEmpty(skuName);
    }

    /**
     * Default layout; subclasses may return another.
     */
    protected int getLayoutResId() {
        return R.layout.panel_unit_live_2gridview;
    }

    @Override
    protected boolean isEnabledForBrand() {
        // Always enabled for any brand.
        return true;
    }
}

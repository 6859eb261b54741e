/*
 * Runs a two-level live-makeup picker in which a colour palette list drives a pattern sub-list,
 * and each selection is pushed into the SkuUnit, the EffectManager palette guid, the live effect
 * and a control message for the consultation peer. initViews binds the views, then
 * initPanelRecyclers builds both adapters, fills the palette list synchronously and fills the
 * pattern list on the database scheduler before binding it on the main thread. Palette taps reload
 * patterns and only then refresh the preview, while pattern taps apply at once. A purchase bar
 * shows product price and stock, queried over the network per sku id and kept in a cache shared
 * with the add-to-cart callback.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel;

import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyberlink.beautycircle.model.network.NetworkStore;
import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.YmkDatabase;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMK1To1TryoutEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKHairCamEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKLiveCamEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.debug.DebugLog;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.debug.DebugLog.TraceSection;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.SkuTemplateUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.TemplateItem;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.RecyclerViewScrollHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuItemBinder;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.FeatureFlags2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.VideoConsultationUtility;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.clrtc.VideoConsultationPanelButtonUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.CameraCtrl;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.FlingGestureListener;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.CommonPanelItems;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.LiveMakeupPanel;
import com.perfectcorp.model.network.store.AddProductResponse;
import com.perfectcorp.model.network.store.QueryProductBySkuResponse;
import com.pf.common.AppContext;
import com.pf.common.futures.FutureUtils;
import com.pf.common.debug.NotAnError;
import com.pf.common.rx.RxCallbacks;
import com.pf.common.rx.RxRunnables;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.Toaster;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.EffectManager;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.ymk.model.YMKFeatures;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import w.dialogs.AlertDialog;

/**
 * Base for camera panels whose effect is a palette plus an optional pattern. Subclasses supply the
 * palette recycler, the adapter factories and hooks such as prepareForPatternInit,
 * isLiveSkuPending and the empty state methods.
 */
public abstract class CameraPatternPalettePanel extends CameraBasePanel {

    private static final String TAG = "CameraPatternPalettePanel";
    public RecyclerView paletteRecycler;
    private RecyclerView subMenuRecycler;
    private View purchaseBottomBar;
    private View soldOutView;
    private View addToCartButton;
    private TextView addToCartText;
    private TextView sellingPriceView;
    private TextView originalPriceView;
    private View skuCloseButtonContainer;
    /**
     * Shared by both adapters. In teaching mode, while this side is not the one controlling, it
     * consumes every touch so no item can be picked, and a confirmed single tap shows a hint in
     * the call session instead. In every other state it returns false and lets the item handle the
     * touch.
     */
    private final View.OnTouchListener touchListener = new View.OnTouchListener() {

        GestureDetector gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // For single click interaction, show an additional message
                if (messageSender.getCallSession() != null) {
                    messageSender.getCallSession().showToast(R.string.ask_your_beauty_advisor_for_help);
                }
                return true;
            }

            @Override
            public boolean onDown(MotionEvent event) {
                return true;
            }

        });

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // This gate must match the one in applyCurrentSelection, so a viewer in teaching mode
            // can neither change nor broadcast a selection.
            if (CameraPatternPalettePanel.this.buttonHolder.isTeachingMode() && !CameraPatternPalettePanel.this.buttonHolder.isControlling()) {
                gestureDetector.onTouchEvent(event);
                return true;
            }
            return false;
        }
    };

    /**
     * Height used while the pattern sub-list is visible. It combines three dimension resources
     * through ResourceUtils and adds 1.0, and differs from getCollapsedHeight only in the last
     * resource.
     */
    static float getExpandedHeight() {
        return ResourceUtils.getDimension(new int[]{R.dimen.t32dp
                ,R.dimen.t77dp
                ,R.dimen.t45dp}) + 1.0F;
    }

    static float getCollapsedHeight() {
        return ResourceUtils.getDimension(new int[]{R.dimen.t32dp
                ,R.dimen.t77dp
                , R.dimen.t13dp}) + 1.0F;
    }

    /**
     * Product lookups keyed by sku id. Entries are written only after a successful query whose key
     * still matches the current selection, and this class never removes them. onSelected in the
     * SKU binder callback reads the cache and treats a miss as an unavailable item.
     */
    private final Map<String, QueryProductBySkuResponse> productCache = new ConcurrentHashMap<>();

    SkuPanel.SkuEventListener skuPanelCallback = new CameraBasePanel.SkuPanelListener();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.info(TAG, "onActivityCreated");
        setupPanelTransparent();
    }

    /**
     * Chooses background colours for the panel containers and the close buttons from the camera
     * mode flags. It does nothing until permissions pass, because the views it paints may not be
     * ready before then.
     */
    void setupPanelTransparent() {
        Log.info(TAG, "setupPanelTransparent. isHairCategory " + hideCloseButton);

        if (!PermissionChecker.forFragment(this).pass()) {
            return;
        }

        int transparent;

        // Photo, media-only, shopping or hidden-close modes use a fully transparent background,
        // and every other mode uses a half-transparent one. panelBgColor then uses that
        // transparent colour only in live-cam, photo, media or shopping mode and falls back to the
        // opaque panel background otherwise.
        if (isPhotoMode || showMediaButtonsOnly || isShoppingMode || hideCloseButton) {
            transparent = ResourceUtils.getColor(R.color.camera_panel_background_full_transparent);
        } else {
            transparent = ResourceUtils.getColor(R.color.camera_panel_background_half_transparent);
        }
        int videoTransparent = ResourceUtils.getColor(R.color.camera_panel_background_transparent_video);
        int panelBackground = ResourceUtils.getColor(R.color.camera_panel_background);
        int panelBgColor = (makeupCamera.isLiveCamMode() || isPhotoMode || showMediaButtonsOnly || isShoppingMode) ?
                transparent : panelBackground;

        // With the close button hidden and the feature flag off, the three upper containers always
        // take the transparent colour, even in video mode. The sku series strip stays opaque
        // unless the camera is in video mode.
        if (hideCloseButton && !FeatureFlags2.Feature.isEnabled()) {
            findView(R.id.liveColorContainerView).setBackgroundColor(transparent);
            findView(R.id.liveColorContainerViewTopSpace).setBackgroundColor(transparent);
            findView(R.id.camera_pattern_menu_container).setBackgroundColor(transparent);
            findView(R.id.skuSeriesContainer).setBackgroundColor(!makeupCamera.isVideoCam() ? panelBackground : videoTransparent);
        } else {
            findView(R.id.liveColorContainerView).setBackgroundColor(makeupCamera.isVideoCam() ? videoTransparent : panelBgColor);
            findView(R.id.liveColorContainerViewTopSpace).setBackgroundColor(makeupCamera.isVideoCam() ? videoTransparent : panelBgColor);
            findView(R.id.camera_pattern_menu_container).setBackgroundColor(makeupCamera.isVideoCam() ? videoTransparent : panelBgColor);
            findView(R.id.skuSeriesContainer).setBackgroundColor(!makeupCamera.isVideoCam() ? panelBgColor : videoTransparent);
        }

        int halfVideoTransparent = makeupCamera.isVideoCam() ?
                ResourceUtils.getColor(R.color.camera_panel_background_transparent_video) :
                ResourceUtils.getColor(R.color.camera_panel_close_button_haf_transparent);

        int closeButtonNormal = ResourceUtils.getColor(R.color.camera_panel_close_button);
        // Live-cam mode or a hidden close button gives the close containers the half-transparent
        // colour, which in video mode is the video colour. Otherwise they use the normal
        // close-button colour.
        int prefNormalColor = makeupCamera.isLiveCamMode() || hideCloseButton ?
                halfVideoTransparent : closeButtonNormal;
        closeButtonContainer.setBackgroundColor(prefNormalColor);
        skuCloseButtonContainer.setBackgroundColor(prefNormalColor);
        if (makeupCamera.isVideoCam()) {
            ImageView closeIcon = (ImageView) closeButtonContainer.findViewById(R.id.live_cam_close_button_icon_image);
            closeIcon.setImageResource(R.drawable.image_selector_video_feature_icon);

            closeIcon = (ImageView) skuCloseButtonContainer.findViewById(R.id.sku_close_button_icon_image);
            closeIcon.setImageResource(R.drawable.image_selector_video_feature_icon);
        }

        // Runs last so that, in media-only mode, its consultation colours and icons override the
        // ones set above.
        applyVideoConsultationCloseStyle();
    }

    public String getDeepLinkTypeName() {
        return getBeautyMode().getDeepLinkType();
    }

    private void applyVideoConsultationCloseStyle() {
        if (!showMediaButtonsOnly) {
            return;
        }
        int closeUIColor = ResourceUtils.getColor(R.color.camera_panel_close_button_haf_transparent_video_consultation);
        closeButtonContainer.setBackgroundColor(closeUIColor);
        ImageView closeIcon = (ImageView) closeButtonContainer.findViewById(R.id.live_cam_close_button_icon_image);
        closeIcon.setImageResource(R.drawable.image_selector_video_consultation_close_button);
        skuCloseButtonContainer.setBackgroundColor(closeUIColor);
        closeIcon = (ImageView) skuCloseButtonContainer.findViewById(R.id.sku_close_button_icon_image);
        closeIcon.setImageResource(R.drawable.image_selector_video_consultation_close_button);
    }

    /** Keeps the panel's slider values; subclasses with state of their own extend it. */
    protected void saveState() {
    }

    /** Puts the panel back to its first state; subclasses clear their effect here. */
    protected void onReset() {
    }

    @Override
    protected float getPanelHeight() {
        // The expanded height is reported only while the pattern recycler is visible.
        // setRecyclerVisible toggles that visibility, and relayoutPanel picks up the new height.
        if (subMenuRecycler != null && subMenuRecycler.getVisibility() == View.VISIBLE) {
            return getExpandedHeight();
        } else {
            return getCollapsedHeight();
        }
    }

    @Override
    protected int getLayoutId() {
        return makeupCamera.isVideoCam() ? R.layout.panel_unit_live_2gridview_video :
                R.layout.panel_unit_live_2gridview_camera;
    }

    @Override
    protected void initViews() {
        super.initViews();
        skuCloseButtonContainer = findView(R.id.skuCloseBtnContainer);
        setupPriceViews();
    }

    void setupPriceViews() {
        // Shopping mode and the other modes use different layouts, so each branch looks up its own
        // ids. In shopping mode purchaseBottomBar, soldOutView and addToCartText are never
        // assigned and stay null, which is why every later use of these fields checks for null.
        if (isShoppingMode) {
            sellingPriceView = (TextView) findView(R.id.product_selling_price);
            originalPriceView = (TextView) findView(R.id.product_original_price);
            if (originalPriceView != null)
                originalPriceView.setPaintFlags(originalPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            addToCartButton = findView(R.id.add_to_cart_button);
        } else {
            purchaseBottomBar = findView(R.id.camera_purchase_bottom_bar);
            soldOutView = findView(R.id.shopping_sold_out);
            addToCartButton = findView(R.id.shopping_add_to_cart);
            addToCartText = (TextView) findView(R.id.shopping_add_to_cart_text);
            sellingPriceView = (TextView) findView(R.id.shopping_price);
            originalPriceView = (TextView) findView(R.id.shopping_price_strikethrough);
        }
    }

    /**
     * Sets up the recyclers; panels that add steps after loading override this.
     * Palette recycler setup is synchronous; only the pattern part completes asynchronously, so
     * the returned Completable finishes after patterns are loaded and bound.
     */
    io.reactivex.Completable prepareAsync() {
        return initPanelRecyclers();
    }

    /** Scale applied to the panel's item size; 1 keeps the layout size. */
    protected float getSizeScale() {
        return 1F;
    }

    /** Clears panel-level selection state kept by subclasses after a series change. */
    protected void resetPanelState() {
    }

    /**
     * The order matters. setupRecyclerViews must create the adapters first, and the palette list
     * must be filled before the patterns load, because getPatternList depends on whether a palette
     * is selected.
     */
    io.reactivex.Completable initPanelRecyclers() {

        setupRecyclerViews();

        this.initPaletteRecyclerView();
        return initPatternRecyclerView();

    }

    /**
     * Fills the palette list from skuUnit.getPalettes2 after binding the SKU item binder. Tap
     * handlers are registered and the activated position is initialised only once the adapter is
     * attached.
     */
    void initPaletteRecyclerView() {
        TraceSection trace = DebugLog.trace(TAG, "initPaletteRecyclerView");

        updatePaletteItems();

        // The old items are cleared before the new palette list is set, so a rebuild after a
        // series change leaves no stale colours behind.
        paletteAdapter.clearItems();

        TraceSection traceSkuUnit = DebugLog.trace(TAG, "getPalettes");
        List<SkuUnit.Palette> palettes = skuUnit.getPalettes2();
        traceSkuUnit.close();

        traceSkuUnit = DebugLog.trace(TAG, "setPalettes");
        paletteAdapter.setItems(palettes);
        traceSkuUnit.close();

        paletteRecycler.setAdapter(paletteAdapter);

        registerPaletteTriggers();
        initPaletteActivatedPosition();

        trace.close();
    }

    /** Readies the palette list for a fill of the panel's own: its products, as updatePaletteItems, and its taps. */
    final void resetPaletteView() {
        updatePaletteItems();
        registerPaletteTriggers();
    }

    /**
     * When a consultation is connected, the adapter receives the consultation's product map. A
     * SkuItemBinder is then bound only if SKU binding is enabled, with a custom selection callback
     * in live-SKU mode and a plain sub-type binding otherwise.
     */
    final void updatePaletteItems() {
        if (buttonHolder.isConnected()) {
            Map<String, QueryProductBySkuResponse> products = VideoConsultationUtility.getInstance().getProductsBySku();
            paletteAdapter.updateProducts(products);
        }
        if (!VideoConsultationUtility.getInstance().isSkuBindingEnabled()) {
            return;
        }
        SkuItemBinder sibNew = new SkuItemBinder(skuUnit.getPanel(), messageSender.getSkuPurchaseHandler());
        // The lambda reads the lock state each time the binder checks it, not once when the binder
        // is created.
        sibNew.setEnabledChecker(() -> isSkuUnlocked());
        if (isLiveSkuEnabled) {
            sibNew.bind(paletteAdapter, new SkuItemBinder.SkuItemBinderCallback(getActivity(), paletteAdapter, getFeatureSubType()) {

                @Override
                protected void onSelectedWithEvent(SkuUnit.SkuItem<?> item, YMKFeatures.EventFeature feature) {
                    new YMKLiveCamEvent(YMKLiveCamEvent.Operation.ADD_TO_CART_ON_BALL, makeupCamera.getMode(), makeupCamera.getTabCategory())
                            .setSkuInfo(
                                    getBeautyMode().getEventFeature(),
                                    item.getSkuGuid(),
                                    item.getSkuItem().getGuid()).send();
                }

                @Override
                protected void onSelected(SkuUnit.SkuItem<?> item) {
                    ShoppingCartWidget sc = makeupCamera.getShoppingCartWidget();
                    Long cartId = sc.getCartId();

                    // Template mode buys the normal sku and other modes buy the custom sku, the
                    // same choice updatePurchaseBottomBar makes when it fills productCache.
                    String skuId = SkuTemplateUtils.isTemplateMode(getBeautyMode()) ?
                            skuUnit.getNormalSku().getSkuId() :
                            skuUnit.getCustomSku().getSkuId();

                    QueryProductBySkuResponse response = productCache.get(skuId);
                    String productId = null;
                    if (response != null) {
                        productId = response.productId;
                    }
                    // A cache miss means updatePurchaseBottomBar has not yet stored a matching
                    // product for this sku, so the user sees an unavailable toast on the UI thread
                    // and no network call is made.
                    if (TextUtils.isEmpty(productId)) {
                        AppContext.runOnUiThread(() -> showItemUnavailable());
                    } else {
                        addProductToCart(productId, cartId);
                    }
                }

                private void showItemUnavailable() {
                    Toaster.show(R.string.item_not_available);
                }
            });
        } else {
            sibNew.bindForSubType(paletteAdapter, getFeatureSubType());
        }
    }

    private boolean isSkuUnlocked() {
        return !makeupCamera.isSkuLocked();
    }

    /**
     * The returned Completable is cold. prepareForPatternInit and resetSelection run as soon as
     * this is called, but loading runs only on subscribe: patterns are read on
     * YmkDatabase.queryScheduler, converted by patternAdapter.queryItems, and then
     * finishPatternLoad runs on the main thread.
     */
    io.reactivex.Completable initPatternRecyclerView() {
        final TraceSection trace = DebugLog.trace(TAG, "initPatternRecyclerView");

        prepareForPatternInit();

        patternAdapter.resetSelection();

        // fromCallable at the end only invokes finishPatternLoad. The Completable it returns is
        // not subscribed, so all of the method's work happens inside the call itself.
        return io.reactivex.Single.fromCallable((Callable<List>) this::loadPatterns)
                .subscribeOn(YmkDatabase.queryScheduler)
                .flatMap((List list) -> setPatternHolders(list))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .ignoreElement()
                .andThen(io.reactivex.Completable.fromCallable((Callable<io.reactivex.Completable>) () -> finishPatternLoad(trace)));
    }

    private List loadPatterns() throws Exception {
        TraceSection trace = DebugLog.trace(TAG, "getPatterns");
        final List<SkuUnit.Pattern2> patternHolders = getPatternList();
        trace.close();
        return patternHolders;
    }

    private io.reactivex.SingleSource setPatternHolders(final List list) throws Exception {
        TraceSection trace = DebugLog.trace(TAG, "setHolders(List<SkuUnit.PatternHolder>)");
        io.reactivex.Single<List<CommonPanelItems.PatternItem>> setHolders = patternAdapter.queryItems(list);
        trace.close();
        return setHolders;
    }

    /**
     * Visibility is set before the adapter is attached. Triggers and the activated position are
     * set up only once items exist, so handlers never see an empty adapter.
     */
    private io.reactivex.Completable finishPatternLoad(TraceSection trace) throws Exception {
        updatePatternVisibility();
        subMenuRecycler.setAdapter(patternAdapter);

        registerPatternTriggers();
        initPatternActivatedPosition();
        trace.close();
        return io.reactivex.Completable.complete();
    }

    void updatePatternVisibility() {
        // An empty pattern list hides the sub-list and brings back the top spacer, so
        // getPanelHeight falls back to the collapsed height.
        setRecyclerVisible(patternAdapter.getItemCount() != 0);
    }

    protected List<SkuUnit.Pattern2> getPatternList() {
        // Once a palette is selected, or the sku is builtin, the unit's pattern holders are used.
        // Otherwise the textures come from the palette adapter for this unit.
        boolean usePatternHolders = paletteAdapter.isPaletteSelected() || skuUnit.isBuiltinSku();
        return usePatternHolders ? skuUnit.getPatternHolders() : paletteAdapter.queryTextures(skuUnit);
    }

    /**
     * Recreates both adapters. Every earlier selection and trigger registration is dropped, so the
     * callers in initPanelRecyclers must refill and re-register afterwards.
     */
    void setupRecyclerViews() {
        final TraceSection traceRoot = DebugLog.trace(TAG, "setupRecyclerView");

        logPanelEvent("setupRecyclerView");

        // Initialize and set adapter for the first leveled list.
        paletteRecycler = getPaletteRecycler();
        paletteAdapter = createPaletteAdapter(makeupCamera.isVideoCam());
        paletteAdapter.setTouchListener(touchListener);

        // Initialize and set adapter for the second leveled list.
        subMenuRecycler = (RecyclerView) findView(R.id.livePanelSubMenuRecyclerView);
        patternAdapter = createPatternAdapter(subMenuRecycler, makeupCamera.isVideoCam());
        patternAdapter.setTouchListener(touchListener);

        traceRoot.close();
    }

    /**
     * A tap on the already selected pattern, or any tap while a control message is still being
     * sent, is consumed without changing anything. Returning true keeps the event from going
     * further.
     */
    protected void registerPatternTriggers() {
        patternAdapter.setOnTriggerListener(CameraPatternAdapter.LivePatternAdapter.ViewType.PATTERN.ordinal(), new HolderTypeFactory.OnTriggerListener() {
            @Override
            public boolean onTrigger(HolderTypeFactory.TriggerEvent event) {
                if (event.getPosition() == patternAdapter.getSelectedPosition()) {
                    return true;
                }
                if (messageSender.isSending()) {
                    return true;
                }
                LiveMakeupPanel.onItemTriggered();
                onPatternSelected(event.getPosition());
                return true;
            }
        });
    }

    /**
     * Order of steps: the pattern goes into the unit, then a palette is forced if none is chosen,
     * and that palette is written to both the EffectManager and the unit. Only after that are the
     * preview and control message produced, so both carry a complete palette and pattern pair.
     */
    public void onPatternSelected(int pos) {
        patternAdapter.setSelectedPosition(pos);
        RecyclerViewScrollHelper.scrollAndCenterPosition(subMenuRecycler, pos);
        skuUnit.selectPattern(((CommonPanelItems.PatternItem) patternAdapter.getSelectedItem()).getPattern());

        ensurePaletteSelection();
        if (paletteAdapter.isPaletteSelected()) {
            // ensurePaletteSelection can leave nothing selected if indexOfFirstNonDefault gives no
            // valid position, which is why this check is repeated.
            SkuUnit.Palette palette = ((ColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPalette();
            EffectManager.getInstance().setPaletteGuid(getBeautyMode(), palette.getId());
            skuUnit.selectPalette(palette);
        }

        updateExclusiveActionButton(false);
        updatePreview();
        applyCurrentSelection();

        if (isLiveSkuEnabled || isShoppingMode) {
            updatePurchaseBottomBar();
        }
    }

    /** Puts the selection on the live preview: its product info shows and its effect is applied. */
    void updatePreview() {
        applyEffectOnPanel();
    }

    /**
     * Both levels must have a selection before onMenuUpdated treats the panel as having an effect
     * to show.
     */
    boolean areItemsReady() {
        return paletteAdapter.isPaletteSelected() && patternAdapter.isPatternSelected();
    }

    void ensurePaletteSelection() {
        if (!paletteAdapter.isPaletteSelected()) {
            // Falls back to the first non-default colour, never to the default (none) item.
            paletteAdapter.setSelectedPosition(paletteAdapter.indexOfFirstNonDefault());
        }
    }

    void registerPaletteTriggers() {
        paletteAdapter.setOnTriggerListener(CameraPaletteAdapter.LivePaletteAdapter.ViewType.COLOR.ordinal(), new HolderTypeFactory.OnTriggerListener() {
            @Override
            public boolean onTrigger(HolderTypeFactory.TriggerEvent event) {
                // The selected colour is tapped again only to apply it while no palette is live
                // (the panel's first fill selects the unit's default without applying it).
                if (event.getPosition() == paletteAdapter.getSelectedPosition() && EffectManager.getInstance().getPaletteGuid(getBeautyMode()) != null) {
                    return true;
                }
                if (messageSender.isSending()) {
                    return true;
                }
                LiveMakeupPanel.onItemTriggered();
                onPaletteSelected(event.getPosition());
                return true;
            }
        });
        // The NONE item clears the pattern and sku selection, applies the cleared effect and
        // broadcasts empty ids. It skips onPaletteSelected, so no pattern reload runs.
        paletteAdapter.setOnTriggerListener(CameraPaletteAdapter.LivePaletteAdapter.ViewType.NONE.ordinal(), new HolderTypeFactory.OnTriggerListener() {
            @Override
            public boolean onTrigger(HolderTypeFactory.TriggerEvent event) {
                if (event.getPosition() == paletteAdapter.getSelectedPosition()) {
                    return true;
                }
                if (messageSender.isSending()) {
                    return true;
                }
                LiveMakeupPanel.onItemTriggered();
                selectPaletteIndexAndRefresh(event.getPosition());
                applyEffectOnPanel();
                sendControlMessage("", "", "");
                return true;
            }
        });
    }

    /**
     * For a builtin sku with nothing pending the pattern list does not depend on the palette, so
     * it only restores the selection. Otherwise the list is rebuilt first and the selection
     * restored on the main thread afterwards.
     */
    io.reactivex.Completable reloadPatternsIfNeeded() {
        if (skuUnit.isBuiltinSku() && !isLiveSkuPending()) {
            selectPatternIfNeeded();
            return io.reactivex.Completable.complete();
        }
        return initPatternRecyclerView()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnComplete(() -> selectPatternIfNeeded());
    }

    private void selectPatternIfNeeded() {
        if (!patternAdapter.isPatternSelected()) {
            // Restores the unit's selected pattern. If indexOfItem does not find it, no pattern is
            // selected and the scroll below is skipped.
            patternAdapter.setSelectedPosition(patternAdapter.indexOfItem(skuUnit.getSelectedPattern(false)));
        }
        if (patternAdapter.isPatternSelected()) {
            RecyclerViewScrollHelper.scrollToPositionAnimated(subMenuRecycler, patternAdapter.getSelectedPosition(), true);
        }
    }

    /**
     * The palette is stored and marked changed at once. The preview, the control message and the
     * purchase bar wait until the pattern reload completes, so they describe the refreshed list.
     */
    public void onPaletteSelected(int pos) {
        selectPaletteItem(pos);
        markSelectionChanged();
        updateExclusiveActionButton(false);
        reloadPatternsIfNeeded().subscribe(RxRunnables.onComplete(() -> refreshAfterPaletteChange()));
    }

    private void refreshAfterPaletteChange() {
        updatePreview();
        applyCurrentSelection();

        if (isLiveSkuEnabled || isShoppingMode) {
            updatePurchaseBottomBar();
        }
    }


    /**
     * Broadcasts the current pattern id, palette guid and colour code, using empty strings for a
     * level that has no selection. A viewer in teaching mode who is not controlling sends nothing
     * and gets false back.
     */
    protected boolean applyCurrentSelection() {
        if (buttonHolder.isTeachingMode() && !buttonHolder.isControlling()) {
            return false;
        }
        String patternId = "";
        String paletteId = paletteAdapter.isPaletteSelected() ?
                ((ColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPaletteGuid() : "";

        if (patternAdapter.isPatternSelected()) {
            patternId = ((CommonPanelItems.PatternItem) patternAdapter.getSelectedItem()).getPattern().getId();
        }
        return sendControlMessage(
                patternId,
                paletteId,
                ((ColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPalette().getColorCode());
    }

    /**
     * Writes the palette to the unit and to EffectManager. The COLOR trigger reads that
     * EffectManager guid to decide whether a repeated tap on the same colour must still be
     * applied.
     */
    void selectPaletteItem(int pos) {
        paletteAdapter.setSelectedPosition(pos);
        RecyclerViewScrollHelper.scrollAndCenterPosition(paletteRecycler, pos);

        final SkuUnit.Palette palette = ((ColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPalette();
        skuUnit.selectPalette(palette);
        EffectManager.getInstance().setPaletteGuid(getBeautyMode(), palette.getId());
    }

    void markSelectionChanged() {
        skuUnit.setSelectionChanged(true);
    }

    /**
     * Resets the pattern selection, sku selection and purchase UI to the no-pattern state for the given
     * palette position. In a video consultation the pattern list is also refilled in the
     * background, with errors ignored.
     */
    void selectPaletteIndexAndRefresh(int position) {
        paletteAdapter.setSelectedPosition(position);
        patternAdapter.resetSelection();
        updateExclusiveActionButton(false);
        updatePatternVisibility();
        skuUnit.resetSelection();
        if (isLiveSkuEnabled) {
            updateAddToCartState(true);
        }
        updateExclusiveActionButton(false);
        // The refill is fired and forgotten on the database scheduler. Callers do not wait for it,
        // and its result and any error are discarded by the empty observer.
        if (VideoConsultationUtility.isVideoConsultation()) {
            io.reactivex.Single.fromCallable((Callable<List>) this::getPatternList)
                .subscribeOn(YmkDatabase.queryScheduler)
                .flatMap((List patternHolders) -> setItemsAsync(patternHolders))
                .subscribe(RxCallbacks.emptyObserver());
        }
    }

    private io.reactivex.SingleSource setItemsAsync(List patternHolders) throws Exception {
        return patternAdapter.queryItems(patternHolders);
    }

    private boolean areAdaptersReady() {
        return this.paletteAdapter != null &&
                this.patternAdapter != null &&
                this.paletteRecycler != null &&
                this.subMenuRecycler != null;
    }

    /**
     * On resume the panel goes back to the first palette position with no pattern, the list
     * scrolls back to the start, and the unit panel is hidden and refreshed. Nothing happens
     * before permissions pass or before the adapters and recyclers exist.
     */
    @Override
    public void refreshOnResume() {
        if (!PermissionChecker.forFragment(this).pass()) {
            return;
        }
        if (!areAdaptersReady() || skuUnit == null) {
            return;
        }

        selectPaletteIndexAndRefresh(0);

        // Scroll the palette list back to the start.
        RecyclerViewScrollHelper.scrollToPosition(paletteRecycler, 0);

        hidePanelUnit();
        skuUnit.refresh();
    }

    public final void onEffectSettingChanged() {
        // Any mode that has a deep-link type is rebuilt as a whole from a live template of the
        // current EffectManager state. Failures of that rebuild are only logged.
        if (skuUnit != null && !TextUtils.isEmpty(getBeautyMode().getDeepLinkType())) {
            initPanel(false, TemplateItem.createLive(EffectManager.getInstance(), getBeautyMode(), getFeatureSubType()))
                    .subscribe(
                            io.reactivex.internal.functions.Functions.emptyConsumer(),
                            (io.reactivex.functions.Consumer<Throwable>) e -> logEffectSettingError(e)
                    );
            return;
        }
        if (paletteAdapter !=  null) {
            // The default palette is selected first. When no consultation is connected,
            // clearSelection then removes that selection again.
            paletteAdapter.setSelectedPosition(paletteAdapter.indexOf(paletteAdapter.defaultItem.getPalette()));
            if (buttonHolder.isConnected()) {
                paletteAdapter.updateProducts(VideoConsultationUtility.getInstance().getProductsBySku());
            } else {
                paletteAdapter.clearSelection();
            }
       }
        updatePatternVisibility();
    }

    private static void logEffectSettingError(Throwable e) throws Exception {
        Log.error(TAG, "onEffectSettingChanged", e);
    }

    @Override
    public void onFling(FlingGestureListener.Direction dir) {
        if (dir != FlingGestureListener.Direction.LEFT && dir != FlingGestureListener.Direction.RIGHT) {
            return;
        }

        // Flings are ignored while LiveMakeupCtrl reports busy, so a new colour cannot be selected
        // in the middle of an apply.
        final ColorAdapter adapter = getPaletteAdapter();
        if (adapter == null || adapter.getItemCount() == 0 || LiveMakeupCtrl.isBusy()) {
            return;
        }

        // headIdx 1 means the wrap-around never lands on position 0. Example: selection {1} of 5
        // items flung RIGHT gives 0, which is below 1, so the result is 4.
        final int nextIdx = findNextIndex(dir, 1, adapter.getItemCount(), adapter.getSelectedPositions());

        if (nextIdx != RecyclerView.NO_POSITION) {
            RecyclerViewScrollHelper.scrollToPosition(getPaletteRecycler(), nextIdx);
            onPaletteSelected(nextIdx);
        }
    }

    /**
     * Returns the index after the selection in the fling direction, wrapping around
     * between headIdx and itemCnt - 1, or NO_POSITION when there is nothing to select.
     */
    public static int findNextIndex(FlingGestureListener.Direction dir, int headIdx, int itemCnt, Collection<Integer> selectableIds) {
        // Selections at most one apart use the lower index when not moving LEFT. {2,3} flung RIGHT
        // gives 1, while {2} flung LEFT gives 3, and {4} of 5 flung LEFT wraps to headIdx 1. An
        // empty collection makes Collections.max throw, and the catch returns headIdx.
        try {
            final int maxId = Collections.max(selectableIds);
            final int minId = Collections.min(selectableIds);

            int tailIdx = maxId;
            if (tailIdx - minId <= 1 && dir != FlingGestureListener.Direction.LEFT) {
                tailIdx = minId;
            }
            final int nextIdx = tailIdx + (dir == FlingGestureListener.Direction.LEFT ? 1 : -1);

            if (nextIdx < headIdx) {
                return itemCnt - 1;
            } else if (nextIdx >= itemCnt) {
                return headIdx < itemCnt ? headIdx : RecyclerView.NO_POSITION;
            }
            return nextIdx;
        } catch (Throwable e) {
            return headIdx;
        }
    }

    @Override
    protected CameraPatternAdapter getPatternAdapter() {
        return patternAdapter;
    }

    @Override
    protected final RecyclerView getPatternRecycler() {
        return subMenuRecycler;
    }

    /**
     * The top spacer takes the place of the hidden pattern list, so the two are always in opposite
     * states.
     */
    void setRecyclerVisible(boolean isVisible) {
        getPatternRecycler().setVisibility(isVisible ? View.VISIBLE : View.GONE);
        findView(R.id.liveColorContainerViewTopSpace).setVisibility(isVisible ? View.GONE : View.VISIBLE);
    }

    @Override
    protected CameraPaletteAdapter getPaletteAdapter() {
        return paletteAdapter;
    }

    /**
     * Rebuilds both lists asynchronously. The rest of the menu update, including applying and
     * relayout, runs in finishUpdateMenu on the main thread once the patterns are bound.
     */
    @Override
    protected void updateMenu(boolean needToApply) {
        Log.info(TAG, "updateMenu needToApply: " + needToApply, new NotAnError());

        final TraceSection traceRoot = DebugLog.trace(TAG, "updateMenu");

        final TraceSection tracelayoutHeightChange = DebugLog.trace(TAG, "initRecyclerView");
        initPanelRecyclers()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(RxRunnables.onComplete(() -> finishUpdateMenu(tracelayoutHeightChange, needToApply, traceRoot)));
    }

    private void finishUpdateMenu(TraceSection tracelayoutHeightChange, boolean needToApply, TraceSection traceRoot) {
        tracelayoutHeightChange.close();
        onMenuUpdated(needToApply);
        Log.info(TAG, "end of updateMenu");
        traceRoot.close();
    }

    protected void onMenuUpdated(boolean needToApply) {

        TraceSection trace = DebugLog.trace(TAG, "updateExclusiveActionBtn");

        updateExclusiveActionButton(false);

        trace.close();

        TraceSection traceIf = DebugLog.trace(TAG, "areItemsReady");
        boolean areItemsReady = areItemsReady();
        traceIf.close();

        // With both levels selected, needToApply applies the effect. Otherwise the effect is
        // applied only for a pending intent, after which intentState goes back to its default, and
        // the product info and purchase bar are refreshed.
        if (areItemsReady) {
            if (needToApply) {
                TraceSection traceNeedToApply = DebugLog.trace(TAG, "updatePreview");
                updatePreview();
                traceNeedToApply.close();
            } else {
                if (intentState.isPending()) {
                    updatePreview();
                    intentState = defaultIntentState;
                }

                TraceSection traceCountNameChange = DebugLog.trace(TAG, "showProductNameAndColorNumber");
                updatePanelUnit(skuUnit);

                updatePurchaseBottomBar();
                traceCountNameChange.close();
            }
        } else {
            // With no complete selection the unit panel is hidden. If an apply is requested and a
            // consultation is connected, the apply future is passed to ackApply so the peer learns
            // when applying finishes.
            TraceSection traceUi = DebugLog.trace(TAG, "resetUiForNoEffect");
            hidePanelUnit();
            traceUi.close();

            if (needToApply) {
                TraceSection anotherTrace = DebugLog.trace(TAG, "needToApply");
                // When the hide animation needs to know when applying finishes, the apply future
                // is acknowledged to the peer.
                if (buttonHolder.isConnected()) {
                    ListenableFuture<ApplyEffectCtrl.ApplyEffectInput> future = applyEffectOnPanel();
                    ackApply(future);
                } else {
                     applyEffectOnPanel();
                }
                anotherTrace.close();
            }
        }

        if (isLiveSkuEnabled || isShoppingMode) {
            traceIf = DebugLog.trace(TAG, "updatePurchaseBottomBar");
            updatePurchaseBottomBar();
            traceIf.close();
        }

        TraceSection tracelayoutHeightChange = DebugLog.trace(TAG, "triggerLayoutHeightChanged");
        // Runs last because the panel height depends on the pattern list visibility that the
        // rebuild just set.
        relayoutPanel();
        tracelayoutHeightChange.close();
    }

    @Override
    protected CameraPatternAdapter createPatternAdapter(RecyclerView recyclerView, boolean isVideoCam) {
        // Uses the field instead of the parameter. setupRecyclerViews assigns that field to the
        // same recycler just before calling this method.
        return new CameraPatternAdapter.LivePatternAdapter(this, subMenuRecycler, isVideoCam);
    }

    @Override
    public SkuPanel.SkuEventListener getSkuEventListener() {
        return skuPanelCallback;
    }

    void logPanelEvent(String msg) {
        Log.info(TAG, msg, new NotAnError("logFabricFor121223, beautyMode: " + getBeautyMode()));
    }

    @Override
    public void onDestroyView() {
        logPanelEvent("onDestroyView");
        super.onDestroyView();
    }

    public int getPaletteIndex(String paletteId) {
        return paletteAdapter.indexOf(paletteId);
    }

    public int getPatternIndex(String patternId) {
        return patternAdapter.indexOf(patternId);
    }

    /**
     * Builtin skus have no product to sell, so the bar is hidden. For other skus the buy controls
     * are first reset to a disabled state and then filled from the cache or from a network query.
     */
    protected void updatePurchaseBottomBar() {
        if (skuUnit.isBuiltinSku()) {
            if (purchaseBottomBar != null) purchaseBottomBar.setVisibility(View.GONE);
            return;
        }

        updateAddToCartState(false);

        String skuId = SkuTemplateUtils.isTemplateMode(getBeautyMode()) ?
                skuUnit.getNormalSku().getSkuId() :
                skuUnit.getCustomSku().getSkuId();

        // An empty sku id means there is no product to look up, and the user gets an unavailable
        // toast.
        if (!TextUtils.isEmpty(skuId)) {

            // Query product with the selected sku
            if (productCache.containsKey(skuId)) {
                showProductInfo(productCache.get(skuId));
                return;
            }

            // The response may arrive after the selection has changed. It is shown and cached only
            // if the selected pattern sku (template mode) or palette guid (other modes) still
            // equals this key, and a stale result is dropped.
            final String key = skuId;
            FutureUtils.addCallback(
                    NetworkStore.INSTANCE.queryProductsBySku(Collections.singletonList(skuId)),
                    new FutureCallback<List<QueryProductBySkuResponse>>() {
                        @Override
                        public void onSuccess(List<QueryProductBySkuResponse> result) {
                            if (!CollectionUtils.isEmpty(result)) {
                                final QueryProductBySkuResponse response = result.get(0);
                                if (SkuTemplateUtils.isTemplateMode(getBeautyMode())) {
                                    if (patternAdapter != null && patternAdapter.getSelectedItem() != null) {
                                        // When the selected item is the default one, the button is
                                        // enabled only to ask the user to pick a product.
                                        if (patternAdapter.isDefaultItem((CommonPanelItems.PatternItem) patternAdapter.getSelectedItem())) {
                                            updateAddToCartState(true);
                                        } else if (((CommonPanelItems.PatternItem) patternAdapter.getSelectedItem()).getPattern().getSku().getSkuId().equals(key)) {
                                            showProductInfo(response);
                                            productCache.put(key, response);
                                        }
                                    } else {
                                        // A missing adapter or selection is routed to onFailure,
                                        // which leaves the add-to-cart button disabled.
                                        onFailure(new IllegalStateException("Pattern adapter: " + patternAdapter + (patternAdapter != null ? " , active pattern: " + patternAdapter.getSelectedItem() : "")));
                                    }
                                } else {
                                    if (paletteAdapter != null && paletteAdapter.getSelectedItem() != null) {
                                        if (paletteAdapter.isDefaultItem((ColorAdapter.ColorItem) paletteAdapter.getSelectedItem())) {
                                            updateAddToCartState(true);
                                        } else if (((ColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPaletteGuid().equals(key)) {
                                            showProductInfo(response);
                                            productCache.put(key, response);
                                        }
                                    } else {
                                        onFailure(new IllegalStateException("Palette adapter: " + paletteAdapter + (paletteAdapter != null ? " , active palette: " + paletteAdapter.getSelectedItem() : "")));
                                    }
                                }
                            } else {
                                onFailure(new Throwable("QueryProductBySku returns null"));
                            }
                        }

                        @Override
                        public void onFailure(Throwable t) {
                            Log.debug(TAG, "", t);
                            updateAddToCartState(false);
                        }
                    });

        } else {
            Toaster.show(R.string.item_not_available);
        }
    }

    /**
     * The activity is checked first because this can run after a network callback, when the
     * fragment may already be gone.
     */
    private void showProductInfo(final QueryProductBySkuResponse response) {
        if (!ActivityUtils.isAlive(getActivity())) {
            return;
        }

        animatePrices(response);
        if (soldOutView != null) {
            soldOutView.setVisibility(response.isSoldOut ? View.VISIBLE : View.GONE);
        }

        if (addToCartButton != null) {

            // A sold-out product hides and disables the button and removes its listener. Otherwise
            // a click adds the product to the current cart and sends a hair-cam or live-cam event,
            // chosen by the launching intent.
            addToCartButton.setVisibility(response.isSoldOut ? View.GONE : View.VISIBLE);
            addToCartButton.setEnabled(!response.isSoldOut);
            addToCartButton.setOnClickListener(response.isSoldOut ? null : new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (makeupCamera != null && makeupCamera.getShoppingCartWidget() != null) {
                        Long expectId = makeupCamera.getShoppingCartWidget().getCartId();
                        addProductToCart(response.productId, expectId);
                    }

                    if (getActivity() != null) {
                        if (CameraCtrl.isHairCam(getActivity().getIntent())) {
                            new YMKHairCamEvent(YMKHairCamEvent.Operation.ADD_TO_CART)
                                    .setSkuInfo(getBeautyMode().getEventFeature(), response.skuGuid, response.skuItemGuid).send();
                        } else {
                            new YMKLiveCamEvent(YMKLiveCamEvent.Operation.ADD_TO_CART, makeupCamera.getMode(), makeupCamera.getTabCategory())
                                    .setSkuInfo(getBeautyMode().getEventFeature(), response.skuGuid, response.skuItemGuid).send();
                        }
                    }
                }
            });

            if (addToCartText != null) {
                // A repeat limit of -1 makes the marquee scroll forever. setSelected(true) is
                // needed for a TextView marquee to start.
                addToCartText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                addToCartText.setSingleLine(true);
                addToCartText.setMarqueeRepeatLimit(-1);
                addToCartText.setSelected(true);
            }
        }

        if (purchaseBottomBar != null) {
            purchaseBottomBar.setEnabled(true);
            purchaseBottomBar.setVisibility(View.VISIBLE);
        }

    }

    private void animatePrices(final QueryProductBySkuResponse response) {
        // One 300 ms fade from 0.1 to full opacity is shared by both price views. The Runnables
        // run at once on the calling thread.
        final AlphaAnimation fadeIn = new AlphaAnimation(0.1f, 1f);
        fadeIn.setDuration(300);
        fadeIn.setInterpolator(new AccelerateInterpolator());

        if (sellingPriceView != null) {
            sellingPriceView.setText(response.formattedSellingPrice);
            sellingPriceView.setVisibility(View.VISIBLE);
            new Runnable() {
                @Override
                public void run() {
                    startSellingPriceAnimation(fadeIn);
                }
            }.run();
        }

        if (originalPriceView != null) {
            originalPriceView.setText(response.formattedOriginalPrice);
            try {
                // The struck-through original price is shown only when it parses higher than the
                // selling price. For example, 20 against 15 shows it, while a missing value or a
                // value that fails to parse leaves it hidden.
                if (response.originalPrice != null && response.sellingPrice != null && Float.valueOf(response.originalPrice) > Float.valueOf(response.sellingPrice)) {
                    originalPriceView.setVisibility(View.VISIBLE);

                    new Runnable() {
                        @Override
                        public void run() {
                            startOriginalPriceAnimation(fadeIn);
                        }
                    }.run();
                }
            } catch (NumberFormatException ignore) {
            }
        }

    }

    private void startSellingPriceAnimation(AlphaAnimation fadeIn) {
        sellingPriceView.startAnimation(fadeIn);
    }

    private void startOriginalPriceAnimation(AlphaAnimation fadeIn) {
        originalPriceView.startAnimation(fadeIn);
    }

    /**
     * Clears and hides both prices, hides the sold-out label and leaves the button visible. With
     * isSKUReady true the button is enabled and only shows a select-a-product dialog; with false
     * it is disabled with no listener.
     */
    void updateAddToCartState(boolean isSKUReady) {
        if (sellingPriceView != null) {
            sellingPriceView.setText("");
            sellingPriceView.setVisibility(View.GONE);
        }

        if (originalPriceView != null) {
            originalPriceView.setText("");
            originalPriceView.setVisibility(View.GONE);
        }

        if (addToCartButton != null) {
            if (isSKUReady) {
                addToCartButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The dialog is built only while the activity is alive, because the button
                        // can outlive it.
                        if (ActivityUtils.isAlive(getActivity())) {
                            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.withoutTitle()
                                    .setMessage(R.string.ycs_please_select_a_product)
                                    .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        }
                    }
                });
                addToCartButton.setEnabled(true);
            } else {
                addToCartButton.setOnClickListener(null);
                addToCartButton.setEnabled(false);
            }

            addToCartButton.setVisibility(View.VISIBLE);
        }

        if (soldOutView != null) {
            soldOutView.setVisibility(View.GONE);
        }
    }

    /**
     * On success the cart widget takes the cart id and total quantity returned by the server, and
     * a toast is shown. It does nothing when the result is null or permissions no longer pass, and
     * failures are only logged.
     */
    private void addProductToCart(String productId, Long expectId) {
        FutureUtils.addCallback(
                NetworkStore.INSTANCE.addProduct(productId, expectId),
                new FutureCallback<AddProductResponse>() {
                    @Override
                    public void onSuccess(AddProductResponse result) {
                        if (result != null && PermissionChecker.forActivity(getActivity()).pass()) {
                            makeupCamera.getShoppingCartWidget().updateCart(result.cartId, result.totalQuantity);
                            Toaster.show(getActivity(), R.layout.add_to_cart);
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        Log.debug(TAG, "", t);
                    }
                });
    }
    @Override
    public void onPanelResumed() { }

    @Override
    protected void registerVideoConsultationListener() {
        buttonHolder.showButton(getButtonType(), new VideoConsultationClickListener());
    }

    /**
     * Add-to-cart for the consultation button. The sku comes from the selected pattern in template
     * mode and from the selected palette id otherwise, and the product is looked up in the
     * consultation's own product data, not in productCache.
     */
    private class VideoConsultationClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            ShoppingCartWidget cart = makeupCamera.getShoppingCartWidget();
            String skuId = SkuTemplateUtils.isTemplateMode(getBeautyMode()) ?
                    ((CommonPanelItems.PatternItem) patternAdapter.getSelectedItem()).getPattern().getSkuId() :
                    ((ColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPalette().getId();
            QueryProductBySkuResponse product = VideoConsultationUtility.getInstance().queryProductBySku(skuId);
            if (cart == null) {
                Log.error(TAG, "OnVideoConsultationPanelButtonClick shoppingCartWidget is null");
            } else if (product == null || TextUtils.isEmpty(product.productId)) {
                Log.error(TAG, "OnVideoConsultationPanelButtonClick QueryProductBySkuResponse=" + product);
            } else {
                if (product.isSoldOut) {
                    Toaster.show(getActivity(), R.layout.sold_out);
                } else {
                    sendTryoutEvent(YMK1To1TryoutEvent.Operation.ADD_CART);
                    if (product.productId != null) {
                        cart.addToCart(product.productId);
                        cart.onProductAdded(product.productId);
                    }
                }
            }
        }
    }

    @Override
    protected VideoConsultationPanelButtonUnit.Type getButtonType() {
        // Only media-only mode shows the add-to-cart button.
        return showMediaButtonsOnly ? VideoConsultationPanelButtonUnit.Type.ADD_TO_CART : VideoConsultationPanelButtonUnit.Type.NONE;
    }

    /** Rebuilds the exclusive-mode action button for the current selection. */
    protected void updateExclusiveActionButton(boolean init) {
        initActionButtons();
    }

    /**
     * Hook run before the pattern selection is reset in initPatternRecyclerView. It is empty here.
     */
    void prepareForPatternInit() {

    }

    /**
     * Returns false here, so reloadPatternsIfNeeded skips the pattern reload for builtin skus
     * unless an override reports something pending.
     */
    boolean isLiveSkuPending() {
        return false;
    }
}

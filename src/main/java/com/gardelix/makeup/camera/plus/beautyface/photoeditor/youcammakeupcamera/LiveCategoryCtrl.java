/*
 * Runs the live camera's category strip: it decides which makeup categories or top-level tabs
 * appear, turns taps and programmatic requests into one selected position, reports that choice to
 * a CategoryListener, and builds or reuses the panel each category opens. The constructor builds
 * the category list from consultation settings, brand filters, SKU availability and the launch
 * intent. It then wires either a flat category adapter (consultation or video consultation) or a
 * tab adapter, and finally selects the category the intent names. Every selection passes through
 * selectPosition, which applies video-consultation limits, updates the adapter and selectedIndex,
 * sends analytics in consultation mode and notifies the listener. createPanel picks a panel class
 * from SKU and vendor queries, caching some panels in fields and building others fresh, while
 * static flags (consultationMode, videoMode, isTeachMode) are shared by all instances and by the
 * item and holder classes that choose layouts and colors.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.ActivityHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKLiveCamEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.LiveDemoConfigHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper.QuickLaunchSettings2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuFilterSetting;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SupportedMode;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.setting.StoreProvider;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.RecyclerViewScrollHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.IntentExtraHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ShadeFinderUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.VideoConsultationUtility;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap.IAPInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap.IAPListingHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap.IAPWebStoreHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.doserver.msg.MessageSender;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.BlushPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.CameraEyeColorPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.CameraEyelashesPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.CameraHairCategoryPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.CameraHairPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.CameraLipstickPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.CameraBasePanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.EffectsPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.EyeLinerPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.CameraEyeShadowPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.CameraFaceContourPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.FavoriteLookEffectPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.FoundationPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.LooksPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.QuickLooksPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.RefreshablePanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.SkincareBaPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.SkincarePanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode.AiBlushPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode.AiEyeShadowPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode.AiProductListPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode.BlushConsultationPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode.ConsultationEyebrowPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode.ContourConsultationPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode.EyeColorConsultationPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode.EyeShadowConsultationPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode.EyelashesConsultationPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode.EyelinerConsultationPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode.HairDyeConsultationPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode.HighlightConsultationPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode.HighlightPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode.LipStickPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode.LiveHairDyePanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode.MultiBrandBlushPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode.MultiBrandContourPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode.MultiBrandEyeColorPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode.MultiBrandEyeShadowPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode.MultiBrandEyebrowPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode.MultiBrandEyelashesPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode.MultiBrandEyelinerPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode.MultiBrandLipstickPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode.MultiBrandMascaraPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode.OneBrandLipstickPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode.OneBrandMascaraPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode.ShadeFinderPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode.SkinTonerConsultationPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode.SkinTonerConsultationPanel2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.paging.PagingPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.paging.PremiumLookEffectPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ItemListAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.ContourEffectPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.EyeContactEffectPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.HairDyeEffectPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.LiveEyeLinerPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.LiveEyeShadowPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.LiveEyebrowPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.LiveEyelashesPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.LiveFoundationPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.LipColorPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.LiveMakeupPanel;
import com.pf.common.AppContext;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.ClickDebouncer;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.IdParser;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.ViewAnimationUtils;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.SkuBeautyMode.FeatureType;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.Single;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import w.TintableImageView;
import w.dialogs.AlertDialog;

/**
 * The camera controller is held only through cameraCtrlRef, so every attachCameraCtrl and
 * analytics call reads it with get(), which yields null once the controller has been collected.
 * The mode flags are static, so a second instance sees and changes the same videoMode and
 * isTeachMode values as the first.
 */
public class LiveCategoryCtrl {
    private static final String TAG = "LiveCategoryCtrl";
    /**
     * A Guava ImmutableList: any add or remove throws UnsupportedOperationException, and callers
     * iterate in exactly the order written here.
     */
    public static final List<LiveCategory> DEFAULT_CATEGORIES = ImmutableList.of(LiveCategory.SKINCARE, LiveCategory.LOOKS, LiveCategory.LIP_COLOR, LiveCategory.BLUSH, LiveCategory.FOUNDATION, LiveCategory.EYE_LINER, LiveCategory.EYELASHES, LiveCategory.EYE_SHADOW, LiveCategory.EYE_BROW);
    /**
     * Read once in the static initializer from the current brand when the class loads; being
     * final, it does not follow later brand changes. It steers LIP_COLOR, BLUSH, EYE_SHADOW and
     * ALL in createPanel and the recommended-category filter in the constructor.
     */
    private static final boolean consultationMode;
    /**
     * Shared by all instances and by CategoryItem.getViewType; enterVideoMode and enterPhotoMode
     * flip it, setupTabs reads it to decide on the premium tab, and getMakeupMenuPanel copies it
     * into a newly built menu panel.
     */
    private static boolean videoMode;
    /**
     * Set only in the constructor's video-consultation branch, from the message sender; on other
     * paths it keeps whatever an earlier instance left, false by default. selectPosition, the tap
     * listener, subscribeVideoConsultation, createPanel and the holders all read it.
     */
    private static boolean isTeachMode;
    @Nullable
    private CategoryListener listener;
    @Nonnull
    private final ClickDebouncer debouncer;
    @Nonnull
    private final BottomTabBar bottomTabBar;
    @Nullable
    private RecyclerView categoryRecyclerView;
    @Nullable
    private CategoryAdapter categoryAdapter;
    @Nullable
    private QuickLooksPanel quickLooksPanel;
    @Nullable
    private LooksPanel looksPanel;
    @Nullable
    private PagingPanel pagingPanel;
    @Nullable
    private FavoriteLookEffectPanel favoriteLooksPanel;
    @Nullable
    private PremiumLookEffectPanel premiumLookPanel;
    @Nullable
    private EffectsPanel effectsPanel;
    @Nullable
    private LiveMakeupPanel eyeShadowPanel;
    @Nullable
    private CameraHairCategoryPanel cameraHairCategoryPanel;
    @Nullable
    private SkincareBaPanel skincareBaPanel;
    @Nullable
    private SkincarePanel skincarePanel;
    @Nullable
    private LiveMakeupMenuPanel liveMakeupMenuPanel;
    @Nullable
    private LiveMakeupPanel currentPanel;
    /**
     * Mutable and returned as is by getCategories; setCategories swaps in a fresh copy rather than
     * editing this list.
     */
    private List<LiveCategory> categories = new LinkedList<>();
    @Nonnull
    private final List<TabCategory> tabCategories = new LinkedList<>();
    /**
     * The position last committed by selectPosition, -1 until then, and written only after the
     * listener has been notified. The adapter's own selected position can differ, as in the
     * hair-cam preselection, which highlights an item without touching this field.
     */
    private int selectedIndex = -1;
    @Nonnull
    private MessageSender messageSender;
    @Nonnull
    private final WeakReference<BaseCameraCtrl> cameraCtrlRef;
    /**
     * Looked up in the activity rather than the overlay; selectPosition fades it out and back in
     * during video consultation, and it may be null when the activity lacks the view.
     */
    @Nullable
    private View cameraPanelContainer;

    /**
     * The order of steps matters: categories are filtered before any adapter is built from them,
     * the bottom bar is built before the branches that hide it, and the intent-driven selection
     * runs last because it needs the adapter. The overlay must contain the bottom-tab container,
     * since BottomTabBar calls findViewById on it.
     */
    public LiveCategoryCtrl(@Nonnull View cameraCtrlOverlay, @Nonnull final BaseCameraCtrl cameraCtrl, @Nonnull final Activity activity) {
        this.messageSender = MessageSender.NOP;
        this.cameraCtrlRef = new WeakReference<>(cameraCtrl);
        if (activity instanceof ClickDebouncer.ActivityWithTasks) {
            this.debouncer = ((ClickDebouncer.ActivityWithTasks) activity).getClickDebouncer();
        } else {
            this.debouncer = new ClickDebouncer();
        }

        // INVISIBLE hides the overlay in demo mode while keeping its space in the layout; the rest
        // of the setup still runs.
        if (LiveDemoConfigHelper.getInstance().isDemoMode()) {
            cameraCtrlOverlay.setVisibility(View.INVISIBLE);
        }
        Bundle extras;
        BeautyMode mode;
        String skuGuid;
        // A hair-cam intent gives a strip holding HAIR_COLOR alone; the brand and recommendation
        // filters below can still shrink it.
        if (CameraCtrl.isHairCam(activity.getIntent())) {
            this.categories.add(LiveCategory.HAIR_COLOR);
        } else {
            // Outside consultation mode hasReadySku is always false, so shouldShowEyelashes
            // returns true and EYELASHES is always added. In consultation mode it is added when
            // eyelash SKUs are ready, or when the brand's visible categories do not list
            // EYELASHES.
            if (shouldShowEyelashes()) {
                if (QuickLaunchSettings2.isConsultationModeEnabled()) {
                    if (hasReadySku(BeautyMode.EYE_LASHES, new ItemSubType[]{ItemSubType.EYELASHES})
                            || !ConsultationModeUnit.getCurrentBrand().getVisibleCategories()
                                    .contains(LiveCategory.EYELASHES)) {
                        this.categories.add(LiveCategory.EYELASHES);
                    }
                } else {
                    this.categories.add(LiveCategory.EYELASHES);
                }
            }
            // Can be true only in consultation mode, since hasReadySku requires it; MASCARA then
            // sits right after EYELASHES.
            if (hasReadySku(BeautyMode.EYE_LASHES, new ItemSubType[]{ItemSubType.MASCARA})) {
                this.categories.add(LiveCategory.MASCARA);
            }

            // Insertion order is the strip order. Example, a plain camera outside consultation and
            // video consultation: EYELASHES, EYE_SHADOW, EYE_BROW, EYE_LINER, LOOKS, LIP_COLOR,
            // FOUNDATION, BLUSH, EYE_CONTACT, CONTOUR, HIGHLIGHT.
            this.categories.add(LiveCategory.EYE_SHADOW);
            this.categories.add(LiveCategory.EYE_BROW);
            // In a video consultation SKINCARE lands between EYE_BROW and EYE_LINER.
            if (VideoConsultationUtility.isVideoConsultation()) {
                this.categories.add(LiveCategory.SKINCARE);
            }
            this.categories.add(LiveCategory.EYE_LINER);
            this.categories.add(LiveCategory.LOOKS);
            this.categories.add(LiveCategory.LIP_COLOR);
            this.categories.add(LiveCategory.FOUNDATION);
            this.categories.add(LiveCategory.BLUSH);
            this.categories.add(LiveCategory.EYE_CONTACT);
            this.categories.add(LiveCategory.CONTOUR);
            this.categories.add(LiveCategory.HIGHLIGHT);
            // HAIR_COLOR is appended last, and only in consultation mode.
            if (QuickLaunchSettings2.isConsultationModeEnabled()) {
                this.categories.add(LiveCategory.HAIR_COLOR);
            }
        }
        // removeAll drops every occurrence of each hidden category; hidden categories the list
        // never had are simply ignored.
        if (shouldRemoveCategories()) {
            final List<LiveCategory> hiddenCategories = ConsultationModeUnit.getCurrentBrand().getHiddenCategories();
            this.categories.removeAll(hiddenCategories);
        }
        // Deep-link extras: a missing bundle leaves mode UNDEFINED and the GUID empty, while
        // valueOfDeepLinkType maps the SkuType text to a BeautyMode.
        extras = activity.getIntent().getExtras();
        mode = BeautyMode.UNDEFINED;
        skuGuid = "";
        if (extras != null) {
            final String skuType = extras.getString("SkuType", "");
            skuGuid = extras.getString("SkuGuid", "");
            mode = BeautyMode.valueOfDeepLinkType(skuType);
        }

        // The stored recommendation text is passed on with the live list only when it is
        // non-empty; the helper receives the list itself, before any adapter is built from it.
        final String brandGuid = QuickLaunchSettings2.getRecommendationJson();
        if (!TextUtils.isEmpty(brandGuid)) {
            ConsultationModeUnit.AiRecommendHelper.retainRecommendedCategories(this.categories, brandGuid);
        }

        // Uses the static brand flag captured at class load, not the quick-launch setting read
        // elsewhere in the constructor.
        if (consultationMode) {
            ConsultationModeUnit.AiRecommendHelper.filterRecommendedCategories(this.categories);
        }

        // The tab listener has two callbacks: the two-argument one forwards a committed tab choice
        // to the CategoryListener, and the one-argument one is what the bar calls when the
        // favorites check finds nothing or fails.
        this.bottomTabBar = new BottomTabBar(this.debouncer, cameraCtrlOverlay.findViewById(R.id.liveCameraMenuBottomTabs), new BottomTabBar.TabListener() {
            @Override
            public void onTabSelected(@Nonnull TabCategory tabCategory, boolean fromUser) {
                if (LiveCategoryCtrl.this.listener != null) {
                    LiveCategoryCtrl.this.listener.onTabSelected(tabCategory);
                }
            }

            @Override
            public void onTabSelected(@Nonnull TabCategory tabCategory) {
                if (tabCategory == TabCategory.FAVORITE_LOOKS) {
                    this.showFavoriteAlert();
                }
            }

            private void showFavoriteAlert() {
                // The dialog appears only when the activity passes the permission check; otherwise
                // the tap has no visible effect.
                if (PermissionChecker.forActivity(activity).pass()) {
                    new AlertDialog.Builder(activity).withDefaultStyle().setPositiveButton(R.string.dialog_Ok).setMessage(R.string.preset_no_favorite_looks_message).show();
                }
            }
        }, new BottomTabBar.FavoriteChecker() {
            // Delegates to subscribeDataCenter, so both consumers run on the Android main thread.
            @Override
            public void hasFavorite(@Nonnull Consumer<? super Boolean> onSuccess, @Nonnull Consumer<? super Throwable> onError) {
                subscribeDataCenter(onSuccess, onError);
            }
        });
        this.cameraPanelContainer = activity.findViewById(R.id.cameraPanelContainer);
        // Consultation mode uses a flat category strip, and the bottom bar is hidden in both
        // sub-cases.
        if (QuickLaunchSettings2.isConsultationModeEnabled()) {
            this.setupCategoryAdapter(activity, this.categories);
            this.bindRecyclerView(cameraCtrlOverlay);
            if (CameraCtrl.isHairCam(activity.getIntent())) {
                // INVISIBLE keeps the strip's space in the layout while hiding it for the
                // single-category hair cam.
                this.setRecyclerVisibility(View.INVISIBLE);
                this.bottomTabBar.setVisibility(View.GONE);
                // The final lookup below searches for HAIR, the hair-cam result of fromIntent,
                // which a strip holding HAIR_COLOR does not contain, so this adapter preselection
                // is what highlights the lone item; it neither notifies the listener nor sets
                // selectedIndex.
                if (this.categories.size() == 1) {
                    this.categoryAdapter.setSelectedPosition(0);
                }
            } else {
                this.setRecyclerVisibility(View.VISIBLE);
                this.bottomTabBar.setVisibility(View.GONE);
            }
        } else {
            if (VideoConsultationUtility.isVideoConsultation()) {
                // Teach mode is read once here; later changes in the sender do not reach this
                // static flag.
                this.messageSender = cameraCtrl instanceof MessageSender ? (MessageSender) cameraCtrl : MessageSender.NOP;
                isTeachMode = this.messageSender.isInTeachMode();
                this.setupCategoryAdapter(activity, this.categories);
                this.bindRecyclerView(cameraCtrlOverlay);
                this.setRecyclerVisibility(View.VISIBLE);
                this.bottomTabBar.setVisibility(View.GONE);
                // Runs after setupCategoryAdapter and bindRecyclerView, because the download
                // callbacks refresh items through the adapter and recycler view.
                subscribeVideoConsultation();
            } else {
                // Without consultation or video consultation the strip shows top-level tabs
                // instead of makeup categories.
                this.setupTabs(activity, cameraCtrlOverlay);
            }
        }

        // fromIntent returns HAIR for a hair-cam intent and otherwise maps the deep-link mode,
        // subtype and SKU GUID to a category, falling back to LOOKS when nothing matches.
        LiveCategory selectedCategory = LiveCategory.fromIntent(mode, activity.getIntent(), IntentExtraHelper.getExtraString(activity, "subType", ""), skuGuid);
        if (this.categoryAdapter != null) {
            // The lookup is by tab category first; a flat category strip has no tab items, so a
            // deep link's category is then looked up directly.
            int index = this.categoryAdapter.indexOf(selectedCategory.getTabCategory());
            // Example: a video consultation opened with a lipstick deep link gives LIP_COLOR,
            // whose tab MAKEUP is absent from the flat strip, so the second lookup finds LIP_COLOR
            // itself. With no deep link a flat strip gets -1 and stays unselected, while a tab
            // strip finds LOOKS by its tab.
            if (index < 0 && mode != BeautyMode.UNDEFINED) {
                index = this.categoryAdapter.indexOf(selectedCategory);
            }
            this.selectPosition(index, false);
        }
    }

    /**
     * Selects the item at the given position and notifies the listener.
     */
    private void selectPosition(final int position, final boolean fromUser) {
        // Negative positions, as returned by a failed indexOf, missing views, and items whose
        // category and tab are both NONE are ignored with no effect at all.
        if (position >= 0 && this.categoryRecyclerView != null
                && this.categoryAdapter != null && (
                        this.categoryAdapter.getItem3(position).category != LiveCategory.NONE
                        || this.categoryAdapter.getItem3(position).tabCategory != TabCategory.NONE)) {
            // In a teach-mode video consultation, a category not yet in the state's supported list
            // is refused with a toast; addDownloadedCategory refreshes that item when categoryFlow
            // emits it.
            if (VideoConsultationUtility.isVideoConsultation() && isTeachMode
                    && !VideoConsultationUtility.getState().getSupportedCategories().contains(this.categoryAdapter.getItem3(position).category)) {
                messageSender.getCallSession().showToast(R.string.more_downloading_wait);
                return;
            }

            // When the other side's state is not supported overall, a feature it does not allow
            // gets an explanatory dialog instead of a selection.
            if (VideoConsultationUtility.isVideoConsultation() && !VideoConsultationUtility.getState().isSupported()
                    && isTeachMode
                    && !VideoConsultationUtility.getState().isFeatureAllowed(this.categoryAdapter.getItem3(position).category.getFeatureType())) {
                new AlertDialog.Builder(this.categoryAdapter.getActivity())
                        .withDefaultStyle()
                        .setMessage(R.string.the_feature_not_support_in_user_side)
                        .setPositiveButton(R.string.dialog_Ok)
                        .show();
                return;
            }

            // Re-selecting the committed position never re-notifies the listener. In teach mode a
            // fully faded panel container has its animation cleared and reset so it shows again;
            // on the client side the strip only re-centers.
            if (position == this.selectedIndex) {
                if (VideoConsultationUtility.isVideoConsultation()) {
                    if (isTeachMode) {
                        if (this.cameraPanelContainer != null && this.cameraPanelContainer.getAlpha() <= 0.0F) {
                            this.cameraPanelContainer.clearAnimation();
                            ViewAnimationUtils.resetAnimation(this.cameraPanelContainer);
                        }
                    } else {
                        RecyclerViewScrollHelper.scrollAndCenterPosition(this.categoryRecyclerView, position);
                    }
                }

                // Restores the adapter highlight if it had been cleared, keeping it in step with
                // selectedIndex.
                if (this.categoryAdapter.getSelectedPosition() < 0) {
                    this.categoryAdapter.setSelectedPosition(position);
                }
                return;
            }
            // From here the position is new: highlight, fade out, scroll, analytics, listener,
            // selectedIndex, fade in, in that order.
            this.categoryAdapter.setSelectedPosition(position);
            // The panel container turns transparent at once and fades back in at the end, so the
            // panel swap happens out of sight.
            if (VideoConsultationUtility.isVideoConsultation() && this.cameraPanelContainer != null) {
                this.cameraPanelContainer.clearAnimation();
                this.cameraPanelContainer.setAlpha(0.0F);
            }
            RecyclerViewScrollHelper.scrollAndCenterPosition(this.categoryRecyclerView, position);
            final LiveCategory category = this.categoryAdapter.getItem3(position).category;
            // Analytics go out only in consultation mode; a user tap is logged as a click and a
            // programmatic selection as a slip.
            if (QuickLaunchSettings2.isConsultationModeEnabled()) {
                YMKLiveCamEvent.sendCategoryEvent(category.eventName);
                new YMKLiveCamEvent(fromUser ? YMKLiveCamEvent.Operation.FEATURE_CLICK : YMKLiveCamEvent.Operation.FEATURE_SLIP, this.cameraCtrlRef.get().getMode(), this.cameraCtrlRef.get().getTabCategory()).send();
                YMKLiveCamEvent.setCategorySent(true);
            }

            final TabCategory tab = this.categoryAdapter.getItem3(position).tabCategory;
            if (this.listener != null) {
                // Every item carries exactly one non-NONE field and the guard above rejects items
                // with neither, so exactly one of these two callbacks fires per new selection.
                if (category != LiveCategory.NONE) {
                    this.listener.onCategorySelected(category);
                }

                if (tab != TabCategory.NONE) {
                    this.listener.onTabSelected(tab);
                }
            }

            // Written after the callbacks, so a listener that calls getMakeupCategory during them
            // still sees the previous selection.
            this.selectedIndex = position;
            if (VideoConsultationUtility.isVideoConsultation() && this.cameraPanelContainer != null) {
                final Animation animation = ViewAnimationUtils.createFadeAnimation();
                animation.setAnimationListener(new ViewAnimationUtils.SimpleAnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        LiveCategoryCtrl.this.cameraPanelContainer.setAlpha(1.0F);
                    }
                });
                this.cameraPanelContainer.startAnimation(animation);
            }
        }
    }

    /**
     * Builds the flat-strip adapter, the accessibility variant when ConsultationModeUnit reports
     * accessibility mode. Taps always return true, marking the event handled.
     */
    private void setupCategoryAdapter(Activity activity, final List<LiveCategory> categories) {
        this.categoryAdapter = CategoryAdapterFactory.create(activity, categories, ConsultationModeUnit.isAccessibilityMode());
        this.categoryAdapter.setOnTriggerListener(new HolderTypeFactory.OnTriggerListener() {
            @Override
            public boolean onTrigger(HolderTypeFactory.TriggerEvent event) {
                // While the sender is sending and this side is not in teach mode, taps only show a
                // help toast and leave the selection unchanged.
                if (LiveCategoryCtrl.this.messageSender.isSending() && !LiveCategoryCtrl.isTeachMode) {
                    if (LiveCategoryCtrl.this.messageSender.getCallSession() != null) {
                        LiveCategoryCtrl.this.messageSender.getCallSession().showToast(R.string.ask_your_beauty_advisor_for_help);
                    }
                } else {
                    LiveCategoryCtrl.this.selectPosition(event.getAdapterPosition(), true);
                }

                return true;
            }
        });
    }

    /**
     * Builds the tab-strip adapter. Taps on FAVORITE_LOOKS, and on PREMIUM after a purchase, are
     * settled asynchronously; every other tab selects at once.
     */
    private void setupTabAdapter(final Activity activity, List<TabCategory> tabCategories) {
        this.categoryAdapter = CategoryAdapterFactory.create(activity, tabCategories);
        this.categoryAdapter.setOnTriggerListener(new HolderTypeFactory.OnTriggerListener() {
            @Override
            public boolean onTrigger(final HolderTypeFactory.TriggerEvent event) {
                YMKLiveCamEvent.setTabClicked(true);

                CategoryItemHolder.CategoryItemBase selected = LiveCategoryCtrl.this.categoryAdapter.getItem3(event.getAdapterPosition());
                // The activity must be a BaseFragmentActivity; any other activity makes this cast
                // throw ClassCastException on the first tab tap.
                BaseFragmentActivity baseActivity = (BaseFragmentActivity) activity;
                switch (selected.tabCategory) {
                    case FAVORITE_LOOKS:
                        // Favorites are checked again on each tap; the result arrives on the main
                        // thread, and the subscription is handed to the activity through
                        // addDisposable.
                        baseActivity.addDisposable(PanelDataCenter.hasFavoriteLooks().observeOn(AndroidSchedulers.mainThread()).subscribe(
                                (Consumer<Boolean>) hasFavorite -> onFavoriteChecked(event, hasFavorite),
                                (Consumer<Throwable>) throwable -> onFavoriteError(throwable)));
                        break;
                    case PREMIUM:
                        // Without a purchase the premium tab opens straight away and the premium
                        // tip is marked shown, which hides the tab's red dot the next time
                        // CategoryHolder binds it.
                        if (!IAPInfo.getInstance().isPurchased()) {
                            LiveCategoryCtrl.this.selectPosition(event.getAdapterPosition(), true);
                            PreferenceHelper.setPremiumTipShown(true);
                            break;
                        }
                        // Single.zip waits for both sources and joins them into one ImmutableList,
                        // fetched collections first and then those supported in ALL or LIVE mode;
                        // an error from either source goes to onPremiumError.
                        baseActivity.addDisposable(Single.zip(IAPListingHelper.fetchCollectionsFlow(),
                                IAPListingHelper.getSupportedCollections(Arrays.asList(PanelDataCenter.SupportMode.ALL, PanelDataCenter.SupportMode.LIVE)),
                                (collections, collections2) -> ImmutableList.builder().addAll(collections).addAll(collections2).build())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe((Consumer<List>) list -> onPremiumCollections(event, list),
                                        (Consumer<Throwable>) throwable -> onPremiumError(throwable)));
                        break;
                    default:
                        LiveCategoryCtrl.this.selectPosition(event.getAdapterPosition(), true);
                        break;
                }

                return true;
            }

            private void onFavoriteChecked(HolderTypeFactory.TriggerEvent event, Boolean hasFavorite) throws Exception {
                if (hasFavorite) {
                    LiveCategoryCtrl.this.selectPosition(event.getAdapterPosition(), true);
                } else {
                    showFavoriteAlert();
                }
            }

            private void onFavoriteError(Throwable throwable) throws Exception {
                Log.error("LiveCategoryCtrl", "mTabFavoriteLooks onClick error: ", throwable);
                showFavoriteAlert();
            }

            private void onPremiumCollections(HolderTypeFactory.TriggerEvent event, List list) throws Exception {
                // If the adapter's current item is already the premium tab when the result
                // arrives, nothing more is done: no selection and no dialog.
                if (LiveCategoryCtrl.this.categoryAdapter.getCurrentItem().tabCategory == TabCategory.PREMIUM) {
                    return;
                }

                // With no collections at all the user is offered the download dialog instead of an
                // empty premium tab; otherwise the tab is selected and its tip marked shown.
                if (CollectionUtils.isEmpty((Collection) list)) {
                    showDownloadDialog();
                } else {
                    LiveCategoryCtrl.this.selectPosition(event.getAdapterPosition(), true);
                    PreferenceHelper.setPremiumTipShown(true);
                }
            }

            // A failed lookup is logged and then handled like an empty result.
            private void onPremiumError(Throwable throwable) throws Exception {
                Log.error("LiveCategoryCtrl", "premium tab onClick error: ", throwable);
                showDownloadDialog();
            }

            private void showFavoriteAlert() {
                if (PermissionChecker.forActivity(activity).pass()) {
                    new AlertDialog.Builder(activity).withDefaultStyle().setPositiveButton(R.string.dialog_Ok).setMessage(R.string.preset_no_favorite_looks_message).show();
                }
            }

            // Shown only when the permission check passes; the positive button opens the web store
            // with a URL built from a null argument and the source label "Live", and the negative
            // button has no listener.
            private void showDownloadDialog() {
                if (PermissionChecker.forActivity(activity).pass()) {
                    new AlertDialog.Builder(activity).withDefaultStyle()
                            .setPositiveButton(R.string.common_download, (dialog, which) -> ActivityHelper.openWebStore(activity, IAPWebStoreHelper.buildStoreUrl((String) null), "Live"))
                            .setNegativeButton(R.string.location_promotion_setting_negative_text, null)
                            .setMessage(R.string.no_makeup_collections_in_premium_message).show();
                }
            }
        });
    }

    /**
     * Sends an accessibility event from the selected item's view. When no holder is bound at that
     * position, for instance when the item is scrolled off or nothing is selected, nothing is
     * sent.
     */
    public void announceSelectedCategory() {
        if (this.categoryRecyclerView != null && this.categoryAdapter != null) {
            int position = this.categoryAdapter.getSelectedPosition();
            RecyclerView.ViewHolder holder = this.categoryRecyclerView.findViewHolderForAdapterPosition(position);
            if (holder != null && holder.itemView != null) {
                holder.itemView.sendAccessibilityEvent(8);
            }
        }
    }

    /**
     * Attaches whichever adapter was built last, so it runs after setupCategoryAdapter or
     * setupTabAdapter; before either, the adapter set is null.
     */
    private void bindRecyclerView(@Nonnull View cameraCtrlOverlay) {
        this.categoryRecyclerView = (RecyclerView) cameraCtrlOverlay.findViewById(R.id.categoryRecyclerView);
        if (this.categoryRecyclerView != null) {
            this.categoryRecyclerView.setAdapter(this.categoryAdapter);
        }
    }

    /**
     * Does nothing until both the recycler view and an adapter exist.
     */
    public void setRecyclerVisibility(int visibility) {
        if (this.categoryRecyclerView != null && this.categoryAdapter != null) {
            this.categoryRecyclerView.setVisibility(visibility);
        }
    }

    /**
     * The returned Disposable is dropped, so these checks cannot be cancelled from here; both
     * consumers run on the main thread.
     */
    private static void subscribeDataCenter(Consumer<? super Boolean> onSuccess, Consumer<? super Throwable> onError) {
        PanelDataCenter.hasFavoriteLooks().observeOn(AndroidSchedulers.mainThread()).subscribe(onSuccess, onError);
    }

    /**
     * The tab order is fixed: EFFECTS, HAIR, FAVORITE_LOOKS, LOOKS, MAKEUP, then PREMIUM when
     * allowed. Example: in video mode without a purchase PREMIUM is left out, so toTabItems finds
     * no premium tab and the five items use the normal-padding layouts.
     */
    public void setupTabs(Activity activity, View cameraCtrlOverlay) {
        this.tabCategories.clear();
        this.tabCategories.add(TabCategory.EFFECTS);
        this.tabCategories.add(TabCategory.HAIR);
        this.tabCategories.add(TabCategory.FAVORITE_LOOKS);
        this.tabCategories.add(TabCategory.LOOKS);
        this.tabCategories.add(TabCategory.MAKEUP);
        // PREMIUM needs a store that is not the China one and either photo mode or a purchase;
        // videoMode is whatever the static flag holds at this call.
        if ((!videoMode || IAPInfo.getInstance().isPurchased()) && !StoreProvider.CURRENT.isChina()) {
            this.tabCategories.add(TabCategory.PREMIUM);
        }

        this.setupTabAdapter(activity, this.tabCategories);
        this.bindRecyclerView(cameraCtrlOverlay);
        this.setRecyclerVisibility(View.VISIBLE);
        this.bottomTabBar.setVisibility(View.GONE);
    }

    /**
     * False only when ready mascara SKUs exist without ready eyelash SKUs; outside consultation
     * mode both checks are false, so the result is true.
     */
    private static boolean shouldShowEyelashes() {
        return !hasReadySku(BeautyMode.EYE_LASHES, new ItemSubType[]{ItemSubType.MASCARA}) || hasReadySku(BeautyMode.EYE_LASHES, new ItemSubType[]{ItemSubType.EYELASHES});
    }

    /**
     * On a tab strip the category's tab is selected, not the category, and nothing moves when that
     * tab already holds the selection; example: with MAKEUP selected, selecting BLUSH only saves
     * the preference. On flat strips the category's own item is selected. The category is saved in
     * every case, even when no item matches.
     */
    public void selectCategory(LiveCategory category) {
        if (!QuickLaunchSettings2.isConsultationModeEnabled() && !VideoConsultationUtility.isVideoConsultation()) {
            int selectedPosition = this.categoryAdapter.getSelectedPosition();
            TabCategory selectedTab = selectedPosition > 0 ? this.categoryAdapter.getItem3(selectedPosition).tabCategory : TabCategory.NONE;
            if (category.getTabCategory() != selectedTab) {
                int index = this.categoryAdapter.indexOf(category.getTabCategory());
                this.selectPosition(index, false);
            }
        } else {
            this.selectPosition(this.categoryAdapter.indexOf(category), false);
        }

        PreferenceHelper.saveCategory(category);
    }

    /**
     * Only the teach side tracks downloads. The set is local to this call and captured by the
     * callback, so it lives as long as the subscription; the flow is subscribed on the io
     * scheduler, observed on the main thread, and errors go to RxSchedulers.ERROR_CONSUMER.
     */
    private void subscribeVideoConsultation() {
        final Collection<LiveCategory> downloadedLiveCategories = EnumSet.noneOf(LiveCategory.class);
        if (isTeachMode) {
            VideoConsultationUtility.getState().categoryFlow.observeOn(AndroidSchedulers.mainThread()).subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe(new Consumer<LiveCategory>() {
                @Override
                public void accept(LiveCategory liveCategory) throws Exception {
                    addDownloadedCategory(downloadedLiveCategories, liveCategory);
                }
            }, RxSchedulers.ERROR_CONSUMER);
        }
    }

    /**
     * Marks a category as downloaded and refreshes its item.
     */
    private void addDownloadedCategory(Collection<LiveCategory> downloadedLiveCategories, LiveCategory liveCategory) throws Exception {
        // The callback can fire before the views exist; it then only logs and returns.
        if (this.categoryAdapter == null || this.categoryRecyclerView == null) {
            Log.info(TAG, "categoryAdapter == null || categoryRecyclerView == null");
            return;
        }
        int position = this.categoryAdapter.indexOf(liveCategory);
        // Categories the strip does not show are ignored.
        if (position < 0 || (this.categoryAdapter.getItem3(position).category == LiveCategory.NONE)) {
            Log.info(TAG, "position < 0 || (categoryAdapter.getItem(position).category == LiveCategory.NONE)");
            return;
        }
        // Repeated emissions for one category are ignored, so each item is refreshed at most once.
        if (downloadedLiveCategories.contains(liveCategory)) {
            Log.info(TAG, "This category is already added");
            return;
        }
        downloadedLiveCategories.add(liveCategory);
        Log.info(TAG, "This category " + liveCategory + " add into downloadedLiveCategories");
        // Rebinding lets CategoryHolder.bind pick the supported-category text color for this item.
        this.categoryAdapter.notifyItemChanged(position);
    }

    /**
     * On a flat strip no item carries a tab, so the index is -1 and nothing is selected.
     */
    public void selectTab(TabCategory tabCategory) {
        if (this.categoryAdapter != null) {
            int index = this.categoryAdapter.indexOf(tabCategory);
            this.selectPosition(index, false);
        }
    }

    /**
     * Tries the tab first, then the category; on a tab strip only the first lookup can match and
     * on a flat strip only the second, so each strip kind gets one effective selection. The
     * category is saved to preferences either way.
     */
    public void refreshCategory(LiveCategory liveCategory) {
        if (this.categoryAdapter != null) {
            int tabIndex = this.categoryAdapter.indexOf(liveCategory.getTabCategory());
            this.selectPosition(tabIndex, false);
            int categoryIndex = this.categoryAdapter.indexOf(liveCategory);
            this.selectPosition(categoryIndex, false);
        }

        PreferenceHelper.saveCategory(liveCategory);
    }

    /**
     * Returns the live list, so a caller's changes alter this controller's list; the adapter is
     * not updated by such changes.
     */
    public List<LiveCategory> getCategories() {
        return this.categories;
    }

    @Nonnull
    public List<TabCategory> getTabCategories() {
        return this.tabCategories;
    }

    /**
     * An empty argument is ignored. Otherwise the list is copied into a new LinkedList, so later
     * changes to the caller's list do not reach this controller, and the adapter items are rebuilt
     * as plain CategoryItems.
     */
    public void setCategories(List<LiveCategory> categories) {
        if (!CollectionUtils.isEmpty((Collection) categories)) {
            this.categories = new LinkedList<>();
            this.categories.addAll(categories);
            if (this.categoryAdapter != null) {
                this.categoryAdapter.replaceItems(CategoryAdapter.toCategoryItems(categories));
                this.categoryAdapter.notifyItemsChanged();
            }
        }
    }

    /**
     * Pages 1 and 3 hide the strip with GONE and every other page shows it; for example page 0
     * gives VISIBLE and page 3 gives GONE.
     */
    public void updateVisibility(int viewPagerCurrentItem) {
        boolean hide = viewPagerCurrentItem == 1 || viewPagerCurrentItem == 3;
        int visibility = hide ? View.GONE : View.VISIBLE;
        this.setRecyclerVisibility(visibility);
    }

    /**
     * True only in consultation mode when the brand hides categories or lists hidden live
     * categories; the constructor then removes getHiddenCategories from the list.
     */
    private boolean shouldRemoveCategories() {
        return QuickLaunchSettings2.isConsultationModeEnabled() && (ConsultationModeUnit.getCurrentBrand().isCategoryHidden() || !CollectionUtils.isEmpty((Collection) ConsultationModeUnit.getCurrentBrand().getHiddenLiveCategories()));
    }

    /**
     * FluentIterable.of takes the quick-looks panel plus the other two as an array; null fields
     * are filtered out, so only panels already built appear, and the result is a set of at most
     * three.
     */
    @Nonnull
    public Set<LiveMakeupPanel> getCameraPanels() {
        return FluentIterable.of(this.quickLooksPanel, new LiveMakeupPanel[]{this.looksPanel, this.effectsPanel}).filter(Predicates.notNull()).toSet();
    }

    /**
     * Returns a cached panel for SKINCARE in video consultation, EYE_SHADOW, LOOKS,
     * FAVORITE_LOOKS, PREMIUM_LOOKS, EFFECTS, HAIR and NONE; every other case builds a new panel
     * each call and attaches it at the end. In most SKU-backed cases ready SKUs give a one-brand
     * or multi-brand panel, consultation with no SKUs a live panel, and consultation off the
     * camera panel. Cases that leave ret null reach requireNonNull and throw NullPointerException.
     */
    public LiveMakeupPanel createPanel(LiveCategory category, boolean pagingLook) {
        LiveMakeupPanel ret = null;
        switch (category) {
            // The teach side and the client side get different skincare panels, each cached
            // separately; outside video consultation ret stays null and the final requireNonNull
            // throws.
            case SKINCARE:
                if (VideoConsultationUtility.isVideoConsultation()) {
                    if (isTeachMode) {
                        if (this.skincareBaPanel == null) {
                            this.skincareBaPanel = new SkincareBaPanel();
                            this.skincareBaPanel.attachCameraCtrl(this.cameraCtrlRef.get());
                        }
                        return this.skincareBaPanel;
                    }
                    if (this.skincarePanel == null) {
                        this.skincarePanel = new SkincarePanel();
                        this.skincarePanel.attachCameraCtrl(this.cameraCtrlRef.get());
                    }
                    return this.skincarePanel;
                }
                break;
            case LIP_COLOR:
                // hasReadySku and hasNoSku both require consultation to be on and are exact
                // opposites inside it, so the final else is reached exactly when consultation is
                // off. Example: consultation on with no lipstick SKUs gives LipColorPanel.
                if (consultationMode) {
                    ret = new LipStickPanel();
                    break;
                }
                if (hasReadySku(BeautyMode.LIP_STICK, new ItemSubType[0])) {
                    if (isOneBrandUi(BeautyMode.LIP_STICK)) {
                        ret = new OneBrandLipstickPanel();
                    } else {
                        ret = new MultiBrandLipstickPanel();
                    }
                } else if (hasNoSku(BeautyMode.LIP_STICK, new ItemSubType[0])) {
                    ret = new LipColorPanel();
                } else {
                    ret = new CameraLipstickPanel();
                }
                break;
            case BLUSH:
                if (consultationMode) {
                    ret = new AiBlushPanel();
                } else if (hasReadySku(BeautyMode.BLUSH, new ItemSubType[0])) {
                    if (isOneBrandUi(BeautyMode.BLUSH)) {
                        ret = new BlushConsultationPanel();
                    } else {
                        ret = new MultiBrandBlushPanel();
                    }
                } else if (hasNoSku(BeautyMode.BLUSH, new ItemSubType[0])) {
                    ret = new com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.BlushPanel();
                } else {
                    ret = new BlushPanel();
                }
                break;
            case FOUNDATION:
                // With shade finder available but not ready, or with several brands, this block
                // falls through; SKUs exist then, so hasNoSku is false and FoundationPanel is
                // built. Without shade finder the one-brand flag alone picks between the two
                // skin-toner panels.
                if (hasReadySku(BeautyMode.SKIN_TONER, new ItemSubType[0])) {
                    boolean forOneBrand = isOneBrandUi(BeautyMode.SKIN_TONER);
                    if (ConsultationModeUnit.isShadeFinderAvailable()) {
                        if (isShadeFinderReady() && forOneBrand) {
                            ret = new ShadeFinderPanel();
                            break;
                        }
                    } else {
                        if (forOneBrand) {
                            ret = new SkinTonerConsultationPanel();
                            break;
                        }

                        ret = new SkinTonerConsultationPanel2();
                        break;
                    }
                }

                if (hasNoSku(BeautyMode.SKIN_TONER, new ItemSubType[0])) {
                    ret = new LiveFoundationPanel();
                } else {
                    ret = new FoundationPanel();
                }
                break;
            case EYE_LINER:
                if (hasReadySku(BeautyMode.EYE_LINES, new ItemSubType[0])) {
                    if (isOneBrandUi(BeautyMode.EYE_LINES)) {
                        ret = new EyelinerConsultationPanel();
                    } else {
                        ret = new MultiBrandEyelinerPanel();
                    }
                } else if (hasNoSku(BeautyMode.EYE_LINES, new ItemSubType[0])) {
                    ret = new LiveEyeLinerPanel();
                } else {
                    ret = new EyeLinerPanel();
                }
                break;
            case EYE_SHADOW:
                // Built once by createEyeShadowPanel and returned as is, so it skips the final
                // attach.
                if (eyeShadowPanel == null) {
                    eyeShadowPanel = createEyeShadowPanel();
                    eyeShadowPanel.attachCameraCtrl(this.cameraCtrlRef.get());
                }
                return this.eyeShadowPanel;
            case EYE_BROW:
                // Eyebrow, contour, highlight and hair color also ask about vendors in LIVE mode:
                // SKUs ready but no LIVE vendor leads to the widget-pool panel, and with
                // consultation off both checks are false so the camera-package panel of the same
                // simple name is used.
                if (hasReadySku(BeautyMode.EYE_BROW, new ItemSubType[0]) && !isShowOldSchoolPanel(BeautyMode.EYE_BROW, SupportedMode.LIVE, new ItemSubType[0])) {
                    if (isShowOneBrandConsultationUI(BeautyMode.EYE_BROW, SupportedMode.LIVE)) {
                        ret = new ConsultationEyebrowPanel();
                    } else {
                        ret = new MultiBrandEyebrowPanel();
                    }
                } else if (isShowOldSchoolPanel(BeautyMode.EYE_BROW, SupportedMode.LIVE, new ItemSubType[0])) {
                    ret = new LiveEyebrowPanel();
                } else {
                    ret = new com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.LiveEyebrowPanel();
                }
                break;
            case EYE_CONTACT:
                if (hasReadySku(BeautyMode.EYE_CONTACT, new ItemSubType[0])) {
                    if (isOneBrandUi(BeautyMode.EYE_CONTACT)) {
                        ret = new EyeColorConsultationPanel();
                    } else {
                        ret = new MultiBrandEyeColorPanel();
                    }
                } else if (hasNoSku(BeautyMode.EYE_CONTACT, new ItemSubType[0])) {
                    ret = new EyeContactEffectPanel();
                } else {
                    ret = new CameraEyeColorPanel();
                }
                break;
            case EYELASHES:
                // Ready eyelash SKUs win over mascara SKUs; either way the one-brand check for
                // that subtype picks between the same two panel classes.
                if (hasReadySku(BeautyMode.EYE_LASHES, new ItemSubType[]{ItemSubType.EYELASHES})) {
                    if (isOneBrandUi(BeautyMode.EYE_LASHES, ItemSubType.EYELASHES)) {
                        ret = new EyelashesConsultationPanel();
                    } else {
                        ret = new MultiBrandEyelashesPanel();
                    }
                } else if (hasReadySku(BeautyMode.EYE_LASHES, new ItemSubType[]{ItemSubType.MASCARA})) {
                    if (isOneBrandUi(BeautyMode.EYE_LASHES, ItemSubType.MASCARA)) {
                        ret = new EyelashesConsultationPanel();
                    } else {
                        ret = new MultiBrandEyelashesPanel();
                    }
                } else if (hasNoSku(BeautyMode.EYE_LASHES, new ItemSubType[0])) {
                    ret = new LiveEyelashesPanel();
                } else {
                    ret = new CameraEyelashesPanel();
                }
                break;
            case MASCARA:
                // No SKU check here: the constructor adds MASCARA to the strip only when mascara
                // SKUs are ready.
                if (isOneBrandUi(BeautyMode.EYE_LASHES, ItemSubType.MASCARA)) {
                    ret = new OneBrandMascaraPanel();
                } else {
                    ret = new MultiBrandMascaraPanel();
                }
                break;
            case CONTOUR:
                if (hasReadySku(BeautyMode.FACE_CONTOUR, new ItemSubType[0]) && !isShowOldSchoolPanel(BeautyMode.FACE_CONTOUR, SupportedMode.LIVE, new ItemSubType[0])) {
                    // The one-brand check counts vendors across the CONTOUR and HIGHLIGHT_CONTOUR
                    // subtypes together.
                    if (isShowOneBrandConsultationUI(BeautyMode.FACE_CONTOUR, SupportedMode.LIVE, ItemSubType.CONTOUR, ItemSubType.HIGHLIGHT_CONTOUR)) {
                        ret = new ContourConsultationPanel();
                    } else {
                        ret = new MultiBrandContourPanel();
                    }
                } else if (isShowOldSchoolPanel(BeautyMode.FACE_CONTOUR, SupportedMode.LIVE, new ItemSubType[0])) {
                    ret = new ContourEffectPanel();
                } else {
                    ret = new CameraFaceContourPanel();
                }
                break;
            case HIGHLIGHT:
                if (hasReadySku(BeautyMode.FACE_CONTOUR, new ItemSubType[0]) && !isShowOldSchoolPanel(BeautyMode.FACE_CONTOUR, SupportedMode.LIVE, new ItemSubType[0])) {
                    // The unqualified HighlightPanel is the consultationmode import and is chosen
                    // for a single vendor; the two fully qualified classes below share that simple
                    // name but come from other packages.
                    if (isShowOneBrandConsultationUI(BeautyMode.FACE_CONTOUR, SupportedMode.LIVE, ItemSubType.HIGHLIGHT, ItemSubType.HIGHLIGHT_CONTOUR)) {
                        ret = new HighlightPanel();
                    } else {
                        ret = new HighlightConsultationPanel();
                    }
                } else if (isShowOldSchoolPanel(BeautyMode.FACE_CONTOUR, SupportedMode.LIVE, new ItemSubType[0])) {
                    ret = new com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.HighlightPanel();
                } else {
                    ret = new com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.HighlightPanel();
                }
                break;
            case HAIR_COLOR:
                if (hasReadySku(BeautyMode.HAIR_DYE, new ItemSubType[0]) && !isShowOldSchoolPanel(BeautyMode.HAIR_DYE, SupportedMode.LIVE, new ItemSubType[0])) {
                    // A single LIVE vendor without a forced brand wall gives LiveHairDyePanel;
                    // several vendors give HairDyeConsultationPanel.
                    if (isShowOneBrandConsultationUI(BeautyMode.HAIR_DYE, SupportedMode.LIVE)) {
                        ret = new LiveHairDyePanel();
                    } else {
                        ret = new HairDyeConsultationPanel();
                    }
                } else if (isShowOldSchoolPanel(BeautyMode.HAIR_DYE, SupportedMode.LIVE, new ItemSubType[0])) {
                    ret = new HairDyeEffectPanel();
                } else {
                    ret = new CameraHairPanel();
                }
                break;
            case LOOKS:
                // Consultation mode always uses quick looks and ignores pagingLook; otherwise
                // pagingLook picks the paging or the plain looks panel. Each variant is cached on
                // its own.
                if (QuickLaunchSettings2.isConsultationModeEnabled()) {
                    if (quickLooksPanel == null) {
                        quickLooksPanel = new QuickLooksPanel();
                        quickLooksPanel.attachCameraCtrl(cameraCtrlRef.get());
                    }
                    return quickLooksPanel;
                }
                if (pagingLook) {
                    if (this.pagingPanel == null) {
                        this.pagingPanel = new PagingPanel();
                        this.pagingPanel.attachCameraCtrl(this.cameraCtrlRef.get());
                    }

                    return this.pagingPanel;
                } else {
                    if (looksPanel == null) {
                        looksPanel = new LooksPanel();
                        looksPanel.attachCameraCtrl(this.cameraCtrlRef.get());
                    }
                    return this.looksPanel;
                }
            case FAVORITE_LOOKS:
                if (favoriteLooksPanel == null) {
                    favoriteLooksPanel = new FavoriteLookEffectPanel();
                    favoriteLooksPanel.attachCameraCtrl(cameraCtrlRef.get());
                }
                return favoriteLooksPanel;
            case PREMIUM_LOOKS:
                if (this.premiumLookPanel == null) {
                    this.premiumLookPanel = new PremiumLookEffectPanel();
                    this.premiumLookPanel.attachCameraCtrl(this.cameraCtrlRef.get());
                }
                return this.premiumLookPanel;
            // NONE stands for the makeup menu and returns the cached menu panel, which
            // getMakeupMenuPanel has already attached.
            case NONE:
                return this.getMakeupMenuPanel();
            case ALL:
                // ALL has a panel only in consultationMode; otherwise ret stays null and
                // requireNonNull throws.
                if (consultationMode) {
                    ret = new AiProductListPanel();
                }
                break;
            case EFFECTS:
                if (this.effectsPanel == null) {
                    this.effectsPanel = new EffectsPanel();
                    this.effectsPanel.attachCameraCtrl(this.cameraCtrlRef.get());
                }

                return this.effectsPanel;
            case HAIR:
                if (this.cameraHairCategoryPanel == null) {
                    Log.info("LiveCategoryCtrl", "create new cameraHairCategoryPanel");
                    this.cameraHairCategoryPanel = new CameraHairCategoryPanel();
                    this.cameraHairCategoryPanel.attachCameraCtrl(this.cameraCtrlRef.get());
                }

                Log.info("LiveCategoryCtrl", "return cameraHairCategoryPanel");
                return this.cameraHairCategoryPanel;
            default:
                break;
        }

        // Only freshly built panels reach this point; cached ones returned earlier were attached
        // when first created.
        Objects.requireNonNull(ret).attachCameraCtrl(this.cameraCtrlRef.get());
        ConsultationModeUnit.libraryLogInfo("LiveCategoryCtrl", "camera panel fragment is " + ret);
        return ret;
    }

    @Nonnull
    private static LiveMakeupPanel createEyeShadowPanel() {
        if (consultationMode) {
            return new AiEyeShadowPanel();
        } else if (hasReadySku(BeautyMode.EYE_SHADOW, new ItemSubType[0])) {
            return isOneBrandUi(BeautyMode.EYE_SHADOW) ? new EyeShadowConsultationPanel() : new MultiBrandEyeShadowPanel();
        } else {
            return hasNoSku(BeautyMode.EYE_SHADOW, new ItemSubType[0]) ? new LiveEyeShadowPanel() : new CameraEyeShadowPanel();
        }
    }

    @Nullable
    public LiveMakeupPanel getEyeShadowPanel() {
        return this.eyeShadowPanel;
    }

    /**
     * Needs shade finder to be available and its category data to be present.
     */
    private static boolean isShadeFinderReady() {
        return ConsultationModeUnit.isShadeFinderAvailable() && ShadeFinderUtils.hasCategoryData();
    }

    /**
     * The SKU query and the log run even with consultation off, but the result is then always
     * false.
     */
    private static boolean hasReadySku(BeautyMode beautyMode, ItemSubType... subTypes) {
        boolean quickLaunchModeActive = QuickLaunchSettings2.isConsultationModeEnabled();
        boolean skuExist = !SkuManager2.getInstance().findSkusByFeature(beautyMode.getFeatureType().toString(), subTypes).isEmpty();
        ConsultationModeUnit.libraryLogInfo("LiveCategoryCtrl", "Consultation enabled " + quickLaunchModeActive + " hasReadySku " + skuExist + " for BeautyMode " + beautyMode + " and for ItemSubType " + String.valueOf(Lists.newArrayList(subTypes)));
        return quickLaunchModeActive && skuExist;
    }

    /**
     * With consultation off the && stops before the SKU query and the result is false; with
     * consultation on it is the exact opposite of hasReadySku for the same arguments.
     */
    private static boolean hasNoSku(BeautyMode beautyMode, ItemSubType... subTypes) {
        return QuickLaunchSettings2.isConsultationModeEnabled()
                && SkuManager2.getInstance().findSkusByFeature(beautyMode.getFeatureType().toString(), subTypes).isEmpty();
    }

    /**
     * True when consultation is on and the vendor query, built from the feature type, subtypes,
     * supported modes and SkuUnit's whitelist settings, finds no vendor; with consultation off it
     * is always false, although the query still runs.
     */
    private static boolean isShowOldSchoolPanel(BeautyMode beautyMode, Set<SupportedMode> supportedModes, ItemSubType... subTypes) {
        boolean quickLaunchModeActive = QuickLaunchSettings2.isConsultationModeEnabled();
        boolean hasNoSkuVendor = SkuManager2.getDefaultSkuManager().getSkuVendors(new SkuFilterSetting.SkuQueryBuilder().setType(beautyMode.getFeatureType().toString()).setSubTypes(Arrays.asList(subTypes)).setSupportedModes(supportedModes).setWhiteList(SkuUnit.getWhiteList()).setIncludeNonDeletedSkus(SkuUnit.shouldShowNonDeleted()).setUseOnlyWhiteListSkus(SkuUnit.isQuickLaunchWhiteListActive()).build()).isEmpty();
        ConsultationModeUnit.libraryLogInfo("LiveCategoryCtrl", "[isShowOldSchoolPanel] SkuUnit.getSkuWhiteList() " + SkuUnit.getWhiteList() + " SkuUnit.isNeedShowNonDeletedSku() " + SkuUnit.shouldShowNonDeleted());
        ConsultationModeUnit.libraryLogInfo("LiveCategoryCtrl", "[isShowOldSchoolPanel] Consultation enabled " + quickLaunchModeActive + " hasNoSkuVendor " + hasNoSkuVendor + " for BeautyMode " + beautyMode + " and for ItemSubType " + String.valueOf(Lists.newArrayList(subTypes)) + " and for supportedModes " + supportedModes);
        return quickLaunchModeActive && hasNoSkuVendor;
    }

    /**
     * Shorthand for the one-brand check against the ONE_BRAND supported mode.
     */
    private static boolean isOneBrandUi(BeautyMode beautyMode, ItemSubType... subTypes) {
        return isShowOneBrandConsultationUI(beautyMode, SupportedMode.ONE_BRAND, subTypes);
    }

    /**
     * True only with consultation on, exactly one vendor for the query and no forced brand wall.
     * Example: two vendors give false, so callers build the multi-brand panel; a forced brand wall
     * gives false even with a single vendor.
     */
    private static boolean isShowOneBrandConsultationUI(BeautyMode beautyMode, Set<SupportedMode> supportedModes, ItemSubType... subTypes) {
        boolean quickLaunchModeActive = QuickLaunchSettings2.isConsultationModeEnabled();
        boolean hasOnlyOneSkuVendor = SkuManager2.getDefaultSkuManager().getSkuVendors(new SkuFilterSetting.SkuQueryBuilder().setType(beautyMode.getFeatureType().toString()).setSubTypes(Arrays.asList(subTypes)).setSupportedModes(supportedModes).setWhiteList(SkuUnit.getWhiteList()).setIncludeNonDeletedSkus(SkuUnit.shouldShowNonDeleted()).setUseOnlyWhiteListSkus(SkuUnit.isQuickLaunchWhiteListActive()).build()).size() == 1;
        boolean isAlwaysShowBrandWall = ConsultationModeUnit.isAlwaysShowBrandWall();
        ConsultationModeUnit.libraryLogInfo("LiveCategoryCtrl", "[isShowOneBrandConsultationUI] SkuUnit.getSkuWhiteList() " + SkuUnit.getWhiteList() + " SkuUnit.isNeedShowNonDeletedSku() " + SkuUnit.shouldShowNonDeleted());
        ConsultationModeUnit.libraryLogInfo("LiveCategoryCtrl", "[isShowOneBrandConsultationUI] Consultation enabled " + quickLaunchModeActive + " hasOnlyOneSkuVendor " + hasOnlyOneSkuVendor + " isAlwaysShowBrandWall " + isAlwaysShowBrandWall + " for BeautyMode " + beautyMode + " and for ItemSubType " + String.valueOf(Lists.newArrayList(subTypes)) + " and for supportedModes " + supportedModes);
        return quickLaunchModeActive && hasOnlyOneSkuVendor && !isAlwaysShowBrandWall;
    }

    /**
     * Built once; it gets the videoMode value current at creation and a back-reference to this
     * controller, and later mode changes reach it through enterVideoMode, enterPhotoMode and
     * setVideoMode.
     */
    @Nonnull
    public LiveMakeupMenuPanel getMakeupMenuPanel() {
        if (this.liveMakeupMenuPanel == null) {
            this.liveMakeupMenuPanel = new LiveMakeupMenuPanel();
            this.liveMakeupMenuPanel.attachCameraCtrl(this.cameraCtrlRef.get());
            this.liveMakeupMenuPanel.setVideoMode(videoMode);
            this.liveMakeupMenuPanel.setCategoryCtrl(this);
        }

        return this.liveMakeupMenuPanel;
    }

    public void setListener(@Nullable CategoryListener listener) {
        this.listener = listener;
    }

    /**
     * Creates or reuses the panel for the category and remembers it as the current one.
     */
    public LiveMakeupPanel getPanel(LiveCategory category, boolean pagingLook) {
        this.currentPanel = createPanel(category, pagingLook);
        return this.currentPanel;
    }

    @Nullable
    public LiveMakeupPanel getCurrentPanel() {
        return this.currentPanel;
    }

    /**
     * Same as selectCategory, including the preference save.
     */
    public void select(LiveCategory category) {
        selectCategory(category);
    }

    @Nonnull
    public LiveMakeupMenuPanel getMenuPanel() {
        // Same as getMakeupMenuPanel, so the first call creates and attaches the panel.
        return getMakeupMenuPanel();
    }

    /** The display rotation of a consultation screen; the category items turn with it. */
    public void setConsultationMode(int rotation) {
        onRotationChanged(rotation);
    }

    public void setVisibility(int visibility) {
        // Delegates to setRecyclerVisibility, so it has no effect before both the strip and an
        // adapter exist.
        setRecyclerVisibility(visibility);
    }

    /** The kept panels that rebuild their content when the session changes. */
    @Nonnull
    public List<RefreshablePanel> getRefreshablePanels() {
        // Only the cached panel fields are checked, in the order listed; panels createPanel builds
        // fresh each call, currentPanel and the menu panel are not looked at, and unbuilt null
        // fields fail the instanceof test.
        List<RefreshablePanel> panels = new ArrayList<>();
        for (LiveMakeupPanel panel : Arrays.asList(this.quickLooksPanel, this.looksPanel, this.pagingPanel, this.favoriteLooksPanel,
                this.premiumLookPanel, this.effectsPanel, this.eyeShadowPanel, this.cameraHairCategoryPanel, this.skincareBaPanel, this.skincarePanel)) {
            if (panel instanceof RefreshablePanel) {
                panels.add((RefreshablePanel) panel);
            }
        }
        return panels;
    }

    /**
     * The strip's selected item's category (a position in the strip) when it belongs to the makeup tab; tab items
     * carry NONE, the makeup menu.
     */
    @Nonnull
    public LiveCategory getMakeupCategory() {
        // Example on a flat strip: with BLUSH selected the result is BLUSH, but LOOKS or SKINCARE
        // give NONE because their tabs are not MAKEUP. A selectedIndex outside the adapter's range
        // also gives NONE.
        if (this.categoryAdapter != null && this.selectedIndex >= 0 && this.selectedIndex < this.categoryAdapter.getItemCount()
                && this.categoryAdapter.getItem3(this.selectedIndex).category.getTabCategory() == TabCategory.MAKEUP) {
            return this.categoryAdapter.getItem3(this.selectedIndex).category;
        }
        return LiveCategory.NONE;
    }

    /**
     * Turns the category items upright for the display rotation (90 and 270 only).
     */
    void onRotationChanged(int rotation) {
        if (this.categoryRecyclerView == null) {
            return;
        }
        // ROTATION_0, ROTATION_180 and any other value give 0 degrees. Only children present now
        // are rotated; views created later start unrotated, while recycled ones keep the rotation
        // set here.
        final float degrees = rotation == android.view.Surface.ROTATION_90 ? 90 : rotation == android.view.Surface.ROTATION_270 ? 270 : 0;
        for (int i = 0; i < this.categoryRecyclerView.getChildCount(); i++) {
            this.categoryRecyclerView.getChildAt(i).setRotation(degrees);
        }
    }

    void showRedDot() {
        // Forwards to the bottom bar, which shows or hides its favorites dot even while the bar
        // itself is GONE.
        this.bottomTabBar.showRedDot();
    }

    void hideRedDot() {
        this.bottomTabBar.hideRedDot();
    }

    void enterVideoMode() {
        // The static flag is set first, so CategoryItem.getViewType returns video layouts for
        // items bound from now on and a menu panel built later starts in video mode. The bottom
        // bar then swaps to its video labels and the strip is asked to lay out again.
        videoMode = true;
        if (this.liveMakeupMenuPanel != null) {
            this.liveMakeupMenuPanel.setVideoMode(true);
        }

        this.bottomTabBar.setVideoModeVisibility();

        if (this.categoryRecyclerView != null) {
            this.categoryRecyclerView.requestLayout();
        }
    }

    void enterPhotoMode() {
        // Mirror of enterVideoMode, switching back to the photo layouts and labels.
        videoMode = false;
        if (this.liveMakeupMenuPanel != null) {
            this.liveMakeupMenuPanel.setVideoMode(false);
        }

        this.bottomTabBar.setPhotoModeVisibility();

        if (this.categoryRecyclerView != null) {
            this.categoryRecyclerView.requestLayout();
        }
    }

    public void setVideoMode(boolean videoMode) {
        // Only forwards to an existing menu panel; unlike enterVideoMode it leaves the static
        // videoMode flag and the bottom bar unchanged.
        if (this.liveMakeupMenuPanel != null) {
            this.liveMakeupMenuPanel.setVideoMode(videoMode);
        }
    }

    static {
        // Runs when the class is first loaded, so the current brand must be available by then.
        consultationMode = ConsultationModeUnit.getCurrentBrand().isConsultationEnabled();
    }

    /**
     * Bottom tab row with five fixed tabs, each with a photo label and a video label, of which one
     * set is visible at a time. Clicks pass through the shared debouncer into updateSelection,
     * which reports through TabListener; the favorites tab first asks FavoriteChecker.
     */
    private static class BottomTabBar {
        @Nonnull
        private final ClickDebouncer debouncer;
        @Nonnull
        private final View tabContainer;
        @Nonnull
        private final View effectsTab;
        @Nonnull
        private final View hairTab;
        @Nonnull
        private final View favoriteTab;
        @Nonnull
        private final View looksTab;
        @Nonnull
        private final View makeupTab;
        @Nonnull
        private final TextView effectsText;
        @Nonnull
        private final TextView hairText;
        @Nonnull
        private final TintableImageView favoriteImage;
        @Nonnull
        private final TextView looksText;
        @Nonnull
        private final TextView makeupText;
        @Nonnull
        private final View effectsVideoText;
        @Nonnull
        private final View hairVideoText;
        @Nonnull
        private final View favoriteVideoImage;
        @Nonnull
        private final View favoriteRedDot;
        @Nonnull
        private final View looksVideoText;
        @Nonnull
        private final View makeupVideoText;
        @Nonnull
        private final TabListener listener;
        @Nonnull
        private final FavoriteChecker favoriteChecker;

        /**
         * Every view lookup goes through tabContainer, so the container must hold all the listed
         * ids. The effects tab is hidden in consultation mode and the hair tab on KITKAT and
         * older; the favorites check starts here, and clicks are bound last.
         */
        BottomTabBar(@Nonnull ClickDebouncer clickDebouncer, @Nonnull View tabContainer, @Nonnull TabListener tabListener, @Nonnull FavoriteChecker favoriteChecker) {
            this.debouncer = clickDebouncer;
            this.tabContainer = tabContainer;
            this.effectsTab = tabContainer.findViewById(R.id.liveCameraMenuBottomTabEffects);
            this.hairTab = tabContainer.findViewById(R.id.liveCameraMenuBottomTabHair);
            this.favoriteTab = tabContainer.findViewById(R.id.liveCameraMenuBottomTabFavoriteLooks);
            this.looksTab = tabContainer.findViewById(R.id.liveCameraMenuBottomTabLooks);
            this.makeupTab = tabContainer.findViewById(R.id.liveCameraMenuBottomTabMakeup);
            this.effectsText = (TextView) tabContainer.findViewById(R.id.liveCameraMenuBottomTabEffectsText);
            this.hairText = (TextView) tabContainer.findViewById(R.id.liveCameraMenuBottomTabHairText);
            this.favoriteImage = (TintableImageView) tabContainer.findViewById(R.id.liveCameraMenuBottomTabFavoriteLooksImage);
            this.looksText = (TextView) tabContainer.findViewById(R.id.liveCameraMenuBottomTabLooksText);
            this.makeupText = (TextView) tabContainer.findViewById(R.id.liveCameraMenuBottomTabMakeupText);
            this.effectsVideoText = tabContainer.findViewById(R.id.liveCameraMenuBottomTabEffectsText_video);
            this.hairVideoText = tabContainer.findViewById(R.id.liveCameraMenuBottomTabHairText_video);
            this.favoriteVideoImage = tabContainer.findViewById(R.id.liveCameraMenuBottomTabFavoriteLooksImage_video);
            this.favoriteRedDot = tabContainer.findViewById(R.id.liveCameraMenuBottomTabFavoriteLooksRedDot);
            this.looksVideoText = tabContainer.findViewById(R.id.liveCameraMenuBottomTabLooksText_video);
            this.makeupVideoText = tabContainer.findViewById(R.id.liveCameraMenuBottomTabMakeupText_video);
            this.listener = tabListener;
            this.favoriteChecker = favoriteChecker;
            this.effectsTab.setVisibility(QuickLaunchSettings2.isConsultationModeEnabled() ? View.GONE : View.VISIBLE);
            this.hairTab.setVisibility(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT ? View.VISIBLE : View.GONE);
            this.loadFavoriteRedDot();
            this.bindClickListeners();
        }

        /**
         * Shows the dot only when favorites exist and the preference allows it; this method never
         * hides the dot, and an error is only logged.
         */
        void loadFavoriteRedDot() {
            this.favoriteChecker.hasFavorite(new Consumer<Boolean>() {
                @Override
                public void accept(Boolean hasFavorite) throws Exception {
                    Log.info("LiveCategoryCtrl", "initFavoriteLooksRedDot hasFavorite: " + hasFavorite);
                    if (hasFavorite && PreferenceHelper.isFavoriteRedDotShown()) {
                        BottomTabBar.this.showRedDot();
                    }
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    Log.error("LiveCategoryCtrl", "initFavoriteLooksRedDot error: ", throwable);
                }
            });
        }

        void setVisibility(int visibility) {
            this.tabContainer.setVisibility(visibility);
        }

        /**
         * Hides the five photo labels and shows their video twins; each variant keeps its own
         * selection state, which updateSelection sets on both.
         */
        void setVideoModeVisibility() {
            this.effectsText.setVisibility(View.GONE);
            this.hairText.setVisibility(View.GONE);
            this.favoriteImage.setVisibility(View.GONE);
            this.looksText.setVisibility(View.GONE);
            this.makeupText.setVisibility(View.GONE);
            this.effectsVideoText.setVisibility(View.VISIBLE);
            this.hairVideoText.setVisibility(View.VISIBLE);
            this.favoriteVideoImage.setVisibility(View.VISIBLE);
            this.looksVideoText.setVisibility(View.VISIBLE);
            this.makeupVideoText.setVisibility(View.VISIBLE);
        }

        /**
         * Reverse of setVideoModeVisibility.
         */
        void setPhotoModeVisibility() {
            this.effectsText.setVisibility(View.VISIBLE);
            this.hairText.setVisibility(View.VISIBLE);
            this.favoriteImage.setVisibility(View.VISIBLE);
            this.looksText.setVisibility(View.VISIBLE);
            this.makeupText.setVisibility(View.VISIBLE);
            this.effectsVideoText.setVisibility(View.GONE);
            this.hairVideoText.setVisibility(View.GONE);
            this.favoriteVideoImage.setVisibility(View.GONE);
            this.looksVideoText.setVisibility(View.GONE);
            this.makeupVideoText.setVisibility(View.GONE);
        }

        void showRedDot() {
            this.favoriteRedDot.setVisibility(View.VISIBLE);
        }

        void hideRedDot() {
            this.favoriteRedDot.setVisibility(View.INVISIBLE);
        }

        /**
         * Reads the selection of whichever label variant is visible; if the tab is already
         * selected nothing changes and the listener is not called, so repeated clicks do not fire
         * again.
         */
        private void updateSelection(@Nonnull TabCategory tabCategory, boolean fromUser) {
            boolean alreadySelected;
            switch (tabCategory) {
                case FAVORITE_LOOKS:
                    alreadySelected = this.favoriteImage.getVisibility() == View.VISIBLE ? this.favoriteImage.isSelected() : this.favoriteVideoImage.isSelected();
                    break;
                case MAKEUP:
                    alreadySelected = this.makeupText.getVisibility() == View.VISIBLE ? this.makeupText.isSelected() : this.makeupVideoText.isSelected();
                    break;
                case LOOKS:
                    alreadySelected = this.looksText.isSelected();
                    break;
                case HAIR:
                    alreadySelected = this.hairText.getVisibility() == View.VISIBLE ? this.hairText.isSelected() : this.hairVideoText.isSelected();
                    break;
                case EFFECTS:
                    alreadySelected = this.effectsText.getVisibility() == View.VISIBLE ? this.effectsText.isSelected() : this.effectsVideoText.isSelected();
                    break;
                default:
                    alreadySelected = false;
                    break;
            }

            // Labels in both variants are updated, so switching between photo and video labels
            // later keeps the same tab marked; the chosen tab's text also gets a different
            // typeface style from the others.
            if (!alreadySelected) {
                this.effectsText.setSelected(tabCategory == TabCategory.EFFECTS);
                this.effectsText.setTypeface(null, tabCategory == TabCategory.EFFECTS ? 1 : 0);
                this.hairText.setSelected(tabCategory == TabCategory.HAIR);
                this.hairText.setTypeface(null, tabCategory == TabCategory.HAIR ? 1 : 0);
                this.favoriteImage.setSelected(tabCategory == TabCategory.FAVORITE_LOOKS);
                // The favorites icon is tinted with the highlight color list when selected and
                // left untinted otherwise.
                this.favoriteImage.setColorFilter(tabCategory == TabCategory.FAVORITE_LOOKS ? ContextCompat.getColorStateList(AppContext.getContext(), R.color.live_cam_menu_tab_text_highlight) : null);
                // Opening favorites while the dot is visible hides it and clears both favorites
                // preference flags.
                if (tabCategory == TabCategory.FAVORITE_LOOKS && this.favoriteRedDot.getVisibility() == View.VISIBLE) {
                    this.hideRedDot();
                    PreferenceHelper.setFavoriteRedDot(false);
                    PreferenceHelper.setFavoriteTip(false);
                }

                this.looksText.setSelected(tabCategory == TabCategory.LOOKS);
                this.looksText.setTypeface(null, tabCategory == TabCategory.LOOKS ? 1 : 0);
                this.makeupText.setSelected(tabCategory == TabCategory.MAKEUP);
                this.makeupText.setTypeface(null, tabCategory == TabCategory.MAKEUP ? 1 : 0);
                this.effectsVideoText.setSelected(tabCategory == TabCategory.EFFECTS);
                this.hairVideoText.setSelected(tabCategory == TabCategory.HAIR);
                this.favoriteVideoImage.setSelected(tabCategory == TabCategory.FAVORITE_LOOKS);
                this.looksVideoText.setSelected(tabCategory == TabCategory.LOOKS);
                this.makeupVideoText.setSelected(tabCategory == TabCategory.MAKEUP);
                // The listener runs only after every label has been updated.
                this.listener.onTabSelected(tabCategory, fromUser);
            }
        }

        private void bindClickListeners() {
            // All five handlers go through the same debouncer; the favorites tab checks for saved
            // favorites before anything is selected.
            this.effectsTab.setOnClickListener(this.debouncer.wrap(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BottomTabBar.this.updateSelection(TabCategory.EFFECTS, true);
                }
            }));
            this.hairTab.setOnClickListener(this.debouncer.wrap(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BottomTabBar.this.updateSelection(TabCategory.HAIR, true);
                }
            }));
            this.favoriteTab.setOnClickListener(this.debouncer.wrap(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BottomTabBar.this.onFavoriteClicked(view);
                }
            }));
            this.looksTab.setOnClickListener(this.debouncer.wrap(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BottomTabBar.this.updateSelection(TabCategory.LOOKS, true);
                }
            }));
            this.makeupTab.setOnClickListener(this.debouncer.wrap(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BottomTabBar.this.updateSelection(TabCategory.MAKEUP, true);
                }
            }));
        }

        private void onFavoriteClicked(View view) {
            // The view argument is not used; the outcome depends only on the asynchronous
            // favorites check.
            this.favoriteChecker.hasFavorite(new Consumer<Boolean>() {
                @Override
                public void accept(Boolean hasFavorite) throws Exception {
                    BottomTabBar.this.onFavoriteChecked(hasFavorite);
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    BottomTabBar.this.onFavoriteError(throwable);
                }
            });
        }

        private void onFavoriteChecked(Boolean hasFavorite) throws Exception {
            Log.info("LiveCategoryCtrl", "mTabFavoriteLooks onClick hasFavorite: " + hasFavorite);
            // Found favorites select the tab; none leads to the one-argument listener callback,
            // which shows the no-favorites alert instead of selecting.
            if (hasFavorite) {
                this.updateSelection(TabCategory.FAVORITE_LOOKS, true);
            } else {
                this.listener.onTabSelected(TabCategory.FAVORITE_LOOKS);
            }
        }

        private void onFavoriteError(Throwable throwable) throws Exception {
            // A failed check is logged and then handled like having no favorites.
            Log.error("LiveCategoryCtrl", "mTabFavoriteLooks onClick error: ", throwable);
            this.listener.onTabSelected(TabCategory.FAVORITE_LOOKS);
        }

        /**
         * Reports the result through the two consumers instead of returning it, so the answer can
         * arrive after the call has returned.
         */
        interface FavoriteChecker {
            void hasFavorite(@Nonnull Consumer<? super Boolean> onSuccess, @Nonnull Consumer<? super Throwable> onError);
        }

        /**
         * The one-argument callback handles a favorites tap that found nothing; the two-argument
         * one reports a committed tab change.
         */
        interface TabListener {
            void onTabSelected(@Nonnull TabCategory tabCategory);

            void onTabSelected(@Nonnull TabCategory tabCategory, boolean fromUser);
        }
    }

    /**
     * Flat strips report through onCategorySelected, tab strips and the bottom bar through
     * onTabSelected; one selection triggers only one of the two.
     */
    public interface CategoryListener {
        void onCategorySelected(@Nonnull LiveCategory category);

        void onTabSelected(@Nonnull TabCategory tabCategory);
    }

    /**
     * Flat-strip adapter for accessibility mode; its items always report the DEFAULT ordinal of
     * the nested ViewType, which inflates the accessibility item layout.
     */
    private static class AccessibilityCategoryAdapter extends CategoryAdapter {
        AccessibilityCategoryAdapter(Activity activity, List<CategoryItemHolder.CategoryItemBase> categoryItems) {
            super(activity, categoryItems, Arrays.asList(AccessibilityCategoryAdapter.ViewType.values()));
        }

        /**
         * Wraps each category in an AccessibleCategoryItem, keeping order and any duplicates.
         */
        static List<CategoryItemHolder.CategoryItemBase> toItems(List<LiveCategory> categories) {
            List<CategoryItemHolder.CategoryItemBase> categoryItems = new ArrayList<>();

            for (LiveCategory category : categories) {
                categoryItems.add(new CategoryItemHolder.AccessibleCategoryItem(category));
            }

            return categoryItems;
        }

        enum ViewType implements HolderTypeFactory.PaletteViewType<CategoryItemHolder> {
            DEFAULT {
                @Override
                public CategoryItemHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    // Inflates from the parent's context rather than the passed inflater, without
                    // attaching to the parent, which RecyclerView does itself.
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_makeup_category_accessibility, parent, false);
                    return new AccessibleCategoryHolder(view);
                }
            },
            PADDING {
                @Override
                public CategoryItemHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    View paddingView = new View(parent.getContext());
                    // The width comes from paddingWidth() and the height is wrap_content.
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(paddingWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
                    paddingView.setLayoutParams(params);
                    // Screen readers skip the spacer.
                    paddingView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                    return new PaddingHolder(paddingView);
                }
            };

            /**
             * Half of the screen width left after subtracting the t100dp dimension, rounded.
             * Example: on a 1080 px wide screen with that dimension at 280 px, (1080 − 280) × 0.5
             * gives 400 px.
             */
            private static int paddingWidth() {
                DisplayMetrics metrics = Globals.getInstance().getResources().getDisplayMetrics();
                int safePadding = ResourceUtils.getDimensionPixelSize(R.dimen.t100dp);
                return Math.round((metrics.widthPixels - safePadding) * 0.5F);
            }
        }
    }

    /**
     * Items report enum ordinals as their view type and getItemViewType returns them unchanged, so
     * item classes and the ViewType list handed to the constructor must agree.
     */
    private static class CategoryAdapter extends ItemListAdapter<CategoryItemHolder.CategoryItemBase, CategoryItemHolder> {
        static List<CategoryItemHolder.CategoryItemBase> toCategoryItems(List<LiveCategory> categories) {
            List<CategoryItemHolder.CategoryItemBase> categoryItems = new ArrayList<>();

            for (LiveCategory category : categories) {
                categoryItems.add(new CategoryItemHolder.CategoryItem(category));
            }

            return categoryItems;
        }

        /**
         * The premium flag is computed once for the whole list, so with PREMIUM present every tab
         * item uses a smaller-padding layout, not just the premium one.
         */
        static List<CategoryItemHolder.CategoryItemBase> toTabItems(List<TabCategory> tabCategories) {
            List<CategoryItemHolder.CategoryItemBase> tabItems = new ArrayList<>();
            boolean hasPremiumTab = tabCategories.contains(TabCategory.PREMIUM);

            for (TabCategory tabCategory : tabCategories) {
                tabItems.add(new CategoryItemHolder.CategoryItem(tabCategory, hasPremiumTab));
            }

            return tabItems;
        }

        CategoryAdapter(Activity activity, List<CategoryItemHolder.CategoryItemBase> items) {
            this(activity, items, Arrays.asList(ViewType.values()));
        }

        CategoryAdapter(Activity activity, List<CategoryItemHolder.CategoryItemBase> items, List<? extends HolderTypeFactory.PaletteViewType<CategoryItemHolder>> viewTypes) {
            super(activity, viewTypes);
            // Items are set during construction, so the adapter can bind as soon as it is
            // attached.
            replaceItems(items);
        }

        @Override
        public int getItemViewType(int position) {
            return getItem3(position).getViewType();
        }

        @Override
        public void onBindViewHolder(CategoryItemHolder holder, int position) {
            // The base class binds first, then the holder fills in its own text and colors.
            super.onBindViewHolder(holder, position);
            holder.bind(getItem3(position));
        }

        /**
         * Linear scan returning the first match, or -1 when absent or when the adapter is empty;
         * tab items never match a real category because their category is NONE.
         */
        int indexOf(@Nonnull LiveCategory category) {
            if (getItemCount() <= 0) {
                return -1;
            }
            for (int i = 0; i < getItemCount(); ++i) {
                if (getItem3(i).category == category) {
                    return i;
                }
            }

            return -1;
        }

        /**
         * Same scan by tab; flat-strip items carry NONE as their tab and so never match a real
         * tab.
         */
        int indexOf(@Nonnull TabCategory tabCategory) {
            if (getItemCount() <= 0) {
                return -1;
            }
            for (int i = 0; i < getItemCount(); ++i) {
                if (getItem3(i).tabCategory == tabCategory) {
                    return i;
                }
            }

            return -1;
        }

        /**
         * Each constant pairs a layout resource with a CategoryHolder, and its ordinal is what
         * items report as their view type; PADDING has no layout and builds a bare spacer.
         */
        enum ViewType implements HolderTypeFactory.PaletteViewType<CategoryItemHolder> {
            DEFAULT(R.layout.item_makeup_category) {
                @Override
                public CategoryItemHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    View itemView = LayoutInflater.from(parent.getContext()).inflate(this.layoutId, parent, false);
                    return new CategoryHolder(itemView);
                }
            },
            PHOTO_MODE(R.layout.item_makeup_category_photo) {
                @Override
                public CategoryItemHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    View itemView = LayoutInflater.from(parent.getContext()).inflate(this.layoutId, parent, false);
                    return new CategoryHolder(itemView);
                }
            },
            VIDEO_MODE(R.layout.item_makeup_category_video) {
                @Override
                public CategoryItemHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    View itemView = LayoutInflater.from(parent.getContext()).inflate(this.layoutId, parent, false);
                    return new CategoryHolder(itemView);
                }
            },
            SMALLER_PADDING_PHOTO_MODE(R.layout.item_makeup_category_photo_smaller_padding) {
                @Override
                public CategoryItemHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    View itemView = LayoutInflater.from(parent.getContext()).inflate(this.layoutId, parent, false);
                    return new CategoryHolder(itemView);
                }
            },
            SMALLER_PADDING_VIDEO_MODE(R.layout.item_makeup_category_video_smaller_padding) {
                @Override
                public CategoryItemHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    View itemView = LayoutInflater.from(parent.getContext()).inflate(this.layoutId, parent, false);
                    return new CategoryHolder(itemView);
                }
            },
            BA_FLATTEN(R.layout.unit_live_makeup_menu_flatten_item_ba) {
                @Override
                public CategoryItemHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    View itemView = LayoutInflater.from(parent.getContext()).inflate(this.layoutId, parent, false);
                    return new CategoryHolder(itemView);
                }
            },
            USER_FLATTEN(R.layout.unit_live_makeup_menu_flatten_item) {
                @Override
                public CategoryItemHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    View itemView = LayoutInflater.from(parent.getContext()).inflate(this.layoutId, parent, false);
                    return new CategoryHolder(itemView);
                }
            },
            PADDING(-1) {
                @Override
                public CategoryItemHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    View paddingView = new View(parent.getContext());
                    // -2 is ViewGroup.LayoutParams.WRAP_CONTENT for the height; the width comes
                    // from paddingWidth.
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(paddingWidth(), -2);
                    paddingView.setLayoutParams(params);
                    return new PaddingHolder(paddingView);
                }
            };

            /**
             * -1 for PADDING, whose factory never inflates a layout.
             */
            final int layoutId;

            ViewType(int layoutId) {
                this.layoutId = layoutId;
            }

            /**
             * Same formula as the accessibility spacer: half of the screen width minus the t100dp
             * dimension, rounded.
             */
            private static int paddingWidth() {
                DisplayMetrics metrics = Globals.getInstance().getResources().getDisplayMetrics();
                int safePadding = ResourceUtils.getDimensionPixelSize(R.dimen.t100dp);
                return Math.round((metrics.widthPixels - safePadding) * 0.5F);
            }
        }
    }

    /**
     * Chooses between the three adapter shapes: accessibility or plain for categories, plain for
     * tabs.
     */
    private static class CategoryAdapterFactory {
        static CategoryAdapter create(Activity activity, List<LiveCategory> categories, boolean accessibilityMode) {
            return accessibilityMode ? new AccessibilityCategoryAdapter(activity, AccessibilityCategoryAdapter.toItems(categories)) : new CategoryAdapter(activity, CategoryAdapter.toCategoryItems(categories));
        }

        static CategoryAdapter create(Activity activity, List<TabCategory> tabCategories) {
            return new CategoryAdapter(activity, CategoryAdapter.toTabItems(tabCategories));
        }
    }

    /**
     * Reuses CategoryHolder's view lookups but binds differently: a bold face when the title is
     * activated at bind time, an upper-cased label, and a content description of the label plus
     * the accessibility button text.
     */
    private static class AccessibleCategoryHolder extends CategoryHolder {
        AccessibleCategoryHolder(View view) {
            super(view);
        }

        @Override
        public void bind(CategoryItemHolder.CategoryItemBase item) {
            if (this.titleView != null) {
                this.titleView.setTypeface(this.titleView.isActivated() ? Typeface.DEFAULT_BOLD : Typeface.SANS_SERIF);
                // Upper-casing uses the locale returned by IdParser.
                this.titleView.setText(Globals.getInstance().getString(item.category.textId).toUpperCase(IdParser.getLocale()));
                this.titleView.setContentDescription(Globals.getInstance().getString(item.category.textId) + Globals.getInstance().getString(R.string.accessibility_button));
            }
        }
    }

    /**
     * All three views are optional lookups in the inflated layout; titleView starts in a
     * sans-serif face.
     */
    private static class CategoryHolder extends CategoryItemHolder {
        @Nullable
        protected final TextView titleView;
        @Nullable
        protected final ImageView imageView;
        protected final View redDotView;

        CategoryHolder(View view) {
            super(view);
            this.titleView = (TextView) view.findViewById(R.id.category);
            if (this.titleView != null) {
                this.titleView.setTypeface(Typeface.SANS_SERIF);
            }

            this.imageView = (ImageView) view.findViewById(R.id.categoryImage);
            this.redDotView = view.findViewById(R.id.redDot);
        }

        @Override
        public void bind(CategoryItemHolder.CategoryItemBase data) {
            // Category items show their upper-cased label. In a teach-mode video consultation the
            // BA layout colors the label by whether the category is supported yet: the selector
            // color list when it is, plain white if loading that list fails, and the
            // text_highlight_alpha color when it is not.
            if (this.titleView != null) {
                if (data.category != LiveCategory.NONE) {
                    this.titleView.setText(Globals.getInstance().getString(data.category.textId).toUpperCase(IdParser.getLocale()));
                    if (VideoConsultationUtility.isVideoConsultation() && isTeachMode && data.getViewType() == CategoryAdapter.ViewType.BA_FLATTEN.ordinal()) {
                        if (VideoConsultationUtility.getState().getSupportedCategories().contains(data.category)) {
                            try {
                                this.titleView.setTextColor(ContextCompat.getColorStateList(AppContext.getContext(), R.color.color_selector_live_cam_menu_tab_text_video_consultation_ba));
                            } catch (Throwable throwable) {
                                Log.error("LiveCategoryCtrl", "getColorStateList fail", throwable);
                                this.titleView.setTextColor(ResourceUtils.getColor(R.color.white));
                            }
                        } else {
                            this.titleView.setTextColor(ResourceUtils.getColor(R.color.text_highlight_alpha));
                        }
                    }
                } else if (data.tabCategory != TabCategory.NONE) {
                    // Tab items show their text label, except favorites, which shows the image and
                    // hides the text.
                    if (data.tabCategory != TabCategory.FAVORITE_LOOKS) {
                        this.titleView.setText(Globals.getInstance().getString(data.tabCategory.getTextId()).toUpperCase(IdParser.getLocale()));
                        this.titleView.setVisibility(View.VISIBLE);
                        this.imageView.setVisibility(View.GONE);
                    } else {
                        this.titleView.setVisibility(View.GONE);
                        this.imageView.setVisibility(View.VISIBLE);
                    }
                }
            }

            // The red dot is only visible on the premium tab until its tip has been shown.
            if (this.redDotView != null && data.tabCategory != TabCategory.NONE) {
                this.redDotView.setVisibility(data.tabCategory != TabCategory.PREMIUM || PreferenceHelper.isPremiumTipShown() ? View.INVISIBLE : View.VISIBLE);
            }
        }
    }

    /**
     * Spacer holder; binding leaves the empty view as it is.
     */
    private static class PaddingHolder extends CategoryItemHolder {
        PaddingHolder(View view) {
            super(view);
        }

        @Override
        public void bind(CategoryItemHolder.CategoryItemBase data) {
        }
    }

    /**
     * Holders are themselves TriggerEvent instances, so the event an OnTriggerListener receives is
     * the tapped holder and getAdapterPosition is its position.
     */
    private abstract static class CategoryItemHolder extends HolderTypeFactory.TriggerEvent {
        protected CategoryItemHolder(View view) {
            super(view);
        }

        public abstract void bind(CategoryItemBase item);

        private static class AccessibleCategoryItem extends CategoryItemBase {
            AccessibleCategoryItem(@Nonnull LiveCategory liveCategory) {
                super(liveCategory);
            }

            @Override
            public int getViewType() {
                return AccessibilityCategoryAdapter.ViewType.DEFAULT.ordinal();
            }
        }

        private static class CategoryItem extends CategoryItemBase {
            /**
             * Set only for tab items; category items keep false.
             */
            private boolean smallPadding;

            CategoryItem(@Nonnull LiveCategory category) {
                super(category);
            }

            CategoryItem(@Nonnull TabCategory tabCategory, boolean smallPadding) {
                super(tabCategory);
                this.smallPadding = smallPadding;
            }

            @Override
            public int getViewType() {
                // Checked in order: video consultation picks the BA or user flattened layout,
                // consultation mode the default one, then smaller padding, then photo or video.
                // Example: a plain camera in video mode with a premium tab gives
                // SMALLER_PADDING_VIDEO_MODE. The static flags are read at each call, so the
                // answer can change between binds.
                if (VideoConsultationUtility.isVideoConsultation()) {
                    return (isTeachMode ? CategoryAdapter.ViewType.BA_FLATTEN : CategoryAdapter.ViewType.USER_FLATTEN).ordinal();
                } else if (QuickLaunchSettings2.isConsultationModeEnabled()) {
                    return CategoryAdapter.ViewType.DEFAULT.ordinal();
                } else if (this.smallPadding) {
                    return (videoMode ? CategoryAdapter.ViewType.SMALLER_PADDING_VIDEO_MODE : CategoryAdapter.ViewType.SMALLER_PADDING_PHOTO_MODE).ordinal();
                } else {
                    return (videoMode ? CategoryAdapter.ViewType.VIDEO_MODE : CategoryAdapter.ViewType.PHOTO_MODE).ordinal();
                }
            }
        }

        /**
         * Each constructor sets exactly one of category and tabCategory, and the other keeps NONE,
         * which selectPosition and the holders use to tell category items from tab items.
         */
        private abstract static class CategoryItemBase implements ItemListAdapter.ListItem {
            @Nonnull
            private LiveCategory category = LiveCategory.NONE;
            @Nonnull
            private TabCategory tabCategory = TabCategory.NONE;

            CategoryItemBase(@Nonnull LiveCategory category) {
                this.category = category;
            }

            CategoryItemBase(@Nonnull TabCategory tabCategory) {
                this.tabCategory = tabCategory;
            }

            public abstract int getViewType();
        }
    }

    /**
     * Each constant carries its label resource, analytics event name, the text toString returns,
     * its owning tab and its feature type. HAIR and HAIR_COLOR share the event name and toString
     * text but belong to different tabs.
     */
    public enum LiveCategory {
        EFFECTS(R.string.bottomToolBarTab_EFFECTS, "filters", "EFFECTS", TabCategory.EFFECTS, FeatureType.UNDEFINED),
        FAVORITE_LOOKS(0, "", "FAVORITE_LOOKS", TabCategory.FAVORITE_LOOKS, FeatureType.UNDEFINED),
        PREMIUM_LOOKS(R.string.bottomToolBarTab_PREMIUM, "", "PREMIUM_LOOKS", TabCategory.PREMIUM, FeatureType.UNDEFINED),
        LOOKS(R.string.makeup_mode_looks, "looks", "LOOKS", TabCategory.LOOKS, FeatureType.UNDEFINED),
        HAIR(R.string.makeup_mode_hair, "haircolor", "HAIR_COLOR", TabCategory.HAIR, FeatureType.HAIR_DYE),
        EYE_LINER(R.string.beautifier_eye_lines, "eyeliner", "EYE_LINER", TabCategory.MAKEUP, FeatureType.EYE_LINE),
        EYELASHES(R.string.beautifier_eye_lashes, "eyelashes", "EYELASHES", TabCategory.MAKEUP, FeatureType.EYE_LASH),
        MASCARA(R.string.eyelashes_category_mascara, "mascara", "MASCARA", TabCategory.MAKEUP, FeatureType.EYE_LASH),
        EYE_SHADOW(R.string.beautifier_eye_shadow, "eyeshadow", "EYE_SHADOW", TabCategory.MAKEUP, FeatureType.EYE_SHADOW),
        LIP_COLOR(R.string.beautifier_lip_stick, "lipcolor", "LIP_COLOR", TabCategory.MAKEUP, FeatureType.LIPSTICK),
        BLUSH(R.string.beautifier_complexion, "blush", "BLUSH", TabCategory.MAKEUP, FeatureType.BLUSH),
        EYE_BROW(R.string.beautifier_eye_brow, "eyebrows", "EYE_BROW", TabCategory.MAKEUP, FeatureType.EYE_BROW),
        EYE_CONTACT(R.string.beautifier_eye_contact, "eyecolor", "EYE_CONTACT", TabCategory.MAKEUP, FeatureType.EYE_CONTACT),
        FOUNDATION(R.string.beautifier_skin_whiten, "foundation", "FOUNDATION", TabCategory.MAKEUP, FeatureType.SKIN_TONER),
        HAIR_COLOR(R.string.makeup_mode_hair, "haircolor", "HAIR_COLOR", TabCategory.MAKEUP, FeatureType.HAIR_DYE),
        HIGHLIGHT(R.string.beautifier_face_highlight, "highlight", "HIGHLIGHT", TabCategory.MAKEUP, FeatureType.FACE_CONTOUR_PATTERN),
        CONTOUR(R.string.beautifier_face_contour, "contour", "CONTOUR", TabCategory.MAKEUP, FeatureType.FACE_CONTOUR_PATTERN),
        SKINCARE(R.string.beautifier_skincare, "skincare", "SKINCARE", TabCategory.SKINCARE, FeatureType.SKIN_CARE),
        ALL(R.string.beautifier_all, "all", "ALL", TabCategory.ALL, FeatureType.UNDEFINED),
        NONE(0, "", "", TabCategory.MAKEUP, FeatureType.UNDEFINED);

        /**
         * Returned by fromMode for any beauty mode it does not map; set to LOOKS in the static
         * block.
         */
        private static final LiveCategory defaultCategory;
        private final int textId;
        private final String eventName;
        private final String enumName;
        private final TabCategory tabCategory;
        private final FeatureType featureType;

        LiveCategory(int textId, String eventName, String enumName, TabCategory tabCategory, FeatureType featureType) {
            this.textId = textId;
            this.eventName = eventName;
            this.enumName = enumName;
            this.tabCategory = tabCategory;
            this.featureType = featureType;
        }

        @Override
        public String toString() {
            // Returns enumName, which differs from name() for HAIR: HAIR.toString() gives
            // "HAIR_COLOR".
            return this.enumName;
        }

        @Nonnull
        public TabCategory getTabCategory() {
            return this.tabCategory;
        }

        public int getTextId() {
            return this.textId;
        }

        @Nonnull
        public FeatureType getFeatureType() {
            return this.featureType;
        }

        @Nonnull
        public static LiveCategory fromIntent(BeautyMode beautyMode, @Nullable Intent intent, String subType, String skuGuid) {
            return CameraCtrl.isHairCam(intent) ? HAIR : resolve(isModeAllowed(beautyMode, intent) ? beautyMode : BeautyMode.UNDEFINED, subType, skuGuid);
        }

        @Nonnull
        public static LiveCategory fromBeautyMode(BeautyMode beautyMode, @Nullable Intent intent, String subType, String skuGuid) {
            return fromIntent(beautyMode, intent, subType, skuGuid);
        }

        public static LiveCategory fromType(String skuType) {
            // No intent is passed, so in isModeAllowed the shop-camera extra cannot count and a
            // hair-dye type depends on an active video consultation.
            return fromIntent(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.SkuTemplateUtils.toBeautyMode(skuType), null, "", "");
        }

        public static LiveCategory fromFeatureName(String featureName) {
            // The first match in declaration order wins: EYE_LASH gives EYELASHES before MASCARA,
            // HAIR_DYE gives HAIR before HAIR_COLOR, FACE_CONTOUR_PATTERN gives HIGHLIGHT before
            // CONTOUR, and UNDEFINED's name gives EFFECTS. No match gives NONE.
            for (LiveCategory category : values()) {
                if (category.getFeatureType().toString().equals(featureName)) {
                    return category;
                }
            }
            return NONE;
        }

        @Nonnull
        private static LiveCategory resolve(BeautyMode beautyMode, String subType, String skuGuid) {
            // An explicit subtype name wins; otherwise the subtype is read from the SKU found by
            // GUID, with the whitelist flag from SkuUnit. With neither, the subtype stays NONE,
            // which sends EYE_LASHES and FACE_CONTOUR to their defaults.
            ItemSubType itemSubType = ItemSubType.NONE;
            if (!TextUtils.isEmpty(subType)) {
                itemSubType = ItemSubType.fromName(beautyMode, subType);
            } else if (!TextUtils.isEmpty(skuGuid)) {
                itemSubType = ItemSubType.fromName(beautyMode, SkuManager2.getInstance().findSkuById(skuGuid, SkuUnit.isSkuInWhiteList(skuGuid)).getSubType());
            }

            return fromMode(beautyMode, itemSubType);
        }

        @Nonnull
        private static LiveCategory fromMode(BeautyMode beautyMode, ItemSubType subType) {
            // Only EYE_LASHES and FACE_CONTOUR look at the subtype. Example: FACE_CONTOUR with
            // HIGHLIGHT gives HIGHLIGHT and with anything else CONTOUR; EYE_LASHES gives MASCARA
            // only for a MASCARA subtype in consultation mode. Unmapped modes, UNDEFINED included,
            // give defaultCategory.
            switch (beautyMode) {
                case EYE_LINES:
                    return EYE_LINER;
                case EYE_LASHES:
                    if (!QuickLaunchSettings2.isConsultationModeEnabled()) {
                        return EYELASHES;
                    }
                    switch (subType) {
                        case EYELASHES:
                            return EYELASHES;
                        case MASCARA:
                            return MASCARA;
                        default:
                            return EYELASHES;
                    }
                case EYE_SHADOW:
                    return EYE_SHADOW;
                case EYE_BROW:
                    return EYE_BROW;
                case EYE_CONTACT:
                    return EYE_CONTACT;
                case BLUSH:
                    return BLUSH;
                case LIP_STICK:
                    return LIP_COLOR;
                case SKIN_TONER:
                    return FOUNDATION;
                case HAIR_DYE:
                    return HAIR_COLOR;
                case FACE_CONTOUR:
                    switch (subType) {
                        case HIGHLIGHT:
                            return HIGHLIGHT;
                        case CONTOUR:
                            return CONTOUR;
                        default:
                            return CONTOUR;
                    }
                default:
                    return defaultCategory;
            }
        }

        private static boolean isModeAllowed(BeautyMode beautyMode, @Nullable Intent intent) {
            // HAIR_DYE is accepted only for a shop-camera intent or an active video consultation;
            // every other mode is always accepted.
            return (intent != null && intent.getBooleanExtra("ShopCameraMode", false)) || ConsultationModeUnit.isVideoConsultationActive() || beautyMode != BeautyMode.HAIR_DYE;
        }

        static {
            defaultCategory = LOOKS;
        }
    }

    /**
     * Each tab has an analytics event name and a label resource; FAVORITE_LOOKS has no label text
     * and is drawn as an image by CategoryHolder.
     */
    public enum TabCategory {
        EFFECTS("effects", R.string.bottomToolBarTab_EFFECTS),
        HAIR("hair", R.string.bottomToolBarTab_HAIR),
        FAVORITE_LOOKS("my_favorite", 0),
        LOOKS("looks", R.string.bottomToolBarTab_LOOKS),
        MAKEUP("makeup", R.string.bottomToolBarTab_MAKEUP),
        SKINCARE("skincare", R.string.beautifier_skincare),
        PREMIUM("premium", R.string.bottomToolBarTab_PREMIUM),
        ALL("all", R.string.beautifier_all),
        NONE("", 0);

        private final String eventName;
        private final int textId;

        TabCategory(String eventName, int textId) {
            this.eventName = eventName;
            this.textId = textId;
        }

        @Nonnull
        public final String getEventName() {
            return this.eventName;
        }

        public final int getTextId() {
            return this.textId;
        }

        @Nonnull
        public static TabCategory fromEventName(String eventName) {
            // Linear lookup by event name in declaration order; no match gives NONE.
            for (TabCategory tabCategory : values()) {
                if (tabCategory.getEventName().equals(eventName)) {
                    return tabCategory;
                }
            }

            return NONE;
        }
    }
}

/*
 * Shows a dialog that describes the makeup held in a DataEditCenter state. It lists the applied
 * items with purchase and info actions, can show a before/after comparison of the current image,
 * lets the user rename the title of a user-made look, and has bottom buttons for share,
 * purchase-all, camera and home. Builder gathers the options, and the private constructor copies
 * them into final fields. onCreate looks up the views and calls initViews, which starts tutorial,
 * look and look-type queries whose callbacks set visibilities when they run. The comparison
 * bitmaps are rendered on a thread pool once the dialog is shown and are recycled in onStop.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.common.util.concurrent.ListenableFutureTask;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.ActivityHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelaccess.KernelAccess;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKDetailPageEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.Stylist;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.tutorial.TutorialInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.ImageEditState;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.ImageStateInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.viewengine.EngineImageInput;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.editview.savemylook.DetailAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.BusySession;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuPurchaseHandler;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuPurchaseHandlerImpl;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.MakeupTreeLoader;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.SoftInputUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.CameraActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.EditViewActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.LauncherActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.LookSharingActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.WebViewerExActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.lookspanel.LooksImageAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.lookspanel.MakeupStoreShoppingHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.touchview.TouchImageView;
import com.pf.common.checks.Checks;
import com.pf.common.futures.FutureCallback2;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.ClickDebouncer;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.MakeupMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import w.dialogs.AlertDialog;
import w.dialogs.BaseDialog;

/**
 * Extends BaseDialog with the detail_dialog layout. The constructor is private, so instances come
 * only from Builder.build.
 */
public final class DetailDialog extends BaseDialog
{

    /**
     * Holds the options until build. The activity and edit state are fixed by the constructor.
     * showCompare starts true, the other booleans start false and both listeners start null. Every
     * setter returns this so calls can be chained, and each build call creates a new dialog from
     * the current values.
     */
    public static final class Builder
    {


        public DetailDialog build()
        {
            return new DetailDialog(this);
        }

        public Builder setAllowShare(boolean allowShare)
        {
            this.allowShare = allowShare;
            return this;
        }

        public Builder setDismissListener(android.content.DialogInterface.OnDismissListener dismissListener)
        {
            this.dismissListener = dismissListener;
            return this;
        }

        public Builder setInEditMode(boolean inEditMode)
        {
            this.inEditMode = inEditMode;
            return this;
        }

        public Builder setModeListener(OnModeSelectListener modeListener)
        {
            this.modeListener = modeListener;
            return this;
        }

        /**
         * When true, tapping a main item starts CameraActivity for that item's SKU instead of
         * opening the editor, and taps on face-art items are consumed without any action.
         */
        public Builder setOpenCamera(boolean openCamera)
        {
            this.openCamera = openCamera;
            return this;
        }

        public Builder setShowCompare(boolean showCompare)
        {
            this.showCompare = showCompare;
            return this;
        }

        /**
         * Passed to DetailAdapter.setItemsEnabled in setupList.
         */
        public Builder setShowDetails(boolean showDetails)
        {
            this.showDetails = showDetails;
            return this;
        }

        /**
         * Setting this or showMakeupCam keeps the purchase-all button hidden, whatever the look.
         */
        public Builder setShowHome(boolean showHome)
        {
            this.showHome = showHome;
            return this;
        }

        public Builder setShowMakeupCam(boolean showMakeupCam)
        {
            this.showMakeupCam = showMakeupCam;
            return this;
        }

        /**
         * The how-to button needs this flag and also a tutorial entry keyed by the lowercased look
         * guid.
         */
        public Builder setTutorialEnabled(boolean tutorialEnabled)
        {
            this.tutorialEnabled = tutorialEnabled;
            return this;
        }

        private boolean allowShare;
        private final android.app.Activity activity;
        private DialogInterface.OnDismissListener dismissListener;
        private boolean inEditMode;
        private final com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter makeupState;
        private OnModeSelectListener modeListener;
        private boolean openCamera;
        private boolean showCompare;
        private boolean showDetails;
        private boolean showHome;
        private boolean showMakeupCam;
        private boolean tutorialEnabled;


        /**
         * Only showCompare gets a non-default value here, so the comparison is rendered unless
         * setShowCompare(false) is called.
         */
        public Builder(android.app.Activity activity, com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter dataeditcenter)
        {
            showCompare = true;
            this.activity = activity;
            makeupState = dataeditcenter;
        }
    }

    /**
     * Receives the beauty mode of a tapped main item just before the dialog dismisses.
     */
    @FunctionalInterface
    public interface OnModeSelectListener
    {
        void onModeSelected(BeautyMode mode);
    }

    private View rootView;
    private View backButton;
    /**
     * Both bitmaps are written by the background task in loadImages, read in its success callback
     * and recycled and cleared in onStop.
     */
    private Bitmap beforeBitmap;
    private Bitmap afterBitmap;
    private TouchImageView beforeImage;
    private TouchImageView afterImage;
    /**
     * Created in setupList. The trigger listeners turn an adapter position into an AdapterItem
     * through getItem3.
     */
    private DetailAdapter adapter;
    /**
     * Written in the tutorial callback, which also reads it to choose the how-to button's
     * visibility.
     */
    private boolean tutorialAvailable;
    /**
     * Set in setupBottomButtons before the look-type query, so updateBottomButtons can read it
     * even when that callback runs at once.
     */
    private boolean purchaseAllVisible;

    // Applies the tapped look item, either in the camera or in the editor
    private final HolderTypeFactory.OnTriggerListener applyLookListener = new HolderTypeFactory.OnTriggerListener() {

        // Consumes every tap, even an ignored one. A tap passes only while the back button is
        // clickable and the item is not face art in camera mode. The dialog then clears that flag,
        // so later taps on this dialog are ignored.
        @Override
        public boolean onTrigger(HolderTypeFactory.TriggerEvent holder)
        {
            if (DetailDialog.this.isButtonClickable() && !isFaceArtInCamera(holder))
            {
                // Resolves the tapped row through the adapter, so the holder must still be bound
                // to a valid position.
                DetailAdapter.DetailData item = ((DetailAdapter.AdapterItem)DetailDialog.this.adapter.getItem3(holder.getAdapterPosition())).data;
                if (DetailDialog.this.modeSelectListener != null)
                {
                    DetailDialog.this.modeSelectListener.onModeSelected(item.getBeautyMode());
                }
                // Dismissing first also sends the BACK event from dismiss() before the next screen
                // opens.
                DetailDialog.this.dismiss();
                DetailDialog.this.setButtonsClickable(false);
                if (DetailDialog.this.openCamera)
                {
                    Intent intent = new Intent(DetailDialog.this.getActivity(), CameraActivity.class);
                    // The camera gets the item's SKU type and guid, plus KEEP_CURRENT_SETTING set
                    // to true.
                    intent.putExtra("SkuType", item.getSku().getType());
                    intent.putExtra("SkuGuid", item.getSku().getGuid());
                    intent.putExtra("KEEP_CURRENT_SETTING", true);
                    DetailDialog.this.getActivity().startActivity(intent);
                    return true;
                }
                // When the host is not an EditViewActivity and openCamera is false, the tap only
                // notifies the listener and dismisses.
                if (DetailDialog.this.getActivity() instanceof EditViewActivity)
                {
                    EditViewActivity activity = (EditViewActivity)DetailDialog.this.getActivity();
                    // Blocks the activity's clicks for one second, then leaves look mode and opens
                    // the editor on the item's makeup mode, beauty mode and item guid.
                    activity.getClickDebouncer().blockClicks(1L, TimeUnit.SECONDS, null);
                    activity.enableLookMode(false);
                    activity.openEditor(item.getBeautyMode().getMakeupMode(), item.getBeautyMode(), item.getItemGuid());
                }
                return true;
            }
            return true;
        }

        private boolean isFaceArtInCamera(HolderTypeFactory.TriggerEvent holder)
        {
            DetailAdapter.DetailData item = ((DetailAdapter.AdapterItem)DetailDialog.this.adapter.getItem3(holder.getAdapterPosition())).data;
            // True only for a FACE_ART item while openCamera is set. Any other mode, or openCamera
            // false, gives false.
            return DetailDialog.this.openCamera && item.getBeautyMode() == BeautyMode.FACE_ART;
        }
    };

    private final View.OnClickListener shareClickListener = new View.OnClickListener() {

        // The SHARE_LOOK event is sent before the network check, so it is logged even when the
        // user is shown the offline alert.
        @Override
        public void onClick(View view)
        {
            (new YMKDetailPageEvent.YMKDetailPageEventBuilder(YMKDetailPageEvent.Operation.SHARE_LOOK)).send();
            if (!YMKNetworkAPI.isNetworkAvailable())
            {
                new AlertDialog.Builder(DetailDialog.this.getActivity()).withDefaultStyle().setMessage(R.string.network_not_available).setPositiveButton(R.string.dialog_Ok).show();
                return;
            }
            Intent intent = new Intent(DetailDialog.this.getActivity(), LookSharingActivity.class);
            // Copies every extra of the host activity's intent, then adds the look guid under
            // "Guid".
            intent.putExtras(DetailDialog.this.getActivity().getIntent());
            intent.putExtra("Guid", DetailDialog.this.makeupState.getLookGuid());
            DetailDialog.this.getActivity().startActivity(intent);
        }
    };

    private final View.OnClickListener purchaseAllClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view)
        {
            (new YMKDetailPageEvent.YMKDetailPageEventBuilder(YMKDetailPageEvent.Operation.PURCHASE_ALL)).send();
            Intent intent = new Intent(DetailDialog.this.getActivity(), WebViewerExActivity.class);
            // The purchase-all page URL is built from the state's look guid and opened in
            // WebViewerExActivity.
            intent.putExtra("RedirectUrl", MakeupStoreShoppingHelper.getPurchaseAllUrl(DetailDialog.this.makeupState.getLookGuid()));
            DetailDialog.this.getActivity().startActivity(intent);
        }
    };

    private final View.OnClickListener closeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view)
        {
            // After dismissing, and only in LOOKS mode inside the editor, the activity's
            // applyImageState is called with null.
            DetailDialog.this.dismiss();
            if (StatusManager.getInstance().getMakeupMode() == MakeupMode.LOOKS && DetailDialog.this.getActivity() instanceof EditViewActivity)
            {
                ((EditViewActivity)DetailDialog.this.getActivity()).applyImageState((ImageStateInfo)null);
            }
        }
    };

    private final View.OnClickListener makeupCamClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view)
        {
            // Starts the camera and finishes the host activity.
            ActivityHelper.startCameraActivity((Context)DetailDialog.this.getActivity());
            DetailDialog.this.getActivity().finish();
        }
    };

    private final View.OnClickListener homeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view)
        {
            // Starts LauncherActivity and finishes the current activity.
            Activity activity = DetailDialog.this.getActivity();
            activity.startActivity(new Intent(activity, LauncherActivity.class).setFlags(67108864));
            activity.finish();
        }
    };

    private final DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
        {
            // While the back button is disabled, every key is swallowed, back included.
            if (!DetailDialog.this.backButton.isEnabled())
            {
                return true;
            }
            // Back is handled once on release and routed through the back button's own click
            // listener.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
            {
                DetailDialog.this.backButton.performClick();
                return true;
            }
            return false;
        }
    };

    private final HolderTypeFactory.OnTriggerListener skuActionListener = new HolderTypeFactory.OnTriggerListener() {

        // Chooses the event from the button shown in the row: PURCHASE when details_purchase is
        // visible, otherwise MORE_INFO when details_more_info is visible. When neither is visible,
        // it returns false and leaves the event unconsumed.
        @Override
        public boolean onTrigger(HolderTypeFactory.TriggerEvent holder)
        {
            YMKDetailPageEvent.YMKDetailPageEventBuilder event;
            if (isVisible(holder, R.id.details_purchase))
            {
                event = new YMKDetailPageEvent.YMKDetailPageEventBuilder(YMKDetailPageEvent.Operation.PURCHASE);
            } else
            {
                if (!isVisible(holder, R.id.details_more_info))
                {
                    return false;
                }
                event = new YMKDetailPageEvent.YMKDetailPageEventBuilder(YMKDetailPageEvent.Operation.MORE_INFO);
            }
            SkuMetadata.Item sku = ((DetailAdapter.AdapterItem)DetailDialog.this.adapter.getItem3(holder.getAdapterPosition())).data.getSkuItem();
            event.setSkuGuid(sku.getGuid()).send();
            // Links are tried in the order store, purchase, brand, more info, and only the first
            // one present is opened. A SKU with no link still sends the event and returns true.
            SkuPurchaseHandler handler = new SkuPurchaseHandlerImpl();
            if (sku.hasStoreLink())
            {
                handler.openStore(DetailDialog.this.getActivity(), sku);
            } else if (sku.hasPurchaseLink())
            {
                handler.openPurchaseLink(DetailDialog.this.getActivity(), sku);
            } else if (sku.hasBrandLink())
            {
                handler.openBrandLink(DetailDialog.this.getActivity(), sku);
            } else if (sku.hasMoreInfoLink())
            {
                handler.openMoreInfoLink(DetailDialog.this.getActivity(), sku);
            }
            return true;
        }

        // Returns false when the row has no view with that id, and otherwise compares that view's
        // visibility with 0.
        boolean isVisible(HolderTypeFactory.TriggerEvent holder, int id)
        {
            View view = holder.itemView.findViewById(id);
            return view != null && view.getVisibility() == 0;
        }
    };

    private final OnModeSelectListener modeSelectListener;
    private final DataEditCenter makeupState;
    private final boolean tutorialEnabled;
    private final boolean allowShare;
    private final boolean showMakeupCam;
    private final boolean showHome;
    private final boolean showDetails;
    private final boolean openCamera;
    private final boolean showCompare;
    private final boolean inEditMode;

    /**
     * Null gives false. Settings are checked one by one and the first applied one returns true.
     * The face art, mustache, wig, eyewear and headband block returns true when any of those is
     * applied. Example: with only earrings applied, every earlier check fails, the block's
     * condition holds, necklace fails, and the result is isApplied(earrings), which is true.
     */
    public static boolean hasMakeup(DataEditCenter state)
    {
        if (state == null)
        {
            return false;
        }
        if (DataEditCenter.isApplied(state.getEyeShadowSetting()))
        {
            return true;
        }
        if (DataEditCenter.isApplied(state.getEyeLinerSetting()))
        {
            return true;
        }
        if (DataEditCenter.isApplied(state.getEyelashesSetting()))
        {
            return true;
        }
        if (DataEditCenter.isApplied(state.getEyebrowsSetting()))
        {
            return true;
        }
        if (DataEditCenter.isApplied(state.getLipstickSetting()))
        {
            return true;
        }
        if (DataEditCenter.isApplied(state.getBlushSetting()))
        {
            return true;
        }
        if (DataEditCenter.isApplied(state.getFoundationSetting()))
        {
            return true;
        }
        if (DataEditCenter.isApplied(state.getSkinSmoothSetting()))
        {
            return true;
        }
        if (DataEditCenter.isApplied(state.getContourSetting()))
        {
            return true;
        }
        if (DataEditCenter.isApplied(state.getHairDyeSetting()))
        {
            return true;
        }
        if (DataEditCenter.isApplied(state.getEyeContactsSetting()))
        {
            return true;
        }
        if (DataEditCenter.isApplied(state.getDoubleEyelidSetting()))
        {
            return true;
        }
        if (!DataEditCenter.isApplied(state.getFaceArtSetting())
                && !DataEditCenter.isApplied(state.getMustacheSetting())
                && !DataEditCenter.isApplied(state.getWigSetting())
                && !DataEditCenter.isApplied(state.getEyewearSetting())
                && !DataEditCenter.isApplied(state.getHeadbandSetting()))
        {
            if (DataEditCenter.isApplied(state.getNecklaceSetting()))
            {
                return true;
            }
            return DataEditCenter.isApplied(state.getEarringsSetting());
        }
        return true;
    }

    /**
     * Delegates to hasMakeup on KernelAccess.currentEditResult(), so a null current result gives
     * false.
     */
    public static boolean hasCurrentMakeup()
    {
        return hasMakeup(KernelAccess.currentEditResult());
    }

    /**
     * Runs the same check as hasCurrentMakeup on the same current edit result.
     */
    public static boolean isCurrentMakeupApplied()
    {
        return hasMakeup(KernelAccess.currentEditResult());
    }

    /**
     * Sources whose pattern guids count as paid in hasPaidContent, checked in this order for each
     * effect.
     */
    private static final YMKPrimitiveData.SourceType[] PAID_PATTERN_SOURCES = {
            YMKPrimitiveData.SourceType.MAKEUP_COLLECTION, YMKPrimitiveData.SourceType.MAKEUP_PREMIUM};

    /**
     * Whether the applied makeup uses paid content: a locked (premium) look, or a pattern that
     * comes from a makeup collection or the premium set (those only offered to paying users).
     */
    public static boolean hasPaidContent(DataEditCenter state)
    {
        // This guard also covers a null state, so none of the later state calls runs on null.
        if (!hasMakeup(state))
        {
            return false;
        }
        if (state.hasLook())
        {
            // A look that PanelDataCenter cannot find gives null here and falls through to the
            // pattern check.
            final YMKPrimitiveData.LookPrimitive look = PanelDataCenter.getLook(state.getLookGuid());
            if (look != null && look.isLocked())
            {
                return true;
            }
        }
        for (YMKPrimitiveData.Effect effect : com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.TemplateEffects.buildEffects(state))
        {
            // Effects without a beauty mode or pattern id cannot be matched against the source
            // lists, so they are skipped.
            if (effect == null || effect.getBeautyMode() == null || TextUtils.isEmpty(effect.getPatternId()))
            {
                continue;
            }
            for (YMKPrimitiveData.SourceType source : PAID_PATTERN_SOURCES)
            {
                // Example: a lipstick effect with pattern P is paid if P is in the
                // MAKEUP_COLLECTION guids for lipstick. If not, the MAKEUP_PREMIUM guids are
                // tried.
                if (PanelDataCenter.getPatternGuids(effect.getBeautyMode(), source).contains(effect.getPatternId()))
                {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Copies the builder's values. The builder's activity and layout go to BaseDialog, and the
     * dismiss listener is set before onCreate, so it also fires on the early dismiss there.
     */
    private DetailDialog(Builder builder)
    {
        super(builder.activity, R.layout.detail_dialog);
        setOnDismissListener(builder.dismissListener);
        modeSelectListener = builder.modeListener;
        makeupState = builder.makeupState;
        tutorialEnabled = builder.tutorialEnabled;
        allowShare = builder.allowShare;
        showMakeupCam = builder.showMakeupCam;
        showHome = builder.showHome;
        showDetails = builder.showDetails;
        openCamera = builder.openCamera;
        showCompare = builder.showCompare;
        inEditMode = builder.inEditMode;
    }

    /**
     * Runs from onCreate after the views are found. The comparison images are deferred to the show
     * listener, so rendering starts once the dialog is on screen, or the compare views are hidden
     * when showCompare is false.
     */
    private void initViews()
    {
        setupHowToButton();
        bindTitle();
        setupList();
        setupBottomButtons();
        setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog)
            {
                if (DetailDialog.this.showCompare)
                {
                    DetailDialog.this.loadImages();
                } else
                {
                    DetailDialog.this.hideCompareViews();
                }
            }
        });
    }

    private void bindTitle()
    {
        // When the guid has no look in PanelDataCenter, the title views keep their layout
        // defaults.
        if (PanelDataCenter.hasLook(makeupState.getLookGuid()))
        {
            final View titleContainer = rootView.findViewById(R.id.details_title_container);
            final TextView titleText = (TextView)rootView.findViewById(R.id.details_title);
            final View editPen = rootView.findViewById(R.id.details_title_edit_pen);
            final View editBaseline = rootView.findViewById(R.id.details_title_edit_baseline);
            Consumer<YMKPrimitiveData.LookPrimitive> onLookLoaded = look -> bindLookTitle(titleText, editPen, editBaseline, titleContainer, look);
            // The loaded look is observed on the main thread, so bindLookTitle touches views on
            // the UI thread.
            PanelDataCenter.loadLookPrimitive(makeupState.getLookGuid()).observeOn(AndroidSchedulers.mainThread()).subscribe(onLookLoaded);
        }
    }

    private void bindLookTitle(final TextView titleText, final View editPen, final View editBaseline, final View titleContainer, final com.pf.ymk.model.YMKPrimitiveData.LookPrimitive look)
        throws Exception
    {
        // The name is bound only if the state still reports a look. The look type then decides
        // whether the title can be edited.
        if (makeupState.hasLook())
        {
            titleText.setText(PanelDataCenter.getLookName(look));
            PanelDataCenter.queryLookType(makeupState.getLookGuid(), lookType -> bindUserMadeTitle(editPen, editBaseline, look, titleText, titleContainer, lookType));
        }
    }

    private static void logShowEvent()
    {
        (new YMKDetailPageEvent.YMKDetailPageEventBuilder(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKDetailPageEvent.Operation.SHOW)).send();
    }

    /**
     * Only the back button's clickable flag changes. isButtonClickable reads the same flag as the
     * gate for item taps.
     */
    private void setButtonsClickable(boolean clickable)
    {
        backButton.setClickable(clickable);
    }

    private void setupBottomButtons()
    {
        boolean canPurchaseAll;
        final View bottomButtons;
        final View shareButton;
        final View purchaseAllButton;
        final View makeupCamButton;
        final View homeButton;
        boolean homeShown;
        byte purchaseAllVisibility;
        byte makeupCamVisibility;
        bottomButtons = rootView.findViewById(R.id.details_bottom_button);
        shareButton = rootView.findViewById(R.id.details_share_btn);
        purchaseAllButton = rootView.findViewById(R.id.details_purchase_all_btn);
        makeupCamButton = rootView.findViewById(R.id.details_makeup_cam_btn);
        homeButton = rootView.findViewById(R.id.details_home_btn);
        // Purchase-all is offered only when neither the camera button nor the home button is
        // shown, the state has a look, and MakeupStoreShoppingHelper allows purchase-all for that
        // guid.
        if (!showMakeupCam && !showHome && makeupState.hasLook() && MakeupStoreShoppingHelper.canPurchaseAll(makeupState.getLookGuid()))
        {
            canPurchaseAll = true;
        } else
        {
            canPurchaseAll = false;
        }
        purchaseAllVisible = canPurchaseAll;
        // The share button and the whole bottom bar are set in the look-type callback, not here.
        PanelDataCenter.queryLookType(makeupState.getLookGuid(), lookType -> updateBottomButtons(bottomButtons, shareButton, lookType));
        if (purchaseAllVisible)
        {
            purchaseAllVisibility = View.VISIBLE;
        } else
        {
            purchaseAllVisibility = View.GONE;
        }
        purchaseAllButton.setVisibility(purchaseAllVisibility);
        purchaseAllButton.setOnClickListener(purchaseAllClickListener);
        if (showMakeupCam)
        {
            makeupCamVisibility = View.VISIBLE;
        } else
        {
            makeupCamVisibility = View.GONE;
        }
        makeupCamButton.setVisibility(makeupCamVisibility);
        makeupCamButton.setOnClickListener(makeupCamClickListener);
        if (!showHome)
        {
            homeShown = false;
        } else
        {
            homeShown = true;
        }
        // The home button is VISIBLE when showHome is set and GONE otherwise.
        if (!homeShown)
        {
            byte homeVisibility;
            if (homeShown)
            {
                homeVisibility = View.VISIBLE;
            } else
            {
                homeVisibility = View.GONE;
            }
            homeButton.setVisibility(homeVisibility);
        } else
        {
            homeButton.setVisibility(View.VISIBLE);
        }
        // The home click listener is attached whether the button is visible or gone.
        homeButton.setOnClickListener(homeClickListener);
        return;
    }

    private void setupHowToButton()
    {
        // With an empty look guid no tutorial lookup runs, and the how-to button keeps its layout
        // visibility.
        if (!TextUtils.isEmpty(makeupState.getLookGuid()))
        {
            final View howToButton = rootView.findViewById(R.id.details_how_to_btn);
            FutureUtils.addCallback(MakeupTreeLoader.loadTutorials(), new FutureCallback2<Map<String, TutorialInfo>>() {

                @Override
                public void onSuccess(final Map<String, TutorialInfo> tutorials)
                {
                    boolean hasTutorial;
                    // Tutorials are keyed by lowercased guid. Example: guid "AbC" matches the key
                    // "abc" only.
                    if (DetailDialog.this.tutorialEnabled && tutorials.containsKey(DetailDialog.this.makeupState.getLookGuid().toLowerCase()))
                    {
                        hasTutorial = true;
                    } else
                    {
                        hasTutorial = false;
                    }
                    DetailDialog.this.tutorialAvailable = hasTutorial;
                    View view = howToButton;
                    byte howToVisibility;
                    if (DetailDialog.this.tutorialAvailable)
                    {
                        howToVisibility = View.VISIBLE;
                    } else
                    {
                        howToVisibility = View.GONE;
                    }
                    view.setVisibility(howToVisibility);
                    // The listener captures the loaded map, so a click uses the map from this
                    // load.
                    howToButton.setOnClickListener(new android.view.View.OnClickListener() {

                        @Override
                        public void onClick(View view1)
                        {
                            (new YMKDetailPageEvent.YMKDetailPageEventBuilder(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKDetailPageEvent.Operation.TUTORIAL)).send();
                            // Looked up again at click time. A missing entry makes the click send
                            // only the TUTORIAL event.
                            TutorialInfo tutorial = tutorials.get(DetailDialog.this.makeupState.getLookGuid().toLowerCase());
                            if (tutorial != null)
                            {
                                ActivityHelper.openTutorial(DetailDialog.this.getActivity(), tutorial.url);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Listeners are registered per view-type ordinal: PRODUCT rows get skuActionListener, and each
     * type in mainViewTypes gets applyLookListener.
     */
    private void setupList()
    {
        RecyclerView recyclerview = (RecyclerView)rootView.findViewById(R.id.look_details);
        adapter = new DetailAdapter(getActivity(), makeupState, inEditMode);
        adapter.setItemsEnabled(showDetails);
        recyclerview.setAdapter(adapter);
        adapter.setOnTriggerListener(DetailAdapter.ViewType.PRODUCT.ordinal(), skuActionListener);
        DetailAdapter.ViewType aviewtype[] = DetailAdapter.mainViewTypes.toArray(new DetailAdapter.ViewType[0]);
        int k = aviewtype.length;
        for (int i = 0; i < k; i++)
        {
            DetailAdapter.ViewType viewtype = aviewtype[i];
            adapter.setOnTriggerListener(viewtype.ordinal(), applyLookListener);
        }

    }

    // Renders the before/after images in the background, then shows them or closes the dialog
    private void loadImages()
    {
        // Looks up or creates the edit state for the current image id, then renders its original
        // step as the before image and its current step as the after image.
        ListenableFutureTask<Void> task = ListenableFutureTask.create(new Callable<Void>() {

            @Override
            public Void call() throws Exception
            {
                ImageEditState state = StatusManager.getInstance().getOrCreateImageState(StatusManager.getInstance().getImageId());
                DetailDialog.this.beforeBitmap = toBitmap(state.getOriginalStep());
                DetailDialog.this.afterBitmap = toBitmap(state.getCurrentStep());
                return null;
            }

            // Copies the full-size input into a temporary ARGB_8888 bitmap, makes a thumbnail from
            // it, then recycles the full-size copy, so only the thumbnail is kept.
            Bitmap toBitmap(EngineImageInput input)
            {
                Bitmap bitmap = Bitmaps.createBitmap((int)input.getWidth(), (int)input.getHeight(), Bitmap.Config.ARGB_8888);
                input.copyToBitmap(bitmap);
                Bitmap result = Stylist.createThumbnail(bitmap, true);
                bitmap.recycle();
                return result;
            }
        });
        // The busy session is taken before the task starts and closed in onComplete, which follows
        // both success and failure.
        final BusySession busySession = ((BaseFragmentActivity)getActivity()).acquireSession(0L, 0);
        FutureCallback2<Void> callback = new FutureCallback2<Void>() {

            @Override
            public void onSuccess(Void result)
            {
                // When either render is missing, the dialog closes instead of showing a
                // half-filled comparison.
                if (DetailDialog.this.beforeBitmap != null && DetailDialog.this.afterBitmap != null)
                {
                    DetailDialog.this.showImages();
                } else
                {
                    DetailDialog.this.dismiss();
                }
            }

            @Override
            public void onFailure(Throwable throwable)
            {
                Log.error("DetailDialog", "initImage()", throwable);
                // A failed render is logged and closes the dialog.
                DetailDialog.this.dismiss();
            }

            @Override
            public void onComplete()
            {
                busySession.close();
            }
        };
        // The callback is wrapped with a PermissionChecker built for the host activity before it
        // is attached to the task.
        FutureUtils.addCallback(task, PermissionChecker.wrap(PermissionChecker.forActivity(getActivity()), callback));
        // Runs the render on AsyncTask's shared thread pool, off the UI thread.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
    }

    private void showImages()
    {
        // Each image forwards its touch events to the other, so pan and zoom stay matched. It
        // forwards only while its own isTouchable holds, and it returns true either way.
        beforeImage.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionevent)
            {
                if (beforeImage.isTouchable())
                {
                    afterImage.handleTouch(motionevent, false);
                }
                return true;
            }
        });
        afterImage.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionevent)
            {
                if (afterImage.isTouchable())
                {
                    beforeImage.handleTouch(motionevent, false);
                }
                return true;
            }
        });
        // The event barrier is hidden only once the images are ready. hideCompareViews hides it
        // too.
        rootView.findViewById(R.id.event_barrier).setVisibility(View.GONE);
        beforeImage.setImageBitmap(beforeBitmap);
        afterImage.setImageBitmap(afterBitmap);
    }

    private void updateBottomButtons(View bottomButtons, View shareButton, PanelDataCenter.LookType lookType)
        throws Exception
    {
        boolean shareShown = false;
        boolean barShown;
        // Share needs allowShare and a USERMADE look type.
        if (allowShare && isUserMade(lookType))
        {
            shareShown = true;
        }
        // The bar is hidden only when all four buttons are hidden. Example: allowShare true, a
        // user-made look, and no purchase-all, camera or home gives shareShown true, so the bar is
        // visible.
        if (!purchaseAllVisible && !shareShown && !showMakeupCam && !showHome)
        {
            barShown = false;
        } else
        {
            barShown = true;
        }
        bottomButtons.setVisibility(barShown ? View.VISIBLE : View.GONE);
        byte shareVisibility;
        if (shareShown)
        {
            shareVisibility = View.VISIBLE;
        } else
        {
            shareVisibility = View.GONE;
        }
        shareButton.setVisibility(shareVisibility);
        // The share click listener is attached even when the button is gone.
        shareButton.setOnClickListener(shareClickListener);
    }

    private void bindUserMadeTitle(View editPen, View editBaseline, final com.pf.ymk.model.YMKPrimitiveData.LookPrimitive look, final TextView titleText, final View titleContainer, PanelDataCenter.LookType lookType)
        throws Exception
    {
        // For looks that are not user-made, the pen, baseline and click listener are left as the
        // layout set them.
        if (isUserMade(lookType))
        {
            editPen.setVisibility(View.VISIBLE);
            editBaseline.setVisibility(View.VISIBLE);
            // onInput casts its input to String and routes it through onNameChanged. That calls
            // super first, then updates the title, then tells an EditViewActivity host the look's
            // name changed.
            final SoftInputUtils.InputCallback inputcallback = new LooksImageAdapter.LookNameCallback(look) {

                @Override
                public void onInput(Object input)
                {
                    onNameChanged((String)input);
                }

                @Override
                public void onNameChanged(String name)
                {
                    super.onNameChanged(name);
                    titleText.setText(name);
                    if (DetailDialog.this.getActivity() instanceof EditViewActivity)
                    {
                        ((EditViewActivity)DetailDialog.this.getActivity()).onLookNameChanged(DetailDialog.this.makeupState.getLookGuid());
                    }
                }
            };
            // The host activity must implement ClickDebouncer.ActivityWithTasks, or this cast
            // throws. Its debouncer wraps the title click that opens the rename input.
            titleContainer.setOnClickListener(((ClickDebouncer.ActivityWithTasks)getActivity()).getClickDebouncer().wrap(new View.OnClickListener() {

                @Override
                public void onClick(View clicked)
                {
                    SoftInputUtils.showInputDialog(DetailDialog.this.getActivity(), PanelDataCenter.getLookName(look), inputcallback);
                }
            }));
        }
    }

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        // Without an edit state nothing can be bound, so the error is reported and the dialog
        // closes before any view lookup. onStop still runs afterwards and then finds no image
        // views, so keep the ordering in mind when changing this branch.
        if (makeupState == null)
        {
            Log.report("DetailDialog", new NullPointerException("mMakeupState == null"));
            dismiss();
            return;
        } else
        {
            rootView = getContentView();
            // Every view used by the listeners and by onStop is assigned here, before initViews
            // registers callbacks that read them.
            backButton = rootView.findViewById(R.id.details_back_button);
            beforeImage = (TouchImageView)rootView.findViewById(R.id.details_before_image);
            afterImage = (TouchImageView)rootView.findViewById(R.id.details_after_image);
            backButton.setOnClickListener(closeClickListener);
            setOnKeyListener(keyListener);
            // Checks.checkNotNull guards the dialog window before the soft input mode is set.
            Checks.checkNotNull(getWindow()).setSoftInputMode(48);
            initViews();
            logShowEvent();
            return;
        }
    }

    @Override
    protected void onStop()
    {
        // The image views are cleared before the bitmaps are recycled, so neither view keeps a
        // recycled bitmap. afterImage is assigned together with beforeImage, so one check covers
        // both.
        if (beforeImage != null)
        {
            beforeImage.setImageBitmap(null);
            afterImage.setImageBitmap(null);
        }
        if (beforeBitmap != null)
        {
            beforeBitmap.recycle();
            beforeBitmap = null;
        }
        if (afterBitmap != null)
        {
            afterBitmap.recycle();
            afterBitmap = null;
        }
        super.onStop();
    }


    // 辅助方法
    private void hideCompareViews() {
        // Hides both the comparison container and the event barrier.
        rootView.findViewById(R.id.before_after_image).setVisibility(android.view.View.GONE);
        rootView.findViewById(R.id.event_barrier).setVisibility(android.view.View.GONE);
    }

    private boolean isUserMade(PanelDataCenter.LookType lookType) {
        // Only the USERMADE look type counts as user-made.
        return lookType == PanelDataCenter.LookType.USERMADE;
    }

    private boolean isButtonClickable() {
        // Reads the back button's clickable flag, which setButtonsClickable(false) clears after
        // the first item tap.
        return backButton.isClickable();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        new YMKDetailPageEvent.YMKDetailPageEventBuilder(YMKDetailPageEvent.Operation.BACK).send();
    }
}

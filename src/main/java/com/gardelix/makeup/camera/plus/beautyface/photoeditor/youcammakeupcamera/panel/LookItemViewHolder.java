/*
 * Holds one look cell in a FlexibleAdapter list and binds its thumbnail, name, badges, download
 * state and one action button. The constructor looks up each child view once. It also records the
 * name's original colors so applyDefaultStyle can undo applyAlternateStyle. Download state is a
 * small object: constructing LockedState, CanDownloadState, DownloadingState or
 * DownloadCompletedState sets the icon, info and progress views, and isDownloading gates progress
 * updates. The how-to, free-sample and shopping-cart buttons exclude one another, so showing one
 * hides the other two.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel;

import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.unit.LookThumbProvider;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationLookHowToUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit;
import com.pf.common.ContextHelper;
import com.pf.common.utility.PermissionChecker;

import eu.davidea.flexibleadapter.FlexibleAdapter;

public final class LookItemViewHolder extends eu.davidea.viewholders.FlexibleViewHolder {
    /**
     * Current download state; only its type is read, by isDownloading, since the views are set
     * when a state is constructed.
     */
    private LookDownloadState downloadState;
    private View itemContainer;
    private View noneView;
    private ImageView gridPhoto;
    private TextView thumbName;
    public View deleteIcon;
    private View newIcon;
    private View progressContainer;
    private ProgressBar progressBar;
    private View downloadIcon;
    private View infoContainer;
    private final String logTag = "CameraLookItemViewHolder";
    private ImageView hotSaleIcon;
    private ImageView favoriteIcon;
    private View shoppingCartButton;
    private View freeSampleButton;
    private View howToLayer;

    private ImageView checkIcon;
    /**
     * Name colors captured from the layout before any style change, so applyDefaultStyle restores
     * the full color state list rather than one color.
     */
    private final android.content.res.ColorStateList defaultNameColors;

    public LookItemViewHolder(final View itemView, final FlexibleAdapter adapter) {
        super(itemView, adapter);

        itemContainer = itemView.findViewById(R.id.effectItem);
        noneView = itemView.findViewById(R.id.effectNone);
        gridPhoto = itemView.findViewById(R.id.effectGridPhoto);
        gridPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // A placeholder thumbnail is set up front; bindThumbnail later loads the item's own image.
        gridPhoto.setImageResource(LookThumbProvider.getLookThumbResId());
        newIcon = itemView.findViewById(R.id.effectNewIcon);
        thumbName = itemView.findViewById(R.id.effectThumbName);
        deleteIcon = itemView.findViewById(R.id.effectDeleteIcon);
        downloadIcon = itemView.findViewById(R.id.effectDownloadIcon);
        progressContainer = itemView.findViewById(R.id.downloadItemProgressContainer);
        progressBar = itemView.findViewById(R.id.downloadItemProgress);
        infoContainer = itemView.findViewById(R.id.downloadItemInfoContainer);
        hotSaleIcon = itemView.findViewById(R.id.lookHotSaleIcon);
        favoriteIcon = itemView.findViewById(R.id.lookFavoriteIcon);
        howToLayer = itemView.findViewById(R.id.makeupHowToLayer);
        shoppingCartButton = itemView.findViewById(R.id.item_shopping_cart_button);
        freeSampleButton = itemView.findViewById(R.id.item_free_sample_button);
        checkIcon = itemView.findViewById(R.id.effectGridCheck);
        defaultNameColors = thumbName.getTextColors();
    }

    /**
     * Makes the same view changes as CanDownloadState but leaves downloadState unchanged.
     */
    public void showDownloadIcon() {
        progressContainer.setVisibility(View.GONE);
        downloadIcon.setBackgroundResource(R.drawable.btn_icon_inplace_download);
        downloadIcon.setVisibility(View.VISIBLE);
        infoContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Leaves downloadState unchanged, so the setDownloadProgress(0) here is dropped unless a
     * DownloadingState is already set.
     */
    public void showDownloading() {
        setDownloadProgress(0);
        downloadIcon.setVisibility(View.INVISIBLE);
        infoContainer.setVisibility(View.INVISIBLE);
        progressContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Unlike DownloadCompletedState, this also blanks and hides the hot-sale badge.
     */
    public void showDownloadCompleted() {
        downloadIcon.setVisibility(View.INVISIBLE);
        infoContainer.setVisibility(View.VISIBLE);
        progressContainer.setVisibility(View.GONE);

        clearHotSale();
        setHotSaleVisible(false);
    }

    public void setNoneSelected(boolean showNone) {
        // INVISIBLE keeps both views' space in the layout, so toggling does not resize the cell.
        itemContainer.setVisibility(showNone ? View.INVISIBLE : View.VISIBLE);
        noneView.setVisibility(showNone ? View.VISIBLE : View.INVISIBLE);
    }

    public void setThumbName(CharSequence name) {
        thumbName.setText(name);
    }

    public void bindThumbnail(final LookEffectItem item) {
        if (gridPhoto != null) {
            item.loadThumbnail(gridPhoto);
        }
    }

    /** The first cell of the list (the original look) shows the "none" face. */
    public void setFirstItem(boolean first) {
        setNoneSelected(first);
    }

    /** Light name text, for lists drawn over the camera preview. */
    public void applyAlternateStyle() {
        thumbName.setTextColor(android.graphics.Color.WHITE);
    }

    public void applyDefaultStyle() {
        thumbName.setTextColor(defaultNameColors);
    }

    /**
     * Shows the look's button of the type the brand set; an unknown type shows how-to. A tap on the
     * how-to button opens the look's how-to page at the brand's link.
     */
    public void setHowTo(ConsultationModeUnit.LookButtonInfo info) {
        ConsultationLookHowToUnit.LookButtonType type;
        try {
            // Upper-casing with Locale.US makes the match case-insensitive regardless of device
            // locale; e.g. "shopping_cart" becomes SHOPPING_CART.
            type = ConsultationLookHowToUnit.LookButtonType.valueOf(info.getLookButtonType().toUpperCase(java.util.Locale.US));
        } catch (IllegalArgumentException e) {
            type = ConsultationLookHowToUnit.LookButtonType.HOW_TO;
        }
        showButton(type);
        // Only the how-to type gets a click listener here, and only when the layout has a how-to
        // layer.
        if (type == ConsultationLookHowToUnit.LookButtonType.HOW_TO && howToLayer != null) {
            howToLayer.setOnClickListener(v -> v.getContext().startActivity(new android.content.Intent(v.getContext(),
                    com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.LookHowToWebViewActivity.class)
                    .putExtra("RedirectUrl", info.getLookButtonLink())));
        }
    }

    public void setItemTag(Object people) {
        // The tag is stored under the grid photo's own view id as key.
        gridPhoto.setTag(R.id.effectGridPhoto, people);
    }

    public void setNewIconVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        newIcon.setVisibility(visibility);
    }

    public void setDeleteIconVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        deleteIcon.setVisibility(visibility);
    }

    /**
     * Ignores the value unless the state is DownloadingState and it lies in 0..100 inclusive, so
     * -1 or 101 is dropped; an accepted value also makes the progress container visible.
     */
    public void setDownloadProgress(int progress) {
        if (!isDownloading()) {
            return;
        }

        if (progress < 0 || progress > 100) {
            return;
        }

        if (progressContainer.getVisibility() != View.VISIBLE) {
            progressContainer.setVisibility(View.VISIBLE);
        }

        progressBar.setProgress(progress);
    }

    public void setStateDownloading() {
        downloadState = new DownloadingState();
    }

    public boolean isDownloading() {
        return downloadState instanceof DownloadingState;
    }

    /**
     * Each case builds a new state whose constructor updates the views; any other value keeps both
     * the old state and the views.
     */
    public void setDownloadState(final LookEffectItem.InPlaceDownloadState st) {
        switch (st) {
            case LOCKED:
                downloadState = new LockedState();
                break;
            case CAN_DOWNLOAD:
                downloadState = new CanDownloadState();
                break;
            case DOWNLOADING:
                downloadState = new DownloadingState();
                break;
            case DOWNLOAD_COMPLETED:
                downloadState = new DownloadCompletedState();
                break;
            default:
                break;
        }
    }

    public void clearHotSale() {
        if (hotSaleIcon != null) {
            // Blanks the badge with a transparent resource; visibility is left to
            // setHotSaleVisible.
            hotSaleIcon.setImageResource(R.color.transparent);
        }
    }

    public void setHotSaleVisible(final boolean visible) {
        if (hotSaleIcon == null) {
            return;
        }

        hotSaleIcon.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void loadHotSaleIcon(final Uri uri) {
        if (hotSaleIcon == null) {
            return;
        }

        // Loads only when PermissionChecker passes for the unwrapped activity, otherwise the icon
        // keeps its current image; a null uri loads the bundled hot-sale drawable.
        if (PermissionChecker.forActivity(ContextHelper.unwrap(getContentView().getContext())).pass()) {
            if (uri == null) {
                Glide.with(getContentView())
                        .load(R.drawable.icon_hotsale)
                        .into(hotSaleIcon);
            } else {
                Glide.with(getContentView())
                        .load(uri)
                        .into(hotSaleIcon);
            }
        }
    }

    void setFavoriteVisible(final boolean visible) {
        if (favoriteIcon != null) {
            favoriteIcon.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Each listed type shows its one button, which in turn hides the other two; any other type
     * changes nothing.
     */
    public void showButton(ConsultationLookHowToUnit.LookButtonType buttonType) {
        switch (buttonType) {
            case HOW_TO:
                setHowToVisible(true);
                break;
            case FREE_GIFT:
                setFreeSampleVisible(true);
                break;
            case SHOPPING_CART:
                setShoppingCartVisible(true);
                break;
        }
    }

    /**
     * No-op without a how-to layer; showing it hides the name text and the other two buttons, and
     * hiding it brings the name back.
     */
    public void setHowToVisible(final boolean visible) {
        if (howToLayer == null) {
            return;
        }

        if (visible) {
            howToLayer.setVisibility(View.VISIBLE);
            thumbName.setVisibility(View.GONE);
            setShoppingCartVisible(false);
            setFreeSampleVisible(false);
        } else {
            howToLayer.setVisibility(View.GONE);
            thumbName.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The nested calls only hide, and hiding never calls another setter, so showing one button
     * does not recurse.
     */
    public void setShoppingCartVisible(final boolean visible) {
        if (visible) {
            shoppingCartButton.setVisibility(View.VISIBLE);
            setHowToVisible(false);
            setFreeSampleVisible(false);
        } else {
            shoppingCartButton.setVisibility(View.GONE);
        }
    }

    public void setFreeSampleVisible(final boolean visible) {
        if (visible) {
            freeSampleButton.setVisibility(View.VISIBLE);
            setHowToVisible(false);
            setShoppingCartVisible(false);
        } else {
            freeSampleButton.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing when quick-launch settings hide selection, so the check icon keeps its previous
     * image.
     */
    public void showSelectedVideoCheck() {
        if (QuickLaunchPreferenceHelper.QuickLaunchSettings2.isSelectionHidden()) {
            return;
        }
        checkIcon.setImageResource(R.drawable.image_selector_camera_thumbnail_selected_video);
    }

    public void showSelectedCheck() {
        if (QuickLaunchPreferenceHelper.QuickLaunchSettings2.isSelectionHidden()) {
            return;
        }
        checkIcon.setImageResource(R.drawable.image_selector_camera_thumbnail_selected);
    }

    /**
     * States carry no data; each constructor applies that state's view changes using the enclosing
     * holder's views.
     */
    class LockedState implements LookDownloadState {
        LockedState() {
            downloadIcon.setBackgroundResource(R.drawable.lock_icon);
            downloadIcon.setVisibility(View.VISIBLE);
            infoContainer.setVisibility(View.VISIBLE);
            progressContainer.setVisibility(View.GONE);
        }
    }

    class CanDownloadState implements LookDownloadState {
        CanDownloadState() {
            progressContainer.setVisibility(View.GONE);
            downloadIcon.setBackgroundResource(R.drawable.btn_icon_inplace_download);
            downloadIcon.setVisibility(View.VISIBLE);
            infoContainer.setVisibility(View.VISIBLE);
        }
    }

    class DownloadingState implements LookDownloadState {
        DownloadingState() {
            // This runs before downloadState is assigned, so progress resets to 0 only when the
            // previous state was already DownloadingState.
            setDownloadProgress(0);
            downloadIcon.setVisibility(View.INVISIBLE);
            infoContainer.setVisibility(View.INVISIBLE);
            progressContainer.setVisibility(View.VISIBLE);
        }
    }

    class DownloadCompletedState implements LookDownloadState {
        DownloadCompletedState() {
            downloadIcon.setVisibility(View.INVISIBLE);
            infoContainer.setVisibility(View.VISIBLE);
            progressContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Marker type for the state objects; isDownloading checks only which class is current.
     */
    interface LookDownloadState {}
}

/*
 * Binds one cell of the paged look list to its views. The constructor looks up every optional view
 * once, and each setter changes only the views present, through the null-checking show helper. The
 * download methods keep downloadState in step with what is shown, because setProgress moves the
 * bar only while that state is DOWNLOADING. Setters hide views with GONE, except the photo and
 * shop icon, which use INVISIBLE so their space stays.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.paging;

import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.viewholders.ExpandableViewHolder;

/**
 * One cell of the paged look list (look, collection or divider). Views missing from a cell's
 * layout are skipped.
 */
public class LookEffectViewHolder extends ExpandableViewHolder {
    private final ImageView photo;
    private final TextView label;
    private final View noneView;
    private final View downloadIcon;
    private final View progressContainer;
    private final ProgressBar progressBar;
    private final ImageView shopIcon;
    private final ImageView favoriteIcon;
    private final View howToLayer;
    private final View shoppingCartButton;
    private final View freeSampleButton;
    /**
     * The state currently shown; it starts as UNKNOWN, so progress is ignored until a download is
     * shown.
     */
    private LookEffectItem.InPlaceDownloadState downloadState = LookEffectItem.InPlaceDownloadState.UNKNOWN;

    public LookEffectViewHolder(View view, FlexibleAdapter adapter) {
        super(view, adapter);
        photo = view.findViewById(R.id.effectGridPhoto);
        label = view.findViewById(R.id.effectThumbName);
        noneView = view.findViewById(R.id.effectNone);
        downloadIcon = view.findViewById(R.id.effectDownloadIcon);
        progressContainer = view.findViewById(R.id.downloadItemProgressContainer);
        progressBar = view.findViewById(R.id.downloadItemProgress);
        shopIcon = view.findViewById(R.id.lookHotSaleIcon);
        favoriteIcon = view.findViewById(R.id.lookFavoriteIcon);
        howToLayer = view.findViewById(R.id.makeupHowToLayer);
        shoppingCartButton = view.findViewById(R.id.item_shopping_cart_button);
        freeSampleButton = view.findViewById(R.id.item_free_sample_button);
    }

    /**
     * Null views are skipped, and hiding uses GONE, which frees the view's layout space.
     */
    private static void show(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setPosition(Long position) {
        // The position is kept as the cell's view tag, where whoever reads it can find it.
        itemView.setTag(position);
    }

    /** The first cell (the original look) shows the "none" face instead of a thumbnail. */
    public void setFirst(boolean first) {
        show(noneView, first);
        if (photo != null) {
            // INVISIBLE rather than GONE keeps the photo's space, so the first cell stays the same
            // size as the others.
            photo.setVisibility(first ? View.INVISIBLE : View.VISIBLE);
        }
    }

    public void setItem(LookEffectItem item) {
        if (photo != null) {
            // The item loads its own thumbnail into the photo view; with no photo view the item is
            // not touched at all.
            item.loadThumbnail(photo);
        }
    }

    public void setLabel(CharSequence text) {
        if (label != null) {
            label.setText(text);
        }
    }

    /** The shop thumbnail of a look sold in the shop; null shows the bundled shop icon. */
    public void setLabel(Uri shopThumbnail) {
        if (shopIcon == null) {
            return;
        }
        if (shopThumbnail == null) {
            // With no shop thumbnail the bundled hot-sale drawable is loaded instead, so the icon
            // never shows a stale image.
            Glide.with(itemView).load(R.drawable.icon_hotsale).into(shopIcon);
        } else {
            Glide.with(itemView).load(shopThumbnail).into(shopIcon);
        }
    }

    /** A restricted look is dimmed. */
    public void setRestricted(boolean restricted) {
        // Only the alpha changes; a restricted cell can still be clicked.
        itemView.setAlpha(restricted ? 0.5F : 1.0F);
    }

    public void setDownloadState(LookEffectItem.InPlaceDownloadState state) {
        downloadState = state;
        // Every state also updates downloadState, either through the show methods or the
        // assignment above.
        switch (state) {
            case CAN_DOWNLOAD:
                showCanDownload();
                break;
            case DOWNLOADING:
                showDownloading();
                break;
            case DOWNLOAD_COMPLETED:
                showDownloadComplete();
                break;
            case LOCKED:
            case UNKNOWN:
            default:
                // LOCKED, UNKNOWN and any other state show neither the download icon nor the
                // progress.
                hideDownloadIcon();
                hideProgress();
                break;
        }
    }

    /**
     * Unlike showCanDownload, this changes only the icon and leaves downloadState as it was.
     */
    public void showDownloadIcon() {
        show(downloadIcon, true);
    }

    public void hideDownloadIcon() {
        show(downloadIcon, false);
    }

    public void showCanDownload() {
        downloadState = LookEffectItem.InPlaceDownloadState.CAN_DOWNLOAD;
        show(downloadIcon, true);
        hideProgress();
    }

    public void showDownloading() {
        downloadState = LookEffectItem.InPlaceDownloadState.DOWNLOADING;
        show(downloadIcon, false);
        showProgress();
    }

    public void showDownloadComplete() {
        downloadState = LookEffectItem.InPlaceDownloadState.DOWNLOAD_COMPLETED;
        show(downloadIcon, false);
        hideProgress();
    }

    public void showProgress() {
        show(progressContainer, true);
    }

    public void hideProgress() {
        show(progressContainer, false);
    }

    /** Percent, 0..100; ignored unless downloading. */
    public void setProgress(int progress) {
        // Out-of-range values are dropped rather than clamped: 120 or -1 leaves the bar where it
        // was, and so does 50 while the state is CAN_DOWNLOAD.
        if (progressBar != null && downloadState == LookEffectItem.InPlaceDownloadState.DOWNLOADING && progress >= 0 && progress <= 100) {
            progressBar.setProgress(progress);
        }
    }

    /** Marks a favorite look. */
    public void setHighlighted(boolean highlighted) {
        show(favoriteIcon, highlighted);
    }

    public void setShopVisible(boolean visible) {
        if (shopIcon != null) {
            // INVISIBLE rather than GONE, so the cell's layout does not move when the shop icon
            // hides.
            shopIcon.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void setShopBadgeVisible(boolean visible) {
        show(shoppingCartButton, visible);
    }

    public void setConsultationVisible(boolean visible) {
        show(freeSampleButton, visible);
    }

    public void setHowToVisible(boolean visible) {
        show(howToLayer, visible);
        // The how-to layer takes the label's place; the two are never shown together.
        show(label, !visible);
    }

    /** The collection cell draws its edge line in the activated state (hidden while expanded). */
    public void setDividerVisibility(int visibility) {
        // Only VISIBLE activates the cell; INVISIBLE and GONE both deactivate it.
        itemView.setActivated(visibility == View.VISIBLE);
    }

    /** A divider cell shows nothing but the divider layout. */
    public void setDivider(boolean divider) {
        itemView.setClickable(!divider);
        // The photo and label are hidden, and the cell also stops taking clicks.
        show(photo, !divider);
        show(label, !divider);
    }
}

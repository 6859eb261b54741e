/*
 * Feeds a brand-logo list. A spacer item sits before the brands and another after them, so the
 * first and last logos can scroll into the screen region left between the insets and the toolbar.
 * The constructor computes both spacer heights into static fields that the spacer view factories
 * read later. Each brand item carries the score, which picks the border drawable. The selected
 * position shows an indicator.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.skincare.unit;

import android.app.Activity;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ItemListAdapter;
import com.pf.common.utility.ResourceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class SkinDiaryBrandListingAdapter
    extends ItemListAdapter<SkinDiaryBrandListingAdapter.BrandItem, SkinDiaryBrandListingAdapter.BaseViewHolder> {
  /**
   * These are static, so every adapter instance shares them and the most recently constructed
   * adapter sets the spacer heights for all of them.
   */
  private static int topPadding;
  private static int bottomPadding;

  @Override
  public final void onBindViewHolder(BaseViewHolder holder, int position) {
    super.onBindViewHolder(holder, position);

    // The holder is told whether this row is the adapter's selected position, which drives the
    // indicator's visibility.
    holder.bindViewHolder(getActivity(), getItem3(position), getSelectedPosition() == position);
  }

  public static class LayoutMetrics {

    int topInset;
    int bottomInset;
    int toolbarHeight;

    public LayoutMetrics(int topInset, int bottomInset, int toolbarHeight) {

      this.topInset = topInset;
      this.bottomInset = bottomInset;
      this.toolbarHeight = toolbarHeight;
    }
  }

  public SkinDiaryBrandListingAdapter(
      final Activity activity,
      final Iterable<SkinCareBrand> brands,
      final LayoutMetrics metrics,
      final SkinCareDaily.Score score) {
    super(activity, Arrays.asList(ViewType.values()));
    // The top spacer height is the top inset minus the bottom inset.
    topPadding = metrics.topInset - metrics.bottomInset;
    int screenHeight = Globals.getAppContext().getResources().getDisplayMetrics().heightPixels;
    float brandListTextAreaHeight = ResourceUtils.getDimensionPixelSize(R.dimen.t70dp);
    // Fills the rest of the screen below the text area and toolbar. For example, a screen height
    // of 2000, top inset 600, text area 200 and toolbar 150 give 1050.
    bottomPadding =
        Math.round(screenHeight - metrics.topInset - brandListTextAreaHeight - metrics.toolbarHeight);
    buildItems(brands, score);
  }

  @Override
  public int getItemViewType(final int position) {
    // The enum ordinal serves as the view type, so each ViewType constant creates its own holder
    // kind.
    return getItem3(position).getViewType().ordinal();
  }

  /**
   * The list always has the form top spacer, brands in iteration order, bottom spacer. It replaces
   * any previous items wholesale.
   */
  private void buildItems(final Iterable<SkinCareBrand> brands, SkinCareDaily.Score score) {
    final List<BrandItem> items = new ArrayList<>();
    items.add(BrandItem.PADDING_TOP_ITEM);
    for (final SkinCareBrand brand : brands) {
      items.add(new BrandItem(ViewType.BRAND, brand, score));
    }
    items.add(BrandItem.PADDING_BOTTOM_ITEM);
    replaceItems(items);
  }

  public void updateBrands(final Iterable<SkinCareBrand> brands, SkinCareDaily.Score score) {
    buildItems(brands, score);
  }

  public static class BrandItem implements ItemListAdapter.ListItem {

    /**
     * Shared spacer items with NULL_BRAND and a null score. They are safe only because padding
     * holders never read the score.
     */
    private static final BrandItem PADDING_TOP_ITEM =
        new BrandItem(ViewType.PADDING_TOP, SkinCareBrand.NULL_BRAND, null);

    private static final BrandItem PADDING_BOTTOM_ITEM =
        new BrandItem(ViewType.PADDING_BOTTOM, SkinCareBrand.NULL_BRAND, null);

    private final ViewType viewType;
    private final SkinCareBrand brand;
    private final SkinCareDaily.Score score;

    private BrandItem(
        final ViewType viewType,
        final SkinCareBrand brand,
        final SkinCareDaily.Score score) {
      this.viewType = viewType;
      this.brand = brand;
      this.score = score;
    }

    public String getImageUrl() {
      return brand.getImageUrl();
    }

    public SkinCareBrand getBrand() {
      return brand;
    }

    public SkinCareDaily.Score getScore() {
      return score;
    }

    public ViewType getViewType() {
      return viewType;
    }
  }

  /**
   * One constant per row kind. Each one builds its holder's view: the spacers are plain views
   * sized from the static padding heights, and brands are inflated from a layout.
   */
  public enum ViewType implements HolderTypeFactory.PaletteViewType<BaseViewHolder> {
    PADDING_TOP {
      @Override
      public BaseViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
        final View view = new View(parent.getContext());
        view.setLayoutParams(
            new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, SkinDiaryBrandListingAdapter.topPadding));
        return new PaddingViewHolder(view);
      }
    },
    BRAND {
      @Override
      public BaseViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
        final View view =
            LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_skin_care_brand_image, parent, false);
        return new BrandViewHolder(view);
      }
    },
    PADDING_BOTTOM {
      @Override
      public BaseViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
        final View view = new View(parent.getContext());
        view.setLayoutParams(
            new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, SkinDiaryBrandListingAdapter.bottomPadding));
        return new PaddingViewHolder(view);
      }
    };
  }

  static class BaseViewHolder extends HolderTypeFactory.TriggerEvent {
    BaseViewHolder(final View itemView) {
      super(itemView);
    }

    /**
     * A no-op by default, so padding rows ignore binding.
     */
    public void bindViewHolder(Activity activity, BrandItem brandItem, boolean selected) {}
  }

  static class PaddingViewHolder extends BaseViewHolder {
    PaddingViewHolder(final View itemView) {
      super(itemView);
    }
  }

  static class BrandViewHolder extends BaseViewHolder {
    final ImageView iconView;
    final View indicatorView;
    final View borderView;

    BrandViewHolder(final View itemView) {
      super(itemView);
      iconView = (ImageView) findView(R.id.brandIcon);
      indicatorView = findView(R.id.brandIndicator);
      borderView = findView(R.id.brandBorder);
    }

    @Override
    public void bindViewHolder(Activity activity, BrandItem brandItem, boolean selected) {
      // Loads the logo asynchronously from the brand's image URL into the icon view.
      Glide.with(activity).load(Uri.parse(brandItem.getImageUrl())).into(iconView);
      indicatorView.setVisibility(selected ? View.VISIBLE : View.GONE);
      setBorder(brandItem);
    }

    private void setBorder(BrandItem brandItem) {
      // Switching on a null score throws NullPointerException, so brand items need a non-null
      // score. A score with no case here leaves the border background unchanged.
      switch (brandItem.getScore()) {

        case WRINKLE:
          borderView.setBackgroundResource(R.drawable.unit_skincare_wrinkles_border);
          break;

        case TEXTURE:
          borderView.setBackgroundResource(R.drawable.unit_skincare_texture_border);
          break;

        case SPOT:
          borderView.setBackgroundResource(R.drawable.unit_skincare_brand_border);
          break;

        case DARK_CIRCLE:
          borderView.setBackgroundResource(R.drawable.unit_skincare_darkcircle_border);
          break;

        case ALL:
          borderView.setBackgroundResource(R.drawable.unit_skincare_light_green_border);
          break;

      }
    }
  }
}

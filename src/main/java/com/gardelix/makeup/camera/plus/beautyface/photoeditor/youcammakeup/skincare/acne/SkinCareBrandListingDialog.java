/*
 * Shows a vertical list of skin care brands whose selected row lines up with a colored frame
 * placed at topOffset, together with a horizontal list of that brand's products for the current
 * score. FinalViewSnapHelper snaps the brand list. When a scroll goes idle, the row nearest the
 * frame becomes selected, its products are loaded through SkinCareBrandCenter and the callback is
 * told; if that brand has no products, the score falls back to ALL. Brands that scroll into view
 * are counted in brandProducts and selection changes in changedBrandProducts; the caller supplies
 * both maps and reads them back. A tap on the full page passes the brand to SkinCareDailyActivity
 * and closes the dialog.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.skincare.acne;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.skincare.SkinCareDailyActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.skincare.unit.BrandCount;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.skincare.unit.Product;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.skincare.unit.ProductMenuAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.skincare.unit.SkinCareBrand;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.skincare.unit.SkinCareBrandCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.skincare.unit.SkinCareDaily;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.skincare.unit.SkinDiaryBrandListingAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.RecyclerVisibilityTracker;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;
import com.pf.common.utility.ClickDebouncer;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.ResourceUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class SkinCareBrandListingDialog extends w.dialogs.BaseDialog {

    private final List<SkinCareBrand> brands = new ArrayList<>();
    private final FinalViewSnapHelper snapHelper = new FinalViewSnapHelper();
    /**
     * Used only to wrap fullPageClickListener.
     */
    private final ClickDebouncer layoutUtil = new ClickDebouncer();
    private RecyclerView brandsRecyclerView;
    private SkinDiaryBrandListingAdapter brandListingAdapter;
    private RecyclerView productsRecyclerView;
    private View selectedBrandBorder;
    private RecyclerVisibilityTracker selectionTracker;

    private int topPadding;
    private int bottomPadding;

    private final int borderWidth = ResourceUtils.getDimensionPixelSize(R.dimen.t1dp);
    /**
     * Adapter position of the selected row. -1 means nothing is selected yet, so
     * changeItemPosition always accepts the first non-negative position.
     */
    private int selectedIndex = -1;

    private SkinCareBrand selectedBrand;
    private int headerOffset;
    /**
     * True while the user drags the brand list. While it is true, changeItemPosition selects a row
     * without starting a programmatic scroll.
     */
    private boolean dragging;

    public interface OnBrandSelectedListener {
        void onBrandSelected(final SkinCareBrand selectedBrand,
                             boolean noItemAndResetToAll);

    }

    private final SkinCareBrandCenter skinCareBrandCenter;
    private final SkinCareDaily.SkinRecord skinRecord;
    private final OnBrandSelectedListener callback;
    private SkinCareDaily.Score score;

    /**
     * Fixed pixel height that setupLayout compares with topOffset. Example: with t70dp at 140 px
     * and t10dp at 20 px, it is round(658.0) + 100 = 758.
     */
    private final int listOffset = (int) (Math.round(ResourceUtils.getDimensionPixelSize(R
            .dimen.t70dp) * 4.7)
            + 5 * ResourceUtils.getDimensionPixelSize(R.dimen.t10dp));

    /**
     * Pixel height at which the selection frame, the product divider and the product list are
     * placed.
     */
    private final int topOffset;

    /**
     * Both maps belong to the caller and are changed in place. brandProducts is incremented each
     * time a brand row newly becomes visible; changedBrandProducts is incremented each time the
     * selection moves to a different brand.
     */
    private final Map<String, BrandCount> brandProducts;
    private final Map<String, BrandCount> changedBrandProducts;

    /**
     * The hosting activity must be a SkinCareDailyActivity or the cast throws. The listener hands
     * it the current brand, resets the visibility tracking and closes without calling callback.
     */
    private final View.OnClickListener fullPageClickListener = layoutUtil.wrap(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SkinCareDailyActivity activity = (SkinCareDailyActivity) getActivity();
            activity.selectBrand(selectedBrand);
            selectionTracker.resetTracking();
            dismiss();
        }
    });

    public SkinCareBrandListingDialog(Activity activity, Collection<SkinCareBrand>
            brands, SkinCareBrand selectedBrand,
                                      SkinCareBrandCenter skinCareBrandCenter,
                                      SkinCareDaily.Score score,
                                      SkinCareDaily.SkinRecord skinRecord, int topOffset,
                                      Map<String, BrandCount> brandProducts,
                                      Map<String, BrandCount> changedBrandProducts,
                                      OnBrandSelectedListener callback) {
        super(activity, R.layout.dialog_skin_care_brand_product_listing);
        this.brands.addAll(brands);
        setSelectedBrand(selectedBrand);
        this.topOffset = topOffset;
        this.skinCareBrandCenter = skinCareBrandCenter;
        this.skinRecord = skinRecord;
        this.score = score;
        this.callback = callback;
        this.brandProducts = brandProducts;
        this.changedBrandProducts = changedBrandProducts;
    }

    private void setSelectedBrand(SkinCareBrand selectedBrand) {
        this.selectedBrand = selectedBrand;
    }

    /**
     * Runs each time the brand list settles, and returns early if onCreate has not yet made the
     * tracker. Only BRAND rows are counted, so other row types in the adapter are skipped.
     */
    private void updateBrandProducts() {
        if (selectionTracker == null) {
            return;
        }
        for (int position : selectionTracker.getNewlyVisiblePositions()) {
            SkinDiaryBrandListingAdapter.BrandItem item = brandListingAdapter.getItem3(position);
            if (item.getViewType() == SkinDiaryBrandListingAdapter.ViewType.BRAND) {
                BrandCount.increment(brandProducts, item.getBrand());
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        brandsRecyclerView = (RecyclerView) findViewById(R.id.brandsRecyclerView);
        selectionTracker = new RecyclerVisibilityTracker(brandsRecyclerView);

        productsRecyclerView = (RecyclerView) findViewById(R.id.productsRecyclerView);

        selectedBrandBorder = findViewById(R.id.skinCareSelectedBrandBorder);
        // setupLayout must run before the adapter is built, because it computes the topPadding
        // passed in LayoutMetrics. bottomPadding is only set later, by the layout listener.
        setupLayout();

        brandListingAdapter = new SkinDiaryBrandListingAdapter(getActivity(), brands, new SkinDiaryBrandListingAdapter.LayoutMetrics(
                topOffset, topPadding, bottomPadding), score);

        brandsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        brandsRecyclerView.setAdapter(brandListingAdapter);

        setupBrandClickListener(brandListingAdapter);
        // Must come before the first selection below, because that selection snaps through the
        // helper that setupBrandScrolling attaches.
        setupBrandScrolling();

        // The code counts adapter positions as the brand index plus one: the brand at index 2 is
        // position 3. changeItemPosition then re-reads selectedBrand from the adapter before the
        // products are loaded.
        final int brandIndex = brands.indexOf(selectedBrand);
        changeItemPosition(brandIndex + 1);
        final List<Product> productsForBrand = getProductsForBrand(selectedBrand);
        showProducts(productsForBrand);

        findViewById(R.id.fullPage).setOnClickListener(fullPageClickListener);
    }

    private void setupLayout() {
        // Adds space above the rows when topOffset exceeds listOffset, so a row can reach the
        // frame. Example: topOffset 900 and listOffset 758 give 142; topOffset 700 gives 0.
        topPadding = topOffset > listOffset ? topOffset - listOffset : 0;

        findViewById(R.id.skinCareProductDivider).setTranslationY(topOffset);
        productsRecyclerView.setTranslationY(topOffset);

        selectedBrandBorder.setTranslationY(topOffset - borderWidth);

        // Colors the frame for the starting score.
        updateBorder();

        getContentView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Waits for the first layout with a real height, then removes itself so the
                // padding is computed only once. Because headerOffset is topOffset minus
                // topPadding, bottomPadding works out to the content height minus topOffset.
                // Example: content 1800 px tall with topOffset 900 gets a bottom padding of 900.
                if (bottom > 0) {
                    getContentView().removeOnLayoutChangeListener(this);
                    headerOffset = topOffset - topPadding;
                    bottomPadding = bottom - top - topPadding - headerOffset;
                    brandsRecyclerView.setPadding(0, topPadding, 0, bottomPadding);
                    brandsRecyclerView.requestLayout();
                }
            }
        });
    }

    private void setupBrandScrolling() {
        snapHelper.attachToRecyclerView(brandsRecyclerView);
        // The snap target is half a row below the frame's top edge. Example: topOffset 900,
        // borderWidth 2 and t72dp at 144 px give 900 - 2 + 72 = 970.
        snapHelper.setCenterOffset(topOffset - borderWidth + ResourceUtils.getDimensionPixelSize(R.dimen.t72dp) / 2);

        brandsRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    handleIdle();
                    updateBrandProducts();
                }
                // dragging is updated after handleIdle. An idle that follows a drag with no fling
                // therefore still sees true, and the selection is made without a programmatic
                // scroll.
                dragging = newState == RecyclerView.SCROLL_STATE_DRAGGING;
            }

            private void handleIdle() {
                // Runs on every idle that finds a centered row, even when the selection did not
                // change, so the products and the callback are refreshed each time.
                RecyclerView.ViewHolder centerItem = findCenteredViewHolder();
                if (centerItem != null) {
                    int position = centerItem.getAdapterPosition();
                    changeItemPosition(position);

                    boolean noItemAndResetToAll = false;

                    List<Product> productsForBrand = getProductsForBrand(selectedBrand);
                    // An empty list switches the dialog to Score.ALL from then on. The products
                    // are fetched again, the brand rows and frame color are redrawn for the new
                    // score, and noItemAndResetToAll tells the callback.
                    if (CollectionUtils.isEmpty(productsForBrand)) {
                        noItemAndResetToAll = true;
                        score = SkinCareDaily.Score.ALL;

                        productsForBrand = getProductsForBrand(selectedBrand);

                        brandListingAdapter.updateBrands(brands, score);
                        updateBorder();
                    }

                    showProducts(productsForBrand);

                    callback.onBrandSelected(selectedBrand, noItemAndResetToAll);
                }
            }

            RecyclerView.ViewHolder findCenteredViewHolder() {
                // The snap helper's choice of nearest row also decides the selection, so snapping
                // and selecting use the same center offset.
                View centerView = snapHelper.findSnapView(brandsRecyclerView.getLayoutManager());
                return centerView != null ? brandsRecyclerView.findContainingViewHolder(centerView) : null;
            }
        });
    }

    /**
     * Picks the query by the current score, passing the skin record's age and its matching score;
     * ALL passes all four scores for ranking. A score not among these cases yields the empty list.
     */
    private List<Product> getProductsForBrand(SkinCareBrand brand) {
        List<Product> products = Collections.emptyList();
        switch (score) {
            case SPOT:
                products = skinCareBrandCenter.getProductsByScore(brand.getId(), Product.Type.SPOT, skinRecord.skinAge, skinRecord.spot);
                break;
            case WRINKLE:
                products = skinCareBrandCenter.getProductsByScore(brand.getId(), Product.Type.WRINKLE, skinRecord.skinAge, skinRecord.wrinkle);
                break;
            case TEXTURE:
                products = skinCareBrandCenter.getProductsByScore(brand.getId(), Product.Type.TEXTURE, skinRecord.skinAge, skinRecord.texture);
                break;
            case DARK_CIRCLE:
                products = skinCareBrandCenter.getProductsByScore(brand.getId(), Product.Type.DARK_CIRCLE, skinRecord.skinAge, skinRecord.darkCircle);
                break;
            case ALL:
                products = skinCareBrandCenter.getRankedProducts(brand.getId(), skinRecord.skinAge, skinRecord.spot, skinRecord.wrinkle, skinRecord.texture, skinRecord.darkCircle);
                break;
        }
        return products;
    }

    private void showProducts(List<Product> products) {
        // Each call replaces the previous adapter and layout manager with new ones, so the product
        // list starts again at its first item.
        ProductMenuAdapter productMenuAdapter = new ProductMenuAdapter(getActivity(), products, false, score, null, null);
        productsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        productsRecyclerView.setAdapter(productMenuAdapter);
    }

    private void setupBrandClickListener(SkinDiaryBrandListingAdapter adapter) {
        // Only BRAND rows react to taps. A tap only selects and scrolls; handleIdle reloads the
        // products when a scroll ends.
        adapter.setOnTriggerListener(SkinDiaryBrandListingAdapter.ViewType.BRAND.ordinal(), new HolderTypeFactory.OnTriggerListener() {
            @Override
            public boolean onTrigger(HolderTypeFactory.TriggerEvent event) {
                changeItemPosition(event.getAdapterPosition());
                return true;
            }
        });
    }

    /**
     * Ignores negative positions and the current selection, so repeated calls from taps and idles
     * do nothing. The brand is read back from the adapter after setSelectedPosition.
     * changedBrandProducts is incremented only when that brand is a different object from the
     * previous selection.
     */
    private void changeItemPosition(int pos) {
        Log.debug("SkinCareBrandListingDialog", "changeItemPosition, pos: " + pos);

        if (pos < 0 || pos == selectedIndex) {
            return;
        }

        selectedIndex = pos;
        brandListingAdapter.setSelectedPosition(pos);

        SkinCareBrand brand = brandListingAdapter.getCurrentItem().getBrand();

        if (selectedBrand != brand) {
            BrandCount.increment(changedBrandProducts, brand);
        }
        setSelectedBrand(brand);
        scrollBrandsTo(selectedIndex);
    }

    /**
     * Stops any scroll in progress before the snap starts its own. Nothing is scrolled while the
     * user's finger is on the list.
     */
    private void scrollBrandsTo(int position) {
        if (!dragging) {
            brandsRecyclerView.stopScroll();
            snapHelper.snapToPosition(position);
        }
    }

    /**
     * Score values not listed here keep the current background.
     */
    private void updateBorder() {
        switch (score) {
            case SPOT:
                selectedBrandBorder.setBackgroundResource(R.drawable.skin_care_selected_brand_red_border);
                break;
            case WRINKLE:
                selectedBrandBorder.setBackgroundResource(R.drawable.skin_care_selected_brand_green_border);
                break;
            case TEXTURE:
                selectedBrandBorder.setBackgroundResource(R.drawable.skin_care_selected_brand_purple_border);
                break;
            case DARK_CIRCLE:
                selectedBrandBorder.setBackgroundResource(R.drawable.skin_care_selected_brand_yellow_border);
                break;
            case ALL:
                selectedBrandBorder.setBackgroundResource(R.drawable.skin_care_selected_brand_light_green_border);
                break;
        }
    }

    /**
     * Both getters return the maps the constructor received, which now hold this dialog's counts.
     */
    public Map<String, BrandCount> getBrandProducts() {
        return brandProducts;
    }

    public Map<String, BrandCount> getChangedBrandProducts() {
        return changedBrandProducts;
    }
}

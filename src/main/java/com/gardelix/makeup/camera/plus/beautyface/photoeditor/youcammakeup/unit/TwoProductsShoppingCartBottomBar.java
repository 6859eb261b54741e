/*
 * Shows up to two products of the selected SKU set in a shopping-cart bar, each with a color ball
 * bitmap and a click that starts a purchase. On show, bitmaps from the data source are paired in
 * order with the first two palettes of the set's supported pattern. Pairs without a valid URI are
 * dropped, and the result is applied on the main thread. Zero pairs, a missing pattern or any
 * error hide the bar. Each refresh disposes the previous subscription, so only the latest one
 * updates the views.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.skuset.SkuSetSupportedPattern;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuPurchaseHandler;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuPurchaseHandlerImpl;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuSetUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit.Palette;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;

import java.net.URI;
import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

public final class TwoProductsShoppingCartBottomBar {
    private final Activity activity;

    private final View bottomBarView;
    private final SkuSetUnit skuController;
    private final BitmapDataSource dataSource;
    private final BeautyMode beautyMode;

    /**
     * Starts disposed so the first refresh can dispose it without a check.
     */
    private Disposable disposable = io.reactivex.disposables.Disposables.disposed();

    @Nullable private View firstSubProductView;
    @Nullable private View secondSubProductView;
    @Nullable private ImageView firstColorBall;
    @Nullable private ImageView secondColorBall;

    private TwoProductsShoppingCartBottomBar(@NonNull TwoProductsShoppingCartBottomBar.Builder builder) {
        this.activity = builder.activity;
        // The bar is looked up inside the given view; if it is absent, every other view field
        // stays null and show and hide do nothing.
        this.bottomBarView = builder.bottomBarView.findViewById(R.id.twoProductsShoppingCartBottomBar);
        this.skuController = builder.skuController;
        this.dataSource = builder.dataSource;
        this.beautyMode = builder.beautyMode;

        if (this.bottomBarView == null) {
            return;
        }

        firstSubProductView = bottomBarView.findViewById(R.id.firstSubProduct);
        secondSubProductView = bottomBarView.findViewById(R.id.secondSubProduct);
        firstColorBall = (ImageView) bottomBarView.findViewById(R.id.firstSubProductColorBall);
        secondColorBall = (ImageView) bottomBarView.findViewById(R.id.secondSubProductColorBall);
    }

    public void show() {
        if (bottomBarView != null) {
            bottomBarView.setVisibility(View.VISIBLE);
            refresh();
        }
    }

    public void hide() {
        if (bottomBarView != null) {
            bottomBarView.setVisibility(View.GONE);
        }
    }

    private static boolean isValidUri(URI uri) {
        return uri != null && !uri.toString().isEmpty();
    }

    private void refresh() {
        // Cancels any earlier refresh still in flight so its late result cannot overwrite this
        // one.
        disposable.dispose();
        @Nullable SkuSetSupportedPattern skuSetSupportedPattern = skuController.getSelectedSkuSet().getSupportedPattern();
        // A set without a supported pattern has no palettes to show.
        if (skuSetSupportedPattern == null) {
            hide();
            return;
        }

        // Each emitted list of bitmaps is flattened, only the first two bitmaps are kept, and each
        // is zipped with the palette at the same position. Example: bitmaps [a, b] and palettes
        // [p, q] give (a, p) and (b, q); if q has an empty URI, only (a, p) survives and the
        // single-product layout is used.
        disposable =
                dataSource.updateData()
                        .concatMapIterable(bitmaps -> {
                            // A list of fewer than two bitmaps fails the stream, which ends in
                            // onUpdateError and hides the bar.
                            if (bitmaps.size() < 2) {
                                throw new IllegalArgumentException("The size of bitmaps is less than 2");
                            }
                            return bitmaps;
                        })
                        .take(2)
                        .zipWith(
                                buildPaletteObservable(skuSetSupportedPattern),
                                ProductBitmap::new
                        )
                        .filter(productBitmap -> isValidUri(productBitmap.product.getUri()))
                        .toList()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::updateBitmaps, this::onUpdateError);
    }

    /**
     * The list holds at most two pairs because both inputs are cut to two.
     */
    private void updateBitmaps(final List<ProductBitmap> productBitmaps) throws Exception {
        final SkuPurchaseHandler skuPurchaseHandler = new SkuPurchaseHandlerImpl();
        // No valid pairs means the bar is hidden.
        if (CollectionUtils.isEmpty(productBitmaps)) {
            hide();
        } else if (productBitmaps.size() == 1) {
            // One pair shows only the first slot.
            firstSubProductView.setVisibility(View.VISIBLE);

            secondSubProductView.setVisibility(View.GONE);

            firstColorBall.setImageBitmap(productBitmaps.get(0).bitmap);

            // Clicks use the purchase handler created for this update and buy the product of that
            // slot.
            firstSubProductView.setOnClickListener(
                    view -> onSingleProductClick(skuPurchaseHandler, productBitmaps, view));
        } else {
            firstSubProductView.setVisibility(View.VISIBLE);

            secondSubProductView.setVisibility(View.VISIBLE);

            firstColorBall.setImageBitmap(productBitmaps.get(0).bitmap);

            secondColorBall.setImageBitmap(productBitmaps.get(1).bitmap);

            firstSubProductView.setOnClickListener(
                    view -> onFirstProductClick(skuPurchaseHandler, productBitmaps, view));
            secondSubProductView.setOnClickListener(
                    view -> onSecondProductClick(skuPurchaseHandler, productBitmaps, view));
        }
    }

    private void onSingleProductClick(SkuPurchaseHandler skuPurchaseHandler, List<ProductBitmap> productBitmaps, View view) {
        skuPurchaseHandler.purchase(activity, productBitmaps.get(0).product);
    }

    private void onFirstProductClick(SkuPurchaseHandler skuPurchaseHandler, List<ProductBitmap> productBitmaps, View view) {
        skuPurchaseHandler.purchase(activity, productBitmaps.get(0).product);
    }

    private void onSecondProductClick(SkuPurchaseHandler skuPurchaseHandler, List<ProductBitmap> productBitmaps, View view) {
        skuPurchaseHandler.purchase(activity, productBitmaps.get(1).product);
    }

    /**
     * Errors from either the bitmap side or the palette side end here, and the bar is hidden
     * rather than left with old content.
     */
    private void onUpdateError(Throwable throwable) throws Exception {
        Log.error("TwoProductsShoppingCartBottomBar", "Something wrong when TwoProductsShoppingCartBottomBar update data.", throwable);
        hide();
    }

    /**
     * Wrapping the pattern in a Single means the palette lookup runs when the zip subscribes, not
     * when this method is called.
     */
    private io.reactivex.Observable<Palette> buildPaletteObservable(SkuSetSupportedPattern skuSetSupportedPattern) {
        return io.reactivex.Single.just(skuSetSupportedPattern)
                .map(pattern -> SkuSetUnit.SkuSetItem.getPaletteGuids(pattern))
                .flattenAsObservable(palettes -> {
                    // Fewer than two palette GUIDs fail the stream the same way as too few
                    // bitmaps.
                    if (palettes.size() < 2) {
                        throw new IllegalArgumentException("The size of paletteIDs is less than 2");
                    }
                    return palettes;
                })
                .take(2)
                .map(this::fetchProductMetadata);
    }

    /**
     * Looks up the metadata for one palette GUID under the current beauty mode's feature type,
     * passing whether the GUID is whitelisted, and pairs it with the GUID.
     */
    private Palette fetchProductMetadata(String guid) throws Exception {
        SkuMetadata skuMetadata = SkuManager2.getInstance().getSkuMetadata(
                beautyMode.getFeatureType().toString(),
                guid,
                SkuUnit.isWhiteListed(guid));

        return new Palette(skuMetadata, guid);
    }

    /**
     * Pairs one color ball bitmap with the palette it belongs to.
     */
    private static final class ProductBitmap {
        Bitmap bitmap;
        Palette product;

        ProductBitmap(Bitmap bitmap, Palette product) {
            this.bitmap = bitmap;
            this.product = product;
        }
    }

    /**
     * Collects the required collaborators; the data source is optional and falls back to
     * DEFAULT_SOURCE.
     */
    public static final class Builder {

        private final Activity activity;
        private final View bottomBarView;
        private final SkuSetUnit skuController;
        private final BeautyMode beautyMode;

        private BitmapDataSource dataSource = BitmapDataSource.DEFAULT_SOURCE;

        public Builder(@NonNull Activity activity,
                       @NonNull  View bottomBarView,
                       @NonNull SkuSetUnit skuController,
                       @NonNull  BeautyMode beautyMode) {
            this.activity = activity;
            this.bottomBarView = bottomBarView;
            this.skuController = skuController;
            this.beautyMode = beautyMode;
        }

        public TwoProductsShoppingCartBottomBar.Builder setDataSource(@Nullable BitmapDataSource dataSource) {
            // null restores the default source instead of being stored.
            if (dataSource == null) {
                this.dataSource = BitmapDataSource.DEFAULT_SOURCE;
            } else {
                this.dataSource = dataSource;
            }
            return this;
        }

        /**
         * Alias of setDataSource with the same null handling.
         */
        public TwoProductsShoppingCartBottomBar.Builder setBitmapPairsSupplier(@Nullable BitmapDataSource dataSource) {
            return setDataSource(dataSource);
        }

        public TwoProductsShoppingCartBottomBar build() {
            return new TwoProductsShoppingCartBottomBar(this);
        }
    }

    @FunctionalInterface
    public interface BitmapDataSource {
        /**
         * Emits nothing, so toList yields an empty list and show() ends with the bar hidden again
         * whenever a pattern exists.
         */
        BitmapDataSource DEFAULT_SOURCE = io.reactivex.Observable::empty;

        io.reactivex.Observable<List<Bitmap>> updateData();
    }
}

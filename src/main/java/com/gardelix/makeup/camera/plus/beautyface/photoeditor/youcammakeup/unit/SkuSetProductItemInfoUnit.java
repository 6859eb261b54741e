/*
 * Shows one row in a RecyclerView for each product of the SKU set currently selected in a
 * SkuSetUnit. The unit owns the adapter, which builds its items when it is created and again on
 * each show(). It reuses product items already cached on the selected set; otherwise it builds
 * them from the colour references stored as JSON in the set's first supported pattern, and caches
 * them there when that succeeds. Product details are loaded the first time an item's row is bound
 * and kept on the item. They are then written to brand, product, item-name and logo views, and
 * each text view is hidden when its data is empty.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.skuset.SkuSetSupportedPattern;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.ActivityImageLoader;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.GsonBaseResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.SkuTemplateUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuSetUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ProductInfoLoader;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ItemListAdapter;
import com.pf.common.debug.NotAnError;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.SkuBeautyMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class SkuSetProductItemInfoUnit
{
    /**
     * Both stay null when parent is null or has no skuSetItemsInfo view; show and hide then do
     * nothing.
     */
    private SkuSetProductItemInfoAdapter adapter;
    private RecyclerView recyclerView;

    public SkuSetProductItemInfoUnit(Activity activity, BeautyMode beautyMode, View parent,
                                     SkuSetUnit skuSetUnit, boolean showBrandName)
    {
        if (parent == null) {
            return;
        }
        recyclerView = (RecyclerView) parent.findViewById(R.id.skuSetItemsInfo);
        if (recyclerView != null) {
            adapter = new SkuSetProductItemInfoAdapter(activity, recyclerView, beautyMode, skuSetUnit, showBrandName);
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * needsUpdate and needsRefresh both come down to isDifferentSkuSet.
     */
    public boolean needsUpdate(SkuSetUnit skuSetUnit) {
        return needsRefresh(skuSetUnit);
    }

    public boolean needsRefresh(SkuSetUnit skuSetUnit) {
        return isDifferentSkuSet(skuSetUnit);
    }

    /**
     * Identity comparison: an equal but distinct SkuSetUnit still counts as different. Reads the
     * adapter, so the recycler view must have been found.
     */
    public boolean isDifferentSkuSet(SkuSetUnit skuSetUnit) {
        return adapter.skuSetUnit != skuSetUnit;
    }

    /**
     * Rebuilds the items from the set's current selection on every show, so a new selection in the
     * same SkuSetUnit is picked up.
     */
    public void show() {
        if (recyclerView != null) {
            recyclerView.setVisibility(View.VISIBLE);
            adapter.bindSkuSet();
        }
    }

    public void hide() {
        if (recyclerView != null) {
            recyclerView.setVisibility(View.INVISIBLE);
        }
    }

    public static final class SkuSetProductItemInfoAdapter extends ItemListAdapter<SkuSetProductItemInfoAdapter.ProductListItem, SkuSetProductItemInfoAdapter.ItemViewHolder> {

        private final BeautyMode beautyMode;
        private final SkuSetUnit skuSetUnit;
        private final boolean showBrandName;
        private final RecyclerView recyclerView;

        SkuSetProductItemInfoAdapter(Activity activity, RecyclerView recyclerView, final BeautyMode beautyMode,
                                     final SkuSetUnit skuSetUnit, boolean showBrandName) {
            // Registers every ViewType value; SKU_SET_ITEM is the only one.
            super(activity, Arrays.asList(ViewType.values()));

            this.skuSetUnit = skuSetUnit;
            this.beautyMode = beautyMode;
            this.showBrandName = showBrandName;
            this.recyclerView = recyclerView;
            // Items are loaded here, before the adapter is attached to the recycler view.
            bindSkuSet();
        }

        void bindSkuSet() {
            loadItems(beautyMode, skuSetUnit);
        }

        @Override
        public final void onBindViewHolder(ItemViewHolder viewHolder, int position) {
            super.onBindViewHolder(viewHolder, position);
            // Base binding runs first, then the row is filled from the item at this position.
            bindItem(viewHolder, getItem3(position));
        }

        /**
         * ProductInfo.EMPTY, checked by identity, means the item has not been loaded yet; the
         * loaded info is stored on the item, so later binds of the same item skip
         * ProductInfoLoader.
         */
        public void bindItem(ItemViewHolder viewHolder, ProductListItem listItem) {
            ProductInfoLoader.ProductInfo productInfo = listItem.getProductInfo();
            if (productInfo == ProductInfoLoader.ProductInfo.EMPTY) {
                productInfo = ProductInfoLoader.load(listItem.getRequest().mode, listItem.getRequest().paletteGuid);
                // A result carrying PERFECT_METADATA is logged as an error but is still cached and
                // shown.
                if (productInfo.getMetadata() == SkuManager2.PERFECT_METADATA) {
                    Log.error("SkuSetProductItemInfoUnit", "The sku id " + listItem.getRequest().paletteGuid + " not in ready Sku.", new IllegalArgumentException());
                }
                listItem.setProductInfo(productInfo);
            }
            viewHolder.itemView.setVisibility(View.VISIBLE);
            bindProductInfo(viewHolder, listItem, productInfo);
        }

        private void bindProductInfo(ItemViewHolder viewHolder, ProductListItem listItem, ProductInfoLoader.ProductInfo productInfo) {
            // The brand needs both showBrandName and a non-empty name; GONE also removes the space
            // the view would take.
            if (showBrandName && !TextUtils.isEmpty(productInfo.getBrandName())) {
                viewHolder.brandName.setText(productInfo.getBrandName());
                viewHolder.brandName.setVisibility(View.VISIBLE);
            } else {
                viewHolder.brandName.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(productInfo.getProductName())) {
                viewHolder.productName.setText(productInfo.getProductName());
                viewHolder.productName.setVisibility(View.VISIBLE);
            } else {
                viewHolder.productName.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(productInfo.getItemName())) {
                viewHolder.itemName.setText(productInfo.getItemName());
                viewHolder.itemName.setVisibility(View.VISIBLE);
            } else {
                viewHolder.itemName.setVisibility(View.GONE);
            }
            // The logo is considered only when the layout has a logo view and a non-empty path was
            // found.
            String logoPath = getSkuIconPath(productInfo.getMetadata(), listItem.getRequest().mode);
            if (viewHolder.seriesLogo != null && !TextUtils.isEmpty(logoPath)) {
                BitmapDrawable logoDrawable = ActivityImageLoader.forActivity(getActivity()).getDrawable(logoPath);
                if (logoDrawable != null && logoDrawable.getBitmap() != null) {
                    Bitmap logoBitmap = logoDrawable.getBitmap();
                    // Keeps the top 75% of the bitmap's height, with the int cast dropping any
                    // fraction: 200 px becomes 150, and 201 px becomes 150 as well, since 150.75
                    // is truncated.
                    viewHolder.seriesLogo.setImageBitmap(Bitmap.createBitmap(logoBitmap, 0, 0, logoBitmap.getWidth(), (int) (logoBitmap.getHeight() * 0.75)));
                    viewHolder.seriesLogo.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.seriesLogo.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Perfect metadata falls back to the template path for the mode's feature; any other SKU
         * uses its own icon path, chosen according to whether its id is white-listed.
         */
        public static String getSkuIconPath(SkuMetadata skuMetadata, BeautyMode beautyMode) {
            if (SkuManager2.isPerfectMetadata(skuMetadata)) {
                return SkuTemplateUtils.getTemplatePath(toFeatureMode(beautyMode));
            } else {
                return SkuManager2.getInstance().getIconPath(skuMetadata.getSkuId(), SkuUnit.isWhiteListed(skuMetadata.getSkuId()));
            }
        }

        /**
         * Same result as getSkuIconPath.
         */
        public static String getImagePath(SkuMetadata skuMetadata, BeautyMode beautyMode) {
            return getSkuIconPath(skuMetadata, beautyMode);
        }

        /**
         * Maps the mode's feature type together with the NONE sub-type name.
         */
        static SkuBeautyMode.FeatureMode toFeatureMode(BeautyMode beautyMode) {
            return SkuTemplateUtils.getFeatureMode(beautyMode.getFeatureType().toString(), ItemSubType.NONE.getName());
        }

        @Override
        public int getItemViewType(int position) {
            // Every row uses the single SKU_SET_ITEM type.
            return ViewType.SKU_SET_ITEM.ordinal();
        }

        /**
         * Uses the product items cached on the selected set when there are any; otherwise it
         * builds one item per colour reference of the first pattern. The adapter is given an empty
         * list when the pattern, its metadata or its references are missing.
         */
        private void loadItems(BeautyMode beautyMode, SkuSetUnit skuSetUnit) {
            SkuSetUnit.SkuSetItem selectedSkuSet = skuSetUnit.getSelectedSkuSet();
            List<ProductListItem> items = selectedSkuSet.getProductItemInfos();
            if (CollectionUtils.isEmpty(items)) {
                Log.info("SkuSetProductItemInfoUnit", "The sku items info is not ready, need prepare items");
                List<ProductListItem> prepareItems = new ArrayList<>();
                SkuSetSupportedPattern res = selectedSkuSet.getFirstPattern();
                if (res != null && res.getMetadata() != null) {
                    // COLOR_REFERENCES holds a JSON array that Gson reads into ColorReference
                    // objects; each object supplies one palette guid.
                    String jsonString = (String) res.getMetadata().get(SkuSetSupportedPattern.MetadataKeys.COLOR_REFERENCES);
                    List<SkuSetSupportedPattern.ColorReference> references = GsonBaseResponse.gson.fromJson(jsonString, new TypeToken<ArrayList<SkuSetSupportedPattern.ColorReference>>() {}.getType());
                    // Nothing is cached on this path or the missing-pattern path, so every later
                    // load parses the pattern again.
                    if (CollectionUtils.isEmpty(references)) {
                        Log.debug("SkuSetProductItemInfoUnit", "ColorReferences is empty, SkuSetInfo: " + selectedSkuSet.getSkuSet(), new NotAnError());
                        replaceItems(prepareItems);
                        return;
                    }
                    for (SkuSetSupportedPattern.ColorReference ref : references) {
                        prepareItems.add(new ProductListItem(new PaletteRequest(beautyMode, ref.paletteGuid)));
                    }

                    replaceItems(prepareItems);
                    // The built list is stored on the selected set, so later loads take the cached
                    // branch and reuse the same items along with their loaded infos.
                    selectedSkuSet.setProductItemInfos(prepareItems);
                } else {
                    Log.debug("SkuSetProductItemInfoUnit", "skuSetHolder.getSkuSetSupportedPatterns() or MetadataMap is null, SkuSetInfo: " + selectedSkuSet.getSkuSet(), new NotAnError());
                    replaceItems(prepareItems);
                    return;
                }
            } else {
                Log.info("SkuSetProductItemInfoUnit", "The sku items info already exist");
                replaceItems(items);
            }
        }

        /**
         * Field initialisers run after the super constructor has returned, so findView already has
         * the item view to search.
         */
        static final class ItemViewHolder extends HolderTypeFactory.TriggerEvent {
            final ImageView seriesLogo = (ImageView) findView(R.id.imgSeriesProduct);
            final TextView brandName = (TextView) findView(R.id.productBrandName);
            final TextView productName = (TextView) findView(R.id.productName);
            final TextView itemName = (TextView) findView(R.id.productItemName);

            ItemViewHolder(View itemView) {
                super(itemView, false);
            }
        }

        /**
         * EMPTY is a sentinel built on PaletteRequest.EMPTY; productInfo starts as
         * ProductInfo.EMPTY, which bindItem reads as "not loaded".
         */
        public static final class ProductListItem implements ListItem {
            public static final ProductListItem EMPTY = new ProductListItem();

            private final PaletteRequest request;
            private ProductInfoLoader.ProductInfo productInfo = ProductInfoLoader.ProductInfo.EMPTY;

            ProductListItem() {
                request = PaletteRequest.EMPTY;
            }

            public ProductListItem(PaletteRequest request) {
                this.request = request;
            }

            public PaletteRequest getRequest() {
                return request;
            }

            public ProductInfoLoader.ProductInfo getProductInfo() {
                return this.productInfo;
            }

            public void setProductInfo(ProductInfoLoader.ProductInfo productInfo) {
                this.productInfo = productInfo;
            }
        }

        public enum ViewType implements HolderTypeFactory.PaletteViewType<ItemViewHolder> {
            SKU_SET_ITEM {
                @Override
                public ItemViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    // Inflates from the parent's context rather than the passed inflater, and does
                    // not attach, because the RecyclerView adds the view itself.
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.unit_sku_set_product_item_info, parent, false);
                    return new ItemViewHolder(view);
                }
            }
        }
    }

    /**
     * Immutable request for one palette of a beauty mode; EMPTY, with mode UNDEFINED, backs
     * ProductListItem.EMPTY.
     */
    public static final class PaletteRequest {
        public static final PaletteRequest EMPTY = new PaletteRequest(BeautyMode.UNDEFINED, "");

        public final BeautyMode mode;
        public final String paletteGuid;
        /** The same mode and guid under the names the detail page reads (there the guid is a SKU guid). */
        public final BeautyMode beautyMode;
        public final String skuGuid;

        /**
         * Each value is stored twice, so mode equals beautyMode and paletteGuid equals skuGuid on
         * every instance.
         */
        public PaletteRequest(BeautyMode mode, String paletteGuid) {
            this.mode = mode;
            this.paletteGuid = paletteGuid;
            this.beautyMode = mode;
            this.skuGuid = paletteGuid;
        }
    }
}

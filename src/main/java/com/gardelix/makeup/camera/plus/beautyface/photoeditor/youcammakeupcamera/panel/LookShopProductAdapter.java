/*
 * Shows a list of shop products, each with a brand name and image, and opens the product page on
 * tap. The constructor converts the product responses into ProductItem rows and hands them to
 * ItemListAdapter. Every row uses the single PRODUCT view type. Binding attaches a click listener
 * that opens the product's page with an extra query hiding the try-it button.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cyberlink.beautycircle.Intents;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ActionUrlHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ItemListAdapter;
import com.perfectcorp.model.network.store.QueryProductBySkuResponse;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.PermissionChecker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

final class LookShopProductAdapter extends ItemListAdapter<LookShopProductAdapter.ProductItem, LookShopProductAdapter.ProductViewHolder> {

    /**
     * Only one view type exists, so the list given to the base class has one entry and
     * getItemViewType returns its ordinal for every position.
     */
    enum ViewType implements HolderTypeFactory.PaletteViewType<ProductViewHolder> {
        PRODUCT {
            @Override
            public ProductViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return createProductViewHolder(inflater, parent);
            }

            public ProductViewHolder createProductViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new ProductViewHolder(inflater.inflate(R.layout.shop_look_cam_product_item, parent, false));
            }
        }
    }

    static class ProductViewHolder extends HolderTypeFactory.TriggerEvent {
        private final ImageView productImage;
        private final TextView brandName;

        private ProductViewHolder(View productItemView) {
            super(productItemView);
            productImage = (ImageView)productItemView.findViewById(R.id.shop_product_item_image);
            brandName = (TextView)productItemView.findViewById(R.id.shop_product_item_brand_name);
        }

        /**
         * Sets the listener on each bind, replacing the one left from the holder's previous row.
         */
        void bind(ProductItem productItem, View.OnClickListener productItemClickListener) {
            brandName.setText(productItem.brandName);
            // Loads the image from its web address; a missing address leaves the view empty.
            Glide.with(itemView).load(productItem.imageUrl).into(productImage);
            itemView.setOnClickListener(productItemClickListener);
        }
    }

    /**
     * Copy of the three fields read from one product response; ycsUrl is the page opened on tap
     * and may be empty.
     */
    static class ProductItem implements ItemListAdapter.ListItem {
        private final String brandName;
        private final String imageUrl;
        private final String ycsUrl;

        private ProductItem(String brandName, String imageUrl, String ycsUrl) {
            this.brandName = brandName;
            this.imageUrl = imageUrl;
            this.ycsUrl = ycsUrl;
        }
    }

    LookShopProductAdapter(Activity hostActivity, Collection<QueryProductBySkuResponse> products) {
        super(hostActivity, Arrays.asList(ViewType.values()));
        replaceItems(toProductItems(products));
    }

    @Override
    public int getItemViewType(int position) {
        return ViewType.PRODUCT.ordinal();
    }

    @Override
    public void onBindViewHolder(ProductViewHolder viewHolder, final int position) {
        // The base bind runs first; then the row's data and click handler are applied.
        super.onBindViewHolder(viewHolder, position);

        final ProductItem productItem = getItem3(position);
        viewHolder.bind(productItem, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openProductLink(productItem, view);
            }
        });
    }

    private void openProductLink(ProductItem productItem, final View view) {
        // Nothing opens without a page address, or when the activity fails its permission check.
        if (TextUtils.isEmpty(productItem.ycsUrl) || !PermissionChecker.forActivity(getActivity()).pass())
            return;

        // sourceType is read before the extra query is appended; for example, an address ending in
        // ?sourceType=look gives look.
        String sourceType = Uri.parse(productItem.ycsUrl).getQueryParameter("sourceType");

        // The product page receives the address with hideTryItBtn=true appended.
        String ycsUrl = ActionUrlHelper.appendQuery(productItem.ycsUrl, "hideTryItBtn=true");
        Intents.openProductPage(getActivity(), ycsUrl, sourceType);
    }

    private static List<ProductItem> toProductItems(Collection<QueryProductBySkuResponse> products) {
        List<ProductItem> productItems = new ArrayList<>();
        // An empty collection, as CollectionUtils judges it, gives an empty list.
        if (CollectionUtils.isEmpty(products))
            return productItems;

        // One row per response, in the collection's iteration order, with no filtering of
        // duplicates or missing fields.
        for(QueryProductBySkuResponse product : products) {
            productItems.add(
                    new ProductItem(
                            product.brandName,
                            product.imageUrl,
                            product.ycsUrl
                    )
            );
        }

        return productItems;
    }
}

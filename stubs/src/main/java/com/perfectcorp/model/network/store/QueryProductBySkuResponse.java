// Replaces the BeautyCircle store model: one store product found for a SKU.
package com.perfectcorp.model.network.store;

import com.perfectcorp.model.Model;

public class QueryProductBySkuResponse extends Model {
    public String productId;
    public String brandId;
    public String skuGuid;
    public String skuItemGuid;
    public String skuType;
    public String productName;
    public String brandName;
    public String imageUrl;
    public String ycsUrl;
    public String sellingPrice;
    public String originalPrice;
    public String formattedSellingPrice;
    public String formattedOriginalPrice;
    public boolean isSoldOut;
    public boolean isBuyable;
    public boolean isAbleToAddToCart;

    public boolean hasDiscount() {
        return originalPrice != null && !originalPrice.isEmpty() && !originalPrice.equals(sellingPrice);
    }
}

// Replaces the BeautyCircle store model: the cart after a product was added.
package com.perfectcorp.model.network.store;

import com.perfectcorp.model.Model;

public class AddProductResponse extends Model {
    public String cartId;
    public int totalQuantity;
    public String productId;
    public String skuGuid;
    public String skuItemGuid;
    public String sellingPrice;
}

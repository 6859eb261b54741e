// Replaces the BeautyCircle store model: the state of a shopping cart.
package com.perfectcorp.model.network.store;

import com.perfectcorp.model.Model;

public class QueryShoppingCartResponse extends Model {
    public String cartId;
    public int totalQuantity;
}

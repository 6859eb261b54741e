// Replaces the BeautyCircle store model: where to send the user to pay for a cart.
package com.perfectcorp.model.network.store;

import com.perfectcorp.model.Model;

public class CheckoutResponse extends Model {
    public String targetUrl;
}

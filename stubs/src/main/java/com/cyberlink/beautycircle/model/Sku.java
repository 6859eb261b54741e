// Replaces the BeautyCircle model: SKU ids.
package com.cyberlink.beautycircle.model;

import com.perfectcorp.model.Model;

public class Sku extends Model {
    public static class SkuId extends Model {
        public Long id;
        public String exSkuId;
    }
}

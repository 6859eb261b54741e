// Replaces the BeautyCircle store model: the store products that make up a look.
package com.perfectcorp.model.network.store;

import com.perfectcorp.model.Model;

import java.util.ArrayList;

public class QueryProductByLookResponse extends Model {
    public String lookGuid;
    public String skuGuid;
    public String skuType;
    public String sourceType;
    public String productName;
    public String brandName;
    public String sellingPrice;
    public String originalPrice;
    public String formattedOriginalPrice;
    public ArrayList<QueryProductBySkuResponse> productRefs = new ArrayList<>();
}

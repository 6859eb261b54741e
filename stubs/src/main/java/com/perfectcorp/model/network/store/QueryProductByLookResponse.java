// Replaces the BeautyCircle store model: a look sold as a product, with the store products that make it up.
package com.perfectcorp.model.network.store;

import java.util.ArrayList;

public class QueryProductByLookResponse extends QueryProductBySkuResponse {
    public String lookGuid;
    public String sourceType;
    public ArrayList<QueryProductBySkuResponse> productRefs = new ArrayList<>();
}

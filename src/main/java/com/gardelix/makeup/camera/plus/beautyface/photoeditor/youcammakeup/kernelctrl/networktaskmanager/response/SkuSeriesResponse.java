/*
 * Parses a result array of customer id and icon URL pairs into a set of VendorName objects.
 * Parsing happens only on an OK status, and createEmpty returns a response with an empty set
 * through the private constructor.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.VendorName;
import com.pf.common.utility.Log;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class wrapper of the response of get customer info: customer ids with their icon URLs.
 */
public class SkuSeriesResponse extends BaseResponse {

    private final Collection<VendorName> vendorNames = new HashSet<VendorName>();

    /**
     * Used only by createEmpty; it runs the base class's no-argument constructor, so no reply is
     * read.
     */
    private SkuSeriesResponse() {
    }

    public SkuSeriesResponse(String responseText) throws IOException, JSONException {
        super(responseText);

        if (this.responseStatus != YMKNetworkAPI.ResponseStatus.OK) {
            return;
        }

        this.vendorNames.addAll(parseVendorNames(this.json));
    }

    private static Collection<VendorName> parseVendorNames(JSONObject json) {
        Collection<VendorName> vendorNames = new HashSet<>();
        // A JSONException from a missing key or array is logged, and the names parsed before it
        // are returned.
        try {
            final JSONArray result = json.getJSONArray("result");
            for (int i = 0; i < result.length(); i++) {
                final JSONObject customerInfo = (JSONObject) result.get(i);
                // Set semantics drop duplicates as VendorName's equals decides.
                vendorNames.add(new VendorName(customerInfo.getString("customerId"),
                        customerInfo.getString("iconURL")));
            }
        } catch (JSONException e) {
            Log.error("GetCustomerInfoResponse", "parse exception", e);
        }

        return vendorNames;
    }

    /**
     * Alias that returns the same live set as getVendorNames.
     */
    public Collection<VendorName> getSkuSeries() {
        return getVendorNames();
    }

    public Collection<VendorName> getVendorNames() {
        return vendorNames;
    }

    public static SkuSeriesResponse createEmpty() {
        return new SkuSeriesResponse();
    }
}

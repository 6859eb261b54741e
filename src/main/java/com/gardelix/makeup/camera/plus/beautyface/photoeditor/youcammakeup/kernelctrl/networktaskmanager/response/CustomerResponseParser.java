/*
 * Turns a customer list reply into a set of VendorInfo objects, each built from a customer's id,
 * imageURL and lastModified values. The constructor and callers that already hold JSON both use
 * the static parser, and parse and getCustomers are plain aliases.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.VendorInfo;
import com.pf.common.utility.Log;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Customer list response
 */
public class CustomerResponseParser extends BaseResponse {

    /**
     * A HashSet, so entries that VendorInfo's equals treats as equal are kept once.
     */
    private final Collection<VendorInfo> vendors = new HashSet<>();

    public CustomerResponseParser(final String responseText) throws IOException, JSONException {
        super(responseText);

        if (this.responseStatus != YMKNetworkAPI.ResponseStatus.OK) {
            return;
        }

        this.vendors.addAll(parseVendors(this.json));
    }

    public static Collection<VendorInfo> parse(final JSONObject json) {
        return parseVendors(json);
    }

    public static Collection<VendorInfo> parseVendors(final JSONObject json) {
        final Collection<VendorInfo> vendors = new HashSet<>();
        // Any JSONException, such as one from a missing key, is logged and stops the loop, but the
        // vendors parsed before it are still returned.
        try {
            final JSONArray customerList = json.getJSONArray("customerList");
            for (int i = 0; i < customerList.length(); i++) {
                final JSONObject customerInfo = (JSONObject) customerList.get(i);
                vendors.add(new VendorInfo.VendorInfoBuilder()
                        .withId(customerInfo.getLong("customerId"))
                        .withName(customerInfo.getString("imageURL"))
                        .withDate(customerInfo.getLong("lastModified"))
                        .build());
            }
        } catch (JSONException e) {
            Log.error("GetCustomerInfoByAppResponse", "parse exception", e);
        }

        return vendors;
    }

    public Collection<VendorInfo> getVendors() {
        return this.vendors;
    }

    public Collection<VendorInfo> getCustomers() {
        return getVendors();
    }
}

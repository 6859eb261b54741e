/*
 * Parses a brand settings reply into consultation brands after the base constructor has read the
 * status and JSON. Parsing happens only on an OK status, and otherwise the brand list stays empty.
 * The raw JSON stays reachable for callers that need more than the brands.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BrandResponse extends BaseResponse {

    /**
     * Created empty and filled at most once in the constructor, so getBrands never returns null.
     */
    private final List<ConsultationModeUnit.ConsultationBrand> brands = new LinkedList<ConsultationModeUnit.ConsultationBrand>();

    public BrandResponse(final String responseText) throws IOException, JSONException {
        super(responseText);

        // A non-OK reply returns here and leaves brands empty.
        if (this.responseStatus != YMKNetworkAPI.ResponseStatus.OK) {
            return;
        }

        this.brands.addAll(ConsultationModeUnit.ConsultationBrand.parseBrands(this.json));
    }

    /**
     * Returns the live list, so changes the caller makes show up in later calls.
     */
    public List<ConsultationModeUnit.ConsultationBrand> getBrands() {
        return brands;
    }

    /** The whole settings payload the brands were parsed from. */
    public JSONObject getSettingsJson() {
        return json;
    }
}

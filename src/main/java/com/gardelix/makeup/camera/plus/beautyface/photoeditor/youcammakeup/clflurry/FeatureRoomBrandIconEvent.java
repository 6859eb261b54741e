/*
 * Builds the FeatureRoom brand-icon click event from the SKU id, the feature's name and version 8.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.HashMap;
import java.util.Map;

public class FeatureRoomBrandIconEvent extends AnalyticsEvent {

	public FeatureRoomBrandIconEvent(String sku, YMKFeatures.EventFeature feature) {
		super("YMK_Click_FeatureRoom_Brand_Icon");

		final Map< String, String > eventParams = new HashMap<>();
		// A null SKU is sent as "Perfect Style".
		eventParams.put("sku_guid", (null == sku) ? "Perfect Style" : sku);
		// The feature must not be null, since getName is called on it.
		eventParams.put("FeatureName", feature.getName());
		eventParams.put("ver", "8");
		setParams(eventParams);
	}
}

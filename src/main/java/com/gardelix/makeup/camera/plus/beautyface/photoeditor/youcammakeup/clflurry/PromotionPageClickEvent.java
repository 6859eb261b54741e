/*
 * Builds the promotion-page click event from the source type and id, the SKU and item guids, the
 * page id and the button name.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import java.util.HashMap;
import java.util.Map;

/**
 * Flurry event that is triggered when a user clicks on the promotion page.
 */
public class PromotionPageClickEvent extends AnalyticsEvent {
    public PromotionPageClickEvent(String sourceType, String sourceId, String skuGuid,
                                   String itemGuid, String pageId, String btnName) {
        super("YMK_Clicks_PromotionPage");
        Map<String, String> params = new HashMap<>();
        params.put("source_type", sourceType);
        params.put("source_id", sourceId);
        params.put("sku_guid", skuGuid);
        params.put("item_guid", itemGuid);
        params.put("page_id", pageId);
        params.put("button_name", btnName);
        // prepareParams gets the same filled map before setParams does, so whatever it changes in
        // the map is what the event keeps.
        prepareParams(params);
        setParams(params);
    }
}

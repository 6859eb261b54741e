/*
 * Records one database timing sample as an analytics event. Unlike most sibling events it has no
 * builder and no send of its own, so the caller builds it through the public constructor and calls
 * the send inherited from the base class.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import java.util.Map;

/**
 * Timing of one database transaction: when it began, its total time, when the work began and the
 * time the work took (milliseconds, as strings).
 */
public class YMKDbTransaction extends AnalyticsEvent {

    public enum Source {
        ON_CREATE("on_create"),
        ON_UPGRADE("on_upgrade"),
        CONSTRUCT_DATA("construct_data"),
        GET_MAKEUP_ITEM("get_makeup_item"),
        UPDATE_MAKEUP_ITEM("update_makeup_item"),
        ADD_DOWNLOAD_TEMPLATE("add_download_template"),
        ADD_SKU_TEMPLATE("add_sku_template"),
        GET_VALID_SKU_METADATA("get_valid_sku_metadata"),
        DELETE_ALL_SKU_METADATA("delete_all_sku_metadata"),
        UPDATE_ALL_SKU_METADATA("update_all_sku_metadata"),
        DELETE_ALL_SKU_METADATA_AND_TEMPLATE("delete_all_sku_metadata_and_template");

        private final String name;

        Source(String name) {
            this.name = name;
        }
    }

    /**
     * The four timing strings are stored as given, with no parsing or checks. The source must be
     * non-null, because its name is read unconditionally.
     */
    public YMKDbTransaction(Source source, String startTime, String totalSpan, String callStartTime, String callSpan) {
        super("YMK_DB_Transaction", "1");
        Map<String, String> map = createParams();
        map.put("source", source.name);
        map.put("start_time", startTime);
        map.put("total_span", totalSpan);
        map.put("call_start_time", callStartTime);
        map.put("call_span", callSpan);
        setParams(map);
    }
}

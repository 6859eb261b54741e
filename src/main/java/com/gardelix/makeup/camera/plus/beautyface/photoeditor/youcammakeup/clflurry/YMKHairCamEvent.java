/*
 * Sends hair camera operations tagged with a process-wide source. The source is a static field:
 * setSource sets it directly, or it is carried across screens by writing it into an Intent and
 * reading it back with updateFromIntent. Each event copies the value current when it is
 * constructed. setSkuInfo adds SKU fields to an already built event before it is sent.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import android.content.Intent;

import com.pf.ymk.model.YMKFeatures;

import java.util.Map;
import java.util.Objects;

/**
 * Operations in the hair camera, tagged with the page it was opened from.
 */
public class YMKHairCamEvent extends AnalyticsEvent {

    public enum Operation {
        COLOR_INTENSITY("color_intensity"),
        SHINE_INTENSITY("shine_intensity"),
        ADD_TO_CART("add_to_cart"),
        BUY_NOW("buy_now");

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public enum Source {
        LAUNCHER("launcher"),
        PREVIEW_PAGE("preview_page");

        private static final String EXTRA_SOURCE = "YMKHairCamEvent.Source";

        private final String name;

        Source(String name) {
            this.name = name;
        }

        public void writeTo(Intent intent) {
            // The extra stores the enum constant name, such as PREVIEW_PAGE, not the lowercase
            // analytics string, and updateFromIntent matches against that constant name.
            intent.putExtra(EXTRA_SOURCE, name());
        }

        /** Takes the source an intent was tagged with by writeTo; an untagged intent changes nothing. */
        public static void updateFromIntent(Intent intent) {
            String value = intent != null ? intent.getStringExtra(EXTRA_SOURCE) : null;
            for (Source s : values()) {
                // A missing extra is null and matches no constant, so the loop ends without
                // changing the source.
                if (Objects.equals(s.name(), value)) {
                    source = s;
                    return;
                }
            }
        }
    }

    /**
     * Shared by every event until changed. It starts as LAUNCHER.
     */
    private static Source source = Source.LAUNCHER;

    public YMKHairCamEvent(Operation operation) {
        super("YMK_HairCam", "1");
        Map<String, String> map = createParams("1", operation.name);
        map.put("source", source.name);
        setParams(map);
    }

    public static void setSource(Source newSource) {
        source = newSource;
    }

    public YMKHairCamEvent setSkuInfo(YMKFeatures.EventFeature feature, String skuGuid, String skuItemGuid) {
        // Nulls become empty strings, so all three keys are present after this call. The method
        // writes straight into the event's params map.
        params.put("feature", feature != null ? feature.getName() : "");
        params.put("sku_guid", skuGuid != null ? skuGuid : "");
        params.put("sku_item_guid", skuItemGuid != null ? skuItemGuid : "");
        return this;
    }
}

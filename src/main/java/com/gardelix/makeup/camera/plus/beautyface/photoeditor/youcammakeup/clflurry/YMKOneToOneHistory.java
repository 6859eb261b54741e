/*
 * Builds call history events from a Builder whose public fields are set directly or through a
 * Configurator. send(Operation) passes the builder to the private constructor, which writes only
 * the non-null fields plus is_ba, which always appears. back_activity falls back to the static
 * default from setBackActivity when the builder gives none.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import java.util.Map;

/**
 * Operations on the one-to-one call history page, for a customer or a beauty advisor.
 */
public class YMKOneToOneHistory extends AnalyticsEvent {

    public enum Operation {
        SHOW("show"),
        CART("cart"),
        ADD_TO_CART("add_to_cart"),
        TRY_IT("try_it"),
        BA_PROFILE("ba_profile"),
        CALL("call"),
        MESSAGE("message");

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    /** Fills a builder; may throw when the data it reads is missing. */
    public interface Configurator {
        void configure(Builder builder) throws Exception;
    }

    /**
     * Fallback for every event whose builder leaves backActivity null; it stays until
     * setBackActivity replaces it, and setting it to null drops the key from later events.
     */
    private static String defaultBackActivity;

    private YMKOneToOneHistory(Operation operation, Builder builder) {
        super("YMK_1to1_History", "1");
        Map<String, String> map = createParams("1", operation.name);
        putIfSet(map, "ba_id", builder.baId);
        putIfSet(map, "brand_id", builder.brandId);
        putIfSet(map, "customer_id", builder.customerId);
        putIfSet(map, "back_activity", builder.backActivity != null ? builder.backActivity : defaultBackActivity);
        putIfSet(map, "item_guid", builder.itemGuid);
        // isBa is a primitive, so a builder that never sets it reports false instead of leaving
        // the key out.
        map.put("is_ba", booleanToString(builder.isBa));
        setParams(map);
    }

    private static void putIfSet(Map<String, String> map, String key, String value) {
        if (value != null) {
            map.put(key, value);
        }
    }

    public static void setBackActivity(String backActivity) {
        defaultBackActivity = backActivity;
    }

    public static final class Builder {
        public String baId;
        public String brandId;
        public String customerId;
        public String backActivity;
        public String itemGuid;
        public boolean isBa;

        /** Lets the configurator fill the builder; a failure of the configurator is rethrown unchecked. */
        public Builder configure(Configurator configurator) {
            // RuntimeExceptions pass through unchanged; only checked exceptions are wrapped in
            // IllegalStateException, so callers need no throws clause.
            try {
                configurator.configure(this);
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        public void send(Operation operation) {
            new YMKOneToOneHistory(operation, this).send();
        }
    }
}

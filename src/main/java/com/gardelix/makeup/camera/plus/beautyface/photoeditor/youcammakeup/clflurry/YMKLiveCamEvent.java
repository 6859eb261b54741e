/*
 * Builds live camera analytics events whose parameters join one Operation with process-wide page
 * state. The static source, photoTaken, categorySent and tabClicked fields are set through the
 * static setters or Source.updateFromIntent. They are read when each event is built, so they must
 * be set before construction to show up in that event. Every public constructor runs the private
 * one first, which writes the shared fields, and then adds its own keys. setSkuInfo, setLookTotals
 * and fillLookInfo add further keys before the caller sends.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import android.content.Intent;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.LiveCategoryCtrl;
import com.pf.ymk.model.YMKFeatures;

import java.util.Map;
import java.util.Objects;

/**
 * Operations in the live makeup camera. The camera's source and the page state (photo taken,
 * category event sent, tab clicked) are kept process-wide and added to every event.
 */
public class YMKLiveCamEvent extends AnalyticsEvent {

    public enum Operation {
        EFFECT("effect"),
        LOOKS("looks"),
        MAKEUP("makeup"),
        FEATURE_CLICK("feature_click"),
        FEATURE_SLIP("feature_slip"),
        TAB_PAGE_SHOW("tab_page_show"),
        COLOR_INTENSITY("color_intensity"),
        SHINE_INTENSITY("shine_intensity"),
        ADD_TO_CART("add_to_cart"),
        ADD_TO_CART_ON_BALL("add_to_cart_on_ball"),
        BUY_NOW("buy_now"),
        SCAN_PRODUCT("scan_product"),
        MORE_PREMIUM("more_premium"),
        ONE_TO_ONE_ICON("1to1_icon"),
        ONE_TO_ONE_LINK("1to1_link");

        private final String name;

        Operation(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public enum Mode {
        CAMERA("camera"),
        /**
         * NONE sends an empty mode value, the same value the three-argument constructor writes for
         * a null mode.
         */
        NONE("");

        private final String name;

        Mode(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /** Which makeup-look button route an item was reached through. */
    public enum ButtonRoute {
        A, B, C
    }

    public enum Source {
        LAUNCHER("launcher"),
        ALBUM_CAM("album_cam"),
        AI_CAM("ai_cam"),
        BARCODE_SCAN("barcode_scan"),
        ONE_TO_ONE_HISTORY("1to1_history"),
        PREVIEW_PAGE("preview_page");

        /**
         * writeTo stores the constant's name() rather than getName, so updateFromIntent has to
         * match against name() as well.
         */
        private static final String EXTRA_SOURCE = "YMKLiveCamEvent.Source";

        private final String name;

        Source(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * Tags an intent so the screen it starts can call updateFromIntent and restore this
         * source; e.g. AI_CAM stores "AI_CAM", not its wire name "ai_cam".
         */
        public void writeTo(Intent intent) {
            intent.putExtra(EXTRA_SOURCE, name());
        }

        /** Takes the source an intent was tagged with by writeTo; an untagged intent changes nothing. */
        public static void updateFromIntent(Intent intent) {
            // Matching uses name(), so an extra holding a wire name such as "ai_cam" equals no
            // constant and leaves source unchanged, just like a null intent.
            String value = intent != null ? intent.getStringExtra(EXTRA_SOURCE) : null;
            for (Source s : values()) {
                if (Objects.equals(s.name(), value)) {
                    source = s;
                    return;
                }
            }
        }
    }

    /** The time (System.currentTimeMillis) the last live camera event was built. */
    public static volatile long timestamp;

    /**
     * Starts as LAUNCHER; only setSource and updateFromIntent assign it, and it keeps its value
     * across events.
     */
    private static Source source = Source.LAUNCHER;
    /**
     * The page flags keep their last value until a setter changes them, so every event built
     * afterwards reports that value.
     */
    private static boolean photoTaken;
    private static boolean categorySent;
    private static boolean tabClicked;

    /**
     * Shared start of every constructor. The flags are turned into strings here, so changing them
     * after construction does not alter this event.
     */
    private YMKLiveCamEvent(Operation operation) {
        super("YMK_LiveCam", "1");
        timestamp = System.currentTimeMillis();
        // createParams gets "1" and the operation's wire name, and the shared keys go on top of
        // that map.
        Map<String, String> map = createParams("1", operation.getName());
        map.put("source", source.getName());
        map.put("photo_taken", booleanToString(photoTaken));
        map.put("category_sent", booleanToString(categorySent));
        map.put("tab_clicked", booleanToString(tabClicked));
        setParams(map);
    }

    public YMKLiveCamEvent(Operation operation, Mode mode, LiveCategoryCtrl.TabCategory tab) {
        this(operation);
        // A null mode or tab still writes its key with an empty value, so these events always
        // carry both keys.
        params.put("mode", mode != null ? mode.getName() : "");
        params.put("tab", tab != null ? tab.getEventName() : "");
    }

    /**
     * setSkuInfo also writes "feature", so calling it on an event built here replaces this feature
     * value.
     */
    public YMKLiveCamEvent(Operation operation, YMKFeatures.EventFeature feature, String itemGuid) {
        this(operation);
        params.put("feature", feature != null ? feature.getName() : "");
        params.put("item_guid", itemGuid != null ? itemGuid : "");
    }

    /**
     * sourceType and sourceId are separate from the static source field; the shared "source" key
     * written by the private constructor stays as it was.
     */
    public YMKLiveCamEvent(Operation operation, String sourceType, String sourceId) {
        this(operation);
        params.put("source_type", sourceType != null ? sourceType : "");
        params.put("source_id", sourceId != null ? sourceId : "");
    }

    /**
     * Returns this so it can be chained before send. It overwrites any "feature" written by a
     * constructor, and each null argument becomes an empty value.
     */
    public YMKLiveCamEvent setSkuInfo(YMKFeatures.EventFeature feature, String skuGuid, String skuItemGuid) {
        params.put("feature", feature != null ? feature.getName() : "");
        params.put("sku_guid", skuGuid != null ? skuGuid : "");
        params.put("sku_item_guid", skuItemGuid != null ? skuItemGuid : "");
        return this;
    }

    /** Adds the favorite look counts of the favorite tab: all, the app's looks and the user's own. */
    public YMKLiveCamEvent setLookTotals(int favoriteTotal, int pfLookTotal, int myLookTotal) {
        // Counts are written as decimal strings, e.g. 12, 3 and 9 give "12", "3" and "9"; the
        // three values are not checked against each other.
        params.put("favorite_total", String.valueOf(favoriteTotal));
        params.put("pf_look_total", String.valueOf(pfLookTotal));
        params.put("my_look_total", String.valueOf(myLookTotal));
        return this;
    }

    /** Adds the look being tried. */
    public YMKLiveCamEvent fillLookInfo() {
        // The look guid is read from YMKApplyBaseEvent when this method runs, not when the event
        // was built or sent.
        params.put("look_guid", YMKApplyBaseEvent.getLookGuid());
        return this;
    }

    public static void setSource(Source newSource) {
        source = newSource;
    }

    public static void setPhotoTaken(boolean value) {
        photoTaken = value;
    }

    public static void setCategorySent(boolean value) {
        categorySent = value;
    }

    public static void setTabClicked(boolean value) {
        tabClicked = value;
    }

    /** Reports the live camera category the user moved to. */
    public static void sendCategoryEvent(String categoryName) {
        // Goes through the private constructor, so the shared flags are included, then adds
        // "category" and sends at once; a null name sends an empty category.
        YMKLiveCamEvent event = new YMKLiveCamEvent(Operation.TAB_PAGE_SHOW);
        event.params.put("category", categoryName != null ? categoryName : "");
        event.send();
    }
}

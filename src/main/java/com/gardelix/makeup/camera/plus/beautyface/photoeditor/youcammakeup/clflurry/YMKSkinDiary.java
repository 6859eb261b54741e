package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import android.text.TextUtils;

import com.cyberlink.beautycircle.utility.AccountManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.skincare.unit.BrandCount;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.skincare.unit.SkinCareDaily;

import java.util.HashMap;
import java.util.Map;

public class YMKSkinDiary extends AnalyticsEvent {
    public static SkinDiaryBuilder start(String operation) {
        // An empty or null operation yields a builder with no "operation" key at all, rather than
        // one mapped to an empty value.
        return (TextUtils.isEmpty(operation)) ? new SkinDiaryBuilder() : new SkinDiaryBuilder(operation);
    }

    /**
     * Builds entries like "Acme^b1:3", joined by ", " in the map's iteration order. A null map
     * gives the empty string, and a null value gives "^key:".
     */
    static String vendorCustomerString(Map<String, BrandCount> brandCountMap) {
        StringBuilder vendorCustomer = new StringBuilder();

        if (brandCountMap == null) {
            return vendorCustomer.toString();
        }

        for (String brandKey : brandCountMap.keySet()) {
            BrandCount brandCount = brandCountMap.get(brandKey);
            if (vendorCustomer.length() > 0) {
                vendorCustomer.append(", ");
            }

            // Only a null BrandCount blanks its name and count; the key itself is always written.
            vendorCustomer.append(brandCount != null ? brandCount.getBrandName() : "").append("^").append(brandKey).append(":").append(brandCount != null ? brandCount.getCount() : "");
        }

        return vendorCustomer.toString();
    }

    /**
     * Collects the parameters for one "YMK_Skin_Diary" event. Setters overwrite any earlier value
     * for the same key, and send() reads the map as it stands at that moment.
     */
    public static class SkinDiaryBuilder {
        private final Map<String, String> params = new HashMap<>();

        public SkinDiaryBuilder() {
            super();
            params.put("ver", "6");
            // The country code is read once, when the builder is created, not when the event is
            // sent.
            params.put("app_country", AccountManager.getCountryCode());
        }

        public SkinDiaryBuilder(final String operation) {
            this();
            params.put("operation", operation);
        }

        /**
         * Assign the product id to this event.
         *
         * @param productId The product id
         */
        public SkinDiaryBuilder setProductId(final String productId) {
            params.put("product_id", productId);
            return this;
        }

        /**
         * Assign the count of items to this event.
         *
         * @param countOfFavorite The count of items
         */
        public SkinDiaryBuilder setNumItem(final int countOfFavorite) {
            params.put("num_item", String.valueOf(countOfFavorite));
            return this;
        }

        /**
         * Assign whether shop cart button is shown to this event.
         *
         * @param isShopCartShown True is shown, false otherwise
         */
        public SkinDiaryBuilder setShopCartShow(final boolean isShopCartShown) {
            params.put("shop_cart_show", isShopCartShown ? "yes" : "no");
            return this;
        }

        /**
         * Assign whether the past records are viewed to this event.
         *
         * @param isPastTabViewed True is viewed, false otherwise
         */
        public SkinDiaryBuilder setViewPast(final boolean isPastTabViewed) {
            params.put("view_past", isPastTabViewed ? "yes" : "no");
            return this;
        }

        /**
         * Assign the page to this event.
         */
        public SkinDiaryBuilder setPage(final Page page) {
            // Throws NullPointerException if page is null.
            params.put("page", page.name);
            return this;
        }

        /**
         * Assign the brand of the product to this event.
         */
        public SkinDiaryBuilder setBrand(final String brand) {
            params.put("brand", brand);
            return this;
        }

        /**
         * Assign whether the acne ring in the skin diary score is shown to this event.
         *
         * @param isAcneRingShown True if shown, false otherwise.
         */
        public SkinDiaryBuilder setAcneRingShow(final boolean isAcneRingShown) {
            params.put("acne_ring_show", booleanToString(isAcneRingShown));
            return this;
        }

        /**
         * Assign the result of taking acne photos to this event.
         *
         * @param tookAcnePhotos True if took acne photos, false otherwise.
         */
        public SkinDiaryBuilder setTookAcnePhotos(final boolean tookAcnePhotos) {
            params.put("took_acne_photos", booleanToString(tookAcnePhotos));
            return this;
        }

        public SkinDiaryBuilder setVendorCustomer(final Map<String, BrandCount> brandCountMap) {
            final String vendorCustomer = vendorCustomerString(brandCountMap);
            // Leaves the key out entirely when the map is null or empty, so no blank value is
            // sent.
            if (!TextUtils.isEmpty(vendorCustomer)) {
                params.put("vendor_customer", vendorCustomer);
            }
            return this;
        }


        /**
         * Set the routine id.
         *
         * @param routineId The routine id
         */
        public SkinDiaryBuilder setRoutineId(final String routineId) {
            params.put("routine_id", routineId);
            return this;
        }

        public void send() {
            new YMKSkinDiary(params).send();
        }
    }

    /**
     * Maps a skin score onto the page name that is reported.
     */
    public enum Page {
        ALL("all", SkinCareDaily.Score.ALL),
        SPOTS("spots", SkinCareDaily.Score.SPOT),
        WRINKLES("wrinkles", SkinCareDaily.Score.WRINKLE),
        TEXTURE("texture", SkinCareDaily.Score.TEXTURE),
        DARK_CIRCLE("dark_circle", SkinCareDaily.Score.DARK_CIRCLE),
        ACNE("acne", SkinCareDaily.Score.ACNE);

        private final String name;
        private final SkinCareDaily.Score score;

        Page(final String name, final SkinCareDaily.Score score) {
            this.name = name;
            this.score = score;
        }

        /**
         * A score with no matching page, including null, falls back to ALL.
         */
        public static Page fromScore(final SkinCareDaily.Score score) {
            for (final Page each : Page.values()) {
                if (each.score == score) {
                    return each;
                }
            }

            return ALL;
        }
    }

    private YMKSkinDiary(final Map<String, String> params) {
        super("YMK_Skin_Diary");
        addParams(params);
    }
}

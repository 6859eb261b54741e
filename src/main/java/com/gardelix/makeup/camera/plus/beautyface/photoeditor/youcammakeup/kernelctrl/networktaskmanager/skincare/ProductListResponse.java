/*
 * Gson model of the product info answer: a list of product wrappers, each with an id, a
 * last-modified stamp and a detail payload. The payload covers names, links, prices, stock flags,
 * badges, an age range and skin care score ranges. Gson runs each no-arg constructor first and
 * then overwrites only the fields whose keys are present, so the constructor values act as
 * defaults for absent keys. Lists go out as read-only views, with null turned into an empty list.
 * The exception is the score ranges: the SkinCareScores fields start as null and stay null for any
 * concern the JSON leaves out.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.skincare;

import com.google.gson.annotations.SerializedName;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.GsonBaseResponse;
import com.pf.common.annotation.GsonModel;

import java.util.Collections;
import java.util.List;

@GsonModel
public final class ProductListResponse extends GsonBaseResponse {
    private final List<ProductWrapper> productIds;

    public ProductListResponse() {
        this.productIds = Collections.emptyList();
    }

    public ProductListResponse(List<ProductWrapper> productIds) {
        this.productIds = productIds;
    }

    public List<ProductWrapper> getProductIds() {
        // Returns the whole wrapper objects; callers read each id through getProductId and the
        // detail through getPayload.
        return this.productIds != null ? Collections.unmodifiableList(this.productIds) : Collections.emptyList();
    }

    @GsonModel
    public static final class ProductWrapper {
        private final String productId;
        private final ProductDetail payload;
        private final long lastModified;

        ProductWrapper() {
            this.productId = "";
            // A wrapper whose JSON lacks the payload key still returns a non-null detail full of
            // defaults, while an explicit null in the JSON replaces it with null.
            this.payload = new ProductDetail();
            this.lastModified = 0;
        }

        public String getProductId() {
            return this.productId;
        }

        public ProductDetail getPayload() {
            return this.payload;
        }

        public long getLastModified() {
            return this.lastModified;
        }
    }

    @GsonModel
    public static final class ProductDetail {
        private final String routineId;
        private final String productId;
        private final String productName;
        private final String productDesc;
        private final String brandName;
        private final String brandImageUrl;
        private final String imageUrl;
        private final String detailUrl;
        private final String postUrl;
        private final String findStoreUrl;
        /**
         * Raw float prices sit beside preformatted strings; the class never derives one from the
         * other, so they agree only as far as the JSON makes them agree.
         */
        private final float originalPrice;
        private final String formattedOriginalPrice;
        private final float sellingPrice;
        private final String formattedSellingPrice;
        private final boolean isSoldOut;
        private final boolean isBuyable;
        private final boolean isPriceDisplayed;
        private final String titleOfProductDetailUrl;
        /**
         * The JSON key ends in a lowercase "url", unlike the field name, so without this mapping
         * the value would stay at its empty default.
         */
        @SerializedName("iconTypeOfProductDetailurl")
        private final String iconTypeOfProductDetailUrl;
        private final String productDetailUrl;
        private final List<String> badges;
        private final int minAge;
        private final int maxAge;
        private final SkinCareScores skinCareScore;

        ProductDetail() {
            this.routineId = "";
            this.productId = "";
            this.productName = "";
            this.productDesc = "";
            this.brandName = "";
            this.brandImageUrl = "";
            this.imageUrl = "";
            this.detailUrl = "";
            this.postUrl = "";
            this.findStoreUrl = "";
            this.originalPrice = 0;
            this.formattedOriginalPrice = "";
            this.sellingPrice = 0;
            this.formattedSellingPrice = "";
            // A detail whose JSON omits these keys reads as sold out, not buyable, and with its
            // price hidden.
            this.isSoldOut = true;
            this.isBuyable = false;
            this.isPriceDisplayed = false;
            this.titleOfProductDetailUrl = "";
            this.iconTypeOfProductDetailUrl = "";
            this.productDetailUrl = "";
            this.badges = Collections.emptyList();
            this.minAge = 0;
            // With no age keys the range runs from 0 to Integer.MAX_VALUE, covering every
            // non-negative age; JSON carrying only minAge 18 gives a range of 18 to
            // Integer.MAX_VALUE.
            this.maxAge = Integer.MAX_VALUE;
            // The object itself is non-null by default, yet its four score ranges stay null unless
            // the JSON supplies them.
            this.skinCareScore = new SkinCareScores();
        }

        public String getRoutineId() {
            return this.routineId;
        }

        public String getProductId() {
            return this.productId;
        }

        public String getProductName() {
            return this.productName;
        }

        public String getProductDesc() {
            return this.productDesc;
        }

        public String getBrandName() {
            return this.brandName;
        }

        public String getBrandImageUrl() {
            return this.brandImageUrl;
        }

        public String getImageUrl() {
            return this.imageUrl;
        }

        public String getDetailUrl() {
            return this.detailUrl;
        }

        public String getPostUrl() {
            return this.postUrl;
        }

        public String getFindStoreUrl() {
            return this.findStoreUrl;
        }

        public float getOriginalPrice() {
            return this.originalPrice;
        }

        public String getFormattedOriginalPrice() {
            return this.formattedOriginalPrice;
        }

        public float getSellingPrice() {
            return this.sellingPrice;
        }

        public String getFormattedSellingPrice() {
            return this.formattedSellingPrice;
        }

        public boolean isSoldOut() {
            return this.isSoldOut;
        }

        public boolean isBuyable() {
            return this.isBuyable;
        }

        public boolean isPriceDisplayed() {
            return this.isPriceDisplayed;
        }

        public String getTitleOfProductDetailUrl() {
            return this.titleOfProductDetailUrl;
        }

        public String getIconTypeOfProductDetailUrl() {
            return this.iconTypeOfProductDetailUrl;
        }

        public String getProductDetailUrl() {
            return this.productDetailUrl;
        }

        public List<String> getBadges() {
            return this.badges != null ? Collections.unmodifiableList(this.badges) : Collections.emptyList();
        }

        public int getMinAge() {
            return this.minAge;
        }

        public int getMaxAge() {
            return this.maxAge;
        }

        public SkinCareScores getSkinCareScore() {
            return this.skinCareScore;
        }
    }

    @GsonModel
    public static final class SkinCareScores {
        @SerializedName("SPOT")
        private final ScoreRange spot = null;
        @SerializedName("WRINKLE")
        private final ScoreRange wrinkle = null;
        @SerializedName("TEXTURE")
        private final ScoreRange texture = null;
        @SerializedName("DARK_CIRCLE")
        private final ScoreRange darkCircle = null;

        SkinCareScores() {
        }

        public ScoreRange getSpot() {
            return this.spot;
        }

        public ScoreRange getWrinkle() {
            return this.wrinkle;
        }

        public ScoreRange getTexture() {
            return this.texture;
        }

        public ScoreRange getDarkCircle() {
            return this.darkCircle;
        }
    }

    @GsonModel
    public static final class ScoreRange {
        private final int minScore;
        private final int maxScore;

        ScoreRange() {
            this.minScore = 0;
            // A range object that is present in the JSON but missing a bound gets 0 for the
            // minimum and 100 for the maximum, so {"minScore":20} gives 20 to 100.
            this.maxScore = 100;
        }

        public int getMinScore() {
            return this.minScore;
        }

        public int getMaxScore() {
            return this.maxScore;
        }
    }
}

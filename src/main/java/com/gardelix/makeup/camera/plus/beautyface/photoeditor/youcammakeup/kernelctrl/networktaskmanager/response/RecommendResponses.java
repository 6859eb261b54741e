/*
 * Holds the AI recommendation answer that Gson fills in. Every field has a non-null default, so a
 * missing key reads as empty rather than null. RecommendedProduct carries one product and maps its
 * raw JSON fields onto the getter names callers use: getColorCode takes the first colour code, and
 * getSkuGuids falls back to the single SKU GUID. The status comes from the inherited
 * GsonBaseResponse, while misc and countlyEvent are nested objects created up front.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response;

import android.text.TextUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.google.gson.annotations.SerializedName;
import com.pf.common.annotation.ConsultationAnnotation;

import java.util.Collections;
import java.util.List;

/**
 * The AI recommendation answer (parsed with Gson): the recommended products for a photo, extra
 * links, the analytics events to send and the error details when nothing was found.
 */
@ConsultationAnnotation
public class RecommendResponses extends GsonBaseResponse {
    /**
     * These defaults survive for keys the answer leaves out, because Gson builds the object
     * through its no-argument constructor and so keeps field initialisers.
     */
    public String errorCode = "";
    public String errorType = "";
    public String sessionId = "";
    /**
     * Starts as the shared immutable empty list; getProducts still guards against null, so read
     * products through it rather than through the field.
     */
    public List<RecommendedProduct> products = Collections.emptyList();
    /**
     * misc and countlyEvent are created here, so callers can read them without null checks when
     * the answer omits them.
     */
    public RecommendProductMisc misc = new RecommendProductMisc();
    public RecommendEvents countlyEvent = new RecommendEvents();

    /**
     * Delegates to the inherited getResponseStatus under the name callers of this answer use.
     */
    public YMKNetworkAPI.ResponseStatus getStatus() {
        return getResponseStatus();
    }

    public List<RecommendedProduct> getProducts() {
        return products != null ? products : Collections.<RecommendedProduct>emptyList();
    }

    @ConsultationAnnotation
    public static class RecommendedProduct {
        private String skuType = "";
        @SerializedName("skuTypeName")
        private String skuTypeName = "";
        private String type = "";
        @SerializedName("skuGUID")
        private String skuGuid = "";
        @SerializedName("itemGUID")
        private String itemGuid = "";
        private String imageUrl = "";
        /**
         * Empty lists by default keep the list getters from returning null for keys the answer
         * omits.
         */
        private List<String> colorCodes = Collections.emptyList();
        private String productName = "";
        private String brandName = "";
        @SerializedName("productURL")
        private String productUrl = "";
        private String price = "";
        private String description = "";
        @SerializedName("skuGUIDs")
        private List<String> skuGuids = Collections.emptyList();
        private String extraInfo = "";

        /**
         * Gson creates instances through this no-argument constructor, which keeps the "" and
         * empty-list defaults above.
         */
        public RecommendedProduct() {
        }

        /** A copy of a product with its own SKU list; productId is the SKU type and colorName the image. */
        public RecommendedProduct(String productId, String skuType, String productName, String brandName,
                                  String imageUrl, String productUrl, String price, String colorName,
                                  String colorCode, String description, List<String> skuGuids, String extraInfo) {
            // Fields not assigned here, such as skuGuid, itemGuid, skuTypeName and type, keep
            // their "" defaults.
            this.skuType = skuType;
            this.productName = productName;
            this.brandName = brandName;
            this.imageUrl = imageUrl;
            this.productUrl = productUrl;
            this.price = price;
            // One colour code becomes a one-element list, so "#C04050" gives ["#C04050"]. A null
            // or "" code gives an empty list, and getColorCode then returns "".
            this.colorCodes = TextUtils.isEmpty(colorCode) ? Collections.<String>emptyList() : Collections.singletonList(colorCode);
            this.description = description;
            // The caller's list is stored by reference, so later changes to it show through
            // getSkuGuids. A null or empty list makes getSkuGuids fall back to skuGuid.
            this.skuGuids = skuGuids;
            this.extraInfo = extraInfo;
        }

        public String getProductName() {
            return productName;
        }

        public String getBrandName() {
            return brandName;
        }

        public String getProductUrl() {
            return productUrl;
        }

        public String getPrice() {
            return price;
        }

        public String getDescription() {
            return description;
        }

        /** The product's SKU GUIDs; the single skuGUID when the list is absent. */
        public List<String> getSkuGuids() {
            // For a product parsed with skuGUIDs ["a","b"], that list is returned. A product with
            // only skuGUID "a" returns ["a"], and one with neither returns an empty list.
            if (skuGuids != null && !skuGuids.isEmpty()) {
                return skuGuids;
            }
            return TextUtils.isEmpty(skuGuid) ? Collections.<String>emptyList() : Collections.singletonList(skuGuid);
        }

        public String getExtraInfo() {
            return extraInfo;
        }

        public String getSkuType() {
            return skuType;
        }

        public String getSkuTypeName() {
            return skuTypeName;
        }

        public String getType() {
            return type;
        }

        public String getSkuGuid() {
            return skuGuid;
        }

        public String getItemGuid() {
            return itemGuid;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public List<String> getColorCodes() {
            // Never returns null, so getColorCode and getColors can index and iterate the result
            // directly.
            return colorCodes != null ? colorCodes : Collections.<String>emptyList();
        }

        /** The SKU type, which names the product's feature. */
        public String getProductId() {
            return getSkuType();
        }

        /** The item's palette id. */
        public String getCategoryName() {
            return getItemGuid();
        }

        /** The image of the product colour. */
        public String getColorName() {
            return getImageUrl();
        }

        /** The first colour code, "" when there is none. */
        public String getColorCode() {
            return getColorCodes().isEmpty() ? "" : getColorCodes().get(0);
        }

        /**
         * Returns the same list as getColorCodes under another name.
         */
        public List<String> getColors() {
            return getColorCodes();
        }
    }

    /** Extra links of the answer: the QR code page that shows a shared photo. */
    @ConsultationAnnotation
    public static class RecommendProductMisc extends AiRecommendResponse.MiscRecommend {
        /**
         * Null rather than "" when the answer has no QR code, unlike the string fields of the
         * outer answer, so check it before use.
         */
        public String qrCode = null;

        public RecommendProductMisc() {
        }
    }

    /** The analytics event names to send for the answer. */
    @ConsultationAnnotation
    public static class RecommendEvents {
        /**
         * Empty by default, so a missing events key iterates as nothing.
         */
        public List<String> events = Collections.emptyList();

        @Override
        public String toString() {
            // Prints the list in its standard form, e.g. "[a, b]", and prints "null" if the field
            // was set to null.
            return String.valueOf(events);
        }
    }
}

package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response;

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
    public String errorCode = "";
    public String errorType = "";
    public String sessionId = "";
    public List<RecommendedProduct> products = Collections.emptyList();
    public RecommendProductMisc misc = new RecommendProductMisc();
    public RecommendEvents countlyEvent = new RecommendEvents();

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
        private List<String> colorCodes = Collections.emptyList();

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
            return colorCodes != null ? colorCodes : Collections.<String>emptyList();
        }
    }

    /** Extra links of the answer: the QR code page that shows a shared photo. */
    @ConsultationAnnotation
    public static class RecommendProductMisc {
        public String qrCode = null;

        public RecommendProductMisc() {
        }
    }

    /** The analytics event names to send for the answer. */
    @ConsultationAnnotation
    public static class RecommendEvents {
        public List<String> events = Collections.emptyList();

        @Override
        public String toString() {
            return String.valueOf(events);
        }
    }
}

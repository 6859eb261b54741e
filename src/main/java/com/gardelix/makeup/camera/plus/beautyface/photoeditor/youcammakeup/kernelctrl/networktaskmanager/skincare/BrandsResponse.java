/*
 * Gson model of the brand summary answer: for each brand its id, a last-modified stamp, a default
 * flag, and a list of product ids with their own stamps. The no-arg constructors set empty or zero
 * defaults that stand when the JSON omits a key. The list getters map null to an empty read-only
 * view.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.skincare;

import com.google.gson.annotations.SerializedName;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.GsonBaseResponse;
import com.pf.common.annotation.GsonModel;

import java.util.Collections;
import java.util.List;

@GsonModel
public final class BrandsResponse extends GsonBaseResponse {
    private final String message;
    private final List<BrandSummary> brandIds;

    public BrandsResponse() {
        this.message = "";
        this.brandIds = Collections.emptyList();
    }

    public List<BrandSummary> getBrands() {
        return this.brandIds != null ? Collections.unmodifiableList(this.brandIds) : Collections.emptyList();
    }

    @GsonModel
    public static final class BrandSummary {
        private final String brandId;
        private final long lastModified;
        private final List<ProductSummary> products;
        /**
         * Maps the JSON key "def" onto isDefault; without the annotation, Gson would look for a
         * key named isDefault and the flag would stay false.
         */
        @SerializedName("def")
        private final boolean isDefault;

        BrandSummary() {
            this.brandId = "";
            this.lastModified = 0;
            this.products = Collections.emptyList();
            this.isDefault = false;
        }

        public String getBrandId() {
            return this.brandId;
        }

        public long getLastModified() {
            return this.lastModified;
        }

        public List<ProductSummary> getProducts() {
            // Covers an explicit null for products in the JSON, which would replace the
            // constructor's empty list.
            return this.products != null ? Collections.unmodifiableList(this.products) : Collections.emptyList();
        }

        public boolean isDefault() {
            return this.isDefault;
        }
    }

    @GsonModel
    public static final class ProductSummary {
        private final String productId;
        private final long lastModified;

        ProductSummary() {
            this.productId = "";
            this.lastModified = 0;
        }

        public String getProductId() {
            return this.productId;
        }

        public long getLastModified() {
            return this.lastModified;
        }
    }
}

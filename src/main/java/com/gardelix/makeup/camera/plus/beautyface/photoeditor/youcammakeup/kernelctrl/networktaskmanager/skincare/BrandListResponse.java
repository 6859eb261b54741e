/*
 * Gson model of a brand info answer: a list of wrappers, each holding a brand id, a last-modified
 * stamp and a payload with the brand's id, name and image. Gson runs the no-arg constructors and
 * then fills the final fields by reflection, so a key missing from the JSON keeps its constructor
 * default. getBrands turns a null list into an empty one and hands out a read-only view.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.skincare;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.GsonBaseResponse;
import com.pf.common.annotation.GsonModel;

import java.util.Collections;
import java.util.List;

@GsonModel
public final class BrandListResponse extends GsonBaseResponse {
    private final List<BrandWrapper> brandIds;

    public BrandListResponse() {
        this.brandIds = Collections.emptyList();
    }

    public BrandListResponse(List<BrandWrapper> brandIds) {
        this.brandIds = brandIds;
    }

    public List<BrandWrapper> getBrands() {
        // The view is not a copy, so changes to a list passed to the second constructor show
        // through it.
        return this.brandIds != null ? Collections.unmodifiableList(this.brandIds) : Collections.emptyList();
    }

    @GsonModel
    public static final class BrandWrapper {
        private final String brandId;
        private final BrandPayload payload;
        private final long lastModified;

        BrandWrapper() {
            this.brandId = "";
            this.payload = new BrandPayload();
            this.lastModified = 0;
        }

        public String getBrandId() {
            return this.brandId;
        }

        public BrandPayload getPayload() {
            return this.payload;
        }

        public long getLastModified() {
            return this.lastModified;
        }
    }

    @GsonModel
    public static final class BrandPayload {
        private final String brandId;
        private final String brandName;
        private final String brandImage;

        BrandPayload() {
            this.brandId = "";
            this.brandName = "";
            this.brandImage = "";
        }

        public String getBrandId() {
            return this.brandId;
        }

        public String getBrandName() {
            return this.brandName;
        }

        public String getBrandImage() {
            return this.brandImage;
        }
    }
}

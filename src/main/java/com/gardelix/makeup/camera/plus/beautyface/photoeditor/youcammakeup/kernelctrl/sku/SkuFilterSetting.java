/*
 * Holds an immutable set of filter options for sku queries, built only through SkuQueryBuilder.
 * The builder defaults to an empty type, empty sub type, white list and mode collections,
 * includeNonDeletedSkus on and the other two flags off. Its setters return the builder for
 * chaining, and those taking objects ignore null and keep the current value. The build call copies
 * the builder's fields into a new setting, sharing the collections rather than copying them.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku;

import com.pf.ymk.model.ItemSubType;

import java.util.Collection;
import java.util.Collections;

public class SkuFilterSetting {

    final Collection<ItemSubType> subTypes;
    final Collection<String> whiteList;
    final Collection<SupportedMode> supportedModes;
    final boolean includeNonDeletedSkus;
    final boolean useOnlyWhiteListSkus;
    final String type;
    final boolean extraFlag;

    private SkuFilterSetting(SkuQueryBuilder builder) {
        this.type = builder.type;
        this.subTypes = builder.subTypes;
        this.whiteList = builder.whiteList;
        this.supportedModes = builder.supportedModes;
        this.includeNonDeletedSkus = builder.includeNonDeletedSkus;
        this.useOnlyWhiteListSkus = builder.useOnlyWhiteListSkus;
        this.extraFlag = builder.extraFlag;
    }

    @Override
    public String toString() {
        // Lists every option except extraFlag.
        return "SkuFilterSetting type " + type + " subtypes " + subTypes +
            " whiteList " + whiteList + " skuSupportedMode " + supportedModes + " includeNonDeletedSkus " + includeNonDeletedSkus +
            " useOnlyWhiteListSkus " + useOnlyWhiteListSkus;
    }

    /**
     * Can be reused, since build does not reset it; later setter calls affect only settings built
     * after them.
     */
    public static final class SkuQueryBuilder {
        private String type = "";
        private Collection<ItemSubType> subTypes = Collections.emptySet();
        private Collection<String> whiteList = Collections.emptySet();
        private Collection<SupportedMode> supportedModes = Collections.emptySet();
        private boolean includeNonDeletedSkus = true;
        private boolean useOnlyWhiteListSkus;
        private boolean extraFlag;

        public SkuQueryBuilder setType(String type) {
            // Null leaves the previous value, so setType(null) never clears a type that was set
            // earlier.
            this.type = type == null ? this.type : type;
            return this;
        }

        public SkuQueryBuilder setSubTypes(Collection<ItemSubType> subTypes) {
            this.subTypes = subTypes == null ? this.subTypes : subTypes;
            return this;
        }

        public SkuQueryBuilder setWhiteList(Collection<String> whiteList) {
            this.whiteList = whiteList == null ? this.whiteList : whiteList;
            return this;
        }

        public SkuQueryBuilder setSupportedModes(Collection<SupportedMode> modes) {
            this.supportedModes = modes == null ? this.supportedModes : modes;
            return this;
        }

        public SkuQueryBuilder setIncludeNonDeletedSkus(boolean includeNonDeletedSkus) {
            this.includeNonDeletedSkus = includeNonDeletedSkus;
            return this;
        }

        public SkuQueryBuilder setUseOnlyWhiteListSkus(boolean useOnlyWhiteListSkus) {
            this.useOnlyWhiteListSkus = useOnlyWhiteListSkus;
            return this;
        }

        public SkuQueryBuilder setExtraFlag(boolean extraFlag) {
            this.extraFlag = extraFlag;
            return this;
        }

        public SkuFilterSetting build() {
            return new SkuFilterSetting(this);
        }
    }
}

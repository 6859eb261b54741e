/*
 * Immutable description of one shop look: its guid, image, thumbnail and link URLs, promotion
 * place, whether it is shown in place, and an alternate image and link for the not-in-place case.
 * Instances come either from the Builder or from Gson reading the cached shop JSON. In the JSON
 * case the private field names serve as the JSON keys, so renaming a field changes which key it
 * reads. CloudLookManager chooses between the action fields and the not-inplace fields based on
 * inplace and on whether the item is the promoted one.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.event.shop;

import com.pf.common.annotation.ConsultationAnnotation;

@ConsultationAnnotation
public class ShopItem {
    private final String guid;
    private final String actionImageURL;
    private final String thumbnailURL;
    private final String actionLink;
    private final String promotionPlace;
    /**
     * Decides whether the manager lists the item at all and whether it may use actionImageURL and
     * actionLink.
     */
    private final boolean inplace;
    /**
     * This field and notInplaceActionLink are used only when the item is the promoted one.
     */
    private final String notInplaceActionImageURL;
    private final String notInplaceActionLink;

    /**
     * Gson can create instances through this constructor and then fill fields by reflection, so
     * keys missing from the JSON keep these defaults.
     */
    private ShopItem() {
        guid = "";
        actionImageURL = "";
        thumbnailURL = "";
        actionLink = "";
        promotionPlace = "";
        inplace = false;
        notInplaceActionImageURL = "";
        notInplaceActionLink = "";
    }

    /**
     * Copies the builder's values as they are, so any setter never called leaves its field null
     * and inplace false, unlike the Gson path.
     */
    private ShopItem(Builder builder) {
        this.guid = builder.guid;
        this.actionImageURL = builder.actionImageUrl;
        this.thumbnailURL = builder.thumbnailUrl;
        this.actionLink = builder.actionLink;
        this.promotionPlace = builder.promotionPlace;
        this.inplace = builder.inplace;
        this.notInplaceActionImageURL = builder.notInplaceActionImageUrl;
        this.notInplaceActionLink = builder.notInplaceActionLink;
    }

    public String getGuid() {
        return guid;
    }

    public String getActionImageUrl() {
        return actionImageURL;
    }

    public String getThumbnailUrl() {
        return thumbnailURL;
    }

    public String getActionLink() {
        return actionLink;
    }

    public String getPromotionPlace() {
        return promotionPlace;
    }

    public boolean isInplace() {
        return inplace;
    }

    public String getNotInplaceActionImageUrl() {
        return notInplaceActionImageURL;
    }

    public String getNotInplaceActionLink() {
        return notInplaceActionLink;
    }

    /**
     * Only guid is required; every other field is optional, and each setter returns this so calls
     * can be chained before build.
     */
    public static final class Builder {
        private final String guid;

        private String actionImageUrl;

        private String thumbnailUrl;

        private String actionLink;

        private String promotionPlace;

        private boolean inplace;

        private String notInplaceActionImageUrl;

        private String notInplaceActionLink;

        public Builder(String guid) {
            this.guid = guid;
        }

        public Builder setActionImageUrl(String actionImageUrl) {
            this.actionImageUrl = actionImageUrl;
            return this;
        }

        public Builder setThumbnailUrl(String thumbnailUrl) {
            this.thumbnailUrl = thumbnailUrl;
            return this;
        }

        public Builder setActionLink(String actionLink) {
            this.actionLink = actionLink;
            return this;
        }

        public Builder setPromotionPlace(String promotionPlace) {
            this.promotionPlace = promotionPlace;
            return this;
        }

        public Builder setInplace(boolean inplace) {
            this.inplace = inplace;
            return this;
        }

        public Builder setNotInplaceActionImageUrl(String notInplaceActionImageUrl) {
            this.notInplaceActionImageUrl = notInplaceActionImageUrl;
            return this;
        }

        public Builder setNotInplaceActionLink(String notInplaceActionLink) {
            this.notInplaceActionLink = notInplaceActionLink;
            return this;
        }

        public ShopItem build() {
            return new ShopItem(this);
        }
    }

    /**
     * Pairs each constant with a type-name string returned by getTypeName.
     */
    public enum PromotionPlace {
        PROMOTE_NATURAL("Makeup Cam/Nature"),
        PROMOTE_COSTUME("Costume");

        private final String typeName;
        PromotionPlace(String typeName) {
            this.typeName = typeName;
        }

        public String getTypeName() {
            return typeName;
        }
    }
}

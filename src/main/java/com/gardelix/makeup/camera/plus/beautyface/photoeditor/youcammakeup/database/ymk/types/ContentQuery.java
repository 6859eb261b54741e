/*
 * An immutable holder that bundles a category, an ordering and a collage layout for one content
 * listing request. All three values are fixed at construction and are only read back through the
 * getters.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.types;

/** What to list from the content server: a category in an order (and a collage layout). */
public class ContentQuery {
    private final CategoryType categoryType;
    private final OrderType orderType;
    private final CollageLayoutType collageLayoutType;

    /**
     * No argument is checked for null, and each getter returns exactly the reference that was
     * passed in.
     */
    public ContentQuery(CategoryType categoryType, OrderType orderType, CollageLayoutType collageLayoutType) {
        this.categoryType = categoryType;
        this.orderType = orderType;
        this.collageLayoutType = collageLayoutType;
    }

    public CategoryType getCategoryType() {
        return categoryType;
    }

    public OrderType getOrderType() {
        return orderType;
    }

    public CollageLayoutType getCollageLayoutType() {
        return collageLayoutType;
    }
}

/*
 * Holds one skin care product for the product lists. A product is built in one of three ways: by
 * from() out of a brand product list response, out of an acne list entry, or by copying another
 * product with a concern attached. Every constructor ends in the private one, so all fields are
 * set once and never change. Per-concern score ranges sit in an EnumMap that getScore reads, and
 * Score.matches tests a user's score against one range. Age and shop state are checked the same
 * way, through isSuitableForAge and isShoppable.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.skincare.unit;

import com.google.common.base.Optional;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.skincare.ProductListResponse;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * A skin care product as the product lists show it: names, links, the ages it suits and the skin
 * score range it is meant for per concern; ranked products also carry the concern they were picked for.
 */
public class Product {
    /** The skin concerns a product can be meant for. */
    public enum Type {
        SPOT, WRINKLE, TEXTURE, DARK_CIRCLE, ACNE
    }

    /** The range of a skin score a product is meant for. */
    public static final class Score {
        private final int min;
        private final int max;

        public Score(int min, int max) {
            this.min = min;
            this.max = max;
        }

        public int getMin() {
            return min;
        }

        public int getMax() {
            return max;
        }

        public boolean matches(int score) {
            // Both ends count: Score(40, 60) matches 40 and 60 but not 61, and a range whose min
            // is above its max matches nothing.
            return score >= min && score <= max;
        }
    }

    private final String id;
    private final String routineId;
    private final String routineName;
    private final String productName;
    private final String productUrl;
    private final String storeUrl;
    private final String moreUrl;
    private final String readMoreUrl;
    private final String brandId;
    private final String brandIconUrl;
    private final boolean soldOut;
    private final boolean shoppable;
    private final int minAge;
    private final int maxAge;
    /**
     * Maps each concern to its score range. A concern without a range is absent rather than mapped
     * to null, so getScore turns that absence into Optional.absent().
     */
    private final Map<Type, Score> scores;
    /**
     * Null for products built by from(); set only by the copy constructor or the acne constructor.
     */
    private final Type type;

    private Product(String id, String routineId, String routineName, String productName, String productUrl, String storeUrl,
                    String moreUrl, String readMoreUrl, String brandId, String brandIconUrl, boolean soldOut, boolean shoppable,
                    int minAge, int maxAge, Map<Type, Score> scores, Type type) {
        this.id = id;
        this.routineId = routineId;
        this.routineName = routineName;
        this.productName = productName;
        this.productUrl = productUrl;
        this.storeUrl = storeUrl;
        this.moreUrl = moreUrl;
        this.readMoreUrl = readMoreUrl;
        this.brandId = brandId;
        this.brandIconUrl = brandIconUrl;
        this.soldOut = soldOut;
        this.shoppable = shoppable;
        this.minAge = minAge;
        this.maxAge = maxAge;
        this.scores = scores;
        this.type = type;
    }

    /** The same product, ranked for one concern. */
    public Product(Product product, Type type) {
        // The scores map is passed on by reference, so the copy and the source share one map.
        this(product.id, product.routineId, product.routineName, product.productName, product.productUrl, product.storeUrl,
                product.moreUrl, product.readMoreUrl, product.brandId, product.brandIconUrl, product.soldOut, product.shoppable,
                product.minAge, product.maxAge, product.scores, type);
    }

    /** A product of the acne product list. */
    public Product(SkinCareDaily.Product product) {
        // Acne entries carry no age or score data. The age range 0 to Integer.MAX_VALUE lets every
        // non-negative age pass isSuitableForAge, and the empty map makes every getScore absent.
        // That map is immutable, so writing into getScores() of such a product throws
        // UnsupportedOperationException.
        this(product.productId, product.routineId, product.routineName, product.productName, product.detailUrl, product.findStoreUrl,
                product.productDetailUrl, product.postUrl, product.brandId, product.brandImageUrl, product.isSoldOut, product.isBuyable,
                0, Integer.MAX_VALUE, Collections.<Type, Score>emptyMap(), Type.ACNE);
    }

    /** A product of a brand's product list. */
    public static Product from(ProductListResponse.ProductWrapper wrapper) {
        ProductListResponse.ProductDetail detail = wrapper.getPayload();
        // EnumMap keeps the entries in Type declaration order and holds only the concerns the
        // response gives; ACNE is never filled here.
        Map<Type, Score> scores = new EnumMap<>(Type.class);
        ProductListResponse.SkinCareScores skinCareScores = detail.getSkinCareScore();
        // A missing score block leaves the map empty, the same as a product with no ranges at all.
        if (skinCareScores != null) {
            put(scores, Type.SPOT, skinCareScores.getSpot());
            put(scores, Type.WRINKLE, skinCareScores.getWrinkle());
            put(scores, Type.TEXTURE, skinCareScores.getTexture());
            put(scores, Type.DARK_CIRCLE, skinCareScores.getDarkCircle());
        }
        return new Product(wrapper.getProductId(), detail.getRoutineId(), detail.getRoutineId(), detail.getProductName(),
                detail.getDetailUrl(), detail.getFindStoreUrl(), detail.getProductDetailUrl(), detail.getPostUrl(),
                detail.getBrandName(), detail.getBrandImageUrl(), detail.isSoldOut(), detail.isBuyable(),
                detail.getMinAge(), detail.getMaxAge(), scores, null);
    }

    private static void put(Map<Type, Score> scores, Type type, ProductListResponse.ScoreRange range) {
        // A null range skips the concern instead of storing a Score, keeping absent concerns out
        // of the map.
        if (range != null) {
            scores.put(type, new Score(range.getMinScore(), range.getMaxScore()));
        }
    }

    public String getId() {
        return id;
    }

    public String getRoutineId() {
        return routineId;
    }

    public String getRoutineName() {
        return routineName;
    }

    public String getProductName() {
        return productName;
    }

    public String getProductUrl() {
        return productUrl;
    }

    public String getStoreUrl() {
        return storeUrl;
    }

    public String getMoreUrl() {
        return moreUrl;
    }

    public String getReadMoreUrl() {
        return readMoreUrl;
    }

    public String getBrandId() {
        return brandId;
    }

    public String getBrandIconUrl() {
        return brandIconUrl;
    }

    public boolean isSoldOut() {
        return soldOut;
    }

    public boolean isShoppable() {
        // A product counts as shoppable only while it is both buyable and in stock, so a sold-out
        // product is never shoppable.
        return shoppable && !soldOut;
    }

    public boolean isSuitableForAge(int age) {
        // Inclusive on both ends: with ages 18 to 35, both 18 and 35 pass and 36 fails.
        return age >= minAge && age <= maxAge;
    }

    public Map<Type, Score> getScores() {
        // Returns the live map, not a copy.
        return scores;
    }

    public Optional<Score> getScore(Type type) {
        return Optional.fromNullable(scores.get(type));
    }

    /** The concern the product was ranked for, or null. */
    public Type getType() {
        return type;
    }
}

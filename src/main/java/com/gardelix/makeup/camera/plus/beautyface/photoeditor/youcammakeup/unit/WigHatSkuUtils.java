/*
 * Merges the app's built-in hat and wig products into sku lists for the hat and wig beauty modes.
 * Built-in products live in two static insertion-ordered maps keyed by product id: 8 hats and 27
 * wigs, filled once when WigHatProduct loads. mergeModeSkus copies the incoming list, drops
 * entries whose pattern id matches a built-in product of the same mode, and appends one sku per
 * built-in product. findProduct and containsProduct answer lookups against the same maps, and
 * ProductBuilder assembles each entry.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.pf.common.AppContext;
import com.pf.ymk.model.BeautyMode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WigHatSkuUtils {

    /**
     * Returns a new list and leaves skus untouched. For HAT with input [X, 161019_hats_05], the
     * loop removes 161019_hats_05 and then all 8 hats are appended, giving X followed by the hats
     * in map order, so built-ins always come last. For modes other than HAT and WIG, findProduct
     * returns null and modeSkus is empty, so the result equals the copy of the input.
     */
    public static List<SkuUnit.Pattern2> mergeModeSkus(final BeautyMode mode, final List<SkuUnit.Pattern2> skus) {
        List<SkuUnit.Pattern2> temp = new ArrayList<>(skus);
        List<SkuUnit.Pattern2> modeSkus = buildModeSkus(mode);
        // buildModeSkus always returns a list, possibly empty, so this branch runs for every mode.
        if (modeSkus != null) {
            // Replace any sku that is also a built-in hat/wig with the built-in entries
            for (SkuUnit.Pattern2 sku : skus) {
                WigHatProduct pro = WigHatSkuUtils.findProduct(sku.getPatternId(), mode);
                if (pro != null) {
                    // remove(Object) drops the first element equal to sku; since the loop visits
                    // every input entry, an id listed twice gets a remove call for each
                    // occurrence.
                    temp.remove(sku);
                }
            }
            temp.addAll(modeSkus);
        }
        return temp;
    }

    /**
     * Builds one Pattern2 per built-in product of the mode from SkuManager2.PERFECT_METADATA, the
     * product id and the mode, in the map's insertion order; other modes fall through to the empty
     * default and give an empty list.
     */
    private static List<SkuUnit.Pattern2> buildModeSkus(BeautyMode mode) {
        List<SkuUnit.Pattern2> list = new ArrayList<>();
        Collection<WigHatProduct> products = Collections.emptyList();
        switch (mode) {
            case HAT:
                products = WigHatProduct.hats.values();
                break;
            case WIG:
                products = WigHatProduct.wigs.values();
                break;
            default:
                break;
        }

        for (WigHatProduct product : products) {
            list.add(new SkuUnit.Pattern2(SkuManager2.PERFECT_METADATA, product.getId(), mode));
        }
        return list;
    }

    /**
     * Looks up objectId only in the map for the given mode, so a hat id asked for under WIG
     * returns null; any other mode or an unknown id also returns null.
     */
    public static WigHatProduct findProduct(String objectId, BeautyMode mode) {
        WigHatProduct product = null;
        switch (mode) {
            case HAT:
                product = WigHatProduct.hats.get(objectId);
                break;
            case WIG:
                product = WigHatProduct.wigs.get(objectId);
                break;
            default:
                break;
        }
        return product;
    }

    /**
     * Ignores the mode and checks both maps; a null id returns false, since LinkedHashMap allows
     * null lookups.
     */
    public static boolean containsProduct(String objectId) {
        return WigHatProduct.hats.containsKey(objectId) || WigHatProduct.wigs.containsKey(objectId);
    }

    /**
     * Immutable description of one built-in product: id, asset thumbnail path, optional title and
     * new flag.
     */
    public static class WigHatProduct {
        /**
         * Both maps are keyed by the same string passed to withId, so get(id).getId() returns the
         * key; LinkedHashMap keeps put order, which is the order buildModeSkus emits.
         */
        public static Map<String, WigHatProduct> hats;
        public static Map<String, WigHatProduct> wigs;

        static {
            hats = new LinkedHashMap<>();
            // Hats are built without a title, so getTitle, getName and getDisplayName return null
            // for them.
            hats.put("161019_hats_04", new ProductBuilder().withId("161019_hats_04").withThumbPath("hat/thumb/thumb_161019_hats_04.jpg").build());
            hats.put("161019_hats_05", new ProductBuilder().withId("161019_hats_05").withThumbPath("hat/thumb/thumb_161019_hats_05.jpg").build());
            hats.put("161019_hats_06", new ProductBuilder().withId("161019_hats_06").withThumbPath("hat/thumb/thumb_161019_hats_06.jpg").build());
            hats.put("161019_hats_07", new ProductBuilder().withId("161019_hats_07").withThumbPath("hat/thumb/thumb_161019_hats_07.jpg").build());
            hats.put("161019_hats_08", new ProductBuilder().withId("161019_hats_08").withThumbPath("hat/thumb/thumb_161019_hats_08.jpg").build());
            hats.put("161019_hats_09", new ProductBuilder().withId("161019_hats_09").withThumbPath("hat/thumb/thumb_161019_hats_09.jpg").build());
            hats.put("161019_hats_10", new ProductBuilder().withId("161019_hats_10").withThumbPath("hat/thumb/thumb_161019_hats_10.jpg").build());
            hats.put("161019_hats_11", new ProductBuilder().withId("161019_hats_11").withThumbPath("hat/thumb/thumb_161019_hats_11.jpg").build());

            wigs = new LinkedHashMap<>();

            // These 15 color wigs are the only entries marked new; their titles are read from
            // string resources here, once, when the class initializes.
            wigs.put("180619_color_wig_01", new ProductBuilder().withId("180619_color_wig_01").withThumbPath("wig/thumb/180619_color_wig_01_thumb.jpg").withTitle(resolveString(R.string.wig_beach_wave)).markNew().build());
            wigs.put("180619_color_wig_02", new ProductBuilder().withId("180619_color_wig_02").withThumbPath("wig/thumb/180619_color_wig_02_thumb.jpg").withTitle(resolveString(R.string.wig_baby_blonde)).markNew().build());
            wigs.put("180619_color_wig_03", new ProductBuilder().withId("180619_color_wig_03").withThumbPath("wig/thumb/180619_color_wig_03_thumb.jpg").withTitle(resolveString(R.string.wig_chill_brown)).markNew().build());
            wigs.put("180619_color_wig_04", new ProductBuilder().withId("180619_color_wig_04").withThumbPath("wig/thumb/180619_color_wig_04_thumb.jpg").withTitle(resolveString(R.string.wig_pixie_cute)).markNew().build());
            wigs.put("180619_color_wig_05", new ProductBuilder().withId("180619_color_wig_05").withThumbPath("wig/thumb/180619_color_wig_05_thumb.jpg").withTitle(resolveString(R.string.wig_rockstar)).markNew().build());
            wigs.put("180619_color_wig_06", new ProductBuilder().withId("180619_color_wig_06").withThumbPath("wig/thumb/180619_color_wig_06_thumb.jpg").withTitle(resolveString(R.string.wig_hot_bob)).markNew().build());
            wigs.put("180619_color_wig_07", new ProductBuilder().withId("180619_color_wig_07").withThumbPath("wig/thumb/180619_color_wig_07_thumb.jpg").withTitle(resolveString(R.string.wig_ombre_blue)).markNew().build());
            wigs.put("180619_color_wig_08", new ProductBuilder().withId("180619_color_wig_08").withThumbPath("wig/thumb/180619_color_wig_08_thumb.jpg").withTitle(resolveString(R.string.wig_pink_doll)).markNew().build());
            wigs.put("180619_color_wig_09", new ProductBuilder().withId("180619_color_wig_09").withThumbPath("wig/thumb/180619_color_wig_09_thumb.jpg").withTitle(resolveString(R.string.wig_edgy_blonde)).markNew().build());
            wigs.put("180619_color_wig_10", new ProductBuilder().withId("180619_color_wig_10").withThumbPath("wig/thumb/180619_color_wig_10_thumb.jpg").withTitle(resolveString(R.string.wig_aqua_glam)).markNew().build());
            wigs.put("180619_color_wig_11", new ProductBuilder().withId("180619_color_wig_11").withThumbPath("wig/thumb/180619_color_wig_11_thumb.jpg").withTitle(resolveString(R.string.wig_buck_wild)).markNew().build());
            wigs.put("180619_color_wig_12", new ProductBuilder().withId("180619_color_wig_12").withThumbPath("wig/thumb/180619_color_wig_12_thumb.jpg").withTitle(resolveString(R.string.wig_guys_night)).markNew().build());
            wigs.put("180619_color_wig_13", new ProductBuilder().withId("180619_color_wig_13").withThumbPath("wig/thumb/180619_color_wig_13_thumb.jpg").withTitle(resolveString(R.string.wig_clean_cut)).markNew().build());
            wigs.put("180619_color_wig_14", new ProductBuilder().withId("180619_color_wig_14").withThumbPath("wig/thumb/180619_color_wig_14_thumb.jpg").withTitle(resolveString(R.string.wig_spiked_up)).markNew().build());
            wigs.put("180619_color_wig_15", new ProductBuilder().withId("180619_color_wig_15").withThumbPath("wig/thumb/180619_color_wig_15_thumb.jpg").withTitle(resolveString(R.string.wig_dark_glaze)).markNew().build());

            // Thumb paths do not all follow one pattern from the id, as wig_20151119_01 shows, so
            // read getThumbPath instead of deriving it.
            wigs.put("Bouncy_Bob_wig_160225", new ProductBuilder().withId("Bouncy_Bob_wig_160225").withThumbPath("wig/thumb/Bouncy_Bob_wig_160225.jpg").withTitle(resolveString(R.string.wig_monroe)).build());
            wigs.put("patten_wig_05", new ProductBuilder().withId("patten_wig_05").withThumbPath("wig/thumb/patten_wig_05.jpg").withTitle(resolveString(R.string.wig_pixie)).build());
            wigs.put("patten_wig_a01", new ProductBuilder().withId("patten_wig_a01").withThumbPath("wig/thumb/patten_wig_a01.jpg").withTitle(resolveString(R.string.wig_envy)).build());
            wigs.put("wig_20151119_01", new ProductBuilder().withId("wig_20151119_01").withThumbPath("wig/thumb/patten_wig_20151119_01.jpg").withTitle(resolveString(R.string.wig_wavy_braids)).build());
            wigs.put("Mermaid_wig_160224", new ProductBuilder().withId("Mermaid_wig_160224").withThumbPath("wig/thumb/Mermaid_wig_160224.jpg").withTitle(resolveString(R.string.wig_angela)).build());
            wigs.put("Victoria_wig_160225", new ProductBuilder().withId("Victoria_wig_160225").withThumbPath("wig/thumb/Victoria_wig_160225.jpg").withTitle(resolveString(R.string.wig_princess)).build());
            wigs.put("patten_wig_07", new ProductBuilder().withId("patten_wig_07").withThumbPath("wig/thumb/patten_wig_07.jpg").withTitle(resolveString(R.string.wig_echo)).build());
            wigs.put("Harmony_wig_160224", new ProductBuilder().withId("Harmony_wig_160224").withThumbPath("wig/thumb/Harmony_wig_160224.jpg").withTitle(resolveString(R.string.wig_wavy)).build());
            wigs.put("Grace_wig_160226", new ProductBuilder().withId("Grace_wig_160226").withThumbPath("wig/thumb/Grace_wig_160226.jpg").withTitle(resolveString(R.string.wig_lob)).build());
            wigs.put("Dashing_wig_160226", new ProductBuilder().withId("Dashing_wig_160226").withThumbPath("wig/thumb/Dashing_wig_160226.jpg").withTitle(resolveString(R.string.wig_lopez)).build());
            wigs.put("patten_wig_20150313_01", new ProductBuilder().withId("patten_wig_20150313_01").withThumbPath("wig/thumb/patten_wig_20150313_01.jpg").withTitle(resolveString(R.string.wig_cinderella)).build());
            wigs.put("patten_wig_20150313_02", new ProductBuilder().withId("patten_wig_20150313_02").withThumbPath("wig/thumb/patten_wig_20150313_02.jpg").withTitle(resolveString(R.string.wig_stepmother)).build());
        }

        private final String id;
        private final String thumbPath;
        private final String title;
        private final boolean isNew;

        /**
         * Package-private, so outside this package products are made through ProductBuilder.
         */
        WigHatProduct(String id, String thumbPath, String title, boolean isNew) {
            this.id = id;
            this.thumbPath = thumbPath;
            this.title = title;
            this.isNew = isNew;
        }

        public String getId() {
            return id;
        }

        public String getThumbPath() {
            return thumbPath;
        }

        public String getTitle() {
            return title;
        }

        public String getName() {
            return getTitle();
        }

        public String getDisplayName() {
            return getTitle();
        }

        public boolean isNew() {
            return this.isNew;
        }

        /**
         * AppContext must already hold a context when WigHatProduct first loads, since the static
         * block calls this for every wig title.
         */
        private static String resolveString(int id) {
            return AppContext.getContext().getString(id);
        }

    }

    /**
     * Collects the fields for one WigHatProduct; unset fields stay null, and isNew stays false
     * unless markNew is called. Each setter returns this for chaining.
     */
    public static class ProductBuilder {
        private String id;
        private String thumbPath;
        private String title;
        private boolean isNew;

        public ProductBuilder withId(String id) {
            this.id = id;
            return this;
        }

        public ProductBuilder withThumbPath(String thumbPath) {
            this.thumbPath = thumbPath;
            return this;
        }

        public ProductBuilder withTitle(String title) {
            this.title = title;
            return this;
        }

        public ProductBuilder markNew() {
            this.isNew = true;
            return this;
        }

        /**
         * Passes the current field values through, so a builder reused after markNew would mark
         * later products new too; the static block uses a fresh builder per entry.
         */
        public WigHatProduct build() {
            return new WigHatProduct(id, thumbPath, title, isNew);
        }
    }

}

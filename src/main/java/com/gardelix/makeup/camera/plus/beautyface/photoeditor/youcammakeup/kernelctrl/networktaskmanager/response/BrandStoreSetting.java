/*
 * Holds a store's settings: guid lists for phone and tablet filters and a list of hidden SKUs with
 * their items. Two private holder classes mirror the nested sections, and the getters read
 * straight through them. getSkuItems turns each HideSku into a public SkuItem that carries the
 * same guid and items reference.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response;

import com.pf.common.annotation.ConsultationAnnotation;

import java.util.Collections;
import java.util.List;

@ConsultationAnnotation
public class BrandStoreSetting extends GsonBaseResponse {

    /**
     * Both holders start with immutable empty lists, so every getter returns an empty list rather
     * than null by default.
     */
    private final FilterData result = new FilterData();
    private final StoreSettingData storeSetting = new StoreSettingData();

    @ConsultationAnnotation
    private static final class FilterData {
        private final List<String> filterGuids = Collections.emptyList();
        private final List<String> filterHighResolutionGuids = Collections.emptyList();
    }

    @ConsultationAnnotation
    private static final class StoreSettingData {
        private final List<HideSku> hideSkus = Collections.emptyList();
    }

    @ConsultationAnnotation
    public static final class HideSku {

        public final String skuGUID;
        public final List<String> items;

        /**
         * Private, so outside code gets HideSku instances only through getHideSkus.
         */
        private HideSku() {
            skuGUID = "";
            items = Collections.emptyList();
        }
    }

    /** A SKU of the store with the items (shades) it offers; see {@link HideSku}. */
    public static final class SkuItem {
        public final String skuGUID;
        public final List<String> items;

        /**
         * Copies the guid and the reference to the items list, so the list itself is shared with
         * the HideSku.
         */
        SkuItem(HideSku hideSku) {
            this.skuGUID = hideSku.skuGUID;
            this.items = hideSku.items;
        }
    }

    /**
     * Builds a fresh ArrayList on each call with one SkuItem per hidden SKU, in the same order,
     * and returns an empty list when there are no hidden SKUs.
     */
    public List<SkuItem> getSkuItems() {
        List<SkuItem> skuItems = new java.util.ArrayList<>();
        for (HideSku hideSku : getHideSkus()) {
            skuItems.add(new SkuItem(hideSku));
        }
        return skuItems;
    }

    /** The SKU guids the store shows on phones. */
    public List<String> getPhoneFilterGuids() {
        return getFilterGuids();
    }

    /** The SKU guids the store shows on tablets (high-resolution screens). */
    public List<String> getTabletFilterGuids() {
        return getFilterHighResolutionGuids();
    }

    /**
     * Returns the holder's list directly, which is the same list that getPhoneFilterGuids gives.
     */
    public List<String> getFilterGuids() {
        return result.filterGuids;
    }

    public List<String> getFilterHighResolutionGuids() {
        return result.filterHighResolutionGuids;
    }

    public List<HideSku> getHideSkus() {
        return storeSetting.hideSkus;
    }
}

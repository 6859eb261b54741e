/*
 * Gives typed access to one SKU's JSON object. Every getter reads the live JSON with an opt call
 * and a fallback, often another getter, so absent fields never throw. Nested arrays (items,
 * entries, features, hotStyles, palettes) are wrapped on each call in small Node subclasses that
 * read their own objects the same way. Two flags, newItem and deleted, live only on the Java
 * object and are not written into the JSON. Identity is the pair of guid and version, used alike
 * by isSame, equals and hashCode.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku;

import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * One SKU (a brand product line) as the server describes it: the JSON object of the "skus" array,
 * read through typed getters. The placeholder constructors ({@code new SkuMetadata("Perfect")})
 * build an object whose guid and type are the given id.
 */
public class SkuMetadata {
    /**
     * The same object that toJson hands out and that the setters write into, so a change through
     * either is seen by both.
     */
    private final JSONObject json;
    private final String requestType;
    /**
     * Local flags kept outside the JSON; toJson, equals and hashCode ignore them.
     */
    private boolean newItem;
    private boolean deleted;

    public SkuMetadata(JSONObject json, String requestType) {
        this.json = json != null ? json : new JSONObject();
        this.requestType = requestType;
    }

    /**
     * Placeholder: skuGUID and type are both set to the id, so new SkuMetadata("Perfect") has
     * getGuid() and getType() equal to "Perfect" and an empty request type.
     */
    public SkuMetadata(String guid) {
        this(newJson("skuGUID", guid), "");
        put("type", guid);
    }

    /**
     * Deep copy: the JSON is reparsed from its text, so later puts on either object don't reach
     * the other; both local flags are carried over.
     */
    public SkuMetadata(SkuMetadata other) {
        this(copy(other.json), other.requestType);
        this.newItem = other.newItem;
        this.deleted = other.deleted;
    }

    private static JSONObject newJson(String key, String value) {
        JSONObject o = new JSONObject();
        try {
            o.put(key, value);
        } catch (JSONException e) {
            // The checked exception is rethrown unchecked, so the constructors need no throws
            // clause.
            throw new IllegalStateException(e);
        }
        return o;
    }

    private static JSONObject copy(JSONObject source) {
        try {
            return new JSONObject(source.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The same SKU at the same version: guids are compared with the null-tolerant TextUtils.equals
     * and versions with ==. Two nulls count as the same through a == b; one null does not.
     */
    public static boolean isSame(SkuMetadata a, SkuMetadata b) {
        if (a == b) {
            return true;
        }
        return a != null && b != null && TextUtils.equals(a.getGuid(), b.getGuid()) && a.getVersion() == b.getVersion();
    }

    /**
     * Ignores the version, so a SKU at version 2 and the same SKU at version 1 match here while
     * isSame says no.
     */
    public static boolean isSameSku(SkuMetadata a, SkuMetadata b) {
        return a == b || (a != null && b != null && TextUtils.equals(a.getGuid(), b.getGuid()));
    }

    public JSONObject toJson() {
        return json;
    }

    public String getRequestType() {
        return requestType;
    }

    public String getGuid() {
        return json.optString("skuGUID", "");
    }

    public String getSkuGuid() {
        return getGuid();
    }

    public String getSkuId() {
        // Falls back to the guid when skuId is absent, whereas getSkuIdValue gives -1 in that
        // case.
        return json.optString("skuId", getGuid());
    }

    /** The numeric SKU id; -1 when the SKU has none. */
    public long getSkuIdValue() {
        return json.optLong("skuId", -1L);
    }

    public String getId() {
        return getSkuId();
    }

    public String getType() {
        return json.optString("type", "");
    }

    /** The key the panels know a SKU's feature by: its sub type name (e.g. eyelashes or mascara). */
    public String getKey() {
        return getSubType();
    }

    public String getSubType() {
        return json.optString("subType", "");
    }

    public String getSubtype() {
        return getSubType();
    }

    public List<String> getSubTypeIds() {
        return strings(json.optJSONArray("subTypeIds"));
    }

    public String getName() {
        return json.optString("name", "");
    }

    public String getLongName() {
        return json.optString("longName", getName());
    }

    public String getDisplayName() {
        return json.optString("displayName", getName());
    }

    public String getLocalizedName() {
        // Fallback chain: localizedName, else displayName, else name, else ""; a SKU with only
        // name "Rose" gives "Rose".
        return json.optString("localizedName", getDisplayName());
    }

    public String getCode() {
        return json.optString("code", "");
    }

    public String getVendor() {
        return json.optString("vendor", "");
    }

    public String getVendorKey() {
        // The vendor getters below fall back to vendor when their own key is absent, and
        // getBrandName falls back to brand.
        return json.optString("vendorKey", getVendor());
    }

    public String getVendorId() {
        return json.optString("vendorId", "");
    }

    public String getVendorName() {
        return json.optString("vendorName", getVendor());
    }

    public String getBrand() {
        return json.optString("brand", "");
    }

    public String getBrandId() {
        return json.optString("brandId", "");
    }

    public String getBrandName() {
        return json.optString("brandName", getBrand());
    }

    public String getCustomerId() {
        return json.optString("customerId", "");
    }

    public String getSeriesId() {
        return json.optString("seriesId", "");
    }

    public String getSeriesGuid() {
        return json.optString("seriesGUID", "");
    }

    public String getSourceType() {
        return json.optString("sourceType", "");
    }

    /**
     * Writes into the live JSON, so the change shows in toJson and in every getter that reads the
     * key.
     */
    private void put(String key, String value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setCustomInfo(String customInfo) {
        put("customInfo", customInfo);
    }

    public void setCustomFlag(String customFlag) {
        put("customFlag", customFlag);
    }

    public String getSkuSetId() {
        return json.optString("skuSetId", "");
    }

    public String getCustomInfo() {
        return json.optString("customInfo", "");
    }

    public String getCustomFlag() {
        return json.optString("customFlag", "");
    }

    public String getColorPickerSetting() {
        return json.optString("colorPickerSetting", "");
    }

    public String getTemplateUrl() {
        return json.optString("templateUrl", "");
    }

    /** The server's status of the SKU: 0 ok, 1 not found, 2 not supported (number or name). */
    public Status getStatus() {
        // A string status is matched against the enum names ignoring case, so "not_found" gives
        // NOT_FOUND; an unrecognised string gives OK. A non-string status goes through Status.of.
        Object status = json.opt("status");
        if (status instanceof String) {
            for (Status value : Status.values()) {
                if (value.name().equalsIgnoreCase((String) status)) {
                    return value;
                }
            }
            return Status.OK;
        }
        return Status.of(json.optInt("status", 0));
    }

    public enum Status {
        OK, NOT_FOUND, NOT_SUPPORT;

        static Status of(int code) {
            // Any code other than 1 or 2, including an absent status (0) or a negative one, maps
            // to OK.
            return code == 1 ? NOT_FOUND : code == 2 ? NOT_SUPPORT : OK;
        }
    }

    public long getVersion() {
        return json.optLong("version", 0);
    }

    public long getLastModified() {
        return json.optLong("lastModified", 0);
    }

    public long getStartTime() {
        return json.optLong("startDate", 0);
    }

    public long getEndTime() {
        // Long.MAX_VALUE when endDate is absent, so a SKU without an end date never ends.
        return json.optLong("endDate", Long.MAX_VALUE);
    }

    public long getTimeoutMillis() {
        // 30000 when timeout is absent.
        return json.optLong("timeout", 30000);
    }

    public boolean isEnabled() {
        // A SKU with no enabled key counts as enabled.
        return json.optBoolean("enabled", true);
    }

    /** Whether the SKU's colors carry a shimmer layer the tryout button can switch. */
    public boolean hasShimmer() {
        return json.optBoolean("shimmer", false);
    }

    public boolean hasNewFlag() {
        // True when either the local flag set by setNewItem or the server's isNew is set, so
        // setNewItem(false) can't hide a server isNew.
        return newItem || json.optBoolean("isNew", false);
    }

    public void setNewItem(boolean newItem) {
        this.newItem = newItem;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public String getImageZipUrl() {
        return json.optString("imageZipUrl", "");
    }

    public java.net.URI getImageZipUri() {
        return netUri(getImageZipUrl());
    }

    public String getImageZipMd5() {
        return json.optString("imageZipMd5", "");
    }

    public String getDfpZipUrl() {
        return json.optString("dfpZipUrl", "");
    }

    public java.net.URI getDfpZipUri() {
        return netUri(getDfpZipUrl());
    }

    public String getDfpZipMd5() {
        return json.optString("dfpZipMd5", "");
    }

    public Uri getDfpUri() {
        // An empty or absent dfpUrl gives Uri.EMPTY, not null.
        return uri(json.optString("dfpUrl", ""));
    }

    public java.net.URI getContentZipUri() {
        return netUri(json.optString("contentZipUrl", ""));
    }

    /** The address as a java.net.URI; an empty one (no path, no host) when empty or malformed. */
    private static java.net.URI netUri(String url) {
        return javaUri(url);
    }

    public String getContentZipMd5() {
        return json.optString("contentZipMd5", "");
    }

    /** The colour (hex text) of each palette of the SKU, by palette id. */
    public java.util.Map<String, String> getPaletteColors() {
        // A fresh HashMap on each call, so the caller may change it, and key order is not kept; an
        // absent paletteColors gives an empty map.
        java.util.Map<String, String> colors = new java.util.HashMap<>();
        org.json.JSONObject map = json.optJSONObject("paletteColors");
        if (map != null) {
            java.util.Iterator<String> keys = map.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                colors.put(key, map.optString(key, ""));
            }
        }
        return colors;
    }

    public List<String> getColors() {
        return strings(json.optJSONArray("colors"));
    }

    /** Whether the accessory comes in several colors, sizes or styles the user can pick from. */
    public boolean hasColorOptions() {
        // True when the colors array has at least one element; an absent array counts as empty.
        return !getColors().isEmpty();
    }

    public boolean hasSizeOptions() {
        return !strings(json.optJSONArray("sizes")).isEmpty();
    }

    public boolean hasStyleOptions() {
        return !getHotStyles().isEmpty();
    }

    /** The product info of one item of this SKU; an empty one when the SKU has no such item. */
    public ItemInfo getItemInfo(String itemGuid) {
        // Matches on Item.getItemGuid, which falls back to guid and then id, so an item with only
        // "id": "X" matches "X". The first match wins.
        for (JSONObject o : objects(json.optJSONArray("items"))) {
            Item item = new Item(o);
            // A null itemGuid never matches, since equals(null) is false.
            if (item.getItemGuid().equals(itemGuid)) {
                return new ItemInfo(o);
            }
        }
        // An ItemInfo over an empty JSON object, so every getter returns its default and the
        // has...Link checks are false.
        return new ItemInfo(null);
    }

    public List<Item> getItems() {
        // The list is rebuilt from the JSON on each call, so changes to the list don't reach the
        // SKU; the Item objects wrap the same JSON objects the SKU holds.
        List<Item> items = new ArrayList<>();
        for (JSONObject o : objects(json.optJSONArray("items"))) {
            items.add(new Item(o));
        }
        return items;
    }

    public List<Entry> getEntries() {
        List<Entry> entries = new ArrayList<>();
        for (JSONObject o : objects(json.optJSONArray("entries"))) {
            entries.add(new Entry(o));
        }
        return entries;
    }

    public List<Feature> getFeatures() {
        List<Feature> features = new ArrayList<>();
        for (JSONObject o : objects(json.optJSONArray("features"))) {
            features.add(new Feature(o));
        }
        return features;
    }

    public List<HotStyle> getHotStyles() {
        List<HotStyle> styles = new ArrayList<>();
        for (JSONObject o : objects(json.optJSONArray("hotStyles"))) {
            styles.add(new HotStyle(o));
        }
        return styles;
    }

    public List<SkuLink> getPaletteGuids() {
        List<SkuLink> links = new ArrayList<>();
        for (JSONObject o : objects(json.optJSONArray("palettes"))) {
            links.add(new SkuLink(o));
        }
        return links;
    }

    @Override
    public boolean equals(Object o) {
        // Consistent with hashCode, which hashes the same guid and version.
        return o instanceof SkuMetadata && isSame(this, (SkuMetadata) o);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getGuid(), getVersion());
    }

    @Override
    public String toString() {
        return "SkuMetadata{" + getGuid() + ", " + getType() + "}";
    }

    /**
     * A null url is treated as empty. A malformed one, such as text with a space, makes URI.create
     * throw IllegalArgumentException, and the empty URI is returned instead.
     */
    static java.net.URI javaUri(String url) {
        try {
            return java.net.URI.create(url == null ? "" : url);
        } catch (IllegalArgumentException e) {
            return java.net.URI.create("");
        }
    }

    static Uri uri(String url) {
        return TextUtils.isEmpty(url) ? Uri.EMPTY : Uri.parse(url);
    }

    static List<String> strings(JSONArray array) {
        if (array == null) {
            // Collections.emptyList is immutable, so callers must not add to the list strings or
            // objects returns for a missing array.
            return Collections.emptyList();
        }
        List<String> out = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            // Non-string elements come back in their text form through optString.
            out.add(array.optString(i));
        }
        return out;
    }

    static List<JSONObject> objects(JSONArray array) {
        if (array == null) {
            return Collections.emptyList();
        }
        List<JSONObject> out = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            // Elements that are not objects are skipped, so list positions may not match array
            // indices.
            JSONObject o = array.optJSONObject(i);
            if (o != null) {
                out.add(o);
            }
        }
        return out;
    }

    /** A JSON object inside the SKU description. */
    static class Node {
        /**
         * Never null: a null object becomes an empty one, so the getters of every subclass fall
         * back to their defaults.
         */
        final JSONObject json;

        Node(JSONObject json) {
            this.json = json != null ? json : new JSONObject();
        }

        public String getId() {
            return json.optString("id", "");
        }

        public String getGuid() {
            return json.optString("guid", getId());
        }

        public String getKey() {
            // Fallback chain: key, else guid, else id, else "".
            return json.optString("key", getGuid());
        }

        public String getName() {
            return json.optString("name", "");
        }

        @Override
        public String toString() {
            return json.toString();
        }
    }

    /** One product (shade) of the SKU. */
    public static class Item extends Node {
        public Item(JSONObject json) {
            super(json);
        }

        public String getItemGuid() {
            // itemGUID, else the Node guid chain (guid, then id).
            return json.optString("itemGUID", getGuid());
        }

        public String getShadeId() {
            return json.optString("shadeId", "");
        }

        public String getBrand() {
            return json.optString("brand", "");
        }

        public String getDisplayName() {
            return json.optString("displayName", getName());
        }

        public String getRedirectUrl() {
            return json.optString("redirectUrl", "");
        }

        public java.net.URI getActionUri() {
            // actionUrl when present, else redirectUrl; malformed text gives an empty URI.
            return javaUri(json.optString("actionUrl", getRedirectUrl()));
        }

        public BrandInfo getPurchaseInfo() {
            // optJSONObject gives null when purchaseInfo is absent, which the Node constructor
            // turns into an empty object, so getUrl then returns "".
            return new BrandInfo(json.optJSONObject("purchaseInfo"));
        }

        public String getStoreUrl() {
            return json.optString("storeUrl", "");
        }

        public String getBrandUrl() {
            return json.optString("brandUrl", "");
        }

        public String getMoreInfoUrl() {
            // Falls back to redirectUrl, so hasMoreInfoLink is true for an item that only has a
            // redirectUrl.
            return json.optString("moreInfoUrl", getRedirectUrl());
        }

        public boolean hasStoreLink() {
            return !getStoreUrl().isEmpty();
        }

        public boolean hasPurchaseLink() {
            return !getPurchaseInfo().getUrl().isEmpty();
        }

        public boolean hasBrandLink() {
            return !getBrandUrl().isEmpty();
        }

        public boolean hasMoreInfoLink() {
            return !getMoreInfoUrl().isEmpty();
        }
    }

    /**
     * Reads exactly as Item does; getItemInfo returns this type, built over an empty object when
     * no item matches.
     */
    public static class ItemInfo extends Item {
        public ItemInfo(JSONObject json) {
            super(json);
        }
    }

    public static class Entry extends Node {
        public Entry(JSONObject json) {
            super(json);
        }
    }

    public static class Feature extends Node {
        public Feature(JSONObject json) {
            super(json);
        }
    }

    public static class HotStyle extends Node {
        public HotStyle(JSONObject json) {
            super(json);
        }

        public String getStyle() {
            return json.optString("style", "");
        }
    }

    /** A palette of the SKU. */
    public static class SkuLink extends Node {
        public SkuLink(JSONObject json) {
            super(json);
        }

        public String getPaletteGuid() {
            // paletteGUID, else guid, else id; getItemGuid falls back the same way, so a link with
            // only a guid returns it from both.
            return json.optString("paletteGUID", getGuid());
        }

        public String getItemGuid() {
            return json.optString("itemGUID", getGuid());
        }

        public boolean isFlagged() {
            return json.optBoolean("flag", false);
        }

        public java.net.URI getShoppingUri() {
            return javaUri(json.optString("shoppingUrl", ""));
        }

        public java.net.URI getFreeSampleUri() {
            return javaUri(json.optString("freeSampleUrl", ""));
        }

        public java.net.URI getMoreInfoUri() {
            return javaUri(json.optString("moreInfoUrl", ""));
        }
    }

    public static class BrandInfo extends Node {
        public BrandInfo(JSONObject json) {
            super(json);
        }

        public String getBrandId() {
            return json.optString("brandId", "");
        }

        public String getUrl() {
            return json.optString("url", "");
        }
    }

    public static class Detail extends Node {
        public Detail(JSONObject json) {
            super(json);
        }

        public String getPath() {
            return json.optString("path", "");
        }
    }

    /** Builds a local placeholder SKU (for example for a SKU set). */
    public static final class Builder {
        /**
         * The builder's own JSON; build hands out a copy, so one builder can make several
         * independent SKUs.
         */
        private final JSONObject json;

        public Builder(String guid) {
            // Unlike SkuMetadata(String), this does not set type from the guid; call setType for
            // that.
            json = newJson("skuGUID", guid);
        }

        private Builder put(String key, String value) {
            try {
                json.put(key, value);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        public Builder setName(String name) {
            return put("name", name);
        }

        public Builder setType(String type) {
            return put("type", type);
        }

        /** The brand of the placeholder: its vendor, and the key its SKU sets are listed under (getSkuSetId). */
        public Builder setBrandGuid(String brandGuid) {
            return put("vendor", brandGuid).put("skuSetId", brandGuid);
        }

        public SkuMetadata build() {
            // Copying here keeps later setter calls on the builder from changing SKUs already
            // built.
            return new SkuMetadata(copy(json), "");
        }
    }
}

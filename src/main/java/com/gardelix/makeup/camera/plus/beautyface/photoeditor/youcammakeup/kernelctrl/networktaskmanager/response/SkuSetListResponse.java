/*
 * Gson model of a SKU set list reply. It holds records, each carrying a SkuSet2 payload with its
 * SKU items and supported patterns. Gson fills fields by name or by their @SerializedName keys,
 * and the package-private no-arg constructors supply the values kept for keys missing from the
 * JSON. getSkuSets pulls the payload out of each record. The public constructors build the same
 * objects from stored values instead, deriving vendor, customer id and makeup version from JSON
 * text. They fall back to defaults when that text is null or does not parse.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response;

import com.google.gson.annotations.SerializedName;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.skuset.SkuSetSupportedPattern;
import com.pf.common.annotation.ConsultationAnnotation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@ConsultationAnnotation
public final class SkuSetListResponse extends GsonBaseResponse
{

    @ConsultationAnnotation
    public static final class SkuSetRecord
    {
        public final String guid;
        public final String type;

        /**
         * These defaults are what a record keeps for keys absent from the JSON. The payload stays
         * null unless the reply has one.
         */
        public SkuSetRecord()
        {
            this.guid = "";
            this.type = "";
            this.payload = null;
            this.expiredDate = "";
            this.lastModified = 0l;
        }

        public final SkuSet2 payload;
        public final String expiredDate;
        public final long lastModified;
    }

    @ConsultationAnnotation
    public static final class SkuItem
    {
        @SerializedName("sku_guid")
        public final String skuGuid;
        @SerializedName("item_guid")
        public final String itemGuid;


        /**
         * Used by Gson; the public constructor below builds items from stored values.
         */
        SkuItem()
        {
            this.skuGuid = "";
            this.itemGuid = "";
        }

        public SkuItem(String skuGuid, String itemGuid)
        {
            this.skuGuid = skuGuid;
            this.itemGuid = itemGuid;
        }
    }


    @ConsultationAnnotation
    public static final class SupportedPattern
    {
        @SerializedName("pattern_guid")
        public final String patternGuid;
        public final String thumbnail;
        @SerializedName("ombre_range")
        public final float ombreRange;
        @SerializedName("ombre_line_offset")
        public final float ombreLineOffset;
        @SerializedName("color_references")
        private final List<SkuSetSupportedPattern.ColorReference> colorReferences;

        /**
         * Defaults for keys missing from the JSON: an ombre range of 0.4, no line offset and no
         * color references.
         */
        SupportedPattern()
        {
            this.patternGuid = "";
            this.thumbnail = "";
            this.colorReferences = Collections.emptyList();
            this.ombreRange = 0.4f;
            this.ombreLineOffset = 0f;
        }

        /** With the color references given as their JSON text; text that is not such JSON gives none. */
        public SupportedPattern(String patternGuid, String thumbnail, float ombreRange, float ombreLineOffset, String colorReferencesJson)
        {
            this(patternGuid, thumbnail, ombreRange, ombreLineOffset, parseColorReferences(colorReferencesJson));
        }

        /**
         * A null result from Gson becomes an empty list. Malformed text makes Gson throw a
         * RuntimeException, which also yields an empty list, so the constructor never fails on
         * this argument.
         */
        private static List<SkuSetSupportedPattern.ColorReference> parseColorReferences(String json)
        {
            try {
                List<SkuSetSupportedPattern.ColorReference> references = new com.google.gson.Gson().fromJson(json,
                        new com.google.gson.reflect.TypeToken<java.util.ArrayList<SkuSetSupportedPattern.ColorReference>>() {
                        }.getType());
                return references != null ? references : Collections.<SkuSetSupportedPattern.ColorReference>emptyList();
            } catch (RuntimeException e) {
                return Collections.emptyList();
            }
        }

        public SupportedPattern(String patternGuid, String thumbnail, float ombreRange, float ombreLineOffset, List<SkuSetSupportedPattern.ColorReference> colorReferences)
        {
            this.patternGuid = patternGuid;
            this.thumbnail = thumbnail;
            this.ombreRange = ombreRange;
            this.ombreLineOffset = ombreLineOffset;
            this.colorReferences = colorReferences;
        }

        /**
         * Returns a read-only view, so callers cannot change the pattern's list through it.
         */
        public List<SkuSetSupportedPattern.ColorReference> getColorReferences()
        {
            return Collections.unmodifiableList(colorReferences);
        }
    }

    @ConsultationAnnotation
    public static final class SkuSet2
    {
        @SerializedName("skuset_id")
        public final String skuSetId;
        public final String type;
        public final String name;
        public final String thumbnail;
        @SerializedName("shopping_url")
        public final String shoppingUrl;
        public final String vendor;
        @SerializedName("customer_id")
        public final String customerId;
        @SerializedName("makeup_version")
        public final int makeupVersion;
        public final long lastModified;
        private final List<SkuItem> items;
        @SerializedName("supported_patterns")
        private final List<SupportedPattern> supportedPatterns;

        /**
         * Defaults that Gson keeps for missing keys, with empty lists so the getters have a list
         * to wrap.
         */
        SkuSet2()
        {
            this.skuSetId = "";
            this.type = "";
            this.name = "";
            this.thumbnail = "";
            this.shoppingUrl = "";
            this.vendor = "";
            this.customerId = "";
            this.makeupVersion = 0;
            this.lastModified = 0;
            this.items = Collections.emptyList();
            this.supportedPatterns = Collections.emptyList();
        }

        /** From a stored SKU set: the customer id is read from its metadata JSON (the vendor when absent). */
        public SkuSet2(String skuSetId, String type, String name, String thumbnail, String shoppingUrl, String vendor, long lastModified, int makeupVersion, String metadataJson, List<SkuItem> items, List<SupportedPattern> supportedPatterns)
        {
            this(skuSetId, type, name, thumbnail, shoppingUrl, vendor, customerIdOf(metadataJson, vendor), makeupVersion, lastModified, items, supportedPatterns);
        }

        /**
         * From a stored SKU set for upload: vendor, customer id and makeup version come from its
         * extra-info JSON (empty / 0 when absent); the set has no fields for its start and end dates.
         */
        public SkuSet2(String skuSetId, String type, String name, String thumbnail, String shoppingUrl, long startDate, long endDate, long lastModified, String extraInfo, List<SkuItem> items, List<SupportedPattern> supportedPatterns)
        {
            // The extra-info text is parsed separately for each of the three values. For example,
            // {"vendor":"V","makeup_version":3} with no customer_id gives vendor "V", customer id
            // "V" and version 3.
            this(skuSetId, type, name, thumbnail, shoppingUrl, extraOf(extraInfo).optString("vendor", ""),
                    customerIdOf(extraInfo, extraOf(extraInfo).optString("vendor", "")), extraOf(extraInfo).optInt("makeup_version", 0),
                    lastModified, items, supportedPatterns);
        }

        /**
         * Null or malformed text gives an empty object, so the opt lookups then return their
         * defaults.
         */
        private static org.json.JSONObject extraOf(String extraInfo)
        {
            try {
                return new org.json.JSONObject(extraInfo);
            } catch (org.json.JSONException | NullPointerException e) {
                return new org.json.JSONObject();
            }
        }

        /**
         * The vendor is the fallback in every failing case. For example, {"customer_id":"C"} gives
         * "C", while {} or unparseable text gives the vendor.
         */
        private static String customerIdOf(String metadataJson, String vendor)
        {
            try {
                return new org.json.JSONObject(metadataJson).optString("customer_id", vendor);
            } catch (org.json.JSONException | NullPointerException e) {
                return vendor;
            }
        }

        /**
         * Stores both lists as given; the getters only wrap them, so later changes by the caller
         * show through.
         */
        public SkuSet2(String skuSetId, String type, String name, String thumbnail, String shoppingUrl, String vendor, String customerId, int makeupVersion, long lastModified, List<SkuItem> items, List<SupportedPattern> supportedPatterns)
        {
            this.skuSetId = skuSetId;
            this.type = type;
            this.name = name;
            this.thumbnail = thumbnail;
            this.shoppingUrl = shoppingUrl;
            this.vendor = vendor;
            this.customerId = customerId;
            this.makeupVersion = makeupVersion;
            this.lastModified = lastModified;
            this.items = items;
            this.supportedPatterns = supportedPatterns;
        }

        public List<SkuItem> getItems()
        {
            return Collections.unmodifiableList(items);
        }

        public List<SupportedPattern> getSupportedPatterns()
        {
            return Collections.unmodifiableList(supportedPatterns);
        }
    }

    /**
     * Kept as the empty list when the reply has no "result" key, so getSkuSets then returns an
     * empty list.
     */
    private final List<SkuSetRecord> result = Collections.emptyList();

    /**
     * Builds a new list on each call, in record order. A record without a payload contributes a
     * null entry.
     */
    public List<SkuSet2> getSkuSets()
    {
        final List<SkuSet2> ret = new ArrayList<>();
        for (final SkuSetRecord record : this.result) {
            ret.add(record.payload);
        }
        return ret;
    }
}

/*
 * Answers questions about SKUs for the rest of the app by reading metadata and SkuInfo from one
 * data source. These cover titles, names, URLs, flags, entries and features, filtered lists of
 * SKUs and their vendors, and per-item facts such as purchase links, colours and slider visibility
 * parsed from the metadata's JSON. Many lookups take a preferNetwork flag that is passed straight
 * to the data source, and return null, an empty string or an UNDEFINED value when no info exists.
 * The perfect and no-SKU metadata objects from SkuManager2 are compared by reference and also
 * exposed under builtin and empty names. DataHandle and InfoCache are stateless singletons that
 * route their lookups through the default manager or SkuManager2.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku;

import android.text.TextUtils;

import com.google.common.collect.Collections2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuStyle;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit;
import com.pf.common.utility.CollectionUtils;
import com.pf.ymk.model.ItemSubType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class SkuManager {
    /**
     * Every instance lookup reads through this source; the constructor rejects null.
     */
    private final SkuDataSources.DataSource dataSource;

    SkuManager(SkuDataSources.DataSource dataSource) {
        this.dataSource = Objects.requireNonNull(dataSource);
    }

    /** The manager over the skus of the current consultation key. */
    public static SkuManager getInstance() {
        // Returns the default manager held by SkuManager2 rather than creating one.
        return SkuManager2.getDefaultSkuManager();
    }

    /** Downloads one SKU; the first result (its guid or the error) is emitted. */
    public io.reactivex.Maybe<Result<String>> downloadSku(SkuDownloadConfig config, String skuGuid) {
        // firstElement turns the download stream into a Maybe, which completes empty if the stream
        // ends without emitting anything.
        return SkuManager2.getInstance().downloadSkuByGuids(config, skuGuid).firstElement();
    }

    /**
     * Get SkuMetadata of a sku.
     */
    public SkuMetadata getSkuMetadata(String skuGuid) {
        // Reads with preferNetwork fixed to false.
        return findSkuMetadata(skuGuid, false);
    }

    /**
     * Find SkuMetadata of a sku.
     */
    public SkuMetadata findSkuMetadata(String skuGuid, boolean preferNetwork) {
        return dataSource.getSkuMetadata(skuGuid, preferNetwork);
    }

    /**
     * @param guid    main sku guid
     * @param subguid sub sku guid
     * @return sku metadata
     */
    public SkuMetadata lookupSkuMetadata(String guid, String subguid, Collection<String> assetPacks) {
        // Passes assetPacks straight to the data source. In this class it is either null or a
        // one-element set built by findListedMetadata.
        return dataSource.findSkuMetadata(guid, subguid, assetPacks);
    }

    /** The metadata of the SKU holding the item; the "Perfect" metadata when none is cached. */
    public SkuMetadata getSkuMetadata(String skuGuid, String itemGuid) {
        return lookupSkuMetadata(skuGuid, itemGuid, null);
    }

    /**
     * True for any non-null metadata other than the perfect metadata. The perfect metadata counts
     * only when the asked guid is itself the perfect SKU, so if the lookup yields it for any other
     * guid, the result is false.
     */
    public boolean isDownloaded(String skuGuid, String itemGuid) {
        SkuMetadata metadata = getSkuMetadata(skuGuid, itemGuid);
        return metadata != null && (metadata != SkuManager2.PERFECT_METADATA || SkuManager2.isPerfect(skuGuid));
    }

    /**
     * Get SkuMetadata Entry.
     */
    public SkuMetadata.Entry getSkuEntry(String skuGuid, String entryId, boolean preferNetwork) {
        SkuMetadata skuMetadata = dataSource.getSkuMetadata(skuGuid, preferNetwork);
        // The perfect metadata yields null at once, by reference comparison. Otherwise the first
        // entry whose id equals entryId is returned, or null when none matches.
        if (skuMetadata == SkuManager2.PERFECT_METADATA) {
            return null;
        }

        for (SkuMetadata.Entry entry : skuMetadata.getEntries()) {
            if (entry.getId().equals(entryId)) {
                return entry;
            }
        }

        return null;
    }

    /**
     * Get SkuMetadata sub item.
     */
    public SkuMetadata.Feature getSkuSubItem(String skuGuid, String subItemGuid, boolean preferNetwork) {
        SkuMetadata skuMetadata = dataSource.getSkuMetadata(skuGuid, preferNetwork);
        // Same scheme as getSkuEntry, but features are matched by key.
        if (skuMetadata == SkuManager2.PERFECT_METADATA) {
            return null;
        }

        for (SkuMetadata.Feature subItem : skuMetadata.getFeatures()) {
            if (subItem.getKey().equals(subItemGuid)) {
                return subItem;
            }
        }

        return null;
    }

    /**
     * The SkuInfo getters from here on share one shape: ask the data source, then read a field, or
     * fall back when no info exists. Title, description, brand, category, URL and panel getters
     * fall back to null; text getters fall back to an empty string; button getters fall back to
     * UNDEFINED.
     */
    public String getSkuTitle(String skuGuid, boolean preferNetwork) {
        SkuInfo skuInfo = dataSource.getSkuInfo(skuGuid, preferNetwork);
        return skuInfo != null ? skuInfo.getTitle() : null;
    }

    /**
     * Get Sku description.
     */
    public String getSkuDescription(String skuGuid, boolean preferNetwork) {
        SkuInfo skuInfo = dataSource.getSkuInfo(skuGuid, preferNetwork);
        return skuInfo != null ? skuInfo.getDescription() : null;
    }

    public String getSkuBrand(String skuGuid, boolean preferNetwork) {
        SkuInfo skuInfo = dataSource.getSkuInfo(skuGuid, preferNetwork);
        return skuInfo != null ? skuInfo.getBrand() : null;
    }

    public PanelDataCenter.PanelType getSkuPanelType(String skuGuid, boolean preferNetwork) {
        SkuInfo skuInfo = dataSource.getSkuInfo(skuGuid, preferNetwork);
        return skuInfo != null ? skuInfo.getPanelType() : null;
    }

    /**
     * Get Sku category.
     */
    public String getSkuCategory(String skuGuid, boolean preferNetwork) {
        SkuInfo skuInfo = dataSource.getSkuInfo(skuGuid, preferNetwork);
        return skuInfo != null ? skuInfo.getCategory() : null;
    }

    public String getSkuImageUrl(String skuGuid, boolean preferNetwork) {
        SkuInfo skuInfo = dataSource.getSkuInfo(skuGuid, preferNetwork);
        return skuInfo != null ? skuInfo.getImageUrl() : null;
    }

    public String getSkuThumbnailUrl(String skuGuid, boolean preferNetwork) {
        SkuInfo skuInfo = dataSource.getSkuInfo(skuGuid, preferNetwork);
        return skuInfo != null ? skuInfo.getThumbnailUrl() : null;
    }

    public String getSkuIconUrl(String skuGuid, boolean preferNetwork) {
        SkuInfo skuInfo = dataSource.getSkuInfo(skuGuid, preferNetwork);
        return skuInfo != null ? skuInfo.getIconUrl() : null;
    }

    public PanelDataCenter.PanelType getSkuPanelData(String skuGuid, boolean preferNetwork) {
        SkuInfo skuInfo = dataSource.getSkuInfo(skuGuid, preferNetwork);
        return skuInfo != null ? skuInfo.getPanelData() : null;
    }

    public PanelDataCenter.PanelType getSkuPanelConfig(String skuGuid, boolean preferNetwork) {
        SkuInfo skuInfo = dataSource.getSkuInfo(skuGuid, preferNetwork);
        return skuInfo != null ? skuInfo.getPanelConfig() : null;
    }

    public String getSkuDefaultText(String skuGuid, boolean preferNetwork) {
        SkuInfo skuInfo = dataSource.getSkuInfo(skuGuid, preferNetwork);
        return skuInfo != null ? skuInfo.getDefaultText() : "";
    }

    /**
     * Get Sku display name if it exists, otherwise get name.
     */
    public String getSkuDisplayName(String skuGuid, boolean preferNetwork) {
        SkuInfo skuInfo = dataSource.getSkuInfo(skuGuid, preferNetwork);
        if (skuInfo != null) {
            return !TextUtils.isEmpty(skuInfo.getDisplayName()) ? skuInfo.getDisplayName() : skuInfo.getName();
        }
        return "";
    }

    /**
     * Test if Sku has display name.
     */
    public boolean hasSkuDisplayName(String skuGuid, boolean preferNetwork) {
        SkuInfo skuInfo = dataSource.getSkuInfo(skuGuid, preferNetwork);
        return skuInfo != null && !TextUtils.isEmpty(skuInfo.getDisplayName());
    }

    /**
     * Get Sku display name if it exists, otherwise get short name.
     */
    public String getSkuShortName(String skuGuid, boolean preferNetwork) {
        SkuInfo skuInfo = dataSource.getSkuInfo(skuGuid, preferNetwork);
        if (skuInfo != null) {
            return !TextUtils.isEmpty(skuInfo.getDisplayName()) ? skuInfo.getDisplayName() : skuInfo.getShortName();
        }
        return "";
    }

    public String getSkuNote(String skuGuid, boolean preferNetwork) {
        SkuInfo skuInfo = dataSource.getSkuInfo(skuGuid, preferNetwork);
        return skuInfo != null ? skuInfo.getNote() : "";
    }

    /**
     * Get Sku attribute.
     */
    public String getSkuAttribute(String skuGuid, String name, boolean preferNetwork) {
        SkuInfo skuInfo = dataSource.getSkuInfo(skuGuid, preferNetwork);
        return skuInfo != null ? skuInfo.getAttribute(name) : "";
    }

    /**
     * Get Sku attribute value.
     */
    public String getSkuAttributeValue(String skuGuid, String key, boolean preferNetwork) {
        SkuInfo skuInfo = dataSource.getSkuInfo(skuGuid, preferNetwork);
        return skuInfo != null ? skuInfo.getAttributeValue(key) : "";
    }

    /**
     * Get Sku style name.
     */
    public String getSkuStyleName(String skuGuid, boolean preferNetwork) {
        // The perfect SKU is answered with a localised resource string before the data source is
        // consulted.
        if (SkuManager2.isPerfectGuid(skuGuid)) {
            return Globals.getAppContext().getString(R.string.common_perfect_style);
        }

        SkuInfo skuInfo = dataSource.getSkuInfo(skuGuid, preferNetwork);
        return skuInfo != null ? skuInfo.getStyleName() : "";
    }

    public String getSkuStyleLabel(String skuGuid, boolean preferNetwork) {
        // Same perfect-SKU short cut as getSkuStyleName.
        if (SkuManager2.isPerfectGuid(skuGuid)) {
            return Globals.getAppContext().getString(R.string.common_perfect_style);
        }

        SkuInfo skuInfo = dataSource.getSkuInfo(skuGuid, preferNetwork);
        return skuInfo != null ? skuInfo.getStyleLabel() : "";
    }

    public String getSkuTextByKey(String skuGuid, String key, boolean preferNetwork) {
        SkuInfo skuInfo = dataSource.getSkuInfo(skuGuid, preferNetwork);
        return skuInfo != null ? skuInfo.getTextByKey(key) : "";
    }

    public String getSkuAltText(String skuGuid, String key, boolean preferNetwork) {
        SkuInfo skuInfo = dataSource.getSkuInfo(skuGuid, preferNetwork);
        return skuInfo != null ? skuInfo.getAltText(key) : "";
    }

    public String getSkuExtraText(String skuGuid, String extraTextKey, boolean preferNetwork) {
        SkuInfo skuInfo = dataSource.getSkuInfo(skuGuid, preferNetwork);
        return skuInfo != null ? skuInfo.getExtraText(extraTextKey) : "";
    }

    public String getSkuFallbackName(String skuGuid, boolean preferNetwork) {
        SkuInfo skuInfo = dataSource.getSkuInfo(skuGuid, preferNetwork);
        if (skuInfo != null) {
            // Returns the display name when it is non-empty, otherwise the fallback name; an empty
            // string when no info exists.
            return !TextUtils.isEmpty(skuInfo.getDisplayName()) ? skuInfo.getDisplayName() : skuInfo.getFallbackName();
        }
        return "";
    }

    public SkuInfo.ButtonAction getSkuButtonAction(String skuGuid, boolean preferNetwork) {
        SkuInfo skuInfo = dataSource.getSkuInfo(skuGuid, preferNetwork);
        return skuInfo != null ? skuInfo.getButtonAction() : SkuInfo.ButtonAction.UNDEFINED;
    }

    public SkuInfo.ButtonImage getSkuButtonImage(String skuGuid, boolean preferNetwork) {
        SkuInfo skuInfo = dataSource.getSkuInfo(skuGuid, preferNetwork);
        return skuInfo != null ? skuInfo.getButtonImage() : SkuInfo.ButtonImage.UNDEFINED;
    }

    public boolean hasSkuFlag(String skuGuid, String flag, boolean preferNetwork) {
        SkuInfo skuInfo = dataSource.getSkuInfo(skuGuid, preferNetwork);
        return skuInfo != null && skuInfo.hasFlag(flag);
    }

    public boolean hasSkuTag(String skuGuid, String tag, boolean preferNetwork) {
        SkuInfo skuInfo = dataSource.getSkuInfo(skuGuid, preferNetwork);
        return skuInfo != null && skuInfo.hasTag(tag);
    }

    /**
     * Availability here means only that the data source returns some SkuInfo for the guid.
     */
    public boolean isSkuAvailable(String skuGuid, boolean preferNetworkIfAbsentOrExpired) {
        return dataSource.getSkuInfo(skuGuid, preferNetworkIfAbsentOrExpired) != null;
    }

    /**
     * Get SkuMetadata list with SkuFilter.
     */
    public List<SkuMetadata> getSkusWithFilter(SkuFilterSetting skuFilter) {
        List<SkuMetadata> skuMetadataList = new ArrayList<>();

        // The second argument to querySkus is fixed to true here. Every queried guid is logged
        // before filtering, and each rejection below is logged with its reason.
        List<SkuMetadata> skuMetadataFromDB = dataSource.querySkus(skuFilter.type, true, skuFilter.subTypes);
        ConsultationModeUnit.logInfo("SkuManager",
                "[getSkusWithFilter] all skus in type " + skuFilter.type + " is " +
                        Collections2.transform(skuMetadataFromDB, SkuManager::getSkuLogName));
        ConsultationModeUnit.logInfo("SkuManager",
                "[getSkusWithFilter] setting support mode " + skuFilter.supportedModes +
                        " white list " + skuFilter.whiteList +
                        " includeNonDeletedSkus " + skuFilter.includeNonDeletedSkus +
                        " useOnlyWhiteListSkus " + skuFilter.useOnlyWhiteListSkus);

        // Checks run in this order, and the first one that decides wins. First, an unsupported
        // mode, no entries, or a MAKEUP_COLLECTION without extraFlag drops the SKU. Next, a
        // white-listed SKU is kept even if deleted. Otherwise the SKU is kept only when it is not
        // deleted, includeNonDeletedSkus is set and useOnlyWhiteListSkus is not. For example, a
        // deleted SKU on the white list is kept, while the same SKU off the list is dropped. The
        // output keeps the query's order.
        for (SkuMetadata skuMetadata : skuMetadataFromDB) {
            if (!skuFilter.supportedModes.contains(SupportedMode.fromMetadata(skuMetadata))) {
                ConsultationModeUnit.logInfo("SkuManager",
                        "[getSkusWithFilter] " + skuMetadata.getGuid() + " is filtered by SupportedMode" +
                                ", its SupportedMode=" + SupportedMode.fromMetadata(skuMetadata));
                continue;
            }
            // SKUs without entries are dropped without a log line, even when white-listed.
            if (CollectionUtils.isEmpty(skuMetadata.getEntries())) {
                continue;
            }
            if (!skuFilter.extraFlag && TextUtils.equals("MAKEUP_COLLECTION", skuMetadata.getType())) {
                continue;
            }
            if (skuFilter.whiteList.contains(skuMetadata.getGuid())) {
                skuMetadataList.add(skuMetadata);
                continue;
            }
            if (!skuFilter.useOnlyWhiteListSkus && skuFilter.includeNonDeletedSkus && !skuMetadata.isDeleted()) {
                skuMetadataList.add(skuMetadata);
                continue;
            }
            ConsultationModeUnit.logInfo("SkuManager",
                    "[getSkusWithFilter] " + skuMetadata.getGuid() + " is filtered" +
                            ", isDeleted=" + skuMetadata.isDeleted());
        }
        ConsultationModeUnit.logInfo("SkuManager", "[getSkusWithFilter] return skus with size " + skuMetadataList.size());
        return skuMetadataList;
    }

    /**
     * Null-safe name for the log line, since the query result is logged before it is filtered.
     */
    private static String getSkuLogName(SkuMetadata skuMetadata) {
        return skuMetadata != null ? skuMetadata.getGuid() : "NullMetadata";
    }

    /**
     * Get a list of vendors of the skus with filter, one per display name,
     * sorted by display name.
     */
    public List<SkuStyle> getSkuVendors(SkuFilterSetting skuFilter) {
        // Keeps the first SKU for each display name and skips later SKUs whose display name
        // matches one already kept; the list is sorted afterwards.
        List<SkuStyle> vendors = new ArrayList<>();
        ConsultationModeUnit.logInfo("SkuManager", "[getSkuVendors] filter setting " + skuFilter);
        for (SkuMetadata skuMetadata : getSkusWithFilter(skuFilter)) {
            SkuStyle vendor = new SkuStyle(skuMetadata);
            boolean exist = false;
            for (SkuStyle v : vendors) {
                if (vendor.getDisplayName().equals(v.getDisplayName())) {
                    exist = true;
                }
            }
            if (!exist) {
                vendors.add(vendor);
            }
        }
        Collections.sort(vendors, SkuManager::compareVendors);
        ConsultationModeUnit.logInfo("SkuManager", "[getSkuVendors] return with vendor size " + vendors.size());
        return vendors;
    }

    /**
     * Plain String.compareTo, so the ordering is case-sensitive and by character code.
     */
    private static int compareVendors(SkuStyle vendor1, SkuStyle vendor2) {
        return vendor1.getDisplayName().compareTo(vendor2.getDisplayName());
    }

    /**
     * Splits the filtered SKUs by whether they have a brand id. Branded SKUs are deduplicated by
     * vendor code and listed first; the rest are deduplicated by id and follow. Each group keeps
     * the first SKU seen, in the filter's order, and nothing is sorted, unlike getSkuVendors.
     */
    public List<SkuStyle> getSkuVendorsGrouped(SkuFilterSetting skuFilter) {
        List<SkuStyle> vendors = new ArrayList<>();
        List<SkuMetadata> skuWithoutKeyList = new ArrayList<>();

        ConsultationModeUnit.logInfo("SkuManager", "[getSkuVendors] filter setting " + skuFilter);

        List<SkuStyle> vendorWithKeyList = new ArrayList<>();
        for (SkuMetadata skuMetadata : getSkusWithFilter(skuFilter)) {
            if (TextUtils.isEmpty(skuMetadata.getBrandId())) {
                skuWithoutKeyList.add(skuMetadata);
            } else {
                SkuStyle vendor = new SkuStyle(skuMetadata);
                boolean exist = false;
                for (SkuStyle v : vendorWithKeyList) {
                    if (vendor.getCode().equals(v.getCode())) {
                        exist = true;
                    }
                }
                if (!exist) {
                    vendorWithKeyList.add(vendor);
                }
            }
        }
        vendors.addAll(vendorWithKeyList);

        List<SkuStyle> vendorWithoutKeyList = new ArrayList<>();
        for (SkuMetadata skuMetadata : skuWithoutKeyList) {
            SkuStyle vendor = new SkuStyle(skuMetadata);
            boolean exist = false;
            for (SkuStyle v : vendorWithoutKeyList) {
                if (vendor.getId() == v.getId()) {
                    exist = true;
                }
            }
            if (!exist) {
                vendorWithoutKeyList.add(vendor);
            }
        }
        vendors.addAll(vendorWithoutKeyList);
        return vendors;
    }

    /** Lookups of SKUs and their items by guid, for pages that show product names. */
    public static DataHandle getDataHandle() {
        return DataHandle.INSTANCE;
    }

    /**
     * Alias of getDataHandle that returns the same instance.
     */
    public static DataHandle getDataHandler() {
        return getDataHandle();
    }

    public static final class DataHandle {
        /**
         * Holds no state, so one shared instance serves every caller.
         */
        static final DataHandle INSTANCE = new DataHandle();

        private DataHandle() {
        }

        /**
         * The SKU of the feature type that has the item, among the white-listed SKUs when a white
         * list is given; the perfect (no-brand) SKU when none has it.
         */
        public SkuMetadata findMetadata(String type, String itemGuid, java.util.Collection<String> whiteList) {
            // Only the type and all supported modes are set; other filter settings keep the
            // builder's defaults.
            SkuFilterSetting filter = new SkuFilterSetting.SkuQueryBuilder().setType(type)
                    .setSupportedModes(SupportedMode.ALL_MODES).build();
            // The filter comes from the default manager. A null or empty white list applies no
            // white-list restriction. The first SKU with an item of that guid wins, so the result
            // follows getSkusWithFilter's order.
            for (SkuMetadata sku : SkuManager2.getDefaultSkuManager().getSkusWithFilter(filter)) {
                if (whiteList != null && !whiteList.isEmpty() && !whiteList.contains(sku.getGuid())) {
                    continue;
                }
                for (SkuMetadata.Item item : sku.getItems()) {
                    if (android.text.TextUtils.equals(item.getItemGuid(), itemGuid)) {
                        return sku;
                    }
                }
            }
            return SkuManager2.PERFECT_METADATA;
        }

        /** The colour code of the SKU's first palette, "" when the SKU or its colours are unknown. */
        public String getProductColorCode(String skuGuid, boolean preferNetwork) {
            SkuMetadata sku = SkuManager.getInstance().findSkuMetadata(skuGuid, preferNetwork);
            if (sku == null || sku.getPaletteColors() == null || sku.getPaletteColors().isEmpty()) {
                return "";
            }
            // Takes the first value in the palette map's iteration order.
            return sku.getPaletteColors().values().iterator().next();
        }

        /**
         * Item names come from SkuManager2, not from this class's data source.
         */
        public String findItemName(String skuGuid, String itemGuid, boolean preferNetwork) {
            return SkuManager2.getInstance().getItemName(skuGuid, itemGuid, preferNetwork);
        }

        public SkuMetadata findSkuMetadata(String type, String itemGuid, java.util.Collection<String> whiteList) {
            return findMetadata(type, itemGuid, whiteList);
        }

        public String getSkuLocalName(String skuGuid, String itemGuid, boolean preferNetwork) {
            return findItemName(skuGuid, itemGuid, preferNetwork);
        }

        /** The shade name of the item (its display name). */
        public String getSkuColorName(String skuGuid, String itemGuid, boolean preferNetwork) {
            return findSkuValue(skuGuid, itemGuid, preferNetwork);
        }

        /** The value shown for the item (its display name). */
        public String findSkuValue(String skuGuid, String itemGuid, boolean preferNetwork) {
            return SkuManager2.getInstance().getItemDisplayName(skuGuid, itemGuid, preferNetwork);
        }
    }

    /**
     * Get skus by type.
     */
    public List<SkuMetadata> getSkusByType(String type, ItemSubType... subTypes) {
        // The varargs sub types become a list, which is empty when none are given.
        return dataSource.querySkus(type, true, Arrays.asList(subTypes));
    }

    // Names SkuUnit uses for the members above and for SkuManager2's builtin and empty SKUs.

    public static final SkuMetadata BUILTIN_SKU = SkuManager2.PERFECT_METADATA;
    public static final SkuMetadata EMPTY_SKU = SkuManager2.NO_SKU_METADATA;

    /**
     * These four helpers delegate unchanged to SkuManager2.
     */
    public static boolean isBuiltin(SkuMetadata metadata) {
        return SkuManager2.isPerfect(metadata);
    }

    public static boolean isBuiltinGuid(String guid) {
        return SkuManager2.isPerfectGuid(guid);
    }

    public static boolean isEmptySku(SkuMetadata metadata) {
        return SkuManager2.isNoSku(metadata);
    }

    public static boolean matchesSubTypes(SkuMetadata metadata, Collection<ItemSubType> subTypes) {
        return SkuManager2.matchesAny(metadata, subTypes);
    }

    public String getTitle(String skuGuid, boolean preferNetwork) {
        return getSkuTitle(skuGuid, preferNetwork);
    }

    public String getDescription(String skuGuid, boolean preferNetwork) {
        return getSkuDescription(skuGuid, preferNetwork);
    }

    public SkuInfo.ButtonAction getButtonAction(String skuGuid, boolean preferNetwork) {
        return getSkuButtonAction(skuGuid, preferNetwork);
    }

    public SkuInfo.ButtonImage getButtonImage(String skuGuid, boolean preferNetwork) {
        return getSkuButtonImage(skuGuid, preferNetwork);
    }

    public String getIconUri(String skuGuid, boolean preferNetwork) {
        return getSkuIconUrl(skuGuid, preferNetwork);
    }

    /**
     * Reads the same icon URL as getIconUri, so the two always agree.
     */
    public String getDefaultIconUri(String skuGuid, boolean preferNetwork) {
        return getSkuIconUrl(skuGuid, preferNetwork);
    }

    /**
     * The alternate icon is the SKU's thumbnail URL.
     */
    public String getAltIconUri(String skuGuid, boolean preferNetwork) {
        return getSkuThumbnailUrl(skuGuid, preferNetwork);
    }

    /**
     * The detail URI is the SKU's image URL.
     */
    public String getDetailUri(String skuGuid, boolean preferNetwork) {
        return getSkuImageUrl(skuGuid, preferNetwork);
    }

    /** White-listed SKUs are found even when hidden from the list. */
    private SkuMetadata findListedMetadata(String skuGuid, String itemGuid, boolean whiteListed) {
        // A white-listed lookup passes a one-element set holding the SKU's own guid as the asset
        // packs; otherwise null is passed.
        return lookupSkuMetadata(skuGuid, itemGuid, whiteListed ? Collections.singleton(skuGuid) : null);
    }

    /**
     * Serialises the metadata to JSON on every call and returns the first object in the named
     * array whose id matches. The id is read from guidKey, falling back to "guid", then "id", then
     * an empty string. So {"guid":"a"} matches "a" for any guidKey it lacks, and a null guid never
     * matches. Null metadata or a missing array gives null.
     */
    private static org.json.JSONObject findJsonByGuid(SkuMetadata metadata, String arrayName, String guidKey, String guid) {
        org.json.JSONArray array = metadata != null ? metadata.toJson().optJSONArray(arrayName) : null;
        if (array == null) {
            return null;
        }
        for (int i = 0; i < array.length(); i++) {
            org.json.JSONObject o = array.optJSONObject(i);
            if (o != null && TextUtils.equals(guid, o.optString(guidKey, o.optString("guid", o.optString("id"))))) {
                return o;
            }
        }
        return null;
    }

    public boolean hasDetail(String skuGuid, boolean whiteListed) {
        SkuMetadata metadata = findListedMetadata(skuGuid, null, whiteListed);
        org.json.JSONArray details = metadata != null ? metadata.toJson().optJSONArray("details") : null;
        // True only when a details array exists with at least one element; white-listing changes
        // only which metadata is found.
        return details != null && details.length() > 0;
    }

    public static boolean isBlockedGuid(String skuGuid) {
        return SkuManager2.getInstance().isExcluded(skuGuid);
    }

    /**
     * Returns the first palette link whose item guid equals itemGuid; null metadata is treated as
     * having no links.
     */
    public SkuMetadata.SkuLink findSkuInfo(String skuGuid, String itemGuid, boolean whiteListed) {
        SkuMetadata metadata = findListedMetadata(skuGuid, itemGuid, whiteListed);
        for (SkuMetadata.SkuLink link : metadata != null ? metadata.getPaletteGuids() : Collections.<SkuMetadata.SkuLink>emptyList()) {
            if (TextUtils.equals(itemGuid, link.getItemGuid())) {
                return link;
            }
        }
        return null;
    }

    /** A linked item is bought through the flagged link of the SKU when it has none of its own. */
    public SkuMetadata.SkuLink findSkuInfoForPurchase(String skuGuid, String itemGuid, boolean whiteListed) {
        // The item's own link takes precedence. Otherwise the first flagged link of the same SKU
        // is returned, or null when none is flagged. The metadata is looked up again for this
        // second pass.
        SkuMetadata.SkuLink own = findSkuInfo(skuGuid, itemGuid, whiteListed);
        if (own != null) {
            return own;
        }
        SkuMetadata metadata = findListedMetadata(skuGuid, itemGuid, whiteListed);
        for (SkuMetadata.SkuLink link : metadata != null ? metadata.getPaletteGuids() : Collections.<SkuMetadata.SkuLink>emptyList()) {
            if (link.isFlagged()) {
                return link;
            }
        }
        return null;
    }

    /** The item's colors as comma-separated hex without '#'; empty when the item has none. */
    public String getColorString(String skuGuid, String itemGuid, boolean whiteListed) {
        // Null metadata, or no matching item, gives an empty string.
        org.json.JSONObject item = findJsonByGuid(findListedMetadata(skuGuid, itemGuid, whiteListed), "items", "itemGUID", itemGuid);
        if (item == null) {
            return "";
        }
        // colors may be a JSON array or a plain value. A non-array value is returned as its string
        // form, and a missing key as an empty string.
        org.json.JSONArray colors = item.optJSONArray("colors");
        if (colors == null) {
            return item.optString("colors", "");
        }
        // Array elements are joined with commas in order, so ["ff0000","00ff00"] becomes
        // "ff0000,00ff00"; an empty array gives an empty string.
        List<String> values = new ArrayList<>();
        for (int i = 0; i < colors.length(); i++) {
            values.add(colors.optString(i));
        }
        return TextUtils.join(",", values);
    }

    public boolean isFirstSliderHidden(String skuGuid, String itemGuid, boolean whiteListed) {
        // A missing item, or a missing key, reads as not hidden.
        org.json.JSONObject item = findJsonByGuid(findListedMetadata(skuGuid, itemGuid, whiteListed), "items", "itemGUID", itemGuid);
        return item != null && item.optBoolean("hideFirstSlider", false);
    }

    public boolean isSecondSliderHidden(String skuGuid, String itemGuid, boolean whiteListed) {
        org.json.JSONObject item = findJsonByGuid(findListedMetadata(skuGuid, itemGuid, whiteListed), "items", "itemGUID", itemGuid);
        return item != null && item.optBoolean("hideSecondSlider", false);
    }

    public static InfoCache getInfoCache() {
        return InfoCache.INSTANCE;
    }

    /** Palette, ownership and subscription facts read from the cached SKU metadata. */
    public static final class InfoCache {
        static final InfoCache INSTANCE = new InfoCache();

        private InfoCache() {
        }

        /**
         * Queries every SKU of the type with no sub-type filter and returns true as soon as any of
         * them marks that palette hidden.
         */
        public boolean isPaletteHidden(String type, String paletteId) {
            for (SkuMetadata metadata : getInstance().getSkusByType(type)) {
                org.json.JSONObject palette = findJsonByGuid(metadata, "palettes", "paletteGUID", paletteId);
                if (palette != null && palette.optBoolean("hidden", false)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Linked means only that the SKU's palettes contain an entry with that id.
         */
        public boolean isSkuPaletteLinked(String skuGuid, String paletteId) {
            return findJsonByGuid(getInstance().getSkuMetadata(skuGuid), "palettes", "paletteGUID", paletteId) != null;
        }

        /** The ids subscribed under the key (a SKU type); empty when none are stored. */
        public List<String> getSubscribedIds(String key) {
            return SkuManager2.getInstance().getSubscribedIds(key);
        }

        /**
         * Owned means only that the SKU's items contain an entry with that guid.
         */
        public boolean isOwnedBy(String skuGuid, String itemGuid) {
            return findJsonByGuid(getInstance().getSkuMetadata(skuGuid), "items", "itemGUID", itemGuid) != null;
        }

        /**
         * Null when the JSON has no subscriptionId key; optLong gives 0 for a value that is not a
         * number.
         */
        public Long getSubscriptionId(String skuGuid) {
            org.json.JSONObject json = getInstance().getSkuMetadata(skuGuid).toJson();
            return json.has("subscriptionId") ? json.optLong("subscriptionId") : null;
        }
    }

    /**
     * Reads with preferNetwork fixed to false, and returns an empty string when no info exists.
     */
    public String getSkuCustomText(String skuGuid, String key) {
        SkuInfo info = dataSource.getSkuInfo(skuGuid, false);
        return info != null ? info.getCustomText(key) : "";
    }
}

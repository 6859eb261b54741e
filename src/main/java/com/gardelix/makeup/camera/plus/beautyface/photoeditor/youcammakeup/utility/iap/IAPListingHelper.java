/*
 * Builds the listing items for premium makeup collections from three sources: collections stored
 * in the panel database, the in-memory in-place and promotion caches, and a metadata JSON map kept
 * in preferences. Database rows become ListingItem objects whose selected flag starts from the
 * row's read state, returned in reverse of the query order. getCollectionCache merges the
 * ListingData snapshots of IAPInplaceHelper and IapPromotionHelper into one set of payloads and
 * metadata.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap;

import com.google.common.collect.Lists;
import com.google.gson.reflect.TypeToken;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.collection.MakeupCollectionInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.makeup.MakeupItemMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.YmkDatabase;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.event.shop.ShopItem;
import com.pf.common.gson.GsonHolder;
import com.pf.common.utility.Log;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.Single;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public final class IAPListingHelper
{
    /**
     * Runs the database query on the io scheduler, parses each row's collection meta JSON with
     * Gson into a Payload and reverses the list, so rows A, B, C come out as C, B, A.
     */
    public static Single<Collection<ListingItem>> fetchCollectionsFlow()
    {
        return
            PanelDataCenter.getCollectionItems()
            .subscribeOn(Schedulers.io())
            .map(IAPListingHelper::toCollectionItems)
            .map(IAPListingHelper::reverseList);
    }

    private static List<ListingItem> toCollectionItems(final Collection<MakeupCollectionInfo> collectionList) throws Exception {
        final List<ListingItem> items = Lists.newArrayList();

        for (final MakeupCollectionInfo i : collectionList) {
            final IAPWebStoreHelper.Payload payload = GsonHolder.GSON.fromJson(i.getCollectionMeta(), IAPWebStoreHelper.Payload.class);
            items.add(new ListingItem(payload, i.isRead()));
        }

        return items;
    }

    private static Collection<ListingItem> reverseList(final List<ListingItem> items) throws Exception {
        return Lists.reverse(Lists.newArrayList(items));
    }

    public static Single<Boolean> getPanelAvailability(final String guid)
    {
        return
            PanelDataCenter.checkCollectionExists(guid);
    }

    /**
     * Queries the look GUIDs of the premium makeup source type for the given modes on the database
     * query scheduler and returns them in reverse order.
     */
    public static Single<Collection<String>> getSupportedCollections(final List<PanelDataCenter.SupportMode> modes)
    {
        return Single.fromCallable((Callable<Collection<String>>)() -> fetchSupportedCollections(modes))
            .subscribeOn(YmkDatabase.queryScheduler)
            .map(IAPListingHelper::reverseCollection);
    }

    private static Collection<String> fetchSupportedCollections(final List<PanelDataCenter.SupportMode> modes) throws Exception {
        return PanelDataCenter.getLookGuids(Collections.singletonList(YMKPrimitiveData.SourceType.MAKEUP_PREMIUM), modes);
    }

    private static Collection<String> reverseCollection(final Collection<String> collection) throws Exception {
        return Lists.reverse(Lists.newArrayList(collection));
    }

    /**
     * Order is natural promotions, then costume promotions, then active promotion items; addAll
     * copies the lazy views from IAPInplaceHelper into a plain list at this point.
     */
    public static List<ListingItem> getAllItems()
    {
        final List<ListingItem> items = new ArrayList<ListingItem>();

        items.addAll(IAPInplaceHelper.getPromotedPayloads(ShopItem.PromotionPlace.PROMOTE_NATURAL));
        items.addAll(IAPInplaceHelper.getPromotedPayloads(ShopItem.PromotionPlace.PROMOTE_COSTUME));
        items.addAll(IapPromotionHelper.getActivePayloadItems());

        return items;
    }

    /**
     * Every payload from both sources is kept, duplicates included. For metadata under the same
     * GUID, the promotion snapshot's entry replaces the in-place one because it is put second.
     */
    static ListingData getCollectionCache()
    {
        final ListingData inplace = IAPInplaceHelper.getCollectionState();
        final ListingData download = IapPromotionHelper.snapshot();

        final List<IAPWebStoreHelper.Payload> payloads = new ArrayList<>();
        final Map<String, MakeupItemMetadata> metadataMap = new HashMap<>();

        payloads.addAll(inplace.getPayloads());
        payloads.addAll(download.getPayloads());

        metadataMap.putAll(inplace.getMetadataMap());
        metadataMap.putAll(download.getMetadataMap());

        return new ListingData(payloads, metadataMap);
    }

    /**
     * Preferences hold a JSON object that maps a GUID to a metadata JSON string. A missing map, a
     * missing GUID or a value that fails to parse each yield MakeupItemMetadata.EMPTY, and parse
     * failures are logged.
     */
    public static MakeupItemMetadata loadItemMetadata(final String guid)
    {
        final String json = PreferenceHelper.getCollectionItemMetadataJson();
        final Type type = new TypeToken<Map<String, String>>() {}.getType();
        final Map<String, String> map = GsonHolder.GSON.fromJson(json, type);
        if (map != null) {
            final String value = map.get(guid);
            if (value != null) {
                try {
                    final JSONObject data = new JSONObject(value);
                    return new MakeupItemMetadata(data);
                } catch (Exception e) {
                    Log.error("IAPListingHelper", "", e);
                }
            }
        }

        return MakeupItemMetadata.EMPTY;
    }

    /**
     * Pairs payloads with the metadata of their sub-items, keeping the given collection and map by
     * reference.
     */
    static class ListingData
    {
        private final Collection<IAPWebStoreHelper.Payload> payloads;
        private final Map<String, MakeupItemMetadata> metadataMap;

        ListingData(
            final Collection<IAPWebStoreHelper.Payload> payloads,
            final Map<String, MakeupItemMetadata> metadataMap)
        {
            this.payloads = payloads;
            this.metadataMap = metadataMap;
        }

        Collection<IAPWebStoreHelper.Payload> getPayloads()
        {
            return payloads;
        }

        Map<String, MakeupItemMetadata> getMetadataMap()
        {
            return metadataMap;
        }

    }

    /**
     * A payload with a mutable selected flag: promoted items start selected, and database items
     * start with their read state.
     */
    public static final class ListingItem
    {
        private final IAPWebStoreHelper.Payload payload;
        private boolean selected;

        ListingItem(final IAPWebStoreHelper.Payload payload, final boolean selected)
        {
            this.payload = payload;
            this.selected = selected;
        }

        public IAPWebStoreHelper.Payload getPayload()
        {
            return payload;
        }

        public boolean isSelected()
        {
            return selected;
        }

        public void setSelected(final boolean selected)
        {
            this.selected = selected;
        }

    }

}

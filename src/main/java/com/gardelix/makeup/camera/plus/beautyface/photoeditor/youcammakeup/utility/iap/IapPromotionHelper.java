/*
 * Keeps an in-memory copy of promotional store collections, their payloads and the makeup item
 * metadata for the payloads' sub-items, all filled from two cache keys. refreshAll does two steps
 * in order. First, if PROMOTION_PAYLOADS has expired, it fetches the collection list, requests SKU
 * names in batches of 30 guids and writes both JSON results back to the cache keys, ignoring any
 * error. Then loadAllPromotions parses that cached JSON, loads metadata for every sub-item guid
 * and replaces the three static collections under the shared lock, clearing them if any step
 * fails. The readers take the same lock and expose only payloads whose collectionGUID is among the
 * loaded collection guids.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap;

import android.text.TextUtils;

import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.gson.reflect.TypeToken;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.makeup.MakeupItemMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.PayloadListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.CollectionListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.setting.StoreProvider;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.CacheKeys;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.DataHandlers;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.NetworkRequests.ConsultationResponseRequest;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.NetworkRequests.MakeupItemMetadataRequest;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.NetworkRequests.SkuNameRequest;
import com.pf.common.gson.GsonHolder;
import com.pf.common.utility.CacheStrategies;
import com.pf.common.utility.Log;
import com.pf.common.utility.CollectionUtils;

import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class IapPromotionHelper {
    /**
     * Metadata keyed by its own guid, filled by indexByGuid; readers fall back to
     * MakeupItemMetadata.EMPTY for keys that are missing.
     */
    private static final Map<String, MakeupItemMetadata> metadataByGuid = new ConcurrentHashMap<>();
    private static final Collection<IAPWebStoreHelper.Payload> payloads = new CopyOnWriteArrayList<>();
    /**
     * Guids of the collections parsed from PROMOTION_COLLECTIONS; a payload is shown only if its
     * collectionGUID is in this list.
     */
    private static final Collection<String> collectionGuids = new CopyOnWriteArrayList<>();

    /**
     * Guards the clear-then-fill replacement in cacheLoadedResults and clearOnError, so readers
     * never see the three collections half-replaced.
     */
    private static final Object lock = new Object();

    static IAPListingHelper.ListingData snapshot() {
        synchronized (lock) {
            // Collections2.filter returns a view, so the filter is evaluated when the caller
            // iterates, against the contents at that time rather than while the lock is held.
            Collection<IAPWebStoreHelper.Payload> active = Collections2.filter(payloads, p -> isCollectionActive(p));
            return new IAPListingHelper.ListingData(active, metadataByGuid);
        }

    }

    /**
     * A null payload counts as inactive.
     */
    private static boolean isCollectionActive(IAPWebStoreHelper.Payload payload) {
        return payload != null && collectionGuids.contains(payload.collectionGUID);
    }

    /**
     * Applies the same filter as snapshot, but wraps each payload in a ListingItem with the flag
     * set to true; both Guava calls return lazy views.
     */
    public static Collection<IAPListingHelper.ListingItem> getActivePayloadItems() {
        synchronized (lock) {
            return Collections2.transform(Collections2.filter(payloads, p -> isPayloadInActiveCollection(p)), p -> toPayloadItem(p));
        }
    }

    private static boolean isPayloadInActiveCollection(IAPWebStoreHelper.Payload p) {
        return p != null && collectionGuids.contains(p.collectionGUID);
    }

    private static IAPListingHelper.ListingItem toPayloadItem(IAPWebStoreHelper.Payload p) {
        return new IAPListingHelper.ListingItem(p, true);
    }

    // nonnull
    public static MakeupItemMetadata getMetadata(String templateId) {
        synchronized (lock) {
            MakeupItemMetadata metadata = metadataByGuid.get(templateId);
            // Returns EMPTY rather than null for an unknown id, including before the first load
            // and after a failed load cleared the map. A null templateId makes
            // ConcurrentHashMap.get throw NullPointerException.
            return metadata != null ? metadata : MakeupItemMetadata.EMPTY;
        }
    }

    public static io.reactivex.Completable refreshAll() {
        // For the China store nothing is fetched or loaded, and the in-memory caches keep whatever
        // they held before.
        if (StoreProvider.CURRENT.isChina()) {
            return io.reactivex.Completable.complete();
        }

        // onErrorComplete lets a failed network refresh fall through, so loadAllPromotions still
        // rebuilds the caches from whatever JSON is already stored.
        return fetchMakeupCollections().onErrorComplete().andThen(loadAllPromotions());
    }

    private static io.reactivex.Completable fetchMakeupCollections() {
        if (CacheKeys.PROMOTION_PAYLOADS.isExpired()) {
            // Holds the collection JSON from the first stage until the final stage writes both
            // cache keys together.
            final PromotionState state = new PromotionState();
            // concatMap requests one batch at a time in partition order, so the collected
            // responses are in the same order as the guids.
            return new ConsultationResponseRequest().setStrategy(CacheStrategies.Strategy.REFRESH_WHEN_EXPIRED).fetch()
                    .flattenAsObservable(response -> partitionCollectionGuids(state, response))
                    .concatMap(preComputedLists -> fetchSkuNames(preComputedLists))
                    .toList()
                    .doOnSuccess(responses -> cacheCollectionResult(state, responses))
                    .doOnError(error -> logCollectionFailure(error))
                    .ignoreElement();
        } else {
            return io.reactivex.Completable.complete();
        }
    }

    private static Iterable<List<String>> partitionCollectionGuids(PromotionState state, CollectionListResponse response)
            throws Exception {
        // Despite the field name, this stores the whole collection response as JSON, which
        // parseCollectionGuids later reads back.
        state.collectionGuid = GsonHolder.GSON.toJson(response);

        List<String> preComputedLists = new ArrayList<>();
        for (CollectionListResponse.CollectionEntry entry : response.getEntries()) {
            preComputedLists.add(entry.guid);
        }

        // For example, 65 guids give batches of 30, 30 and 5. With no entries there are no
        // batches, toList emits an empty list, and the cache is left unchanged.
        return Lists.partition(preComputedLists, 30);
    }

    private static ObservableSource<PayloadListResponse> fetchSkuNames(List<String> p) throws Exception {
        return new SkuNameRequest(p).fetch().toObservable();
    }

    /**
     * Both keys are written only when both JSON strings are non-empty, so an empty response list
     * keeps the previous cache and its expiry state.
     */
    private static void cacheCollectionResult(PromotionState state, List responses) throws Exception {
        Log.debug("IAPPromotionHelper", "makeup collection success " + responses);
        if (!CollectionUtils.isEmpty(responses)) {
            state.payloadJson = GsonHolder.GSON.toJson(responses);
        }
        if (!TextUtils.isEmpty(state.collectionGuid)
                && !TextUtils.isEmpty(state.payloadJson)) {
            CacheKeys.PROMOTION_COLLECTIONS.set(state.collectionGuid);
            CacheKeys.PROMOTION_COLLECTIONS.save();
            CacheKeys.PROMOTION_PAYLOADS.set(state.payloadJson);
            CacheKeys.PROMOTION_PAYLOADS.save();
        }
    }

    private static void logCollectionFailure(Throwable error) throws Exception {
        Log.debug("IAPPromotionHelper", "makeup collection failed ", error);
    }

    /**
     * Takes no lock itself; both callers hold lock around it.
     */
    private static void clearCache() {
        metadataByGuid.clear();
        payloads.clear();
        collectionGuids.clear();
    }

    /**
     * Merges into the existing collections; it acts as a replacement only because
     * cacheLoadedResults clears them first.
     */
    private static void cacheAll(List<IAPWebStoreHelper.Payload> newPayloads,
                                 List<String> newCollectionGuids,
                                 Map<String, MakeupItemMetadata> newMetadata) {

        metadataByGuid.putAll(newMetadata);
        payloads.addAll(newPayloads);
        collectionGuids.addAll(newCollectionGuids);
    }

    private static io.reactivex.Completable loadAllPromotions() {

        // These lists capture the results of the earlier stages, because each later flatMap
        // replaces the value flowing down the chain.
        final List<IAPWebStoreHelper.Payload> newPayloads = new CopyOnWriteArrayList<>();
        final List<String> newCollectionGuids = new CopyOnWriteArrayList<>();

        return fetchCollectionGuids()
                .doOnSuccess(newCollectionGuids::addAll)
                .flatMap(p -> fetchPayloadsAfter(p))
                .doOnSuccess(newPayloads::addAll)
                .flatMap(p -> loadMetadataFor(p))
                .doOnSuccess(map -> cacheLoadedResults(newPayloads, newCollectionGuids, map))
                .doOnError(throwable -> clearOnError(throwable))
                .ignoreElement().onErrorComplete()
                ;
    }

    /**
     * Ignores the guid list; it only puts the payload parse after the collection parse in the
     * chain.
     */
    private static SingleSource<List<IAPWebStoreHelper.Payload>> fetchPayloadsAfter(List<String> p) throws Exception {
        return fetchPayloadList();
    }

    /**
     * Clearing and filling happen inside one lock, so a concurrent snapshot sees either the old
     * state or the new one.
     */
    private static void cacheLoadedResults(List loadedPayloads, List loadedGuids, Map map) throws Exception {
        synchronized (lock) {
            clearCache();
            cacheAll(loadedPayloads, loadedGuids, map);
        }
    }

    private static void clearOnError(Throwable throwable) throws Exception {
        synchronized (lock) {
            clearCache();
        }
    }

    /**
     * The cache key is read when the chain is subscribed, not when it is built; unparseable or
     * missing JSON ends in the error path, which clears the caches.
     */
    private static Single<List<String>> fetchCollectionGuids() {
        return Single.fromCallable(() -> CacheKeys.PROMOTION_COLLECTIONS.get())
                .map(jsonString -> parseCollectionGuids(jsonString));
    }

    /**
     * Expects the same CollectionListResponse JSON shape that partitionCollectionGuids writes.
     */
    private static List parseCollectionGuids(String jsonString) throws Exception {
        final TypeToken<CollectionListResponse> type = new TypeToken<CollectionListResponse>() {
        };
        final CollectionListResponse collectionList = GsonHolder.GSON.fromJson(jsonString, type.getType());

        final List<String> guids = new ArrayList<>();
        for (CollectionListResponse.CollectionEntry entry : collectionList.getEntries()) {
            guids.add(entry.guid);
        }
        return guids;
    }

    private static Single<List<IAPWebStoreHelper.Payload>> fetchPayloadList() {
        return Single.fromCallable(() -> CacheKeys.PROMOTION_PAYLOADS.get())
                .map(responseJson -> parsePayloads(responseJson));
    }

    private static List parsePayloads(String responseJson) throws Exception {
        List<IAPWebStoreHelper.Payload> assembledPayloads = new ArrayList<>();
        TypeToken<List<PayloadListResponse>> listType = new TypeToken<List<PayloadListResponse>>() {
        };
        // The stored JSON is a list with one PayloadListResponse per SKU batch; payloads from all
        // batches are flattened in order.
        List<PayloadListResponse> payloadListResponses = GsonHolder.GSON.fromJson(responseJson, listType.getType());
        for (PayloadListResponse response : payloadListResponses) {
            for (PayloadListResponse.CollectionItem item : response.getItems()) {
                assembledPayloads.add(item.payload);
            }
        }
        return assembledPayloads;
    }

    /**
     * Chain: copy the payloads, gather sub-item guids, get metadata from the local cache or the
     * network, reject bad results, then key them by guid.
     */
    private static Single<Map<String, MakeupItemMetadata>> loadMetadataFor(List<IAPWebStoreHelper.Payload> allPayloads) {

        return Single.fromCallable(() -> copyList(allPayloads))
                .map(l -> collectSubItemGuids(l))
                .flatMap(subItemGuids -> fetchMetadataFor(subItemGuids))
                .doOnSuccess(metadata -> validateMetadata(metadata))
                .map(metadata -> indexByGuid(metadata));
    }

    private static List<IAPWebStoreHelper.Payload> copyList(List<IAPWebStoreHelper.Payload> l) throws Exception {
        return new ArrayList(l);
    }

    /**
     * For example, payloads with 3 and 2 sub-items give 5 guids. Lists.transform is a lazy view,
     * and a null sub-item becomes an empty guid.
     */
    private static List<String> collectSubItemGuids(List<IAPWebStoreHelper.Payload> l) throws Exception {
        List<IAPWebStoreHelper.SubItemInfo> subItemList = new ArrayList<>();
        for (Object o : l) {
            IAPWebStoreHelper.Payload p = (IAPWebStoreHelper.Payload) o;
            subItemList.addAll(p.subItems);
        }
        return Lists.transform(subItemList, i -> subItemGuid(i));
    }

    private static String subItemGuid(IAPWebStoreHelper.SubItemInfo i) {
        return i != null ? i.guid : "";
    }

    private static SingleSource<List<MakeupItemMetadata>> fetchMetadataFor(List<String> guids)
            throws Exception {
        // Reads the local metadata cache first; any failure there, such as a miss, falls back to a
        // network MakeupItemMetadataRequest for the same guids.
        return Single.fromFuture(new DataHandlers.MakeupItemMetadataHandler(guids).getFromCache())
                .onErrorResumeNext(new MakeupItemMetadataRequest(guids, false, true)
                        .fetch())
                ;
    }

    private static void validateMetadata(List<MakeupItemMetadata> metadata)
            throws Exception {
        // An empty result, or any item with status 2, throws, which fails the whole load and
        // clears the caches through clearOnError.
        if (CollectionUtils.isEmpty(metadata)) {
            throw new YMKNetworkAPI.TemplateNotFoundException("Makeup Collection look response size is zero");
        }
        for (MakeupItemMetadata d : (List<MakeupItemMetadata>) metadata) {
            if (d.getStatus() == 2) {
                throw new YMKNetworkAPI.TemplateVersionTooLowException();
            }
        }
    }

    /**
     * If two items share a guid, the later one in the list replaces the earlier one.
     */
    private static Map<String, MakeupItemMetadata> indexByGuid(List<MakeupItemMetadata> metadata) throws Exception {
        Map result = new HashMap();
        for (Object m : metadata) {
            MakeupItemMetadata d = (MakeupItemMetadata) m;
            result.put(d.getGuid(), d);
        }
        return result;
    }

    /**
     * Created anew for each expired-cache fetch, so concurrent refreshes do not share intermediate
     * JSON.
     */
    private static final class PromotionState {
        private String collectionGuid;
        private String payloadJson;
    }
}

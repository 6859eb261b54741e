/*
 * Keeps an in-memory cache of in-place makeup collections (shop items, their payloads and the
 * metadata of the payloads' sub-items) and fills it from two persisted cache keys.
 * refreshCollections first downloads the collection list when INPLACE_PAYLOADS has expired. It
 * sends the shop-item GUIDs in batches as SKU requests and writes the results to
 * INPLACE_COLLECTIONS and INPLACE_PAYLOADS. loadIapData then reads both keys back, fetches the
 * sub-item metadata and replaces the three static collections in one locked step. Failures in
 * either stage are swallowed, and a failure while loading leaves the cache empty.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap;

import android.text.TextUtils;

import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.gson.reflect.TypeToken;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.makeup.MakeupItemMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.JsonResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.PayloadListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.setting.StoreProvider;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.event.shop.ShopItem;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.CacheKeys;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.DataHandlers;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.NetworkRequests.LookUploadRequest;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.NetworkRequests.MakeupItemMetadataRequest;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.NetworkRequests.SkuNameRequest;
import com.pf.common.gson.GsonHolder;
import com.pf.common.utility.Log;
import com.pf.common.utility.CollectionUtils;

import io.reactivex.Completable;
import io.reactivex.ObservableSource;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class IAPInplaceHelper
{
	/**
	 * Largest number of shop-item GUIDs sent in one SkuNameRequest; for example 65 GUIDs become
	 * batches of 30, 30 and 5.
	 */
	private static final int LENGTH_LIMIT_REQUEST_SKU = 30;

	/**
	 * Sub-item metadata keyed by the metadata GUID, as built by toMetadataMap.
	 */
	private static final Map<String, MakeupItemMetadata> metadataCache = new ConcurrentHashMap<>();
	private static final Collection<IAPWebStoreHelper.Payload> payloads = new CopyOnWriteArrayList<>();
	private static final Collection<ShopItem> shopItems = new CopyOnWriteArrayList<>();


	/**
	 * Held for every clear and refill of the three collections and by the read methods, so the
	 * clear-then-add in replaceCache is not seen half done.
	 */
	private static final Object lock = new Object();

	/**
	 * Returns the payloads whose collectionGUID matches a cached shop item, together with the live
	 * metadata map. Collections2.filter returns a lazy view, so the predicate runs whenever the
	 * caller iterates the result.
	 */
	static IAPListingHelper.ListingData getCollectionState()
	{
		synchronized (lock) {
			final Collection<String> validCollectionGuid = new ArrayList<>();
			for (final ShopItem shopItem : shopItems) {
				validCollectionGuid.add(shopItem.getGuid());
			}
			final Collection<IAPWebStoreHelper.Payload> returnItem = Collections2.filter(payloads, (i) ->
				isPayloadInCollection(validCollectionGuid, i));
			return new IAPListingHelper.ListingData(returnItem, metadataCache);
		}
	}

	private static boolean isPayloadInCollection(final Collection<String> validCollectionGuid, final IAPWebStoreHelper.Payload i)
	{
		return i != null && validCollectionGuid.contains(i.collectionGUID);
	}

	/**
	 * Keeps only the shop items whose promotion place string equals the enum's type name, then
	 * returns their payloads wrapped as items marked selected. Both filter and transform return
	 * lazy views that are evaluated when the caller iterates them; getAllItems copies them into a
	 * list.
	 */
	public static Collection<IAPListingHelper.ListingItem> getPromotedPayloads(final ShopItem.PromotionPlace promotionPlace)
	{
		synchronized (lock) {
			final Collection<String> validCollectionGuid = new ArrayList<>();
			for (final ShopItem shopItem : shopItems) {
				if (TextUtils.equals (promotionPlace.getTypeName(), shopItem.getPromotionPlace())) {
					validCollectionGuid.add(shopItem.getGuid());
				}
			}
			final Collection<IAPWebStoreHelper.Payload> returnItem = Collections2.filter(payloads, (i) ->
				isPayloadInPromotion(validCollectionGuid, i));
			return Collections2.transform(returnItem, IAPInplaceHelper::toPromotedItem);
		}
	}

	private static boolean isPayloadInPromotion(final Collection<String> validCollectionGuid, final IAPWebStoreHelper.Payload i)
	{
		return i != null && validCollectionGuid.contains(i.collectionGUID);
	}

	private static IAPListingHelper.ListingItem toPromotedItem(final IAPWebStoreHelper.Payload item)
	{
		return new IAPListingHelper.ListingItem(item, true);
	}

	/**
	 * Never returns null: an unknown name yields MakeupItemMetadata.EMPTY.
	 */
	public static MakeupItemMetadata getMakeupItemMetadata(final String itemName)
	{
		synchronized (lock) {
			MakeupItemMetadata metadata = metadataCache.get(itemName);
			if (metadata == null) {
				metadata = MakeupItemMetadata.EMPTY;
			}
			return metadata;
		}
	}

	/**
	 * Uses only persisted data. For the China store it does nothing. When INPLACE_PAYLOADS is
	 * still fresh and non-empty, it rebuilds the in-memory cache on the io scheduler. Otherwise it
	 * empties the cache at once on the calling thread and completes.
	 */
	public static Completable loadCollections()
	{
		if (StoreProvider.CURRENT.isChina()) {
			return Completable.complete();
		}

		if (!CacheKeys.INPLACE_PAYLOADS.isExpired() && !TextUtils.isEmpty(CacheKeys.INPLACE_PAYLOADS.get())) {
			return loadIapData().subscribeOn(Schedulers.io());
		}

		synchronized (lock) {
			clearCache();
		}
		return Completable.complete();
	}

	/**
	 * Downloads first if needed, then reloads the in-memory cache from the keys; fetch errors are
	 * swallowed, so loading still runs on whatever data was persisted before.
	 */
	public static Completable refreshCollections()
	{
		if (StoreProvider.CURRENT.isChina()) {
			return Completable.complete();
		}

		return fetchMakeupCollection().andThen(loadIapData());
	}

	/**
	 * Skips the network while INPLACE_PAYLOADS is unexpired. concatMap sends the SKU batches one
	 * at a time in order, and toList gathers the responses. Any error is logged and turned into
	 * completion, which leaves both keys unchanged.
	 */
	private static Completable fetchMakeupCollection()
	{
		if (!CacheKeys.INPLACE_PAYLOADS.isExpired()) {
			return Completable.complete();
		}

		// A new holder per call; the parse step fills guid and the save step reads it.
		final CollectionData collectionData = new CollectionData();
		return
			new LookUploadRequest(CacheKeys.LOOK_UPLOAD, "MakeupCollection", true, true).fetch()
			.flattenAsObservable(
			(final JsonResponse response) -> parseMakeupCollection(collectionData, response)
		)
			.concatMap(IAPInplaceHelper::fetchItemsBatch)
			.toList()
			.doOnSuccess(
			(final List<PayloadListResponse> responses) -> saveMakeupCollection(collectionData, responses)
		)
			.doOnError(
			(final Throwable e) -> logCollectionError(e)
		)
			.ignoreElement()
			.onErrorComplete()
			;
	}

	/**
	 * Stores the response's whole JSON text in collectionData.guid, which is later saved to
	 * INPLACE_COLLECTIONS and parsed back into shop items by fetchShopItemsJson. The returned
	 * partitions are views of at most LENGTH_LIMIT_REQUEST_SKU GUIDs each.
	 */
	private static Iterable<List<String>> parseMakeupCollection(final CollectionData collectionData, final JsonResponse response) throws Exception {

		collectionData.guid = response.getJson().toString();

		return
			Lists.partition(
				Lists.transform(response.getShopItems(), ShopItem::getGuid),
				LENGTH_LIMIT_REQUEST_SKU
			);
	}

	private static ObservableSource<PayloadListResponse> fetchItemsBatch(final List<String> skuItemGuids) throws Exception {

		return new SkuNameRequest(skuItemGuids).fetch().toObservable();
	}

	/**
	 * Writes the two keys only when both strings are non-empty; an empty response list leaves json
	 * null, so neither key is touched.
	 */
	private static void saveMakeupCollection(final CollectionData collectionData, final List<PayloadListResponse> responses) throws Exception {

		Log.debug("IAPInplaceHelper", "makeup collection success " + responses);

		if (!CollectionUtils.isEmpty(responses)) {
			collectionData.json = GsonHolder.GSON.toJson(responses);
		}

		if (!TextUtils.isEmpty(collectionData.guid) && !TextUtils.isEmpty(collectionData.json)) {
			CacheKeys.INPLACE_COLLECTIONS.set(collectionData.guid);
			CacheKeys.INPLACE_COLLECTIONS.save();

			CacheKeys.INPLACE_PAYLOADS.set(collectionData.json);
			CacheKeys.INPLACE_PAYLOADS.save();
		}
	}

	private static void logCollectionError(final Throwable ex) throws Exception {

		Log.debug("IAPInplaceHelper", "makeup collection failed ", ex);
	}

	private static void clearCache() {

		metadataCache.clear();
		payloads.clear();
		shopItems.clear();
	}

	private static void populateCache(
		final List<IAPWebStoreHelper.Payload> payloads,
		final List<ShopItem> shopItems,
		final Map<String, MakeupItemMetadata> itemMetadataMap)
	{
		metadataCache.putAll(itemMetadataMap);
		IAPInplaceHelper.payloads.addAll(payloads);
		IAPInplaceHelper.shopItems.addAll(shopItems);
	}

	/**
	 * Reads shop items from INPLACE_COLLECTIONS, then payloads from INPLACE_PAYLOADS, then the
	 * metadata of all payload sub-items. Each stage passes only its own result downstream, so the
	 * doOnSuccess steps copy earlier results into the local lists that replaceCache needs at the
	 * end. An error at any stage, including failed validation, empties the in-memory cache, and
	 * the Completable still completes normally.
	 */
	private static Completable loadIapData() {
		final List<IAPWebStoreHelper.Payload> payloads = new CopyOnWriteArrayList<>();
		final List<ShopItem> shopItems = new CopyOnWriteArrayList<>();

		return
			fetchShopItemsJson()
			.doOnSuccess(shopItems::addAll)
			.flatMap((List<ShopItem> shopItems2) ->
			{
				return loadPurchaseState(shopItems2);
			})
			.doOnSuccess(payloads::addAll)
			.flatMap((List<IAPWebStoreHelper.Payload> payloads2) ->
			{
				return fetchMetadataMap(payloads2);
			})
			.doOnSuccess((Map<String, MakeupItemMetadata> itemMetadataMap) ->
			{
				replaceCache(payloads, shopItems, itemMetadataMap);
			})
			.doOnError((Throwable e) ->
			{
				clearCacheOnError(e);
			})
			.toCompletable().onErrorComplete();
	}

	/**
	 * Does not use the shop items; returns the payloads parsed from INPLACE_PAYLOADS.
	 */
	private static SingleSource<List<IAPWebStoreHelper.Payload>> loadPurchaseState(final List<ShopItem> shopItems2) throws Exception {
		return fetchPayloads();
	}

	/**
	 * Clear and populate run under one hold of the lock, so readers never see a partly filled
	 * cache.
	 */
	private static void replaceCache(
		final List<IAPWebStoreHelper.Payload> payloads,
		final List<ShopItem> shopItems,
		final Map<String, MakeupItemMetadata> itemMetadataMap) throws Exception
	{
		synchronized (lock) {
			clearCache();
			populateCache(payloads, shopItems, itemMetadataMap);
		}
	}

	private static void clearCacheOnError(final Throwable e) throws Exception {
		synchronized (lock) {
			clearCache();
		}
	}

	/**
	 * Reads INPLACE_COLLECTIONS at subscription time and parses it as a JsonResponse.
	 */
	private static Single<List<ShopItem>> fetchShopItemsJson()
	{
		return
			Single.fromCallable((Callable<String>)CacheKeys.INPLACE_COLLECTIONS::get)
			.map(IAPInplaceHelper::parseShopItems);
	}

	private static List<ShopItem> parseShopItems(final String rawData) throws Exception {
		return new JsonResponse(rawData).getShopItems();
	}

	private static Single<List<IAPWebStoreHelper.Payload>> fetchPayloads()
	{
		return
			Single.fromCallable((Callable<String>)CacheKeys.INPLACE_PAYLOADS::get)
			.map(IAPInplaceHelper::parsePayloads);
	}

	/**
	 * INPLACE_PAYLOADS holds the Gson list of PayloadListResponse written by saveMakeupCollection;
	 * the payloads of every item of every response are flattened in order.
	 */
	private static List<IAPWebStoreHelper.Payload> parsePayloads(final String rawData) throws Exception {

		final List<IAPWebStoreHelper.Payload> payloads = new ArrayList<>();
		final Type type = new TypeToken<List<PayloadListResponse>>() {}.getType();
		for (final PayloadListResponse response : (List<PayloadListResponse>) GsonHolder.GSON.fromJson(rawData, type)) {
			for (final PayloadListResponse.CollectionItem item : response.getItems()) {
				payloads.add(item.payload);
			}
		}

		return payloads;
	}

	/**
	 * Copies the payloads, collects every sub-item GUID, loads their metadata and validates it
	 * before building the GUID map.
	 */
	private static Single<Map<String, MakeupItemMetadata>> fetchMetadataMap(final List<IAPWebStoreHelper.Payload> payloads)
	{
		return
			Single.fromCallable(() -> IAPInplaceHelper.copyList(payloads))
			.map(IAPInplaceHelper::extractSubItemGuids)
			.flatMap(
			(List<String> subItemGuids) ->
			{
				return fetchSubItems(subItemGuids);
			}
		)
			.doOnSuccess(IAPInplaceHelper::validateMetadata)
			.map(IAPInplaceHelper::toMetadataMap);
	}

	private static ArrayList<IAPWebStoreHelper.Payload> copyList(final List<IAPWebStoreHelper.Payload> list) throws Exception
	{
		return new ArrayList<>(list);
	}

	/**
	 * The result is a lazy Lists.transform view, so getSubItemGuid and its null check run only
	 * when the list is read downstream.
	 */
	private static List<String> extractSubItemGuids(final ArrayList<IAPWebStoreHelper.Payload> payloads) throws Exception
	{
		final List<IAPWebStoreHelper.SubItemInfo> subItems = new ArrayList<>();

		for (int i = 0; i < payloads.size(); ++i) {
			final IAPWebStoreHelper.Payload payload = payloads.get(i);
			subItems.addAll(payload.subItems);
		}

		return Lists.transform(subItems, IAPInplaceHelper::getSubItemGuid);
	}

	private static String getSubItemGuid(final IAPWebStoreHelper.SubItemInfo i) {
		return Objects.requireNonNull(i).guid;
	}

	/**
	 * Tries the local metadata cache's future first; if that fails, it falls back to the network
	 * request for the same GUIDs.
	 */
	private static SingleSource<List<MakeupItemMetadata>> fetchSubItems(final List<String> guids)
		throws Exception
	{
		return
			Single.fromFuture(new DataHandlers.MakeupItemMetadataHandler(guids).getFromCache())
			.onErrorResumeNext(new MakeupItemMetadataRequest(guids, false, true).fetch());
	}

	/**
	 * An empty list, or any entry with version status 2, raises an exception that reaches
	 * loadIapData's error handler and empties the cache.
	 */
	private static void validateMetadata(final List<MakeupItemMetadata> metadataList) throws Exception
	{
		if (CollectionUtils.isEmpty(metadataList)) {
			throw new YMKNetworkAPI.TemplateNotFoundException("Makeup Collection look response size is zero");
		}

		for (final MakeupItemMetadata metadata : metadataList) {
			if (metadata.getVersionStatus() == 2) {
				throw new YMKNetworkAPI.TemplateVersionTooLowException();
			}
		}
	}

	/**
	 * Duplicate GUIDs keep the last metadata in list order.
	 */
	private static Map<String, MakeupItemMetadata> toMetadataMap(final List<MakeupItemMetadata> metadataList) throws Exception
	{
		final Map<String, MakeupItemMetadata> metadataMap = new HashMap<String, MakeupItemMetadata>();

		for (final MakeupItemMetadata metadata : metadataList) {
			metadataMap.put(metadata.getGuid(), metadata);
		}

		return metadataMap;
	}

	private static final class CollectionData
	{
		private String guid;
		private String json;
	}

}

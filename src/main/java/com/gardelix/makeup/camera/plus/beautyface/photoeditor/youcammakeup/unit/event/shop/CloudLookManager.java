/*
 * Keeps a process-wide, static catalogue of shop looks and answers which ones to show and where
 * their buttons lead. Item lists come from two look requests (promoted and in-place). These are
 * merged into one JSON array, saved under CacheKeys.SHOP_ITEMS, then parsed back from that cache
 * into shopItems, after which metadata for the listed guids is fetched into metadataById. Lookups
 * by guid go through findShopItem, which ignores any item whose metadata has not arrived, so such
 * items stay invisible to the URI and route methods until the metadata step finishes. Recently
 * used guids are hidden from the shop lists and persisted as JSON in preferences, while
 * promotedItemId switches one item to its not-inplace image and link.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.event.shop;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.cyberlink.beautycircle.Intents;
import com.google.common.collect.Collections2;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.SettableFuture;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKLiveCamEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.makeup.MakeupItemMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.JsonResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.PreferenceStore;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ActionUrlHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.CacheKeys;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.NetworkRequests;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.CameraActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.EditViewActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationLogger;
import com.pf.common.futures.FluentFuture2;
import com.pf.common.futures.FutureCallback2;
import com.pf.common.futures.FutureUtils;
import com.pf.common.rx.RxCallbacks;
import com.pf.common.utility.CacheStrategies;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;

import io.reactivex.internal.observers.ConsumerSingleObserver;
import io.reactivex.Single;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

public class CloudLookManager {
    /**
     * Shared by all callers and threads; loadShopItemsFromCache replaces its contents, and the Rx
     * loaders emit this collection itself, so holders of the result see later changes.
     */
    private static final Collection<ShopItem> shopItems = new CopyOnWriteArrayList<>();

    // guid -> MakeupItemMetadata
    private static final Map<String,MakeupItemMetadata> metadataById = new ConcurrentHashMap<>();


    /**
     * Ordered oldest first; addRecentItem drops index 0 once the list passes 20 entries.
     */
    private static final List<String> recentItemIds = new CopyOnWriteArrayList<>();

    /**
     * Written by setSelectedItemId and its two aliases below, read back only through
     * getSelectedItemId.
     */
    private static String selectedItemId = "";

    // For this item the not-inplace action image and link take precedence.
    private static String promotedItemId = "";

    public static Collection<ShopItem> getShopItems() {
        return getShopItemsForMode(PanelDataCenter.SupportMode.ALL);
    }

    /**
     * Returns an empty list when the shop is disabled. Otherwise it copies the items that are
     * in-place and not in the recent list, and for any mode other than ALL it keeps only those
     * whose metadata supports that mode.
     */
    public static Collection<ShopItem> getShopItemsForMode(final PanelDataCenter.SupportMode mode) {
        if (!isShopEnabled()) {
            return Collections.emptyList();
        }
        final Collection<ShopItem> items = new ArrayList<>();
        for (ShopItem item : shopItems) {
            if (!item.isInplace()) {
                continue;
            }
            if (isRecentItem(item.getGuid())) {
                continue;
            }
            items.add(item);
        }
        // For non-ALL modes this is a lazy filtered view over the local copy, so the metadata
        // check runs on each iteration; an item with no metadata is dropped there, while ALL keeps
        // it.
        return mode != PanelDataCenter.SupportMode.ALL
                ? Collections2.filter(items, (input) -> isSupportedInMode(mode, input))
                : items;
    }

    private static boolean isSupportedInMode(final PanelDataCenter.SupportMode mode, final ShopItem item) {
        if (item == null) {
            return false;
        }
        final MakeupItemMetadata metadata = metadataById.get(item.getGuid());
        if (metadata == null) {
            return false;
        }
        // Any non-LIVE mode that reaches here is judged by photo support.
        return mode == PanelDataCenter.SupportMode.LIVE ? metadata.isLiveSupported() : metadata.isPhotoSupported();
    }

    public static MakeupItemMetadata getMetadataOrDefault(final String itemId, final MakeupItemMetadata defaultMetadata) {
        final MakeupItemMetadata metadata = metadataById.get(itemId);
        return metadata == null ? defaultMetadata : metadata;
    }

    /**
     * Also the gate used by findShopItem and startActionLink, so a null or empty id never matches.
     */
    public static boolean hasMetadata(final String itemId) {
        if (TextUtils.isEmpty(itemId)) {
            return false;
        }
        return metadataById.containsKey(itemId);
    }

    public static boolean isInplaceItem(final String itemId)
    {
        ShopItem shopItem = findShopItem(itemId);
        return shopItem != null && shopItem.isInplace();
    }

    /**
     * Returns null until metadata for itemId has loaded, even if the item is already in shopItems;
     * after that it does a linear scan by guid.
     */
    private static ShopItem findShopItem(final String itemId) {
        if (!hasMetadata(itemId)) {
            return null;
        }
        for(ShopItem shopItem : shopItems)
        {
            if(shopItem.getGuid().equals(itemId))
            {
                return shopItem;
            }
        }
        return null;
    }

    public static Uri getThumbnailUri(final String itemId)
    {
        final ShopItem item = findShopItem(itemId);
        return item != null ? Uri.parse(item.getThumbnailUrl()) : Uri.EMPTY;
    }

    /**
     * Priority is the promoted item's not-inplace image if set, then an in-place item's action
     * image, else Uri.EMPTY. For example, a promoted item that is not in-place but has a
     * not-inplace image still gets that image, while the same item unpromoted gets Uri.EMPTY.
     */
    public static Uri getImageUri(final String itemId)
    {
        final ShopItem item = findShopItem(itemId);
        if(item == null)
        {
            return Uri.EMPTY;
        }
        else if(promotedItemId.equals(itemId) && !TextUtils.isEmpty(item.getNotInplaceActionImageUrl()))
        {
            return Uri.parse(item.getNotInplaceActionImageUrl());
        }
        else if(item.isInplace() && !TextUtils.isEmpty(item.getActionImageUrl()))
        {
            return Uri.parse(item.getActionImageUrl());
        }
        else
        {
            return Uri.EMPTY;
        }
    }

    /**
     * Same three-step choice as getImageUri, applied to the link fields; getButtonRoute mirrors
     * these branches as A, B and C.
     */
    public static Uri getActionUri(final String itemId)
    {
        final ShopItem item = findShopItem(itemId);
        if(item == null)
        {
            return Uri.EMPTY;
        }
        else if(promotedItemId.equals(itemId) && !TextUtils.isEmpty(item.getNotInplaceActionLink()))
        {
            return Uri.parse(item.getNotInplaceActionLink());
        }
        else if(item.isInplace() && !TextUtils.isEmpty(item.getActionLink()))
        {
            return Uri.parse(item.getActionLink());
        }
        else
        {
            return Uri.EMPTY;
        }
    }

    /**
     * True only when getImageUri chose a non-empty URL, since Uri.EMPTY has an empty string form.
     */
    public static boolean hasImageUri(final String itemId)
    {
        return !TextUtils.isEmpty(getImageUri(itemId).toString());
    }

    /**
     * Does nothing if the permission check fails, the item has no metadata, or no action link is
     * chosen. A post URI such as <app scheme>://post/12345 opens post 12345 through
     * Intents.openPost, tagged with getSourceName; any other URI goes to the generic deep-link
     * handler.
     */
    public static void startActionLink(final Activity activity, final String itemId) {
        if (!PermissionChecker.forActivity(activity).pass()) {
            return;
        }
        if (hasMetadata(itemId)) {
            final Uri actionUri = getActionUri(itemId);
            if (TextUtils.isEmpty(actionUri.toString())) {
                return;
            }
            // The last path segment must parse as a long; Long.parseLong throws otherwise, and the
            // catch falls back to openDeepLink.
            if(isBeautyCirclePostUri(actionUri) && actionUri.getLastPathSegment() != null) {
                try {
                    Intents.openPost(activity,
                            Long.parseLong(actionUri.getLastPathSegment()),
                            true,
                            0,
                            "ymk",
                            null,
                            getSourceName(activity));
                } catch (Throwable e) {
                    Log.error("CloudLookUnit", "startActionLink#BCPost exception", e);
                    openDeepLink(activity, actionUri);
                }
            }
            else {
                openDeepLink(activity, actionUri);
            }
        }
    }

    /**
     * On failure it writes to both logs and shows an unsupported-link dialog whose button only
     * dismisses it.
     */
    private static void openDeepLink(final Activity activity, final Uri uri) {
        try {
            ActionUrlHelper.startActivityByActionUrl(uri.toString(), activity, new Intent());
        } catch (Throwable e) {
            Log.debug("CloudLookUnit", "ActionUrlHelper.startActivityByActionUrl failed", e);
            ConsultationLogger.logInfo("CloudLookUnit","ActionUrlHelper.startActivityByActionUrl failed", e);
            ActionUrlHelper.showErrorDialog(activity, R.string.Message_Dialog_unsupported_deeplink,
                    (dialog, which) -> dismissDialog(dialog, which));
        }
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Compares the scheme to R.string.bc_appscheme ignoring case and requires the host post; a URI
     * without a scheme is rejected before the comparison.
     */
    private static boolean isBeautyCirclePostUri(final Uri uri)
    {
        return uri.getScheme() != null
                && uri.getScheme().equalsIgnoreCase(Globals.getAppContext().getString(R.string.bc_appscheme))
                && "post".equalsIgnoreCase(uri.getHost());
    }

    /**
     * True only for an intent that has extras and whose from extra equals BCPost, ignoring case.
     */
    public static boolean isFromBeautyCircle(Intent intent)
    {
        if(intent == null || intent.getExtras() == null)
        {
            return false;
        }

        return "BCPost".equalsIgnoreCase(intent.getStringExtra("from"));
    }

    /**
     * Route letters follow getActionUri: A when the promoted link wins, B for an in-place link,
     * and C when no link would be opened, including for unknown items.
     */
    public static YMKLiveCamEvent.ButtonRoute getButtonRoute(final String itemId) {
        ShopItem item = findShopItem(itemId);
        if(item == null)
        {
            return YMKLiveCamEvent.ButtonRoute.C;
        }
        else if(promotedItemId.equals(itemId) && !TextUtils.isEmpty(item.getNotInplaceActionLink()))
        {
            return YMKLiveCamEvent.ButtonRoute.A;
        }
        else if(item.isInplace() && !TextUtils.isEmpty(item.getActionLink()))
        {
            return YMKLiveCamEvent.ButtonRoute.B;
        }
        else
        {
            return YMKLiveCamEvent.ButtonRoute.C;
        }
    }

    /**
     * Source tag passed to openPost: the camera and edit screens get their own names, and any
     * other activity gets an empty string.
     */
    private static String getSourceName(final Activity activity) {
        if(activity instanceof CameraActivity) {
            return "YMK_Cam";
        }
        else if(activity instanceof EditViewActivity) {
            return "YMK_Lobby";
        }
        else {
            return "";
        }
    }

    /**
     * Off in consultation mode or when the preference store is restricted; getShopItemsForMode,
     * loadShopItems and loadShopItemsRx check this first.
     */
    public static boolean isShopEnabled() {
        return !QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled() &&
                !PreferenceStore.getInstance().isRestricted();
    }

    /**
     * Fire-and-forget refresh; the callback ignores both outcomes.
     */
    public static void refreshShopItems() {
        loadShopItems(new FutureCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
            }

            @Override
            public void onFailure(Throwable t) {
            }
        });
    }

    /**
     * Completes after loadShopItems and then fetchMakeupItemsAsync finish; the future is cancelled
     * rather than failed when the shop is disabled.
     */
    public static ListenableFuture<Void> refreshShopItemsAsync()
    {
        final SettableFuture<Void> future = SettableFuture.create();
        loadShopItems(new FutureCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                future.setFuture(fetchMakeupItemsAsync());
            }

            @Override
            public void onFailure(Throwable t) {
                future.cancel(false);
            }
        });
        return future;
    }

    /**
     * Reports failure only when the shop is disabled. On an expired cache it refetches, and
     * doAfterTerminate calls onSuccess after the fetch either succeeds or errors, so callers go on
     * either way; a fresh cache succeeds at once without touching memory.
     */
    private static void loadShopItems(final FutureCallback<?> callback) {
        if (!isShopEnabled()) {
            callback.onFailure(new CancellationException());
            return;
        }

        if (CacheKeys.SHOP_ITEMS.isExpired()) {
            // An invalidated cache also drops in-memory items and metadata, so stale entries are
            // not shown while the fetch runs.
            if (CacheKeys.SHOP_ITEMS.isInvalidated()) {
                shopItems.clear();
                metadataById.clear();
            }

            fetchMergedShopItems()
                    .doAfterTerminate(() -> callback.onSuccess(null))
                    .subscribe(items -> {
                    }, t -> Log.error("CloudLookUnit", "queryShopTheLook error", t));
        } else {
            callback.onSuccess(null);
        }
    }

    /**
     * When the shop is disabled, emits the current in-memory items unchanged, which may be empty.
     * An expired cache triggers a refetch. Otherwise the recent ids and items are reloaded from
     * preferences and cache, missing metadata is fetched, and the shopItems collection is emitted.
     */
    public static Single<Collection<ShopItem>> loadShopItemsRx() {
        if (!isShopEnabled()) {
            return Single.just(shopItems);
        }

        if (CacheKeys.SHOP_ITEMS.isExpired()) {
            if (CacheKeys.SHOP_ITEMS.isInvalidated()) {
                shopItems.clear();
                metadataById.clear();
            }
            // On error fall back to the current items; after 5 seconds retry the fetch.
            return fetchMergedShopItems()
                    .onErrorReturnItem(shopItems)
                    .timeout(5, TimeUnit.SECONDS, fetchMergedShopItems());

        } else {
            // Order matters: recent ids and items must be loaded before fetchMetadataRx works out
            // which guids lack metadata.
            return io.reactivex.Completable.fromCallable(() -> {
                        loadRecentItemsFromPrefs();
                        return io.reactivex.Completable.complete();
                    })
                    .andThen(io.reactivex.Completable.fromCallable(() -> {
                        loadShopItemsFromCache();
                        return io.reactivex.Completable.complete();
                    }))
                    .andThen(fetchMetadataRx())
                    .doOnComplete(() -> {
                        // An empty result from a fresh cache is dropped and fetched again in the
                        // background; this call still returns the empty collection.
                        if (CollectionUtils.isEmpty(shopItems)) {
                            CacheKeys.SHOP_ITEMS.clear();
                            refreshShopItems();
                        }
                    })
                    .toSingle(() -> {
                                return shopItems;
                            }
                    );
        }
    }

    /**
     * Requests the promoted and in-place lists together and merges them into one array. Any
     * failure reading either itemList yields an empty array, which is still saved to the cache.
     * The merged array then replaces the cache, memory is reloaded from it, metadata is fetched
     * for guids that lack it, and the shared shopItems collection is emitted.
     */
    public static Single<Collection<ShopItem>> fetchMergedShopItems()
    {
        if (CacheKeys.SHOP_ITEMS.isInvalidated()) {
            shopItems.clear();
            metadataById.clear();
        }

        // The boolean picks the promoted list (true) or the in-place list (false), matching the
        // order of the combiner's parameters.
        return Single.zip(new NetworkRequests.LookUploadRequest(CacheKeys.SHOP_ITEMS, true)
                        .setStrategy(CacheStrategies.Strategy.REFRESH_WHEN_EXPIRED).fetch(),
                new NetworkRequests.LookUploadRequest(CacheKeys.SHOP_ITEMS, false)
                        .setStrategy(CacheStrategies.Strategy.REFRESH_WHEN_EXPIRED).fetch(),
                (promoteResponse, inplaceResponse) -> {
                    JSONArray merged;
                    try {
                        JSONArray promoItemList = promoteResponse.getJson().getJSONArray("itemList");
                        merged = inplaceResponse.getJson().getJSONArray("itemList");
                        // In-place items come first and promoted ones are appended; for example, 3
                        // in-place and 2 promoted items give 5 entries, with the promoted ones at
                        // indexes 3 and 4.
                        for(int i = 0; i < promoItemList.length(); i++)
                        {
                            merged.put(promoItemList.get(i));
                        }
                    } catch (Throwable e) {
                        merged = new JSONArray();
                        Log.error("CloudLookUnit", "queryShopTheLook error", e);
                    }
                    return merged;
                })
                .map(shopItems -> {
                    // The lambda parameter shadows the static field, which is why the return below
                    // is qualified as CloudLookManager.shopItems.
                    CacheKeys.SHOP_ITEMS.clear();
                    CacheKeys.SHOP_ITEMS.save(shopItems);
                    loadRecentItemsFromPrefs();
                    loadShopItemsFromCache();
                    return CloudLookManager.shopItems;
                })
                .flatMapCompletable(shopItems -> {
                    return fetchMetadataRx();
                })
                .toSingle(() -> {
                    return shopItems;
                });
    }

    /**
     * Never fails: the returned future is set immediately when nothing is cached, and otherwise in
     * onComplete whatever the outcome. The cache reload runs on the AsyncTask pool, and then
     * fetchMetadataForItems refetches metadata for every item.
     */
    private static ListenableFuture<Void> fetchMakeupItemsAsync() {
        final SettableFuture<Void> future = SettableFuture.create();
        if (CacheKeys.SHOP_ITEMS.get() == null) {
            future.set(null);
            return future;
        }
        final ListenableFutureTask<Void> loadShopItem = ListenableFutureTask.create(() -> {
            loadRecentItemsFromPrefs();
            loadShopItemsFromCache();
            return null;
        });
        final FluentFuture2<Void> share = FluentFuture2.from(loadShopItem).transformAsync(input -> {
            return fetchMetadataForItems();
        });
        FutureUtils.addCallback(share, new FutureCallback2<Void>() {
            @Override
            public void onSuccess(Void result) {

            }

            @Override
            public void onFailure(Throwable t) {
                Log.error("CloudLookUnit", "fetchMakeupItems#onFailure", t);
            }

            @Override
            public void onComplete() {
                future.set(null);
            }
        });
        AsyncTask.THREAD_POOL_EXECUTOR.execute(loadShopItem);
        return future;
    }

    /**
     * Linear match by guid; every item in itemList must have a non-null guid.
     */
    private static boolean containsItemId(Iterable<ShopItem> itemList, String guid) {
        for (ShopItem item : itemList) {
            if (item.getGuid().equals(guid)) {
                return true;
            }
        }
        return false;

    }

    /**
     * Parses the cached JSON with Gson into ShopItem objects and swaps them into shopItems; when
     * nothing is cached, memory is left as it is.
     */
    private static void loadShopItemsFromCache() {
        if (CacheKeys.SHOP_ITEMS.get() == null) {
            return;
        }
        Gson gson = new Gson();
        Type type = new TypeToken<Collection<ShopItem>>() {
        }.getType();
        Collection<ShopItem> temp = gson.fromJson(CacheKeys.SHOP_ITEMS.get().toString(), type);
        shopItems.clear();
        shopItems.addAll(temp);
    }

    /**
     * Unlike fetchMetadataRx, this asks for all current guids and replaces the whole map. On
     * success the map holds exactly the returned entries; on error temp is still empty, so the map
     * is emptied and the future fails. With no guids it succeeds at once and leaves the map
     * untouched.
     */
    private static ListenableFuture<Void> fetchMetadataForItems() {
        final SettableFuture<Void> future = SettableFuture.create();
        final Map<String,MakeupItemMetadata> temp = new HashMap<>();
        final List<String> guidList = new ArrayList<>();

        for (ShopItem item : shopItems) {
            guidList.add(item.getGuid());
        }

        if (!guidList.isEmpty()) {
            new NetworkRequests.MakeupItemMetadataRequest(guidList)
                    .fetch()
                    .subscribe(new ConsumerSingleObserver<>(
                            result -> {
                                for (MakeupItemMetadata metadata : result) {
                                    temp.put(metadata.getGuid(), metadata);
                                }
                                metadataById.clear();
                                metadataById.putAll(temp);
                                future.set(null);
                            },
                            t -> {
                                metadataById.clear();
                                metadataById.putAll(temp);
                                future.setException(t);
                            }
                    ));
        } else {
            future.set(null);
        }
        return future;
    }

    /**
     * Missing guids are worked out at subscription time, so they reflect shopItems as it is then.
     * Returned entries are added without clearing, so entries for guids no longer listed stay;
     * with nothing missing it completes without a request.
     */
    public static io.reactivex.Completable fetchMetadataRx() {
        return Single.fromCallable(() -> {
            List<String> missingItemIds = new ArrayList<String>();
            for (ShopItem item : shopItems) {
                if (!metadataById.containsKey(item.getGuid())) {
                    missingItemIds.add(item.getGuid());
                }
            }
            return missingItemIds;
        }).flatMapCompletable(missingItemIds -> {
            if (!missingItemIds.isEmpty()) {
                return new NetworkRequests.MakeupItemMetadataRequest(missingItemIds)
                        .fetch()
                        .flatMapCompletable(metadataList -> {
                            for (MakeupItemMetadata metadata : metadataList) {
                                metadataById.put(metadata.getGuid(), metadata);
                            }
                            Log.debug("CloudLookUnit", "fetchMakeupItems complete!");
                            return io.reactivex.Completable.complete();
                        });
            } else {
                return io.reactivex.Completable.complete();
            }
        });
    }

    /**
     * Only guids in the visible shop list count, so a guid that is already recent, not in-place or
     * absent is ignored, and this method never adds a guid already in the list. Adding a 21st guid
     * removes the oldest and keeps 20; each change is saved to preferences.
     */
    public static void addRecentItem(String guid) {
        if (!containsItemId(getShopItems(), guid)) {
            return;
        }
        recentItemIds.add(guid);
        if (recentItemIds.size() > 20) {
            recentItemIds.remove(0);
        }
        saveRecentItems();
    }

    public static boolean isRecentItem(String guid) {
        return recentItemIds.contains(guid);
    }

    private static void loadRecentItemsFromPrefs() {
        String json = PreferenceHelper.getRecentCloudLookIds();
        Gson gson = new Gson();
        // Gson returns null for a null or empty preference string, which leaves the list empty.
        List<String> guidList = gson.fromJson(json, new TypeToken<List<String>>() {
        }.getType());
        recentItemIds.clear();
        if (guidList != null) {
            recentItemIds.addAll(guidList);
        }
    }

    /**
     * Writes the whole list as a JSON string array, the form that loadRecentItemsFromPrefs reads
     * back.
     */
    private static void saveRecentItems() {
        Gson gson = new Gson();
        String json = gson.toJson(recentItemIds);
        PreferenceHelper.setRecentCloudLookIds(json);
    }

    public static void setSelectedItemId(String guid) {
        selectedItemId = guid;
    }

    public static String getSelectedItemId() {
        return selectedItemId;
    }

    /**
     * This and setCurrentLookGuid are aliases of setSelectedItemId.
     */
    public static void setLookGuid(String guid) {
        setSelectedItemId(guid);
    }

    public static void setCurrentLookGuid(String guid) {
        setSelectedItemId(guid);
    }

    /**
     * Alias of fetchMergedShopItems; unlike the load methods it does not check isShopEnabled.
     */
    public static Single<Collection<ShopItem>> fetchShopItems() {
        return fetchMergedShopItems();
    }

    /**
     * False when the shop is disabled or when every item is recent or not in-place.
     */
    public static boolean hasShopItems() {
        return !getShopItems().isEmpty();
    }

    public static boolean containsLook(String guid) {
        return containsItemId(getShopItems(), guid);
    }

    /** A deleted shop look counts as recently used, so it is not offered again at once. */
    public static void onLookDeleted(String guid) {
        addRecentItem(guid);
    }

    /**
     * Makes this one guid use its not-inplace image, link and route A wherever those fields are
     * set; setting a new guid replaces the previous one.
     */
    public static void setPromotedItemId(String guid) {
        promotedItemId = guid;
    }
}

/*
 * Keeps sku entries in memory for the sku manager, with one SkuTypeCache per key in the outer map.
 * Each SkuTypeCache indexes entries by guid and by sku type, keeps a guid order per type, and
 * tracks downloaders and in-flight download observables by key. All the SkuTypeCache instances are
 * inner objects sharing the outer fair read-write lock, so reads run together while any write
 * excludes everything. Methods nest lock calls freely, relying on the lock being reentrant.
 * Lookups hide guids the manager reports as excluded and, unless told otherwise, entries flagged
 * deleted.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Ordering;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit;
import com.pf.common.checks.Checks;
import com.pf.common.utility.Log;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ConsultationModeHelper;
import com.pf.ymk.model.ItemSubType;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

final class SkuCache {

    private static final String TAG = "SkuManager";

    /**
     * Per-key store whose plain HashMaps are guarded by the outer lock rather than by any
     * synchronization of their own.
     */
    final class SkuTypeCache {
        private final Map<String, SkuInfo> skuInfos = new HashMap<>();
        /**
         * Entries per sku type, in guid-order once resortType has run; each list is an ArrayList
         * created by storeSkuInfo.
         */
        private final Map<String, Collection<SkuInfo>> skusByType = new HashMap<>();
        /**
         * Per type, the guid order built by updateSkus without duplicates, which the explicit
         * ordering in sortByOrder depends on.
         */
        private final Map<String, List<String>> orderByType = new HashMap<>();
        private final Map<String, SkuDownloader> downloaders = new HashMap<>();
        /**
         * Download result stream per sku guid, stored and dropped through putPending and
         * removePending.
         */
        private final Map<String, Observable<Result<String>>> pendingRequests = new HashMap<>();

        /**
         * Returns the entry unless it is flagged deleted while ignoreHideFlag is false, or the
         * manager excludes its guid; a missing guid gives null as well. Any throwable, including
         * the not-null check on guid, is logged to both logs and turned into null instead of
         * propagating.
         */
        SkuInfo getSkuInfo(String guid, boolean ignoreHideFlag) {
            SkuInfo ret;

            readLock.lock();
            try {
                ret = skuInfos.get(Checks.checkNotNull(guid));

                if ((ignoreHideFlag || ret == null || !ret.getMetadata().isDeleted()) && !manager.isExcluded(guid)) {
                    return ret;
                }

                return null;
            } catch (Throwable t) {
                Log.error(TAG, "getSkuInfo error", t);
                ConsultationModeUnit.logInfo(TAG, "getSkuInfo error", t);
                return null;
            } finally {
                readLock.unlock();
            }
        }

        SkuMetadata getSkuMetadata(String guid, boolean ignoreHideFlag) {
            SkuInfo info = getSkuInfo(guid, ignoreHideFlag);
            // Uses the NO_SKU_METADATA sentinel instead of null, so hidden or missing skus still
            // yield a non-null metadata.
            return (info != null) ? info.getMetadata() : SkuManager2.NO_SKU_METADATA;
        }

        /**
         * Returns the first sku of the type, in list order, whose hot styles include the style id;
         * a deleted sku counts only if its guid is in guids. Example: skus [a (deleted), b] both
         * carrying style "s" return a when guids holds a, and b when guids is empty. Falls back to
         * NO_SKU_METADATA when nothing matches or the type is unknown.
         */
        SkuMetadata findMatching(String type, String style, Collection<String> guids) {
            SkuMetadata ret = SkuManager2.NO_SKU_METADATA;

            readLock.lock();
            try {
                if (skusByType.containsKey(type)) {
                    boolean found = false;

                    // Passing true keeps deleted entries here so the deleted check can be made per
                    // sku against guids; excluded guids are already dropped.
                    for (SkuInfo skuInfo : getReadySkuInfos(type, true)) {
                        SkuMetadata skuMetadata = skuInfo.getMetadata();

                        if (!skuMetadata.isDeleted() ||
                                guids.contains(skuMetadata.getGuid())) {
                            for (SkuMetadata.HotStyle hotStyle : skuMetadata.getHotStyles()) {
                                if (style.equals(hotStyle.getId())) {
                                    found = true;
                                    break;
                                }
                            }

                            if (found) {
                                ret = skuMetadata;
                                break;
                            }
                        }
                    }
                }
            } finally {
                readLock.unlock();
            }

            return ret;
        }

        /**
         * Returns the type's entries minus excluded guids, also dropping deleted ones unless
         * ignoreDeletedFlag is set. Collections2.filter gives a live view over the stored list
         * rather than a copy, so later changes to that list show through it.
         */
        private Collection<SkuInfo> getReadySkuInfos(String type, boolean ignoreDeletedFlag) {
            readLock.lock();
            try {
                /**
                 * Get SkuInfo with consultation logic
                 */
                Collection<SkuInfo> skuInfos = null;

                if (skusByType.get(type) != null) {
                    skuInfos = skusByType.get(type);
                } else {
                    skuInfos = Collections.emptyList();
                }

                // A missing or empty list short-circuits to an empty result and skips the
                // consultation logging below.
                if (ignoreDeletedFlag || CollectionUtils.isEmpty(skuInfos)) {
                    return CollectionUtils.isEmpty(skuInfos) ?
                            Collections.emptyList() : Collections2.filter(skuInfos, skuInfo ->
                                    skuInfo != null && !manager.isExcluded(skuInfo.getMetadata().getGuid()));
                }

                ConsultationModeUnit.logInfo(TAG, "[getReadySkuInfoByType] all skus in type " +
                        Collections2.transform(skuInfos, skuInfo -> skuInfo.getMetadata().getGuid()));

                skuInfos = Collections2.filter(skuInfos, skuInfo ->
                        skuInfo != null && !skuInfo.getMetadata().isDeleted() && !manager.isExcluded(skuInfo.getMetadata().getGuid()));

                ConsultationModeUnit.logInfo(TAG, "[getReadySkuInfoByType] return skus after filterd " +
                        Collections2.transform(skuInfos, skuInfo -> skuInfo.getMetadata().getGuid()));

                return skuInfos;
            } finally {
                readLock.unlock();
            }
        }

        /**
         * Collects the metadata of ready skus whose sub type matches any of subTypes through
         * SkuManager2.matchesAny; the returned list is new and owned by the caller.
         */
        List<SkuMetadata> getReadySkusByType(String type,
                                             boolean ignoreDeletedFlag,
                                             Collection<ItemSubType> subTypes) {
            List<SkuMetadata> ret = new ArrayList<>();
            ConsultationModeUnit.logInfo(TAG, "[getReadySkuByType] with type " + type +
                        " ignoreDeletedFlag " + ignoreDeletedFlag + " subTypes " + subTypes);

            readLock.lock();
            try {
                for(SkuInfo skuInfo : getReadySkuInfos(type, ignoreDeletedFlag)) {
                    if (SkuManager2.matchesAny(skuInfo.getMetadata(), subTypes)) {
                        ret.add(skuInfo.getMetadata());
                    }
                }
            } finally {
                readLock.unlock();
            }

            ConsultationModeUnit.logInfo(TAG, "[getReadySkuByType] return sku with size " + ret.size());
            return ret;
        }

        /**
         * Extends the per-type guid order with skuMetadataList in list order, skipping guids
         * already present. With capturedVer, the old order is first set aside. Afterwards, for
         * types present in both, its guids missing from the new order are appended after the new
         * ones. Example: old order [a, b, c] and new list [c, d] give [c, d, a, b]. Without
         * capturedVer, new guids are simply appended to the existing order.
         */
        void updateSkus(Collection<SkuMetadata> skuMetadataList, boolean capturedVer) {
            writeLock.lock();
            try {
                Map<String, List<String>> capturedOrderByType = new HashMap<>();
                if (capturedVer) {
                    capturedOrderByType = new HashMap<>(orderByType);
                    orderByType.clear();
                }

                for (SkuMetadata currentSkuMetadata : skuMetadataList) {
                    List<String> skuOrder = orderByType.get(currentSkuMetadata.getType());

                    // An empty list is treated like a missing one and replaced by a fresh list
                    // stored under the type.
                    if (CollectionUtils.isEmpty(skuOrder)) {
                        skuOrder = new ArrayList<>();
                        orderByType.put(currentSkuMetadata.getType(), skuOrder);
                    }

                    if (!skuOrder.contains(currentSkuMetadata.getGuid())) {
                        skuOrder.add(currentSkuMetadata.getGuid());
                    }
                }

                for (String type : capturedOrderByType.keySet()) {
                    List<String> capturedOrder = capturedOrderByType.get(type);
                    List<String> currentOrder = orderByType.get(type);
                    // A type missing from the new list, or with no old order, keeps only what the
                    // new list gave it.
                    if (CollectionUtils.isEmpty(currentOrder) ||
                            CollectionUtils.isEmpty(capturedOrder)) {
                        continue;
                    }

                    for (String guid : capturedOrder) {
                        if (!currentOrder.contains(guid)) {
                            currentOrder.add(guid);
                        }
                    }
                }
            } finally {
                writeLock.unlock();
            }
        }

        /**
         * Locked wrapper around storeSkuInfo for callers that do not already hold the write lock.
         */
        void putInMemory(SkuInfo skuInfo) {
            writeLock.lock();
            try {
                ConsultationModeUnit.logInfo(TAG, "put sku " + skuInfo.getMetadata().getGuid() + " into memory cache");
                storeSkuInfo(skuInfo);
            } finally {
                writeLock.unlock();
            }
        }

        /**
         * Takes no lock itself; every caller in this class holds the write lock. It indexes the
         * entry by guid, replacing any earlier one, and moves it to the end of its type list. The
         * move removes by SkuInfo equality, so the list keeps at most one entry equal to the new
         * one.
         */
        void storeSkuInfo(SkuInfo skuInfo) {
            // put skuInfo to map
            skuInfos.put(skuInfo.getMetadata().getGuid(), skuInfo);

            // put skuInfo to skusByType map
            String type = skuInfo.getMetadata().getType();
            Collection<SkuInfo> infoByType = skusByType.get(type);
            if (infoByType == null) {
                infoByType = new ArrayList<>();
            }
            infoByType.remove(skuInfo);
            infoByType.add(skuInfo);
            // Stores the list back because it may have just been created above.
            skusByType.put(skuInfo.getMetadata().getType(), infoByType);
        }

        /**
         * Sorts the type's entries by the guid order from updateSkus. Every guid in the type list
         * must appear in that order, since an explicit ordering cannot compare values that are
         * absent from it.
         */
        void resortType(SkuMetadata skuMetadata) {
            writeLock.lock();
            try {
                String type = skuMetadata.getType();
                Collection<SkuInfo> skuInfos = skusByType.get(type);
                skusByType.put(type, sortByOrder(type, skuInfos));
            } finally {
                writeLock.unlock();
            }
        }

        /**
         * For each cached guid, clears the deleted flag and stores a freshly built entry from the
         * same metadata object, using the current consultation mode setting. Unknown guids are
         * skipped, while a null id fails the not-null check.
         */
        void refreshSkus(Iterable<String> skuIds) {
            writeLock.lock();
            try {
                for (String skuId : skuIds) {
                    SkuInfo skuInfo = skuInfos.get(Checks.checkNotNull(skuId));
                    if (skuInfo == null) {
                        continue;
                    }

                    SkuMetadata skuMetadata = skuInfo.getMetadata();
                    skuMetadata.setDeleted(false);
                    storeSkuInfo(SkuManager2.createSkuInfo(skuMetadata,
                            ConsultationModeHelper.isEnabled()));
                }
            } finally {
                writeLock.unlock();
            }
        }

        /**
         * With shouldRemove the guid entry is dropped; otherwise it stays and only its metadata is
         * flagged deleted, hiding it from lookups that respect the flag. This touches only the
         * guid map; removeSkus pairs it with removeFromType for the type lists.
         */
        void removeOrFlag(SkuMetadata skuMetadata, boolean shouldRemove) {
            writeLock.lock();
            try {
                if (shouldRemove) {
                    skuInfos.remove(skuMetadata.getGuid());
                } else {
                    SkuInfo skuInfo = skuInfos.get(skuMetadata.getGuid());

                    if (skuInfo != null) {
                        skuInfo.getMetadata().setDeleted(true);
                    }
                }
            } finally {
                writeLock.unlock();
            }
        }

        /**
         * True only when the guid is cached and its stored version equals the given one; a guid
         * that is not cached counts as a different version.
         */
        boolean isSameVersion(SkuMetadata skuMetadata) {
            readLock.lock();
            try {
                SkuInfo skuInfo = skuInfos.get(skuMetadata.getGuid());
                return (skuInfo != null &&
                        skuInfo.getMetadata().getVersion() == skuMetadata.getVersion());
            } finally {
                readLock.unlock();
            }
        }

        boolean containsId(String id) {
            return skuInfos.containsKey(id);
        }

        void putDownloader(String id, SkuDownloader downloader) {
            writeLock.lock();
            try {
                downloaders.put(id, downloader);
            } finally {
                writeLock.unlock();
            }
        }

        void removeDownloader(String key) {
            writeLock.lock();
            try {
                downloaders.remove(key);
            } finally {
                writeLock.unlock();
            }
        }

        SkuDownloader getDownloader(String key) {
            readLock.lock();
            try {
                return downloaders.get(key);
            } finally {
                readLock.unlock();
            }
        }

        boolean hasDownloader(String key) {
            return downloaders.get(key) != null;
        }

        void putPending(String skuGuid, Observable<Result<String>> observable) {
            writeLock.lock();
            try {
                pendingRequests.put(skuGuid, observable);
            } finally {
                writeLock.unlock();
            }
        }

        void removePending(String skuGuid) {
            writeLock.lock();
            try {
                pendingRequests.remove(skuGuid);
            } finally {
                writeLock.unlock();
            }
        }

        Observable<Result<String>> getPending(String skuGuid) {
            readLock.lock();
            try {
                return pendingRequests.get(skuGuid);
            } finally {
                readLock.unlock();
            }
        }

        /**
         * For each sku, removes it or flags it deleted in both the guid map and its type list,
         * then cancels any downloader stored under its guid. The nested lock calls succeed because
         * the write lock is reentrant.
         */
        @SuppressWarnings({"ResultOfMethodCallIgnored", "unused"})
        void removeSkus(List<SkuMetadata> skuList, boolean delete) {
            writeLock.lock();
            try {
                for (SkuMetadata current : skuList) {
                    removeOrFlag(current, delete);
                    removeFromType(current, delete);

                    SkuDownloader downloadThread = downloaders.get(current.getGuid());
                    if (downloadThread != null) {
                        downloadThread.cancelAll();
                    }
                }
            } finally {
                writeLock.unlock();
            }
        }

        Set<String> getSkuIds() {
            readLock.lock();
            try {
                // This is a snapshot of the key set taken under the lock.
                return new HashSet<>(skuInfos.keySet());
            } finally {
                readLock.unlock();
            }
        }

        /**
         * Finds the entry with the same guid in the type list, then removes it when delete is true
         * or flags it deleted otherwise; when nothing matches, the list is left as it was.
         */
        private void removeFromType(SkuMetadata skuMetadata, boolean delete) {
            writeLock.lock();
            try {
                if (!CollectionUtils.isEmpty(skusByType.get(skuMetadata.getType())))
                {
                    SkuInfo shouldRemove = null;

                    Collection<SkuInfo> infoByType = skusByType.get(skuMetadata.getType());
                    if (!CollectionUtils.isEmpty(infoByType)) {

                        for (SkuInfo skuInfo : infoByType) {
                            if (skuInfo.getMetadata().getGuid().equals(skuMetadata.getGuid())) {
                                shouldRemove = skuInfo;
                                break;
                            }
                        }
                    }

                    if (shouldRemove != null)
                    {
                        if (delete)
                            infoByType.remove(shouldRemove);
                        else
                            shouldRemove.getMetadata().setDeleted(true);
                    }
                }
            } finally {
                writeLock.unlock();
            }
        }

        /**
         * Returns a sorted copy that ranks each entry by the position of its guid in the type's
         * order; a missing order list acts as an empty one.
         */
        private Collection<SkuInfo> sortByOrder(String type, Iterable<SkuInfo> unsorted) {
            List<String> order = orderByType.get(type);

            return Ordering.explicit(order == null ?
                    Collections.emptyList() : order).onResultOf((Function<SkuInfo, String>) skuInfo -> skuInfo.getMetadata().getGuid()).sortedCopy(unsorted);
        }

        /**
         * Cancels every downloader, then empties all five maps; the cancel loop runs over a copy
         * of the values rather than the live map.
         */
        void clearAll() {
            writeLock.lock();
            try {
                for (SkuDownloader downloader : new ArrayList<>(downloaders.values())) {
                    downloader.cancelAll();
                }

                skuInfos.clear();
                downloaders.clear();
                skusByType.clear();
                orderByType.clear();
                pendingRequests.clear();
            } finally {
                writeLock.unlock();
            }
        }

        /**
         * Unlike clearAll, cancels the downloaders but leaves them stored; the loop runs over an
         * immutable copy taken under the read lock.
         */
        void cancelDownloads() {
            readLock.lock();
            try {
                for (SkuDownloader downloader : ImmutableList.copyOf(downloaders.values())) {
                    downloader.cancelAll();
                }
            } finally {
                readLock.unlock();
            }
        }
    }

    /**
     * One store per key, added by addTypes or getOrCreate and dropped only by clearAll.
     */
    private final Map<String, SkuTypeCache> caches = new HashMap<>();
    private final SkuManager2 manager;

    /**
     * Fair mode hands the lock out roughly in arrival order, so a waiting writer is not starved by
     * a steady stream of readers.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock(true);
    private final Lock readLock = lock.readLock();
    private final Lock writeLock = lock.writeLock();

    SkuCache(SkuManager2 manager) {
        this.manager = Objects.requireNonNull(manager);
    }

    /**
     * Clears each per-key store before dropping it, so that store's downloaders get cancelled.
     */
    void clearAll() {
        writeLock.lock();
        try {
            for (SkuTypeCache skuTypeCache : caches.values()) {
                skuTypeCache.clearAll();
            }
            caches.clear();
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Keys that already have a store keep it; only new keys get an empty one.
     */
    void addTypes(Iterable<String> types) {
        writeLock.lock();
        try {
            for (String type : types) {
                if (!caches.containsKey(type)) {
                    caches.put(type, new SkuTypeCache());
                }
            }
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Holds the write lock across the check and the insert, so two callers asking for the same new
     * key receive the same instance.
     */
    SkuTypeCache getOrCreate(String type) {
        writeLock.lock();
        try {
            if (!caches.containsKey(type)) {
                addTypes(Collections.singleton(type));
            }
            return Objects.requireNonNull(caches.get(type));
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Returns null for a key that was never added, unlike getOrCreate.
     */
    SkuTypeCache get(String type) {
        return caches.get(type);
    }

    /**
     * Looks up each given string as a key in the downloader map of every per-key store, cancelling
     * each downloader found while leaving it stored.
     */
    void cancelDownloads(Iterable<String> types) {
        readLock.lock();
        try {
            for (SkuTypeCache skuTypeCache : caches.values()) {
                for (String type : types) {
                    SkuDownloader downloader = skuTypeCache.downloaders.get(type);
                    if (downloader != null) {
                        downloader.cancelAll();
                    }
                }
            }
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Exposes the shared write lock so callers can hold it across several cache calls; because it
     * is reentrant, cache methods called meanwhile still acquire it.
     */
    Lock getWriteLock() {
        return writeLock;
    }
}

/*
 * Holds ready SkuInfo objects in memory, one Partition per consultation key, and serves them to
 * readers through the SkuDataSources.DataSource methods that Partition implements. A partition is
 * created by getPartition and filled by load from the stored metadata, or by put and putLocal.
 * invalidate and restore switch a sku's deleted flag, or drop it, and cancel its downloads. Every
 * map in the manager and in every partition is guarded by the one outer read/write lock. Because
 * that lock is reentrant, a method that already holds the write lock can call other locking
 * methods, as reset does through Partition.clear.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku;

import android.text.TextUtils;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.YmkDatabase;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.pf.common.utility.Log;
import com.pf.ymk.model.ItemSubType;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The memory cache of ready skus, one partition per consultation key. All partitions share one
 * fair, reentrant read/write lock; {@link #getLock()} hands out its write lock to work that must
 * not interleave with cache changes.
 */
final class SkuCacheManager {
    private static final String TAG = "SkuCacheManager";

    private final SkuManager2 manager;
    private final Map<String, Partition> partitions = new HashMap<>();
    /**
     * Fair mode hands the lock to waiting threads roughly in arrival order, so a steady stream of
     * readers cannot starve a writer. A read lock can never be upgraded to the write lock, which
     * is why getSkuInfo releases its read lock before it calls putLocal.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock(true);
    private final Lock readLock = lock.readLock();
    private final Lock writeLock = lock.writeLock();

    SkuCacheManager(SkuManager2 manager) {
        this.manager = Objects.requireNonNull(manager);
    }

    /**
     * A null key maps to the empty string, so null and "" always share one partition.
     */
    private static String key(String consultationKey) {
        return consultationKey != null ? consultationKey : "";
    }

    /** The partition of the key, created when missing. */
    Partition getPartition(String consultationKey) {
        // The write lock is taken even for the lookup so that the check and the create happen as
        // one step; two threads asking for the same new key get the same Partition.
        writeLock.lock();
        try {
            Partition partition = partitions.get(key(consultationKey));
            if (partition == null) {
                partition = new Partition(key(consultationKey));
                partitions.put(partition.key, partition);
            }
            return partition;
        } finally {
            writeLock.unlock();
        }
    }

    /** The partition of the key, or null when none was created. */
    Partition findPartition(String consultationKey) {
        // Takes only the read lock and never creates a partition, so it can run alongside other
        // readers.
        readLock.lock();
        try {
            return partitions.get(key(consultationKey));
        } finally {
            readLock.unlock();
        }
    }

    void ensurePartitions(Iterable<String> consultationKeys) {
        // Each key takes and releases the write lock on its own, so other threads can run between
        // two keys.
        for (String consultationKey : consultationKeys) {
            getPartition(consultationKey);
        }
    }

    /** Cancels the downloads of the skus in every partition. */
    void cancel(Iterable<String> skuIds) {
        // Only the maps are read here, so the read lock is enough. A sku id that has downloaders
        // in several partitions is cancelled in each of them; ids without a downloader are
        // skipped.
        readLock.lock();
        try {
            for (Partition partition : partitions.values()) {
                for (String skuId : skuIds) {
                    SkuDownloader downloader = partition.downloaders.get(skuId);
                    if (downloader != null) {
                        downloader.cancelAll();
                    }
                }
            }
        } finally {
            readLock.unlock();
        }
    }

    /** Cancels every download and forgets every partition. */
    void reset() {
        writeLock.lock();
        try {
            for (Partition partition : partitions.values()) {
                // clear cancels the partition's downloaders before it empties the maps. It takes
                // the write lock again, which is allowed because the lock is reentrant.
                partition.clear();
            }
            partitions.clear();
        } finally {
            writeLock.unlock();
        }
    }

    /** Clears and forgets every partition whose key is not among the given ones. */
    void retain(java.util.Set<String> consultationKeys) {
        // The kept keys are normalized with key() in the same way as the stored ones, so null in
        // the argument keeps the "" partition. The set is built before the lock is taken, to keep
        // the locked section short.
        java.util.Set<String> keep = new java.util.HashSet<>();
        for (String consultationKey : consultationKeys) {
            keep.add(key(consultationKey));
        }
        writeLock.lock();
        try {
            // The iterator's remove is used so that entries can be dropped during the loop without
            // a ConcurrentModificationException.
            java.util.Iterator<Map.Entry<String, Partition>> it = partitions.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Partition> entry = it.next();
                if (!keep.contains(entry.getKey())) {
                    entry.getValue().clear();
                    it.remove();
                }
            }
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Holding this lock blocks every read and write of every partition. Since it is reentrant, the
     * holder can still call partition methods.
     */
    Lock getLock() {
        return writeLock;
    }

    /**
     * Partition state lives only in the maps below. A guid can sit in skuInfos, downloaders and
     * processing independently of the others; clear is the only method that empties all of them.
     */
    final class Partition implements SkuDataSources.DataSource {
        final String key;
        /**
         * Insertion order is kept, and a put on a guid that is already present keeps that guid's
         * first position here; readyIds follows this order.
         */
        private final Map<String, SkuInfo> skuInfos = new LinkedHashMap<>();
        /**
         * Holds each type's guids in put order, and querySkus returns them in this order. Every
         * guid in skuInfos appears exactly once, in the list of its current type.
         */
        private final Map<String, List<String>> guidsByType = new HashMap<>();
        private final Set<String> genericIds = new HashSet<>();
        private final Map<String, SkuDownloader> downloaders = new HashMap<>();
        /**
         * Maps a guid to its in-flight processing chain, so a second request for the guid can find
         * the running chain.
         */
        private final Map<String, Observable<Result<String>>> processing = new HashMap<>();

        Partition(String key) {
            this.key = key;
        }

        /** Puts the sku in memory; an earlier entry of the guid moves to the end of its type. */
        void put(SkuInfo skuInfo) {
            writeLock.lock();
            try {
                String guid = skuInfo.getMetadata().getGuid();
                // The old entry must be looked up before skuInfos is overwritten, because its type
                // may differ. For example, guid g stored as type A and put again as type B is
                // removed from A's list and appended to B's; without this step g would stay listed
                // under A as well.
                removeFromType(guid);
                skuInfos.put(guid, skuInfo);
                String type = skuInfo.getMetadata().getType();
                List<String> guids = guidsByType.get(type);
                if (guids == null) {
                    guids = new ArrayList<>();
                    guidsByType.put(type, guids);
                }
                guids.add(guid);
            } finally {
                writeLock.unlock();
            }
        }

        /** Puts a sku that was found ready in local storage. */
        void putLocal(SkuInfo skuInfo) {
            put(skuInfo);
        }

        /**
         * The caller must hold the write lock. List.remove(Object) drops the one occurrence of the
         * guid that put keeps in the list.
         */
        private void removeFromType(String guid) {
            SkuInfo old = skuInfos.get(guid);
            if (old != null) {
                List<String> guids = guidsByType.get(old.getMetadata().getType());
                if (guids != null) {
                    guids.remove(guid);
                }
            }
        }

        /**
         * With remove the skus leave the memory cache; otherwise they stay but are flagged
         * deleted, so they are processed again before they show. Their downloads are cancelled.
         */
        void invalidate(Collection<SkuMetadata> skuList, boolean remove) {
            writeLock.lock();
            try {
                // Null entries are skipped. The downloader of a guid is cancelled even when the
                // sku is not in memory, but the downloader stays in the map until removeDownloader
                // is called.
                for (SkuMetadata metadata : skuList) {
                    if (metadata == null) {
                        continue;
                    }
                    String guid = metadata.getGuid();
                    SkuInfo info = skuInfos.get(guid);
                    if (info != null) {
                        if (remove) {
                            removeFromType(guid);
                            skuInfos.remove(guid);
                        } else {
                            // setDeleted is applied to a new SkuMetadata inside a new SkuInfo
                            // rather than to the object already in memory. The guid keeps its
                            // place in skuInfos and in its type list, so querySkus with
                            // includeDeleted still returns it.
                            skuInfos.put(guid, withDeleted(info, true));
                        }
                    }
                    SkuDownloader downloader = downloaders.get(guid);
                    if (downloader != null) {
                        downloader.cancelAll();
                    }
                }
            } finally {
                writeLock.unlock();
            }
        }

        /** Clears the deleted flag of the skus in memory. */
        void restore(Iterable<String> skuIds) {
            writeLock.lock();
            try {
                // Ids that are not in memory are ignored. Only the in-memory flag changes here;
                // the stored Deleted column is left untouched.
                for (String skuId : skuIds) {
                    SkuInfo info = skuInfos.get(skuId);
                    if (info != null) {
                        skuInfos.put(skuId, withDeleted(info, false));
                    }
                }
            } finally {
                writeLock.unlock();
            }
        }

        private SkuInfo withDeleted(SkuInfo info, boolean deleted) {
            SkuMetadata copy = new SkuMetadata(info.getMetadata());
            copy.setDeleted(deleted);
            // The custom info is taken from the new metadata object, so the new SkuInfo and its
            // metadata agree.
            return new SkuInfo(copy, info.getPosterFile(), info.getDfpFile(), copy.getCustomInfo());
        }

        /**
         * Loads the stored skus of this key whose files are all in place into memory. Must run
         * off the main thread.
         */
        void load() {
            List<String> guids;
            // Any failure while reading the ids is logged and ends the load, leaving memory as it
            // was.
            try {
                guids = SkuDaos.SkuMetadataDao.getAllIds(YmkDatabase.readableDatabase(), key);
            } catch (Throwable t) {
                Log.error(TAG, "load " + key, t);
                return;
            }
            // No lock is held across the loop; each putLocal locks on its own. Guids already in
            // memory, including those flagged deleted, are not overwritten. A sku is added only
            // when its valid metadata exists and SkuDownloader.hasAnyReady returns false for it.
            for (String guid : guids) {
                if (isLoaded(guid)) {
                    continue;
                }
                SkuMetadata metadata = SkuMetadataManager.getValidSkuMetadata(guid, key);
                if (metadata != null && !SkuDownloader.hasAnyReady(metadata, key)) {
                    putLocal(SkuManager2.createSkuInfo(metadata, key));
                }
            }
        }

        /**
         * True also for entries flagged deleted.
         */
        boolean isLoaded(String guid) {
            readLock.lock();
            try {
                return skuInfos.containsKey(guid);
            } finally {
                readLock.unlock();
            }
        }

        /** True when the same version of the sku is in memory and not flagged deleted. */
        boolean isReady(SkuMetadata metadata) {
            readLock.lock();
            try {
                // The versions must be equal: a sku held in memory at version 3 is not ready for
                // metadata at version 4, and a missing or deleted entry is never ready.
                SkuInfo info = skuInfos.get(metadata.getGuid());
                return info != null && !info.getMetadata().isDeleted()
                        && info.getMetadata().getVersion() == metadata.getVersion();
            } finally {
                readLock.unlock();
            }
        }

        Collection<String> readyIds() {
            readLock.lock();
            try {
                // Returns a snapshot, so the caller can iterate without the lock. It lists deleted
                // entries too, in skuInfos order.
                return new ArrayList<>(skuInfos.keySet());
            } finally {
                readLock.unlock();
            }
        }

        /** Records a sku that the generic (all skus) download found ready. */
        void addGeneric(SkuMetadata metadata) {
            writeLock.lock();
            try {
                // Only the guid is recorded. The set is emptied only by clear.
                genericIds.add(metadata.getGuid());
            } finally {
                writeLock.unlock();
            }
        }

        boolean isDownloading(String guid) {
            readLock.lock();
            try {
                // The guid counts as downloading from putDownloader until removeDownloader or
                // clear, whether or not work is still running.
                return downloaders.containsKey(guid);
            } finally {
                readLock.unlock();
            }
        }

        SkuDownloader getDownloader(String guid) {
            readLock.lock();
            try {
                return downloaders.get(guid);
            } finally {
                readLock.unlock();
            }
        }

        void putDownloader(String guid, SkuDownloader downloader) {
            writeLock.lock();
            try {
                downloaders.put(guid, downloader);
            } finally {
                writeLock.unlock();
            }
        }

        void removeDownloader(String guid) {
            writeLock.lock();
            try {
                downloaders.remove(guid);
            } finally {
                writeLock.unlock();
            }
        }

        Observable<Result<String>> getProcessing(String guid) {
            readLock.lock();
            try {
                return processing.get(guid);
            } finally {
                readLock.unlock();
            }
        }

        void putProcessing(String guid, Observable<Result<String>> chain) {
            writeLock.lock();
            try {
                processing.put(guid, chain);
            } finally {
                writeLock.unlock();
            }
        }

        void removeProcessing(String guid) {
            writeLock.lock();
            try {
                processing.remove(guid);
            } finally {
                writeLock.unlock();
            }
        }

        void clear() {
            writeLock.lock();
            try {
                // The cancel loop runs over a copy of the values, so the downloaders map can
                // change while downloads are being cancelled.
                for (SkuDownloader downloader : new ArrayList<>(downloaders.values())) {
                    downloader.cancelAll();
                }
                skuInfos.clear();
                guidsByType.clear();
                genericIds.clear();
                downloaders.clear();
                processing.clear();
            } finally {
                writeLock.unlock();
            }
        }

        @Override
        public SkuInfo getSkuInfo(String guid, boolean preferNetwork) {
            // A null guid is answered with null before any lock is taken.
            if (guid == null) {
                return null;
            }
            SkuInfo info;
            readLock.lock();
            try {
                info = skuInfos.get(guid);
            } finally {
                // The read lock is released before the fallback below, because putLocal needs the
                // write lock and a read lock cannot be upgraded.
                readLock.unlock();
            }
            // The stored metadata is consulted only on a memory miss. An entry that is present but
            // flagged deleted is not a miss, so it returns null without any storage lookup.
            if (info == null && preferNetwork) {
                SkuMetadata metadata = SkuMetadataManager.getValidSkuMetadata(guid, key);
                if (metadata != null && !SkuDownloader.hasAnyReady(metadata, key)) {
                    info = SkuManager2.createSkuInfo(metadata, key);
                    putLocal(info);
                }
            }
            return info != null && !info.getMetadata().isDeleted() ? info : null;
        }

        @Override
        public SkuMetadata getSkuMetadata(String guid, boolean preferNetwork) {
            SkuInfo info = getSkuInfo(guid, preferNetwork);
            // A miss is turned into PERFECT_METADATA instead of null.
            return info != null ? info.getMetadata() : SkuManager2.PERFECT_METADATA;
        }

        @Override
        public SkuMetadata findSkuMetadata(String guid, String subGuid, Collection<String> assetPacks) {
            // The direct lookup never touches storage. With an empty subGuid any direct hit is
            // returned. For example, guid g holding item x is returned for subGuid x, while for
            // subGuid y the scan below runs.
            SkuInfo info = getSkuInfo(guid, false);
            if (info != null && (TextUtils.isEmpty(subGuid) || holds(info.getMetadata(), subGuid))) {
                return info.getMetadata();
            }
            readLock.lock();
            try {
                // The scan runs in skuInfos order and returns the first match. It needs a
                // non-empty subGuid, so a missed guid with an empty subGuid always ends in
                // PERFECT_METADATA. A sku flagged deleted can still match when its guid is listed
                // in assetPacks.
                for (SkuInfo candidate : skuInfos.values()) {
                    SkuMetadata metadata = candidate.getMetadata();
                    boolean visible = !metadata.isDeleted()
                            || (assetPacks != null && assetPacks.contains(metadata.getGuid()));
                    if (visible && !TextUtils.isEmpty(subGuid) && holds(metadata, subGuid)) {
                        return metadata;
                    }
                }
            } finally {
                readLock.unlock();
            }
            return SkuManager2.PERFECT_METADATA;
        }

        /**
         * subGuid must not be null. It matches an item's item guid or guid, or an entry's guid.
         */
        private boolean holds(SkuMetadata metadata, String subGuid) {
            for (SkuMetadata.Item item : metadata.getItems()) {
                if (subGuid.equals(item.getItemGuid()) || subGuid.equals(item.getGuid())) {
                    return true;
                }
            }
            for (SkuMetadata.Entry entry : metadata.getEntries()) {
                if (subGuid.equals(entry.getGuid())) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public List<SkuMetadata> querySkus(String type, boolean includeDeleted, Collection<ItemSubType> subTypes) {
            List<SkuMetadata> out = new ArrayList<>();
            readLock.lock();
            try {
                List<String> guids = guidsByType.get(type);
                // An unknown type gives an empty list. A guid that was put again appears at the
                // end of its type.
                for (String guid : guids != null ? guids : Collections.<String>emptyList()) {
                    SkuInfo info = skuInfos.get(guid);
                    if (info == null || (!includeDeleted && info.getMetadata().isDeleted())) {
                        continue;
                    }
                    if (matches(info.getMetadata(), subTypes)) {
                        out.add(info.getMetadata());
                    }
                }
            } finally {
                readLock.unlock();
            }
            return out;
        }

        private boolean matches(SkuMetadata metadata, Collection<ItemSubType> subTypes) {
            // A null or empty collection accepts every sku. Otherwise one sub type is enough: its
            // name is compared case-insensitively with the metadata's sub type, so "Lipstick"
            // matches "lipstick", and compared exactly with the entries of getSubTypeIds.
            if (subTypes == null || subTypes.isEmpty()) {
                return true;
            }
            for (ItemSubType subType : subTypes) {
                if (subType.getName().equalsIgnoreCase(metadata.getSubType())
                        || metadata.getSubTypeIds().contains(subType.getName())) {
                    return true;
                }
            }
            return false;
        }
    }
}

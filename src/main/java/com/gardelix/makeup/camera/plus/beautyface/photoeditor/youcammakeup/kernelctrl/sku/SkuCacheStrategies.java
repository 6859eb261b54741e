/*
 * Supplies the cache side of SKU network requests: each strategy reports whether its data is
 * expired, tries to answer from SKU metadata stored in the database, and converts a
 * GetSkusResponse into its result type. When the request carries a non-empty locale, that
 * conversion also writes the response back to the database. SkuMetadataListCacheStrategy checks a
 * category's SKU references, SkuIdsCacheStrategy a list of ids wrapped in a SkuResult, and
 * SkuEntriesCacheStrategy the request's extra ids. A cache read never returns a partial list; it
 * fails the future instead, so the caller must take the network path. SkuTreeDataHandler takes its
 * expiry from the cache of a SKU tree provider.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku;

import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.CategoryListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.sku.GetSkusResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.sku.SkuListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.DataHandlers;
import com.pf.common.network.cache.CacheStatus;
import com.pf.common.checks.Checks;
import com.pf.common.utility.CacheStrategies;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class SkuCacheStrategies {

    /**
     * Builder of SkuResult.
     */
    static final class SkuResultBuilder {
        /**
         * Required; the constructor rejects null. ids starts as an empty list and cached as false
         * until setIds or markCached is called.
         */
        private final Collection<SkuMetadata> metadata;
        private boolean cached;
        private Collection<String> ids = Collections.emptyList();

        SkuResultBuilder(Collection<SkuMetadata> metadata) {
            this.metadata = Checks.checkNotNull(metadata);
        }

        SkuResultBuilder markCached() {
            cached = true;
            return this;
        }

        SkuResultBuilder setIds(Collection<String> ids) {
            // ImmutableList.copyOf takes a snapshot, so later changes to the caller's collection
            // do not reach the built SkuResult. It throws on a null collection or on null
            // elements.
            this.ids = ImmutableList.copyOf(ids);
            return this;
        }

        SkuResult build() {
            return new SkuResult(this);
        }
    }

    /**
     * A wrapper of result got from API or cache.
     */
    public static final class SkuResult {
        final Collection<SkuMetadata> metadata;
        final boolean cached;
        final Collection<String> ids;

        /**
         * Assigns the builder's three fields directly, so the metadata collection is shared with
         * the builder rather than copied.
         */
        private SkuResult(SkuResultBuilder builder) {
            this.metadata = builder.metadata;
            this.cached = builder.cached;
            this.ids = builder.ids;
        }
    }

    /**
     * Data handler of the sku tree of a category.
     */
    public static final class SkuTreeDataHandler extends DataHandlers.ProviderHandler<SkuListResponse, SkuListResponse> {

        public SkuTreeDataHandler(CategoryListResponse category, String categoryId, SkuRequestTask.SkuRequestConfig request) {
            super(SkuMetadataManager.SkuTreeProvider.create(category, categoryId, request));
        }

        /**
         * Expiry comes from the provider's own cache rather than from SkuMetadataManager; the
         * status is logged and returned unchanged.
         */
        @Override
        public CacheStatus getCacheStatus() {
            CacheStatus done = provider.getCache().getExpiryStatus();
            Log.debug("GetSkuTreeByTypeDataHandler", "is sku tree expired " + done.expired);
            return done;
        }
    }

    /**
     * Use metadata and sku detail in database as cache.
     */
    public static final class SkuMetadataListCacheStrategy extends CacheStrategies.BaseCacheStrategy<Collection<SkuMetadata>, GetSkusResponse> {
        private final SkuRequestTask.SkuRequestConfig request;
        private final Collection<SkuListResponse.SkuRecord> refs;

        public SkuMetadataListCacheStrategy(Collection<SkuListResponse.SkuRecord> refs, SkuRequestTask.SkuRequestConfig request) {
            this.refs = Checks.checkNotNull(refs);
            this.request = Checks.checkNotNull(request);
        }

        /**
         * Expired when SkuMetadataManager reports that the tree behind these references needs
         * updating for the request's account.
         */
        @Override
        public CacheStatus getCacheStatus() {
            return new CacheStatus.Builder()
                    .setExpired(SkuMetadataManager.needsSkuTreeUpdate(refs, request.accountId))
                    .build();
        }

        private static String getSkuId(SkuListResponse.SkuRecord ref) {
            Checks.checkNotNull(ref);
            return ref.getSkuGuid();
        }

        /**
         * Maps refs to GUIDs, looks them up for the account and drops nulls. Both Collections2
         * results are lazy views, so each size() call walks them again. The future succeeds only
         * when every ref resolved: for 3 refs with 2 found, or for no refs at all, it fails with
         * CacheMissingException.
         */
        @Override
        public ListenableFuture<Collection<SkuMetadata>> getFromCache() {
            Collection<String> skuIds = Collections2.transform(refs, SkuMetadataListCacheStrategy::getSkuId);
            Collection<SkuMetadata> found = Collections2.filter(SkuMetadataManager.getValidSkuMetadataList(skuIds, request.accountId), Predicates.notNull());
            return !CollectionUtils.isEmpty(found) && found.size() == refs.size() ? Futures.immediateFuture(found)
                    : Futures.<Collection<SkuMetadata>>immediateFailedFuture(new DataHandlers.CacheMissingException());
        }

        /**
         * The returned metadata always comes from the response. The database is updated with the
         * response's SKU items only when the request has a non-empty locale, and no ids are
         * excluded.
         */
        @Override
        public Collection<SkuMetadata> convert(GetSkusResponse response) {
            if (!android.text.TextUtils.isEmpty(request.locale)) {
                SkuMetadataManager.updateAllSkuMetadata(response.getSkuItems(), Collections.<String>emptySet(), request);
            }
            return response.getSkuMetadata();
        }
    }

    public static final class SkuIdsCacheStrategy extends CacheStrategies.BaseCacheStrategy<SkuCacheStrategies.SkuResult, GetSkusResponse> {
        private final SkuRequestTask.SkuRequestConfig request;
        private final Collection<String> ids;

        public SkuIdsCacheStrategy(Collection<String> ids, SkuRequestTask.SkuRequestConfig request) {
            this.ids = Checks.checkNotNull(ids);
            this.request = Checks.checkNotNull(request);
        }

        /**
         * Unlike the list strategy, expiry here is the manager's global needsUpdate flag and does
         * not depend on the ids.
         */
        @Override
        public CacheStatus getCacheStatus() {
            return new CacheStatus.Builder()
                    .setExpired(SkuMetadataManager.needsUpdate())
                    .build();
        }

        /**
         * Hits only when every id maps to valid metadata; an empty id list also misses, because
         * found is then empty. The SkuResult is built without markCached or setIds, so its cached
         * flag is false and its ids are empty.
         */
        @Override
        public ListenableFuture<SkuCacheStrategies.SkuResult> getFromCache() {
            Collection<SkuMetadata> found = Collections2.filter(SkuMetadataManager.getValidSkuMetadataList(ids, request.accountId), Predicates.notNull());
            return CollectionUtils.isEmpty(found) || found.size() != ids.size()
                    ? Futures.<SkuResult>immediateFailedFuture(new DataHandlers.CacheMissingException())
                    : Futures.immediateFuture(new SkuResultBuilder(found).build());
        }

        /**
         * The builder takes the response's metadata before the database write, and that write
         * again depends on a non-empty locale.
         */
        @Override
        public SkuResult convert(GetSkusResponse response) {
            SkuResultBuilder builder = new SkuResultBuilder(response.getSkuMetadata());
            if (!android.text.TextUtils.isEmpty(request.locale)) {
                SkuMetadataManager.updateAllSkuMetadata(response.getSkuItems(), Collections.<String>emptySet(), request);
            }
            return builder.build();
        }

    }

    /**
     * Use the sku metadata of the extra ids in database as cache.
     */
    public static final class SkuEntriesCacheStrategy extends CacheStrategies.BaseCacheStrategy<Collection<SkuMetadata>, GetSkusResponse> {
        private final SkuRequestTask.SkuRequestConfig request;

        public SkuEntriesCacheStrategy(SkuRequestTask.SkuRequestConfig request) {
            this.request = Checks.checkNotNull(request);
        }

        @Override
        public CacheStatus getCacheStatus() {
            return new CacheStatus.Builder()
                    .setExpired(SkuMetadataManager.needsUpdate())
                    .build();
        }

        /**
         * Fails at once while the manager needs an update. Otherwise ids are read in order, and
         * the loop stops at the first one with no valid metadata, so any gap leaves metadata
         * shorter than extraIds and fails the future. For 4 extra ids with the 2nd missing,
         * metadata holds 1 and the result is a miss. For no extra ids the result is an immediate
         * empty hit.
         */
        @Override
        public ListenableFuture<Collection<SkuMetadata>> getFromCache() {
            if (SkuMetadataManager.needsUpdate()) {
                return Futures.immediateFailedFuture(new RuntimeException("cache miss"));
            }

            List<SkuMetadata> metadata = new ArrayList<>();
            for (String id : request.extraIds) {
                SkuMetadata m = SkuMetadataManager.getValidSkuMetadata(id, request.accountId);
                if (m == null) {
                    break;
                }
                metadata.add(m);
            }

            return metadata.size() == request.extraIds.size() ? Futures.<Collection<SkuMetadata>>immediateFuture(metadata)
                    : Futures.<Collection<SkuMetadata>>immediateFailedFuture(new RuntimeException("cache miss"));
        }

        /**
         * Uses the same write-back as the other strategies, but passes request.excludedIds where
         * they pass an empty set.
         */
        @Override
        public Collection<SkuMetadata> convert(GetSkusResponse response) {
            if (!android.text.TextUtils.isEmpty(request.locale)) {
                SkuMetadataManager.updateAllSkuMetadata(response.getSkuItems(), request.excludedIds, request);
            }
            return response.getSkuMetadata();
        }
    }

}

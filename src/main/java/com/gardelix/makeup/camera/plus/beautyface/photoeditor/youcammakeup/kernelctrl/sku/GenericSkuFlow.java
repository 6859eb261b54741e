/*
 * Fetches generic SKU data from the server in two stages and turns it into a SkuResult.
 * fetchSkuRecords asks for the SKU tree of each feature type in turn and joins the records into
 * one list. fetchSkuResult then cuts that list into blocks, requests metadata one block at a time,
 * and hands all of it to buildSkuResult, which also works out which locally stored SKU ids to set
 * on the result. The SkuDownloadCallback is checked after each server step, and a
 * CancellationException ends the chain. Any other failed tree or metadata request becomes an empty
 * collection, so the other requests carry on. fetchSkuIds reuses the tree stage alone and cannot
 * be cancelled.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku;

import com.google.common.collect.Collections2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.CategoryListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.sku.SkuListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.sku.SkuListResponse.SkuRecord;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuRequestTask.SkuRequestConfig;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuRequestTask.SkuRequestConfig.Builder;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuResults.SkuResult;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuResults.SkuResultBuilder;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.NetworkRequests.SkuLookupRequest;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.NetworkRequests.SkuMetadataRequest;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit;
import com.pf.common.checks.Checks;
import com.pf.common.utility.RangeIterator;
import com.pf.common.utility.RangeIterator.Range;
import com.pf.common.utility.CacheStrategies;
import com.pf.common.utility.ThrowableUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CancellationException;

/**
 * 描述：generic sku相关flow
 *
 */
final class GenericSkuFlow {
    /**
     * Callback whose isCancelled always returns false, so the cancellation checks in the tree
     * stage of fetchSkuIds never throw.
     */
    private static final SkuDownloadCallback NEVER_CANCELLED = new SkuDownloadCallback() {
        @Override
        public boolean isCancelled() {
            return false;
        }
    };

    /**
     * The order of steps matters. concatMap emits each block's metadata collection in block order,
     * concatMapIterable flattens them into single SkuMetadata items, and toList gathers them so
     * buildSkuResult sees one list. A block whose request failed adds nothing to that list.
     */
    static Single<SkuResult> fetchSkuResult(SkuRequestConfig config, SkuDownloadCallback callback) {
        return fetchSkuRecords(config, callback).toObservable()
            //把sku拆分成每份最多30个的多份请求
            .map(skuRecords -> splitIntoBlocks(callback, skuRecords))

            .concatMap((io.reactivex.functions.Function) ((io.reactivex.functions.Function<Collection, ObservableSource>) blocks -> queryBlocks(config, callback, blocks)))
            .concatMapIterable(io.reactivex.internal.functions.Functions.identity())
            .toList()

            .map(skuMetadatas -> buildSkuResult(callback, config, (List) skuMetadatas));
    }

    /**
     * Checks cancellation before any splitting. It returns subList views over skuRecords, one per
     * block, so skuRecords must not be structurally changed while the blocks are in use.
     */
    private static Collection splitIntoBlocks(SkuDownloadCallback callback, List skuRecords)
        throws Exception {

        ConsultationModeUnit.logInfo("SkuManager",
            "get all sku tree from server, prepare block iterator for query metadata");
        checkCancelled(callback);
        Iterator<Range> it = new RangeIterator(skuRecords.size(), 30);
        Collection<List> blocks = new ArrayList<>();
        while (it.hasNext()) {
            Range block = it.next();
            // subList treats start as inclusive and end as exclusive, and throws
            // IndexOutOfBoundsException if a range runs past skuRecords.size().
            List partitionedRecords = skuRecords.subList(block.start, block.end);
            blocks.add(partitionedRecords);
        }
        ConsultationModeUnit.logInfo("SkuManager",
            "get all sku tree from server, finish prepare block iterator for query metadata");
        return blocks;
    }

    /**
     * concatMap subscribes to the next block only after the previous one completes, so metadata
     * requests run one at a time and results keep block order.
     */
    private static ObservableSource queryBlocks(SkuRequestConfig config, SkuDownloadCallback callback,
                                 Collection blocks) throws Exception {

        return Observable.fromIterable(blocks)
            .concatMap((io.reactivex.functions.Function<List, ObservableSource>) block -> queryBlock(config, callback, block));
    }

    private static ObservableSource queryBlock(SkuRequestConfig config, SkuDownloadCallback callback,
                                List block) throws Exception {

        return fetchSkuMetadata(block, config, callback).toObservable();
    }

    /**
     * Checks cancellation before touching any cache state, then seeds the builder with the merged
     * metadata of all blocks.
     */
    private static SkuResult buildSkuResult(SkuDownloadCallback callback, SkuRequestConfig config, List skuMetadatas)
        throws Exception {

        ConsultationModeUnit.logInfo("SkuManager", "get sku metadata from server finish, begin update cache");
        checkCancelled(callback);
        SkuResultBuilder builder = new SkuResultBuilder(skuMetadatas);
        ConsultationModeUnit.logInfo("SkuManager", "check sku language and consultation status");
        // markCached is called when a forced refresh finds the account's language changed, or
        // whenever quick-launch consultation is on, whatever forceRefresh is. Without
        // forceRefresh, a language change alone does not trigger it.
        if ((config.forceRefresh && SkuMetadataManager.isLanguageChanged(Collections.singleton(config.accountId)))
            || SkuMetadataManager.isQuickLaunchConsultation()) {

            ConsultationModeUnit.logInfo("SkuManager", "sku language changed or consultation expired, evict all sku cache");
            builder.markCached();
        }

        ConsultationModeUnit.logInfo("SkuManager", "start finding updated skus");
        // Guava's transform and filter return lazy views, so isNotCached runs for a stored id
        // whenever the filtered collection is iterated. Each check scans the current metadata list
        // and the downloaded panel ids at that moment.
        Collection<String> addedSkuIds = SkuMetadataManager.querySkuGuids(config.accountId);
        Collection<String> downloadedPanels = (Collection<String>) PanelDataCenter.getInstance().getDownloadedIds();
        Collection<String> neededSkuIds = Collections2.transform(skuMetadatas, SkuMetadata::getSkuGuid);
        // 保留既不在本次metadata中、也不在已下载panel中的sku id
        builder.setIds(Collections2.filter(addedSkuIds,
            id -> isNotCached(neededSkuIds, downloadedPanels, id)));
        ConsultationModeUnit.logInfo("SkuManager", "finish finding updated skus");
        return builder.build();
    }

    /**
     * Keeps an id only when it is in neither collection. For example, with metadata for A and B
     * and panel C downloaded, stored ids A, C and D leave only D.
     */
    private static boolean isNotCached(Collection neededSkuIds, Collection downloadedPanels, String id) {
        return !neededSkuIds.contains(id) && !downloadedPanels.contains(id);
    }


    /**
     * Returns the GUIDs of all tree records across feature types; a type whose tree request fails
     * contributes none.
     */
    static Single<Collection<String>> fetchSkuIds(SkuRequestConfig config) {
        return fetchSkuRecords(config, NEVER_CANCELLED).map(GenericSkuFlow::toSkuIds);
    }

    /**
     * transform gives a lazy view, so each record is checked and read only when the ids are
     * iterated.
     */
    private static Collection toSkuIds(List skus) throws Exception {
        return Collections2.transform(skus, new com.google.common.base.Function() {
            @Override
            public Object apply(Object record) {
                return toSkuGuid((SkuRecord) record);
            }

            public String toSkuGuid(SkuRecord sku) {
                return Checks.checkNotNull(sku).getSkuGuid();
            }
        });
    }

    /**
     * Types are queried one after another, and each type's record list is flattened into a single
     * list in type order.
     */
    private static Single<List<SkuRecord>> fetchSkuRecords(SkuRequestConfig config, SkuDownloadCallback callback) {
        return Observable.fromIterable(SkuManager2.getFeatureTypeNames())
            .concatMap((io.reactivex.functions.Function) ((io.reactivex.functions.Function<String, ObservableSource>) type -> querySkuTree(config, callback, type)))

            .concatMapIterable(io.reactivex.internal.functions.Functions.identity())
            .toList();
    }

    private static ObservableSource querySkuTree(SkuRequestConfig config, SkuDownloadCallback callback,
                                  String type) throws Exception {

        // A cancellation thrown by extractSkuRecords inside map reaches onErrorReturn. That is why
        // onSkuTreeFailed must rethrow it rather than return an empty list.
        return requestSkuTree(type, config).toObservable()
            .map(response -> extractSkuRecords(callback, response))
            .onErrorReturn((Throwable throwable) -> onSkuTreeFailed(throwable));
    }

    private static List extractSkuRecords(SkuDownloadCallback callback, SkuListResponse response)
        throws Exception {

        ConsultationModeUnit.logInfo("SkuManager", " get sku tree returned with response");
        checkCancelled(callback);
        return response.getSkus();
    }

    private static List onSkuTreeFailed(Throwable throwable) throws Exception {
        rethrowCancellation(throwable);
        ConsultationModeUnit.logInfo("SkuManager", " get sku tree failed, return empty collection",
            throwable);

        return Collections.emptyList();
    }

    private static Single<SkuListResponse> requestSkuTree(String type, SkuRequestConfig config) {
        ConsultationModeUnit.logInfo("SkuManager",
            "querySkuTreeByType " + "type=" + type + ", brandId=" + config.brandId + ", secretIds=" + config
                .secretIds + ", priority=" + config.priority);
        return new SkuLookupRequest(type, config)
            .setPriority(config.priority)
            .setStrategy(CacheStrategies.Strategy.REFRESH_WHEN_EXPIRED)
            .fetch();
    }

    private static Single<Collection<SkuMetadata>> fetchSkuMetadata(
        Collection<SkuRecord> skuTree, SkuRequestConfig config,
        SkuDownloadCallback callback) {


        // Each block gets its own config, built from the shared one with the block's GUIDs set as
        // extra ids. Its priority is then used for the metadata request.
        SkuRequestConfig newConfig = new Builder(config)
            .setExtraIds(Collections2.transform(skuTree, new com.google.common.base.Function() {
                @Override
                public Object apply(Object record) {
                    return toSkuGuid((SkuRecord) record);
                }

                public String toSkuGuid(SkuRecord sku) {
                    return Checks.checkNotNull(sku).getSkuGuid();
                }
            }))
            .build();
        ConsultationModeUnit.logInfo("SkuManager",
            "begin query sku " + skuTree + " metadata from server with priority " + newConfig.priority);
        // A cancellation found after a successful response is thrown in map and passed on by
        // onSkuMetadataFailed. Any other error turns this block into an empty collection.
        return new SkuMetadataRequest(newConfig, skuTree)
            .setPriority(newConfig.priority)
            .setStrategy(CacheStrategies.Strategy.REFRESH_WHEN_EXPIRED)
            .fetch()
            .map(metadatas -> onSkuMetadataSuccess(callback, metadatas))
            .onErrorReturn(throwable -> onSkuMetadataFailed(throwable));
    }

    private static Collection<SkuMetadata> onSkuMetadataSuccess(SkuDownloadCallback callback, Collection<SkuMetadata> metadatas)
        throws Exception {

        ConsultationModeUnit.logInfo("SkuManager", "get skumetadata from server success");
        checkCancelled(callback);
        return metadatas;
    }

    private static Collection<SkuMetadata> onSkuMetadataFailed(Throwable throwable) throws Exception {
        rethrowCancellation(throwable);
        ConsultationModeUnit.logInfo("SkuManager", "get sku metadata failed, return empty collection");
        return Collections.emptyList();
    }

    /**
     * Called between server steps; the thrown CancellationException ends the chain, so later steps
     * do not update caches.
     */
    private static void checkCancelled(SkuDownloadCallback callback) {
        if (callback.isCancelled()) {
            ConsultationModeUnit.logInfo("SkuManager", "Cancel reuqest generic sku");
            throw new CancellationException();
        }
    }

    /**
     * Lets the onErrorReturn handlers pass cancellation on. Other errors return normally, so the
     * caller can substitute an empty collection.
     */
    private static void rethrowCancellation(Throwable e) {
        if (e instanceof CancellationException) {
            throw ThrowableUtils.propagate(e);
        }
    }

    /**
     * 更新sku与brand sku的状态缓存
     */
    static void updateSkuStatusCache(CategoryListResponse res) {
        // Saves the SKU status from the category response before the brand status modified date.
        // SkuDownloadTask calls this after its request task has emitted a result.
        ConsultationModeUnit.logInfo("SkuManager", "update sku status cache");
        SkuMetadataManager.saveSkuStatus(res);
        ConsultationModeUnit.logInfo("SkuManager", "update brand sku status cache");
        SkuMetadataManager.saveBrandSkuStatusModifiedDate(res);
        ConsultationModeUnit.logInfo("SkuManager", "finish query generic sku metadata flow, return result");
    }
}

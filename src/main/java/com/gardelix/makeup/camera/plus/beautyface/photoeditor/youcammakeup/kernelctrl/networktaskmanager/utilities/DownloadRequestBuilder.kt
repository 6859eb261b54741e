/*
 * Downloads a batch of makeup looks, collection items and SKUs as one RxJava Single. A Builder
 * gathers the three guid lists. downloadGuids fetches metadata for looks and collections, starts
 * or reuses one network task per item and zips their results. It then queries each SKU and finally
 * clears the default marking on what arrived. Every task started or reused is kept in
 * activeHandles so isAllDone can cancel it, and the shared cancelled flag is checked between
 * stages so the chain turns into a CancellationException error.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities

import android.support.v4.util.Pair
import com.google.common.collect.Lists
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.makeup.MakeupItemMetadata
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.Result
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuDownloadConfig
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuManager
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.ShareLookTemplates
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.TemplateUtils
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.NetworkRequests
import com.pf.common.network.DownloadKey
import com.pf.common.network.DownloadTasks
import com.pf.common.network.NetworkTask
import com.pf.common.network.NetworkTaskManager
import com.pf.common.network.report.NetworkProgress
import com.pf.common.network.result.NetworkResult
import com.pf.common.rx.Singles
import com.pf.common.utility.CollectionUtils
import com.pf.ymk.model.YMKPrimitiveData
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.ArrayList
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArraySet

class DownloadRequestBuilder private constructor(builder: DownloadRequestBuilder.Builder) {
    private val makeupGuids: MutableList<String>
    private val collectionGuids: MutableList<String>
    private val skuGuids: MutableList<String>
    private val priority: NetworkTaskManager.TaskPriority
    private val forceRefresh: Boolean
    /**
     * Listeners that wrap only the tasks this request started itself. Reused tasks found in
     * DownloadTasks are never added, so onComplete fires only for new downloads.
     */
    private val downloadHandles: MutableList<DownloadMakeupHelper.DownloadStateListener>
    /**
     * Holds every task started or reused. CopyOnWriteArraySet lets isAllDone iterate while
     * downloadItems adds from another thread, and adding the same reused task twice keeps one
     * entry.
     */
    private val activeHandles: MutableSet<NetworkTask>
    /**
     * Set only by isAllDone and never cleared. It is read at each stage of downloadGuids and
     * before each task is registered, where it becomes a CancellationException.
     */
    private var cancelled: Boolean = false

    // Marks the request cancelled once any active handle's cancel() returns true.
    val isAllDone: Boolean
        get() {
            var result = false
            synchronized(this) {
                for (handle in activeHandles) {
                    // Every active handle is asked to cancel, whatever earlier handles reported.
                    result = handle.cancel() || result
                }
            }

            if (result) {
                cancelled = true
            }

            // Once set, the flag stays true, so later calls report cancelled even when no handle
            // cancels again.
            return cancelled
        }

    /**
     * downloadGuids only builds this with true; failures arrive as Single errors instead.
     */
    class DownloadResult(val downloadItemInfos: List<DownloadItemInfo>, val isSuccessful: Boolean)

    /**
     * processResults holds one entry for a plain download handle and the handle's full list for a
     * composite one.
     */
    class DownloadItemInfo(val guid: String, val processResults: List<TemplateUtils.TemplateProcessResult>, val completeReport: NetworkResult)


    init {
        downloadHandles = Lists.newArrayList<DownloadMakeupHelper.DownloadStateListener>();
        activeHandles = CopyOnWriteArraySet<NetworkTask>()
        /**
         * The Builder's lists are taken by reference, so guids added to the Builder after build()
         * are seen by this instance.
         */
        this.makeupGuids = builder.makeupGuids
        this.collectionGuids = builder.collectionGuids
        this.skuGuids = builder.skuGuids
        this.priority = builder.priority
        this.forceRefresh = builder.forceRefresh
    }

    fun downloadGuids(progress: Consumer<NetworkProgress>, scheduler: Scheduler): Single<DownloadResult> {
        // The request fails at once only when all three lists are empty. For example, only SKU
        // guids gives two empty download lists and then goes straight to the SKU query.
        return if (CollectionUtils.isEmpty(makeupGuids) && CollectionUtils.isEmpty(collectionGuids) && CollectionUtils.isEmpty(skuGuids)) {
            Single.error<DownloadResult>(IllegalArgumentException("guid is empty"))
        } else {
            // Zip waits for both download lists, and an error in either fails the whole request.
            // Makeup items come first in the merged list, with collection items after them.
            Single.zip(downloadItems(makeupGuids, true, progress, scheduler),
                    downloadItems(collectionGuids, false, progress, scheduler),
                    BiFunction<List<DownloadItemInfo>, List<DownloadItemInfo>, List<DownloadItemInfo>> { itemInfo1, itemInfo2 ->
                        if (cancelled) {
                            throw CancellationException()
                        }

                        // Listeners are told the batch completed before the USERMADE look handling
                        // and the SKU stage run.
                        for (downloadStateListener in downloadHandles) {
                            downloadStateListener.onComplete()
                        }

                        val allItemInfo = itemInfo1.toMutableList()
                        allItemInfo.addAll(itemInfo2)
                        for (itemInfo in allItemInfo) {
                            val guid = itemInfo.guid

                            // Only looks whose type resolves to USERMADE are reported to
                            // ShareLookTemplates.
                            if (PanelDataCenter.getLookType(guid) == PanelDataCenter.LookType.USERMADE) {
                                ShareLookTemplates.onLookDownloaded(guid)
                            }
                        }
                        allItemInfo
                    }).flatMap { downloadedItemInfos ->
                if (cancelled) {
                    throw CancellationException()
                }
                // SKU queries start only after every item download has finished. The pair carries
                // the item infos forward to unmarkDefault.
                querySkuGuids().flatMap { skuIds -> Single.just<Pair<List<DownloadItemInfo>, List<String>>>(Pair.create<List<DownloadItemInfo>, List<String>>(downloadedItemInfos, skuIds)) };
            }.flatMap { downloadedItemInfosAndSkuGuids ->
                if (cancelled) {
                    throw CancellationException()
                }
                unmarkDefault(downloadedItemInfosAndSkuGuids).map { DownloadResult(it, true) }
            };
        }
    }

    /**
     * For each item, its own guid is collected when any of its process results holds a look,
     * palette or pattern with that guid (case ignored). A guid is added once per matching process
     * result: a composite item "ABC" whose two results both contain look "abc" puts "ABC" into
     * makeupLookDocGuids twice.
     */
    private fun unmarkDefault(pair: Pair<List<DownloadItemInfo>, List<String>>): Single<List<DownloadItemInfo>> {
        val itemInfos = pair.first
        val skuGuids = pair.second

        val makeupLookDocGuids = ArrayList<String>()
        val paletteDocGuids = ArrayList<String>()
        val patternDocGuids = ArrayList<String>()

        if (itemInfos != null) {
            for (itemInfo in itemInfos) {
                val itemInfoGuid = itemInfo.guid
                for (processResult in itemInfo.processResults) {
                    if (processResult.looks.any{ item -> item.guid.equals(itemInfoGuid, ignoreCase = true) }) {
                        makeupLookDocGuids.add(itemInfoGuid)
                    }

                    if (processResult.paletteInfos.any{ item -> item.guid.equals(itemInfoGuid, ignoreCase = true) }) {
                        paletteDocGuids.add(itemInfoGuid)
                    }

                    if (processResult.patternInfos.any{ item -> item.guid.equals(itemInfoGuid, ignoreCase = true) }) {
                        patternDocGuids.add(itemInfoGuid)
                    }
                }
            }
        }

        // toSingleDefault emits itemInfos only when the unmark Completable finishes, so an unmark
        // error fails the whole download.
        return PanelDataCenter.unmarkDefault(makeupLookDocGuids, paletteDocGuids, patternDocGuids, skuGuids).toSingleDefault(itemInfos)
    }

    /**
     * An empty guid list short-circuits to an empty list, so the zip in downloadGuids still gets a
     * value for that kind. Otherwise metadata is fetched once for all guids, validated, and turned
     * into one result Single per entry, which SingleListCollector joins.
     */
    private fun downloadItems(guids: List<String>, isLook: Boolean, progress: Consumer<NetworkProgress>, scheduler: Scheduler): Single<List<DownloadItemInfo>> {
        return if (CollectionUtils.isEmpty(guids)) {
            Single.just(emptyList())
        } else NetworkRequests.MakeupItemMetadataRequest(guids, false, true).setPriority(priority).fetch().observeOn(Schedulers.computation()).map { metadatas ->
            MetadataValidator.validateMetadatas(metadatas)
        }.map { metadatas ->
            val resultSingles = ArrayList<Single<DownloadItemInfo>>()

            for (metadata in metadatas) {
                var downloadHandle: NetworkTask
                // The lock makes the cancelled check, the task lookup and the registration in
                // activeHandles one step relative to the cancel sweep in isAllDone, which holds
                // the same lock.
                synchronized(this@DownloadRequestBuilder) {
                    if (cancelled) {
                        throw CancellationException()
                    }

                    // A task already running under the same guid key is reused instead of starting
                    // a second download.
                    val existingHandle = DownloadTasks.find(DownloadKey.GuidKey.of(metadata.guid))
                    if (existingHandle != null) {
                        downloadHandle = existingHandle
                    } else {
                        downloadHandle = DownloadMakeupHelper.MakeupDownloadBuilder.fromMetadata(metadata)
                                .setPriority(priority)
                                .setKey(DownloadKey.GuidKey.of(metadata.guid))
                                .setLook(isLook)
                                .setGuid(metadata.guid)
                                .setForceRefresh(forceRefresh)
                                .setNotify(false)
                                .setSourceType(YMKPrimitiveData.SourceType.MAKEUP_COLLECTION)
                                .startDownload()
                        // A newly started task is cast to DownloadMakeupHandle; any other type
                        // makes this line throw.
                        downloadHandles.add(DownloadMakeupHelper.ExistingDownloadHandle(downloadHandle as DownloadMakeupHelper.DownloadMakeupHandle))
                    }

                    activeHandles.add(downloadHandle)
                }

                val resultSingle = downloadHandle.toSingle(progress, scheduler).observeOn(Schedulers.computation()).map {
                    // The doc guid comes from the finished result's key, which is cast to GuidKey.
                    val docGuid = (it.key as DownloadKey.GuidKey).guid

                    // A composite handle contributes all its process results, while a plain handle
                    // is wrapped as a one-element list.
                    if (downloadHandle is DownloadMakeupHelper.CompositeDownloadHandle) {
                        DownloadItemInfo(docGuid, (downloadHandle as DownloadMakeupHelper.CompositeDownloadHandle).processResults, it)
                    } else {
                        DownloadItemInfo(docGuid, listOf((downloadHandle as DownloadMakeupHelper.DownloadMakeupHandle).processResult), it)
                    }
                }
                resultSingles.add(resultSingle)
            }
            resultSingles
        }.flatMap { resultSingles -> SingleListCollector.collectSingles(resultSingles) }
    }

    /**
     * No SKU guids gives an empty list without any network call. Otherwise one query runs per
     * guid, and Singles.successfulAsList joins them.
     */
    private fun querySkuGuids(): Single<List<String>> {
        if (CollectionUtils.isEmpty(skuGuids)) {
            return Single.just(emptyList())
        }

        val skuGuidSingles = ArrayList<Single<String>>()
        for (skuGuid in skuGuids) {
            skuGuidSingles.add(querySku(skuGuid))
        }

        return Singles.successfulAsList(skuGuidSingles)
    }

    private fun querySku(skuGuid: String): Single<String> {
        // Each SKU is fetched at HIGH priority whatever the request priority is, with items
        // included and a version check that updates if needed. The result is reduced to its string
        // by SkuGuidExtractor.
        return SkuManager.getInstance().downloadSku(SkuDownloadConfig.Builder().setPriority(NetworkTaskManager.TaskPriority.HIGH).setIncludeItems(true).setCheckVersion(true).setUpdateIfNeeded(true).setSource("MAKEUP_COLLECTION").build(), skuGuid).map { SkuGuidExtractor.extractResult(it) }
                .toSingle().observeOn(Schedulers.computation())
    }


    /**
     * The add methods append, keeping order and duplicates, and return the Builder so calls can be
     * chained.
     */
    class Builder {
        val makeupGuids: MutableList<String> = ArrayList()
        val collectionGuids: MutableList<String> = ArrayList()
        val skuGuids: MutableList<String> = ArrayList()
        var priority: NetworkTaskManager.TaskPriority = NetworkTaskManager.TaskPriority.NORMAL
            private set
        var forceRefresh = false
            private set

        fun addMakeupGuids(makeupGuids: List<String>): Builder {
            this.makeupGuids.addAll(makeupGuids)
            return this
        }

        fun addCollectionGuids(collectionGuids: List<String>): Builder {
            this.collectionGuids.addAll(collectionGuids)
            return this
        }

        fun addSkuGuids(skuGuids: List<String>): Builder {
            this.skuGuids.addAll(skuGuids)
            return this
        }

        fun build(): DownloadRequestBuilder {
            return DownloadRequestBuilder(this)
        }
    }

    private object SkuGuidExtractor {

        /**
         * Unwraps the SKU download Result into the string that querySkuGuids collects.
         */
        fun extractResult(result: Result<String>): String {
            return result.get()
        }
    }

    private object SingleListCollector {

        fun collectSingles(singles: List<Single<DownloadItemInfo>>): Single<List<DownloadItemInfo>> {
            // Joins the per-item Singles into one list using Singles.zipList.
            return Singles.zipList(singles)
        }
    }

    private object MetadataValidator {

        fun validateMetadatas(metadatas: List<MakeupItemMetadata>): List<MakeupItemMetadata> {
            // An empty metadata response fails that whole kind with TemplateNotFoundException
            // rather than yielding no items.
            if (metadatas.size <= 0) {
                throw YMKNetworkAPI.TemplateNotFoundException("downloadGuids response size is zero")
            }

            for (metadata in metadatas) {
                // A single entry with versionStatus 2 rejects the whole batch, and this happens
                // before any download is started.
                if (metadata.versionStatus == 2) {
                    throw YMKNetworkAPI.TemplateVersionTooLowException()
                }
            }
            return metadatas
        }
    }
}

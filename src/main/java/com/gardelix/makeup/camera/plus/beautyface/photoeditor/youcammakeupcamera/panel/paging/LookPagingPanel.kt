/*
 * Builds the look panel's list of GUIDs from in-app purchase collection listings, choosing its
 * sources by whether a purchase is recorded. reloadLooks clears dataHolder and refills its
 * collection listings, and on the purchased path also its premium and favorite look IDs, while
 * returning the GUIDs in display order. getSelectedGuids works out the collection GUIDs to show by
 * blocking on each Single. prepareUpdate adds the supported collections to that count and compares
 * the total with the number of loaded collection items to decide whether an update is needed.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.paging

import com.google.common.collect.Lists
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.PreferenceHelper
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap.IAPInfo
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap.IAPListingHelper
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap.IAPListingHelper.ListingItem
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap.IapPromotionHelper
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap.MakeupCollectionDownloader
import com.pf.common.utility.CollectionUtils
import com.pf.ymk.model.YMKPrimitiveData
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.LiveCameraView
import io.reactivex.Single
import io.reactivex.functions.Function
import io.reactivex.functions.Function4

class LookPagingPanel(panel: PagingPanel, cameraCtrl: LiveCameraView) : LookEffectAdapter<LookEffectItem.BaseItem>(panel, cameraCtrl) {

    override fun reloadLooks(): Single<List<String>> {
        // Without a purchase only the currently active promotion payload items are listed, and no
        // premium or favorite IDs are collected on this path.
        return if (!IAPInfo.getInstance().isPurchased) {
            Single.just(IapPromotionHelper.getActivePayloadItems())
                    .flatMap(object : Function<Collection<ListingItem>, Single<List<String>>> {

                        @Throws(Exception::class)
                        override fun apply(collectionData: Collection<ListingItem>): Single<List<String>> {

                            // Reset first so that listings from an earlier reload do not pile up
                            // in dataHolder.
                            dataHolder.reset()

                            val collectionGuids = ArrayList<String>()
                            dataHolder.collectionListings.addAll(collectionData)

                            for (item in collectionData) {
                                collectionGuids.add(item.payload.collectionGUID)
                            }

                            return Single.just(collectionGuids)
                        }
                    })

        } else {
            // zip emits once all four sources have succeeded and errors if any one fails, so a
            // failed favorites query also fails the whole reload.
            Single.zip<Collection<ListingItem>, List<String>, Collection<String>, List<String>, List<String>>(
                    IAPListingHelper.fetchCollectionsFlow(),
                    Single.just(PreferenceHelper.getInplacePromoteCollections()),
                    IAPListingHelper.getSupportedCollections(listOf(PanelDataCenter.SupportMode.ALL, PanelDataCenter.SupportMode.LIVE)),
                    PanelDataCenter.getFavoriteLooks(getDefaultSourceTypes()),
                    object : Function4<Collection<ListingItem>, List<String>, Collection<String>, List<String>, List<String>> {
                        @Throws(Exception::class)
                        override fun apply(collectionData: Collection<ListingItem>,
                                           inplacePromoteCollection: List<String>,
                                           premiumLooks: Collection<String>,
                                           favoriteLooks: List<String>): ArrayList<String> {

                            dataHolder.reset()

                            val collectionGuids = ArrayList<String>()

                            (collectionData as MutableList<ListingItem>).sortWith(Comparator { listingItem1, listingItem2 ->
                                val index1 = inplacePromoteCollection.indexOf(listingItem1.payload.collectionGUID)
                                // indexOf gives -1 for a GUID not in the promote list, so
                                // unpromoted collections sort ahead of promoted ones. With promote
                                // list [B, A] and items A, B, C, the indexes are 1, 0, -1 and the
                                // order becomes C, B, A.
                                val index2 = inplacePromoteCollection.indexOf(listingItem2.payload.collectionGUID)

                                return@Comparator when {
                                    index1 < index2 -> -1
                                    // This recomputes the same indexes, so it acts as index1 >
                                    // index2. Equal indexes, such as two unpromoted items, compare
                                    // as 0 and keep their relative order under the stable sort.
                                    inplacePromoteCollection.indexOf(listingItem1.payload.collectionGUID) > inplacePromoteCollection.indexOf(listingItem2.payload.collectionGUID) -> 1
                                    else -> 0
                                }
                            })

                            for (item in collectionData) {
                                dataHolder.collectionListings.add(item)

                                collectionGuids.add(item.payload.collectionGUID)
                            }

                            // The divider separates collections from premium looks, so it is added
                            // only when both lists have entries. With no premium looks, the result
                            // holds just the collection GUIDs.
                            if (!CollectionUtils.isEmpty(premiumLooks) && !CollectionUtils.isEmpty(collectionData)) {
                                collectionGuids.add(PagingPanel.COLLECTION_DIVIDER_ID)
                            }

                            dataHolder.premiumLookIds.addAll(premiumLooks)
                            // Favorite IDs are stored only in dataHolder and are not added to the
                            // returned list.
                            dataHolder.favoriteLookIds.addAll(favoriteLooks)
                            collectionGuids.addAll(premiumLooks)

                            return collectionGuids
                        }

                    })
        }
    }

    override fun prepareUpdate(): Single<Boolean> {
        val list = ArrayList<String>()
        list.addAll(getSelectedGuids())
        // blockingGet waits on the calling thread for the supported collections.
        list.addAll(IAPListingHelper.getSupportedCollections(listOf(PanelDataCenter.SupportMode.ALL, PanelDataCenter.SupportMode.LIVE)).blockingGet())
        // For example, 3 selected GUIDs and 5 supported collections give 8, and if 7 loaded
        // collection items are counted the result is true.
        return Single.just(list.size != cleanupDivider())
    }

    override fun getSelectedGuids(): List<String> {
        val list = ArrayList<String>()

        if (IAPInfo.getInstance().isPurchased) {
            val collection = IAPListingHelper.fetchCollectionsFlow().blockingGet()
            val promoteCollections = PreferenceHelper.getInplacePromoteCollections()
            for (item in collection) {
                val isDownloaded = MakeupCollectionDownloader.checkCollectionReady(item.payload.collectionGUID).blockingGet()
                // A collection that is not in the promote list is always kept. A promoted one is
                // kept only when checkCollectionReady reports it ready, and that check blocks once
                // per item.
                if (!promoteCollections.contains(item.payload.collectionGUID)) {
                    list.add(item.payload.collectionGUID)
                } else if (isDownloaded) {
                    list.add(item.payload.collectionGUID)
                }
            }

        } else {
            val collection = IapPromotionHelper.getActivePayloadItems()
            for (item in collection) {
                list.add(item.payload.collectionGUID)
            }
        }

        return list
    }

    /**
     * Counts, without changing any item, the looks of type MAKEUP_COLLECTION or DOWNLOADED whose
     * data is loaded. A null item fails both safe-call comparisons and is skipped.
     */
    private fun cleanupDivider(): Int {
        var count = 0
        for (i in 0 until lookCount) {
            val item = getLookItem(i)
            if (item?.lookType == LookType.MAKEUP_COLLECTION || item?.lookType == LookType.DOWNLOADED) {
                if (item.isDataLoaded) {
                    count++
                }
            }
        }
        return count
    }

    override fun getDefaultSourceTypes(): List<String> {
        // These are the source types passed to the favorites query in reloadLooks.
        return Lists.newArrayList(YMKPrimitiveData.SourceType.MAKEUP_COLLECTION.name, YMKPrimitiveData.SourceType.MAKEUP_PREMIUM.name)
    }

    override fun isNewFlagEnabled(): Boolean {
        return true
    }
}

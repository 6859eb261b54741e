/*
 * Runs purchase checks one after another in a single chain of Completables on the IO scheduler.
 * Each checkPurchase call adds a deferred check to the end of the previous chain, so a check reads
 * the subscription, account-hold and delete flags only when it actually starts. When the user is
 * neither subscribed nor on hold, the makeup collection is deleted or updated. Otherwise the
 * collection items are loaded and the GUID built from them is stored in itemGuid.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap

import android.annotation.SuppressLint

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.collection.MakeupCollectionInfo
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter
import com.pf.common.rx.RxSchedulers
import com.pf.common.utility.Log

import io.reactivex.Completable
import io.reactivex.CompletableSource
import io.reactivex.functions.Action
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.Callable

object CheckPurchaseTask {
    @Volatile
    var completable: Completable
        private set

    @Volatile
    var itemGuid: IAPWebStoreHelper.CollectionItemGuid

    init {
        // Starts as an already-completed Completable, so the first check runs at once.
        completable = Completable.complete()
        itemGuid = IAPWebStoreHelper.CollectionItemGuid()
    }

    @SuppressLint("CheckResult")
    fun checkPurchase(): Completable {
        Log.debug("CheckPurchaseTask", "run()")
        // andThen makes the new check wait for every earlier one, and cache lets the subscribe
        // below and any caller's subscribe share one run instead of repeating the check.
        completable = completable.andThen(Completable.defer(CheckPurchaseTask.CheckTaskCallable))
            .cache().subscribeOn(Schedulers.io())
        // Subscribing here starts the chain even if the caller ignores the returned Completable;
        // errors go to the shared error consumer.
        completable.subscribe(CheckPurchaseTask.CompleteLogger, RxSchedulers.ERROR_CONSUMER)
        return completable
    }

    internal object CheckTaskCallable : Callable<CompletableSource> {
        @Throws(Exception::class)
        override fun call(): CompletableSource {
            return buildCheckSource()
        }

        private fun buildCheckSource(): CompletableSource {
            val iapInfo = IAPInfo.getInstance()
            val isSubscribe = iapInfo.isPurchased
            val isAccountHold = IAPPurchasePrefs.needsAccountHold()
            val needDeleteMakeupCollection = IAPPurchasePrefs.isNeedToDeleteMakeupCollection()
            Log.debug("CheckPurchaseTask", "isSubscribed: $isSubscribe")
            Log.debug("CheckPurchaseTask", "isAccountHold: $isAccountHold")
            Log.debug("CheckPurchaseTask", "isNeedToDeleteMakeupCollection: $needDeleteMakeupCollection")
            // When the user is neither subscribed nor on hold, the stored flag picks delete or
            // update, and itemGuid is left unchanged.
            if (!isSubscribe && !isAccountHold) {
                return if (needDeleteMakeupCollection) PanelDataCenter.deleteMakeupCollection() else PanelDataCenter.updateMakeupCollection()
            }
            return PanelDataCenter.getCollectionItems().flatMapCompletable(CheckPurchaseTask.CheckTaskCallable.CollectionItemsMapper)
        }

        private object CollectionItemsMapper : Function<List<MakeupCollectionInfo>, Completable> {
            @Throws(Exception::class)
            override fun apply(collectionItemList: List<MakeupCollectionInfo>): Completable {
                return saveCollectionItems(collectionItemList)
            }

            private fun saveCollectionItems(collectionItemList: List<MakeupCollectionInfo>): Completable {
                return Completable.fromRunnable(CheckPurchaseTask.CheckTaskCallable.CollectionItemsMapper.CollectionSaver(collectionItemList))
            }

            private class CollectionSaver(private val collectionItemList: List<MakeupCollectionInfo>) : Runnable {

                override fun run() {
                    val encodedGuid = IAPWebStoreHelper.getCollectionItemGUID(collectionItemList)
                    // This is written on an IO thread; because itemGuid is volatile, readers on
                    // other threads see the new value.
                    CheckPurchaseTask.itemGuid = encodedGuid
                }
            }
        }
    }

    private object CompleteLogger : Action {

        override fun run() {
            Log.debug("CheckPurchaseTask", "run() complete")
        }
    }
}

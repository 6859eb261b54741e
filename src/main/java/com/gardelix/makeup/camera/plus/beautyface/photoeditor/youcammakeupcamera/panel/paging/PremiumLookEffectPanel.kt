/*
 * Drives a premium-look paging panel that restores the selection for the look already applied and
 * can instead act on a try-makeup link carried in the activity intent. handleTryMakeupIntent reads
 * that link and follows one of three paths: it selects a collection already listed, fetches and
 * downloads a missing collection, or downloads a single look from its download URL and loads its
 * template. Each path that finishes successfully sets pendingSelection and reloads lookAdapter.
 * Failures show a network dialog whose OK button finishes the activity. Rx subscriptions are
 * registered with addDisposable, and the single-look request is kept in downloadTask so
 * cancelDownloadTask can stop it.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.paging

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.ActivityHelper
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKLiveCamEvent
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.PayloadListResponse
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadMakeupHelper
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.BusySession
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap.IAPWebStoreHelper
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap.MakeupCollectionDownloader
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.Factory
import com.pf.common.network.result.NetworkResult
import com.pf.common.network.NetworkTaskManager
import com.pf.common.rx.RxSchedulers
import com.pf.common.utility.Log
import com.pf.common.utility.PermissionChecker
import com.pf.makeupcam.camera.EffectManager
import com.pf.ymk.model.YMKPrimitiveData

import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate
import io.reactivex.internal.functions.Functions

import w.dialogs.AlertDialog

class PremiumLookEffectPanel : PagingPanel() {
    private val logTag = "PremiumLookEffectPanel"
    /**
     * Holds the single-look request built when a link has no collection guid; it stays null until
     * then and is not cleared after cancelling.
     */
    private var downloadTask: DownloadMakeupHelper.DownloadRequest? = null

    /**
     * When the applied look is not the original one, finds the collection that contains it and
     * stores a selection with the flag false; if no collection holds it, the pending selection is
     * cleared. When the original look is applied, pendingSelection is left as it was.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val makeupItem = EffectManager.getInstance().getLookGuid()
        if (makeupItem != PagingPanel.ORIGINAL_LOOK_ID) {
            val lookPrimitive = EffectManager.getInstance().look
            val lookGuid = lookPrimitive.getGuid()
            val lookCollection = findCollectionGuid(lookGuid)
            if (lookCollection != null) {
                pendingSelection = PagingPanel.LookSelection(lookGuid, lookCollection, false)
            } else {
                pendingSelection = null
            }
        }
    }

    /**
     * Sends a MORE_PREMIUM event with the camera's mode and tab category, then opens the web store
     * using the URL built from a null argument and the "Live" tag; nothing opens when the fragment
     * is detached.
     */
    override fun createMorePremiumListener(): View.OnClickListener {
        return object : View.OnClickListener {
            override fun onClick(v: View) {
                val timestamp = YMKLiveCamEvent.timestamp
                YMKLiveCamEvent(YMKLiveCamEvent.Operation.MORE_PREMIUM, makeupCamera.getMode(), makeupCamera.getTabCategory()).send()
                if (activity != null) {
                    ActivityHelper.openWebStore(activity, IAPWebStoreHelper.buildStoreUrl(null), "Live")

                }
            }
        }
    }

    /**
     * A handled link replaces the default initial load, so the superclass runs only when the
     * intent carried no usable link; activity!! throws if the fragment is not attached.
     */
    override fun loadInitialPanel() {
        val intent = activity!!.intent
        val needHandle: Boolean = handleTryMakeupIntent(intent)
        if (!needHandle) {
            super.loadInitialPanel()
        }
    }

    /**
     * Cancels every request of the single-look download before the superclass cancels its own
     * tasks.
     */
    override fun cancelDownloadTask(): Boolean {
        if (downloadTask != null) {
            downloadTask?.cancelAll()
        }
        return super.cancelDownloadTask()
    }

    /**
     * Returns true once the link has been acted on, whether by an immediate selection or by an
     * asynchronous chain. Returns false when the intent has no extras, when the link is empty or
     * when setup throws, and the caller then loads the default panel.
     */
    private fun handleTryMakeupIntent(intent: Intent?): Boolean {
        Log.debug(logTag, "[handleDownloadLooksAndUseTemplate]")

        if (intent != null && intent.getExtras() != null) {
            val collectionUrl = intent.getExtras()!!.getString("TRY_MAKEUP_COLLECTION", "")
            // The extra is removed before its value is checked, so the same intent is acted on
            // only once, even when the link turns out to be empty.
            intent.removeExtra("TRY_MAKEUP_COLLECTION")

            if (TextUtils.isEmpty(collectionUrl)) {
                return false
            }

            try {
                val uri = Uri.parse(collectionUrl)
                val collection = uri.getQueryParameter("guid")
                val guid = uri.getQueryParameter("LkGuid")
                if (!TextUtils.isEmpty(collection)) {

                    // An index of -1 means the collection is not yet in the adapter. In the found
                    // branch, lcdId == -1 is always false, so the selection is applied straight
                    // away by applyLookRunnable.
                    val lcdId = lookAdapter.indexOfLook(collection)
                    if (-1 != lcdId) {
                        pendingSelection = PagingPanel.LookSelection(guid, collection, lcdId == -1)
                        applyLookRunnable.run()
                    } else {
                        // The busy session stays open for the whole chain and is closed by
                        // doFinally on success, error or disposal.
                        val busySession = createBusySession()

                        // checkCollectionReady emits a Boolean, and CollectionGuidFetcher turns it
                        // into the collection guid, downloading the collection first if it is not
                        // ready. The filter then drops the guid unless the collection is
                        // downloaded, which completes the Maybe empty so that neither consumer
                        // runs and only the busy session closes. The existence check supplies the
                        // Boolean delivered on the main thread.
                        addDisposable(MakeupCollectionDownloader.checkCollectionReady(collection!!)
                                .flatMap(CollectionGuidFetcher(collection))
                                .filter(CollectionDownloadedFilter(guid))
                                .flatMapSingle(CollectionExistenceMapper(guid))
                                .observeOn(AndroidSchedulers.mainThread())
                                .doFinally(CloseAfterRunAction(busySession))
                                .subscribe(object : Consumer<Any> {
                                    override fun accept(o: Any) {
                                        onResult(o as Boolean)
                                    }

                                    // The look guid is looked up before the reload, so the flag is
                                    // true when the look is not yet in the adapter. The reload
                                    // runs whether or not the collection was found.
                                    fun onResult(bWasDownloaded: Boolean) {
                                        if (bWasDownloaded) {
                                            val lcdId = lookAdapter.indexOfLook(guid)
                                            pendingSelection = PagingPanel.LookSelection(guid, collection, lcdId == -1)
                                        }

                                        if (lookAdapter != null) {
                                            addDisposable(lookAdapter.reload()
                                                    .subscribe(Functions.EMPTY_ACTION, RxSchedulers.ERROR_CONSUMER))
                                        }
                                    }
                                }, object : Consumer<Any> {
                                    override fun accept(o: Any) {
                                        onError(o as Throwable)
                                    }

                                    fun onError(throwable: Throwable) {
                                        showNetworkErrorDialog()
                                    }
                                })
                        )
                    }
                } else {
                    // A link without a collection must carry both DlUrl and LkGuid; missing either
                    // throws, and the catch below turns that into the error dialog and a false
                    // result.
                    val downloadUrl = uri.getQueryParameter("DlUrl")
                    if (downloadUrl == null || guid == null) {
                        throw IllegalArgumentException()
                    }
                    // Builds a high-priority request tagged as premium makeup for the look's
                    // download URL and guid.
                    downloadTask = DownloadMakeupHelper.DownloadRequestSpec.of(downloadUrl, guid)
                            .setPriority(NetworkTaskManager.TaskPriority.HIGH)
                            .setSourceType(YMKPrimitiveData.SourceType.MAKEUP_PREMIUM)
                            .build()

                    if (downloadTask != null) {
                        // Each loaded look primitive is downloaded when it requires a download or
                        // its content is missing; otherwise the looks are updated and the guid is
                        // emitted as is. firstOrError keeps only the first result, and the
                        // template for the look guid is then loaded. The filter and the existence
                        // check both use the look guid, not the emitted value, and no busy session
                        // is shown on this path.
                        addDisposable(PanelDataCenter.loadLookPrimitive(guid)
                                .flatMapSingle(object : Function<Any, Single<*>> {
                                    override fun apply(o: Any): Single<*> {
                                        return resolveLook(o as YMKPrimitiveData.LookPrimitive);
                                    }

                                    fun resolveLook(lookPrimitive: YMKPrimitiveData.LookPrimitive): Single<*> {
                                        return if (PanelDataCenter.requiresDownload(lookPrimitive)
                                                || PanelDataCenter.isContentMissing(lookPrimitive.getGuid())) {
                                            downloadTask!!.execute(true)
                                        } else {
                                            PanelDataCenter.updateLooks(listOf(guid))
                                            Single.just(guid)
                                        }
                                    }

                                })
                                .firstOrError()
                                .flatMap(TemplateLoader(guid))
                                .filter(CollectionDownloadedPredicate(guid))
                                .flatMapSingle(CollectionExistenceChecker(guid))
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(object : Consumer<Any> {
                                    override fun accept(o: Any) {
                                        onResult(o as Boolean)
                                    }

                                    // In this branch collection is the null or empty value read
                                    // from the link, so the stored selection carries no collection
                                    // guid.
                                    fun onResult(applied: Boolean) {
                                        if (applied) {
                                            val lcdId = lookAdapter.indexOfLook(guid)
                                            pendingSelection = PagingPanel.LookSelection(guid, collection, lcdId == -1)
                                        }

                                        if (lookAdapter != null) {
                                            addDisposable(lookAdapter.reload()
                                                    .subscribe(Functions.EMPTY_ACTION, RxSchedulers.ERROR_CONSUMER))
                                        }
                                    }
                                }, object : Consumer<Any> {
                                    override fun accept(o: Any) {
                                        onError(o as Throwable)
                                    }

                                    fun onError(throwable: Throwable) {
                                        showNetworkErrorDialog()
                                    }
                                })
                        )
                    }
                }
            } catch (e: Throwable) {
                Log.error(logTag, "handleDownloadMakeupCollectionAndUse error", e)
                showNetworkErrorDialog()
                return false
            }

            return true
        }

        return false
    }

    /**
     * Loads the template for the constructor's guid with an empty second argument, then re-emits
     * the incoming value once loading completes.
     */
    private class TemplateLoader(val guid: String?) : Function<Any, Single<String>> {
        override fun apply(o: Any): Single<String> {
            return loadTemplate(o as String)
        }

        fun loadTemplate(value: String): Single<String> {
            return PanelDataCenter.loadTemplate(guid, "").toSingleDefault(value)
        }
    }

    /**
     * Tests the constructor's guid and ignores the emitted value, unlike
     * CollectionDownloadedFilter, which tests the value it receives.
     */
    private class CollectionDownloadedPredicate(val guid: String?) : Predicate<Any> {
        override fun test(o: Any): Boolean {
            return isCollectionDownloaded(o as String)
        }

        fun isCollectionDownloaded(value: String): Boolean {
            return PanelDataCenter.isCollectionDownloaded(guid)
        }
    }

    /**
     * Checks existence for the constructor's guid, whatever value arrives.
     */
    private class CollectionExistenceChecker(val guid: String?) : Function<Any, Single<Boolean>> {
        override fun apply(o: Any): Single<Boolean> {
            return checkCollectionExists(o as String)
        }

        fun checkCollectionExists(value: String): Single<Boolean> {
            return PanelDataCenter.checkCollectionExists(guid)
        }
    }

    /**
     * Used with doFinally so the busy session closes on every way the chain can end.
     */
    private class CloseAfterRunAction(val busySession: BusySession) : Action {
        override fun run() {
            busySession.close()
        }
    }

    /**
     * Checks existence for the emitted collection guid.
     */
    private class CollectionExistenceMapper(val guid: String?) : Function<Any, Single<Boolean>> {
        override fun apply(o: Any): Single<Boolean> {
            return checkCollectionExists(o as String)
        }

        fun checkCollectionExists(value: String): Single<Boolean> {
            return PanelDataCenter.checkCollectionExists(value)
        }
    }

    /**
     * Passes the emitted collection guid through only when that collection is downloaded.
     */
    private class CollectionDownloadedFilter(val guid: String?) : Predicate<Any> {
        override fun test(o: Any): Boolean {
            return isCollectionDownloaded(o as String)
        }

        fun isCollectionDownloaded(value: String): Boolean {
            return PanelDataCenter.isCollectionDownloaded(value)
        }
    }

    /**
     * When the collection is ready, emits its guid at once. Otherwise it queries the collection,
     * starts a download of the first result's payload and emits the same guid after that
     * download's result arrives, discarding the NetworkResult itself.
     */
    private class CollectionGuidFetcher(val collectionGuid: String) : Function<Any, SingleSource<String>> {
        override fun apply(o: Any): SingleSource<String> {
            return fetchCollectionGuid(o as Boolean)
        }

        fun fetchCollectionGuid(isReady: Boolean): SingleSource<String> {
            val result: SingleSource<String>
            if (isReady) {
                result = Single.just(collectionGuid)
            } else {
                result = Factory.GetMakeupCollection(listOf(collectionGuid))
                        .query()
                        .flatMap(PayloadExtractor)
                        .map(object : Function<NetworkResult, String> {
                            override fun apply(o: NetworkResult): String {
                                return toCollectionGuid(o as NetworkResult)
                            }

                            fun toCollectionGuid(networkResult: NetworkResult): String {
                                return collectionGuid
                            }

                        })
            }

            return result
        }

        /**
         * Reads only the first entry of the response; an empty result list makes get(0) throw,
         * which reaches the chain's error consumer and shows the network dialog.
         */
        object PayloadExtractor : Function<PayloadListResponse, Single<NetworkResult>> {
            override fun apply(o: PayloadListResponse): Single<NetworkResult> {
                return extractPayload(o as PayloadListResponse)
            }

            fun extractPayload(response: PayloadListResponse): Single<NetworkResult> {
                return MakeupCollectionDownloader.createCollectionDownload(response.getResults().get(0).payload).toSingle()
            }

        }
    }


    /**
     * The dialog is shown only while the permission check passes for the current activity. It has
     * no title, and its OK button finishes the activity.
     */
    private fun showNetworkErrorDialog() {
        val activity: Activity? = this.activity
        if (PermissionChecker.forActivity(activity).pass()) {
            AlertDialog.Builder(activity!!)
                    .withoutTitle()
                    .setMessage(R.string.network_not_available)
                    .setPositiveButton(R.string.dialog_Ok, object : DialogInterface.OnClickListener {
                        override fun onClick(di: DialogInterface, which: Int) {
                            // The activity is read and checked again at click time because the
                            // fragment may have changed state while the dialog was open; the cast
                            // assumes the host is a BaseFragmentActivity.
                            if (PermissionChecker.forActivity(this@PremiumLookEffectPanel.activity).pass()) {
                                (this@PremiumLookEffectPanel.activity as BaseFragmentActivity).finish()
                            }
                        }
                    }).show()
        }
    }

    /**
     * Navigation is always enabled for this panel, whatever its state.
     */
    override fun isNavigationEnabled(): Boolean {
        return true
    }
}

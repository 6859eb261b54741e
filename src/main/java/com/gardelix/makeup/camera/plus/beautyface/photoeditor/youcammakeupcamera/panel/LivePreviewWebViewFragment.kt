/*
 * Hosts a web store page beside a live camera preview and applies to the camera the makeup item
 * the page is showing. onCreate reads the arguments and picks a route: a collection deeplink
 * fetches the collection payload and downloads it, a download URL fetches a single look, and
 * anything else is read directly from the arguments. The async routes wait on panelVisibility,
 * which completes in onResume. They then fill subItems, selectedIndex, lookCount and dataReady
 * through restoreFromBundle or setLookSelection, load the page and apply the selected effect. Page
 * messages arrive through onAction and go back over the JS bridge, while flings step selectedIndex
 * around the sub items. Async work is gathered in pendingSkuResult and disposed in onDestroy,
 * along with the network tasks.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import com.google.common.util.concurrent.AsyncFunction
import com.google.common.util.concurrent.FutureCallback
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.PayloadListResponse
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadMakeupHelper
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.BusySession
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.RedirectController
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap.IAPStruct
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap.IAPWebStoreHelper
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap.IapUtils
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap.MakeupCollectionDownloader
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.NetworkRequests
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.FlingGestureListener
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.MediaCameraCtrl
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode.WebViewFragment
import com.cyberlink.beautycircle.utility.js.JsBridgeHelper
import com.perfectcorp.model.Model
import com.pf.common.futures.FluentFuture2
import com.pf.common.network.NetworkTask
import com.pf.common.network.NetworkTaskManager
import com.pf.common.rx.RxSchedulers
import com.pf.common.utility.ActivityUtils
import com.pf.common.utility.CollectionUtils
import com.pf.common.utility.Log
import com.pf.common.utility.PermissionChecker
import com.pf.common.utility.UrlBuilder
import com.pf.makeupcam.camera.ApplyEffectCtrl
import com.pf.ymk.model.MakeupMode
import com.pf.ymk.model.YMKPrimitiveData
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.CompletableSubject
import java.util.Collections
import java.util.Objects
import java.util.concurrent.Callable
import w.dialogs.AlertDialog

/**
 * IAPWebStoreHelper routes page actions to onAction while this fragment is registered as a
 * listener. Registration happens in onResume and is removed only in onDestroy, so the fragment
 * stays registered while paused.
 */
class LivePreviewWebViewFragment : WebViewFragment(), IAPWebStoreHelper.WebActionListener {
    /**
     * Passed to IAPWebStoreHelper.handleAction for ymk links, and resumed after each page load.
     */
    private lateinit var freeTrialPurchaseHelper: RedirectController
    private lateinit var iapUtils: IapUtils

    /**
     * Set in onActivityCreated. showBusyIndicator depends on it, so busy sessions must not be
     * requested before then; the deferred loads only ask for one after onResume.
     */
    private lateinit var baseSupport: BaseFragmentActivity.Support

    /**
     * Set through setCameraCtrl. It must be assigned before applyLook reaches its apply chain, or
     * the lateinit access throws.
     */
    private lateinit var livePreviewCameraCtrl: MediaCameraCtrl
    private var collectionText: TextView? = null
    private var collectionTitle: String = ""
    private var itemMetaData: IAPWebStoreHelper.ItemMetaData? = null
    /**
     * The items of the current collection, in the order the page shows them. selectedIndex and
     * onFling index into this list.
     */
    private var subItems: List<IAPWebStoreHelper.SubItemInfo> = ArrayList()
    private var lookCount = 0
    /**
     * Position of the current item in subItems. It is -1 when restoreFromBundle finds no matching
     * item, because indexOf(null) returns -1.
     */
    private var selectedIndex = 0
    private var deepLinkType: String? = ""
    private var itemGuid: String? = ""
    /**
     * Becomes true once restoreFromBundle or setLookSelection has run. It gates the page load in
     * onResume and the collection text in onActivityCreated.
     */
    private var dataReady = false
    /**
     * Held so that onDestroy can cancel the collection download; doFinally clears it when the load
     * ends.
     */
    private var networkTask: NetworkTask? = null
    private var applyEffectTask: DownloadMakeupHelper.DownloadRequest? = null
    private var utmSource = ""
    /**
     * Collects the deferred loads and look applications, so that a single dispose in onDestroy
     * stops whichever are still running.
     */
    private var pendingSkuResult = CompositeDisposable()
    /**
     * Completed in onResume. Chains built in onCreate use andThen on it, so their busy indicator
     * and downloads start only once the fragment has resumed. Later completions have no effect.
     */
    private val panelVisibility = CompletableSubject.create()
    private val previewWebViewClient = object : WebViewClient() {
        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            Log.debug("LivePreviewWebViewFragment", "WebView onReceivedError: " + errorCode + ", description: " + description)
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            // Blank pages are skipped so they neither clear history nor notify the JS handler.
            if ("about:blank" == url) return

            // After the base fragment sets resumed, the next real page to finish clears the
            // history and resets the flag. handleBack then leaves the activity instead of
            // returning to pages loaded before.
            if (resumed && webView != null) {
                resumed = false
                webView.clearHistory()
            }
            if (jsEventHandler != null && !TextUtils.isEmpty(url)) {
                jsEventHandler.onPageFinished()
            }
        }

        // A true result from handleUrl stops the WebView from loading the URL itself.
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            return handleUrl(view, url) || super.shouldOverrideUrlLoading(view, url)
        }
    }

    override fun onAction(tag: String?, deepLinkType: String?, msg: Model?) {
        Log.debug("LivePreviewWebViewFragment", "onActionComplete deepLinkType: $deepLinkType, jsonResponse: $msg")

        // Dispatches on the action type. Only preview_info changes the message, and layout is
        // dropped; every other type, including a null message, is echoed back to the page.
        when (deepLinkType) {
            "web_ready" -> {
                jsEventHandler?.onPageFinished()
                return
            }
            "action_back" -> {
                handleBack()
                return
            }
            "preview_info" -> {
                if (msg != null && msg is IAPStruct.PayloadPreviewInfoRequest) {
                    // Stamps the native selectedIndex onto the request before it is returned, so
                    // the page learns which item the camera currently shows.
                    msg.payload.selectedIndex = selectedIndex
                    sendToJs(msg)
                }
                return
            }
            "layout" -> {
                return  // ignored
            }
            else -> {
                sendToJs(msg)
                return
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Falls back to a fresh Support for activities that do not extend BaseFragmentActivity;
        // the !! throws if the fragment is not attached.
        baseSupport = if (activity is BaseFragmentActivity) {
            (activity as BaseFragmentActivity).support
        } else {
            BaseFragmentActivity.Support(activity!!)
        }
        collectionText = view?.findViewById(R.id.collectionText)
        // Covers the case where the data was ready before the view existed. When data arrives
        // later, loadCollection fills the text instead.
        if (dataReady) {
            collectionText?.let {
                val text = getText(R.string.live_preview_collection_text)
                // The format string receives the collection title first and the look count second.
                it.text = String.format(text as String, collectionTitle, lookCount)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.live_preview_webview_fragment_layout, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        iapUtils = IapUtils()
        freeTrialPurchaseHelper = RedirectController()
        // Runs before the UTM source is read, so a deeplink error dialog can appear during
        // onCreate.
        applyInitialData()
        // UTM_SOURCE
        arguments?.let {
            if (it.containsKey("UTM_SOURCE")) {
                // A key that is present but holds null is logged and leaves utmSource empty.
                utmSource = it.getString("UTM_SOURCE") ?: run {
                    Log.error("LivePreviewWebViewFragment", "utm source is null!!, please check why put null in source parameter")
                    return@let
                }
            }
        }
    }

    override fun onResume() {
        IAPWebStoreHelper.addListener(this)
        super.onResume()
        if (dataReady) {
            // The page is reloaded on every resume once data is ready. When data arrives after the
            // first resume, the load paths call loadWebPage themselves.
            loadWebPage()
        }
        // releases the pending collection loads, which wait for the fragment to resume
        panelVisibility.onComplete()
    }

    private fun loadWebPage() {
        // Adds signin=1, plus utm_source when one was given, to the current webUrl and stores the
        // result back in webUrl before loading it.
        val urlBuilder = UrlBuilder(webUrl)
        urlBuilder.addParameter("signin", "1")
        if (!TextUtils.isEmpty(utmSource)) {
            urlBuilder.addParameter("utm_source", utmSource)
        }
        webUrl = urlBuilder.build()
        webView?.let {
            it.loadUrl(webUrl)
            freeTrialPurchaseHelper.resumeIfLoggedIn()
        }
    }

    override fun onPause() {
        super.onPause()
        webView?.onPause()
    }

    override fun onDestroy() {
        jsEventHandler?.destroy()
        // Disposing here stops deferred loads that have not finished and look loads still in
        // progress.
        pendingSkuResult.dispose()
        IAPWebStoreHelper.removeListener(this)
        iapUtils.endConnection()
        networkTask?.cancel()
        applyEffectTask?.cancelAll()
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun bindWebViewClient(view: WebView) {
        webView.webViewClient = previewWebViewClient
    }

    private fun handleBack() {
        // Web history is used first. Only when it is empty, and the activity passes the permission
        // check, is the back press handed to the activity.
        if (canGoBackInWebView()) {
            webView.goBack()
        } else {
            val wrapper = PermissionChecker.forActivity(activity).pass()
            if (wrapper) {
                Objects.requireNonNull(activity)?.onBackPressed()
            }
        }
    }

    private fun canGoBackInWebView(): Boolean {
        return webView != null && webView.canGoBack()
    }

    private fun sendToJs(msg: Model?) {
        jsEventHandler?.let {
            JsBridgeHelper.send(it, msg)
        }
    }

    private fun showBusyIndicator(): BusySession {
        return baseSupport.acquireDefaultSession()
    }

    private fun handleUrl(view: WebView?, url: String?): Boolean {
        val uri: Uri = try {
            Uri.parse(url)
        } catch (e: NullPointerException) {
            return true
        }
        val scheme = uri.scheme
        val host = uri.host
        val path = uri.pathSegments
        // When the first path segment names the IAP page, request code 1205 is stored in the
        // activity's intent extras.
        if (!CollectionUtils.isEmpty(path) && getString(R.string.host_iap_page) == path[0]) {
            activity?.let {
                val intent = it.intent
                intent?.putExtra("LIVE_PREVIEW_REQUEST_CODE_KEY", 1205)
            }
        }
        if (!TextUtils.isEmpty(scheme) && "ymk".equals(scheme)) {
            if (host != null) {
                IAPWebStoreHelper.handleAction(activity, host, uri, iapUtils, freeTrialPurchaseHelper)
            } else {
                // handle other type deeplink; return false when no activity can handle it
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                } catch (e: Exception) {
                    Log.error("LivePreviewWebViewFragment", "Not support deeplink : $uri")
                    return false
                }
            }
        }
        // Only http and https reach the WebView; any other scheme, or a missing one, is blocked.
        return if (!TextUtils.isEmpty(scheme) && (scheme.equals("http", ignoreCase = true)
                || scheme.equals("https", ignoreCase = true))) {
            false
        } else true
    }

    /**
     * Chooses the data route from the TRY_MAKEUP_COLLECTION deeplink. Example: ?guid=C1&LkGuid=L1
     * calls loadCollection(C1, L1). ?DlUrl=u&LkGuid=L1 calls loadDownloadUrl. A link with neither
     * value throws, is logged, and shows the error dialog.
     */
    private fun applyInitialData() {
        arguments?.let {
            val collection = it.getString("TRY_MAKEUP_COLLECTION")
            // apply initial if need
            if (!collection.isNullOrEmpty()) {
                try {
                    val uri = Uri.parse(collection)
                    val collectionGuid = uri.getQueryParameter("guid")
                    val downloadUrl = uri.getQueryParameter("DlUrl")
                    val lookGuid = uri.getQueryParameter("LkGuid")
                    if (!collectionGuid.isNullOrEmpty()) {
                        loadCollection(collectionGuid, lookGuid)
                    } else if (!downloadUrl.isNullOrEmpty()) {
                        loadDownloadUrl(lookGuid, downloadUrl)
                    } else {
                        throw IllegalArgumentException("Deeplink didn't contain collection guid or download url! deeplink=$collection")
                    }
                } catch (e: Throwable) {
                    Log.error("LivePreviewWebViewFragment", "apply from deeplink failed", e)
                    showErrorDialog()
                }
            } else {
                // Without a deeplink, the arguments already hold the guid, metadata and type that
                // restoreFromBundle expects.
                restoreFromBundle(arguments)
            }
        }
    }

    /**
     * Fetches the collection payload by guid, then downloads the collection. After the fragment
     * resumes, it rebuilds the same bundle keys the arguments use and hands them to
     * restoreFromBundle.
     */
    private fun loadCollection(collectionGuid: String, lookGuid: String?) {
        var busy: BusySession? = null
        val meta = IAPWebStoreHelper.ItemMetaData()
        val future = NetworkRequests.SkuNameRequest(Collections.singletonList(collectionGuid))
                .fetch()
                .flatMap { response: PayloadListResponse ->
                    val item = response.getResults()[0] as PayloadListResponse.CollectionItem
                    meta.payload = item.payload
                    networkTask = MakeupCollectionDownloader.createCollectionDownload(item.payload)
                    networkTask?.toSingle()
                }

        // Waits for onResume, then shows the busy session on the main thread and subscribes to the
        // fetch. The result, and cleanup in doFinally on both success and error, run on the main
        // thread.
        pendingSkuResult.add(panelVisibility.observeOn(AndroidSchedulers.mainThread())
                .doOnComplete { busy = showBusyIndicator() }
                .andThen(future)
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally {
                    networkTask = null
                    busy?.close()
                }
                .subscribe({ _ ->
                    val data = Bundle()
                    data.putString("LIVE_PREVIEW_ITEM_GUID", lookGuid)
                    data.putString("LIVE_PREVIEW_ITEM_METADATA", meta.toString())
                    if (arguments != null) {
                        // The type comes from the arguments when they exist; the key may be
                        // missing there, leaving the type null.
                        data.putString("LIVE_PREVIEW_TYPE", arguments?.getString("LIVE_PREVIEW_TYPE"))
                    } else {
                        data.putString("LIVE_PREVIEW_TYPE", "MakeupCollection")
                    }
                    restoreFromBundle(data)
                    if (collectionText != null) {
                        collectionText?.let {
                            val text = getText(R.string.live_preview_collection_text)
                            it.text = String.format(text as String, collectionTitle, lookCount)
                        }
                    }
                    loadWebPage()
                    // Applies the item matched in restoreFromBundle. When no item matched, the
                    // index is -1 and nothing is applied unless the type is Look.
                    applyEffect(selectedIndex)
                }, { throwable: Throwable? -> showErrorDialog() }))
    }

    private fun loadDownloadUrl(lookGuid: String?, downloadUrl: String?) {
        // Thrown synchronously, so the try in applyInitialData catches it and shows the error
        // dialog.
        if (lookGuid == null || downloadUrl == null) {
            throw IllegalArgumentException()
        }

        var busy: BusySession? = null
        applyEffectTask = DownloadMakeupHelper.DownloadRequestSpec.of(downloadUrl, lookGuid)
                .setPriority(NetworkTaskManager.TaskPriority.HIGH)
                .setSourceType(YMKPrimitiveData.SourceType.MAKEUP_PREMIUM)
                .build()
        pendingSkuResult.add(panelVisibility.observeOn(AndroidSchedulers.mainThread())
                .doOnComplete { busy = showBusyIndicator() }
                .andThen(applyEffectTask!!.execute(true))
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally {
                    applyEffectTask = null
                    busy?.close()
                }
                .subscribe({ _ ->
                    setLookSelection(lookGuid)
                    // A single look has no collection to describe, so the text is hidden.
                    collectionText?.visibility = View.INVISIBLE
                    loadWebPage()
                    applyEffect(selectedIndex)
                }, { throwable: Throwable? -> showErrorDialog() }))
    }

    /**
     * Reads guid, metadata and type, then finds the sub item whose SKU guid or guid equals
     * itemGuid. Example: with subItems [look A, SKU item with skuGUID X, look B] and itemGuid X,
     * selectedIndex becomes 1. lookCount is 2 when both looks have the MAKEUP_ITEM api type and
     * the LOOKS mode.
     */
    private fun restoreFromBundle(bundle: Bundle?) {
        if (bundle != null) {
            itemGuid = bundle.getString("LIVE_PREVIEW_ITEM_GUID")
            val payloadStr = bundle.getString("LIVE_PREVIEW_ITEM_METADATA")
            deepLinkType = bundle.getString("LIVE_PREVIEW_TYPE")
            itemMetaData = Model.fromJson(IAPWebStoreHelper.ItemMetaData::class.java, payloadStr)
            itemMetaData?.let {
                // collectionTitle and subItems are only replaced when the payload has sub items;
                // otherwise the earlier values stay, and collectionTitle may still be
                // empty when the collection text is formatted.
                if (!CollectionUtils.isEmpty(it.payload.subItems)) {
                    collectionTitle = it.payload.title
                    subItems = it.payload.subItems
                }
            }
            val iterator = subItems.iterator()
            var matchItem: IAPWebStoreHelper.SubItemInfo? = null
            while (iterator.hasNext()) {
                val subItemInfo = iterator.next()
                // SKU-type entries are identified by skuGUID; all other api types by guid.
                if (IAPWebStoreHelper.ApiType.SKU.getValue().equals(subItemInfo.apiType)) {
                    if (subItemInfo.skuGUID.equals(itemGuid)) {
                        matchItem = subItemInfo
                        break
                    }
                } else {
                    if (subItemInfo.guid.equals(itemGuid)) {
                        matchItem = subItemInfo
                        break
                    }
                }
            }
            var l = 0
            for (item in subItems) {
                // only calculate MakeupLook item and the item should be Look type
                if (IAPWebStoreHelper.ApiType.MAKEUP_ITEM.getValue().equals(item.apiType, ignoreCase = true)
                        && MakeupMode.LOOKS == MakeupMode.valueOfType(item.type)) {
                    l += 1
                }
            }
            lookCount = l
            selectedIndex = subItems.indexOf(matchItem)
            dataReady = true
        }
    }

    /**
     * A single look skips the collection metadata. The Look type makes applyEffect use itemGuid
     * whatever the index.
     */
    private fun setLookSelection(itemGuid: String) {
        this.itemGuid = itemGuid
        deepLinkType = "Look"
        lookCount = 1
        selectedIndex = 0
        dataReady = true
    }

    /**
     * Tells the page which item the camera now shows after a fling.
     */
    private fun sendPreviewInfo(selectedIndex: Int) {
        Log.debug("LivePreviewWebViewFragment", "updatePreviewInfo selectedIndex: $selectedIndex")

        val msg = IAPStruct.BCEventAppRequest()
        msg.eid = "nf.preview.info.update"
        msg.payload = IAPStruct.PayloadPreviewInfo(selectedIndex)
        JsBridgeHelper.send(jsEventHandler, msg)
    }

    /**
     * Look deeplinks apply itemGuid directly. Otherwise the index must be inside subItems: Look
     * entries apply by guid and the rest go to applySku. An index of -1 or past the end does
     * nothing.
     */
    private fun applyEffect(index: Int) {
        Log.debug("LivePreviewWebViewFragment", "applyEffect index: $index")

        if ("Look".equals(deepLinkType, ignoreCase = true)) {
            applyLook(itemGuid)
        } else {
            if (!CollectionUtils.isEmpty(subItems) && index in 0 until subItems.size) {
                val subItem = subItems[index]
                if ("Look".equals(subItem.type, ignoreCase = true)) {
                    applyLook(subItem.guid)
                } else {
                    applySku(subItem.skuGUID, subItem.skuItemGUID)
                }
            }
        }
    }

    /**
     * Loads the look on the IO scheduler and closes the busy session when that load ends, before
     * the apply chain below finishes. The look is prefetched, turned into camera input and
     * applied; success shows the look name, and failures are only logged.
     */
    private fun applyLook(itemGuid: String?) {
        val busy = showBusyIndicator()
        pendingSkuResult.add(Single.fromObservable(PanelDataCenter.loadLookPrimitive(itemGuid))
                .subscribeOn(Schedulers.io())
                .doFinally(busy::close)
                .subscribe({ look ->
                    FluentFuture2.from(DownloadMakeupHelper.prefetchLook(look))
                            .transformAsync(AsyncFunction { _ ->
                                BasePanel.createLookInput(livePreviewCameraCtrl.getCameraSession().getApplyEffectCtrl(), look)
                            })
                            .transformAsync(AsyncFunction { input ->
                                FluentFuture2.from(livePreviewCameraCtrl.getCameraSession().apply(input!!))
                            })
                            .addCallback(object : FutureCallback<ApplyEffectCtrl.ApplyEffectInput> {
                                override fun onSuccess(applyEffectInput: ApplyEffectCtrl.ApplyEffectInput?) {
                                    if (applyEffectInput != null) {
                                        livePreviewCameraCtrl.showLookName(PanelDataCenter.getLookName(applyEffectInput.getLook()))
                                    }
                                }

                                override fun onFailure(t: Throwable) {
                                    Log.error("LivePreviewWebViewFragment", "apply look failed", t)
                                }
                            })
                }, RxSchedulers.ERROR_CONSUMER))
    }

    private fun applySku(skuId: String, skuItemId: String) {
        val batchApplyEffect = Callable<Boolean> {
            false
        }
        // the single is never subscribed, so no sku item is applied here
        Single.fromCallable(batchApplyEffect)
    }

    private fun showPurchasedDialog() {
        // Shown only while both the fragment and its activity pass the checker. Confirming
        // finishes the activity with RESULT_OK.
        if (PermissionChecker.allOf(
                        PermissionChecker.forFragment(this),
                        PermissionChecker.forActivity(activity)).pass()) {
            AlertDialog.Builder(activity!!)
                    .withDefaultStyle()
                    .setMessage(R.string.purchased_successfully)
                    .setPositiveButton(R.string.dialog_Ok) { _, _ ->
                        activity?.setResult(Activity.RESULT_OK)
                        activity?.finish()
                    }
                    .show()
        }
    }

    private fun showErrorDialog() {
        // Uses the same guard as the purchased dialog. Confirming finishes the activity.
        if (PermissionChecker.allOf(
                        PermissionChecker.forFragment(this),
                        PermissionChecker.forActivity(activity)).pass()) {
            AlertDialog.Builder(activity!!)
                    .withDefaultStyle()
                    .setMessage(R.string.more_error)
                    .setPositiveButton(R.string.dialog_Ok) { _, _ ->
                        activity?.setResult(Activity.RESULT_OK)
                        activity?.finish()
                    }
                    .show()
        }
    }

    fun setCameraCtrl(cameraCtrl: MediaCameraCtrl) {
        livePreviewCameraCtrl = cameraCtrl
    }

    /**
     * LEFT moves to the next item and RIGHT to the previous one, wrapping at both ends. Example:
     * with 3 items, LEFT from 2 goes to 0 and RIGHT from 0 goes to 2. Other directions keep the
     * index but still resend it and reapply.
     */
    fun onFling(direction: FlingGestureListener.Direction) {
        var index = selectedIndex
        if (direction == FlingGestureListener.Direction.LEFT) {
            index += 1
        } else if (direction == FlingGestureListener.Direction.RIGHT) {
            index -= 1
        }
        if (index < 0) {
            selectedIndex = subItems.size - 1
        } else if (index >= subItems.size) {
            selectedIndex = 0
        } else {
            selectedIndex = index
        }
        sendPreviewInfo(selectedIndex)
        applyEffect(selectedIndex)
    }

    fun reapplyEffect() {
        // Reapplies the current selection, for example after the camera session is rebuilt.
        applyEffect(selectedIndex)
    }

    fun onFlagChanged(flagValue: Boolean, isPurchasing: Boolean) {
        // Only a change made during a purchase shows the purchased dialog.
        if (isPurchasing) {
            showPurchasedDialog()
        }
    }
}

/*
 * Shows a list of similar looks, each with its match percentage, and lets the user try one on the
 * camera. loadTryLook checks whether a look is already stored locally and, if not, downloadLook
 * fetches its zip. Download progress is passed on the UI thread to a DownloadProgressListener;
 * RecyclerProgressListener finds the row by look id and drives its progress bar. When parsing
 * finishes, the parse listener records in AiBaUtils a mapping from the list's look id to the
 * parsed template guid. applyLook later resolves that mapped id, builds the effect input and
 * applies it to the camera, but only if that look is still the adapter's current item.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode

import android.annotation.SuppressLint
import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.common.util.concurrent.AsyncFunction
import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.MakeupLookInfo
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadMakeupHelper
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.TemplateUtils
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.AiBaUtils
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.ResetEffectCameraCtrl
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.BasePanel
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ItemListAdapter
import com.pf.common.futures.FluentFuture2
import com.pf.common.network.report.NetworkProgress
import com.pf.common.network.NetworkTaskManager
import com.pf.common.rx.RxSchedulers
import com.pf.common.utility.CollectionUtils
import com.pf.common.utility.Log
import com.pf.makeupcam.camera.ApplyEffectCtrl
import com.pf.ymk.model.YMKPrimitiveData
import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import java.lang.ref.WeakReference
import java.util.Arrays

/**
 * Every ViewType value is handed to the base adapter, and the items are loaded in init, which runs
 * after the base constructor.
 */
open class AiBaTryLookAdapter(activity: Activity, items: List<AiBaTryLookAdapter.LookItem>) : ItemListAdapter<AiBaTryLookAdapter.LookItem, AiBaTryLookAdapter.LookViewHolder>(activity, Arrays.asList(*ViewType.values())) {

    companion object {
        private const val TAG = "AiBaTryLookAdapter"
    }

    /**
     * LOOK is the only holder type, so every row uses the same layout.
     */
    enum class ViewType : HolderTypeFactory.PaletteViewType<LookViewHolder> {

        LOOK {
            override fun createViewHolder(inflater: LayoutInflater?, parent: ViewGroup?) : LookViewHolder {
                val itemView = LayoutInflater.from(parent?.context)
                        .inflate(R.layout.item_ai_ba_try_look, parent, false)
                return LookViewHolder(itemView)
            }
        }
    }

    class LookViewHolder(itemView: View) : HolderTypeFactory.TriggerEvent(itemView) {

        private val image: ImageView = itemView.findViewById(R.id.similarLookImage)!!
        private val percentText: TextView = itemView.findViewById(R.id.similarPercentText)!!
        private val progressContainer: View = itemView.findViewById(R.id.progressBarContainer)!!
        private val progressBar: ProgressBar = itemView.findViewById(R.id.progressBar)!!

        /**
         * The position argument is unused; the adapter position is read when the click happens,
         * because the row may have moved or been detached since binding.
         */
        override fun setUpClickListener(position: Int) {
            itemView.setOnClickListener {
                // ignore clicks while the holder has no adapter position
                if (getAdapterPosition() < 0) {
                    return@setOnClickListener
                }
                onItemClick()
            }
        }

        @SuppressLint("SetTextI18n")
        fun bind(item: LookItem) {
            resetProgress()
            Glide.with(image)
                    .load(item.imageUrl)
                    .apply(RequestOptions().placeholder(R.drawable.store_natural_default))
                    .into(image)

            percentText.text = "${item.percent}%"
        }

        fun setProgressVisible(isVisible : Boolean) {
            progressContainer.visibility = if (isVisible) View.VISIBLE else View.GONE
        }

        /**
         * Values outside 0..100 are ignored. The first valid value makes the container visible,
         * and later values only move the bar.
         */
        fun updateProgress(percentage : Int) {
            if (percentage in 0..100) {
                if (progressContainer.visibility != View.VISIBLE) {
                    setProgressVisible(true)
                }
                progressBar.progress = percentage
            }
        }

        private fun resetProgress() {
            setProgressVisible(false)
            progressBar.progress = 0
        }
    }

    /**
     * Every field defaults to an empty string or zero, so a LookItem built without arguments has
     * no id and no URLs.
     */
    class LookItem(val lookId : String = "",
                   val imageUrl : String = "",
                   val percent : Int = 0,
                   val zipUrl : String = "") : ItemListAdapter.ListItem

    init {
        replaceItems(items)
    }

    /**
     * Always returns the ordinal of LOOK, which is also its index in the list given to the base
     * adapter.
     */
    override fun getItemViewType(position: Int): Int {
        return ViewType.LOOK.ordinal
    }

    override fun onBindViewHolder(holder: LookViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)

        // Both states come from the same selection check, so drawables keyed on either state
        // follow the selected row.
        holder.itemView.isActivated = isItemSelected(position)
        holder.itemView.isSelected = isItemSelected(position)

        val look = getItem3(position)
        holder.bind(look)
    }

    /**
     * RecyclerProgressListener treats the percentage as a fraction and multiplies it by 100 before
     * showing it.
     */
    interface DownloadProgressListener {
        fun onProgress(percentage : Double)
        fun onCompleted()
    }

    /**
     * Emits lookId once the look's content is available locally, and downloads it first if needed.
     * Any activity that is not a BaseFragmentActivity gets an immediate error.
     */
    fun loadTryLook(activity: Activity, lookId : String,  zipUrl: String, downloadProgressListener: AiBaTryLookAdapter.DownloadProgressListener)
    : Single<String> {
        if (activity is BaseFragmentActivity) {
            return PanelDataCenter
                    .loadLookPrimitive(AiBaUtils.getLookId(lookId))
                    // A look never downloaded has no row: it goes on as an empty look, which needs the download.
                    .defaultIfEmpty(YMKPrimitiveData.LookPrimitive(""))
                    .flatMapSingle(Function<YMKPrimitiveData.LookPrimitive, SingleSource<String>> { look ->
                        if (!PanelDataCenter.requiresDownload(look) && !PanelDataCenter.isContentMissing(look.getGuid())) {
                            Single.just(lookId)
                        } else {
                            downloadLook(activity, lookId, zipUrl, downloadProgressListener)
                        }
                    })
                    .firstOrError()
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally(Action {
                        // This runs after success, error or disposal, so the row's progress bar is
                        // hidden in every case.
                        downloadProgressListener.onCompleted()
                    })
        } else {
            return Single.error(Throwable("activity isn't BaseFragmentActivity"))
        }
    }

    /**
     * The id from the list is first translated through AiBaUtils into the id recorded when the
     * download was parsed. Nothing happens when the activity is not a BaseFragmentActivity.
     */
    fun applyLook(activity: Activity, aiBaTryLookCameraCtrl: ResetEffectCameraCtrl, lookId : String) {
        val downloadedLookId = AiBaUtils.getLookId(lookId)
        Log.debug(TAG, "apply look with downloadedLookId: $downloadedLookId")

        if (activity is BaseFragmentActivity) {
            val disposer = activity.acquireDefaultSession()
            // The subscription is registered with the activity, and the session acquired above is
            // closed in doFinally whether loading succeeds or fails. If no look is stored,
            // Single.fromObservable signals NoSuchElementException, which goes to the error
            // consumer.
            activity.addDisposable(Single.fromObservable(PanelDataCenter.loadLookPrimitive(downloadedLookId))
                    .observeOn(Schedulers.io())
                    .doFinally(Action(disposer::close))
                    .subscribe({
                        onLookLoaded(it, aiBaTryLookCameraCtrl, lookId)
                    }, RxSchedulers.ERROR_CONSUMER))
        }
    }

    /**
     * Runs on an io thread. The steps are prefetch, build the effect input, apply it, then report.
     * decodeLook ignores the prefetch result and uses the look loaded here.
     */
    private fun onLookLoaded(look: YMKPrimitiveData.LookPrimitive, aiBaTryLookCameraCtrl: ResetEffectCameraCtrl, lookId : String) {
        FluentFuture2.from(DownloadMakeupHelper.prefetchLook(look))
                .transformAsync(AsyncFunction<YMKPrimitiveData.LookPrimitive, ApplyEffectCtrl.ApplyEffectInput> { decodeLook(look, aiBaTryLookCameraCtrl) })
                .transformAsync(AsyncFunction<ApplyEffectCtrl.ApplyEffectInput, ApplyEffectCtrl.ApplyEffectInput> { input -> configureLook(input, aiBaTryLookCameraCtrl, lookId) })
                .addCallback(object : FutureCallback<ApplyEffectCtrl.ApplyEffectInput> {

                    override fun onSuccess(result: ApplyEffectCtrl.ApplyEffectInput?) {
                        onLookApplied(result, aiBaTryLookCameraCtrl, lookId)
                    }

                    // This is also reached with a CancellationException when configureLook cancels
                    // because the user has moved to another look.
                    override fun onFailure(t: Throwable) {
                        Log.error(TAG, "apply look failed", t)
                    }
                })
    }

    private fun decodeLook(look: YMKPrimitiveData.LookPrimitive, aiBaTryLookCameraCtrl: ResetEffectCameraCtrl)
    : ListenableFuture<ApplyEffectCtrl.ApplyEffectInput> {
        return BasePanel.createLookInput(aiBaTryLookCameraCtrl.getApplyEffectCtrl(), look)
    }

    /**
     * The check runs after the asynchronous prefetch and decoding, so a stale request cannot
     * override the look the user picked later. If the user has moved on, it returns a cancelled
     * future.
     */
    private fun configureLook(input: ApplyEffectCtrl.ApplyEffectInput?, aiBaTryLookCameraCtrl: ResetEffectCameraCtrl, lookId: String)
    : ListenableFuture<ApplyEffectCtrl.ApplyEffectInput> {
        // only apply when the look is still the current item
        return if (getCurrentItem().lookId == lookId) {
            val ctrl = aiBaTryLookCameraCtrl
            val future = ctrl.applyEffect(input!!)
            FluentFuture2.from(future)
        } else {
            Futures.immediateCancelledFuture()
        }
    }

    /**
     * A null result records nothing. Otherwise the applied look becomes AiBaUtils' current look
     * and its name is shown on the camera.
     */
    private fun onLookApplied(result: ApplyEffectCtrl.ApplyEffectInput?, aiBaTryLookCameraCtrl: ResetEffectCameraCtrl, lookId: String) {
        result?.let {
            AiBaUtils.setCurrentLookId(lookId)
            aiBaTryLookCameraCtrl.showLookName(PanelDataCenter.getLookName(it.getLook()))
        }
    }

    /**
     * Holds the RecyclerView weakly and looks up the holder again on every call by look id, since
     * the row may move or scroll off screen during a download. When no holder is found, each call
     * does nothing.
     */
    inner class RecyclerProgressListener(private val recyclerViewRef : WeakReference<RecyclerView>, private val lookId: String) : DownloadProgressListener {
        override fun onProgress(percentage: Double) {
            val holder = findHolder()
            // For example, 0.425 becomes 42.
            val percent = (percentage * 100).toInt()
            holder?.updateProgress(percent)
        }

        override fun onCompleted() {
            val holder = findHolder()
            holder?.setProgressVisible(false)
        }

        private fun findHolder() : LookViewHolder? {
            return recyclerViewRef.get()?.findViewHolderForAdapterPosition(indexOfLook(lookId)) as LookViewHolder?
        }
    }

    /**
     * NetworkProgress callbacks arrive off the UI thread and are posted with runOnUiThread before
     * reaching the listener. The request runs at high priority.
     */
    fun downloadLook(activity: Activity, lookId: String, zipUrl: String, downloadProgressListener: DownloadProgressListener) : Single<String>{
        return DownloadMakeupHelper
                .DownloadRequestSpec.of(zipUrl, lookId)
                .setProgressListener {
                    val resultNullable = it as NetworkProgress?
                    resultNullable?.getProgress()?.let { percentage ->
                        activity.runOnUiThread {
                            downloadProgressListener.onProgress(percentage)
                        }
                    }
                }
                .setParseListener(object : DownloadMakeupHelper.ParseFinishedListener {
                    override fun onFinishedParsing(processResult: TemplateUtils.TemplateProcessResult?) {
                        processResult?.let {
                            // When the zip yields no looks, no id mapping is recorded, and
                            // applyLook will then translate the id through AiBaUtils without it.
                            if (CollectionUtils.isEmpty(processResult.looks)) {
                                return@let
                            }

                            // Only the first parsed look is mapped, so a zip with several looks
                            // maps lookId to the first one's guid.
                            val entity = processResult.looks[0] as MakeupLookInfo
                            val templateLookId = entity.getGuid()

                            AiBaUtils.putLookId(lookId, templateLookId)
                        }

                    }
                })
                .setPriority(NetworkTaskManager.TaskPriority.HIGH).build().execute(true)
    }

    /**
     * Linear scan that returns the first matching position, or -1 when the list is empty or the id
     * is absent. For items a, b, c, asking for "b" returns 1.
     */
    fun indexOfLook(lookId : String) : Int {
        val lastPosition = itemCount - 1
        if (lastPosition >= 0) {
            for (i in 0..lastPosition) {
                val look = getItem3(i)
                if (look.lookId == lookId) {
                    return i
                }
            }
        }
        return -1
    }
}

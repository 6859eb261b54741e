/*
 * Builds a list of recommended looks from the current AI analysis response, lets the user pick
 * one, downloads and applies it to the camera, and shows its image in a panel that slides in and
 * out from the leading edge. onCreateView only finds the views. onActivityCreated then starts
 * loadSimilarLooks, which builds the list on the io scheduler. Back on the main thread it sets up
 * the adapter, selects the look named in the arguments, creates the animators and binds the panel
 * tap. setCameraCtrl has to be called before a download finishes, because applying a look reads
 * that controller. Every subscription goes both to the support object and to viewDisposables,
 * which is cleared when the view is destroyed.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.TestConfigHelper
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.RecyclerViewScrollHelper
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.AiBaUtils
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.ResetEffectCameraCtrl
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory
import com.pf.common.glide.module.GlideApp
import com.pf.common.utility.Log
import com.pf.common.utility.ResourceUtils
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import w.dialogs.AlertDialog
import java.lang.ref.WeakReference
import java.util.concurrent.Callable

open class BaseAiBaTryLookFragment : Fragment() {

    /**
     * Assigned in onActivityCreated; every subscription made here is registered with it as well as
     * with viewDisposables.
     */
    lateinit var baseSupport: BaseFragmentActivity.Support
    lateinit var aiBaTryLookRecyclerView: RecyclerView
    /**
     * Assigned only in setupAdapter, once the look list has arrived and only while an activity is
     * attached.
     */
    lateinit var aiBaTryLookAdapter: AiBaTryLookAdapter
    /**
     * Target of the Glide load that shows the selected look's image after its download succeeds.
     */
    lateinit var largeLookImage: ImageView
    private lateinit var rootView: View

    /**
     * Supplied from outside through setCameraCtrl and read only when a downloaded look is applied.
     */
    private lateinit var aiBaTryLookCameraCtrl: ResetEffectCameraCtrl

    /**
     * The one view that both animators translate and whose tap toggles the panel.
     */
    private lateinit var largeLookContainer: View
    private lateinit var largeLook: View
    /**
     * Together with closeImageBtn, its visibility is the only record of whether the panel is open
     * or closed, and the click handler reads it.
     */
    private lateinit var openImageBtn: View
    private lateinit var closeImageBtn: View

    /**
     * Both animators are built in createAnimators, which runs only after the look list is
     * delivered.
     */
    private lateinit var closeAnimation: ObjectAnimator
    private lateinit var openAnimation: ObjectAnimator

    /**
     * Holds the same subscriptions given to baseSupport, so they also end with this fragment's
     * view.
     */
    private val viewDisposables = CompositeDisposable()

    /**
     * Returns its argument unchanged so it can wrap a subscribe call inline before the result is
     * handed to baseSupport.
     */
    private fun track(disposable: Disposable): Disposable {
        viewDisposables.add(disposable)
        return disposable
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Hosts that are not a BaseFragmentActivity still get a Support wrapper so disposables can
        // be tracked the same way.
        baseSupport = if (activity is BaseFragmentActivity) (activity as BaseFragmentActivity).support else BaseFragmentActivity.Support(activity!!)
        // Loading starts on every activity creation, and the list arrives asynchronously on the
        // main thread.
        loadSimilarLooks()
    }


    /**
     * Only looks up and keeps the views; listeners and the adapter wait until the look list is
     * delivered.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.ai_ba_try_look_fragment_layout, container, false)
        aiBaTryLookRecyclerView = rootView.findViewById(R.id.aiBaTryLookRecyclerView)!!
        largeLookContainer = rootView.findViewById(R.id.largeLookContainer)!!
        largeLook = rootView.findViewById(R.id.largeLook)!!
        largeLookImage = rootView.findViewById(R.id.largeLookImage)!!
        openImageBtn = rootView.findViewById(R.id.openImageBtn)!!
        closeImageBtn = rootView.findViewById(R.id.closeImageBtn)!!
        return rootView
    }

    /**
     * Runs each time the look list is delivered, and the width comes from the companion's
     * largeLookWidth.
     */
    private fun createAnimators() {
        // Closing moves the container left by its own width, hiding it off the leading edge;
        // opening reverses the same range.
        closeAnimation = ObjectAnimator.ofFloat(largeLookContainer,
                "translationX",
                0f, -largeLookWidth.toFloat())
        // The open button becomes visible only after the slide-out has fully finished.
        closeAnimation.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                openImageBtn.visibility = View.VISIBLE
                closeImageBtn.visibility = View.INVISIBLE
            }
        })
        // Both directions take 300 ms, so opening and closing look symmetric.
        closeAnimation.duration = 300

        openAnimation = ObjectAnimator.ofFloat(largeLookContainer,
                "translationX",
                -largeLookWidth.toFloat(), 0f)
        openAnimation.addListener(object : AnimatorListenerAdapter() {
            // Buttons swap when opening starts but only when closing ends, so the close button is
            // never shown over a panel that is still leaving.
            override fun onAnimationStart(animation: Animator) {
                openImageBtn.visibility = View.INVISIBLE
                closeImageBtn.visibility = View.VISIBLE
            }
        })
        openAnimation.duration = 300
    }

    /**
     * Must be set before a selected look finishes downloading, since applyLook in selectLook
     * passes this controller.
     */
    fun setCameraCtrl(cameraCtrl: ResetEffectCameraCtrl) {
        aiBaTryLookCameraCtrl = cameraCtrl
    }

    /**
     * True when a look is picked and the adapter's current item is the look recorded as applied in
     * AiBaUtils.
     */
    val isCurrentLookSelected: Boolean
        get() {
            // A position outside 0 until itemCount, for example a negative index or 3 in a
            // three-item list, counts as no selection.
            if (aiBaTryLookAdapter.selectedPosition !in 0 until aiBaTryLookAdapter.itemCount) {
                return false
            }
            val currentLookId = AiBaUtils.getCurrentLookId()
            // Compares ids as strings, so the adapter item and AiBaUtils must use the same form of
            // the id.
            return currentLookId == aiBaTryLookAdapter.currentItem.lookId
        }

    private fun loadSimilarLooks() {
        // The list is built on the io scheduler and delivered on the main thread because the
        // callback touches views; the subscription is tracked by the support object so it can be
        // disposed with it.
        baseSupport.addDisposable(track(createLookListSingle()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { similarLooks ->
                    Log.debug(TAG, "prepare data success: $similarLooks")
                    // Order matters here: the adapter must exist before a look can be selected,
                    // and the animators read the container found in onCreateView.
                    setupAdapter(similarLooks)
                    // With an empty list, selectLookFromArguments returns at once, but the
                    // animators and the click handler are still set up.
                    selectLookFromArguments()
                    createAnimators()

                    // Tapping the large look panel slides it in or out
                    largeLookContainer.setOnClickListener {
                        // A visible open button means the panel is currently slid out, so a tap
                        // opens it; otherwise a tap closes it.
                        if (openImageBtn.visibility == View.VISIBLE) openAnimation.start() else closeAnimation.start()
                    }
                }, PrepareErrorHandler()))
        )

    }

    /**
     * Open so subclasses can change the adapter setup; its trigger listener sends taps on other
     * items to selectLook.
     */
    open fun setupAdapter(similarLooks: List<AiBaTryLookAdapter.LookItem>) {
        if (activity != null) {
            aiBaTryLookAdapter = AiBaTryLookAdapter(activity!!, similarLooks)
            aiBaTryLookAdapter.setOnTriggerListener(object : HolderTypeFactory.OnTriggerListener {
                override fun onTrigger(sender: HolderTypeFactory.TriggerEvent): Boolean {
                    val selectedIndex = aiBaTryLookAdapter.selectedPosition
                    // Tapping the item that is already selected does nothing, which avoids
                    // reloading and reapplying the same look.
                    if (selectedIndex != sender.position) {
                        selectLook(sender.position)
                    }
                    return true
                }
            })
            aiBaTryLookRecyclerView.adapter = aiBaTryLookAdapter
        }
    }

    /**
     * Picks the initial look from the fragment arguments, defaulting to index 0; an empty list
     * has nothing to pick.
     */
    private fun selectLookFromArguments() {
        if (aiBaTryLookAdapter.itemCount == 0) {
            return
        }
        var indexOfLook = 0
        val arguments = arguments
        if (arguments != null) {
            if (arguments.containsKey("AI_BA_TRY_LOOK_ID")) {
                // Example: if the id is found at index 2, selectLook(2) runs; if indexOfLook
                // returns a negative value, index 0 is used.
                val lookId = arguments.getString("AI_BA_TRY_LOOK_ID")
                if (lookId != null) {
                    val index = aiBaTryLookAdapter.indexOfLook(lookId)
                    // An unknown or absent look id falls back to the first item.
                    if (index >= 0) {
                        indexOfLook = index
                    }
                }
            }
        }
        selectLook(indexOfLook)
    }

    /**
     * Selects, scrolls to and downloads the look, then shows its thumbnail and applies it to the
     * camera.
     */
    open fun selectLook(lookIndex: Int) {
        // The selection is set first so that currentItem on the next line returns the item at
        // lookIndex.
        aiBaTryLookAdapter.setSelectedPosition(lookIndex)
        val lookItem = aiBaTryLookAdapter.currentItem
        RecyclerViewScrollHelper.scrollToPosition(aiBaTryLookRecyclerView, lookIndex)
        showDebugLookId(lookItem.lookId)
        // The progress listener holds the recycler only through a WeakReference. No schedulers are
        // set here, so the callbacks run on whatever thread loadTryLook's Single delivers them.
        baseSupport.addDisposable(track(aiBaTryLookAdapter.loadTryLook(activity!!,
                lookItem.lookId,
                lookItem.zipUrl,
                aiBaTryLookAdapter.RecyclerProgressListener(WeakReference(aiBaTryLookRecyclerView),
                        lookItem.lookId))
                .subscribe(Consumer { lookId ->
                    if (!TextUtils.isEmpty(lookId)) {
                        GlideApp.with(activity!!).load(lookItem.imageUrl)
                                .transition(DrawableTransitionOptions().crossFade())
                                .into(largeLookImage)
                        Log.debug(TAG, "use look with lookId: $lookId")
                        // The look is applied with the id returned by the download, through the
                        // controller set by setCameraCtrl.
                        aiBaTryLookAdapter.applyLook(activity!!, aiBaTryLookCameraCtrl, lookId!!)
                    }
                }, Consumer { throwable ->
                    Log.error(TAG, "use look error: ", throwable)
                    // When a network is available the error is only logged, and the highlight
                    // stays on the look that failed.
                    if (!YMKNetworkAPI.isNetworkAvailable()) {
                        // Without a network the highlight moves back to the look that is currently
                        // applied, so the list matches the camera.
                        val selectedIndex = aiBaTryLookAdapter.indexOfLook(AiBaUtils.getCurrentLookId())
                        aiBaTryLookAdapter.setSelectedPosition(selectedIndex)
                        AlertDialog.Builder(activity!!)
                                .withDefaultStyle()
                                .setMessage(R.string.network_not_available)
                                .setPositiveButton(R.string.dialog_Ok, DismissDialogListener)
                                .show()
                    }
                })))
    }

    fun showDebugLookId(lookId: String) {
        // The look id label is shown only in debug mode and stays hidden otherwise.
        if (!TestConfigHelper.getInstance().isDebugMode) {
            return
        }
        // The label is looked up on every call instead of being kept in a field.
        val tvDebugMessage = rootView.findViewById<TextView>(R.id.debugMessage)!!
        tvDebugMessage.visibility = View.VISIBLE
        tvDebugMessage.text = "Look id: $lookId"
    }

    /**
     * fromCallable defers the work until subscription, and an exception thrown while building the
     * list reaches PrepareErrorHandler.
     */
    private fun createLookListSingle(): Single<List<AiBaTryLookAdapter.LookItem>> {
        return Single.fromCallable(LookListCallable())
    }

    override fun onDestroyView() {
        // clear disposes the tracked subscriptions but leaves the composite usable, so a recreated
        // view can add new ones.
        viewDisposables.clear()
        super.onDestroyView()
    }

    /**
     * Runs on the io scheduler, so it reads AiBaUtils state off the main thread.
     */
    private class LookListCallable : Callable<List<AiBaTryLookAdapter.LookItem>> {
        @Throws(Exception::class)
        override fun call(): List<AiBaTryLookAdapter.LookItem> {
            // Reads AiBaUtils afresh on every subscription, so each load reflects the response
            // stored at that moment.
            return buildLookList()
        }

        private fun buildLookList(): List<AiBaTryLookAdapter.LookItem> {
            val lookList = ArrayList<AiBaTryLookAdapter.LookItem>()
            // An unchanged default response means no analysis result is available, so the list is
            // left empty rather than built from default data.
            if (AiBaUtils.getCurrentResponse() == AiBaUtils.getDefaultResponse()) {
                return lookList
            }
            val response = AiBaUtils.getCurrentResponse()
            val basePath = response.basePath
            // One item per recommendation, kept in response order, which is also the adapter's
            // index order.
            for (recommendation in response.recommendations) {
                // The id is turned into a string, the form used by indexOfLook and
                // getCurrentLookId.
                val lookId = recommendation.id.toString()
                // Similarity is taken as a fraction and truncated to a whole percent, for example
                // 0.876 gives 87.
                val percent = (recommendation.similarity.toFloat() * 100).toInt()
                // Thumbnail and zip paths in each recommendation are relative and are joined onto
                // the response base path.
                val thumbnailUrl = basePath + recommendation.smallThumbnail
                val zipUrl = basePath + recommendation.zipUrl
                // The thumbnail URL goes in as the item's image, and the zip URL is the file that
                // loadTryLook downloads.
                lookList.add(AiBaTryLookAdapter.LookItem(lookId, thumbnailUrl, percent, zipUrl))
            }
            return lookList
        }
    }

    /**
     * Failures while building the list are only logged; the panel then stays without an adapter.
     */
    private class PrepareErrorHandler : Consumer<Throwable> {
        @Throws(Exception::class)
        override fun accept(throwable: Throwable) {
            logPrepareError(throwable)
        }

        private fun logPrepareError(throwable: Throwable) {
            Log.error(TAG, "prepare data error: ", throwable)
        }
    }

    /**
     * Shared by every network dialog; it only dismisses.
     */
    private object DismissDialogListener : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface, which: Int) {
            di.dismiss()
        }
    }


    companion object {

        /**
         * The log tag is shared by this class and its nested handlers.
         */
        private const val TAG = "AiBaTryLookFragment"

        /**
         * Resolved once for the class, so every instance slides by the same pixel width.
         */
        private val largeLookWidth = ResourceUtils.getDimensionPixelSize(R.dimen.t95dp)
    }

}

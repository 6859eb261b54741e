/*
 * Applies a chosen look in the edit view. It turns the item id into a downloaded look id and loads
 * that look's primitive on the IO scheduler. The look is then prefetched, its original setting is
 * prepared, and a stylist task is built whose result goes to the EditViewActivity. The selection
 * is checked only after these async steps, so if the user picked another item meanwhile, the
 * result is cancelled and never delivered. Only BaseFragmentActivity hosts do anything.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode

import android.app.Activity
import com.google.common.util.concurrent.AsyncFunction
import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.BeautifierTaskInfo
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.Stylist
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadMakeupHelper
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.AiBaUtils
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.LookApplyHelper
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.EditViewActivity
import com.pf.common.futures.FluentFuture2
import com.pf.common.rx.RxSchedulers
import com.pf.common.utility.Log
import com.pf.ymk.model.YMKPrimitiveData.LookPrimitive
import io.reactivex.functions.Consumer

class AiBaTryLookEditAdapter(activity: Activity, items: List<AiBaTryLookAdapter.LookItem>) : AiBaTryLookAdapter(activity, items) {

    /**
     * Turns the prefetched primitive into prepared edit data by its id; a null primitive passes a
     * null id through.
     */
    private inner class PrepareSettingFunction : AsyncFunction<LookPrimitive, DataEditCenter> {
        override fun apply(input: LookPrimitive?): ListenableFuture<DataEditCenter> {
            return LookApplyHelper.prepareOriginalLookSettingAsync(input?.id)
        }
    }

    /**
     * Casts the host activity, so it throws ClassCastException if the adapter was built with any
     * other Activity.
     */
    fun getEditViewActivity(): EditViewActivity {
        return this.getActivity() as EditViewActivity
    }

    /**
     * lookId is the list item's id. The derived downloaded id is used only to load the primitive,
     * while lookId is compared with the current item, tagged on the task and saved as the current
     * look.
     */
    fun applyLook(activity: Activity, lookId: String) {
        val downloadedLookId = AiBaUtils.getLookId(lookId)
        Log.debug(TAG, "apply look with downloadedLookId: $downloadedLookId")
        // For any other activity type the call returns without applying anything.
        if (activity is BaseFragmentActivity) {
            // Acquired before subscribing so the session covers the whole primitive load.
            val supportDelegate = activity.acquireDefaultSession()
            // firstOrError means an empty source ends in an error that goes to ERROR_CONSUMER, and
            // nothing is applied.
            val lookSource = PanelDataCenter.loadLookPrimitive(downloadedLookId).firstOrError().subscribeOn(io.reactivex.schedulers.Schedulers.io())
            // the busy indicator is closed once the look has been loaded or has failed
            activity.addDisposable(lookSource.doFinally(supportDelegate::close)
                    .subscribe(Consumer<LookPrimitive> { primitive ->
                        FluentFuture2.from(DownloadMakeupHelper.prefetchLook(primitive))
                                .transformAsync(PrepareSettingFunction())
                                .transformAsync(object : AsyncFunction<DataEditCenter, BeautifierTaskInfo> {
                                    override fun apply(input: DataEditCenter?): ListenableFuture<BeautifierTaskInfo> {
                                        // needs to check if user selected a look
                                        return if (getCurrentItem().lookId == lookId) {
                                            // Builds the new setting from the prepared data and
                                            // marks the task as a changed, look-applied edit
                                            // tagged with the item's lookId.
                                            val data = LookApplyHelper.generateNewSetting(input)
                                            val info = BeautifierTaskInfo.builder()
                                                    .markChanged().setLookGuid(lookId).markLookApplied().build()
                                            val task = Stylist.StylistTask.StylistTaskBuilder(data, info).build()
                                            // The returned future completes with the task info
                                            // that onSuccess hands on.
                                            Stylist.getInstance().apply(task)
                                        } else Futures.immediateCancelledFuture()
                                    }
                                })
                                .addCallback(object : FutureCallback<BeautifierTaskInfo> {
                                    override fun onSuccess(info: BeautifierTaskInfo?) {
                                        // A null info skips both steps, so the stored current look
                                        // id stays unchanged.
                                        if (info != null) {
                                            // Stored before notifying, so the fragment's offline
                                            // fallback can return to this look later.
                                            AiBaUtils.setCurrentLookId(lookId)
                                            getEditViewActivity().onBeautifierTaskDone(info)
                                        }
                                    }

                                    // Also reached with a CancellationException when the selection
                                    // changed before the setting was ready, and that case is
                                    // logged as an error too.
                                    override fun onFailure(t: Throwable) {
                                        Log.error("AiBaTryLookEditAdapter", "apply look failed", t)
                                    }
                                })
                    }, RxSchedulers.ERROR_CONSUMER)
            )
        }
    }

    companion object {
        private const val TAG = "AiBaTryLookEditAdapter"
    }
}

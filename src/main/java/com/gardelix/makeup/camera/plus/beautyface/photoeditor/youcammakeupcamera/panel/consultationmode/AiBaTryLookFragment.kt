/*
 * Shows similar looks in a list backed by AiBaTryLookEditAdapter. Tapping an unselected item
 * selects it, scrolls to it, and downloads the look with a progress listener tied to the list. If
 * a non-empty id comes back, the fragment loads the large preview and applies the look. If the
 * download fails while offline, the selection goes back to the last applied look and a dialog is
 * shown. Each subscription is added to baseSupport's disposables.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode

import android.text.TextUtils
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.RecyclerViewScrollHelper
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.AiBaUtils
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory
import com.pf.common.glide.module.GlideApp
import com.pf.common.utility.Log
import io.reactivex.functions.Consumer
import w.dialogs.AlertDialog
import java.lang.ref.WeakReference

class AiBaTryLookFragment : BaseAiBaTryLookFragment() {

    /**
     * Without an attached activity this does nothing and leaves any previous adapter in place.
     */
    override fun setupAdapter(similarLooks: List<AiBaTryLookAdapter.LookItem>) {
        if (this.activity != null) {
            this.aiBaTryLookAdapter = AiBaTryLookEditAdapter(this@AiBaTryLookFragment.activity!!, similarLooks)
            this.aiBaTryLookAdapter.setOnTriggerListener(object : HolderTypeFactory.OnTriggerListener {
                override fun onTrigger(sender: HolderTypeFactory.TriggerEvent): Boolean {
                    // A tap on the item already selected is swallowed without reloading. Both
                    // paths return true.
                    if (this@AiBaTryLookFragment.aiBaTryLookAdapter.getSelectedPosition() != sender.getPosition()) {
                        this@AiBaTryLookFragment.selectLook(sender.getPosition())
                    }
                    return true
                }
            })
            this.aiBaTryLookRecyclerView.setAdapter(this.aiBaTryLookAdapter)
        }
    }

    override fun selectLook(position: Int) {
        // Set first so getCurrentItem returns the new item and applyLook's selection check
        // compares against it.
        aiBaTryLookAdapter.setSelectedPosition(position)
        val selectLook = aiBaTryLookAdapter.getCurrentItem()
        RecyclerViewScrollHelper.scrollToPosition(aiBaTryLookRecyclerView, position)
        showDebugLookId(selectLook.lookId)

        // The listener holds the recycler view through a WeakReference, so a pending download does
        // not keep the view reachable. activity!! throws if the fragment is detached.
        baseSupport.addDisposable((aiBaTryLookAdapter as AiBaTryLookEditAdapter).downloadLook(activity!!, selectLook.lookId, selectLook.zipUrl, aiBaTryLookAdapter.RecyclerProgressListener(WeakReference(aiBaTryLookRecyclerView), selectLook.lookId))
                .subscribe(Consumer<String> { lookId ->
                    if (!TextUtils.isEmpty(lookId)) {
                        // Loads the image of the item captured at selection time, even if the
                        // selection has changed since.
                        GlideApp.with(activity!!)
                                .load(selectLook.imageUrl)
                                .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions().crossFade())
                                .into(largeLookImage)
                        Log.debug("AiBaTryLookFragment", "use look with lookId: $lookId")
                        (aiBaTryLookAdapter as AiBaTryLookEditAdapter).applyLook(activity!!, lookId!!)
                    }
                }, Consumer<Throwable> { e ->
                    Log.error("AiBaTryLookFragment", "use look error: ", e)
                    // When the network is up, errors are only logged and the selection stays on
                    // the failed item.
                    if (!YMKNetworkAPI.isNetworkAvailable()) {
                        // when offline, go back to the look that was applied last
                        val lastLookId = AiBaUtils.getCurrentLookId()
                        val lookPosition = aiBaTryLookAdapter.indexOfLook(lastLookId)
                        aiBaTryLookAdapter.setSelectedPosition(lookPosition)
                        // The OK button closes the dialog through the shared DismissListener.
                        AlertDialog.Builder(activity!!)
                                .withDefaultStyle()
                                .setMessage(R.string.network_not_available)
                                .setPositiveButton(R.string.dialog_Ok, DismissListener)
                                .show()
                    }
                }))
    }

}

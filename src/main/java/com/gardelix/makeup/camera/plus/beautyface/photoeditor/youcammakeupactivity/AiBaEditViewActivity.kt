/*
 * Shows the image named by the "imageURL" extra with its pan-zoom viewer switched off, and, once
 * the consumer from createCompletionConsumer runs, closes both panels, embeds an
 * AiBaTryLookFragment and switches the makeup mode from UNDEFINED to LOOKS. The fragment's current
 * selection gates both buttons: back and save do nothing until a look is selected. Save loads the
 * image for the current look and opens the share web page, or logs the failure and shows a dialog
 * when the network is down.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.panzoomviewer.ImageViewer
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.event.EventUnit
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.AiBaUtils
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode.AiBaTryLookFragment
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.WebPageManager
import com.pf.common.utility.Log
import com.pf.common.utility.PermissionChecker
import com.pf.ymk.model.MakeupMode
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import w.dialogs.AlertDialog

class AiBaEditViewActivity : EditViewActivity() {
    companion object {}

    /**
     * These views are assigned in initViews, and the fragment must exist before isLookSelected is
     * read.
     */
    private lateinit var backButton: View
    private lateinit var saveButton: View
    private lateinit var aiBaTryLookFragment: AiBaTryLookFragment

    override fun setupLayout() {
        setContentView(R.layout.activity_edit_view_ai_ba)
    }

    override fun initViewer() {
        val option = ImageViewer.Options().apply {
            // Sets the viewer's fit mode before it is built.
            fitOption = ImageViewer.FitOption.TOUCH_FROM_OUTSIDE
        }
        imageViewer = ImageViewer(this, option)
    }

    override fun initViews() {
        // The mode stays UNDEFINED until the completion consumer sets LOOKS.
        StatusManager.getInstance().setMakeupMode(MakeupMode.UNDEFINED, true)
        backButton = findViewById(R.id.backButton)!!
        saveButton = findViewById(R.id.saveButton)!!
        aiBaTryLookFragment = AiBaTryLookFragment()

        // The look id is forwarded only when non-empty, so a null or "" extra gives the fragment
        // an empty argument bundle.
        val lookId = intent.getStringExtra("AI_BA_TRY_LOOK_ID")
        val arguments = Bundle()
        if (!TextUtils.isEmpty(lookId)) {
            arguments.putString("AI_BA_TRY_LOOK_ID", lookId)
        }
        aiBaTryLookFragment.arguments = arguments

        setupButtons()
        disableViewer()
    }

    override fun disableViewer() {
        // getPanZoomViewer may return null, and the safe call then does nothing.
        getPanZoomViewer()?.setEnabled(false)
    }

    override fun createCompletionConsumer(): Consumer<Any> {
        // Steps run in order: close the second and first panels, put the fragment in its
        // container, then set the LOOKS mode.
        return Consumer<Any> {
            with(getPanels()) {
                secondPanel.close()
                firstPanel.close()
            }

            supportFragmentManager.beginTransaction().apply {
                replace(R.id.aiBaTryLookFragment, aiBaTryLookFragment)
                // The commit goes ahead even after the state has been saved, so this transaction
                // can be lost if the activity is restored.
                commitAllowingStateLoss()
            }

            StatusManager.getInstance().setMakeupMode(MakeupMode.LOOKS, true)
        }
    }

    override fun getImageSource(): Any? {
        return intent.getStringExtra("imageURL")
    }


    override fun onBackAction() {
        // While no look is selected, back is ignored.
        if (!isLookSelected) {
            return
        }

        performBack()
    }

    private fun setupButtons() {
        backButton.setOnClickListener(getClickGuard().wrap(View.OnClickListener {
            // Back acts only when the permission check passes.
            if (PermissionChecker.forActivity(this).pass()) {
                onBackAction()
            }
        }))

        saveButton.setOnClickListener(getClickGuard().wrap(View.OnClickListener {
            // Save is ignored until a look is selected.
            if (!isLookSelected) {
                return@OnClickListener
            }

            val currentLookId = AiBaUtils.getCurrentLookId()
            AiBaUtils.loadImage(this, currentLookId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    EventUnit.updateCollageView()
                    val intent = Intent(this, SharePageWebViewActivity::class.java)
                        .putExtra("HideTopBar", true)
                        .putExtra("RedirectUrl", WebPageManager.getSharePageUrl())
                        .putExtra("EVENT_PREFIX", "cosmetic")
                    startActivity(intent)
                }, { t: Throwable ->
                    Log.error("AiBaEditViewActivity", "save image error$t")
                    // The dialog appears only when the network is unavailable, and any other
                    // failure is just logged.
                    if (!YMKNetworkAPI.isNetworkAvailable()) {
                        AlertDialog.Builder(this)
                            .withDefaultStyle()
                            .setMessage(R.string.network_not_available)
                            .setPositiveButton(R.string.dialog_Ok, DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
                            .show()
                    }
                })

        }))
    }

    private val isLookSelected: Boolean
        get() = aiBaTryLookFragment.isCurrentLookSelected

    /**
     * No extra views or listeners are added here.
     */
    override fun initExtraViews() {}

    override fun initExtraListeners() {}
}

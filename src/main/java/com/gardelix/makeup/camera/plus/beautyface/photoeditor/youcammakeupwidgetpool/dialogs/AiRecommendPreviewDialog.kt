/*
 * Shows a preview bitmap and passes the OK or Cancel tap to one registered callback before
 * closing. setPreviewImage wires the buttons, so setImage or setPreviewImage must run before the
 * buttons respond. The callback is read at tap time, so it can be set before or after that call.
 * The Listener form is adapted onto the same single callback slot, and dismiss clears both the
 * callback and the image.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.dialogs

import android.app.Activity
import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R
import w.dialogs.BaseDialog

/**
 * Dialog displaying the original photo with OK / Cancel buttons.
 */
class AiRecommendPreviewDialog(activity: Activity) :
    BaseDialog(activity, R.layout.ai_recommend_preview_dialog) {

    interface PreviewCallback {
        fun onConfirm()
        fun onCancel()
    }

    private var callback: PreviewCallback? = null

    fun setPreviewImage(bitmap: Bitmap?) {
        val imageView = findViewById<ImageView>(R.id.previewOriginal)!!
        imageView.setImageBitmap(bitmap)

        // The callback runs before dismiss because dismiss sets callback to null; reversing the
        // two lines would drop the notification.
        findViewById<View>(R.id.okButton)!!.setOnClickListener {
            callback?.onConfirm()
            dismiss()
        }

        findViewById<View>(R.id.cancelButton)!!.setOnClickListener {
            callback?.onCancel()
            dismiss()
        }
    }

    fun setCallback(cb: PreviewCallback) {
        callback = cb
    }

    /** The OK / Cancel buttons' listener, under the names the AI camera uses. */
    interface Listener {
        fun onOkClicked()
        fun onCancelClicked()
    }

    fun setImage(bitmap: Bitmap?) = setPreviewImage(bitmap)

    fun setListener(listener: Listener) {
        setCallback(object : PreviewCallback {
            override fun onConfirm() = listener.onOkClicked()
            override fun onCancel() = listener.onCancelClicked()
        })
    }

    override fun dismiss() {
        callback = null
        findViewById<ImageView>(R.id.previewOriginal)!!.setImageBitmap(null)
        super.dismiss()
    }
}

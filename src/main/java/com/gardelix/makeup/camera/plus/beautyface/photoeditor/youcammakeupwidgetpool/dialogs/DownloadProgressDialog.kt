/*
 * Wraps a progress bar and a message label for a download that the back key cannot close. The
 * caller sets the maximum, then pushes progress values. With autoHide on, reaching the maximum
 * hides the dialog.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.dialogs

import android.app.Activity
import android.view.KeyEvent
import android.widget.ProgressBar
import android.widget.TextView
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R
import w.dialogs.BaseDialog

class DownloadProgressDialog(
    activity: Activity,
    private val autoHide: Boolean,
    layoutId: Int
) : BaseDialog(activity, layoutId) {
    private val progressBar: ProgressBar
    private val downloadText: TextView

    /**
     * Swallowing the back key means the user cannot close the dialog with back while a download
     * is shown.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Runs after the BaseDialog constructor. The layout given by layoutId must contain
     * download_text and progress_bar, or the !! calls throw during construction.
     */
    init {
        downloadText = findViewById<TextView>(R.id.download_text)!!
        progressBar = findViewById<ProgressBar>(R.id.progress_bar)!!
    }

    fun setMessage(textId: Int) {
        downloadText.setText(textId)
    }

    fun updateProgress(progress: Int) {
        progressBar.setProgress(progress)
        // Hides only when the passed value equals the current max exactly. For example, with max
        // 50 a call with 50 hides the dialog and a call with 49 leaves it shown.
        if (autoHide && progress == progressBar.getMax()) {
            hide()
        }
    }

    fun setMaxProgress(maxProgress: Int) {
        progressBar.setMax(maxProgress)
    }

    fun setProgress(progress: Int) {
        updateProgress(progress)
    }

    fun setTotal(total: Int) {
        setMaxProgress(total)
    }
}

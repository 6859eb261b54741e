/*
 * Shows a fixed kiss-and-try notice whose OK button only closes it. showSubtitle picks one of two
 * subtitle strings.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.dialogs

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R
import w.dialogs.BaseDialog

class KissAndTryDialog(activity: Activity) :
    BaseDialog(activity, R.layout.kiss_and_try_dialog) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The button is wired in onCreate and reports nothing to the caller; the only effect of a
        // tap is the dismissal.
        findViewById<View>(R.id.kissAndTryOkButton)!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dismiss()
            }
        })
    }

    /**
     * isLook chooses between the new-look text and the new-color text. Both come from the config
     * returned by Globals.getInstance().
     */
    fun showSubtitle(isLook: Boolean) {
        // The subtitle view must exist in kiss_and_try_dialog, or !! throws. The chosen text
        // replaces any earlier subtitle, so the last call wins.
        val subtitle: TextView = findViewById<TextView>(R.id.kissAndTrySubtitle)!!
        if (isLook) {
            subtitle.setText(Globals.getInstance().getText(R.string.kiss_n_try_new_look))
        } else {
            subtitle.setText(Globals.getInstance().getText(R.string.kiss_n_try_new_color))
        }
    }
}

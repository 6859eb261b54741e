/*
 * Shows a subscription prompt that names a collection, with sign-up and later buttons that both
 * close the dialog. onCreate fills the message and wires the buttons. The caller's listeners are
 * looked up at tap time, so they can be set before or after show. With no listener set, a tap only
 * dismisses.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.dialogs

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R
import com.pf.common.utility.ResourceUtils
import w.dialogs.BaseDialog
import java.util.Locale

class FreeTrialPromotionDialog(activity: Activity, private val collectionName: String) :
    BaseDialog(activity, R.layout.dialog_free_trial_promotion) {
    private var signUpClickListener: View.OnClickListener? = null
    private var laterClickListener: View.OnClickListener? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showCollectionMessage(collectionName)
        setupButtons()
    }

    private fun showCollectionMessage(collectionName: String?) {
        val root = getContentView()
        val message: TextView = root.findViewById(R.id.free_trial_promotion_message)!!
        // collectionName fills the template's format argument under Locale.US, so any number
        // formatting in the template does not follow the device locale.
        message.setText(
            String.format(
                Locale.US,
                ResourceUtils.getString(R.string.free_trial_subscribe_to_unlock),
                collectionName
            )
        )
    }

    private fun setupButtons() {
        val root = getContentView()
        val signUp: TextView = root.findViewById<TextView>(R.id.free_trial_promotion_sign_up)!!
        val later: TextView = root.findViewById<TextView>(R.id.free_trial_promotion_later)!!
        signUp.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The caller's listener runs before dismiss, so it still sees the dialog open.
                signUpClickListener?.onClick(v)
                dismiss()
            }
        })
        later.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                laterClickListener?.onClick(v)
                dismiss()
            }
        })
    }

    fun setSignUpClickListener(laterClickListener: View.OnClickListener) {
        signUpClickListener = laterClickListener
    }

    fun setLaterClickListener(laterClickListener: View.OnClickListener) {
        this.laterClickListener = laterClickListener
    }
}

/*
 * Builds a free-trial sign-in screen from its content view in onCreate, with two bullet-styled
 * points, login icons, back and start-trial buttons, and two HTML terms lines. Back key presses,
 * the back-arrow image and the start-trial button go to an ActionCallback that is read at event
 * time. The four login icons get whatever listeners were set before onCreate ran. dismiss drops
 * the callback before closing, so no event reaches it afterwards.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.dialogs

import android.content.DialogInterface
import android.os.Bundle
import android.text.Html
import android.text.SpannableString
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.cyberlink.beautycircle.controller.clflurry.ClFlurryTracker
import com.cyberlink.beautycircle.view.widgetpool.common.PostContentTextView
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ActionCallback
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.BulletPointSpan
import com.pf.common.android.ReleasableResource
import com.pf.common.utility.ResourceUtils
import w.AutoResizeTextView
import w.dialogs.BaseDialog
import java.util.Locale

class FreeTrialLoginDialog protected constructor() : BaseDialog(null, 0) {
    private var callback: ActionCallback? = null
    private lateinit var termsContainer: ReleasableResource
    private lateinit var root: View
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        root = getContentView()
        setStyledText(root.findViewById(R.id.free_login_point_backup)!!, R.string.free_trial_login_point_auto)
        setStyledText(root.findViewById(R.id.free_login_point_auto)!!, R.string.free_trial_login_point_backup)
        setupLoginButtons()
        setupButtons()
        setupTerms()
        // Key code 4 is consumed and sent to onBack. Other codes return false, so default key
        // handling continues for them.
        setOnKeyListener(object : DialogInterface.OnKeyListener {
            override fun onKey(dialogInterface: DialogInterface?, i: Int, keyEvent: KeyEvent?): Boolean {
                if (i != 4) {
                    return false
                }
                callback?.onBack()
                return true
            }
        })
        // Set on each creation, after all views are wired. Anything that reads
        // ClFlurryTracker.source later sees this value.
        ClFlurryTracker.source = "free_trial"
    }

    fun getCallback(): ActionCallback? {
        return callback
    }

    fun setCallback(callback: ActionCallback?) {
        this.callback = callback
    }

    private fun setupButtons() {
        root.findViewById<ImageView>(R.id.free_login_back)!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                callback?.onBack()
            }
        })
        root.findViewById<AutoResizeTextView>(R.id.free_login_start_trial)!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                callback?.onStartTrial()
            }
        })
    }

    private fun setupTerms() {
        // Both lines go through Html.fromHtml, so the formatted text templates may carry markup
        // around the inserted URL. The same view is looked up again for setLinkBcSession.
        var termsView: PostContentTextView = root.findViewById(R.id.free_login_term_use)!!
        termsView.setText(Html.fromHtml(loadFormattedString(R.string.free_trial_user_profile_terms, R.string.bc_url_terms_of_service)))
        root.findViewById<PostContentTextView>(R.id.free_login_term_use)!!.setLinkBcSession(false)
        termsView = root.findViewById(R.id.free_login_privacy_policy)!!
        termsView.setText(Html.fromHtml(loadFormattedString(R.string.free_trial_user_profile_privacy, R.string.bc_url_privacy_policy)))
        root.findViewById<PostContentTextView>(R.id.free_login_privacy_policy)!!.setLinkBcSession(false)
    }

    // The URL template receives Locale.US as its argument, the text template receives the URL.
    private fun loadFormattedString(textId: Int, urlId: Int): String {
        return String.format(Locale.US, ResourceUtils.getString(textId), *arrayOf<Any>(String.format(ResourceUtils.getString(urlId), Locale.US)))
    }

    /**
     * Loads the text through the activity, not ResourceUtils. A BulletPointSpan sized from two
     * dimension resources spans the whole string, from 0 to s.length, with span flags 0.
     */
    private fun setStyledText(textView: TextView, textId: Int) {
        val s: CharSequence = getActivity().getText(textId)
        val spanString = SpannableString(s)
        spanString.setSpan(BulletPointSpan(ResourceUtils.getDimension(R.dimen.t2dp), ResourceUtils.getDimension(R.dimen.t5dp)), 0, s.length, 0)
        textView.setText(spanString)
    }

    private fun setupLoginButtons() {
        // setOnClickListener receives each field's current value, so the four setters below must
        // be called before onCreate. A listener set later is stored but never reaches the view,
        // and a null one leaves the icon without a handler.
        findViewById<ImageView>(R.id.free_trial_login_more)!!
            .setOnClickListener(moreClickListener)
        findViewById<ImageView>(R.id.free_trial_fb_login)!!
            .setOnClickListener(fbLoginClickListener)
        findViewById<ImageView>(R.id.free_trial_email_login)!!
            .setOnClickListener(emailLoginClickListener)
        findViewById<TextView>(R.id.free_trial_have_an_account)!!
            .setOnClickListener(haveAccountClickListener)
    }

    override fun dismiss() {
        callback = null
        // termsContainer is lateinit, so the isInitialized check keeps release from throwing when
        // the field was never assigned.
        if (::termsContainer.isInitialized) termsContainer.release()
        super.dismiss()
    }

    /**
     * Filled by the setters below and read only once, in setupLoginButtons.
     */
    private var moreClickListener: View.OnClickListener? = null
    private var fbLoginClickListener: View.OnClickListener? = null
    private var emailLoginClickListener: View.OnClickListener? = null
    private var haveAccountClickListener: View.OnClickListener? = null

    fun setMoreClickListener(listener: View.OnClickListener?) { moreClickListener = listener }
    fun setFbLoginClickListener(listener: View.OnClickListener?) { fbLoginClickListener = listener }
    fun setEmailLoginClickListener(listener: View.OnClickListener?) { emailLoginClickListener = listener }
    fun setHaveAccountClickListener(listener: View.OnClickListener?) { haveAccountClickListener = listener }
}

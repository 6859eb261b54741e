/*
 * Relays cancel, success and error outcomes to a held callback, dismissing the dialog and
 * re-registering the subscription account listener each time. A login result is recorded by
 * handleLoginResult, and resumeIfLoggedIn later turns it into a single onSuccess. openLegalPage
 * opens a web page titled by the URL's content.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility

import android.app.Activity
import android.text.TextUtils
import com.cyberlink.beautycircle.Intents
import com.cyberlink.beautycircle.utility.AccountManager
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities.IapSubscriptionChecker
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.dialogs.FreeTrialLoginDialog
import com.pf.common.utility.Log
import com.pf.common.utility.ResourceUtils

open class RedirectController :
    ActionCallback {

    private var progressDialog: FreeTrialLoginDialog? = null
    private var callback: ActionCallback? = null
    private var loginSucceeded = false
    private var enabled = true

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    fun handleLoginResult(resultCode: Int) {
        // Only this one result code can count as success; any other code clears the flag.
        if (resultCode != 48256) {
            loginSucceeded = false
            return
        }

        // A matching code with no account token is still treated as a failed login.
        if (TextUtils.isEmpty(AccountManager.getAccountToken())) {
            loginSucceeded = false
            return
        }

        loginSucceeded = true
    }

    fun resumeIfLoggedIn() {
        if (loginSucceeded) {
            loginSucceeded = false
            // A successful login resumes through onSuccess, so the pending callback receives a
            // success signal.
            this.onSuccess()
        }
    }

    /**
     * Runs on every outcome, so IapSubscriptionChecker's account listener is registered again at
     * each dismissal.
     */
    private fun dismissDialog() {
        progressDialog?.dismiss()
        progressDialog = null
        IapSubscriptionChecker.registerAccountListener()
    }

    override fun onStart() {
    }

    override fun onStop() {
    }

    /**
     * The callback is cleared after it is notified, so a pending callback receives at most one of
     * cancel, success or error.
     */
    override fun onCancel() {
        dismissDialog()
        callback?.onCancel()
        callback = null
    }

    override fun onSuccess() {
        dismissDialog()
        callback?.onSuccess()
        callback = null
    }

    override fun onError() {
        dismissDialog()
        callback?.onError()
        callback = null
    }

    fun openLegalPage(activity: Activity, url: String) {
        // Only strings starting with "http" pass, which includes "https"; anything else is logged
        // and no page opens.
        if (!url.startsWith("http") && !url.startsWith("https")) {
            Log.error("Redirect url error: $url")
            return
        }
        // Example: a URL containing "privacy" gets the privacy title, and any other URL gets the
        // terms title.
        val title =
            if (url.contains("privacy"))
                ResourceUtils.getString(R.string.bc_user_profile_privacy)
            else
                ResourceUtils.getString(R.string.bc_user_profile_terms)

        Intents.openWebPage(activity, url,
            0, 0L,
            title, false)
    }
}

/*
 * Decides whether the signed-in account has a Pro subscription, from a cached local flag or from a
 * server query, and sets IAPInfo's pro-unlocked flag to match. In checkIap, a sign-in test feeds
 * ForceCheckMapper, which returns false for signed-out users or calls checkIapWithCache, and
 * ErrorRestoreMapper turns any error into false. Server answers pass through ResponseResultsMapper
 * and ResultsSubscribedMapper into parseCheckIapResult. That last step can store the user id and
 * request time in IAPPurchasePrefs for later cached checks. After registerAccountListener runs,
 * each account change starts a forced background check and then calls updateSubscription.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities

import android.annotation.SuppressLint
import android.text.TextUtils
import com.android.vending.billing.util.Base64DecoderException
import com.cyberlink.beautycircle.model.network.NetworkUser
import com.cyberlink.beautycircle.utility.AccountManager
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networkmanager.request.CheckAccountHoldTask
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap.IAPInfo
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap.IAPPurchasePrefs
import com.perfectcorp.model.network.account.UserInfo
import com.pf.common.utility.Log
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import java.security.NoSuchAlgorithmException
import java.security.spec.InvalidKeySpecException

object IapSubscriptionChecker {
    /**
     * Holds the forced check that is running, and refreshSubscriptionSilently starts no new check
     * while this one is not disposed.
     */
    private var checkDisposable: Disposable? = null
    /**
     * Set to AccountChangeListener on the first registerAccountListener call, and reused on every
     * later call.
     */
    private var accountListener: AccountManager.AccountListener? = null

    @Throws(Base64DecoderException::class, NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    fun updateSubscription(isSubscribe: Boolean) {
        // The server is called only for a signed-in account that reports a subscription. Otherwise
        // nothing happens, and the stored user id is not updated either.
        if (isBcSignedIn() && isSubscribe) {
            Log.debug("Update Iap Start AccountToken " + AccountManager.getAccountToken())
            NetworkUser.updateIap(AccountManager.getAccountToken(), "SUBSCRIBE", CheckAccountHoldTask.createAccountHoldToken())
            // With the id stored, isIdChanged sees no user change for this account on the next
            // non-forced check.
            IAPPurchasePrefs.setLastUserIdSubscribeWithBcServer(AccountManager.getUserId())
        }
    }


    fun checkIap(bForce: Boolean): Single<Boolean> {

        // Single.just runs the sign-in test when checkIap is called, not when the Single is
        // subscribed.
        return Single.just(isBcSignedIn())
                .flatMap(ForceCheckMapper(bForce))
                .onErrorReturn(ErrorRestoreMapper)
    }

    private class ForceCheckMapper(private val bForce: Boolean) : Function<Boolean, Single<Boolean>>{
        override fun apply(t: Boolean): Single<Boolean> = mapToCheck(t)

        private fun mapToCheck(isSignIn: Boolean): Single<Boolean>
                = when (isSignIn) {
                    // Signed-out users get false and a locked pro flag, and no request is made.
                    false -> Single.just(restoreFalse())
                    else -> checkIapWithCache(bForce)
        }
    }

    private object ErrorRestoreMapper : Function<Throwable, Boolean>{
        override fun apply(t: Throwable): Boolean = this.handleError(t)

        private fun handleError(it: Throwable): Boolean {
            Log.debug(it)
            return restoreFalse()
        }
    }

    private fun checkIapWithCache(bForce: Boolean): Single<Boolean> {
        return when {
            // Example: with bForce false, the same stored user id and no daily check due, the
            // cached isBcSubscribe value is returned without a request.
            bForce || isIdChanged() -> {
                Log.debug("Check Iap Start bForce:" + bForce)
                // The response is read in two steps: first its results list, then the subscribed
                // flag of that list's first entry.
                NetworkUser.checkIAP(AccountManager.getAccountToken()).toSingle()
                        .map(ResponseResultsMapper)
                        .map(ResultsSubscribedMapper)
            }
            else -> {
                Log.debug("Check Iap by local cache, bForce:" + bForce)
                Single.just(IAPPurchasePrefs.isBcSubscribe())
            }
        }
    }

    // The cached state is stale when another user signed in or the daily re-check is due.
    private fun isIdChanged(): Boolean {
        Log.debug("is id change", !(IAPPurchasePrefs.getLastUserIdSubscribeWithBcServer() == AccountManager.getUserId()), " ; one day: ", IAPPurchasePrefs.shouldRequestBcSubscribe())
        return (IAPPurchasePrefs.getLastUserIdSubscribeWithBcServer() != AccountManager.getUserId()) || IAPPurchasePrefs.shouldRequestBcSubscribe()

    }

    private object ResponseResultsMapper : Function<UserInfo.CheckIAPResponse, ArrayList<UserInfo.CheckIAPInfo>>{
        override fun apply(t: UserInfo.CheckIAPResponse): ArrayList<UserInfo.CheckIAPInfo> = this.extractResults(t)

        private fun extractResults(it: UserInfo.CheckIAPResponse): ArrayList<UserInfo.CheckIAPInfo> {
            Log.debug("Receive server response : " + it + " ")
            return it.results
        }

    }

    private object ResultsSubscribedMapper : Function<ArrayList<UserInfo.CheckIAPInfo>, Boolean> {
        override fun apply(t: ArrayList<UserInfo.CheckIAPInfo>): Boolean = this.checkSubscribed(t)

        private fun checkSubscribed(it: ArrayList<UserInfo.CheckIAPInfo>): Boolean = parseCheckIapResult(it)


    }

    // Only the first entry of the server response is taken into account.
    private fun parseCheckIapResult(list: ArrayList<UserInfo.CheckIAPInfo>): Boolean {
        Log.debug("Server Response list size: " + list)
        for (info in list) {
            // The first entry sets the pro-unlocked flag even when it carries no account hold,
            // order id or product id.
            IAPInfo.getInstance().setProUnlocked(info.subscribed)
            // The cache is refreshed only when the entry shows an account hold or a non-empty
            // order id or product id. Otherwise the next non-forced call queries the server again.
            if (info.accountHold || !TextUtils.isEmpty(info.orderId) || !TextUtils.isEmpty(info.productId)) {
                IAPPurchasePrefs.updateLastRequestSubscribeBcServer()
                IAPPurchasePrefs.setLastUserIdSubscribeWithBcServer(AccountManager.getUserId())
            }
            Log.debug("parseBcResult success.")
            return info.subscribed
        }
        // An empty list gives false and leaves the pro-unlocked flag unchanged.
        return false
    }

    private fun restoreFalse(): Boolean{
        Log.debug("Restore false")
        IAPInfo.getInstance().setProUnlocked(false)
        return false
    }

    @SuppressLint("CheckResult")
    private fun refreshSubscriptionSilently() {
        Log.debug("isBCSign:" + isBcSignedIn() + " , isSubscribe:"+ IAPPurchasePrefs.isSubscribed())

        // A null or disposed disposable lets a new check start, while a running one makes this
        // call return at once.
        checkDisposable?.let {
            if (!it.isDisposed) {
                return
            }
        }

        // The check is forced, so it always skips the local cache.
        checkDisposable = checkIap(true)
                .subscribeOn(io.reactivex.schedulers.Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(SubscribeStateConsumer, ErrorLogConsumer)

    }

    private object SubscribeStateConsumer : Consumer<Boolean>{
        override fun accept(t: Boolean?) {
            this.consumeSignState(t)
        }

        private fun consumeSignState(b: Boolean?){
            // The emitted value is not used here; the stored subscribed flag decides whether the
            // server is updated.
            updateSubscription(IAPPurchasePrefs.isSubscribed())
        }

    }

    private object ErrorLogConsumer : Consumer<Throwable>{
        override fun accept(t: Throwable?) {
            this.logError(t)
        }

        private fun logError(e: Throwable?) {
            Log.debug(e)
        }

    }

    fun registerAccountListener() {
        accountListener = accountListener?: AccountChangeListener
        // Each call adds the listener to AccountManager again.
        AccountManager.addListener(accountListener!!)
    }

    private object AccountChangeListener: AccountManager.AccountListener {
        override fun onAccountChanged(info: UserInfo?) {
            refreshSubscriptionSilently()
        }
    }

    /**
     * Any non-null account token counts as signed in.
     */
    fun isBcSignedIn(): Boolean = AccountManager.getAccountToken() != null

}

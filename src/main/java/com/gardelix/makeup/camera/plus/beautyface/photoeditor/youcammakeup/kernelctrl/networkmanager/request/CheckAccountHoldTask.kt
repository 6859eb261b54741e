/*
 * Builds a short-lived JSON Web Token that reports the stored account-hold subscription to the
 * server, and holds the status type parsed from the server's reply. createAccountHoldToken reads
 * the purchase id, the decoded token and an optional order id from IAPPurchasePrefs. It adds them
 * to the standard issuer, audience, subject and time claims. It then signs the result with RS256,
 * using the private key that createSigningKey rebuilds from a string resource.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networkmanager.request

import com.android.vending.billing.util.Base64
import com.android.vending.billing.util.Base64DecoderException
import com.google.gson.annotations.SerializedName
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap.IAPPurchasePrefs
import com.perfectcorp.billing.KeyDecoder
import com.perfectcorp.model.Model
import com.pf.common.utility.ResourceUtils
import io.jsonwebtoken.Jwts
import io.jsonwebtoken.SignatureAlgorithm
import java.security.Key
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.spec.InvalidKeySpecException
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Calendar

object CheckAccountHoldTask {
    @Throws(Base64DecoderException::class, NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    fun createAccountHoldToken(): String {
        // The expiry comes from this Calendar, which is read just before the issue time, so a
        // token issued at 10:00:00 expires at about 10:05:00.
        val cal = Calendar.getInstance()
        cal.add(Calendar.MINUTE, 1 * 5)
        val accountHoldInfo = IAPPurchasePrefs.getAccountHoldInfo()
        val claims = hashMapOf<String, Any?>()
        claims["packageName"] = "com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup"
        // Throws a NullPointerException when no account-hold info is stored, so a token can only
        // be built while such info exists.
        claims["subscriptionId"] = accountHoldInfo!!.purchaseId
        claims["token"] = accountHoldInfo.getDecodedToken()
        // When the preference holds no order id, the orderId claim is left out entirely rather
        // than sent as null.
        if (IAPPurchasePrefs.getOrderId() != null) {
            claims["orderId"] = IAPPurchasePrefs.getOrderId()
        }
        val stringToken = Jwts.builder()
            .setIssuer("ymk")
            .setAudience("perfectcorp")
            .setSubject("iap_account_hold")
            .setIssuedAt(Calendar.getInstance().getTime())
            .setExpiration(cal.getTime())
            .addClaims(claims)
            .signWith(SignatureAlgorithm.RS256, createSigningKey())
            .compact()
        return stringToken
    }

    /**
     * code is 300 when the object is constructed without arguments.
     */
    data class AccountHoldStatus (
        @SerializedName("code")
        val code: Int = 300
    ): Model()


    @Throws(Base64DecoderException::class, NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    private fun createSigningKey(): Key {
        // The resource string is decoded first, then Base64-decoded into PKCS#8 key bytes
        val secretDecoded = Base64.decode(KeyDecoder.decode(ResourceUtils.getString(R.string.iap_account_hold), KeyDecoder.KEY))
        return KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(secretDecoded))
    }
}

/*
 * Gson fills this from JSON with the keys "token" and "purchaseId"; the raw token stays private
 * and is only handed out after StringXORer decodes it with its default key.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.perfectcorp.billing.StringXORer

class AccountHoldInfo {
    @SerializedName("token")
    private var token: String? = null

    @SerializedName("purchaseId")
    var purchaseId: String? = null
        private set

    fun getDecodedToken(): String {
        return StringXORer.decode(token, StringXORer.DEFAULT_KEY)
    }

    companion object {
        fun fromJson2(json: String): AccountHoldInfo {
            return Gson().fromJson(json, AccountHoldInfo::class.java)
        }
    }
}

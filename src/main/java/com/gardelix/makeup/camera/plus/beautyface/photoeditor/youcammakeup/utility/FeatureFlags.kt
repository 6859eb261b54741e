/*
 * Decides and stores whether the device counts as high performance. A fixed manufacturer-to-model
 * table marks listed devices at once. Otherwise savePerformanceFlagAsync combines the device year
 * class with a measured CPU frame rate, writes the result, then marks the check as done so later
 * calls skip it. isPerfectFlagSet reads the stored result back.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility

import android.os.Build
import com.facebook.device.yearclass.YearClass
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.PreferenceHelper
import com.pf.common.AppContext
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers

object FeatureFlags {

    private val BRAND_MODEL_WHITELIST = mapOf(
        "Google" to listOf("Pixel 2", "Pixel 2 XL", "Pixel 3 XL"),
        "samsung" to listOf("SM-N960F", "SM-N950F", "SM-G965F", "SM-G975F", "SM-G975U1"),
        "HUAWEI" to listOf("CLT-L29"),
        "Xiaomi" to listOf("MI 8", "POCOPHONE F1"),
        "OnePlus" to listOf("ONEPLUS A6000")
    )

    @JvmStatic
    val isWhitelistedDevice: Boolean
        get() = isInWhitelist

    @JvmStatic
    val isPerfectFlagSet get() = PreferenceHelper.isHighPerformanceDevice()

    /**
     * The checked flag is read when this method is called, not on subscribe; the returned
     * Completable does nothing until subscribed and then runs on the IO scheduler. Example: a
     * non-listed device with year class 2016 and cpuFps 25 is stored as false, since && binds
     * before ||.
     */
    @JvmStatic
    fun savePerformanceFlagAsync(cpuFps: Float): Completable = if (PreferenceHelper.isDevicePerformanceChecked()) Completable.complete() else Completable.fromRunnable(Runnable(handler@{
        val isPerfect = isWhitelistedDevice || YearClass.get(AppContext.getContext()) >= 2015 && cpuFps >= 30
        PreferenceHelper.setHighPerformanceDevice(isPerfect)
        PreferenceHelper.setDevicePerformanceChecked()
    })).subscribeOn(Schedulers.io())

    private val isInWhitelist: Boolean
        get() {
            val manufacturer = Build.MANUFACTURER // 品牌
            val model = Build.MODEL // 型號
            // Both Build values must match exactly, with case, for a device to count as listed.
            return BRAND_MODEL_WHITELIST.containsKey(manufacturer) && BRAND_MODEL_WHITELIST.getValue(manufacturer).contains(model)
        }
}

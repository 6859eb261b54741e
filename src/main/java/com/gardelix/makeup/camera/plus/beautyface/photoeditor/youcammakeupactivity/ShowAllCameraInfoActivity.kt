/*
 * Shows one tappable row per device camera. loadCameraInfo emits the camera indices on the
 * computation scheduler. CameraInfoLoader opens each camera to read its facing and flattened
 * parameters, and the rows are added on the main thread. Tapping a row shows the flattened string
 * as key/value pairs split on ";" and "=". The subscription goes to addDisposable, and errors are
 * logged.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity

import android.hardware.Camera
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.cyberlink.beautycircle.Intents
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R
import com.pf.common.utility.Log
import com.pf.makeupcam.utility.CameraUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

class ShowAllCameraInfoActivity : BaseFragmentActivity() {

    companion object {}

    /**
     * Lazy, so the lookup runs at first use in onCreate, after setContentView.
     */
    val showAllBackImageView by lazy { findViewById<View>(R.id.show_all_back_image) as ImageView }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_show_all_camera_info_layout)
        showAllBackImageView.setOnClickListener { finish() }
        loadCameraInfo()
    }

    private fun loadCameraInfo() {
        val listLayout = findViewById<View>(R.id.list_show_all_camera_info) as LinearLayout
        // range(0, n) emits 0 to n-1 in order; with no cameras it completes and no rows are added,
        // and an error ends the stream, so later cameras get no row.
        addDisposable(Observable.range(0, Camera.getNumberOfCameras()).subscribeOn(Schedulers.computation())
                .map(CameraInfoLoader)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<Triple<Int, Int, String>> { triple ->
                    listLayout.addView(TestSettingActivity.PreferenceItemBuilder(this).title(this.getString(R.string.u_camera) + " " + triple.first).summary(this.getString(triple.second)).clickListener(View.OnClickListener { Intents.showKeyValueList(this, "Camera Flatten", triple.third, ";", "=") }).build())
                }, Consumer<Throwable> { Log.error("ShowAllCameraInfoActivity", "Init show all camera info error!", it) }))
    }

    private object CameraInfoLoader : Function<Int, Triple<Int, Int, String>> {
        override fun apply(integer: Int): Triple<Int, Int, String> {
            var camera: Camera? = null
            try {
                val cameraInfo = CameraUtils.getCameraInfo(integer)
                // If open throws, camera stays null, so finally releases nothing and the error
                // reaches the logging consumer.
                camera = Camera.open(integer)
                val flatten = camera!!.getParameters().flatten()
                // Any facing other than back or front gets the unknown label.
                val displayNameId = when (cameraInfo.facing) {
                    Camera.CameraInfo.CAMERA_FACING_BACK -> R.string.test_setting_back_camera
                    Camera.CameraInfo.CAMERA_FACING_FRONT -> R.string.test_setting_front_camera
                    else -> R.string.unknown
                }
                // For example, index 1 as a front camera yields (1, test_setting_front_camera, its
                // flattened parameters).
                return Triple(integer, displayNameId, flatten)
            } finally {
                // Releases the camera on both success and failure so the next index can open its
                // camera.
                camera?.release()
            }
        }
    }
}

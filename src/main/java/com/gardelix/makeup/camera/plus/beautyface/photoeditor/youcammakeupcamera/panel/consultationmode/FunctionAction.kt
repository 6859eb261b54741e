/*
 * Adapts a Kotlin lambda into an RxJava Action, calling it on each run().
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode

import io.reactivex.functions.Action

internal class FunctionAction(private val callback: () -> Unit) : Action {

    override fun run() {
        callback()
    }
}

/*
 * Wraps a Kotlin lambda as an RxJava Action that calls it on each run.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity

import io.reactivex.functions.Action

internal class InvokeAction(private val callback: () -> Unit) : Action {
    override fun run() {
        callback()
    }
}

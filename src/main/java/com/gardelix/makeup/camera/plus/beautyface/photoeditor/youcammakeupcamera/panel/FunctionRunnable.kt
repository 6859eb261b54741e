/*
 * Adapts a Kotlin lambda to an RxJava Action that invokes it.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel

private class FunctionRunnable(private val function: () -> Unit) : io.reactivex.functions.Action {
    override fun run() = function()
}

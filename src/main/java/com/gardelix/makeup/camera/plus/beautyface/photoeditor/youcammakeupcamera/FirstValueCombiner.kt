package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera

import io.reactivex.functions.BiFunction

/**
 * Combines two emissions by keeping the value of the first source.
 */
internal class FirstValueCombiner : BiFunction<Any, Any, Any> {
    /**
     * Ignores the second value, so the second source acts only as a gate for timing.
     */
    override fun apply(firstValue: Any, secondValue: Any): Any {
        return firstValue
    }
}

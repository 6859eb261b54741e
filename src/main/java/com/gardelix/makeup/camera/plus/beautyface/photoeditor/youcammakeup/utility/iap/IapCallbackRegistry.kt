/*
 * Keeps account-hold listeners in a set that holds them in insertion order and ignores duplicates;
 * adding and removing both lock the set, so calls from different threads can be mixed.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap

import java.util.LinkedHashSet
import java.util.concurrent.atomic.AtomicBoolean

object IapCallbackRegistry {
    private var pendingFlag = AtomicBoolean()
    private val callbacks = LinkedHashSet<AccountHoldListener>()

    interface AccountHoldListener

    fun addCallback(callback: AccountHoldListener) {
        synchronized(callbacks) {
            callbacks.add(callback)
        }
    }

    fun removeCallback(callback: AccountHoldListener) {
        synchronized(callbacks) {
            callbacks.remove(callback)
        }
    }
}

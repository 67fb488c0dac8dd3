/*
 * Passes session-expiry events to one registered callback, dropping any call made within five
 * seconds of the last notification.
 */
package com.bellerio.test.network

import com.bellerio.test.utils.L
import java.util.concurrent.atomic.AtomicLong

/**
 * Notifies the registered listener when an authenticated request gets a 401,
 * at most once per dedupe window.
 */
object SessionExpiryNotifier {
    private const val DEDUPE_WINDOW_MS = 5_000L

    @Volatile
    private var listener: (() -> Unit)? = null

    private val lastNotifiedAt = AtomicLong(0L)

    fun register(callback: () -> Unit) {
        listener = callback
    }

    fun unregister(callback: (() -> Unit)? = null) {
        // A null argument clears any listener; otherwise only the same instance clears it, so a
        // stale callback cannot remove a newer one.
        if (callback == null || listener === callback) {
            listener = null
        }
    }

    fun notifyExpired() {
        val now = System.currentTimeMillis()
        val previous = lastNotifiedAt.get()
        if (now - previous < DEDUPE_WINDOW_MS) {
            return
        }

        // When concurrent callers read the same previous time, only one wins this swap and
        // notifies; the window is used up even if no listener is set.
        if (!lastNotifiedAt.compareAndSet(previous, now)) {
            return
        }

        L.i("Session expired: authenticated request got 401, notifying listeners")
        listener?.invoke()
    }

    internal fun resetForTests() {
        listener = null
        lastNotifiedAt.set(0L)
    }
}

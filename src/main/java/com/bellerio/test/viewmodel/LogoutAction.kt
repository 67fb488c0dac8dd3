/*
 * Clears the stored session through the session store when invoked.
 */
package com.bellerio.test.viewmodel

import com.bellerio.test.data.local.SessionStore

internal class LogoutAction(private val store: SessionStore) {
    suspend operator fun invoke() {
        store.clear()
    }
}

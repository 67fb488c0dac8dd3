/*
 * Saves the token and user captured at construction into the session store, and the user may be
 * null.
 */
package com.bellerio.test.viewmodel

import com.bellerio.test.data.local.SessionStore
import com.bellerio.test.data.model.User

internal class PersistSessionAction(
    private val store: SessionStore,
    private val token: String,
    private val user: User?,
) {
    suspend operator fun invoke() {
        store.save(token, user)
    }
}

/*
 * Copies the stored token and user into the view model unless a user is already set, then asks the
 * model to reload that user if one was stored.
 */
package com.bellerio.test.viewmodel

import com.bellerio.test.data.local.SessionStore
import com.bellerio.test.utils.L

internal class RestoreSessionAction(
    private val store: SessionStore,
    private val model: UserViewModel,
) {
    suspend operator fun invoke() {
        val (token, user) = store.snapshot()
        // The snapshot is read before this check, but nothing is overwritten once a user is
        // present.
        if (model.currentUser != null) {
            return
        }
        model.currentUser = user
        model.authToken = token
        if (user != null) {
            L.d("Session restored for user: ${user.id}")
            model.refreshCurrentUser()
        }
    }
}

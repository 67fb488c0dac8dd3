/*
 * Wraps a user so that a no-argument call passes it to onOpenChat.
 */
package com.bellerio.test.ui.screens

import com.bellerio.test.data.model.FriendUser

internal class FriendSearchOpenChat(private val onOpenChat: (FriendUser) -> Unit, private val user: FriendUser) : () -> Unit {
    override fun invoke() {
        onOpenChat(user)
    }
}

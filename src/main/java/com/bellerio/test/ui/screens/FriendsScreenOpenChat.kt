/*
 * Wraps a friend so that a no-argument call passes that friend to onOpenChat.
 */
package com.bellerio.test.ui.screens

import com.bellerio.test.data.model.FriendUser

internal class FriendsScreenOpenChat(private val onOpenChat: (FriendUser) -> Unit, private val friend: FriendUser) : () -> Unit {
    override fun invoke() {
        onOpenChat(friend)
    }
}

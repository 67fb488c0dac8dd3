/*
 * No-argument action that writes its friend into the shared editing state, replacing any earlier
 * value.
 */
package com.bellerio.test.ui.screens

import androidx.compose.runtime.MutableState

import com.bellerio.test.data.model.FriendUser

internal class FriendsScreenEdit(private val friend: FriendUser, private val editing: MutableState<FriendUser?>) : () -> Unit {
    override fun invoke() {
        editing.value = friend
    }
}

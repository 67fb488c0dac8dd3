/*
 * Draws one friend row: the item at the index is cast to FriendUser, and open-chat and edit
 * actions bound to it are passed to FriendRow together with the unbound onOpenRoom.
 */
package com.bellerio.test.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.bellerio.test.data.model.FriendUser

class FriendsScreenListItem(private val items: List<Any?>, private val onOpenChat: (FriendUser) -> Unit, private val onOpenRoom: (FriendUser) -> Unit, private val editing: MutableState<FriendUser?>) {
  // Row of the friend list; the edit action is remembered per friend only.
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    // Any item that is not a FriendUser makes this cast throw.
    val friend = items[index] as FriendUser
    val onOpenChatRow = remember(onOpenChat, friend) { FriendsScreenOpenChat(onOpenChat, friend) }
    val onEdit = remember(friend) { FriendsScreenEdit(friend, editing) }
    FriendRow(friend, onOpenChatRow, onEdit, onOpenRoom)
  }
}

/*
 * Draws one search result: the item at the index is cast to FriendUser, and send-request and
 * open-chat actions bound to that user are passed to SearchResultRow.
 */
package com.bellerio.test.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.bellerio.test.data.model.FriendUser
import com.bellerio.test.viewmodel.FriendViewModel

class FriendSearchDialogItem(private val items: List<Any?>, private val viewModel: FriendViewModel, private val onOpenChat: (FriendUser) -> Unit) {
  // Row of the search result list; the row actions are remembered per user.
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    // Any item that is not a FriendUser makes this cast throw.
    val user = items[index] as FriendUser
    val onSendRequest = remember(viewModel, user) { FriendSearchSendRequest(viewModel, user) }
    val onOpenChatRow = remember(onOpenChat, user) { FriendSearchOpenChat(onOpenChat, user) }
    SearchResultRow(user, onSendRequest, onOpenChatRow)
  }
}

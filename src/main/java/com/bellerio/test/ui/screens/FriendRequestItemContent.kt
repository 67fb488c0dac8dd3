package com.bellerio.test.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.bellerio.test.data.model.FriendUser
import com.bellerio.test.viewmodel.FriendViewModel

// Item content for the friend request list: one RequestRow per entry.
fun friendRequestItemContent(
    items: List<FriendUser>,
    viewModel: FriendViewModel
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val user = items[index]
    RequestRow(
        request = user,
        onAgree = { viewModel.accept(user) },
        onReject = { viewModel.reject(user) }
    )
}

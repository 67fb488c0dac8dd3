/*
 * No-argument action that passes the bound request's requestId to viewModel.accept, and does
 * nothing when requestId is null.
 */
package com.bellerio.test.ui.screens

import com.bellerio.test.data.model.FriendUser
import com.bellerio.test.viewmodel.FriendViewModel

internal class FriendsScreenAccept(private val request: FriendUser, private val viewModel: FriendViewModel) : () -> Unit {
    override fun invoke() {
        request.requestId?.let(viewModel::accept)
    }
}

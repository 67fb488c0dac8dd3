/*
 * No-argument action that passes its bound user's userId to the view model's sendRequest.
 */
package com.bellerio.test.ui.screens

import com.bellerio.test.data.model.FriendUser
import com.bellerio.test.viewmodel.FriendViewModel

internal class FriendSearchSendRequest(private val viewModel: FriendViewModel, private val user: FriendUser) : () -> Unit {
    override fun invoke() {
        viewModel.sendRequest(user.userId)
    }
}

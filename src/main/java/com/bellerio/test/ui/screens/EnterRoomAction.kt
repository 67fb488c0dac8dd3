package com.bellerio.test.ui.screens

import androidx.compose.runtime.MutableState
import com.bellerio.test.data.model.StudyRoom
import com.bellerio.test.viewmodel.StudyRoomViewModel

// Rooms with a password open the password prompt; the others are entered directly.
internal class EnterRoomAction(
    private val room: StudyRoom,
    private val viewModel: StudyRoomViewModel,
    private val passwordRoom: MutableState<StudyRoom?>
) : () -> Unit {
    override fun invoke() {
        // A room with no id cannot be entered, so the tap does nothing.
        val roomId = room.id ?: return
        // Taps are ignored while a password check runs, so a second prompt or entry cannot start.
        if (viewModel.isVerifyingPassword) return
        if (room.hasPassword) {
            passwordRoom.value = room
        } else {
            viewModel.enterRoom(roomId)
        }
    }
}

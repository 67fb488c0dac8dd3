/*
 * Renders one lazy-list row as a StudyRoomCard, casting the item at the index to StudyRoom.
 */
package com.bellerio.test.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.bellerio.test.data.model.StudyRoom
import com.bellerio.test.viewmodel.StudyRoomViewModel

internal class StudyRoomItemContent(
    private val items: List<Any?>,
    private val viewModel: StudyRoomViewModel,
    private val passwordRoom: MutableState<StudyRoom?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // A non-StudyRoom item throws ClassCastException.
        val room = items[index] as StudyRoom
        // Rebuilt only when room or viewModel changes; passwordRoom is not a key.
        val onEnterRoom = remember(room, viewModel) { EnterRoomAction(room, viewModel, passwordRoom) }
        StudyRoomCard(room, onEnterRoom)
    }
}

/*
 * Pointer input handler that clears focus through the given focus manager each time a tap is
 * detected on its element.
 */
package com.bellerio.test.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Clears focus on tap.
internal class TodoDialogTapClearFocus(
    private val dialogFocusManager: FocusManager
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onTap = { dialogFocusManager.clearFocus() }
        )
    }
}

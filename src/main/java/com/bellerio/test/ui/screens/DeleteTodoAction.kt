package com.bellerio.test.ui.screens

import androidx.compose.runtime.MutableState

// Delete todo action
internal class DeleteTodoAction(
    private val todo: com.bellerio.test.data.model.Todo,
    private val todoToDelete: MutableState<com.bellerio.test.data.model.Todo?>
) : () -> Unit {
    override fun invoke() {
        todoToDelete.value = todo
    }
}

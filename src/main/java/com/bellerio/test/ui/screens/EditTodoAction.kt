package com.bellerio.test.ui.screens

import androidx.compose.runtime.MutableState

// Edit todo action
internal class EditTodoAction(
    private val todo: com.bellerio.test.data.model.Todo,
    private val editingTodo: MutableState<com.bellerio.test.data.model.Todo?>
) : () -> Unit {
    override fun invoke() {
        editingTodo.value = todo
    }
}

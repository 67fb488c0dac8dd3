package com.bellerio.test.ui.screens

import androidx.compose.runtime.MutableState
import com.bellerio.test.data.model.Todo

// Edit todo action
internal class EditTodoAction(
    private val todo: Todo,
    private val editingTodo: MutableState<Todo?>
) : () -> Unit {
    override fun invoke() {
        editingTodo.value = todo
    }
}

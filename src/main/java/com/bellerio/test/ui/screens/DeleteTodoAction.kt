package com.bellerio.test.ui.screens

import androidx.compose.runtime.MutableState
import com.bellerio.test.data.model.Todo

// Delete todo action
internal class DeleteTodoAction(
    private val todo: Todo,
    private val todoToDelete: MutableState<Todo?>
) : () -> Unit {
    override fun invoke() {
        todoToDelete.value = todo
    }
}

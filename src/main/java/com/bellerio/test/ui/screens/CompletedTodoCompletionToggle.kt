package com.bellerio.test.ui.screens

import androidx.compose.ui.geometry.Offset
import com.bellerio.test.viewmodel.TodoViewModel
import com.bellerio.test.data.model.Todo

// Completion toggle of a completed todo
internal class CompletedTodoCompletionToggle(
    private val completeTodoWithEffect: (Todo, Offset) -> Unit,
    private val todo: Todo,
    private val viewModel: TodoViewModel,
    private val onUserUpdated: () -> Unit
) : (Boolean, Offset) -> Unit {
    override fun invoke(completed: Boolean, offset: Offset) {
        if (completed) {
            completeTodoWithEffect(todo, offset)
        } else {
            // The tap offset is dropped on this path.
            viewModel.uncompleteTodo(todo, CompletedTodoUncompleteCallback(onUserUpdated))
        }
    }
}

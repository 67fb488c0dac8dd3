package com.bellerio.test.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset

import com.bellerio.test.data.model.Todo
import com.bellerio.test.viewmodel.TodoViewModel

/** A completed todo of TodoScreen's list: no focus button. */
@Composable
internal fun LazyItemScope.CompletedTodoItemContent(items: List<Todo>, index: Int, completeTodoWithEffect: (Todo, Offset) -> Unit, viewModel: TodoViewModel, onUserUpdated: () -> Unit, toggleSubTodoWithEffect: (Todo, Int, Boolean, Offset) -> Unit, editingTodo: MutableState<Todo?>, todoToDelete: MutableState<Todo?>) {
    // Throws if index lies outside items, so the caller must pass an index taken from this same
    // list.
    val todo = items[index]

    // Each callback is remembered and rebuilt only when its captured inputs change.
    val onComplete = remember(completeTodoWithEffect, todo, viewModel, onUserUpdated) {
        CompletedTodoCompletionToggle(completeTodoWithEffect, todo, viewModel, onUserUpdated)
    }
    val onToggleSubTodo = remember(toggleSubTodoWithEffect, todo) { CompletedTodoSubTodoToggle(toggleSubTodoWithEffect, todo) }
    val onEdit = remember(todo) { EditCompletedTodoAction(todo, editingTodo) }
    val onDelete = remember(todo) { DeleteCompletedTodoAction(todo, todoToDelete) }

    // animateItem lets the lazy list animate this row's placement and its appearing or
    // disappearing.
    TodoItem(todo = todo, onComplete = onComplete, onToggleSubTodo = onToggleSubTodo, onStartFocus = null, onEdit = onEdit, onDelete = onDelete, modifier = Modifier.animateItem())
}

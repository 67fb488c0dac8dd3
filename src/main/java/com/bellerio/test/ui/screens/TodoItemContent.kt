package com.bellerio.test.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset

import com.bellerio.test.data.model.Todo
import com.bellerio.test.viewmodel.TodoViewModel

/** A pending todo of TodoScreen's list, with its focus button. */
@Composable
internal fun LazyItemScope.TodoItemContent(items: List<Todo>, index: Int, completeTodoWithEffect: (Todo, Offset) -> Unit, viewModel: TodoViewModel, onUserUpdated: () -> Unit, toggleSubTodoWithEffect: (Todo, Int, Boolean, Offset) -> Unit, onStartFocusWithTodo: (Todo) -> Unit, editingTodo: MutableState<Todo?>, todoToDelete: MutableState<Todo?>) {
    // Throws if index is outside items, so the index must come from this same list.
    val todo = items[index]

    // Each callback is remembered and rebuilt only when its captured inputs change.
    val onComplete = remember(completeTodoWithEffect, todo, viewModel, onUserUpdated) {
        TodoCompletionToggle(completeTodoWithEffect, todo, viewModel, onUserUpdated)
    }
    val onToggleSubTodo = remember(toggleSubTodoWithEffect, todo) { SubTodoToggle(toggleSubTodoWithEffect, todo) }
    val onStartFocus = remember(onStartFocusWithTodo, todo) { StartFocusForTodo(onStartFocusWithTodo, todo) }
    val onEdit = remember(todo) { EditTodoAction(todo, editingTodo) }
    val onDelete = remember(todo) { DeleteTodoAction(todo, todoToDelete) }

    // animateItem lets the lazy list animate this row's placement and its appearing or
    // disappearing.
    TodoItem(todo = todo, onComplete = onComplete, onToggleSubTodo = onToggleSubTodo, onStartFocus = onStartFocus, onEdit = onEdit, onDelete = onDelete, modifier = Modifier.animateItem())
}

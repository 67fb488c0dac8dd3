package com.bellerio.test.ui.screens

import com.bellerio.test.data.model.Todo

// Start focus for todo
internal class StartFocusForTodo(
    private val onStartFocusWithTodo: (Todo) -> Unit,
    private val todo: Todo
) : () -> Unit {
    override fun invoke() {
        onStartFocusWithTodo(todo)
    }
}

package com.bellerio.test.ui.screens

// Start focus for todo
internal class StartFocusForTodo(
    private val onStartFocusWithTodo: (com.bellerio.test.data.model.Todo) -> Unit,
    private val todo: com.bellerio.test.data.model.Todo
) : () -> Unit {
    override fun invoke() {
        onStartFocusWithTodo(todo)
    }
}

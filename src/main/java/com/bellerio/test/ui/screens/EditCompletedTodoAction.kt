package com.bellerio.test.ui.screens

import androidx.compose.runtime.MutableState
import com.bellerio.test.data.model.Todo

internal class EditCompletedTodoAction(private val todo: Todo, private val editingTodo: MutableState<Todo?>) : Function0<Unit>
{
    override fun invoke()
    {
        editingTodo.value = todo
    }
}

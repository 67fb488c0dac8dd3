package com.bellerio.test.ui.screens

import androidx.compose.runtime.MutableState
import com.bellerio.test.data.model.Todo

internal class DeleteCompletedTodoAction(private val todo: Todo, private val todoToDelete: MutableState<Todo?>) : Function0<Unit>
{
    override fun invoke()
    {
        todoToDelete.value = todo
    }
}

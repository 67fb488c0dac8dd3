package com.bellerio.test.ui.screens

import androidx.compose.ui.geometry.Offset
import com.bellerio.test.data.model.Todo

// Sub task toggle of a completed todo
internal class CompletedTodoSubTodoToggle(
    private val toggleSubTodoWithEffect: (Todo, Int, Boolean, Offset) -> Unit,
    private val todo: Todo
) : (Int, Boolean, Offset) -> Unit {
    override fun invoke(index: Int, checked: Boolean, offset: Offset) {
        toggleSubTodoWithEffect(todo, index, checked, offset)
    }
}

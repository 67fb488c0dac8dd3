package com.bellerio.test.ui.screens

import androidx.compose.ui.geometry.Offset

// Sub task toggle of a completed todo
internal class CompletedTodoSubTodoToggle(
    private val toggleSubTodoWithEffect: (com.bellerio.test.data.model.Todo, Int, Boolean, Offset) -> Unit,
    private val todo: com.bellerio.test.data.model.Todo
) : (Int, Boolean, Offset) -> Unit {
    override fun invoke(index: Int, checked: Boolean, offset: Offset) {
        toggleSubTodoWithEffect(todo, index, checked, offset)
    }
}

package com.bellerio.test.widget

data class WidgetTodoEntry(
    val id: Int,
    val title: String,
    val score: Int,
    val importance: Int,
    val isCompleted: Boolean
)

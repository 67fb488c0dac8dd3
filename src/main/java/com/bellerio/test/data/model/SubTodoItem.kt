package com.bellerio.test.data.model

data class SubTodoItem(
    val index: Int,
    val title: String,
    val done: Boolean
)

package com.bellerio.test.data.model

data class TodoSetTemplate(
    val title: String,
    val content: String = "",
    val category: String? = null,
    val importance: Importance = Importance.LOW,
    val score: Int = 10,
    val reward: String? = null,
    val subTodoTitles: List<String> = emptyList()
)

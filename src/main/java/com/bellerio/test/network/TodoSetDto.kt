package com.bellerio.test.network

import com.bellerio.test.data.model.Importance
import com.bellerio.test.data.model.TodoSetTemplate

/**
 * Every property defaults to null, so an instance can be built with any subset of fields; id is
 * not read by toTemplate.
 */
data class TodoSetDto(
    val id: Int? = null,
    val title: String? = null,
    val content: String? = null,
    val category: String? = null,
    val priority: Int? = null,
    val score: Int? = null,
    val reward: String? = null,
    val subTodo1: String? = null,
    val subTodo2: String? = null,
    val subTodo3: String? = null,
    val subTodo4: String? = null,
    val subTodo5: String? = null,
    val subTodo6: String? = null,
    val subTodo7: String? = null,
    val subTodo8: String? = null,
    val subTodo9: String? = null,
    val subTodo10: String? = null,
    val subTodo11: String? = null,
    val subTodo12: String? = null,
    val subTodo13: String? = null,
    val subTodo14: String? = null,
    val subTodo15: String? = null,
    val subTodo16: String? = null,
    val subTodo17: String? = null,
    val subTodo18: String? = null,
    val subTodo19: String? = null,
    val subTodo20: String? = null,
    val subTodo21: String? = null,
    val subTodo22: String? = null,
    val subTodo23: String? = null,
    val subTodo24: String? = null,
    val subTodo25: String? = null,
    val subTodo26: String? = null,
    val subTodo27: String? = null,
    val subTodo28: String? = null,
    val subTodo29: String? = null,
    val subTodo30: String? = null,
) {
    /**
     * Keeps slot order and drops null and blank slots, so gaps close up: slots "A", null, " ", "B"
     * give ["A", "B"]. Kept titles are not trimmed.
     */
    fun subTodoTitles(): List<String> =
        listOfNotNull(
            subTodo1,
            subTodo2,
            subTodo3,
            subTodo4,
            subTodo5,
            subTodo6,
            subTodo7,
            subTodo8,
            subTodo9,
            subTodo10,
            subTodo11,
            subTodo12,
            subTodo13,
            subTodo14,
            subTodo15,
            subTodo16,
            subTodo17,
            subTodo18,
            subTodo19,
            subTodo20,
            subTodo21,
            subTodo22,
            subTodo23,
            subTodo24,
            subTodo25,
            subTodo26,
            subTodo27,
            subTodo28,
            subTodo29,
            subTodo30,
        ).filter { it.isNotBlank() }

    /**
     * A missing title or content becomes an empty string, and a null priority becomes 1 before
     * Importance.fromInt. A null score becomes 10, then any score is clamped into 1..20 (25 gives
     * 20, 0 gives 1). A blank reward becomes null, and category passes through unchanged.
     */
    fun toTemplate(): TodoSetTemplate =
        TodoSetTemplate(
            title = title.orEmpty(),
            content = content.orEmpty(),
            category = category,
            importance = Importance.fromInt(priority ?: 1),
            score = (score ?: 10).coerceIn(1, 20),
            reward = reward?.takeIf { it.isNotBlank() },
            subTodoTitles = subTodoTitles(),
        )
}

@file:JvmName("TodoViewModelKt")

package com.bellerio.test.viewmodel

import com.google.gson.JsonParser
import com.bellerio.test.data.model.DailyScore
import com.bellerio.test.data.model.Todo
import retrofit2.HttpException

fun parseTargetLimitMessage(e: HttpException): String? {
    if (e.code() != 409) return null
    return try {
        e.response()?.errorBody()?.string()?.takeIf { it.isNotBlank() }?.let {
            JsonParser.parseString(it).asJsonObject.get("message")?.asString
        }
    } catch (_: Exception) {
        null
    }
}

fun normalizeDailyTarget(target: Int, reward: String): DailyTarget =
    DailyTarget(target.coerceAtLeast(1), reward.trim().take(10))

/**
 * For example, 3 of 4 gives 0.75, and 6 of 4 is clamped to 1.
 */
fun goalProgress(current: Int, target: Int): Float =
    if (target <= 0) 0f else (current.toFloat() / target).coerceIn(0f, 1f)

/**
 * Fires only on the transition, when the score was below target before and the update is
 * completed.
 */
fun shouldCelebrate(previousScore: Int, previousTarget: Int, updated: DailyScore): Boolean =
    updated.isCompleted && previousScore < previousTarget

fun sortTodosForDisplay(todos: List<Todo>): List<Todo> =
    todos.sortedWith(
        compareByDescending<Todo> { it.importance.value }
            .thenByDescending { it.score }
            .thenBy { it.id }
    )

fun visibleCompletedTodos(completed: List<Todo>, expanded: Boolean): List<Todo> =
    if (expanded) completed else emptyList()

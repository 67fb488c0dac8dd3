/*
 * Immutable bundle of cached widget values returned by WidgetDataStore.load.
 */
package com.bellerio.test.widget

data class WidgetSnapshot(
    val loggedIn: Boolean,
    val todos: List<WidgetTodoEntry>,
    val currentScore: Int,
    val targetScore: Int,
    val reward: String,
    val completed: Boolean,
    val gainBadge: Int
)

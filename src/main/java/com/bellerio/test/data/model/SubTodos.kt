package com.bellerio.test.data.model

/**
 * The 30 sub-todo slots of a todo. Slots are numbered from 1, as the index of
 * `/api/todos/{id}/sub-todos/{index}`.
 */
fun subTodoSlots(todo: Todo): List<String?> = with(todo) {
    listOf(
        subTodo1, subTodo2, subTodo3, subTodo4, subTodo5, subTodo6,
        subTodo7, subTodo8, subTodo9, subTodo10, subTodo11, subTodo12,
        subTodo13, subTodo14, subTodo15, subTodo16, subTodo17, subTodo18,
        subTodo19, subTodo20, subTodo21, subTodo22, subTodo23, subTodo24,
        subTodo25, subTodo26, subTodo27, subTodo28, subTodo29, subTodo30,
    )
}

fun subTodoDoneSlots(todo: Todo): List<Boolean?> = with(todo) {
    listOf(
        subTodoDone1, subTodoDone2, subTodoDone3, subTodoDone4, subTodoDone5, subTodoDone6,
        subTodoDone7, subTodoDone8, subTodoDone9, subTodoDone10, subTodoDone11, subTodoDone12,
        subTodoDone13, subTodoDone14, subTodoDone15, subTodoDone16, subTodoDone17, subTodoDone18,
        subTodoDone19, subTodoDone20, subTodoDone21, subTodoDone22, subTodoDone23, subTodoDone24,
        subTodoDone25, subTodoDone26, subTodoDone27, subTodoDone28, subTodoDone29, subTodoDone30,
    )
}

/** The filled slots of a todo, in slot order; a blank slot is skipped but keeps its number. */
fun subTodoItems(todo: Todo): List<SubTodoItem> {
    val done = subTodoDoneSlots(todo)
    return subTodoSlots(todo).mapIndexedNotNull { i, title ->
        title?.takeIf { it.isNotBlank() }?.let { SubTodoItem(index = i + 1, title = it, done = done[i] == true) }
    }
}

/** A copy of [todo] with slot [index] (1-based) ticked or not; an index outside 1..30 changes nothing. */
fun withSubTodoDone(todo: Todo, index: Int, done: Boolean): Todo {
    val flags = subTodoDoneSlots(todo).toMutableList()
    if (index !in 1..flags.size) return todo
    flags[index - 1] = done
    return withSubTodos(todo, subTodoSlots(todo), flags)
}

/** A copy of [todo] whose slots hold [titles] and [done] in order; slots past their ends are empty. */
fun withSubTodos(todo: Todo, titles: List<String?>, done: List<Boolean?> = emptyList()): Todo {
    fun t(i: Int) = titles.getOrNull(i)
    fun d(i: Int) = done.getOrNull(i)
    return todo.copy(
        subTodo1 = t(0), subTodo2 = t(1), subTodo3 = t(2), subTodo4 = t(3), subTodo5 = t(4),
        subTodo6 = t(5), subTodo7 = t(6), subTodo8 = t(7), subTodo9 = t(8), subTodo10 = t(9),
        subTodo11 = t(10), subTodo12 = t(11), subTodo13 = t(12), subTodo14 = t(13), subTodo15 = t(14),
        subTodo16 = t(15), subTodo17 = t(16), subTodo18 = t(17), subTodo19 = t(18), subTodo20 = t(19),
        subTodo21 = t(20), subTodo22 = t(21), subTodo23 = t(22), subTodo24 = t(23), subTodo25 = t(24),
        subTodo26 = t(25), subTodo27 = t(26), subTodo28 = t(27), subTodo29 = t(28), subTodo30 = t(29),
        subTodoDone1 = d(0), subTodoDone2 = d(1), subTodoDone3 = d(2), subTodoDone4 = d(3), subTodoDone5 = d(4),
        subTodoDone6 = d(5), subTodoDone7 = d(6), subTodoDone8 = d(7), subTodoDone9 = d(8), subTodoDone10 = d(9),
        subTodoDone11 = d(10), subTodoDone12 = d(11), subTodoDone13 = d(12), subTodoDone14 = d(13), subTodoDone15 = d(14),
        subTodoDone16 = d(15), subTodoDone17 = d(16), subTodoDone18 = d(17), subTodoDone19 = d(18), subTodoDone20 = d(19),
        subTodoDone21 = d(20), subTodoDone22 = d(21), subTodoDone23 = d(22), subTodoDone24 = d(23), subTodoDone25 = d(24),
        subTodoDone26 = d(25), subTodoDone27 = d(26), subTodoDone28 = d(27), subTodoDone29 = d(28), subTodoDone30 = d(29),
    )
}

package com.bellerio.test.network

import com.bellerio.test.data.model.Todo
import java.time.format.DateTimeFormatter

data class TodoRequest(
    val title: String,
    val content: String,
    val dueDate: String,
    val priority: Int,
    val score: Int,
    val isCompleted: Boolean,
    val reward: String? = null,
    val category: String? = null,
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
    val subTodo30: String? = null
) {
    /**
     * The formatter is built once here and shared by every call to from().
     */
    companion object {
        /** LocalDateTime 格式：yyyy-MM-dd'T'HH:mm:ss，可被 Java LocalDateTime.parse 解析 */
        private val DUE_DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")

        /**
         * The deadline is taken at the start of its day and then formatted, so the time part is
         * always the start of the day. The result has the shape yyyy-MM-dd, then T, then 00:00:00,
         * which matches the pattern in the comment above.
         */
        fun from(todo: Todo): TodoRequest {
            return TodoRequest(
                title = todo.title,
                content = todo.note,
                dueDate = todo.deadline.atStartOfDay().format(DUE_DATE_FORMAT),
                priority = todo.importance.value,
                score = todo.score,
                isCompleted = todo.isCompleted,
                reward = todo.reward,
                category = todo.category,
                subTodo1 = todo.subTodo1,
                subTodo2 = todo.subTodo2,
                subTodo3 = todo.subTodo3,
                subTodo4 = todo.subTodo4,
                subTodo5 = todo.subTodo5,
                subTodo6 = todo.subTodo6,
                subTodo7 = todo.subTodo7,
                subTodo8 = todo.subTodo8,
                subTodo9 = todo.subTodo9,
                subTodo10 = todo.subTodo10,
                subTodo11 = todo.subTodo11,
                subTodo12 = todo.subTodo12,
                subTodo13 = todo.subTodo13,
                subTodo14 = todo.subTodo14,
                subTodo15 = todo.subTodo15,
                subTodo16 = todo.subTodo16,
                subTodo17 = todo.subTodo17,
                subTodo18 = todo.subTodo18,
                subTodo19 = todo.subTodo19,
                subTodo20 = todo.subTodo20,
                subTodo21 = todo.subTodo21,
                subTodo22 = todo.subTodo22,
                subTodo23 = todo.subTodo23,
                subTodo24 = todo.subTodo24,
                subTodo25 = todo.subTodo25,
                subTodo26 = todo.subTodo26,
                subTodo27 = todo.subTodo27,
                subTodo28 = todo.subTodo28,
                subTodo29 = todo.subTodo29,
                subTodo30 = todo.subTodo30
            )
        }
    }
}

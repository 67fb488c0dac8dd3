/*
 * Holds one to-do item as an immutable value whose JSON keys are fixed by Gson @SerializedName. As
 * a result, the Kotlin names note, deadline and importance are read and written as content,
 * dueDate and priority. Sub-items are stored flat rather than as a list: each text field subTodoN
 * pairs with the completion flag subTodoDoneN of the same number, from 1 to 30. The class has 69
 * constructor properties and an empty body. Equality, hashing, toString and copy() all come from
 * the data class and cover every one of those properties, and edits are made with copy(), which
 * returns a new instance.
 */
package com.bellerio.test.data.model

import com.google.gson.annotations.SerializedName
import java.time.LocalDate

data class Todo(
    @SerializedName("id")
    val id: Int = 0,

    @SerializedName("title")
    val title: String,

    @SerializedName("content")
    val note: String = "",

    @SerializedName("dueDate")
    val deadline: LocalDate = LocalDate.now(),

    @SerializedName("priority")
    val importance: Importance = Importance.LOW,

    @SerializedName("score")
    val score: Int = 1,

    @SerializedName("reward")
    val reward: String? = null,

    @SerializedName("isCompleted")
    val isCompleted: Boolean = false,

    // 分类（可选）
    @SerializedName("category")
    val category: String? = null,

    // 子待办文本 1-30
    @SerializedName("subTodo1") val subTodo1: String? = null,
    @SerializedName("subTodo2") val subTodo2: String? = null,
    @SerializedName("subTodo3") val subTodo3: String? = null,
    @SerializedName("subTodo4") val subTodo4: String? = null,
    @SerializedName("subTodo5") val subTodo5: String? = null,
    @SerializedName("subTodo6") val subTodo6: String? = null,
    @SerializedName("subTodo7") val subTodo7: String? = null,
    @SerializedName("subTodo8") val subTodo8: String? = null,
    @SerializedName("subTodo9") val subTodo9: String? = null,
    @SerializedName("subTodo10") val subTodo10: String? = null,
    @SerializedName("subTodo11") val subTodo11: String? = null,
    @SerializedName("subTodo12") val subTodo12: String? = null,
    @SerializedName("subTodo13") val subTodo13: String? = null,
    @SerializedName("subTodo14") val subTodo14: String? = null,
    @SerializedName("subTodo15") val subTodo15: String? = null,
    @SerializedName("subTodo16") val subTodo16: String? = null,
    @SerializedName("subTodo17") val subTodo17: String? = null,
    @SerializedName("subTodo18") val subTodo18: String? = null,
    @SerializedName("subTodo19") val subTodo19: String? = null,
    @SerializedName("subTodo20") val subTodo20: String? = null,
    @SerializedName("subTodo21") val subTodo21: String? = null,
    @SerializedName("subTodo22") val subTodo22: String? = null,
    @SerializedName("subTodo23") val subTodo23: String? = null,
    @SerializedName("subTodo24") val subTodo24: String? = null,
    @SerializedName("subTodo25") val subTodo25: String? = null,
    @SerializedName("subTodo26") val subTodo26: String? = null,
    @SerializedName("subTodo27") val subTodo27: String? = null,
    @SerializedName("subTodo28") val subTodo28: String? = null,
    @SerializedName("subTodo29") val subTodo29: String? = null,
    @SerializedName("subTodo30") val subTodo30: String? = null,

    // 子待办完成状态 1-30
    @SerializedName("subTodoDone1") val subTodoDone1: Boolean? = null,
    @SerializedName("subTodoDone2") val subTodoDone2: Boolean? = null,
    @SerializedName("subTodoDone3") val subTodoDone3: Boolean? = null,
    @SerializedName("subTodoDone4") val subTodoDone4: Boolean? = null,
    @SerializedName("subTodoDone5") val subTodoDone5: Boolean? = null,
    @SerializedName("subTodoDone6") val subTodoDone6: Boolean? = null,
    @SerializedName("subTodoDone7") val subTodoDone7: Boolean? = null,
    @SerializedName("subTodoDone8") val subTodoDone8: Boolean? = null,
    @SerializedName("subTodoDone9") val subTodoDone9: Boolean? = null,
    @SerializedName("subTodoDone10") val subTodoDone10: Boolean? = null,
    @SerializedName("subTodoDone11") val subTodoDone11: Boolean? = null,
    @SerializedName("subTodoDone12") val subTodoDone12: Boolean? = null,
    @SerializedName("subTodoDone13") val subTodoDone13: Boolean? = null,
    @SerializedName("subTodoDone14") val subTodoDone14: Boolean? = null,
    @SerializedName("subTodoDone15") val subTodoDone15: Boolean? = null,
    @SerializedName("subTodoDone16") val subTodoDone16: Boolean? = null,
    @SerializedName("subTodoDone17") val subTodoDone17: Boolean? = null,
    @SerializedName("subTodoDone18") val subTodoDone18: Boolean? = null,
    @SerializedName("subTodoDone19") val subTodoDone19: Boolean? = null,
    @SerializedName("subTodoDone20") val subTodoDone20: Boolean? = null,
    @SerializedName("subTodoDone21") val subTodoDone21: Boolean? = null,
    @SerializedName("subTodoDone22") val subTodoDone22: Boolean? = null,
    @SerializedName("subTodoDone23") val subTodoDone23: Boolean? = null,
    @SerializedName("subTodoDone24") val subTodoDone24: Boolean? = null,
    @SerializedName("subTodoDone25") val subTodoDone25: Boolean? = null,
    @SerializedName("subTodoDone26") val subTodoDone26: Boolean? = null,
    @SerializedName("subTodoDone27") val subTodoDone27: Boolean? = null,
    @SerializedName("subTodoDone28") val subTodoDone28: Boolean? = null,
    @SerializedName("subTodoDone29") val subTodoDone29: Boolean? = null,
    @SerializedName("subTodoDone30") val subTodoDone30: Boolean? = null

) {
}

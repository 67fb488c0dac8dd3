package com.bellerio.test.data.repository

import com.bellerio.test.data.model.Todo
import com.bellerio.test.network.CompleteTodoResponse
import com.bellerio.test.network.NetworkModule
import com.bellerio.test.network.SubTodoDoneRequest
import com.bellerio.test.network.TodoApiService
import com.bellerio.test.network.TodoRequest

/**
 * 待办仓库。
 *
 * 说明：增删改查都直接打服务端，异常原样抛出，由调用方决定如何处理。
 */
class TodoRepository(
    private val apiService: TodoApiService = NetworkModule.todoApiService
) {

    /** 从服务端拉取我的待办列表。 */
    suspend fun getMyTodos(): List<Todo> = apiService.getMyTodos()

    /** 添加待办。 */
    suspend fun add(todo: Todo): Todo = apiService.createTodo(TodoRequest.from(todo))

    /** 更新待办。 */
    suspend fun update(todo: Todo): Todo = apiService.updateTodo(todo.id, TodoRequest.from(todo))

    /** 删除待办。 */
    suspend fun delete(id: Int) {
        apiService.deleteTodo(id)
    }

    /** 完成待办。 */
    suspend fun complete(id: Int): CompleteTodoResponse = apiService.completeTodo(id)

    /**
     * Undoes complete and returns the same CompleteTodoResponse type, so callers can handle both
     * results with one code path.
     */
    suspend fun uncomplete(id: Int): CompleteTodoResponse = apiService.uncompleteTodo(id)

    /** 更新子任务完成状态。 */
    suspend fun setSubTodoDone(id: Int, index: Int, done: Boolean): CompleteTodoResponse =
        apiService.updateSubTodoDone(id, index, SubTodoDoneRequest(done))

    /**
     * Returns only the moved field of the response and drops anything else the response carries.
     */
    suspend fun moveYesterdayToToday(): Int =
        apiService.moveYesterdayToToday().moved
}

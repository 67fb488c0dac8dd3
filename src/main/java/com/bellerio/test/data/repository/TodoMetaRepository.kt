package com.bellerio.test.data.repository

import com.bellerio.test.data.model.Todo
import com.bellerio.test.data.model.TodoSetTemplate
import com.bellerio.test.network.NetworkModule
import com.bellerio.test.network.TodoCategoryRequest
import com.bellerio.test.network.TodoMetaApiService
import com.bellerio.test.network.TodoSetDto
import com.bellerio.test.network.TodoSetLookupResponse
import com.bellerio.test.network.TodoSetRequest

/**
 * 待办分类与模板仓库。
 */
class TodoMetaRepository(
    private val apiService: TodoMetaApiService = NetworkModule.todoMetaApiService
) {

    suspend fun getCategories(): List<String> = apiService.getTodoCategories()

    /**
     * The returned category list comes from the service's response to the add call.
     */
    suspend fun addCategory(name: String): List<String> =
        apiService.addTodoCategory(TodoCategoryRequest(name))

    suspend fun lookupSet(title: String): TodoSetTemplate? =
        apiService.lookupTodoSet(title).todoSet?.toTemplate()

    suspend fun upsertSet(todo: Todo): TodoSetDto =
        apiService.upsertTodoSet(TodoSetRequest.from(todo))
}

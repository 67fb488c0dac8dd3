package com.bellerio.test.network

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface TodoMetaApiService {
    @POST("/api/users/me/todo-categories")
    suspend fun addTodoCategory(@Body request: TodoCategoryRequest): List<String>

    @GET("/api/users/me/todo-categories")
    suspend fun getTodoCategories(): List<String>

    /**
     * The title is sent as a query parameter, and the response's found flag reports whether a set
     * matched.
     */
    @GET("/api/todo-sets/lookup")
    suspend fun lookupTodoSet(@Query("title") title: String): TodoSetLookupResponse

    @POST("/api/todo-sets/upsert")
    suspend fun upsertTodoSet(@Body request: TodoSetRequest): TodoSetDto
}

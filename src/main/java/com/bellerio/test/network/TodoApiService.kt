package com.bellerio.test.network

import com.bellerio.test.data.model.Todo
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

/**
 * Paths begin with "/", so Retrofit resolves them from the host root and drops any path segment in
 * the base URL.
 */
interface TodoApiService {

    @GET("/api/todos/my")
    suspend fun getMyTodos(): List<Todo>

    @POST("/api/todos")
    suspend fun createTodo(@Body request: TodoRequest): Todo

    @PUT("/api/todos/{id}")
    suspend fun updateTodo(@Path("id") id: Int, @Body request: TodoRequest): Todo

    @DELETE("/api/todos/{id}")
    suspend fun deleteTodo(@Path("id") id: Int)

    @PATCH("/api/todos/{id}/complete")
    suspend fun completeTodo(@Path("id") id: Int): CompleteTodoResponse

    @PATCH("/api/todos/{id}/uncomplete")
    suspend fun uncompleteTodo(@Path("id") id: Int): CompleteTodoResponse

    @PATCH("/api/todos/{id}/sub-todos/{index}")
    suspend fun updateSubTodoDone(
        @Path("id") id: Int,
        @Path("index") index: Int,
        @Body request: SubTodoDoneRequest
    ): CompleteTodoResponse

    @GET("/api/todos/yesterday-unfinished")
    suspend fun getYesterdayUnfinished(): List<Todo>

    @POST("/api/todos/move-yesterday")
    suspend fun moveYesterdayToToday(): MoveYesterdayResponse
}

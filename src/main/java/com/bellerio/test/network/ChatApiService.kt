/*
 * Retrofit suspend endpoints for chat: the conversation list, message paging with one peer, the
 * unread count, marking messages read, sending a message, and inviting a user to a study room.
 * Each call must run inside a coroutine, and its JSON result is turned into the shared model
 * types.
 */
package com.bellerio.test.network

import com.bellerio.test.data.model.ChatConversation
import com.bellerio.test.data.model.ChatMessage
import com.bellerio.test.data.model.ChatRead
import com.bellerio.test.data.model.ChatSend
import com.bellerio.test.data.model.FriendApiResult
import com.bellerio.test.data.model.StudyRoomInvite
import com.bellerio.test.data.model.UnreadCount
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ChatApiService {
    @GET("/api/chat/conversations")
    suspend fun conversations(): List<ChatConversation>

    /**
     * All three query parameters are non-null, so a caller must pass an afterId and a limit on
     * every fetch, including the first one.
     */
    @GET("/api/chat/messages")
    suspend fun messages(
        @Query("peerId") peerId: Long,
        @Query("afterId") afterId: Long,
        @Query("limit") limit: Int
    ): List<ChatMessage>

    @GET("/api/chat/unread")
    suspend fun unread(): UnreadCount

    @POST("/api/chat/read")
    suspend fun markRead(@Body body: ChatRead): FriendApiResult

    @POST("/api/chat/messages")
    suspend fun send(@Body body: ChatSend): ChatMessage

    /**
     * The room id goes into the URL path, and the invite details go in the JSON body.
     */
    @POST("/api/studyroom/{id}/invite")
    suspend fun invite(@Path("id") roomId: Long, @Body body: StudyRoomInvite): FriendApiResult
}

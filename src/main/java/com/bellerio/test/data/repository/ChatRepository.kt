/*
 * Gives the chat screens suspend calls that forward straight to ChatApiService, which defaults to
 * NetworkModule.chatApiService. Each method wraps its arguments in the matching request model
 * (ChatSend, ChatRead, StudyRoomInvite) where the endpoint takes a body, and returns the service
 * result as it is. The one exception is unread, which unwraps a count.
 */
package com.bellerio.test.data.repository

import com.bellerio.test.data.model.ChatConversation
import com.bellerio.test.data.model.ChatMessage
import com.bellerio.test.data.model.ChatRead
import com.bellerio.test.data.model.ChatSend
import com.bellerio.test.data.model.FriendApiResult
import com.bellerio.test.data.model.StudyRoomInvite
import com.bellerio.test.network.ChatApiService
import com.bellerio.test.network.NetworkModule

class ChatRepository(private val api: ChatApiService = NetworkModule.chatApiService) {
    suspend fun conversations(): List<ChatConversation> = api.conversations()
    /**
     * afterId and limit go to the service unchanged, with defaults of 0 and 50.
     */
    suspend fun messages(peerId: Long, afterId: Long = 0L, limit: Int = 50): List<ChatMessage> = api.messages(peerId, afterId, limit)
    /**
     * The caller supplies clientMsgId, and it travels in the ChatSend body beside peerId and
     * content.
     */
    suspend fun send(peerId: Long, content: String, clientMsgId: String): ChatMessage = api.send(ChatSend(peerId = peerId, content = content, clientMsgId = clientMsgId))
    suspend fun markRead(peerId: Long): FriendApiResult = api.markRead(ChatRead(peerId))
    /**
     * Only the count field of the unread response is returned.
     */
    suspend fun unread(): Int = api.unread().count
    /**
     * roomId is sent as a separate argument, and the friend goes in the StudyRoomInvite body.
     */
    suspend fun invite(roomId: Long, friendId: Long): FriendApiResult = api.invite(roomId, StudyRoomInvite(friendId))
}

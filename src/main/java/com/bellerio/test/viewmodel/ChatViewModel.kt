/*
 * Holds the Compose state for a chat screen: the conversation list, the messages of one open peer,
 * and the loading, error and notice values, all filled by ChatRepository calls run in
 * viewModelScope. openChat loads the first page and sets the poll cursor, and poll then fetches
 * messages after that cursor and merges them in. send adds a local SENDING entry, and dispatch
 * replaces it with the server message or marks it FAILED so that retry can resend it. Loads and
 * polls compare activePeerId after the network call, so results for a chat the user has left are
 * dropped. Failures put the API message, or a fallback text, in error.
 */
package com.bellerio.test.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bellerio.test.data.model.ChatConversation
import com.bellerio.test.data.model.ChatMessageUi
import com.bellerio.test.data.model.mergeChatMessages
import com.bellerio.test.data.model.toUi
import com.bellerio.test.data.repository.ChatRepository
import com.bellerio.test.network.readApiMessage
import com.bellerio.test.utils.L
import java.time.LocalDateTime
import java.util.UUID
import kotlinx.coroutines.launch

class ChatViewModel(private val repository: ChatRepository = ChatRepository()) : ViewModel() {
    var conversations by mutableStateOf<List<ChatConversation>>(emptyList()); private set
    var messages by mutableStateOf<List<ChatMessageUi>>(emptyList()); private set
    var activePeerId by mutableStateOf<Long?>(null); private set
    var isLoading by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null); private set
    var notice by mutableStateOf<String?>(null); private set
    /**
     * Stops a second poll from starting while one is in flight; it is cleared in finally whether
     * the request succeeds or fails.
     */
    private var isPolling by mutableStateOf(false)
    // 轮询游标：只由拉取到的消息推进，自己刚发出的消息不算，免得跳过 id 更小的对方消息
    private var pollCursor = 0L

    fun refreshConversations() {
        viewModelScope.launch {
            try {
                conversations = repository.conversations()
            } catch (exception: Exception) {
                L.e("Load conversations failed", exception)
                error = readApiMessage(exception) ?: "会话列表加载失败"
            }
        }
    }

    /**
     * Clears the old messages and the cursor first so the previous peer's data never shows. While
     * isLoading is true, poll returns early, so polling cannot start from cursor 0 before the
     * first page arrives.
     */
    fun openChat(peerId: Long) {
        activePeerId = peerId
        messages = emptyList()
        pollCursor = 0L
        isLoading = true
        viewModelScope.launch {
            try {
                val loaded = repository.messages(peerId, 0L, 50)
                if (activePeerId == peerId) messages = mergeChatMessages(emptyList(), loaded)
                // For loaded ids 3, 7 and 12 the cursor becomes 12; an empty page leaves it at 0.
                if (activePeerId == peerId) pollCursor = loaded.maxOfOrNull { it.id } ?: 0L
                if (loaded.isNotEmpty()) repository.markRead(peerId)
            } catch (exception: Exception) {
                L.e("Load chat messages failed", exception)
                error = readApiMessage(exception) ?: "消息加载失败"
            } finally { isLoading = false }
        }
    }

    fun closeChat() { activePeerId = null; messages = emptyList() }

    fun poll(peerId: Long) {
        if (activePeerId != peerId || isLoading || isPolling) return
        isPolling = true
        // The cursor is read before launching, so the request uses the value at call time.
        val lastId = pollCursor
        viewModelScope.launch {
            try {
                val newMessages = repository.messages(peerId, lastId, 100)
                if (newMessages.isEmpty() || activePeerId != peerId) return@launch
                messages = mergeChatMessages(messages, newMessages)
                // maxOf stops the cursor from moving backwards; for cursor 12 and fetched ids 13
                // and 15 it becomes 15.
                pollCursor = maxOf(pollCursor, newMessages.maxOf { it.id })
                repository.markRead(peerId)
            } catch (exception: Exception) {
                L.e("Poll chat messages failed", exception)
            } finally { isPolling = false }
        }
    }

    fun send(peerId: Long, text: String) {
        val content = text.trim()
        if (content.isEmpty()) return
        // dispatch uses this key to find and replace the optimistic entry later.
        val localKey = "local-${System.nanoTime()}"
        val clientMsgId = UUID.randomUUID().toString()
        messages = messages + ChatMessageUi(key = localKey, fromMe = true, content = content, clientMsgId = clientMsgId, createdAt = LocalDateTime.now().toString(), status = "SENDING")
        dispatch(peerId, localKey, clientMsgId, content)
    }

    fun retry(peerId: Long, message: ChatMessageUi) {
        if (message.status != "FAILED") return
        // Keeps the message's existing clientMsgId when it has one, so the resend carries the same
        // id.
        val clientMsgId = message.clientMsgId ?: UUID.randomUUID().toString()
        messages = messages.map { if (it.key == message.key) it.copy(status = "SENDING") else it }
        dispatch(peerId, message.key, clientMsgId, message.content)
    }

    /**
     * Finds the entry by localKey and swaps in the server message on success, or sets FAILED on
     * error. It does not touch pollCursor, which only fetched messages advance.
     */
    private fun dispatch(peerId: Long, localKey: String, clientMsgId: String, content: String) {
        viewModelScope.launch {
            try {
                val sent = repository.send(peerId, content, clientMsgId)
                messages = messages.map { if (it.key == localKey) sent.toUi() else it }
                refreshConversations()
            } catch (exception: Exception) {
                L.e("Send chat message failed", exception)
                messages = messages.map { if (it.key == localKey) it.copy(status = "FAILED") else it }
                error = readApiMessage(exception) ?: "消息发送失败"
            }
        }
    }

    fun inviteFriend(friendId: Long, roomId: Long, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            try {
                val result = repository.invite(roomId, friendId)
                // Only an explicit false counts as failure; a null success is reported as success.
                if (result.success == false) onResult(false, result.message ?: "邀请失败")
                else { onResult(true, result.message ?: "已发送邀请"); refreshConversations() }
            } catch (exception: Exception) {
                L.e("Invite friend to study room failed", exception)
                onResult(false, readApiMessage(exception) ?: "邀请失败")
            }
        }
    }

    fun markRead(peerId: Long) {
        viewModelScope.launch {
            try { repository.markRead(peerId) }
            catch (exception: Exception) { L.e("Mark chat read failed", exception) }
        }
    }

    fun clearMessage() { error = null; notice = null }
}

/*
 * Holds the friends list, pending requests, unread counts and search results as Compose state,
 * with every network call launched in viewModelScope. Each friend action goes through act, which
 * sets message and, unless the result is an explicit failure, calls loadFriends; that reloads the
 * friends and also calls refreshUnread. A search cancels the previous one, so only the latest
 * keyword writes searchResults. The screen shows message once and then calls clearMessage.
 */
package com.bellerio.test.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bellerio.test.data.model.FriendApiResult
import com.bellerio.test.data.model.FriendUser
import com.bellerio.test.data.repository.ChatRepository
import com.bellerio.test.data.repository.FriendRepository
import com.bellerio.test.network.readApiMessage
import com.bellerio.test.utils.L
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Friends, pending requests and user search. Action results and errors go to [message], which the
 * screen shows once and clears.
 */
class FriendViewModel : ViewModel() {
    private val repository = FriendRepository()
    private val chatRepository = ChatRepository()

    /**
     * On a failed load the previous list is kept, not cleared.
     */
    var friends by mutableStateOf<List<FriendUser>>(emptyList()); private set
    var requests by mutableStateOf<List<FriendUser>>(emptyList()); private set
    /** 待处理的好友请求数（个人页角标）。 */
    var pendingRequestCount by mutableIntStateOf(0); private set
    /** 私聊未读总数（好友页消息图标角标）。 */
    var chatUnread by mutableIntStateOf(0); private set
    var searchResults by mutableStateOf<List<FriendUser>>(emptyList()); private set
    /**
     * Covers only the friends request, not the parallel refreshUnread call.
     */
    var isLoading by mutableStateOf(false); private set
    var message by mutableStateOf<String?>(null); private set
    /**
     * Holds the latest search so that the next keystroke can cancel it.
     */
    private var searchJob: Job? = null

    fun loadFriends() {
        // Set before launching so the UI shows loading in the same frame.
        isLoading = true
        viewModelScope.launch {
            try {
                friends = repository.friends()
            } catch (exception: Exception) {
                // Also runs at start while logged out, so a failure is only logged.
                L.e("Load friends failed", exception)
            } finally { isLoading = false }
        }
        // Runs in parallel with the friends request, not after it.
        refreshUnread()
    }

    /** Reloads the pending requests (their count is [pendingRequestCount]) and the chat unread count. */
    fun refreshUnread() {
        viewModelScope.launch {
            try {
                // If the chat unread call then fails, requests and the count are already updated
                // while chatUnread keeps its old value.
                requests = repository.requests()
                pendingRequestCount = requests.size
                chatUnread = chatRepository.unread()
            } catch (exception: Exception) {
                L.e("Load friend requests failed", exception)
            }
        }
    }

    fun search(keyword: String) {
        // Cancelling comes before the blank check, so a search still in flight cannot overwrite
        // the list just cleared.
        searchJob?.cancel()
        // 空关键字直接清空结果，不请求
        if (keyword.isBlank()) { searchResults = emptyList(); return }
        searchJob = viewModelScope.launch {
            try {
                // Only the request is trimmed: "  bob " searches for "bob".
                searchResults = repository.search(keyword.trim())
            } catch (exception: Exception) {
                L.e("Search users failed", exception)
                // readApiMessage may give null, and then the fixed fallback text is shown.
                message = readApiMessage(exception) ?: "搜索失败"
            }
        }
    }

    fun sendRequest(toUserId: Long, text: String? = null) =
        act("好友请求已发送", "发送请求失败") { repository.sendRequest(toUserId, text) }

    fun accept(requestId: Long) = act("已添加为好友", "操作失败") { repository.accept(requestId) }

    /**
     * A FriendUser without a requestId is ignored.
     */
    fun accept(request: FriendUser) { request.requestId?.let(::accept) }

    fun reject(requestId: Long) = act("已拒绝", "操作失败") { repository.reject(requestId) }

    fun reject(request: FriendUser) { request.requestId?.let(::reject) }

    /**
     * The remark is trimmed before sending; the other two fields are passed as null.
     */
    fun updateRemark(userId: Long, remark: String) =
        act("备注已保存", "保存失败") { repository.update(userId, remark.trim(), null, null) }

    fun delete(userId: Long) = act("已删除好友", "删除失败") { repository.delete(userId) }

    /** Gives [amount] coins to a friend; [onDone] runs after a success (to reload my balance). */
    fun giftCoins(userId: Long, amount: Int, onDone: () -> Unit = {}) {
        viewModelScope.launch {
            try {
                val result = repository.giftCoins(userId, amount)
                // A server message takes priority; otherwise a null success counts as success, so
                // the success text is shown and onDone runs.
                message = result.message ?: if (result.success == false) "赠送失败" else "赠送成功"
                // Unlike act, this does not reload the friends list.
                if (result.success != false) onDone()
            } catch (exception: Exception) {
                L.e("Gift coins failed", exception)
                message = readApiMessage(exception) ?: "赠送失败"
            }
        }
    }

    /** Runs one action; only an explicit success = false fails. Friends and requests reload after. */
    private fun act(okText: String, failText: String, call: suspend () -> FriendApiResult) {
        viewModelScope.launch {
            try {
                val result = call()
                // Example: with success null and message null, okText is shown and the lists are
                // reloaded; with success false and no message, failText is shown and nothing
                // reloads.
                message = result.message ?: if (result.success == false) failText else okText
                if (result.success != false) loadFriends()
            } catch (exception: Exception) {
                // failText is used both as the log label and as the fallback shown to the user.
                L.e(failText, exception)
                message = readApiMessage(exception) ?: failText
            }
        }
    }

    fun clearMessage() { message = null }
}

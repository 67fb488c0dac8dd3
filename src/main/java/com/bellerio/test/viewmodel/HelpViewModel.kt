/*
 * Holds the state for a help-and-feedback screen. It loads the user's feedback list through the
 * API service, submits new entries, and turns failures into text the screen can show. Every field
 * is Compose state with a private setter, so only these methods change it. Refresh and submit each
 * block re-entry with their own busy flag and clear that flag in finally, even when cancelled.
 * Both run in viewModelScope, which is how clear() can stop them.
 */
package com.bellerio.test.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonParser
import com.bellerio.test.network.FeedbackApiService
import com.bellerio.test.network.FeedbackItem
import com.bellerio.test.network.FeedbackSubmitRequest
import com.bellerio.test.network.NetworkModule
import com.bellerio.test.network.toItem
import com.bellerio.test.utils.L
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import retrofit2.HttpException
import java.io.IOException

/**
 * 帮助与反馈 ViewModel：
 *  - 持有 [feedbacks] 列表（用户的反馈记录）
 *  - [refresh] 拉取后端最新数据
 *  - [submit] 提交新反馈 → 把返回的这一条放到列表最前面
 *  - 所有失败写进 [errorMessage]
 */
class HelpViewModel(
    private val apiService: FeedbackApiService = NetworkModule.feedbackApiService,
) : ViewModel() {

    /** 用户的反馈列表 */
    var feedbacks by mutableStateOf<List<FeedbackItem>>(emptyList())
        private set

    /** 列表加载中（refresh 时为 true，用于抑制重复请求） */
    var isLoading by mutableStateOf(false)
        private set

    /** 提交反馈中（防重复提交） */
    var isSubmitting by mutableStateOf(false)
        private set

    /** 一次性提示（如"提交成功"） */
    var notice by mutableStateOf<String?>(null)
        private set

    /** 错误消息 */
    var errorMessage by mutableStateOf<String?>(null)
        private set

    /** 拉取用户的历史反馈列表（自动覆盖现有数据） */
    fun refresh() {
        if (isLoading) return
        // The flag is set before launch, so a second call made before the coroutine starts still
        // returns at the guard above.
        isLoading = true
        errorMessage = null
        viewModelScope.launch {
            try {
                val list = apiService.getMyFeedback()
                // The new list replaces the old one instead of being merged into it, so an empty
                // response empties the screen.
                feedbacks = list.map { it.toItem() }
                L.d("Feedback list loaded: ${feedbacks.size}")
            } catch (e: CancellationException) {
                // Rethrown so a refresh cancelled by clear() is not reported as errorMessage.
                throw e
            } catch (e: Exception) {
                L.e("Failed to load feedback list", e)
                errorMessage = e.toFriendlyMessage("反馈记录加载失败")
            } finally {
                isLoading = false
            }
        }
    }

    /**
     * 提交一条用户建议。
     *
     * @param content 用户输入的正文（会先 trim 并校验长度）
     * @param onSuccess 提交成功后调用
     */
    fun submit(content: String, onSuccess: () -> Unit = {}) {
        if (isSubmitting) return
        val trimmed = content.trim()
        if (trimmed.isBlank()) {
            errorMessage = "请先填写建议内容"
            return
        }
        // The length is checked after trimming, so 1005 characters whose trimmed form is 1000
        // characters long are accepted.
        if (trimmed.length > MAX_CONTENT_LENGTH) {
            errorMessage = "建议内容最多 ${MAX_CONTENT_LENGTH} 字"
            return
        }

        isSubmitting = true
        errorMessage = null
        notice = null
        viewModelScope.launch {
            try {
                // The trimmed text is sent, not the raw input.
                val resp = apiService.submit(FeedbackSubmitRequest(content = trimmed))
                // 不重拉整个列表：把刚提交成功的这一条放到列表最前面
                feedbacks = listOf(resp.toItem()) + feedbacks
                notice = "提交成功，审核结果会显示在下方"
                L.d("Feedback submitted, id: ${resp.id}")
                // Runs only after the list and notice are updated. If it throws, the catch below
                // reports that as errorMessage even though the submit itself succeeded.
                onSuccess()
            } catch (e: CancellationException) {
                // This catch must stay before the generic one, because CancellationException is
                // also an Exception and would otherwise be turned into an error message.
                throw e
            } catch (e: Exception) {
                L.e("Feedback submit error", e)
                errorMessage = e.toFriendlyMessage("提交失败，请稍后重试")
            } finally {
                isSubmitting = false
            }
        }
    }

    /** 清空提示与错误消息 */
    fun clearMessage() {
        notice = null
        errorMessage = null
    }

    /**
     * Cancels a refresh or submit still in flight, so its answer cannot refill the cleared state;
     * their finally blocks reset isLoading and isSubmitting.
     */
    fun clear() {
        // Only the child jobs are cancelled, not the scope itself, so refresh and submit can still
        // launch afterwards.
        viewModelScope.coroutineContext.cancelChildren()
        feedbacks = emptyList()
        errorMessage = null
        notice = null
    }

    /** 把异常转为可展示的提示：HTTP 错误优先取服务端返回的 message 字段 */
    private fun Exception.toFriendlyMessage(fallback: String): String {
        if (this is HttpException) {
            val serverMessage = try {
                // Any parse failure falls through to null: a body that is not JSON, a body that is
                // not an object, or a message that is not a primitive. For example, a 400 response
                // with body {"message":"too long"} yields "too long", while {"code":1} yields the
                // HTTP 400 text.
                val body = response()?.errorBody()?.string()
                body?.takeIf { it.isNotBlank() }
                    ?.let { JsonParser.parseString(it).asJsonObject.get("message")?.asString }
            } catch (_: Exception) {
                null
            }
            return serverMessage?.takeIf { it.isNotBlank() } ?: "服务返回错误（HTTP ${code()}）"
        }
        if (this is IOException) {
            return "网络连接失败，请确认后端服务可访问"
        }
        // Any other exception shows its own message. The fallback is used only when that message
        // is null.
        return message ?: fallback
    }

    private companion object {
        /**
         * The limit counts characters of the trimmed text.
         */
        const val MAX_CONTENT_LENGTH = 1000
    }
}

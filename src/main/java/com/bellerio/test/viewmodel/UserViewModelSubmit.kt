/*
 * Runs a suspending auth request on the view model and commits a session only when the response is
 * successful, includes a user, and a non-blank token is found in it or in an optional fallback
 * call. Loading is set and the old error cleared on entry. The finally block resets loading on
 * every exit, including the early returns. A missing token clears and persists an empty session;
 * success persists the user and then calls onSuccess.
 */
package com.bellerio.test.viewmodel

import com.bellerio.test.data.model.User
import com.bellerio.test.network.AuthResponse
import com.bellerio.test.network.toUser
import com.bellerio.test.utils.L

/**
 * 认证提交流程：请求成功且拿到 token 后保存会话，缺少 token 时可调用补发接口。
 */
internal suspend fun UserViewModel.submitAuth(
    block: suspend () -> AuthResponse,
    fallbackError: String,
    tokenFallback: (suspend () -> AuthResponse?)? = null,
    noTokenError: String,
    onSuccess: (User) -> Unit,
) {
    isLoading = true
    errorMessage = null
    try {
        val response = block()

        // These are vars so the fallback response can replace the token or the user independently.
        var resolvedUserDto = response.resolveUser()
        var resolvedToken = response.token

        // A failed response or one without a user stops here and leaves the session untouched;
        // response.message takes priority over fallbackError.
        if (!response.isSuccess || resolvedUserDto == null) {
            errorMessage = response.message ?: fallbackError
            L.e("Auth request failed: $errorMessage")
            return
        }

        // 若仍无 token，尝试调用补发接口
        if (resolvedToken.isNullOrBlank() && tokenFallback != null) {
            // A fallback exception becomes null, so it leads to the noTokenError branch rather
            // than the outer catch.
            val fallbackResponse = try {
                tokenFallback()
            } catch (error: Exception) {
                L.e("Token fallback request failed", error)
                null
            }

            if (fallbackResponse != null) {
                val fallbackToken = fallbackResponse.token
                // Only non-null fallback fields overwrite the first response, so a null token or
                // user keeps the earlier value.
                if (fallbackToken != null) {
                    resolvedToken = fallbackToken
                }
                val fallbackUser = fallbackResponse.resolveUser()
                if (fallbackUser != null) {
                    resolvedUserDto = fallbackUser
                }
            }
        }

        // Blank counts as missing: a token of "  " clears the session just as null does.
        if (resolvedToken.isNullOrBlank()) {
            // 没有有效 token，清空用户和 token
            currentUser = null
            authToken = null
            persistSession()
            errorMessage = noTokenError
            L.e("Auth succeeded but no token available, session cleared")
            return
        }

        authToken = resolvedToken
        // resolvedUserDto is non-null here because it passed the first check and is only
        // reassigned from non-null values.
        val user = resolvedUserDto.toUser()
        currentUser = user
        isUserSyncedFromServer = true
        // Clears recharge records and their error left over from any earlier session.
        rechargeRecords = emptyList()
        recordsError = null

        persistSession()
        onSuccess(user)
        L.d("Auth success, user: ${resolvedUserDto.id}, username: ${resolvedUserDto.username}")
    } catch (e: Exception) {
        L.e("Auth request error", e)
        // Exceptions from block, toUser, persistSession or onSuccess end here with a message
        // derived from fallbackError.
        errorMessage = e.toFriendlyMessage(fallbackError)
    } finally {
        isLoading = false
    }
}

/*
 * OkHttp interceptor that attaches a bearer token from a pluggable provider, by default the
 * current SessionStore session, and reports 401 responses to SessionExpiryNotifier.
 */
package com.bellerio.test.network

import com.bellerio.test.data.local.SessionStore
import okhttp3.Interceptor
import okhttp3.Response

/**
 * 自动把用户 token 注入到每个请求的 Authorization 头。
 *
 * 规则：
 *  - 已有 Authorization 头（显式调用方传入）则不覆盖；
 *  - 否则从 [tokenProvider] 取当前登录 token，非空则设 "Bearer <token>"；
 *  - token 为空（未登录）则不加，让未鉴权请求走公开接口。
 */
class AuthInterceptor(
    private val tokenProvider: () -> String? = { SessionStore.current?.tokenBlocking() },
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val req = chain.request()
        if (req.header(HEADER_AUTH) != null) return chain.proceed(req)
        // Provider exceptions are swallowed, so a failing token lookup sends the request without a
        // token instead of failing the call.
        val token = try { tokenProvider() } catch (_: Exception) { null }
        if (token.isNullOrBlank()) return chain.proceed(req)
        val withAuth = req.newBuilder()
            .header(HEADER_AUTH, TOKEN_PREFIX + token)
            .build()
        val resp = chain.proceed(withAuth)
        // Only requests that this interceptor authorized can trigger the expiry notice; requests
        // with a caller-supplied header or no token return earlier.
        if (resp.code == 401) SessionExpiryNotifier.notifyExpired()
        return resp
    }

    companion object {
        const val HEADER_AUTH = "Authorization"
        const val TOKEN_PREFIX = "Bearer "
    }
}

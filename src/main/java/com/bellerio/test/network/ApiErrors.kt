package com.bellerio.test.network

import retrofit2.HttpException

/** 把 Throwable 里的 HttpException 转成后端返回的 message 字段。 */
fun Throwable.readApiMessage(): String? {
    if (this !is HttpException) return null
    // Non-JSON or unparsable bodies yield null instead of throwing.
    return try {
        // The error body is one-shot, so it can be read only once.
        val body = response()?.errorBody()?.string()
        if (body.isNullOrBlank()) null
        else NetworkModule.gson.fromJson(body, ApiErrorBody::class.java)?.message
    } catch (_: Exception) { null }
}

/** The same, in the plain form most view models call. */
@JvmName("readApiMessageOf")
fun readApiMessage(e: Throwable): String? = e.readApiMessage()

/*
 * Routes all debug logging through this one object, so callers rely only on these four signatures.
 */
package com.bellerio.test.utils

/** 调试日志入口；当前构建不输出任何日志。 */
object L {
    private const val TAG = "AppDebug"

    fun i(message: String) {
    }

    fun d(message: String) {
    }

    fun e(message: String, throwable: Throwable? = null) {
    }

    fun json(label: String, json: String?) {
    }
}

package com.bellerio.test.network

/** 错误响应体: { "success": false, "message": "..." } */
data class ApiErrorBody(val success: Boolean? = null, val message: String? = null)

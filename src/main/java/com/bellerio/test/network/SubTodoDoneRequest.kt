package com.bellerio.test.network

/** PATCH 步骤完成：body = { "done": true|false } */
data class SubTodoDoneRequest(val done: Boolean)

package com.bellerio.test.data.model

/** 发送一条私聊消息 */
data class ChatSend(
    val peerId: Long,
    val type: String = "TEXT",
    val content: String,
    val extra: String? = null,
    val clientMsgId: String? = null,
)

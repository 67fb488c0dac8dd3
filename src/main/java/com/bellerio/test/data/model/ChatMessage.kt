package com.bellerio.test.data.model

/** 一条私聊消息 */
data class ChatMessage(
    val id: Long = 0,
    val conversationId: Long = 0,
    val senderId: Long = 0,
    val type: String = "TEXT",
    val content: String = "",
    val extra: String? = null,
    val clientMsgId: String? = null,
    val createdAt: String? = null,
    val fromMe: Boolean = false,
)

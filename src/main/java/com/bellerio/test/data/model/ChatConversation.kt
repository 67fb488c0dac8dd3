package com.bellerio.test.data.model

/** 一条会话 */
data class ChatConversation(
    val id: Long = 0,
    val peer: FriendUser? = null,
    val lastMessage: ChatMessage? = null,
    val unread: Int = 0,
    val lastMessageAt: String? = null,
)

/*
 * Represents one chat list row, either confirmed by the server or still local; the pending and
 * invite flags are derived from id and type.
 */
package com.bellerio.test.data.model

/**
 * 界面列表用的消息：既能放服务端确认过的消息，也能放尚未确认的本地消息。
 */
data class ChatMessageUi(
    val key: String,
    val id: Long = 0,            // 0 = 尚未被服务端确认
    val fromMe: Boolean = false,
    val type: String = "TEXT",
    val content: String = "",
    val extra: String? = null,
    val clientMsgId: String? = null,
    val createdAt: String? = null,
    val status: String = "SENT",
) {
    val isInvite: Boolean get() = type == "INVITE"
    /**
     * A message counts as pending until it carries a nonzero server id.
     */
    val isPending: Boolean get() = id == 0L
}

/*
 * Converts server chat messages into UI rows, merges a server snapshot into the local list, and
 * pulls display fields out of raw strings. mergeChatMessages maps the snapshot through toUi and
 * keeps local rows the snapshot lacks, matched by id or, for unconfirmed id-0 rows, by
 * clientMsgId, then sorts them.
 */
package com.bellerio.test.data.model

/** 从 extra 的 JSON 文本中提取 roomId。 */
private val INVITE_ROOM_ID_REGEX = Regex("\"roomId\"\\s*:\\s*(\\d+)")

// =============================================================================
// 映射 + 合并工具函数
// =============================================================================

fun ChatMessage.toUi(): ChatMessageUi = ChatMessageUi(
    key = "s-$id",
    id = id,
    fromMe = fromMe,
    type = type,
    content = content,
    extra = extra,
    clientMsgId = clientMsgId,
    createdAt = createdAt,
    status = "SENT",
)

/**
 * 把服务端快照合并进本地缓冲并去重：
 *  1. 服务端消息全部保留
 *  2. 本地已有 id 但不在快照中的消息保留
 *  3. 本地 id 为 0 的待确认消息，按 clientMsgId 与服务端比对，未出现的才保留
 * 结果按 id 升序，id 为 0 的消息排在最后。
 */
fun mergeChatMessages(
    current: List<ChatMessageUi>,
    server: List<ChatMessage>,
): List<ChatMessageUi> {
    val fromServer = server.map { it.toUi() }
    val serverIds = fromServer.map { it.id }.toSet()
    val serverClientIds = fromServer.mapNotNull { it.clientMsgId }.toSet()
    val keptOptimistic = current.filter { it.id > 0 && it.id !in serverIds }
    // serverClientIds holds no nulls, so a pending row without a clientMsgId is always kept.
    val keptPending = current.filter { it.id == 0L && it.clientMsgId !in serverClientIds }
    // The sort is stable, so ids 0, 7, 3 come out as 3, 7, 0, and pending rows keep their order.
    return (keptOptimistic + fromServer + keptPending).sortedWith(
        compareBy({ it.id == 0L }, { it.id })
    )
}

// =============================================================================
// 通用 UI 字段提取器
// =============================================================================

fun inviteRoomId(extra: String?): Long? =
    extra?.let { INVITE_ROOM_ID_REGEX.find(it)?.groupValues?.getOrNull(1)?.toLongOrNull() }

/** 取 ISO 8601 时间字符串里 `HH:mm`。 */
fun formatChatTime(raw: String?): String {
    if (raw.isNullOrBlank()) return ""
    // Without a 'T' this is empty, and "T09:30:00" gives "09:30".
    val timePart = raw.substringAfter('T', "")
    return if (timePart.length >= 5) timePart.substring(0, 5) else ""
}

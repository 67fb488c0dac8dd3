// Social: friend requests, friends (remark, delete, coin gifts), user search and private chat.
//
// Rules:
// - A friend request goes to another user who is not yet a friend; one pending request per sender
//   and receiver. Only the receiver accepts or rejects it; accepting makes both friends.
// - Deleting a friend ends the friendship on both sides; the chat history stays.
// - A coin gift is at least 1 coin, to a friend, and at most the giver's coins; the friend gets a
//   points notice of type FRIEND_GIFT.
// - Search matches username or nickname (case-insensitive, part of it), at most SEARCH_LIMIT users,
//   never the caller.
// - Only friends chat. A message's id is global and rising; a resend with the same clientMsgId
//   answers the stored message. A page holds at most MESSAGE_PAGE_MAX messages.
// - Unread: the peer's messages after the last one the reader marked read.
// - "In a study room": FriendData.inRoom (user id → room id) and roomNames (room id → name), empty
//   until the study rooms fill them.
package backend

import java.time.LocalDateTime

const val SEARCH_LIMIT = 20
const val MESSAGE_PAGE_MAX = 100

class FriendRequestRec(
    val id: Long, val fromId: Int, val toId: Int, val message: String?,
    val createdAt: LocalDateTime = now(), var status: String = "PENDING",
)

/** One side of a friendship: what [ownerId] set about the friend. */
class FriendLinkRec(val ownerId: Int, val friendId: Int, var remark: String? = null, var pinned: Boolean = false,
                    var muted: Boolean = false, val createdAt: LocalDateTime = now())

class FriendData {
    val requests = mutableListOf<FriendRequestRec>()
    val links = mutableListOf<FriendLinkRec>()
    /** user id → id of the study room they sit in (filled by the study rooms). */
    val inRoom = mutableMapOf<Int, Long>()
    /** room id → room name (filled by the study rooms). */
    val roomNames = mutableMapOf<Long, String>()

    fun link(ownerId: Int, friendId: Int): FriendLinkRec? = links.firstOrNull { it.ownerId == ownerId && it.friendId == friendId }
    fun areFriends(a: Int, b: Int): Boolean = link(a, b) != null
    fun friendIds(userId: Int): List<Int> = links.filter { it.ownerId == userId }.map { it.friendId }

    fun befriend(a: Int, b: Int) {
        if (!areFriends(a, b)) links += listOf(FriendLinkRec(a, b), FriendLinkRec(b, a))
    }
}

class ChatMessageRec(
    val id: Long, val conversationId: Long, val senderId: Int, val receiverId: Int, val type: String,
    val content: String, val extra: String?, val clientMsgId: String?, val createdAt: LocalDateTime = now(),
)

class ChatData {
    val messages = mutableListOf<ChatMessageRec>()
    /** Conversation ids by the pair (smaller user id, larger user id). */
    val conversations = mutableMapOf<Pair<Int, Int>, Long>()
    /** (reader, peer) → id of the last message the reader marked read. */
    val lastRead = mutableMapOf<Pair<Int, Int>, Long>()

    fun between(a: Int, b: Int): List<ChatMessageRec> =
        messages.filter { (it.senderId == a && it.receiverId == b) || (it.senderId == b && it.receiverId == a) }

    fun unread(reader: Int, peer: Int): Int =
        messages.count { it.senderId == peer && it.receiverId == reader && it.id > (lastRead[reader to peer] ?: 0L) }
}

val State.friends: FriendData get() = part { FriendData() }
val State.chat: ChatData get() = part { ChatData() }

/** Stores a message (type TEXT, or INVITE with extra {"roomId":...} from the study rooms). */
fun State.postChat(from: UserRec, to: UserRec, type: String, content: String, extra: String? = null, clientMsgId: String? = null): ChatMessageRec {
    val conversationId = chat.conversations.getOrPut(minOf(from.id, to.id) to maxOf(from.id, to.id)) { newId() }
    return ChatMessageRec(newId(), conversationId, from.id, to.id, type, content, extra, clientMsgId).also { chat.messages += it }
}

/** The other user as the app's FriendUser reads it, from [viewer]'s side. */
private fun State.friendUser(viewer: UserRec, u: UserRec, relation: String): Map<String, Any?> {
    val link = friends.link(viewer.id, u.id)
    val roomId = friends.inRoom[u.id]
    return mapOf(
        "userId" to u.id, "username" to u.username, "nickname" to u.nickname, "avatarUrl" to u.avatarUrl,
        "remark" to link?.remark, "pinned" to (link?.pinned ?: false), "muted" to (link?.muted ?: false),
        "blocked" to false, "relation" to relation, "createdAt" to link?.createdAt?.iso(),
        "inRoomId" to roomId, "inRoomName" to roomId?.let { friends.roomNames[it] },
    )
}

private fun ChatMessageRec.dto(viewer: UserRec): Map<String, Any?> = mapOf(
    "id" to id, "conversationId" to conversationId, "senderId" to senderId, "type" to type,
    "content" to content, "extra" to extra, "clientMsgId" to clientMsgId, "createdAt" to createdAt.iso(),
    "fromMe" to (senderId == viewer.id),
)

internal fun Backend.installSocial() {
    val friends = state.friends
    val chat = state.chat

    fun other(id: Long): UserRec = state.user(id.toInt()) ?: throw ApiError(404, "用户不存在")
    fun friendOf(me: UserRec, call: Call): UserRec {
        val friend = other(call.pathLong("userId"))
        if (!friends.areFriends(me.id, friend.id)) throw ApiError(404, "对方不是你的好友")
        return friend
    }

    get("/api/friends") { call ->
        val me = call.user
        friends.links.filter { it.ownerId == me.id }.sortedByDescending { it.pinned }
            .mapNotNull { state.user(it.friendId) }.map { state.friendUser(me, it, "FRIEND") }
    }

    get("/api/friends/requests") { call ->
        val me = call.user
        friends.requests.filter { it.toId == me.id && it.status == "PENDING" }.sortedByDescending { it.id }.mapNotNull { r ->
            state.user(r.fromId)?.let { from ->
                state.friendUser(me, from, "PENDING") + mapOf("requestId" to r.id, "message" to r.message, "createdAt" to r.createdAt.iso())
            }
        }
    }

    post("/api/friends/requests") { call ->
        val me = call.user
        val to = other(call.long("toUserId") ?: throw ApiError(400, "参数错误"))
        if (to.id == me.id) throw ApiError(400, "不能添加自己为好友")
        if (friends.areFriends(me.id, to.id)) throw ApiError(409, "你们已经是好友了")
        if (friends.requests.any { it.fromId == me.id && it.toId == to.id && it.status == "PENDING" }) {
            throw ApiError(409, "已发送过请求，请等待对方处理")
        }
        friends.requests += FriendRequestRec(state.newId(), me.id, to.id, call.str("message")?.trim())
        mapOf("success" to true, "message" to "好友请求已发送")
    }

    fun answer(call: Call, accept: Boolean): Map<String, Any?> {
        val me = call.user
        val request = friends.requests.firstOrNull { it.id == call.pathLong("id") && it.toId == me.id }
            ?: throw ApiError(404, "请求不存在")
        if (request.status != "PENDING") throw ApiError(409, "请求已处理")
        request.status = if (accept) "ACCEPTED" else "REJECTED"
        if (!accept) return mapOf("success" to true, "message" to "已拒绝")
        friends.befriend(me.id, request.fromId)
        // 双方互发的其他待处理请求一并了结
        friends.requests.filter { it.status == "PENDING" && setOf(it.fromId, it.toId) == setOf(me.id, request.fromId) }
            .forEach { it.status = "ACCEPTED" }
        return mapOf("success" to true, "message" to "已添加为好友")
    }
    post("/api/friends/requests/{id}/accept") { call -> answer(call, accept = true) }
    post("/api/friends/requests/{id}/reject") { call -> answer(call, accept = false) }

    put("/api/friends/{userId}") { call ->
        val me = call.user
        val link = friends.link(me.id, friendOf(me, call).id)!!
        call.str("remark")?.let { link.remark = it.trim().ifEmpty { null } }
        call.bool("pinned")?.let { link.pinned = it }
        call.bool("muted")?.let { link.muted = it }
        mapOf("success" to true, "message" to "已保存")
    }

    delete("/api/friends/{userId}") { call ->
        val me = call.user
        val friend = friendOf(me, call)
        friends.links.removeAll { (it.ownerId == me.id && it.friendId == friend.id) || (it.ownerId == friend.id && it.friendId == me.id) }
        mapOf("success" to true, "message" to "已删除好友")
    }

    post("/api/friends/{userId}/gift-coins") { call ->
        val me = call.user
        val friend = friendOf(me, call)
        val amount = call.int("amount") ?: 0
        if (amount < 1) throw ApiError(400, "赠送数量至少为 1")
        if (amount > me.coins) throw ApiError(400, "金币不足，当前只有 ${me.coins} 金币")
        state.addCoins(me, -amount)
        state.addCoins(friend, amount, "FRIEND_GIFT", "好友赠送", "${me.nickname} 送给你 $amount 金币")
        mapOf("success" to true, "message" to "已赠送 $amount 金币", "coins" to me.coins, "friendId" to friend.id)
    }

    get("/api/users/search") { call ->
        val me = call.user
        val keyword = call.q("keyword")?.trim().orEmpty()
        if (keyword.isEmpty()) return@get emptyList<Any>()
        state.users.filter { it.id != me.id && (it.username.contains(keyword, true) || it.nickname.contains(keyword, true)) }
            .take(SEARCH_LIMIT).map { state.friendUser(me, it, if (friends.areFriends(me.id, it.id)) "FRIEND" else "NONE") }
    }

    get("/api/chat/conversations") { call ->
        val me = call.user
        chat.conversations.filterKeys { me.id == it.first || me.id == it.second }.mapNotNull { (pair, id) ->
            val peer = state.user(if (pair.first == me.id) pair.second else pair.first) ?: return@mapNotNull null
            val last = chat.between(me.id, peer.id).maxByOrNull { it.id } ?: return@mapNotNull null
            last.id to mapOf(
                "id" to id, "peer" to state.friendUser(me, peer, if (friends.areFriends(me.id, peer.id)) "FRIEND" else "NONE"),
                "lastMessage" to last.dto(me), "unread" to chat.unread(me.id, peer.id), "lastMessageAt" to last.createdAt.iso(),
            )
        }.sortedByDescending { it.first }.map { it.second }
    }

    get("/api/chat/messages") { call ->
        val me = call.user
        val peer = other(call.q("peerId")?.toLongOrNull() ?: throw ApiError(400, "参数错误"))
        val afterId = call.q("afterId")?.toLongOrNull() ?: 0L
        val limit = (call.qInt("limit") ?: 50).coerceIn(1, MESSAGE_PAGE_MAX)
        val all = chat.between(me.id, peer.id).sortedBy { it.id }
        // afterId 为 0 时取最新 limit 条，否则取其后的 limit 条；都按 id 升序
        val page = if (afterId == 0L) all.takeLast(limit) else all.filter { it.id > afterId }.take(limit)
        page.map { it.dto(me) }
    }

    post("/api/chat/messages") { call ->
        val me = call.user
        val peer = other(call.long("peerId") ?: throw ApiError(400, "参数错误"))
        val clientMsgId = call.str("clientMsgId")
        chat.messages.firstOrNull { clientMsgId != null && it.senderId == me.id && it.clientMsgId == clientMsgId }
            ?.let { return@post it.dto(me) }
        if (!friends.areFriends(me.id, peer.id)) throw ApiError(403, "对方不是你的好友，无法发送消息")
        val content = call.required("content", "消息不能为空")
        state.postChat(me, peer, call.str("type") ?: "TEXT", content, call.str("extra"), clientMsgId).dto(me)
    }

    post("/api/chat/read") { call ->
        val me = call.user
        val peerId = call.int("peerId") ?: throw ApiError(400, "参数错误")
        chat.between(me.id, peerId).filter { it.senderId == peerId }.maxOfOrNull { it.id }?.let { chat.lastRead[me.id to peerId] = it }
        mapOf("success" to true)
    }

    get("/api/chat/unread") { call ->
        val me = call.user
        mapOf("count" to chat.conversations.keys.filter { me.id == it.first || me.id == it.second }
            .sumOf { chat.unread(me.id, if (it.first == me.id) it.second else it.first) })
    }
}

/*
 * Carries one other user's profile, per-user flags and relation data, every field defaulted so
 * partial data still builds; two computed properties derive a label and friendship status.
 */
package com.bellerio.test.data.model

data class FriendUser(
    val userId: Long = 0,
    val username: String? = null,
    val nickname: String? = null,
    val avatarUrl: String? = null,
    val remark: String? = null,
    val pinned: Boolean = false,
    val muted: Boolean = false,
    val blocked: Boolean = false,
    val relation: String? = null,
    val message: String? = null,
    val requestId: Long? = null,
    val createdAt: String? = null,
    val inRoomId: Long? = null,
    val inRoomName: String? = null
) {
    /**
     * Picks remark, then nickname, then username, skipping null or blank ones; remark " " with
     * nickname "Ann" gives "Ann", and if all three are empty the fixed literal is used.
     */
    val displayName: String
        get() = remark?.takeIf { it.isNotBlank() }
            ?: nickname?.takeIf { it.isNotBlank() }
            ?: username?.takeIf { it.isNotBlank() }
            ?: "用户"

    /**
     * Exact, case-sensitive match; a null relation is false.
     */
    val isFriend: Boolean
        get() = relation == "FRIEND"
}

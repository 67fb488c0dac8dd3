package com.bellerio.test.data.model

/** 好友单项设置（备注/置顶/免打扰）。 */
data class FriendUpdate(
    val remark: String? = null,
    val pinned: Boolean? = null,
    val muted: Boolean? = null,
)

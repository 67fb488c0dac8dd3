package com.bellerio.test.data.model

/**
 * 自习室。
 */
data class StudyRoom(
    val id: Long? = null,
    val ownerId: Long? = null,
    val ownerName: String? = null,
    val name: String? = null,
    val tagline: String? = null,
    val style: String? = null,
    val capacity: Int = 5,
    val onlineCount: Int = 0,
    val totalScore: Int = 0,
    val status: String? = null,
    val lastActiveAt: String? = null,
    val createdAt: String? = null,
    val roomType: String? = null,
    val tags: List<String> = emptyList(),
    val hasPassword: Boolean = false,
    val expireAt: String? = null,
    val paused: Boolean = false
) {
    /** 风格中文标签，找不到时回退“暖木” */
    val styleLabel: String
        get() = when (style) {
            "MINT" -> "薄荷"
            "SAKURA" -> "樱花"
            "NEON" -> "霓虹夜"
            "CLOUD" -> "云端"
            "NIGHT" -> "星夜"
            "BAMBOO" -> "墨竹"
            else -> "暖木"
        }

    /** 是否公共自习室 */
    val isPublic: Boolean get() = roomType == "PUBLIC"

    /** 是否官方房间(ownerId==0) */
    val isOfficial: Boolean get() = ownerId == 0L

    /** roomType 中文标签(公共/私人) */
    val roomTypeLabel: String get() = if (isPublic) "公共" else "私人"

    /** 是否还有空位 */
    val hasFreeSeat: Boolean get() = onlineCount < capacity
}

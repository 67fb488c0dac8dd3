package com.bellerio.test.data.model

// ==================== 自习室相关 ====================

data class StudyRoomSwitchRequest(
    val seatNo: Int
)

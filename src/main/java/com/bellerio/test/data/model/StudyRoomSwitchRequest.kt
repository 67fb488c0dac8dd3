package com.bellerio.test.data.model

data class StudyRoomSwitchRequest(
    val seatNo: Int
)

package com.bellerio.test.data.model

data class UnreadCount(
    val count: Int = 0
)

package com.bellerio.test.network

data class FocusStartRequest(
    val todoIds: List<Int> = emptyList(),
    val targetSeconds: Int = 1500
)

package com.bellerio.test.network

/** 正在专注的人数。 */
data class ActiveFocusCountDto(
    val count: Long? = null
)

package com.bellerio.test.network

/**
 * Both fields have defaults, so an empty instance means not found with no set.
 */
data class TodoSetLookupResponse(
    val found: Boolean = false,
    val todoSet: TodoSetDto? = null,
)

/*
 * Optional success flag and message returned by a friend API call.
 */
package com.bellerio.test.data.model

data class FriendApiResult(
    val success: Boolean? = null,
    val message: String? = null,
)

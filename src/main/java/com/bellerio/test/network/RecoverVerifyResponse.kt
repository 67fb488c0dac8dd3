/*
 * Recovery verification result, with optional username and reset token fields.
 */
package com.bellerio.test.network

data class RecoverVerifyResponse(
    val success: Boolean? = null,
    val message: String? = null,
    val username: String? = null,
    val resetToken: String? = null
)

/*
 * Request body pairing an email with a code for recovery verification.
 */
package com.bellerio.test.network

data class RecoverVerifyRequest(
    val email: String,
    val code: String
)

/*
 * Registration request carrying credentials plus a code for the email.
 */
package com.bellerio.test.network

data class RegisterRequest(
    val username: String,
    val email: String,
    val password: String,
    val emailCode: String
)

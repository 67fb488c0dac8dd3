/*
 * Pairs a required email address with a required scene string.
 */
package com.bellerio.test.network

data class EmailCodeRequest(
    val email: String,
    val scene: String
)

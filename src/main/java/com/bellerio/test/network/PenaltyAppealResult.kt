/*
 * Appeal reply body; each field is nullable, so replies missing keys still parse.
 */
package com.bellerio.test.network

data class PenaltyAppealResult(
    val id: Long? = null,
    val status: String? = null,
    val message: String? = null
)

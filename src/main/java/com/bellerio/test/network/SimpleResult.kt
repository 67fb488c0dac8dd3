/*
 * Generic operation outcome; both the success flag and the message may be null.
 */
package com.bellerio.test.network

data class SimpleResult(
    val success: Boolean? = null,
    val message: String? = null
)

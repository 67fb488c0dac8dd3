/*
 * Holds one message's content with its send and expiry times in milliseconds.
 */
package com.bellerio.test.ui.screens

internal data class GreetingBubbleState(
    val content: String,
    val sentAtMillis: Long,
    val expiresAtMillis: Long
)

/*
 * Optional focus duration in seconds and per-minute score, both defaulting to null.
 */
package com.bellerio.test.network

data class FocusSettingsRequest(
    val focusDurationSeconds: Int? = null,
    val focusScorePerMinute: Int? = null
)

/*
 * Ambient track metadata: download URL, size in bytes, SHA-256 digest and duration in seconds.
 */
package com.bellerio.test.data.model

data class AmbientTrack(
    val id: String = "",
    val title: String = "",
    val url: String = "",
    val bytes: Long = 0,
    val sha256: String = "",
    val durationSec: Int = 0
)

/*
 * Versioned list of ambient tracks; the defaults give version 1 with no tracks.
 */
package com.bellerio.test.data.model

data class AmbientManifest(
    val version: Int = 1,
    val tracks: List<AmbientTrack> = emptyList()
)

/*
 * Carries the fields for creating a room; password may be null, and tags default to empty.
 */
package com.bellerio.test.data.model

data class StudyRoomCreateRequest(
    val name: String,
    val tagline: String,
    val style: String,
    val capacity: Int,
    val password: String? = null,
    val tags: List<String> = emptyList()
)

package com.bellerio.test.data.model

/** A greeting sent to everyone in a study room. */
data class StudyRoomGreetRequest(val content: String)

package com.bellerio.test.network

/** One piece of feedback. */
data class FeedbackSubmitRequest(val content: String)

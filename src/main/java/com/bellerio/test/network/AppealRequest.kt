package com.bellerio.test.network

/** An appeal against the current penalties. */
data class AppealRequest(val content: String)

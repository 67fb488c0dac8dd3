package com.bellerio.test.network

/** Protects (makes up) one missed day of the focus streak; date is yyyy-MM-dd. */
data class StreakProtectRequest(val date: String)

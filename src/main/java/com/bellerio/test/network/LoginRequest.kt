package com.bellerio.test.network

import com.google.gson.annotations.SerializedName

/** Log-in body; the name goes out as "username", as RegisterRequest sends it. */
data class LoginRequest(
    @SerializedName("username")
    val name: String,
    val password: String
)

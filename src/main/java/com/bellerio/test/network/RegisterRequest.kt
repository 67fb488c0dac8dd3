package com.bellerio.test.network

// Request DTOs
data class RegisterRequest(
    val username: String,
    val email: String,
    val password: String,
    val emailCode: String
)

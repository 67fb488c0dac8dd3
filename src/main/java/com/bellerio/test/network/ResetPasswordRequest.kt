/*
 * Password reset request sending email, reset token and new password.
 */
package com.bellerio.test.network

data class ResetPasswordRequest(
    val email: String,
    val resetToken: String,
    val newPassword: String
)

/*
 * Logs in with the same name and password, for when registration returned no token, and hands the
 * login response back to the caller unchanged.
 */
package com.bellerio.test.viewmodel

import com.bellerio.test.network.AuthResponse
import com.bellerio.test.network.LoginRequest
import com.bellerio.test.utils.L

internal class RegisterFallbackAction(
    private val viewModel: UserViewModel,
    private val name: String,
    private val password: String,
) {
    suspend operator fun invoke(): AuthResponse {
        L.i("Register returned no token, fallback to login for: $name")
        return viewModel.apiService.login(LoginRequest(name = name, password = password))
    }
}

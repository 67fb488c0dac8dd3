package com.bellerio.test.network

import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path

interface UserApiService {
    /**
     * Leading slashes make Retrofit resolve these paths from the host root and ignore any path in
     * the base URL.
     */
    @POST("/api/users/login")
    suspend fun login(@Body request: LoginRequest): AuthResponse

    @POST("/api/users/register")
    suspend fun register(@Body request: RegisterRequest): AuthResponse

    @POST("/api/users/recover/verify")
    suspend fun recoverVerify(@Body request: RecoverVerifyRequest): RecoverVerifyResponse

    @POST("/api/users/recover/reset")
    suspend fun resetPassword(@Body request: ResetPasswordRequest): SimpleResult

    @GET("/api/users/me")
    suspend fun getCurrentUser(): UserDto

    @PUT("/api/users/me/daily-defaults")
    suspend fun updateDailyDefaults(@Body request: DailyDefaultsRequest): UserDto

    @PUT("/api/users/me/focus-settings")
    suspend fun updateFocusSettings(@Body request: FocusSettingsRequest): UserDto

    @POST("/api/users/email-code")
    suspend fun sendEmailCode(@Body request: EmailCodeRequest): SimpleResult

    @Multipart
    @POST("/api/users/me/avatar")
    suspend fun uploadAvatar(@Part file: MultipartBody.Part): UserDto

    /**
     * This targets a user by explicit id, while the other profile updates go through /me.
     */
    @PUT("/api/users/{id}")
    suspend fun updateUser(@Path("id") id: String, @Body user: UserDto): UserDto
}

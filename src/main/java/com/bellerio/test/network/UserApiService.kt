/*
 * Defines Retrofit endpoints for login, registration, password recovery, profile and settings
 * updates, email codes and avatar upload, and maps the returned UserDto into the app's User model.
 * Most profile endpoints reply with a UserDto. toUser converts it by replacing each missing value
 * with a fixed default, today's date or a random id, so the User it builds has non-null values for
 * everything except avatarUrl and vipExpiryDate.
 */
package com.bellerio.test.network

import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import com.bellerio.test.data.model.User
import java.time.LocalDate
import java.util.UUID

interface UserApiService {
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

    /**
     * The caller builds the MultipartBody.Part for the file, and the server replies with the
     * updated user.
     */
    @Multipart
    @POST("/api/users/me/avatar")
    suspend fun uploadAvatar(@Part file: MultipartBody.Part): UserDto

    @PUT("/api/users/{id}")
    suspend fun updateUser(@Path("id") id: String, @Body user: UserDto): UserDto
}

/**
 * Example: with username null and nickname "  ", the candidate is blank, so resolvedUsername
 * becomes fallbackUsername, while nickname keeps "  " because it is non-null.
 */
fun UserDto.toUser(fallbackUsername: String = ""): User {
    // Username falls back to nickname when null; a blank result uses the fallback.
    val resolvedUsername = (username ?: nickname)?.takeIf { it.isNotBlank() } ?: fallbackUsername
    // A null id gets a new random UUID on every call, and a null registrationDate takes today's
    // date. A null levelTargetPoints is level times LEVEL_TARGET_FACTOR, so level 3 gives 3 *
    // LEVEL_TARGET_FACTOR.
    return User(
        id = id?.toString() ?: UUID.randomUUID().toString(),
        username = resolvedUsername,
        nickname = nickname ?: resolvedUsername,
        email = email.orEmpty(),
        avatarUrl = avatarUrl,
        bio = bio.orEmpty(),
        province = province.orEmpty(),
        city = city.orEmpty(),
        district = district.orEmpty(),
        address = address.orEmpty(),
        isVip = isVip ?: false,
        vipExpiryDate = vipExpiryDate,
        registrationDate = registrationDate ?: LocalDate.now(),
        currentPoints = currentPoints ?: 0,
        totalPoints = totalPoints ?: 0,
        availablePoints = availablePoints ?: 0,
        coins = coins ?: 0,
        level = level ?: 1,
        levelTargetPoints = levelTargetPoints ?: ((level ?: 1) * User.LEVEL_TARGET_FACTOR),
        defaultDailyScore = defaultDailyScore ?: User.DEFAULT_DAILY_SCORE,
        defaultReward = defaultReward ?: User.DEFAULT_DAILY_REWARD,
        focusDurationSeconds = focusDurationSeconds ?: User.DEFAULT_FOCUS_DURATION,
        focusScorePerMinute = focusScorePerMinute ?: User.DEFAULT_FOCUS_SCORE,
    )
}

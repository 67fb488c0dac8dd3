/*
 * Models an authentication reply whose profile arrives either as a nested user or as flat
 * top-level fields. resolveUser merges both shapes into one UserDto, and isSuccess falls back on
 * it when no explicit success flag is present.
 */
package com.bellerio.test.network

import java.time.LocalDate

/**
 * Every field defaults to null, so a reply carrying any subset of these keys still constructs.
 */
data class AuthResponse(
    val success: Boolean? = null,
    val message: String? = null,
    val token: String? = null,
    val user: UserDto? = null,
    val id: Int? = null,
    val username: String? = null,
    val nickname: String? = null,
    val email: String? = null,
    val avatarUrl: String? = null,
    val bio: String? = null,
    val isVip: Boolean? = null,
    val vipExpiryDate: LocalDate? = null,
    val registrationDate: LocalDate? = null,
    val currentPoints: Int? = null,
    val totalPoints: Int? = null,
    val availablePoints: Int? = null,
    val coins: Int? = null,
    val level: Int? = null,
    val levelTargetPoints: Int? = null,
    val defaultDailyScore: Int? = null,
    val defaultReward: String? = null
) {
    // Returns the nested user, or builds one from the top-level profile fields if present.
    fun resolveUser(): UserDto? {
        user?.let { return it }
        // An id or a non-blank username counts as an inline profile; for example, a reply with
        // only email set resolves to null.
        val hasInlineProfile = id != null || !username.isNullOrBlank()
        if (!hasInlineProfile) return null
        return UserDto(
            id = id,
            username = username,
            nickname = nickname,
            email = email,
            avatarUrl = avatarUrl,
            bio = bio,
            currentPoints = currentPoints,
            totalPoints = totalPoints,
            availablePoints = availablePoints,
            coins = coins,
            level = level,
            levelTargetPoints = levelTargetPoints,
            isVip = isVip,
            vipExpiryDate = vipExpiryDate,
            registrationDate = registrationDate,
            defaultDailyScore = defaultDailyScore,
            defaultReward = defaultReward
        )
    }

    /**
     * An explicit success value wins, even false while a user is present; otherwise success means
     * a user could be resolved.
     */
    val isSuccess: Boolean
        get() = success ?: (resolveUser() != null)
}

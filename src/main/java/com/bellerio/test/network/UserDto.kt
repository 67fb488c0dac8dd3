/*
 * Holds one user's profile, location, points, coins, level, VIP status and focus settings as a
 * single immutable value for the network layer, with calendar fields stored as dates without a
 * time.
 */
package com.bellerio.test.network

import java.time.LocalDate

/**
 * Every property is nullable and defaults to null, so an instance can be built from any subset of
 * fields, and an unset count or flag reads as null, not zero or false.
 */
data class UserDto(
    val id: Int? = null,
    val username: String? = null,
    val nickname: String? = null,
    val email: String? = null,
    val avatarUrl: String? = null,
    val bio: String? = null,
    val province: String? = null,
    val city: String? = null,
    val district: String? = null,
    val address: String? = null,
    val currentPoints: Int? = null,
    val todayPoints: Int? = null,
    val todayPointsDate: LocalDate? = null,
    val totalPoints: Int? = null,
    val availablePoints: Int? = null,
    val coins: Int? = null,
    val level: Int? = null,
    val levelTargetPoints: Int? = null,
    val isVip: Boolean? = null,
    val vipExpiryDate: LocalDate? = null,
    val isDeleted: Boolean? = null,
    val status: Int? = null,
    val registrationDate: LocalDate? = null,
    val defaultDailyScore: Int? = null,
    val defaultReward: String? = null,
    val focusDurationSeconds: Int? = null,
    val focusScorePerMinute: Int? = null
)

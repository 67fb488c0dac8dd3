@file:JvmName("UserApiServiceKt")

package com.bellerio.test.network

import com.bellerio.test.data.model.User
import java.time.LocalDate
import java.util.UUID

/**
 * A missing id gets a new random UUID, so converting the same id-less DTO twice gives two
 * different ids.
 */
fun UserDto.toUser(fallbackUsername: String = ""): User {
    // Username falls back to nickname when null; a blank result uses the fallback.
    val resolvedUsername = (username ?: nickname)?.takeIf { it.isNotBlank() } ?: fallbackUsername
    // A missing levelTargetPoints becomes level times 100, so level 3 gives 300. A null
    // registrationDate becomes today. A blank but non-null nickname is kept as is.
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
        levelTargetPoints = levelTargetPoints ?: ((level ?: 1) * 100),
        defaultDailyScore = defaultDailyScore ?: 200,
        defaultReward = defaultReward ?: "休息一下",
        focusDurationSeconds = focusDurationSeconds ?: 1500,
        focusScorePerMinute = focusScorePerMinute ?: 1,
    )
}

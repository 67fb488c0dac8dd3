package com.bellerio.test.viewmodel

import com.bellerio.test.data.model.User
import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * 注册成功提示：根据 VIP 有效期和金币数量生成文案。
 */
fun buildRegisterGiftNotice(
    user: User,
    today: LocalDate = LocalDate.now(),
): String {
    val vipExpiry = user.vipExpiryDate
    val coins = user.coins
    val coinPart = if (coins > 0) " + $coins 金币" else ""
    if (vipExpiry == null || vipExpiry.isBefore(today)) {
        return if (coins > 0) {
            "注册成功！已赠送 $coins 金币"
        } else {
            "注册成功，已自动登录"
        }
    }

    // Checked before the day count, so permanent VIP shows neither a day count nor an expiry date.
    if (user.isPermanentVip) {
        return "注册成功！已赠送永久 VIP 会员$coinPart"
    }

    // An expiry 30 days after today gives 30. An expiry of today gives 0, which takes the else
    // branch.
    val days = ChronoUnit.DAYS.between(today, vipExpiry)
    val expiryHint = "有效期至 $vipExpiry"
    return when {
        days > 0 -> "注册成功！已赠送 $days 天 VIP 会员$coinPart，$expiryHint"
        else -> "注册成功！VIP 会员已开通$coinPart，$expiryHint"
    }
}

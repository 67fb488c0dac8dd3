/*
 * Carries one points or coin change notice: the amount, the balance after it, text fields and a
 * type code. The companion holds the type and currency codes that the two helper methods compare
 * against. isCoin checks the currency code, and getSourceLabel turns the type into a display
 * label.
 */
package com.bellerio.test.network

/** 积分变动通知 */
data class PointsNoticeDto(
    val id: Long = 0,
    val type: String? = null,          // 见 TYPE_*
    val points: Int = 0,
    val currency: String? = null,      // POINT / COIN
    val title: String? = null,
    val message: String? = null,
    val balanceAfter: Int? = null,
    val createdAt: String? = null,
) {
    /**
     * Both helpers use exact, case-sensitive string equality against these constants, so a type
     * such as "ad" or a currency such as "coin" is not recognised.
     */
    companion object {
        // ===== 经济账 =====
        const val TYPE_REDEEM = "REDEEM"                          // 金币兑换
        const val TYPE_CHALLENGE_REWARD = "CHALLENGE_REWARD"      // 挑战赛奖励

        // ===== 行动触发 =====
        const val TYPE_AD = "AD"                                  // 看广告奖励
        const val TYPE_BADGE = "BADGE"                            // 勋章奖励
        const val TYPE_SHARE = "SHARE"                            // 分享奖励
        const val TYPE_FEEDBACK = "FEEDBACK"                      // 建议反馈
        const val TYPE_VERSION = "VERSION"                        // 版本更新

        // ===== 关系 / 运气 =====
        const val TYPE_FRIEND_GIFT = "FRIEND_GIFT"                // 好友赠送
        const val TYPE_LOTTERY = "LOTTERY"                        // 幸运盲盒

        // ===== 管理员 / 官方 =====
        const val TYPE_ADMIN_GRANT = "ADMIN_GRANT"                // 管理员发放
        const val TYPE_ACTIVITY = "ACTIVITY"                      // 官方活动

        // ===== currency 字段值 =====
        const val CURRENCY_POINT = "POINT"
        /**
         * isCoin is true only for this value, so a null currency, POINT or any other string counts
         * as not coin.
         */
        const val CURRENCY_COIN = "COIN"
    }

    /** 是否为金币 */
    fun isCoin(): Boolean = currency == CURRENCY_COIN

    /**
     * 类型对应的来源标签。
     * 未识别类型返回 null。
     */
    fun getSourceLabel(): String? = when (type) {
        // Every TYPE_ constant has a label here, so null comes back only for a null type or a code
        // outside this set, and callers must handle that null.
        TYPE_AD -> "看广告奖励"
        TYPE_SHARE -> "分享奖励"
        TYPE_FRIEND_GIFT -> "好友赠送"
        TYPE_FEEDBACK -> "建议反馈"
        TYPE_VERSION -> "版本更新"
        TYPE_LOTTERY -> "幸运盲盒"
        TYPE_REDEEM -> "金币兑换"
        TYPE_BADGE -> "勋章奖励"
        TYPE_ADMIN_GRANT -> "管理员发放"
        TYPE_CHALLENGE_REWARD -> "挑战赛奖励"
        TYPE_ACTIVITY -> "官方活动"
        else -> null
    }
}

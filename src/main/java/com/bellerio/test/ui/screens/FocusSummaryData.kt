package com.bellerio.test.ui.screens

// ── 专注结束页 ────────────────────────────────────────────────────────────
/**
 * 专注结束概览数据
 *
 * @param elapsedSeconds 本次实际专注秒数
 * @param achieved       是否达成目标
 * @param countUp        是否为正计时结束
 * @param currentStreak  当前连续天数
 * @param nickname       昵称
 * @param todoCount      今日待办数量
 */
data class FocusSummaryData(
    val elapsedSeconds: Int,
    val achieved: Boolean,
    val countUp: Boolean = false,
    val currentStreak: Int = 0,
    val nickname: String = "同学",
    val todoCount: Int = 0
) {
    /** 人性化专注时长 */
    val durationLabel: String
        get() = formatSummaryDuration(elapsedSeconds)

    /** 鼓励语：按档次和状态动态生成 */
    val encourageText: String
        get() = when {
            // Checked first, so an achieved goal wins even on count-up sessions.
            achieved  -> "目标达成，专注力拉满！"
            // Count-up sessions never reach the duration tiers, whatever their length.
            countUp   -> "自由专注，按自己的节奏来。"
            // 1500 s is 25 minutes; this must precede the 600 s tier.
            elapsedSeconds >= 1500 -> "沉下心的每一分钟，都算数。"
            elapsedSeconds >= 600  -> "完成了一次不错的专注，继续保持。"
            else -> "迈出第一步就已经很棒，下次再久一点。"
        }
}

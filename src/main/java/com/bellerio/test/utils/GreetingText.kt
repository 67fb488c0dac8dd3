package com.bellerio.test.utils

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/** 学习间打招呼：气泡显示时长（毫秒）——满 5 秒后消失。 */
const val GREETING_SHOW_MS = 5000L

/** 气泡最短剩余显示时长（毫秒）。 */
const val GREETING_MIN_SHOW_MS = 1500L

/** 气泡内容最大字符数（按 Unicode 码点计，emoji 等算 1 个字）。 */
const val GREETING_MAX_LENGTH = 10

/** 预设招呼（10 字以内）。 */
val GREETING_PRESETS = listOf("一起加油鸭", "今天也要冲", "保持专注呀", "你好，同学", "安静共学中", "同自习共进步")

/** 按 Unicode 码点计数（一个 emoji 计 1）。 */
fun greetingCodePointCount(text: String): Int = text.codePointCount(0, text.length)

/** 清洗输入：去首尾空白，超出 10 字截断到 10 个码点。 */
fun sanitizeGreetingContent(raw: String): String {
    val t = raw.trim()
    if (greetingCodePointCount(t) <= GREETING_MAX_LENGTH) return t
    // offsetByCodePoints keeps surrogate pairs whole, so an emoji is never split.
    val end = t.offsetByCodePoints(0, GREETING_MAX_LENGTH)
    return t.substring(0, end)
}

/**
 * 气泡剩余显示时长：自 [sentAtMillis] 起总共显示 [GREETING_SHOW_MS]（满 5 秒），最短 1.5 秒。
 */
fun greetingBubbleRemainMillis(sentAtMillis: Long, nowMillis: Long): Long {
    // Elapsed time is clamped to 0..5000, so a future sentAt gives the full 5000. Sent 4 s ago
    // gives 1000, which is raised to 1500.
    val left = (GREETING_SHOW_MS - (nowMillis - sentAtMillis).coerceIn(0L, GREETING_SHOW_MS))
    return left.coerceAtLeast(GREETING_MIN_SHOW_MS)
}

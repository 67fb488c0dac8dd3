package com.bellerio.test.service

/**
 * 纯计算：当前已专注秒数。pauseStartMs>0 表示正在暂停中，按暂停起点封顶。
 */
internal fun elapsedSecondsAt(
    nowMs: Long,
    startMs: Long,
    pausedAccumMs: Long,
    pauseStartMs: Long
): Int {
    if (startMs <= 0L) return 0
    val effectiveNow = if (pauseStartMs > 0L) pauseStartMs else nowMs
    // Example: start 10000, paused 5000 and now 75500 give 60500 ms, which truncates to 60.
    val active = effectiveNow - startMs - pausedAccumMs
    return (active.coerceAtLeast(0L) / 1000L).toInt()
}

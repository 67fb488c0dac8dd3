package com.bellerio.test.viewmodel

/**
 * One particle per 10 coins, clamped: 5 gives 1, 125 gives 12, 500 gives 30.
 */
fun badgeCoinParticleCount(coins: Int): Int = (coins / 10).coerceIn(1, 30)

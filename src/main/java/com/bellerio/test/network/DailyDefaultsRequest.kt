/*
 * Request body for the default daily score and reward, where an unset field stays null.
 */
package com.bellerio.test.network

data class DailyDefaultsRequest(
    val defaultDailyScore: Int? = null,
    val defaultReward: String? = null
)

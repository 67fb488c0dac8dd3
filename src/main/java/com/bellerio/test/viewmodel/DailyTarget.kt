/*
 * Plain value holding a daily target's score and its reward text.
 */
package com.bellerio.test.viewmodel

data class DailyTarget(
    val score: Int,
    val reward: String
)

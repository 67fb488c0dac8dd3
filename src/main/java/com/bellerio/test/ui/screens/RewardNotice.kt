/*
 * Bundles a reward text, which may be null, with an integer bonus.
 */
package com.bellerio.test.ui.screens

/**
 * Two notices are equal when both reward and bonus match.
 */
internal data class RewardNotice(val reward: String?, val bonus: Int)

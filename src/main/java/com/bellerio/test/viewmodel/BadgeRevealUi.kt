/*
 * Holds the badge being shown, with its 1-based position among total.
 */
package com.bellerio.test.viewmodel

import com.bellerio.test.network.BadgeItemDto

data class BadgeRevealUi(
    val badge: BadgeItemDto,
    val index: Int,
    val total: Int
)

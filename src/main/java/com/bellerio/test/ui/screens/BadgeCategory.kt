/*
 * Holds a titled group of badges with a grid column count, and recomputes its unlocked and total
 * counts on each read.
 */
package com.bellerio.test.ui.screens

import com.bellerio.test.network.BadgeItemDto

internal data class BadgeCategory(
    val title: String,
    val hint: String,
    val badges: List<BadgeItemDto>,
    /** 网格列数 */
    val columns: Int,
) {
    /**
     * An unlocked flag of null counts as locked.
     */
    val unlocked: Int get() = badges.count { it.unlocked == true }
    val total: Int get() = badges.size
}

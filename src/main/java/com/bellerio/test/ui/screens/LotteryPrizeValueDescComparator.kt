package com.bellerio.test.ui.screens

import com.bellerio.test.network.LotteryPrizeDto

// Orders prizes by value, highest first.
class LotteryPrizeValueDescComparator: Comparator<LotteryPrizeDto> {
    /**
     * Swapping b and a reverses natural order, so the largest value comes first.
     */
    override fun compare(a: LotteryPrizeDto, b: LotteryPrizeDto): Int = compareValues(b.value, a.value)
}

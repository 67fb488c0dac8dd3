package com.bellerio.test.ui.screens

import com.bellerio.test.data.model.StudyRoom

// Sorts official rooms before the others.
internal class OfficialFirstComparator<T> : Comparator<T> {
    /**
     * Arguments are swapped because false sorts before true. Both items must be StudyRoom.
     */
    override fun compare(a: T, b: T): Int = compareValues(
        (b as StudyRoom).isOfficial,
        (a as StudyRoom).isOfficial
    )
}

package com.bellerio.test.ui.screens

import com.bellerio.test.data.model.StudyRoom

// Sorts official rooms before the others.
internal class OfficialFirstComparator : Comparator<StudyRoom> {
    /**
     * Arguments are swapped because false sorts before true.
     */
    override fun compare(a: StudyRoom, b: StudyRoom): Int = compareValues(
        b.isOfficial,
        a.isOfficial
    )
}

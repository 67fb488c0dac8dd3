/*
 * Numbers friend pairs 1, 2, 3… by list position and collects those numbers under each user id.
 */
package com.bellerio.test.utils

import com.bellerio.test.data.model.StudyRoomFriendPair

/** 好友对徽章角标：按关系分配 1,2,3,…（同一人牵多对时徽章上显示多个角标）。 */
fun assignFriendBadgeIndexes(pairs: List<StudyRoomFriendPair>): Map<Long, List<Int>> {
    val map = mutableMapOf<Long, MutableList<Int>>()
    pairs.forEachIndexed { i, pair ->
        val n = i + 1
        map.getOrPut(pair.userAId) { mutableListOf() }.add(n)
        // If userAId equals userBId, that id gets the same number twice.
        map.getOrPut(pair.userBId) { mutableListOf() }.add(n)
    }
    return map
}

/*
 * Compares the level last celebrated for this user, kept in LevelCelebrationStore by user id, with
 * the user's current level. When shouldCelebrateLevelUp allows it, the function sets levelUpLevel
 * for the UI and stores the new level.
 */
package com.bellerio.test

import androidx.compose.runtime.MutableState
import com.bellerio.test.data.local.LevelCelebrationStore
import com.bellerio.test.data.model.User
import com.bellerio.test.ui.components.shouldCelebrateLevelUp
import com.bellerio.test.utils.L

internal suspend fun checkLevelUpCelebration(
    activity: MainActivity,
    currentUser: User?,
    levelUpLevel: MutableState<Int?>,
) {
    val user = currentUser ?: return
    // Waits until the user is synced from the server, so an unsynced local level is neither
    // celebrated nor stored.
    if (!activity.userViewModel.isUserSyncedFromServer) return
    val store = LevelCelebrationStore.get(activity)
    val celebrated = store.readCelebratedLevel(user.id)
    when {
        shouldCelebrateLevelUp(celebrated, user.level) -> {
            L.d("Level up: Lv.${celebrated} -> Lv.${user.level}")
            levelUpLevel.value = user.level
            store.markCelebrated(user.id, user.level)
        }
        // Record the current level when nothing is stored yet or the level went down
        celebrated == null || user.level < celebrated ->
            store.markCelebrated(user.id, user.level)
    }
}

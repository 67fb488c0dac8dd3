/*
 * Pushes the loaded streak's currentStreak and todayFocused into the reminder cache, and does
 * nothing when no streak is loaded.
 */
package com.bellerio.test

import com.bellerio.test.reminder.ReminderSettingsStore

internal fun updateFocusCacheFromStreak(activity: MainActivity) {
    val s = activity.streakViewModel.streak ?: return
    ReminderSettingsStore.updateFocusCache(s.currentStreak, s.todayFocused)
}

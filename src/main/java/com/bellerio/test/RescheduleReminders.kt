/*
 * Delegates to ReminderScheduler to reschedule reminders using the activity.
 */
package com.bellerio.test

import com.bellerio.test.reminder.ReminderScheduler

internal suspend fun rescheduleReminders(activity: MainActivity) {
    ReminderScheduler.reschedule(activity)
}

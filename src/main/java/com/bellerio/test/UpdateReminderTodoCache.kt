package com.bellerio.test

import com.bellerio.test.reminder.ReminderSettingsStore

internal suspend fun updateReminderTodoCache(activity: MainActivity) {
    ReminderSettingsStore.updateTodoCache(activity.todoViewModel.todoList)
}

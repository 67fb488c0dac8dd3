package com.bellerio.test

import com.bellerio.test.reminder.ReminderSettingsStore

private suspend fun updateReminderTodoCache(activity: MainActivity) {
    ReminderSettingsStore.updateTodoCache(activity.todoViewModel.todoList)
}

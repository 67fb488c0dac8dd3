package com.bellerio.test.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bellerio.test.data.model.Todo
import com.bellerio.test.utils.L
import java.time.LocalDate
import kotlinx.coroutines.launch

class TodoViewModel(
    ) : ViewModel() {
    /** Add todos for multiple dates (batch mode) */
    fun addTodosForDates(dates: List<LocalDate>, todo: Todo) {
        viewModelScope.launch {
            for (date in dates) {
                val newTodo = todo.copy(id = System.currentTimeMillis().toInt(), date = date)
                try {
                    val addedTodo = repository.add(newTodo)
                    todoList = todoList + addedTodo

                    L.d("Successfully added batch todo for date: $date")
                } catch (e: Exception) {
                    L.e("Failed to add batch todo for date: $date", e)
                }
            }
            // The widget syncs once per batch, after every date was tried, even when some failed.
            syncWidget()
        }
    }
}

package com.bellerio.test.ui.screens

import com.bellerio.test.data.model.Todo

class CompletedTodoKey(private val key: (Todo) -> Any, private val items: List<Todo>) : Function1<Int, Any> {
    /**
     * Maps an index to its item's key; index must be within items.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}

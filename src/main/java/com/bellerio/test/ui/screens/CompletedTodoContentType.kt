package com.bellerio.test.ui.screens

import com.bellerio.test.data.model.Todo

class CompletedTodoContentType(private val contentType: (Todo?) -> Any?, private val items: List<Todo?>) : Function1<Int, Any?> {
    /**
     * Maps an index to its item's content type; index must be within items.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}

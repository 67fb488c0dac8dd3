package com.bellerio.test.ui.screens

import com.bellerio.test.data.model.Todo

internal class TodoPickerItemKey(
    private val key: (Todo) -> Any,
    private val items: List<Todo>
) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}

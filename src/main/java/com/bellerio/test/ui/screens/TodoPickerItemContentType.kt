package com.bellerio.test.ui.screens

import com.bellerio.test.data.model.Todo

internal class TodoPickerItemContentType(
    private val contentType: (Todo) -> Any?,
    private val items: List<Todo>
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

package com.bellerio.test.ui.screens

import com.bellerio.test.data.model.Todo

object TodoItemsNullKey : Function1<Todo?, Nothing?> {
    override fun invoke(p1: Todo?): Nothing? {
        return null
    }
}

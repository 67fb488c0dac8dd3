package com.bellerio.test.ui.screens

import com.bellerio.test.data.model.Todo

object PendingTodoNullContentType : Function1<Todo?, Nothing?> {
    override fun invoke(todo: Todo?): Nothing? {
        return null
    }
}

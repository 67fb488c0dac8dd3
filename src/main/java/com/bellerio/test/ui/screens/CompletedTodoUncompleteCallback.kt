package com.bellerio.test.ui.screens

// Uncomplete callback of a completed todo
internal class CompletedTodoUncompleteCallback(
    private val onUserUpdated: () -> Unit
) : () -> Unit {
    /**
     * Forwards to onUserUpdated, passing no arguments from the caller.
     */
    override fun invoke() {
        onUserUpdated()
    }
}

package com.bellerio.test.ui.screens

// Uncomplete callback alternate
internal class UncompleteSuccessCallbackAlt(
    private val onUserUpdated: () -> Unit
) : () -> Unit {
    /**
     * Forwards to onUserUpdated, passing no arguments from the caller.
     */
    override fun invoke() {
        onUserUpdated()
    }
}

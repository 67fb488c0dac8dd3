/*
 * Adapts an activity into a no-argument function that returns its view-model store, read on every
 * call.
 */
package com.bellerio.test

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

private class ViewModelStoreProducer(
    private val activity: ComponentActivity,
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        return activity.viewModelStore
    }
}

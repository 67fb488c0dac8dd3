/*
 * Cleanup result for a DisposableEffect. When disposed, it removes the lifecycle observer from the
 * owner's lifecycle and sets SoundSettings.focusScreenVisible back to false.
 */
package com.bellerio.test.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import com.bellerio.test.utils.SoundSettings

internal class FocusScreenObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {

    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        SoundSettings.focusScreenVisible = false
    }
}

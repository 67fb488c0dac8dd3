/*
 * Cleanup result for a DisposableEffect. When disposed, it calls AmbientSound.stop() and sets the
 * view model's four event callbacks to null, so the view model stops holding the screen's
 * handlers.
 */
package com.bellerio.test.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import com.bellerio.test.utils.AmbientSound
import com.bellerio.test.viewmodel.FocusViewModel

internal class FocusScreenViewModelDisposable(
    private val viewModel: FocusViewModel
) : DisposableEffectResult {

    override fun dispose() {
        AmbientSound.stop()
        viewModel.onMinuteEarned = null
        viewModel.onUserChanged = null
        viewModel.onFocusBonus = null
        viewModel.onFocusFinished = null
    }
}

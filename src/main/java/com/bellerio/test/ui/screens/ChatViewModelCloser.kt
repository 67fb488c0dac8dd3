package com.bellerio.test.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import com.bellerio.test.viewmodel.ChatViewModel

/**
 * Closes the chat when the effect leaves composition or its keys change.
 */
class ChatViewModelCloser(viewModel: ChatViewModel) : DisposableEffectResult {
  private val viewModel: ChatViewModel
  override fun dispose() {
    this.viewModel.closeChat()
  }

  init {
    this.viewModel = viewModel
  }
}

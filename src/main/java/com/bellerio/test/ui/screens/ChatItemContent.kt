package com.bellerio.test.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.bellerio.test.data.model.ChatMessageUi
import com.bellerio.test.viewmodel.ChatViewModel

/**
 * Draws one chat row as MessageBubble; items must hold only ChatMessageUi values.
 */
class ChatItemContent(
  private val items: List<*>,
  private val peerName: String,
  private val peerAvatar: String,
  private val viewModel: ChatViewModel,
  private val peerId: Long,
  private val onOpenRoom: Function1<Int,Unit>,
) : Function4<LazyItemScope,Int,Composer,Int,Unit> {
  override fun invoke(
    scope: LazyItemScope,
    index: Int,
    composer: Composer,
    changed: Int,
  ) {
    sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
    var dirty = changed
    // When the caller left the scope bits unset, ask the composer and record changed (4) or
    // unchanged (2).
    if ((changed and 6) == 0) {
      dirty = dirty or if (composer.changed(scope)) 4 else 2
    }
    // Same check for index: 32 means changed, 16 means unchanged.
    if ((changed and 48) == 0) {
      dirty = dirty or if (composer.changed(index)) 32 else 16
    }
    // The body is skipped only when the masked bits equal 146, the pattern where scope and index
    // both read unchanged; bit 1 is passed as the force flag.
    if (composer.shouldExecute((dirty and 147) != 146, dirty and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
      }

      // Throws if the entry is not a ChatMessageUi.
      val message = items[index] as ChatMessageUi
      composer.startReplaceGroup(1307337874)
      sourceInformation(composer, "CN(message)*137@5163L36,133@4961L317:ChatScreen.kt#xgazb7")
      sourceInformationMarkerStart(composer, -373463624, "CC(remember):ChatScreen.kt#9igjgp")
      // The retry callback captures all three values, so it is rebuilt only when one of them
      // changes, and MessageBubble otherwise gets the same lambda.
      val invalid = composer.changedInstance(viewModel) or composer.changed(peerId) or composer.changed(message)
      var onRetry = composer.rememberedValue()
      // Composer.Empty means nothing has been stored yet, as on first composition.
      if (!invalid && onRetry !== Composer.Empty) {
        onRetry = onRetry as Function0<Unit>
      } else {
        onRetry = fun() { viewModel.retry(peerId, message) }
        composer.updateRememberedValue(onRetry)
      }

      sourceInformationMarkerEnd(composer)
      MessageBubble(message, peerName, peerAvatar, onRetry as Function0<Unit>, onOpenRoom, composer, 0)
      composer.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      // Nothing changed, so the previous output for this row is kept.
      composer.skipToGroupEnd()
    }
  }
}

package com.bellerio.test.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.bellerio.test.data.model.Asset
import com.bellerio.test.viewmodel.AssetViewModel

/**
 * Draws one Asset row; items must hold only Asset values.
 */
class CostItemContent(
  private val items: List<*>,
  private val viewModel: AssetViewModel,
  private val editingAssetDelegate: MutableState<Asset?>,
  private val assetToDeleteDelegate: MutableState<Asset?>,
) : Function4<LazyItemScope,Int,Composer,Int,Unit> {
  override fun invoke(
    scope: LazyItemScope,
    index: Int,
    composer: Composer,
    changed: Int,
  ) {
    sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
    var dirty = changed
    // Ask the composer about scope only if the caller gave no answer: 4 is changed, 2 is
    // unchanged.
    if ((changed and 6) == 0) {
      dirty = dirty or if (composer.changed(scope)) 4 else 2
    }
    if ((changed and 48) == 0) {
      dirty = dirty or if (composer.changed(index)) 32 else 16
    }
    // The row is skipped only when scope and index both read unchanged and recomposition is not
    // forced.
    if (composer.shouldExecute((dirty and 147) != 146, dirty and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
      }

      // Throws if the entry is not an Asset.
      val asset = items[index] as Asset
      composer.startReplaceGroup(1472516036)
      sourceInformation(
        composer,
				"CN(asset)*58@2837L118,61@2991L24,62@3065L25,56@2738L386:CostScreen.kt#xgazb7",
      )
      sourceInformationMarkerStart(composer, 1987166067, "CC(remember):CostScreen.kt#9igjgp")
      // onUpdate captures only the view model, so it survives changes to the asset.
      var invalid = composer.changedInstance(viewModel)
      var onUpdate = composer.rememberedValue()
      if (!invalid && onUpdate !== Composer.Empty) {
        onUpdate = onUpdate as Function1<Asset, Unit>
      } else {
        onUpdate = fun(updatedAsset: Asset) { viewModel.updateAsset(updatedAsset) }
        composer.updateRememberedValue(onUpdate)
      }

      sourceInformationMarkerEnd(composer)
      sourceInformationMarkerStart(composer, 1987170901, "CC(remember):CostScreen.kt#9igjgp")
      // Edit and delete capture this row's asset, so each is rebuilt when a different asset
      // instance arrives.
      invalid = composer.changedInstance(asset)
      var onEdit = composer.rememberedValue()
      if (!invalid && onEdit !== Composer.Empty) {
        onEdit = onEdit as Function0<Unit>
      } else {
        // Puts this row's asset into the shared editing state.
        onEdit = fun() { editingAssetDelegate.value = asset }
        composer.updateRememberedValue(onEdit)
      }

      sourceInformationMarkerEnd(composer)
      sourceInformationMarkerStart(composer, 1987173270, "CC(remember):CostScreen.kt#9igjgp")
      invalid = composer.changedInstance(asset)
      var onDelete = composer.rememberedValue()
      if (!invalid && onDelete !== Composer.Empty) {
        onDelete = onDelete as Function0<Unit>
      } else {
        // Puts this row's asset into the shared pending-delete state.
        onDelete = fun() { assetToDeleteDelegate.value = asset }
        composer.updateRememberedValue(onDelete)
      }

      sourceInformationMarkerEnd(composer)
      AssetItem(
        asset,
        onUpdate as Function1<Asset, Unit>,
        onEdit as Function0<Unit>,
        onDelete as Function0<Unit>,
        composer,
        Asset.`$stable`,
      )
      composer.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }
}

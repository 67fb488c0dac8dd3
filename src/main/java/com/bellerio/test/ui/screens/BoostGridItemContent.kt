/*
 * Draws one grid cell's product card; its redeem action only writes the product into the shared
 * confirmProduct state.
 */
package com.bellerio.test.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.bellerio.test.network.MallProductDto
import com.bellerio.test.viewmodel.MallViewModel

class BoostGridItemContent(
    private val items: List<MallProductDto>,
    private val coins: Int,
    private val viewModel: MallViewModel,
    private val confirmProduct: MutableState<MallProductDto?>
) {
    @Composable
    fun Content(scope: LazyGridItemScope, i: Int) {
        val dto = items[i]
        // Equal balance counts as enough: 100 coins covers a 100-coin product.
        val enough = coins >= dto.coins
        val redeeming = viewModel.redeemingId != null && viewModel.redeemingId == dto.id
        // Keyed on dto, so the action is reused across recompositions until the item's product
        // changes.
        val onRedeem = remember(dto) { ConfirmBoostAction(dto, confirmProduct) }
        MallProductCard(
            product = dto,
            enough = enough,
            redeeming = redeeming,
            onRedeem = onRedeem
        )
    }
}

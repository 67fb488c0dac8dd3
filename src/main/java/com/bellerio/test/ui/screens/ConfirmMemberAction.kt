/*
 * When invoked, replaces whatever product the shared MutableState holds with its own, so state
 * readers recompose.
 */
package com.bellerio.test.ui.screens

import androidx.compose.runtime.MutableState

import com.bellerio.test.network.MallProductDto

internal class ConfirmMemberAction(
    private val product: MallProductDto,
    private val confirmProduct: MutableState<MallProductDto?>
): () -> Unit {
    override fun invoke() {
        confirmProduct.value = product
    }
}

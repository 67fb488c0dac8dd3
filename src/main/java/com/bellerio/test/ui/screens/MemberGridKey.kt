/*
 * Maps an index to its product's key using the captured list and key function.
 */
package com.bellerio.test.ui.screens

import com.bellerio.test.network.MallProductDto

class MemberGridKey(
    private val key: ((MallProductDto) -> Any),
    private val items: List<MallProductDto>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}

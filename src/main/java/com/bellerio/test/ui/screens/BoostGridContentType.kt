/*
 * Turns a per-product content-type function into an index lookup over the captured product list.
 */
package com.bellerio.test.ui.screens

import com.bellerio.test.network.MallProductDto

class BoostGridContentType(
    private val contentType: ((MallProductDto) -> Any?),
    private val items: List<MallProductDto>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}

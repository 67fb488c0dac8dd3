package com.bellerio.test.ui.screens

import com.bellerio.test.network.MallProductDto

/**
 * Maps a grid index to that product's content type, which may be null.
 */
class MallGridContentTypeA(
    private val contentType: ((MallProductDto) -> Any?),
    private val items: List<MallProductDto>
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        return contentType(items[p1])
    }
}

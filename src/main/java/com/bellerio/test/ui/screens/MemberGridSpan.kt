/*
 * Adapts a per-product span function to an index-based one, passing the span scope through; the
 * list must cover every index the grid asks for.
 */
package com.bellerio.test.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.bellerio.test.network.MallProductDto

class MemberGridSpan(
    private val span: (LazyGridItemSpanScope, MallProductDto) -> GridItemSpan,
    private val items: List<MallProductDto>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span(scope, items[index])
    }
}

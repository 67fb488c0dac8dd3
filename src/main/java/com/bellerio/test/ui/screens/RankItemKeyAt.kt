/*
 * Maps a lazy-list index to the non-null key of the item at that index.
 */
package com.bellerio.test.ui.screens

internal class RankItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}

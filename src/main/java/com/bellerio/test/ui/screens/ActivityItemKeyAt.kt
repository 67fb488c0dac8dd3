/*
 * Maps a lazy-list index to the key computed from the item at that index.
 */
package com.bellerio.test.ui.screens

private class ActivityItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}

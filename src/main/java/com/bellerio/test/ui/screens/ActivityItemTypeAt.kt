/*
 * Maps a lazy-list index to the content type computed from the item at that index.
 */
package com.bellerio.test.ui.screens

internal class ActivityItemTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/*
 * Turns a list index into the content type of the item there.
 */
package com.bellerio.test.ui.screens

internal class RealtimeItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

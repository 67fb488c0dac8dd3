/*
 * Turns a per-item content-type function into a lookup by list index; an index outside items
 * throws.
 */
package com.bellerio.test.ui.screens

class HelpItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}

/*
 * Turns a per-item key function into a non-null key lookup by list index.
 */
package com.bellerio.test.ui.screens

class HelpItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}

/*
 * Turns a key function over items into one over indexes by reading items[index] first.
 */
package com.bellerio.test.ui.screens

internal class FocusFinishDialogItemKey(
    private val key: Function1<Any?, Any>,
    private val items: List<*>
) : Function1<Int, Any> {

    override operator fun invoke(index: Int): Any = key(items[index])
}

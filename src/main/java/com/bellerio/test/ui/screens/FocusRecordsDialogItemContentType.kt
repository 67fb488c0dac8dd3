/*
 * Turns a content-type function over items into one over list indexes by looking up items[index]
 * first.
 */
package com.bellerio.test.ui.screens

internal class FocusRecordsDialogItemContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<*>
) : Function1<Int, Any?> {

    override operator fun invoke(index: Int): Any? = contentType(items[index])
}

/*
 * Content-type function that returns null for every item, so all items share one type.
 */
package com.bellerio.test.ui.screens

internal object FocusFinishDialogItemDefaultType : Function1<Any?, Any?> {

    override operator fun invoke(item: Any?): Any? = null
}

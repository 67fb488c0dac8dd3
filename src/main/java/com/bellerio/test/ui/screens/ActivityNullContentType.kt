/*
 * Returns null as the content type for any item passed in.
 */
package com.bellerio.test.ui.screens

internal object ActivityNullContentType : Function1<Any?, Any?> {
    override fun invoke(it: Any?) = null
}

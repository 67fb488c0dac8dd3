package com.bellerio.test.ui.screens

/**
 * Gives null as the content type for any item passed in.
 */
internal object RankNullContentType : Function1<Any?, Any?> {
    override fun invoke(it: Any?) = null
}

package com.bellerio.test.ui.screens

/**
 * Gives null as the key for any item passed in.
 */
internal object RankNullItemKey : Function1<Any?, Any?> {
    override fun invoke(it: Any?) = null
}

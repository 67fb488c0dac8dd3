package com.bellerio.test.ui.screens

/**
 * Gives no key for any item, because every call returns null.
 */
internal object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}

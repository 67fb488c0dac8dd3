package com.bellerio.test.ui.screens

/**
 * Gives no content type for any item, because every call returns null.
 */
internal object RealtimeNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}

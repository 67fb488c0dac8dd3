package com.bellerio.test.ui.screens

/**
 * Ignores its argument and always returns null.
 */
object MemberGridNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}

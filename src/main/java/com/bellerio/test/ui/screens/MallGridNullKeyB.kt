package com.bellerio.test.ui.screens

/**
 * Ignores its argument and always returns null.
 */
object MallGridNullKeyB : (Any?) -> Nothing? {
    override fun invoke(p1: Any?) = null
}

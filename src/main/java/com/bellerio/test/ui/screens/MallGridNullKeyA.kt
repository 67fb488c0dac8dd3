package com.bellerio.test.ui.screens

/**
 * Ignores its argument and always returns null.
 */
object MallGridNullKeyA : (Any?) -> Nothing? {
    override fun invoke(p1: Any?) = null
}

/*
 * A singleton function that maps any item to null.
 */
package com.bellerio.test.ui.screens

private object NoItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}

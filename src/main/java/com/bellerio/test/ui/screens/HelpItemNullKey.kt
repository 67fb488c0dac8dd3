package com.bellerio.test.ui.screens

/**
 * Key function that yields null for every item, whatever it holds.
 */
val HelpItemNullKey = { _: Any? -> null }

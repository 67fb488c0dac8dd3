package com.bellerio.test.ui.screens

/**
 * Content-type function that yields null for every item, whatever it holds.
 */
val HelpItemNullContentType = { _: Any? -> null }

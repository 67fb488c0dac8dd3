package com.bellerio.test.ui.screens

/**
 * Returns null for every item, so no item gets an explicit content type.
 */
object CostItemNullContentType : Function1<Any?, Nothing?> {
  override fun invoke(it: Any?) = null
}

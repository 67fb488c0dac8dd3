package com.bellerio.test.ui.screens

/**
 * Returns null for every item, so no item gets an explicit key.
 */
object ChatItemNoKey : Function1<Any?, Any?> {
  override fun invoke(it: Any?) = null
}

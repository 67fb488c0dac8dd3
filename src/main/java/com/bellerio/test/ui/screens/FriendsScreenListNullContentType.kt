package com.bellerio.test.ui.screens

// Default content type: every item gets null.
object FriendsScreenListNullContentType : (Any?) -> Nothing? {
  /**
   * The item is ignored, so all rows share one type and can reuse each other's layout.
   */
  override fun invoke(it: Any?) : Nothing? = null
}

/*
 * Turns a list index into the key its item yields.
 */
package com.bellerio.test.ui.screens

class FriendRequestKey(private val items: List<Any?>, private val key: (item: Any?) -> Any) : (Int) -> Any {
  override fun invoke(index: Int) : Any = key(items[index])
}

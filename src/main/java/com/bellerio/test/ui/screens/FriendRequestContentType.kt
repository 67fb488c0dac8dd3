/*
 * Maps a list index to the content type computed for that item.
 */
package com.bellerio.test.ui.screens

class FriendRequestContentType(private val items: List<Any?>, private val contentType: (item: Any?) -> Any?) : (Int) -> Any? {
  override fun invoke(index: Int) : Any? = contentType(items[index])
}

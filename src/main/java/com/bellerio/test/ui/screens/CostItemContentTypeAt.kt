/*
 * Turns a per-item content-type function into a lookup by index over items.
 */
package com.bellerio.test.ui.screens

class CostItemContentTypeAt(
  private val contentType: Function1<Any?,Any?>,
  private val items: List<*>,
) : Function1<Int,Any?> {
  override fun invoke(index: Int): Any? = contentType(items[index])
}

/*
 * Maps a list index to the key of the item at that index.
 */
package com.bellerio.test.ui.screens

/** 按下标取出条目并计算其 key */
class StudyGoalItemKey(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    /**
     * Throws if itemIndex is out of range.
     */
    override fun invoke(itemIndex: Int): Any = key(items[itemIndex])
}

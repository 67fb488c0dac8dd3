package com.bellerio.test.ui.screens

/** 待办列表条目的默认 key：始终为 null */
object StudyGoalNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

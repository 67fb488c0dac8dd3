package com.bellerio.test.ui.screens

/** 待办列表条目的默认 content type：始终为 null */
object StudyGoalNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

package com.bellerio.test.network

/** A new todo category. */
data class TodoCategoryRequest(val name: String)

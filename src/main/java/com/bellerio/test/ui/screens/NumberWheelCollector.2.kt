package com.bellerio.test.ui.screens

import kotlin.collections.getOrNull
import kotlinx.coroutines.flow.FlowCollector

private class NumberWheelCollector<T>(
    private val values: List<Int>,
    private val onSelected: (Int) -> Unit
) : FlowCollector<Int?> {
    override suspend fun emit(value: Int?) {
        // Null or out-of-range indices are dropped without calling onSelected.
        value ?: return
        values.getOrNull(value)?.let(onSelected)
    }
}

package com.bellerio.test.ui.screens

import kotlinx.coroutines.flow.FlowCollector

/**
 * There is no de-duplication, so the same index emitted twice calls onSelected twice.
 */
internal class NumberWheelCollector<T>(
    private val values: List<Int>,
    private val onSelected: (Int) -> Unit
) : FlowCollector<Int?> {
    // Maps an emitted index to its wheel value, ignoring null or out-of-range indices
    override suspend fun emit(value: Int?) {
        value?.let { index -> values.getOrNull(index)?.let(onSelected) }
    }
}

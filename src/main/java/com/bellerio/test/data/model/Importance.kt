/*
 * Maps the stored importance numbers 1–3 to levels, each with a label resource and a display
 * color.
 */
package com.bellerio.test.data.model

import androidx.annotation.StringRes
import androidx.compose.ui.graphics.Color
import com.bellerio.test.R

/**
 * 重要度：1=LOW、2=MEDIUM、3=HIGH
 */
enum class Importance(val value: Int, @StringRes val labelRes: Int, val color: Color) {
    LOW(1, R.string.importance_low, Color(0xFF4CAF50)),
    MEDIUM(2, R.string.importance_medium, Color(0xFFFF9800)),
    HIGH(3, R.string.importance_high, Color(0xFFF44336));

    companion object {
        /**
         * Any unknown number, such as 0 or 4, falls back to LOW instead of failing.
         */
        fun fromInt(value: Int): Importance = entries.find { it.value == value } ?: LOW
    }
}

/*
 * Carries to-do IDs and a seconds target, defaulting to an empty list and
 * User.DEFAULT_FOCUS_DURATION.
 */
package com.bellerio.test.network

import com.bellerio.test.data.model.User

data class FocusStartRequest(
    val todoIds: List<Int> = emptyList(),
    val targetSeconds: Int = User.DEFAULT_FOCUS_DURATION
)

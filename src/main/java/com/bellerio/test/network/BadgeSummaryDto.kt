/*
 * Carries nullable badge counts (unlocked, total, pending), each null by default.
 */
package com.bellerio.test.network

data class BadgeSummaryDto(val unlocked: Int? = null, val total: Int? = null, val pending: Int? = null)

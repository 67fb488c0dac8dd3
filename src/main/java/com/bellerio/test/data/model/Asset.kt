/*
 * A purchased asset; when omitted, each new instance gets a fresh random UUID id and today's date.
 */
package com.bellerio.test.data.model

import java.time.LocalDate
import java.util.UUID

data class Asset(
    val id: String = UUID.randomUUID().toString(),
    val name: String,                 // 資產名稱
    val price: Double,                // 購入價格
    val purchaseDate: LocalDate = LocalDate.now(), // 購買日期
    val usageCount: Int = 0           // 出現次數
)

package com.bellerio.test.ui.screens

/**
 * 会员套餐选项：标题、价格、天数与折扣文案。
 */
data class VipOption(val title: String, val price: Double, val days: Int, val discount: String)

/*
 * Pairs each payment method with a code and display label.
 */
package com.bellerio.test.ui.screens

enum class PayMethodInfo(val code: Int, val label: String) {
    Wechat(1, "微信"),
    Alipay(2, "支付宝"),
    ApplePay(3, "Apple Pay"),
}

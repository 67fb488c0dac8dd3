/*
 * Sends a VIP recharge request through the view model's recharge service and writes the outcome
 * back into the model. On success it updates the user's VIP expiry, saves or reloads the user, and
 * adds the returned record; on failure it sets a message for display. The callback reports the
 * result, and isRecharging is cleared on every path, including thrown exceptions.
 */
package com.bellerio.test.viewmodel

import com.bellerio.test.data.model.User
import com.bellerio.test.network.RechargeRequest
import com.bellerio.test.network.toRecord
import com.bellerio.test.utils.L

internal class RechargeVipAction(
    private val days: Int,
    private val amount: Double,
    private val payMethod: Int,
    private val model: UserViewModel,
    private val onResult: (Boolean) -> Unit,
) {
    suspend operator fun invoke() {
        try {
            val response = model.rechargeApiService.rechargeVip(
                RechargeRequest(
                    days = days,
                    amount = amount,
                    payMethod = payMethod,
                )
            )

            // Only an explicit true counts as success, so a null flag takes the failure branch.
            if (response.success == true) {
                // A day count of 99999 or more stands for a permanent VIP
                val newExpiry = if (days >= 99999) {
                    User.PERMANENT_VIP_DATE
                } else {
                    response.vipExpiryDate
                }

                val currentUser = model.currentUser
                // Without both a current user and a new expiry the local copy can't be patched, so
                // the user is reloaded through refreshCurrentUser instead of being saved.
                if (currentUser != null && newExpiry != null) {
                    model.currentUser = currentUser.copy(vipExpiryDate = newExpiry)
                    model.persistSession()
                } else {
                    model.refreshCurrentUser()
                }

                response.record?.let {
                    // The returned record is placed ahead of all existing records.
                    model.rechargeRecords = listOf(it.toRecord()) + model.rechargeRecords
                }

                L.d("Recharge success, days: $days, amount: $amount, expiry: $newExpiry")
                onResult(true)
            } else {
                model.rechargeMessage = response.message ?: "充值失败，请稍后重试"
                L.e("Recharge failed: ${model.rechargeMessage}")
                onResult(false)
            }
        } catch (e: Exception) {
            L.e("Recharge request error", e)
            model.rechargeMessage = model.toFriendlyMessage(e, "充值失败，请稍后重试")
            onResult(false)
        } finally {
            model.isRecharging = false
        }
    }
}

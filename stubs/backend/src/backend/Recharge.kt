// VIP recharge and gift, their records, and the account's VIP and points notices.
//
// Rules:
// - Billing stand-in: while state.paymentsSucceed is false (always, outside tests) a recharge or a
//   gift answers success=false with UNPAID_MESSAGE, keeps no record and grants nothing.
// - Paid: the order needs days > 0, amount > 0 and a pay method of 1..3 (WeChat, Alipay, Apple Pay);
//   a recharge extends the buyer's VIP (from its expiry while active, else from today), a gift the
//   friend's (who gets a VIP notice, source GIFT). The record goes to the buyer's list, newest first.
// - Notices (VIP and points) are listed while unread, oldest first; "read" marks all of them read.
package backend

import java.time.LocalDate

const val UNPAID_MESSAGE = "支付未完成，未开通会员（演示环境不收款）"

private class RechargeRec(
    val id: Long, val userId: Int, val days: Int, val amount: Double, val payMethod: Int,
    val orderNo: String, val start: LocalDate, val end: LocalDate, val createdAt: String = now().iso(),
)

private class RechargeData {
    val records = mutableListOf<RechargeRec>()
}

private val State.recharges get() = part { RechargeData() }

private fun RechargeRec.dto() = mapOf(
    "id" to id, "userId" to userId, "days" to days, "amount" to amount, "payMethod" to payMethod,
    "orderNo" to orderNo, "status" to 1, "vipStartDate" to start.toString(), "vipEndDate" to end.toString(),
    "createdAt" to createdAt,
)

internal fun Backend.installRecharge() {
    /** Checks the order and, when paid, records it for [buyer]; [grant] extends the VIP. */
    fun order(call: Call, buyer: UserRec, grant: (Int) -> LocalDate): Map<String, Any?>? {
        val days = call.int("days") ?: 0
        val amount = call.double("amount") ?: 0.0
        val payMethod = call.int("payMethod") ?: 1
        if (days <= 0 || amount <= 0.0) throw ApiError(400, "套餐无效")
        if (payMethod !in 1..3) throw ApiError(400, "不支持的支付方式")
        if (!state.paymentsSucceed) return null
        val start = today()
        val rec = RechargeRec(state.newId(), buyer.id, days, amount, payMethod, "VIP${System.currentTimeMillis()}${buyer.id}", start, grant(days))
        state.recharges.records.add(0, rec)
        return rec.dto()
    }

    get("/api/recharge/my") { call ->
        val user = call.user
        state.recharges.records.filter { it.userId == user.id }.map { it.dto() }
    }

    post("/api/recharge/vip") { call ->
        val user = call.user
        val record = order(call, user) { days ->
            user.vipExpiry = (user.vipExpiry?.takeIf { !it.isBefore(today()) } ?: today()).plusDays(days.toLong())
            user.vipExpiry!!
        } ?: return@post mapOf("success" to false, "message" to UNPAID_MESSAGE)
        log("recharge: ${user.username} +${record["days"]} days VIP")
        mapOf("success" to true, "message" to "开通成功", "record" to record, "vipExpiryDate" to user.vipExpiry.toString())
    }

    post("/api/recharge/gift") { call ->
        val user = call.user
        val friend = call.long("friendId")?.let { state.user(it.toInt()) } ?: throw ApiError(404, "好友不存在")
        if (friend.id == user.id) throw ApiError(400, "不能赠送给自己")
        val record = order(call, user) { days ->
            state.grantVip(friend, days, "GIFT")
            friend.vipExpiry!!
        } ?: return@post mapOf("success" to false, "message" to UNPAID_MESSAGE)
        log("gift: ${user.username} gave ${friend.username} ${record["days"]} days VIP")
        mapOf(
            "success" to true, "message" to "赠送成功", "record" to record,
            "friendName" to friend.nickname, "vipExpiryDate" to friend.vipExpiry.toString(),
        )
    }

    get("/api/users/me/vip-notices") { call ->
        val user = call.user
        state.vipNotices.filter { it.userId == user.id && !it.read }.map {
            mapOf(
                "id" to it.id, "type" to it.type, "days" to it.days, "expireDate" to it.expireDate?.toString(),
                "source" to it.source, "createdAt" to it.createdAt.iso(),
            )
        }
    }

    post("/api/users/me/vip-notices/read") { call ->
        val user = call.user
        state.vipNotices.filter { it.userId == user.id }.forEach { it.read = true }
        mapOf("success" to true)
    }

    get("/api/notices/points") { call ->
        val user = call.user
        state.pointsNotices.filter { it.userId == user.id && !it.read }.map {
            mapOf(
                "id" to it.id, "type" to it.type, "points" to it.points, "currency" to it.currency, "title" to it.title,
                "message" to it.message, "balanceAfter" to it.balanceAfter, "createdAt" to it.createdAt.iso(),
            )
        }
    }

    post("/api/notices/points/read") { call ->
        val user = call.user
        state.pointsNotices.filter { it.userId == user.id }.forEach { it.read = true }
        mapOf("success" to true)
    }
}

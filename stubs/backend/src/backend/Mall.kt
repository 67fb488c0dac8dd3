// Mall: products redeemed with coins, the lucky blind boxes, and the boost cards.
//
// Rules:
// - PRODUCTS below are the whole mall; a redeem takes the product's coins (a 200 answer with
//   success:false when the coins do not reach it). VIP adds its days; a boost card goes unused to
//   "my items"; a streak card adds one to the user's streak cards (State.mall.streakCards).
// - A blind box costs BOX_PRICE coins; one buy takes 1..MAX_BOXES_PER_CALL boxes. A VIP gets one
//   free box a day. Opening draws one prize per box from PRIZES by weight: coins go to the
//   balance, VIP days to the VIP.
// - A boost card lasts its days from activation. Cards do not stack: the highest multiplier among
//   the active cards counts (State.boostMultiplier), 1.0 with none.
package backend

import java.time.LocalDate
import java.time.LocalDateTime
import kotlin.random.Random

const val BOX_PRICE = 10
const val MAX_BOXES_PER_CALL = 50

class ProductRec(
    val id: Long, val name: String, val subtitle: String, val type: String, val coins: Int,
    val vipDays: Int? = null, val boostMultiplier: Double? = null, val boostDays: Int? = null,
)

val PRODUCTS = listOf(
    ProductRec(1, "7 天会员", "会员特权 7 天", "VIP", 300, vipDays = 7),
    ProductRec(2, "30 天会员", "会员特权 30 天", "VIP", 1000, vipDays = 30),
    ProductRec(3, "补签卡", "守护一天连续打卡", "STREAK_CARD", 100),
    ProductRec(4, "1.5 倍加速卡", "专注积分 1.5 倍，1 天", "BOOST_CARD", 150, boostMultiplier = 1.5, boostDays = 1),
    ProductRec(5, "2 倍加速卡", "专注积分 2 倍，1 天", "BOOST_CARD", 300, boostMultiplier = 2.0, boostDays = 1),
)

/** One blind-box prize: [value] coins, or for type VIP one VIP day worth [value] coins. */
class PrizeRec(val key: String, val name: String, val value: Int, val weight: Int, val type: String)

val PRIZES = listOf(
    PrizeRec("coin5", "5 金币", 5, 40, "COIN"),
    PrizeRec("coin10", "10 金币", 10, 30, "COIN"),
    PrizeRec("coin20", "20 金币", 20, 18, "COIN"),
    PrizeRec("coin50", "50 金币", 50, 8, "COIN"),
    PrizeRec("vip1", "1 天会员", 100, 3, "VIP"),
    PrizeRec("coin500", "500 金币大奖", 500, 1, "COIN"),
)

class BoostCardRec(
    val id: Long, val userId: Int, val name: String, val multiplier: Double, val durationDays: Int,
    val source: String, var activatedAt: LocalDateTime? = null, var expireAt: LocalDateTime? = null,
) {
    val status: String
        get() = when {
            activatedAt == null -> "UNUSED"
            expireAt!!.isAfter(now()) -> "ACTIVE"
            else -> "EXPIRED"
        }
}

class MallData {
    val boxes = mutableMapOf<Int, Int>()
    val freeBoxDays = mutableMapOf<Int, LocalDate>()
    val streakCards = mutableMapOf<Int, Int>()
    val boostCards = mutableListOf<BoostCardRec>()
}

val State.mall: MallData get() = part { MallData() }

/** The multiplier of the user's active boost cards (the highest counts), 1.0 with none. */
fun State.boostMultiplier(user: UserRec): Double =
    mall.boostCards.filter { it.userId == user.id && it.status == "ACTIVE" }.maxOfOrNull { it.multiplier } ?: 1.0

private fun BoostCardRec.dto() = mapOf(
    "id" to id, "name" to name, "multiplier" to multiplier, "durationDays" to durationDays,
    "status" to status, "source" to source, "activatedAt" to activatedAt?.iso(), "expireAt" to expireAt?.iso(),
)

internal fun Backend.installMall() {
    val mall = state.mall

    fun boxCount(call: Call): Int {
        val count = call.qInt("count") ?: 1
        if (count !in 1..MAX_BOXES_PER_CALL) throw ApiError(400, "数量需在 1~$MAX_BOXES_PER_CALL 之间")
        return count
    }

    get("/api/mall/products") { call ->
        call.user
        PRODUCTS.mapIndexed { i, p ->
            mapOf(
                "id" to p.id, "name" to p.name, "subtitle" to p.subtitle, "type" to p.type, "points" to 0,
                "coins" to p.coins, "vipDays" to p.vipDays, "boostMultiplier" to p.boostMultiplier,
                "boostDays" to p.boostDays, "status" to "ON", "sort" to i,
            )
        }
    }

    post("/api/mall/redeem") { call ->
        val user = call.user
        val product = PRODUCTS.firstOrNull { it.id == call.long("productId") } ?: throw ApiError(404, "商品不存在")
        if (user.coins < product.coins) {
            return@post mapOf("success" to false, "message" to "金币不足，还差 ${product.coins - user.coins} 金币", "coins" to user.coins)
        }
        state.addCoins(user, -product.coins, "REDEEM", "商城兑换", "兑换 ${product.name}")
        when (product.type) {
            "VIP" -> state.grantVip(user, product.vipDays!!, "MALL")
            "STREAK_CARD" -> mall.streakCards.merge(user.id, 1, Int::plus)
            "BOOST_CARD" -> mall.boostCards += BoostCardRec(
                state.newId(), user.id, product.name, product.boostMultiplier!!, product.boostDays!!, "MALL",
            )
        }
        mapOf(
            "success" to true, "message" to "兑换成功：${product.name}", "orderId" to state.newId(),
            "coins" to user.coins, "availablePoints" to user.totalPoints, "vipExpiryDate" to user.vipExpiry?.toString(),
        )
    }

    get("/api/mall/lottery/prizes") { _ ->
        val total = PRIZES.sumOf { it.weight }.toDouble()
        PRIZES.map {
            mapOf(
                "key" to it.key, "name" to it.name, "value" to it.value, "weight" to it.weight,
                "probability" to it.weight / total, "type" to it.type, "cost" to BOX_PRICE,
            )
        }
    }

    get("/api/mall/lottery/inventory") { call ->
        val user = call.user
        val claimed = mall.freeBoxDays[user.id] == today()
        mapOf(
            "blindBoxCount" to (mall.boxes[user.id] ?: 0), "isVip" to user.isVip,
            "freeBoxClaimedToday" to claimed, "freeBoxAvailable" to (user.isVip && !claimed),
        )
    }

    post("/api/mall/lottery/buy") { call ->
        val user = call.user
        val count = boxCount(call)
        val cost = count * BOX_PRICE
        if (user.coins < cost) throw ApiError(400, "金币不足，$count 个盲盒需要 $cost 金币")
        state.addCoins(user, -cost)
        val boxes = mall.boxes.merge(user.id, count, Int::plus)
        mapOf("success" to true, "count" to count, "cost" to cost, "coins" to user.coins, "blindBoxCount" to boxes)
    }

    post("/api/mall/lottery/free") { call ->
        val user = call.user
        if (!user.isVip) throw ApiError(403, "开通会员后每天可免费领 1 个盲盒")
        if (mall.freeBoxDays[user.id] == today()) throw ApiError(400, "今日免费盲盒已领取，明天再来")
        mall.freeBoxDays[user.id] = today()
        val boxes = mall.boxes.merge(user.id, 1, Int::plus)
        mapOf("success" to true, "blindBoxCount" to boxes, "freeBoxClaimedToday" to true, "coins" to user.coins)
    }

    post("/api/mall/lottery/open") { call ->
        val user = call.user
        val count = boxCount(call)
        val owned = mall.boxes[user.id] ?: 0
        if (owned < count) throw ApiError(400, if (owned == 0) "还没有盲盒，先去商城买一个吧" else "盲盒不足，只剩 $owned 个")
        mall.boxes[user.id] = owned - count
        val results = List(count) {
            var roll = Random.nextInt(PRIZES.sumOf { it.weight })
            val prize = PRIZES.first { roll -= it.weight; roll < 0 }
            val effect = if (prize.type == "VIP") {
                state.grantVip(user, 1, "LOTTERY")
                "会员 +1 天"
            } else {
                state.addCoins(user, prize.value, "LOTTERY", "幸运盲盒", "开出 ${prize.name}")
                "+${prize.value} 金币"
            }
            mapOf("prizeKey" to prize.key, "prizeName" to prize.name, "prizeValue" to prize.value, "effectText" to effect)
        }
        mapOf(
            "success" to true, "results" to results, "count" to count,
            "totalValue" to results.sumOf { it["prizeValue"] as Int }, "cost" to count * BOX_PRICE,
            "coins" to user.coins, "blindBoxCount" to owned - count, "vipExpiryDate" to user.vipExpiry?.toString(),
        )
    }

    get("/api/boost/summary") { call ->
        val user = call.user
        val cards = mall.boostCards.filter { it.userId == user.id }
        val unused = cards.filter { it.status == "UNUSED" }
        mapOf(
            "activeMultiplier" to state.boostMultiplier(user),
            "activeCards" to cards.filter { it.status == "ACTIVE" }.map { it.dto() },
            "unusedCards" to unused.map { it.dto() },
            "unusedCount" to unused.size,
        )
    }

    post("/api/boost/cards/{id}/activate") { call ->
        val user = call.user
        val card = mall.boostCards.firstOrNull { it.id == call.pathLong("id") && it.userId == user.id }
            ?: throw ApiError(404, "加速卡不存在")
        if (card.status != "UNUSED") throw ApiError(400, "这张加速卡已使用")
        card.activatedAt = now()
        card.expireAt = now().plusDays(card.durationDays.toLong())
        card.dto()
    }
}

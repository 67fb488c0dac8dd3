/*
 * Shows the gifting screen for one friend: a header with the friend's initial and name, a plan and
 * payment picker, and a pay button that calls giftVip. Plans come from VIP_OPTIONS with the
 * lifetime tier removed, and the chosen plan and payment method are kept in local state. The
 * result of a gift arrives through a callback and takes priority over the view model's gift
 * message, which is cleared once when the screen enters composition.
 */
package com.bellerio.test.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellerio.test.data.model.User
import com.bellerio.test.network.RechargeRequest
import com.bellerio.test.viewmodel.UserViewModel

/**
 * 赠送会员给好友：选套餐和支付方式后赠送，显示结果提示与处理中状态。永久会员不可赠送。
 * 头像画成名字首字，friendAvatar 不加载。
 */
@Composable
fun GiftVipScreen(
    userViewModel: UserViewModel,
    friendId: Long,
    friendName: String,
    friendAvatar: String?,
    onBack: () -> Unit,
) {
    // Only plans shorter than User.PERMANENT_LIFETIME_DAYS remain, so the permanent tier is never
    // offered, and the first remaining plan is the default.
    val options = remember { VIP_OPTIONS.filter { it.days < User.PERMANENT_LIFETIME_DAYS } }
    var option by remember { mutableStateOf(options[0]) }
    var payMethod by remember { mutableStateOf(PayMethodInfo.Wechat) }
    // 成功与失败的结果文案都来自 onResult
    var result by remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    // Keyed on Unit, so a gift message left from an earlier visit is cleared once per entry and
    // not on every recomposition.
    LaunchedEffect(Unit) { userViewModel.clearGiftMessage() }

    VipPage("赠送会员", onBack) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AvatarInitial(friendName, 52.dp)
            Spacer(Modifier.width(12.dp))
            Column {
                Text(friendName, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Text("为 TA 开通会员，一起专注", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        VipPlanPicker(options, option, { option = it }, payMethod, { payMethod = it })
        // The local result is shown before giftMessage, and every state other than a confirmed
        // success is styled as an error, including the giftMessage fallback.
        VipPayButton(
            label = "赠送 ¥${RechargeRequest.formatAmount(option.price)}",
            busy = userViewModel.isGifting,
            message = result?.second ?: userViewModel.giftMessage,
            isError = result?.first != true
        ) {
            // Dropping the old result first lets the view model's giftMessage show while the new
            // request runs.
            result = null
            userViewModel.giftVip(friendId, option.days, option.price, payMethod.code) { ok, msg -> result = ok to msg }
        }
    }
}

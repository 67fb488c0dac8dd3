/*
 * Renders the VIP membership page: a status card built from the view model's current user, a plan
 * and payment-method picker, and a pay button that sends the chosen plan to the view model's
 * rechargeVip. The chosen plan and payment method are local remembered state in VipScreen and
 * default to the first plan and Wechat. The busy flag and the result text come from the view
 * model, so the button follows the progress of the recharge. VipPage, VipPlanPicker and
 * VipPayButton hold no state of their own: the selection comes in through parameters and goes back
 * out through callbacks.
 */
package com.bellerio.test.ui.screens

import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellerio.test.R
import com.bellerio.test.data.model.User
import com.bellerio.test.network.RechargeRequest
import com.bellerio.test.viewmodel.UserViewModel

/** 会员套餐；天数达到 User.PERMANENT_LIFETIME_DAYS 即永久会员。 */
internal val VIP_OPTIONS = listOf(
    VipOption("月度会员", 12.0, 30, ""),
    VipOption("季度会员", 30.0, 90, "立省 6 元"),
    VipOption("年度会员", 98.0, 365, "立省 46 元"),
    VipOption("永久会员", 198.0, User.PERMANENT_LIFETIME_DAYS, "一次开通，永久有效"),
)

/** 会员开通页：选套餐和支付方式后开通，显示结果提示与处理中状态。 */
@Composable
fun VipScreen(
    userViewModel: UserViewModel,
    onBack: () -> Unit,
) {
    // The context is captured during composition so that the success callback can still show a
    // Toast after the click has returned.
    val context = LocalContext.current
    // A null user means nobody is signed in; the status card then shows the sign-in prompt instead
    // of an expiry date.
    val user = userViewModel.currentUser
    // remember keeps the choice across recompositions but not across leaving the composition, so
    // coming back to the page starts again at the first plan.
    var option by remember { mutableStateOf(VIP_OPTIONS[0]) }
    var payMethod by remember { mutableStateOf(PayMethodInfo.Wechat) }
    // 进入页面时清掉上次的提示
    LaunchedEffect(Unit) { userViewModel.clearRechargeMessage() }

    VipPage("会员中心", onBack) {
        Surface(shape = RoundedCornerShape(14.dp), color = Color(0xFF2A2A34), modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp)) {
                // Comparing with true maps both a null user and a non-member to the non-member
                // label.
                val member = user?.isActiveVip == true
                Text(
                    stringResource(if (member) R.string.vip_status_member else R.string.vip_status_non_member),
                    color = VIP_GOLD, fontSize = 16.sp, fontWeight = FontWeight.Bold
                )
                Text(
                    if (user == null) "登录后开通会员" else "会员有效期：${user.vipExpiryText}",
                    color = Color(0xCCFFFFFF), fontSize = 12.sp
                )
            }
        }
        // The selection state is hoisted here: the picker only reports taps through the two
        // lambdas, and these reassign option and payMethod, which recomposes the page.
        VipPlanPicker(VIP_OPTIONS, option, { option = it }, payMethod, { payMethod = it })
        // The label uses the same formatAmount call as the prices in the list, so the button
        // always matches the selected card's price.
        VipPayButton(
            label = "${stringResource(R.string.get_vip)} ¥${RechargeRequest.formatAmount(option.price)}",
            busy = userViewModel.isRecharging,
            message = userViewModel.rechargeMessage
        ) {
            // option.days is sent as is, so the permanent plan sends User.PERMANENT_LIFETIME_DAYS;
            // only success shows a Toast, and any other outcome reaches the user through
            // rechargeMessage under the button.
            userViewModel.rechargeVip(option.days, option.price, payMethod.code) { ok ->
                if (ok) Toast.makeText(context, "会员开通成功", Toast.LENGTH_SHORT).show()
            }
        }
    }
}

/** 会员页和赠送页的骨架：顶栏加可滚动内容。 */
@Composable
internal fun VipPage(title: String, onBack: () -> Unit, content: @Composable () -> Unit) {
    // statusBarsPadding keeps the top bar below the system status bar.
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Text("<", fontWeight = FontWeight.Bold) }
            Text(title, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        // Only this inner column scrolls, so the back button and title stay fixed; spacedBy puts
        // 14 dp between the content children.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            content()
            // The trailing spacer, plus the 14 dp gap before it, leaves room below the last child
            // at the end of the scroll.
            Spacer(Modifier.height(12.dp))
        }
    }
}

/** 套餐列表和支付方式。 */
@Composable
internal fun VipPlanPicker(
    options: List<VipOption>,
    selected: VipOption,
    onSelect: (VipOption) -> Unit,
    payMethod: PayMethodInfo,
    onPayMethod: (PayMethodInfo) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // A card is highlighted when it is equal to selected with ==, so the equality of VipOption
        // decides which card gets the gold border.
        options.forEach { o ->
            val chosen = o == selected
            // The chosen card gets a 2 dp gold border and the others a 1 dp outline; the whole
            // card is the tap target.
            Surface(
                shape = RoundedCornerShape(12.dp),
                border = BorderStroke(if (chosen) 2.dp else 1.dp, if (chosen) VIP_GOLD else MaterialTheme.colorScheme.outlineVariant),
                modifier = Modifier.fillMaxWidth().clickable { onSelect(o) }
            ) {
                Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(o.title, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        // An empty discount draws no second line, as with the monthly plan.
                        if (o.discount.isNotEmpty()) Text(o.discount, fontSize = 11.sp, color = Color(0xFFE65100))
                    }
                    Text("¥${RechargeRequest.formatAmount(o.price)}", fontSize = 18.sp, fontWeight = FontWeight.Bold, color = Color(0xFF8A6D1F))
                }
            }
        }
        Text("支付方式", fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 6.dp))
        // One radio row per PayMethodInfo entry, in declaration order.
        PayMethodInfo.entries.forEach { m ->
            Row(Modifier.fillMaxWidth().clickable { onPayMethod(m) }, verticalAlignment = Alignment.CenterVertically) {
                // Both the row and the radio button call onPayMethod, so a tap on the label
                // selects as well.
                RadioButton(selected = m == payMethod, onClick = { onPayMethod(m) })
                Text(m.label, fontSize = 14.sp)
            }
        }
    }
}

/** 支付按钮：处理中转圈并禁用；下方显示结果提示。 */
@Composable
internal fun VipPayButton(label: String, busy: Boolean, message: String?, isError: Boolean = true, onPay: () -> Unit) {
    Column {
        // With a null message neither the banner nor its spacer is drawn, so the button moves up.
        message?.let {
            val color = if (isError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
            Text(
                it, fontSize = 13.sp, color = color,
                modifier = Modifier.fillMaxWidth().background(color.copy(alpha = 0.1f), RoundedCornerShape(8.dp)).padding(10.dp)
            )
            Spacer(Modifier.height(10.dp))
        }
        Button(
            onClick = onPay,
            enabled = !busy,
            modifier = Modifier.fillMaxWidth().height(48.dp),
            colors = ButtonDefaults.buttonColors(containerColor = VIP_GOLD, contentColor = Color(0xFF22222C))
        ) {
            // While busy, the label is replaced by a small spinner and fixed text, so the price is
            // hidden until the call ends.
            if (busy) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                Text("  处理中…")
            } else {
                Text(label, fontWeight = FontWeight.Bold)
            }
        }
    }
}

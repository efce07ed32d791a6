/*
 * Member section (会员订阅): one list with MemberHeader, the login / signed-in card with the orders,
 * the plans (or MemberItemContent when they fail to load) and the pay panel. All member state is
 * hoisted here and handed to the cards and their suspend functions.
 */
package com.lorletix.radar

import android.graphics.Bitmap
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Cents are split into whole yuan and a two-digit remainder, so 1990 gives "¥19.90" and 5 gives
 * "¥0.05" for non-negative amounts.
 */
private fun yuan(cents: Int) = "¥%d.%02d".format(cents / 100, cents % 100)

@Composable
fun MemberSection(onBack: () -> Unit) {
    val ctx = LocalContext.current
    // Backend results are written back to the state on the main thread.
    val scope = rememberCoroutineScope { Dispatchers.Main.immediate }
    // A null value means no member is signed in. It decides whether the order list shows and is
    // passed to the plan click handler.
    val me = remember { mutableStateOf<MemberInfo?>(null) }
    val phone = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val debugCode = remember { mutableStateOf<String?>(null) }
    // These are seconds left before a new code may be requested. The effect below counts them
    // down.
    val countdown = remember { mutableIntStateOf(0) }
    val busy = remember { mutableStateOf(false) }
    val formError = remember { mutableStateOf<String?>(null) }
    val orders = remember { mutableStateOf<List<MemberOrder>>(emptyList()) }
    val loading = remember { mutableStateOf(false) }
    val loadError = remember { mutableStateOf<String?>(null) }
    val plans = remember { mutableStateOf<List<MemberPlan>>(emptyList()) }
    val selectedPlan = remember { mutableStateOf<MemberPlan?>(null) }
    val showPay = remember { mutableStateOf(false) }
    val payBusy = remember { mutableStateOf(false) }
    val payError = remember { mutableStateOf<String?>(null) }
    // The payment QR bitmap is null until the pay flow sets it.
    val qr = remember { mutableStateOf<Bitmap?>(null) }
    val payOrder = remember { mutableStateOf<MemberPayOrder?>(null) }
    // Member calls may resume off the main thread; a toast is shown from the main one.
    val onToast: (String) -> Unit = { msg -> ContextCompat.getMainExecutor(ctx).execute { Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show() } }

    // Plans and the member are loaded in two separate launches, so they fetch in parallel and one
    // failing does not stop the other.
    LaunchedEffect(Unit) {
        scope.launch { loadMemberPlans(loading, loadError, plans) }
        // A saved cookie restores the member and the orders.
        scope.launch {
            // A failed or empty me() leaves the section signed out. A failed orders() after that
            // keeps the list empty.
            runCatching { MemberApi.me() }.getOrNull()?.let {
                me.value = it
                runCatching { orders.value = MemberApi.orders() }
            }
        }
    }
    // The key is a Boolean, so the effect restarts only when the countdown crosses between zero
    // and positive, not on every decrement. Setting 60 runs one loop of about 60 seconds; reaching
    // 0 flips the key, and the new run exits at once.
    LaunchedEffect(countdown.intValue > 0) {
        while (countdown.intValue > 0) {
            delay(1000)
            countdown.intValue -= 1
        }
    }
    // While an order is open, its status is polled; once paid, the member and orders are reloaded.
    LaunchedEffect(payOrder.value?.orderNo, showPay.value) {
        // Without an open order the effect ends. Its keys restart it once an order appears.
        val orderNo = payOrder.value?.orderNo ?: return@LaunchedEffect
        // Closing the panel ends the loop, and the showPay key change also cancels it.
        while (showPay.value) {
            delay(3000)
            // A failed status call counts as not paid and polling goes on. On "paid", the member
            // and orders are reloaded and the panel closes, which ends the loop.
            if (runCatching { MemberApi.orderStatus(orderNo) }.getOrNull() == "paid") withContext(Dispatchers.Main) {
                runCatching { me.value = MemberApi.me() }
                runCatching { orders.value = MemberApi.orders() }
                showPay.value = false
            }
        }
    }

    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { MemberHeader(onBack) }
        item { MemberScreenItem(me, phone, code, debugCode, countdown, busy, formError, orders, scope, onToast) }
        // Orders show only for a signed-in member with at least one order.
        if (me.value != null && orders.value.isNotEmpty()) item { OrderList(orders.value) }
        // The pay panel needs both showPay and a selected plan. If either is missing it is
        // skipped.
        if (showPay.value) selectedPlan.value?.let { plan ->
            item { PayPanel(plan, showPay, payBusy, payError, qr, payOrder) { scope.launch { memberPayFlow(plan, payBusy, payError, qr, payOrder) } } }
        }
        when {
            // Loading, a load error and the plan list are mutually exclusive in that priority. The
            // error branch renders MemberItemContent in place of the plans.
            loading.value -> item { Text("正在读取套餐…", color = C.ink3, fontSize = 12.sp) }
            loadError.value != null -> item { with(MemberItemContent(scope, loadError, loading, plans)) { invoke() } }
            else -> items(plans.value) { plan ->
                PlanCard(plan, MemberPayClick(onToast, plan, me, formError, selectedPlan, payError, qr, payOrder, showPay))
            }
        }
    }
}

@Composable
private fun PlanCard(plan: MemberPlan, onClick: () -> Unit) {
    // The whole card is the tap target, using the click handler built for this plan.
    Column(Modifier.fillMaxWidth().card().clickable(onClick = onClick).padding(18.dp)) {
        Row {
            Text(plan.name, Modifier.weight(1f), color = C.ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            // A blank badge is hidden.
            if (plan.badge.isNotBlank()) Text(plan.badge, color = C.warn, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
        }
        Text(plan.subtitle, color = C.ink2, fontSize = 11.sp)
        Row(Modifier.padding(top = 8.dp)) {
            Text("${yuan(plan.priceCents)} / ${plan.periodLabel}", color = C.acc, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            // The original price is drawn struck through whether or not it differs from the
            // current price.
            Text(yuan(plan.originalPriceCents), Modifier.padding(start = 8.dp, top = 6.dp), color = C.ink3, fontSize = 11.sp, textDecoration = TextDecoration.LineThrough)
        }
        plan.benefits.forEach { Text("· $it", Modifier.padding(top = 3.dp), color = C.ink2, fontSize = 11.sp) }
    }
}

@Composable
private fun PayPanel(
    plan: MemberPlan,
    showPay: MutableState<Boolean>,
    payBusy: MutableState<Boolean>,
    payError: MutableState<String?>,
    qr: MutableState<Bitmap?>,
    payOrder: MutableState<MemberPayOrder?>,
    onPay: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().card().padding(18.dp)) {
        Row {
            // Close sets showPay to false, which also stops the status polling above.
            Text("支付：${plan.name} ${yuan(plan.priceCents)}", Modifier.weight(1f), color = C.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text("关闭", Modifier.clickable { showPay.value = false }, color = C.ink2, fontSize = 12.sp)
        }
        Spacer(Modifier.height(12.dp))
        // The button is disabled and relabelled while an order is being placed, so it cannot be
        // submitted twice at once.
        MemberPrimaryButton(if (payBusy.value) "下单中…" else "微信支付", !payBusy.value, onPay)
        // The QR image and the order line appear only once the pay flow has set them.
        qr.value?.let {
            Image(it.asImageBitmap(), contentDescription = "支付二维码", modifier = Modifier.padding(top = 12.dp).size(200.dp))
        }
        payOrder.value?.let {
            Text("订单 ${it.orderNo} · ${yuan(it.amountCents)} · 等待支付", Modifier.padding(top = 8.dp), color = C.ink2, fontSize = 11.sp)
        }
        payError.value?.let { Text(it, Modifier.padding(top = 8.dp), color = C.fail, fontSize = 11.sp) }
    }
}

@Composable
private fun OrderList(orders: List<MemberOrder>) {
    Column(Modifier.fillMaxWidth().card().padding(18.dp)) {
        Text("我的订单", color = C.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        orders.forEach { o ->
            Row(Modifier.padding(top = 8.dp)) {
                Text("${o.planName} · ${yuan(o.amountCents)}", Modifier.weight(1f), color = C.ink, fontSize = 12.sp)
                // Any status other than "paid" is shown as pending payment.
                Text("${if (o.status == "paid") "已支付" else "待支付"} · ${o.createdAt}", color = C.ink3, fontSize = 10.5.sp)
            }
        }
    }
}

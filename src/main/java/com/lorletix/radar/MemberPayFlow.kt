/*
 * Creates a WeChat order for a plan and turns its QR URL into a bitmap, reporting every failure
 * through payError. payBusy is true only while this runs.
 */
package com.lorletix.radar

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState

internal suspend fun memberPayFlow(
    plan: MemberPlan,
    payBusy: MutableState<Boolean>,
    payError: MutableState<String?>,
    qr: MutableState<Bitmap?>,
    payOrder: MutableState<MemberPayOrder?>
) {
    payBusy.value = true
    payError.value = null
    qr.value = null
    try {
        val order = MemberApi.createOrder(plan.id, "wechat")
        payOrder.value = order
        // A blank URL leaves qr null but still keeps the order in payOrder.
        if (order.qrUrl.isBlank()) {
            payError.value = "支付通道没有返回二维码"
        } else {
            qr.value = MemberApi.qrBitmap(order.qrUrl)
            if (qr.value == null) payError.value = "二维码生成失败"
        }
    } catch (e: Exception) {
        payError.value = e.message ?: "微信下单失败"
    } finally {
        payBusy.value = false
    }
}

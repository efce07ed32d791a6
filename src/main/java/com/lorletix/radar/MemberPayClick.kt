/*
 * Click handler that opens the payment step for one plan, but only for a signed-in member.
 */
package com.lorletix.radar

import android.graphics.Bitmap

internal class MemberPayClick(
    private val onToast: (String) -> Unit,
    private val plan: MemberPlan,
    private val me: androidx.compose.runtime.MutableState<MemberInfo?>,
    private val formError: androidx.compose.runtime.MutableState<String?>,
    private val selectedPlan: androidx.compose.runtime.MutableState<MemberPlan?>,
    private val payError: androidx.compose.runtime.MutableState<String?>,
    private val qr: androidx.compose.runtime.MutableState<Bitmap?>,
    private val payOrder: androidx.compose.runtime.MutableState<MemberPayOrder?>,
    private val showPay: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // With no member loaded, only the form error and toast are shown, and the pay state is
        // left untouched.
        if (me.value == null) {
            formError.value = "请先用手机号登录"
            onToast("请先登录后选择套餐")
            return
        }
        selectedPlan.value = plan
        // Clearing the previous error, QR bitmap and order keeps a plan switch from showing the
        // last plan's payment.
        payError.value = null
        qr.value = null
        payOrder.value = null
        showPay.value = true
    }
}

/*
 * Click handler that opens the payment step for one plan, but only for a signed-in member.
 */
package com.lorletix.radar

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState

internal class MemberPayClick(
    private val onToast: (String) -> Unit,
    private val plan: MemberPlan,
    private val me: MutableState<MemberInfo?>,
    private val formError: MutableState<String?>,
    private val selectedPlan: MutableState<MemberPlan?>,
    private val payError: MutableState<String?>,
    private val qr: MutableState<Bitmap?>,
    private val payOrder: MutableState<MemberPayOrder?>,
    private val showPay: MutableState<Boolean>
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

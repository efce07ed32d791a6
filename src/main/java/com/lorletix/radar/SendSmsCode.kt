/*
 * Requests an SMS code for the current phone number and reports the outcome through the caller's
 * state holders, keeping busy true for the whole call.
 */
package com.lorletix.radar

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun requestCode(
    busy: MutableState<Boolean>,
    formError: MutableState<String?>,
    debugCode: MutableState<String?>,
    phone: MutableState<String>,
    countdown: MutableIntState,
) {
    // Clearing the old error and code first keeps stale values from outliving a new request.
    busy.value = true
    formError.value = null
    debugCode.value = null
    try {
        val code = MemberApi.sendSms(phone.value)
        // A blank reply means no code is shown
        debugCode.value = code.ifBlank { null }
        countdown.intValue = 60
    } catch (e: Exception) {
        formError.value = e.message ?: "验证码发送失败"
    } finally {
        busy.value = false
    }
}

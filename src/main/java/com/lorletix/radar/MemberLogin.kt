/*
 * Signs a member in with phone and code, stores the profile and then the order list in Compose
 * state, and keeps busy set until either path finishes.
 */
package com.lorletix.radar

import androidx.compose.runtime.MutableState

internal suspend fun loginOrRegister(
    onToast: (String) -> Unit,
    busy: MutableState<Boolean>,
    formError: MutableState<String?>,
    phone: MutableState<String>,
    code: MutableState<String>,
    me: MutableState<MemberInfo?>,
    orders: MutableState<List<MemberOrder>>,
) {
    busy.value = true
    formError.value = null
    try {
        me.value = MemberApi.login(phone.value, code.value)
        onToast("登录成功")
        // A failed order fetch does not fail the login
        runCatching { orders.value = MemberApi.orders() }
    } catch (e: Exception) {
        // Uses a fixed message when the exception carries none.
        formError.value = e.message ?: "登录失败"
    } finally {
        busy.value = false
    }
}

/*
 * Logs out through MemberApi, then clears profile and orders; if logout throws, that state stays
 * unchanged.
 */
package com.lorletix.radar

import androidx.compose.runtime.MutableState

internal suspend fun logout(
    onToast: (String) -> Unit,
    me: MutableState<MemberInfo?>,
    orders: MutableState<List<MemberOrder>>,
) {
    MemberApi.logout()
    me.value = null
    orders.value = emptyList()
    onToast("已退出登录")
}

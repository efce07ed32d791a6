/*
 * Renders one member card that shows a phone login form while the member state is null and an
 * account summary once it holds a MemberInfo. All state is hoisted: the caller owns every
 * MutableState and the card reads and writes them directly, so any change recomposes the card.
 * Network work is never done inline. Click handlers first validate locally, then launch
 * requestCode, loginOrRegister or logout on the given scope, passing along the same state holders.
 */
package com.lorletix.radar

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Member card: phone login form while signed out, account summary once signed in.
@Composable
fun LazyItemScope.MemberScreenItem(
    me: MutableState<MemberInfo?>,
    phone: MutableState<String>,
    code: MutableState<String>,
    debugCode: MutableState<String?>,
    countdown: MutableIntState,
    busy: MutableState<Boolean>,
    formError: MutableState<String?>,
    orders: MutableState<List<MemberOrder>>,
    scope: CoroutineScope,
    onToast: (String) -> Unit,
) {
    // Because the branch is keyed on me.value alone, whatever sets it to a MemberInfo, or back to
    // null, swaps the whole card on the next recomposition.
    if (me.value == null) {
        LoginCard(
            phone = phone,
            code = code,
            debugCode = debugCode,
            countdown = countdown,
            busy = busy,
            formError = formError,
            scope = scope,
            onToast = onToast,
            me = me,
            orders = orders,
        )
    } else {
        SignedInCard(me = me, scope = scope, onToast = onToast, orders = orders)
    }
}

@Composable
private fun LoginCard(
    phone: MutableState<String>,
    code: MutableState<String>,
    debugCode: MutableState<String?>,
    countdown: MutableIntState,
    busy: MutableState<Boolean>,
    formError: MutableState<String?>,
    scope: CoroutineScope,
    onToast: (String) -> Unit,
    me: MutableState<MemberInfo?>,
    orders: MutableState<List<MemberOrder>>,
) {
    Column(modifier = card(Modifier.fillMaxWidth()).padding(18.dp)) {
        Text("手机号登录", color = C.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text("新手机号自动注册，一个手机号对应一个会员账号。", modifier = Modifier.padding(top = 4.dp, bottom = 14.dp), color = C.ink2, fontSize = 11.sp)
        // The 11-character limit matches the length check in both click handlers, so a full-length
        // entry is the only one that passes validation.
        MemberField(phone.value, { phone.value = it }, "11 位手机号", KeyboardType.Phone, maxLength = 11)
        Spacer(Modifier.height(9.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            MemberField(code.value, { code.value = it }, "6 位验证码", KeyboardType.Number, Modifier.weight(1f), maxLength = 6, imeAction = ImeAction.Done)
            Spacer(Modifier.width(8.dp))
            // Both the colours and the enabled flag use the same countdown-or-busy condition, so
            // the greyed look and the disabled click stay in step.
            Box(
                modifier = Modifier.width(104.dp).height(50.dp).clip(RoundedCornerShape(12.dp))
                    .background(if (countdown.value > 0 || busy.value) C.soft else C.sage)
                    .clickable(enabled = countdown.value == 0 && !busy.value) {
                        // For example, a 10-digit entry only sets formError and launches nothing,
                        // so no request coroutine starts for a malformed number.
                        if (phone.value.length != 11) {
                            formError.value = "请输入 11 位手机号"
                        } else scope.launch { requestCode(busy, formError, debugCode, phone, countdown) }
                    },
                contentAlignment = Alignment.Center
            ) {
                // With countdown at 42 the button reads "42 秒". Only when it reaches 0 does the
                // request label return, and the click is re-enabled at the same moment.
                Text(if (countdown.value > 0) "${countdown.value} 秒" else "获取验证码", color = if (countdown.value > 0 || busy.value) C.ink3 else C.acc, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        // The debug line appears only while debugCode is non-null, so setting it back to null
        // hides it again.
        debugCode.value?.let {
            Text("调试验证码：$it", modifier = Modifier.padding(top = 9.dp), color = C.warn, fontSize = 10.5.sp)
        }
        formError.value?.let {
            Text(it, modifier = Modifier.padding(top = 9.dp), color = C.fail, fontSize = 11.sp, lineHeight = 17.sp)
        }
        Spacer(Modifier.height(12.dp))
        MemberPrimaryButton(
            label = if (busy.value) "登录中…" else "登录 / 注册",
            enabled = !busy.value,
        ) {
            // The phone is checked first, so a bad phone plus an empty code shows only the phone
            // error. The code check needs just 4 characters, so a 5-character entry is also sent
            // to loginOrRegister.
            when {
                phone.value.length != 11 -> formError.value = "请输入 11 位手机号"
                code.value.length < 4 -> formError.value = "请输入验证码"
                else -> scope.launch { loginOrRegister(onToast, busy, formError, phone, code, me, orders) }
            }
        }
    }
}

@Composable
private fun SignedInCard(
    me: MutableState<MemberInfo?>,
    scope: CoroutineScope,
    onToast: (String) -> Unit,
    orders: MutableState<List<MemberOrder>>,
) {
    Column(modifier = card(Modifier.fillMaxWidth()).padding(18.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // These !! reads hold because MemberScreenItem composes this card only while
                // me.value is non-null, and each read takes the current value.
                Text("${me.value!!.phone} · ${me.value!!.nickname}", color = C.ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                // A planName equal to the "未订阅" string shows the not-subscribed text. Any other
                // name is shown together with daysLeft, for example "当前：X · 剩余 30 天".
                Text(
                    if (me.value!!.planName == "未订阅") "当前未订阅会员" else "当前：${me.value!!.planName} · 剩余 ${me.value!!.daysLeft} 天",
                    modifier = Modifier.padding(top = 4.dp),
                    color = C.ink2,
                    fontSize = 11.sp,
                )
                // If expiresAt is empty or only whitespace, the expiry row is left out entirely
                // rather than shown with a blank date.
                if (me.value!!.expiresAt.isNotBlank()) {
                    Text(
                        "到期日 ${me.value!!.expiresAt}",
                        modifier = Modifier.padding(top = 3.dp),
                        color = C.ink3,
                        fontSize = 10.5.sp,
                    )
                }
            }
            // The logout coroutine receives me and orders, the same holders this card reads from,
            // so it works on the state that drives which card is shown.
            Box(
                modifier = Modifier.height(44.dp).clip(RoundedCornerShape(10.dp)).background(C.soft)
                    .clickable { scope.launch { logout(onToast, me, orders) } }
                    .padding(horizontal = 12.dp),
                contentAlignment = Alignment.Center
            ) {
                Text("退出", color = C.ink2, fontSize = 11.sp)
            }
        }
    }
}

/*
 * Renders the WeChat connection card for a lazy list item, drawn from state holders that the
 * caller owns and passes in. When connected, it shows the binding time, whether daily delivery is
 * activated and how many chats receive it. Otherwise it shows a QR code area, a generate button
 * and a numbered guide. The button sets busy and launches requestWeChatQr in the given scope with
 * the same state holders, so that call's updates reach this UI through recomposition. An error
 * line, when present, is drawn under either layout.
 */
package com.lorletix.radar

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.QrCode2
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds MutableState references rather than plain values, so reads in invoke subscribe composition
 * to them and writes from the click handler land in state the caller shares. The class keeps no
 * state of its own; every field is passed in, and one instance can be invoked again on each
 * recomposition.
 */
class WeChatItemContent(
    private val connected: MutableState<Boolean>,
    private val boundAt: MutableState<String>,
    private val activated: MutableState<Boolean>,
    private val recipients: MutableIntState,
    private val scope: CoroutineScope,
    private val qrcode: MutableState<String>,
    private val qrText: MutableState<String>,
    private val statusText: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
) {
    /**
     * Declared as an invoke operator with a LazyItemScope receiver, so inside an item block the
     * instance can be called like a function. It reads each state's value during composition, so a
     * change to any of them redraws this item.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        // The connected flag picks one of two whole layouts; the error text at the end is the only
        // part shared by both.
        if (connected.value) {
            Column(card(Modifier.fillMaxWidth()).padding(20.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        Modifier
                            .size(44.dp)
                            .clip(CircleShape)
                            .background(Color(0xFF07C160)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            Icons.Rounded.QrCode2,
                            contentDescription = null,
                            modifier = Modifier.size(22.dp),
                            tint = Color.White,
                        )
                    }
                    Spacer(Modifier.width(12.dp))
                    Column {
                        Text(
                            "微信已连接",
                            color = C.ink,
                            fontSize = 19.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        // A blank boundAt falls back to a generic "bot bound" label instead of
                        // showing an empty timestamp.
                        Text(
                            if (boundAt.value.isBlank()) "机器人已绑定" else "绑定于 ${boundAt.value}",
                            Modifier.padding(top = 3.dp),
                            color = C.ink3,
                            fontSize = 10.5.sp,
                        )
                    }
                }
                Spacer(Modifier.height(16.dp))
                // The activated flag drives three things together: this row's background, the
                // status dot colour and both texts below. Changing one without the others would
                // make the row contradict itself.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(
                            Color(if (activated.value) 0xFFEAF5EF else 0xFFFFF7E9)
                        )
                        .padding(13.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        Modifier
                            .size(7.dp)
                            .clip(CircleShape)
                            .background(if (activated.value) C.acc else Color(0xFFB98A33)),
                    )
                    Spacer(Modifier.width(8.dp))
                    Column(Modifier.weight(1f)) {
                        Text(
                            if (activated.value) "日报送达已激活" else "还差一步：激活日报送达",
                            color = C.ink,
                            fontSize = 12.5.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        // The recipient count appears only in the activated text. While not
                        // activated, the row instead tells the user to send the bot any message,
                        // which the text says must happen before daily delivery can start.
                        Text(
                            if (activated.value) {
                                "每天 07:50 自动推送到 ${recipients.intValue} 个微信会话"
                            } else {
                                "请用微信给机器人发送任意一条消息，系统记录会话后才能每日推送"
                            },
                            Modifier.padding(top = 3.dp),
                            color = C.ink3,
                            fontSize = 10.5.sp,
                            lineHeight = 15.sp,
                        )
                    }
                }
                Spacer(Modifier.height(12.dp))
                Text(
                    "送达内容：当日日报标题、六分类要点与完整日报链接。微信只渲染纯文本，系统会自动去掉 Markdown 标记。",
                    color = C.ink3,
                    fontSize = 10.5.sp,
                    lineHeight = 16.sp,
                )
            }
        } else {
            // This is the unconnected layout: a title and description, a QR area that either shows
            // a code or a placeholder, then the generate button.
            Column(
                card(Modifier.fillMaxWidth()).padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("连接微信", color = C.ink, fontSize = 21.sp, fontWeight = FontWeight.Bold)
                Text(
                    "扫码后，机器人绑定到你的微信号；日报每天 07:50 自动送达。App、H5 与数据中枢共用同一连接。",
                    Modifier.padding(top = 6.dp, bottom = 16.dp),
                    color = C.ink2,
                    fontSize = 11.sp,
                    lineHeight = 17.sp,
                )
                // Both qrcode and qrText must be non-blank before an image is requested. If either
                // is blank, for example after a failed request, the placeholder box is shown
                // instead. Only qrText goes into the image URL; qrcode is used here as a gate and
                // later for the button label.
                if (qrcode.value.isNotBlank() && qrText.value.isNotBlank()) {
                    // URLEncoder.encode uses form encoding, so a qrText of "a b&c" becomes
                    // "a+b%26c" in the query string. Without it, an ampersand in the text would
                    // split the query parameter.
                    val bmp = remoteBitmap(BotApi.absolute("/api/qr.png?text=${URLEncoder.encode(qrText.value, "UTF-8")}"))
                    Box(
                        Modifier
                            .size(210.dp)
                            .clip(RoundedCornerShape(18.dp))
                            .background(C.soft)
                            .border(1.dp, C.line, RoundedCornerShape(18.dp)),
                        contentAlignment = Alignment.Center,
                    ) {
                        // A null from remoteBitmap leaves a small spinner inside the same 210dp
                        // frame, so the layout keeps its size while the image loads.
                        if (bmp != null) {
                            Image(
                                bmp.asImageBitmap(),
                                contentDescription = null,
                                contentScale = ContentScale.Fit,
                            )
                        } else {
                            CircularProgressIndicator(
                                modifier = Modifier.size(22.dp),
                                color = C.acc,
                                strokeWidth = 2.dp,
                            )
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                    // A blank statusText falls back to a prompt asking the user to scan with
                    // WeChat and confirm on the phone.
                    Text(
                        statusText.value.ifBlank { "请用微信扫码，并在手机上确认" },
                        color = C.acc,
                        fontSize = 11.5.sp,
                    )
                } else {
                    Box(
                        Modifier
                            .size(210.dp)
                            .clip(RoundedCornerShape(18.dp))
                            .background(C.soft),
                        contentAlignment = Alignment.Center,
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Icon(
                                Icons.Rounded.QrCode2,
                                contentDescription = null,
                                modifier = Modifier.size(42.dp),
                                tint = C.acc,
                            )
                            Text(
                                "点击下方生成二维码",
                                Modifier.padding(top = 6.dp),
                                color = C.ink3,
                                fontSize = 10.5.sp,
                            )
                        }
                    }
                }
                Spacer(Modifier.height(16.dp))
                // The click lambda is remembered per scope, so it keeps its identity across
                // recompositions. This is still correct because it captures the state holder
                // objects, not their values. busy is set true synchronously before launching, so
                // the next composition disables the button right away. The trailing Unit makes the
                // lambda's type () -> Unit rather than returning the Job from launch.
                val onGenerateClick = remember(scope) {
                    {
                        busy.value = true
                        scope.launch {
                            requestWeChatQr(
                                qrcode = qrcode,
                                qrText = qrText,
                                statusText = statusText,
                                error = error,
                                busy = busy,
                            )
                        }
                        Unit
                    }
                }
                // Clicks are disabled and the colour is greyed while busy is true, which stops a
                // second requestWeChatQr from launching while one is in flight.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .clip(RoundedCornerShape(15.dp))
                        .background(if (busy.value) C.ink3 else C.acc)
                        .clickable(enabled = !busy.value, onClick = onGenerateClick),
                    contentAlignment = Alignment.Center,
                ) {
                    // The label switches to "regenerate" once qrcode holds a value, even if the
                    // image itself has not loaded.
                    Text(
                        if (qrcode.value.isBlank()) "生成微信二维码" else "重新生成二维码",
                        color = Color.White,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
            // The usage guide card is shown only in the unconnected layout.
            Spacer(Modifier.height(12.dp))
            Column(card(Modifier.fillMaxWidth()).padding(16.dp)) {
                Text("连接后怎么用", color = C.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                // forEachIndexed supplies a zero-based index, displayed as index + 1, so the three
                // tips are numbered 1 to 3.
                listOf(
                    "扫码确认后，请用微信给机器人发送一条消息，激活日报送达。",
                    "每天 07:50 采集与导出完成后，日报自动推送到微信。",
                    "系统文件、图片与视频会同时归档到阿里云盘，可在数据中枢查看。",
                ).forEachIndexed { index, tip ->
                    Row(Modifier.padding(top = 9.dp), verticalAlignment = Alignment.Top) {
                        Box(
                            Modifier
                                .size(20.dp)
                                .clip(CircleShape)
                                .background(C.soft),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                "${index + 1}",
                                color = C.acc,
                                fontSize = 9.5.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                        Spacer(Modifier.width(8.dp))
                        Text(
                            tip,
                            color = C.ink2,
                            fontSize = 10.5.sp,
                            lineHeight = 16.sp,
                        )
                    }
                }
            }
        }
        // A null error draws nothing. A non-null message is drawn after whichever layout was
        // chosen, so it is visible in both the connected and the unconnected states.
        error.value?.let {
            Text(it, Modifier.padding(top = 10.dp), color = C.fail, fontSize = 11.sp)
        }
    }
}

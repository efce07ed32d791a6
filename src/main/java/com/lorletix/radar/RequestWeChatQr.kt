/*
 * Asks the backend for a new WeChat binding QR: sets qrcode and qrText and clears statusText and
 * error, or sets error; busy is false at the end either way.
 */
package com.lorletix.radar

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun requestWeChatQr(
    qrcode: MutableState<String>,
    qrText: MutableState<String>,
    statusText: MutableState<String>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        val o = withContext(Dispatchers.IO) { BotApi.rawPost("/wechat/qr", JSONObject()) }
        qrcode.value = o.optString("qrcode")
        qrText.value = o.optString("qr_text")
        statusText.value = ""
        error.value = null
    } catch (e: Exception) {
        error.value = e.message ?: "二维码生成失败"
    } finally {
        busy.value = false
    }
}

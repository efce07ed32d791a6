/*
 * WeChat section: holds WeChatItemContent's state, reads the connection from the backend, follows
 * a shown QR's scan status until the phone confirms, then re-reads the connection until delivery
 * is activated.
 */
package com.lorletix.radar

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Missing keys read as false, "" or 0 through the opt getters. On failure only error is set and
 * the earlier values stay. A successful read does not clear an earlier error.
 */
private suspend fun readWeChatConnection(
    connected: MutableState<Boolean>,
    boundAt: MutableState<String>,
    activated: MutableState<Boolean>,
    recipients: MutableIntState,
    error: MutableState<String?>,
) {
    try {
        val o = withContext(Dispatchers.IO) { BotApi.rawGet("/wechat/connection") }
        connected.value = o.optBoolean("connected")
        boundAt.value = o.optString("bound_at")
        activated.value = o.optBoolean("activated")
        recipients.intValue = o.optInt("recipients")
    } catch (e: Exception) {
        error.value = e.message ?: "微信连接状态读取失败"
    }
}

@Composable
fun WeChatSection() {
    // Backend results are written back to the state on the main thread.
    val scope = rememberCoroutineScope { Dispatchers.Main.immediate }
    val connected = remember { mutableStateOf(false) }
    val boundAt = remember { mutableStateOf("") }
    val activated = remember { mutableStateOf(false) }
    val recipients = remember { mutableIntStateOf(0) }
    val qrcode = remember { mutableStateOf("") }
    val qrText = remember { mutableStateOf("") }
    val statusText = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // The content is rebuilt on each recomposition, but it wraps the same remembered states, so
    // the UI and the effects share one set of values.
    val content = WeChatItemContent(connected, boundAt, activated, recipients, scope, qrcode, qrText, statusText, busy, error)

    LaunchedEffect(Unit) { scope.launch { readWeChatConnection(connected, boundAt, activated, recipients, error) } }
    // Keying by the QR id means a new QR cancels the old polling loop and starts a fresh one.
    LaunchedEffect(qrcode.value) {
        val id = qrcode.value
        // A blank id means no QR is shown. The loop also stops once a connection read reports
        // connected.
        while (id.isNotBlank() && !connected.value) {
            delay(2000)
            // A failed status call sets error and yields null, which leaves the status text
            // unchanged.
            val status = runCatching { withContext(Dispatchers.IO) { BotApi.rawGet("/wechat/qr/$id/status") }.optString("status") }
                .onFailure { error.value = it.message }.getOrNull()
            // Statuses other than these two keep the previous text.
            statusText.value = when (status) {
                "scanned" -> "已扫码，请在手机上确认"
                "confirmed" -> "已确认，正在连接…"
                else -> statusText.value
            }
            // Only a confirmation triggers a connection read. If that read is not yet connected,
            // polling continues two seconds later.
            if (status == "confirmed") readWeChatConnection(connected, boundAt, activated, recipients, error)
        }
    }
    // This is the second phase: while connected but not yet activated, the connection is re-read
    // every three seconds. Either flag changing restarts or ends the loop.
    LaunchedEffect(connected.value, activated.value) {
        while (connected.value && !activated.value) {
            delay(3000)
            readWeChatConnection(connected, boundAt, activated, recipients, error)
        }
    }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp)) {
        item { with(content) { invoke() } }
    }
}

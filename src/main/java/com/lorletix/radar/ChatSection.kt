/*
 * Chat section: the bot session's history, each message with its attachments (归档) and a delete
 * action, a text field, an attach button (the system file picker) and send. Errors are shown.
 */
package com.lorletix.radar

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Name, mime and size of a picked file, from the content resolver.
private fun pendingFile(ctx: Context, uri: Uri): PendingFile {
    var name = uri.lastPathSegment ?: "file"
    var size = 0L
    // A null cursor or a cursor with no first row keeps the fallbacks: the URI's last path segment
    // (or "file") as the name and 0 as the size; `use` closes the cursor either way.
    ctx.contentResolver.query(uri, null, null, null, null)?.use { c ->
        if (c.moveToFirst()) {
            // getColumnIndex returns -1 when the provider lacks the column, so takeIf skips the
            // read instead of failing on a bad index.
            c.getColumnIndex(OpenableColumns.DISPLAY_NAME).takeIf { it >= 0 }?.let { name = c.getString(it) }
            c.getColumnIndex(OpenableColumns.SIZE).takeIf { it >= 0 }?.let { size = c.getLong(it) }
        }
    }
    // An unknown type becomes an empty string.
    return PendingFile(uri, name, ctx.contentResolver.getType(uri) ?: "", size)
}

@Composable
fun ChatSection() {
    // The context serves the picker metadata, ensureSession and upload.
    val ctx = LocalContext.current
    // Backend results are written back to the state on the main thread.
    val scope = rememberCoroutineScope { Dispatchers.Main.immediate }
    // sid stays empty until the first ensureSession returns. It is fetched again before every
    // send.
    var sid by remember { mutableStateOf("") }
    var messages by remember { mutableStateOf<List<ChatMsg>>(emptyList()) }
    var text by remember { mutableStateOf("") }
    // Each pick appends, so picking the same file twice queues it twice.
    var pending by remember { mutableStateOf<List<PendingFile>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    // Only an archive sets this, and nothing here clears it. A later archive replaces the text.
    var notice by remember { mutableStateOf<String?>(null) }
    // Runs one backend action in the section's scope; any failure lands in the error line.
    fun run(block: suspend () -> Unit) = scope.launch {
        // Clearing first means a stale error disappears as soon as any new action starts, whether
        // or not that action fails.
        error = null
        try {
            block()
        } catch (e: Exception) {
            error = e.message ?: e.toString()
        }
    }
    // The whole list is replaced with the fetched history. The fetch runs on IO, and the
    // assignment happens after withContext returns to the main thread.
    suspend fun reload() {
        messages = withContext(Dispatchers.IO) { BotApi.history(sid) }
    }
    // The picker yields null when the user backs out, and then nothing is queued.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) pending = pending + pendingFile(ctx, uri)
    }
    // The Unit key runs this once per entry into composition. LorletixApp drops the section on
    // every tab switch, so coming back starts with empty state and fetches the session and history
    // again.
    LaunchedEffect(Unit) {
        run {
            // The session id must exist before reload, because the history is read by sid.
            sid = BotApi.ensureSession(ctx)
            reload()
        }
    }

    Column(Modifier.fillMaxSize()) {
        // weight(1f) gives the list the leftover height, so the status lines and input row stay
        // pinned below it.
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Keying by id keeps rows stable when reload swaps the list. LazyColumn rejects
            // duplicate keys, so ids must be unique within the history.
            items(messages, key = { it.id }) { m ->
                Column(Modifier.fillMaxWidth().card().padding(14.dp)) {
                    Row {
                        // Any role other than "user" is labelled as the bot.
                        Text(if (m.role == "user") "我" else "机器人", Modifier.weight(1f), color = C.ink3, fontSize = 10.sp)
                        Text("删除", Modifier.clickable {
                            run {
                                // The delete is followed by a reload, so the list shows what the
                                // backend kept rather than a local removal.
                                withContext(Dispatchers.IO) { BotApi.deleteMessage(sid, m.id) }
                                reload()
                            }
                        }, color = C.fail, fontSize = 11.sp)
                    }
                    Text(m.content, Modifier.padding(top = 4.dp), color = C.ink, fontSize = 13.sp)
                    m.attachments.forEach { a ->
                        Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text("📎 ${a.name}", Modifier.weight(1f), color = C.ink2, fontSize = 11.sp)
                            Text("归档", Modifier.clickable {
                                run {
                                    // optString falls back to the attachment's name when the
                                    // response has no "path".
                                    val o = withContext(Dispatchers.IO) { BotApi.archive(a.token) }
                                    notice = "已归档：${o.optString("path", a.name)}"
                                }
                            }, color = C.acc, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
            }
        }
        // Errors, notices and the queued files sit above the input row, in that order.
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
            error?.let { Text(it, color = C.fail, fontSize = 11.sp) }
            notice?.let { Text(it, color = C.acc, fontSize = 11.sp) }
            // The size is the resolver's byte count, so 0 appears when the provider reported none.
            pending.forEach { Text("待发送：${it.name}（${it.size} 字节）", color = C.ink2, fontSize = 11.sp) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("附件", Modifier.clickable { picker.launch(arrayOf("*/*")) }.padding(8.dp), color = C.acc, fontSize = 13.sp)
                OutlinedTextField(text, { text = it }, Modifier.weight(1f), placeholder = { Text("和机器人说点什么") })
                Text("发送", Modifier.clickable {
                    run {
                        // Uploads run one after another before the send. If any upload throws, run
                        // records the error and nothing is sent, leaving the text and queue for a
                        // retry.
                        val files = withContext(Dispatchers.IO) { pending.map { BotApi.upload(ctx, it) } }
                        sid = BotApi.ensureSession(ctx)
                        // The text is sent even when empty. The backend decides whether to reject
                        // it, and its message reaches the error line.
                        withContext(Dispatchers.IO) { BotApi.send(sid, text, files) }
                        // Input and queue are cleared only after send returns without throwing.
                        text = ""
                        pending = emptyList()
                        reload()
                    }
                }.padding(8.dp), color = C.acc, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

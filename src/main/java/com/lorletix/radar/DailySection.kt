/*
 * Daily section: the items named by homeCodes; tapping one opens its detail (DailyDetailItemContent
 * then DailyItemContent). Both cards' links open that item's snapshot with a view intent.
 */
package com.lorletix.radar

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * demoHub is the default, so the app shows the demo issue when no hub is passed.
 */
@Composable
fun DailySection(hub: HubPayload = demoHub) {
    val ctx = LocalContext.current
    // open holds the code of the item being read, and null means the issue list. rememberSaveable
    // keeps it across activity recreation.
    var open by rememberSaveable { mutableStateOf<String?>(null) }
    // The code is URL-encoded into the path before BotApi.absolute makes it a full address. For
    // example, "D269-01" becomes "/api/snapshot/D269-01".
    val onLink: (String) -> Unit = { code ->
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(BotApi.absolute("/api/snapshot/${Uri.encode(code)}"))))
    }
    // An open code that matches no item gives null, which falls back to the list.
    val item = hub.items.firstOrNull { it.code == open }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (item == null) {
            item {
                Text("第 ${hub.meta.issueNo} 期 · ${hub.meta.date} ${hub.meta.weekday}", color = C.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            }
            // The list follows homeCodes order. Codes with no matching item are dropped by
            // mapNotNull, and a repeated code shows its item twice.
            items(hub.homeCodes.mapNotNull { code -> hub.items.firstOrNull { it.code == code } }) { d ->
                Column(Modifier.fillMaxWidth().card().clickable { open = d.code }.padding(16.dp)) {
                    Text("${d.line} · ${d.lineName}", color = C.ink3, fontSize = 10.sp)
                    Text(d.title, Modifier.padding(top = 4.dp), color = C.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        } else {
            // Setting open to null returns to the list.
            item { Text("‹ 返回日报", Modifier.clickable { open = null }, color = C.acc, fontSize = 13.sp) }
            // The detail card comes first, then the item content, both sharing the same link
            // handler.
            item { with(DailyDetailItemContent(item, onLink, hub.meta)) { Render() } }
            item { DailyItemContent(item, onLink).Content() }
        }
    }
}

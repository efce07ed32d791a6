/*
 * Renders a card showing where a DailyItem came from: its source, its publish time, a derived
 * source-tier label, and a tappable row that hands the item's code to the caller's onLink
 * callback. The class keeps no state of its own. The parent supplies the item and decides what
 * opening the link does.
 */
package com.lorletix.radar

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds one item and its link callback so that Content needs no parameters when a parent composes
 * it.
 */
class DailyItemContent(
    private val item: DailyItem,
    private val onLink: (String) -> Unit,
) {
    @Composable
    fun Content() {
        Column(Modifier.fillMaxWidth().card().padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("出处与原文", Modifier.weight(1f), color = C.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Text("可回溯", color = C.ink3, fontSize = 9.sp)
            }
            Spacer(Modifier.height(10.dp))
            SourceRow("出处", item.source)
            SourceRow("发布时间", item.pub)
            // The P0 check comes first, so an item with p "P0" and report true still gets the
            // official label. Only items that are not P0 fall through to the report flag, and then
            // to the cross-check label.
            SourceRow("信源等级", if (item.p == "P0") "一级 · 官方（P0）" else if (item.report) "机构研究报告" else "二级 · 需交叉")
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(C.soft).padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("原文链接", Modifier.weight(1f), color = C.ink3, fontSize = 10.sp)
                // Only this text is clickable, not the whole row. It passes item.code rather than
                // a URL, so onLink always receives the code.
                Text("打开原文快照 ↗", Modifier.clickable { onLink(item.code) }, color = C.acc, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            }
            Spacer(Modifier.height(9.dp))
            // This notice is always shown below the link row, whatever the item holds.
            Text("演示数据：原文链接指向本地留存的原文快照，非真实外链。", color = C.ink3, fontSize = 9.sp, lineHeight = 14.sp)
        }
    }
}

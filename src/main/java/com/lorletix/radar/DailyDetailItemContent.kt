/*
 * Renders the first card of a detail list for one DailyItem as a single Compose column, using
 * DailyMeta only for the issue number. The caller supplies onLink, which the card calls with the
 * item's code when the button is tapped. The card holds no state of its own. Render is a
 * LazyItemScope extension, so it must be called from inside a lazy list item.
 */
package com.lorletix.radar

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 详情首卡：报告/优先级标签、条线与期号、标题、来源与发布时间、打开原文快照按钮。 */
internal class DailyDetailItemContent(
    private val item: DailyItem,
    private val onLink: (String) -> Unit,
    private val meta: DailyMeta,
) {
    @Composable
    fun LazyItemScope.Render() {
        Column(
            modifier = Modifier.fillMaxWidth().card().padding(18.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The badge reads "报告" for reports, but its colours still follow item.p. "P0" gets
                // the pale background and C.fail text, and any other value gets C.sage and C.acc,
                // so a P0 report is still highlighted.
                Text(
                    text = if (item.report) "报告" else item.p,
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .background(
                            if (item.p == "P0") Color(0xFFFBEFEC) else C.sage,
                        )
                        .padding(horizontal = 6.dp, vertical = 3.dp),
                    color = if (item.p == "P0") C.fail else C.acc,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 9.5.sp,
                )
                Spacer(Modifier.width(6.dp))
                // weight(1f) lets this text take all leftover row width, which pushes the issue
                // number to the right edge. A long line name is squeezed here rather than in the
                // issue label.
                Text(
                    text = "${item.line} · ${item.lineName}",
                    color = C.ink3,
                    modifier = Modifier.weight(1f),
                    fontSize = 9.5.sp,
                )
                Text(
                    text = "第 ${meta.issueNo} 期",
                    color = C.ink3,
                    fontSize = 9.5.sp,
                )
            }
            Spacer(Modifier.height(10.dp))
            Text(
                text = item.title,
                color = C.ink,
                fontWeight = FontWeight.Bold,
                fontSize = 26.sp,
                lineHeight = 35.sp,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = "${item.source} · ${item.pub}",
                color = C.ink3,
                fontSize = 10.5.sp,
            )
            Spacer(Modifier.height(12.dp))
            // clip comes before background and clickable so both stay inside the rounded corners.
            // clickable comes before padding so the padded area also responds to taps. onLink
            // receives item.code, not a formatted link.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(C.acc)
                    .clickable { onLink(item.code) }
                    .padding(horizontal = 14.dp, vertical = 9.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Text(
                    text = "打开原文快照 ↗",
                    color = Color.White,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 11.sp,
                )
            }
        }
    }
}

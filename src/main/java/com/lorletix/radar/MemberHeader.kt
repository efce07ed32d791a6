/*
 * Draws the top of a membership page inside a lazy list item: a row with a round back button and a
 * bold title, then a large headline and a smaller subtitle, separated by fixed spacers. The only
 * input is the back callback, fired when the circle is tapped; everything else is static text and
 * styling.
 */
package com.lorletix.radar

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * As a LazyItemScope extension it is only callable inside a lazy list item, and it emits its
 * children as loose siblings, so the caller's layout decides how they stack.
 */
@Composable
internal fun LazyItemScope.MemberHeader(onBack: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The clip comes before background and clickable so both the fill and the press indication
        // stay inside the 44dp circle.
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(CircleShape)
                .background(C.card)
                .clickable { onBack() },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Rounded.ArrowBack,
                contentDescription = "返回",
                tint = C.ink,
                modifier = Modifier.size(18.dp),
            )
        }
        Spacer(Modifier.width(10.dp))
        Text("会员订阅", color = C.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
    }
    Spacer(Modifier.height(18.dp))
    // The negative letter spacing tightens the 30sp headline.
    Text(
        "一次开通，三端通用",
        color = C.ink,
        fontSize = 30.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = (-0.6).sp,
    )
    Text(
        "日报、商机与归档，按你的节奏打开。",
        color = C.ink2,
        fontSize = 12.sp,
        modifier = Modifier.padding(top = 6.dp),
    )
    // The trailing 16dp spacer sets the gap before whatever the caller places next.
    Spacer(Modifier.height(16.dp))
}

/*
 * One label/value line of DailyItemContent's source card.
 */
package com.lorletix.radar

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun SourceRow(label: String, value: String) {
    // The fixed 64 dp label column keeps values aligned across rows. The value takes the rest of
    // the width.
    Row(Modifier.fillMaxWidth().padding(bottom = 9.dp)) {
        Text(label, Modifier.width(64.dp), color = C.ink3, fontSize = 10.sp)
        Text(value, Modifier.weight(1f), color = C.ink, fontSize = 11.sp)
    }
}

/*
 * MaterialTheme in C's colours.
 */
package com.lorletix.radar

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

@Composable
fun LorletixRadarTheme(content: @Composable () -> Unit) {
    // C's colours are mapped onto the Material roles listed. Every other role keeps
    // lightColorScheme's default.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = C.acc,
            secondaryContainer = C.sage,
            background = C.sage,
            surface = C.card,
            onSurface = C.ink,
            onSurfaceVariant = C.ink2,
            outline = C.line,
            error = C.fail,
        ),
        content = content,
    )
}

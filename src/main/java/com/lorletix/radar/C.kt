/*
 * Fixed Compose colors held in one singleton; every value's alpha byte is 0xFF, so all ten are
 * fully opaque.
 */
package com.lorletix.radar

import androidx.compose.ui.graphics.Color

// 配色
object C {
    val sage = Color(0xFFE6EEEA)
    val card = Color(0xFFFFFFFF)
    val ink = Color(0xFF1B2A24)
    val ink2 = Color(0xFF5A6B63)
    val ink3 = Color(0xFF8A9A92)
    val acc = Color(0xFF2F6B52)
    val soft = Color(0xFFF4F8F6)
    val line = Color(0xFFE9F0EC)
    val warn = Color(0xFF9A6B2F)
    val fail = Color(0xFFB4553F)
}

/*
 * Entry activity: enables edge-to-edge drawing, then hands the whole window to LorletixApp wrapped in
 * LorletixRadarTheme.
 */
package com.lorletix.radar

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The base class must initialize first, before window and content setup.
        super.onCreate(savedInstanceState)
        // 内容延伸到状态栏/导航栏下方
        enableEdgeToEdge()
        setContent { LorletixRadarTheme { LorletixApp() } }
    }
}

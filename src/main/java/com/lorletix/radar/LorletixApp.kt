/*
 * The app's start: runs MemberApi.init once and shows one section at a time (日报, 会员, 微信,
 * 对话), chosen in a bottom bar. Scaffold keeps the content clear of the system bars.
 */
package com.lorletix.radar

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Chat
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.QrCode2
import androidx.compose.material.icons.rounded.Today
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

/**
 * An index in this list is the tab's id. The when in LorletixApp maps 0, 1 and 2 by position and
 * sends every other index to chat, so reordering this list means reordering that when.
 */
private val sections = listOf("日报" to Icons.Rounded.Today, "会员" to Icons.Rounded.Person, "微信" to Icons.Rounded.QrCode2, "对话" to Icons.Rounded.Chat)

@Composable
fun LorletixApp() {
    val ctx = LocalContext.current
    // A key-less remember runs init when this composition starts, and again after the activity is
    // recreated, since plain remember does not survive that.
    remember { MemberApi.init(ctx) }
    var section by rememberSaveable { mutableIntStateOf(0) }
    // previous records the tab shown before the last switch and is what MemberSection's back
    // action returns to.
    var previous by rememberSaveable { mutableIntStateOf(0) }
    Scaffold(
        containerColor = C.sage,
        bottomBar = {
            NavigationBar(containerColor = C.card) {
                sections.forEachIndexed { i, (label, icon) ->
                    NavigationBarItem(
                        selected = section == i,
                        onClick = { if (section != i) { previous = section; section = i } },
                        icon = { Icon(icon, contentDescription = null) },
                        label = { Text(label) },
                    )
                }
            }
        },
    ) { padding ->
        Box(Modifier.padding(padding).fillMaxSize().background(C.sage)) {
            // The shown section leaves composition on every switch, which drops its remembered
            // state and cancels its remembered coroutine scope.
            when (section) {
                0 -> DailySection()
                // Back sets section without touching previous, so previous keeps its value.
                1 -> MemberSection(onBack = { section = previous })
                2 -> WeChatSection()
                else -> ChatSection()
            }
        }
    }
}

/*
 * Drives MainActivity under Robolectric against the stub backend, opening daily items by their
 * demo titles, checking each detail screen's issue and source-tier text, and following the
 * snapshot link out to the stub.
 */
package com.lorletix.radar

import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class DailyTest {
    @get:Rule(order = 0) val backend = StubRule()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun itemDetailOpensItsSnapshot() {
        app.onNodeWithText(demoHub.items[0].title).performClick()
        app.onNodeWithText(demoHub.items[0].title).assertExists()
        app.onNodeWithText("第 269 期").assertExists()
        app.onNodeWithText("一级 · 官方（P0）").assertExists()
        // Index 1 needs at least two such nodes on the detail screen.
        app.onAllNodesWithText("打开原文快照 ↗")[1].performClick()
        // Robolectric records the started activity rather than opening a browser.
        val intent = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("${backend.host}/lorletix/api/snapshot/D269-01", intent.dataString)
        // The stub serves snapshots by item code and puts the item's title in the page.
        assertTrue(URL(intent.dataString).readText().contains(demoHub.items[0].title))
    }

    @Test
    fun eachItemShowsItsSourceTier() {
        listOf(1 to "机构研究报告", 2 to "二级 · 需交叉").forEach { (i, tier) ->
            app.onNodeWithText(demoHub.items[i].title).performClick()
            app.onNodeWithText(tier).assertExists()
            // Back on the list, the next item's title can be found.
            app.onNodeWithText("‹ 返回日报").performClick()
        }
    }
}

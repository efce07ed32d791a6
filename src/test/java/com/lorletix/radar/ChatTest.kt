/*
 * Drives the chat tab against StubRule's backend, with the stub in place before the activity
 * starts. One test attaches a temp file through the shadowed picker, sends, archives the
 * attachment and deletes the stub's reply. The other sends an empty message and expects the
 * backend's error text.
 */
package com.lorletix.radar

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ChatTest {
    @get:Rule(order = 0) val backend = StubRule()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun sendWithAFileThenArchiveAndDelete() {
        app.onNodeWithText("对话").performClick()
        val file = File.createTempFile("notes", ".txt").apply { writeText("雷达") }
        app.onNodeWithText("附件").performClick()
        // The picker launch is intercepted, and a file URI is returned as its result, as a
        // document provider would.
        val picker = shadowOf(app.activity).nextStartedActivityForResult
        shadowOf(app.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        app.waitText("待发送：${file.name}", substring = true)
        app.field(0).performTextReplacement("今天的日报")
        app.onNodeWithText("发送").performClick()
        // The stub echoes the text and lists the attachment. "雷达" is two characters of three UTF-8
        // bytes each, hence 6 bytes.
        app.waitText("收到：今天的日报\n附件：${file.name}（6 字节）")
        app.onNodeWithText("待发送：", substring = true).assertDoesNotExist()
        app.onNodeWithText("归档").performClick()
        app.waitText("已归档：", substring = true)
        // The second 删除 belongs to the stub's reply. Once it is deleted, the user's message and
        // its attachment must still be listed.
        app.onAllNodesWithText("删除")[1].performClick()
        app.waitUntil(10_000) { app.onAllNodesWithText("收到：", substring = true).fetchSemanticsNodes().isEmpty() }
        app.onNodeWithText("今天的日报").assertExists()
        app.onNodeWithText("📎 ${file.name}").assertExists()
    }

    @Test
    fun theBackendsErrorIsShown() {
        app.onNodeWithText("对话").performClick()
        // The text field is still empty, so the error shown is the one the backend returns for an
        // empty message.
        app.onNodeWithText("发送").performClick()
        app.waitText("消息不能为空")
    }
}

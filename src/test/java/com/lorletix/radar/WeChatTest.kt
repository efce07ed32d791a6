/*
 * Walks the WeChat tab through binding, with the test playing the phone side by posting scan,
 * confirm and a bot message straight to the stub, and checks that a refused connection shows in
 * the error line.
 */
package com.lorletix.radar

import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class WeChatTest {
    @get:Rule(order = 0) val backend = StubRule()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun bindingFollowsScanAndConfirmUntilDeliveryIsActivated() {
        app.onNodeWithText("微信").performClick()
        app.onNodeWithText("生成微信二维码").performClick()
        app.waitText("重新生成二维码")
        // The spinner in the QR frame gives way to the image once it has loaded.
        app.waitUntil(10_000) { app.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty() }
        // Only one QR was asked for, so the stub holds exactly one code.
        val qrcode = backend.stub.qrs.keys.single()
        assertEquals(200, backend.post("/wechat/qr/$qrcode/scan"))
        app.waitText("已扫码，请在手机上确认")
        // The stub accepts confirm only after scan, and otherwise answers 409.
        assertEquals(200, backend.post("/wechat/qr/$qrcode/confirm"))
        app.waitText("微信已连接")
        app.waitText("还差一步：激活日报送达")
        // The stub accepts this only once bound, and it counts the chat as a recipient.
        assertEquals(200, backend.post("/wechat/message"))
        app.waitText("日报送达已激活")
        // One message gave one recipient, hence 1 here.
        app.onNodeWithText("每天 07:50 自动推送到 1 个微信会话").assertExists()
    }

    @Test
    fun backendErrorsShowInTheErrorLine() {
        System.setProperty("lorletix.host", "http://127.0.0.1:1")
        app.onNodeWithText("微信").performClick()
        app.onNodeWithText("生成微信二维码").performClick()
        app.waitText("Connection refused", substring = true)
        app.onNodeWithText("生成微信二维码").assertExists()
    }
}

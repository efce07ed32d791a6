/*
 * Tests the member tab against the stub: sign-in with the SMS code the stub returns as debug_code,
 * the code button's countdown, form and backend errors, plan loading with retry, and a WeChat Pay
 * order that the test itself marks paid, kept across an activity restart until logout.
 */
package com.lorletix.radar

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class MemberTest {
    @get:Rule(order = 0) val backend = StubRule()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    /**
     * Waits for the monthly plan's name, which arrives from the stub's plan list.
     */
    private fun open() {
        app.onNodeWithText("会员").performClick()
        app.waitText("月度会员")
    }

    private fun requestCode(phone: String = "13800138000"): String {
        app.field(0).performTextReplacement(phone)
        app.onNodeWithText("获取验证码").performClick()
        // The code is the text after the full-width colon, so a line reading 调试验证码：012345 gives
        // 012345.
        return app.waitText("调试验证码：", substring = true).fetchSemanticsNode().config[SemanticsProperties.Text].first().text.substringAfter("：")
    }

    private fun signIn() {
        val code = requestCode()
        app.field(1).performTextReplacement(code)
        app.onNodeWithText("登录 / 注册").performClick()
        // This line shows once the member is signed in and has no paid order.
        app.waitText("当前未订阅会员")
    }

    @Test
    fun signInShowsTheSignedInCard() {
        open()
        signIn()
        app.waitForIdle()
        // The stub names a new member 用户 plus the last four digits of the phone.
        app.onNodeWithText("13800138000 · 用户8000").assertExists()
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun smsCountdownTicksDownToZero() {
        open()
        // With auto-advance off, the countdown moves only when the test advances the clock.
        app.mainClock.autoAdvance = false
        app.field(0).performTextReplacement("13800138000")
        app.onNodeWithText("获取验证码").performClick()
        app.waitUntil(10_000) {
            app.mainClock.advanceTimeByFrame()
            app.onAllNodesWithText("60 秒").fetchSemanticsNodes().isNotEmpty()
        }
        app.mainClock.advanceTimeBy(1_000)
        app.mainClock.advanceTimeByFrame()
        app.onNodeWithText("59 秒").assertExists()
        // Sixty more seconds run the count past zero, so the button's label comes back.
        app.mainClock.advanceTimeBy(60_000)
        app.mainClock.advanceTimeByFrame()
        app.onNodeWithText("获取验证码").assertExists()
    }

    @Test
    fun formChecksAndTheBackendsErrorShow() {
        open()
        // Seven digits fail the phone check, and the message is asserted without waiting.
        app.field(0).performTextReplacement("1380013")
        app.onNodeWithText("获取验证码").performClick()
        app.onNodeWithText("请输入 11 位手机号").assertExists()
        requestCode()
        app.field(1).performTextReplacement("12")
        app.onNodeWithText("登录 / 注册").performClick()
        app.onNodeWithText("请输入验证码").assertExists()
        // This passes the form's check but can never equal the stub's six-digit code, so the
        // backend's error shows.
        app.field(1).performTextReplacement("0000x")
        app.onNodeWithText("登录 / 注册").performClick()
        app.waitText("验证码错误或已过期")
    }

    @Test
    fun plansShowAndRetryReloadsAfterAFailure() {
        app.onNodeWithText("¥", substring = true).assertDoesNotExist()
        System.setProperty("lorletix.host", "http://127.0.0.1:1")
        app.onNodeWithText("会员").performClick()
        app.waitText("套餐暂时读取不到")
        // The retry reaches the stub only because the app uses the new address on its next
        // request.
        System.setProperty("lorletix.host", backend.host)
        app.onNodeWithText("重新读取").performClick()
        // The yearly plan's 14900 cents show as ¥149.00, and its 23880-cent original price as
        // ¥238.80.
        app.waitText("¥149.00 / 年")
        app.onNodeWithText("¥238.80").assertExists()
        app.onNodeWithText("推荐").assertExists()
        app.onNodeWithText("· 归档云盘同步").assertExists()
    }

    @Test
    fun aPlanChosenSignedOutOnlyAsksToSignIn() {
        open()
        app.onNodeWithText("月度会员").performClick()
        app.onNodeWithText("请先用手机号登录").assertExists()
        assertEquals("请先登录后选择套餐", ShadowToast.getTextOfLatestToast())
        app.onNodeWithText("微信支付").assertDoesNotExist()
    }

    @Test
    fun payShowsTheQrUntilTheOrderIsPaidThenARestartRestoresTheMemberUntilLogout() {
        open()
        signIn()
        app.onNodeWithText("月度会员").performClick()
        app.onNodeWithText("微信支付").performClick()
        app.waitUntil(10_000) { app.onAllNodes(androidx.compose.ui.test.hasContentDescription("支付二维码")).fetchSemanticsNodes().isNotEmpty() }
        // The single pay click must have created exactly one order in the stub.
        val order = backend.stub.orders.values.single()
        app.waitText("订单 ${order.no} · ¥19.90 · 等待支付")
        assertEquals("unpaid", order.status)
        // Test code alone marks the order paid; the polling then reloads the member and closes the panel.
        order.paidAt = order.createdAt
        order.status = "paid"
        app.waitUntil(10_000) { app.onAllNodesWithText("微信支付").fetchSemanticsNodes().isEmpty() }
        app.onNodeWithText("当前：月度会员 · 剩余", substring = true).assertExists()
        // The stub knows the member only by the zk_member cookie, so what follows holds only if
        // the session outlives recreating the activity.
        app.activityRule.scenario.recreate()
        app.onNodeWithText("会员").performClick()
        app.waitText("月度会员 · ¥19.90")
        // take(16) cuts the seconds off paidAt's yyyy-MM-dd HH:mm:ss form.
        app.onNodeWithText("已支付 · ${order.paidAt.take(16)}").assertExists()
        app.onNodeWithText("当前：月度会员 · 剩余", substring = true).assertExists()
        app.onNodeWithText("退出").performClick()
        app.waitText("手机号登录")
        app.onNodeWithText("我的订单").assertDoesNotExist()
    }
}

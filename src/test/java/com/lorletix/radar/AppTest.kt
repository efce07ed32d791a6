/*
 * Starts MainActivity under Robolectric against StubRule's backend, checks the first screen's
 * heading and the four tab labels, then draws the window's decor view into a bitmap and writes it
 * out as a PNG.
 */
package com.lorletix.radar

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/** The start: MainActivity opens on the daily issue with a way to every section. Leaves target/screen.png. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppTest {
    /**
     * Order 0 makes StubRule the outer rule, so the stub is in place before the activity starts.
     */
    @get:Rule(order = 0) val backend = StubRule()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnTheDailyIssue() {
        app.onNodeWithText("第 269 期 · 12 月 3 日 星期四").assertExists()
        listOf("日报", "会员", "微信", "对话").forEach { app.onNodeWithText(it).assertExists() }
        val view = app.activity.window.decorView
        // The bitmap matches the decor view's laid-out size. The NATIVE graphics mode on the class
        // makes the draw produce real pixels.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

/*
 * Test helpers: StubRule starts the stand-in backend (stubs/) on a free port before MainActivity
 * starts and points the app's address setting at it; the finders wait for text that the backend
 * brings.
 */
package com.lorletix.radar

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import com.lorletix.radar.stub.LorletixStub
import java.net.HttpURLConnection
import java.net.URL
import org.junit.rules.ExternalResource

class StubRule : ExternalResource() {
    lateinit var stub: LorletixStub
    val host get() = "http://127.0.0.1:${stub.port}"

    override fun before() {
        stub = LorletixStub()
        System.setProperty("lorletix.host", host)
    }

    override fun after() {
        stub.stop()
        System.clearProperty("lorletix.host")
    }

    /** A phone-side or other direct call to the stand-in; gives the HTTP status. */
    fun post(path: String): Int = (URL("$host/lorletix/api$path").openConnection() as HttpURLConnection).run {
        requestMethod = "POST"
        responseCode.also { disconnect() }
    }
}

fun AndroidComposeTestRule<*, *>.waitText(text: String, substring: Boolean = false): SemanticsNodeInteraction {
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    return onAllNodesWithText(text, substring)[0]
}

/** The screen's index-th text field. */
fun AndroidComposeTestRule<*, *>.field(index: Int) = onAllNodes(hasSetTextAction())[index]

/*
 * The media gallery from the chat screen's menu: uploaded images in the media tab, paged on at
 * the end of the grid, a file in the files tab and a link in the links tab; a tap opens each.
 */
package com.selvevik.android.ui.screen

import android.content.Intent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import com.selvevik.android.AppTestBase
import com.selvevik.shared.viewmodel.uploadRaw
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.readRawBytes
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class MediaGalleryScreenTest : AppTestBase() {
    /** The address the app last asked the system to view. */
    private fun opened() = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
        .lastOrNull { it.action == Intent.ACTION_VIEW }?.dataString

    private fun tileShown(name: String) = compose.onAllNodesWithContentDescription(name, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test fun tabsShowMediaFilesAndLinksAndPageOn() {
        val (me, _) = otherUser("mg_me")
        val (_, palId) = otherUser("mg_pal")
        val chatId = runBlocking { me.createChat("direct", "", listOf(palId)) }["id"]!!.jsonPrimitive.long
        val token = runBlocking { me.login("mg_me", "secret1") }.token
        repeat(51) { uploadRaw(server.baseUrl, token, chatId, "p$it.png", "image/png") }
        uploadRaw(server.baseUrl, token, chatId, "a.pdf", "application/pdf")
        runBlocking { me.sendMessage(chatId, "read https://example.org/doc", null) }
        logInAs("mg_me")
        openFromChatMenu("mg_pal", "Gallery")

        compose.waitUntil(10_000) { tileShown("p50.png") }
        // The first page holds 50 items; reaching its end brings the next page, with the oldest image.
        val grid = compose.onNode(hasScrollToIndexAction())
        grid.performScrollToIndex(49)
        compose.waitUntil(10_000) { runCatching { grid.performScrollToIndex(50) }.isSuccess && tileShown("p0.png") }

        compose.onNodeWithText("Files").performClick()
        waitForText("a.pdf")
        compose.onNodeWithText("a.pdf").performClick()
        val url = opened()!!
        assertEquals(true, url.startsWith("${server.baseUrl}/api/files/"))
        assertArrayEquals(byteArrayOf(1, 2, 3), runBlocking { HttpClient().use { it.get(url).readRawBytes() } })

        compose.onNodeWithText("Links").performClick()
        waitForText("https://example.org/doc")
        compose.onNodeWithText("https://example.org/doc").performClick()
        assertEquals("https://example.org/doc", opened())
    }
}

/*
 * The app's core jobs from MainActivity against the stand-in server: register, log in and out,
 * the chat list (server chats, plain-text previews, unread, drafts, a live `new_chat`), a restored
 * session and theme on the next start, the PIN lock, the call history and the in-app browser.
 */
package com.selvevik.android

import android.graphics.Color
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.selvevik.android.data.CallHistoryEntry
import com.selvevik.android.data.CallHistoryRepository
import com.selvevik.android.data.DraftRepository
import com.selvevik.android.service.MessengerForegroundService
import com.selvevik.android.ui.component.InAppBrowserState
import com.selvevik.android.ui.screen.PinManager
import com.selvevik.shared.api.ApiConfig
import com.selvevik.shared.api.MessengerWebSocket
import com.selvevik.shared.model.UserSettings
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode

/**
 * NATIVE graphics mode is required because centreIsDark reads pixels the window really draws
 * through drawnPixel.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppFlowTest : AppTestBase() {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The item is scrolled into view before the click because it may sit below the visible part of
     * the settings screen.
     */
    private fun openSettingsItem(label: String) {
        compose.onNodeWithContentDescription("Settings").performClick()
        waitForText(label)
        compose.onNodeWithText(label).performScrollTo().performClick()
    }

    /** A new start of the process: the activity closes, Koin and App start again, then MainActivity. */
    private fun restart(old: ActivityController<MainActivity>): ActivityController<MainActivity> {
        // The old activity is torn down before Koin stops, and app.onCreate starts a new Koin
        // graph. So whatever the new activity shows must have outlived the previous graph.
        old.pause().stop().destroy()
        GlobalContext.stopKoin()
        app.onCreate()
        return startApp()
    }

    /**
     * Registers [other] anew on every call, then creates a "direct" chat with an empty name that
     * lists [me]. It optionally sends [text] as [other] and returns the chat id read from the
     * response's "id" field.
     */
    private fun chatWith(other: String, me: Long, text: String? = null) = otherUser(other).first.let { api ->
        runBlocking {
            val id = api.createChat("direct", "", listOf(me))["id"]!!.jsonPrimitive.long
            if (text != null) api.sendMessage(id, text, null)
            id
        }
    }

    /** True when the screen's centre is drawn dark. */
    private fun centreIsDark(c: ActivityController<MainActivity>): Boolean {
        val root = c.get().window.decorView
        // Samples the horizontal centre at two-thirds of the height.
        val p = drawnPixel(c.get(), root.width / 2, root.height * 2 / 3)
        // A pixel counts as dark when its red, green and blue sum to less than 200. Black gives 0
        // and white gives 765. Grey (66, 66, 66) gives 198, which is dark.
        return Color.red(p) + Color.green(p) + Color.blue(p) < 200
    }

    @Test fun registerLogOutAndLogInShowsTheUsersChats() {
        startApp()
        logIn("alice", button = "Register")
        waitForText("Chats")
        // Registration must have queued a start of MessengerForegroundService. nextStartedService
        // gives the first such intent Robolectric recorded.
        assertEquals(MessengerForegroundService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val me = GlobalContext.get().get<ApiConfig>().userId.value!!
        // The list later expects "hi there": the markdown is dropped from the preview, and bob's
        // one unread message shows as "1".
        chatWith("bob", me, "**hi** there")
        // The draft is stored on the device for carol's chat and must still show after logging out
        // and in again.
        DraftRepository.set(app, chatWith("carol", me, "hello"), "unsent")
        openSettingsItem("Log out")
        // No password is passed, so the default "secret1" matches the one used at registration.
        logIn("alice")
        waitForText("hi there")
        // hasText(...) and hasText(...) matches a single row node that holds all three texts.
        compose.onNode(hasText("bob") and hasText("hi there") and hasText("1")).assertExists()
        compose.onNode(hasText("carol") and hasText("Draft: unsent")).assertExists()
    }

    @Test fun inAppBrowserShowsTheSetUrlUntilClosed() {
        startApp()
        waitForText("Log in")
        // The browser is opened through its state object directly, with no link click involved.
        InAppBrowserState.open("${server.baseUrl}/page")
        waitForText("${server.baseUrl}/page")
        compose.onNodeWithContentDescription("Close").performClick()
        // The test waits for the state to clear before checking that the URL text is gone.
        compose.waitUntil { InAppBrowserState.url.value == null }
        compose.onNodeWithText("${server.baseUrl}/page").assertDoesNotExist()
    }

    @Test fun wrongPasswordShowsTheServersError() {
        // dora is registered with "secret1", so "nope" is rejected and the server's message is
        // shown as it came.
        otherUser("dora")
        startApp()
        logIn("dora", "nope")
        waitForText("wrong username or password")
    }

    @Test fun nextStartRestoresSessionAndTheme() {
        // erin's own client is kept so that the next wait can read her settings straight from the
        // server.
        val erin = otherUser("erin").first
        var c = startApp()
        logIn("erin")
        waitForText("Chats")
        assertTrue(!centreIsDark(c))
        openSettingsItem("Dark")
        compose.onNodeWithContentDescription("Back").performClick()
        waitForText("Chats")
        // The theme is applied asynchronously, so the test waits up to 5 seconds rather than
        // asserting at once.
        compose.waitUntil(5_000) { centreIsDark(c) }
        c = restart(c)
        waitForText("Chats")
        compose.waitUntil(10_000) { centreIsDark(c) }
        compose.onNodeWithText("Log in").assertDoesNotExist()
        // back to the defaults (Light; bubble glass on, then off): the server and the next start agree
        openSettingsItem("Light")
        compose.waitUntil(5_000) { !centreIsDark(c) }
        // onNode(isToggleable()) fails unless exactly one toggleable node is on screen. Waiting
        // for isOn confirms the first click took effect before the second click turns the switch
        // back off.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        compose.waitUntil(5_000) { compose.onAllNodes(isOn()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(isToggleable()).performClick()
        // Polls erin's server-side settings until they equal a default-constructed UserSettings.
        compose.waitUntil(10_000) { runBlocking { erin.getSettings() } == UserSettings() }
        c = restart(c)
        waitForText("Chats")
        assertTrue(!centreIsDark(c))
    }

    @Test fun pinLocksTheNextStartUntilTheRightPin() {
        otherUser("fay")
        var c = startApp()
        logIn("fay")
        waitForText("Chats")
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.onNodeWithText("New PIN").performScrollTo().performTextInput("1234")
        compose.onNodeWithText("Set PIN").performClick()
        // Salted: the same PIN is never stored the same way twice.
        val stored = { app.getSharedPreferences("pin_prefs", 0).getString("pin_hash", null) }
        val first = stored()
        // Sets the same PIN again directly. It also leaves "1234" as the PIN the restart below
        // must accept.
        PinManager.setPin(app, "1234")
        assertTrue(first != stored())
        c = restart(c)
        waitForText("Enter PIN")
        compose.onNodeWithText("PIN").performTextInput("9999")
        compose.onNodeWithText("Unlock").performClick()
        waitForText("Wrong PIN")
        // performTextInput adds to whatever text the field already holds. This step therefore
        // relies on the field being empty again after the wrong attempt.
        compose.onNodeWithText("PIN").performTextInput("1234")
        compose.onNodeWithText("Unlock").performClick()
        waitForText("Chats")
        openSettingsItem("Remove PIN")
        restart(c)
        waitForText("Chats")
        compose.onNodeWithText("Enter PIN").assertDoesNotExist()
    }

    @Test fun callHistoryListsLoggedCallsNewestFirstAndClears() {
        // Entries are written before the app starts or anyone logs in. hank's 2_000 is newer than
        // gina's 1_000, so hank must be listed above her. gina's 65 seconds shows as "1:05".
        CallHistoryRepository.add(app, CallHistoryEntry(7, "gina", "audio", "out", 1_000, 65, "completed"))
        CallHistoryRepository.add(app, CallHistoryEntry(8, "hank", "video", "in", 2_000, 0, "missed"))
        otherUser("ivan")
        startApp()
        logIn("ivan")
        waitForText("Chats")
        openSettingsItem("Call history")
        waitForText("gina")
        val top = { n: String -> compose.onNodeWithText(n).fetchSemanticsNode().boundsInRoot.top }
        assertTrue(top("hank") < top("gina"))
        waitForText("1:05 · completed", substring = true)
        compose.onNodeWithText("Clear").performClick()
        waitForText("No calls")
        // Clear must empty the stored history, not just the screen.
        assertTrue(CallHistoryRepository.all(app).isEmpty())
    }

    @Test fun aChatCreatedByAnotherUserAppearsInTheOpenList() {
        val me = otherUser("judy").second
        startApp()
        logIn("judy")
        waitForText("Chats")
        val ws = GlobalContext.get().get<MessengerWebSocket>()
        // The test waits for the app's socket to connect before kate creates the chat, so the
        // server's notice of it has a connection to reach.
        compose.waitUntil(10_000) { ws.connectionState.value == MessengerWebSocket.ConnectionState.CONNECTED }
        chatWith("kate", me)
        waitForText("kate")
    }
}

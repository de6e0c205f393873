/*
 * The chat screen's jobs from MainActivity against the stand-in server, with the chat partner
 * driven through the API: send, read ticks, reply, edit, delete, no empty message; reactions (menu,
 * picker, chip), translate, forward, search, pin; older pages, typing both ways, a draft, a
 * nickname; a picked picture uploaded and drawn, a poll created and voted; a voice message sent
 * and one cancelled; a microphone that fails, and a chat left while recording, free the recorder.
 */
package com.selvevik.android.ui.screen

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.selvevik.android.AppTestBase
import com.selvevik.shared.api.ApiConfig
import com.selvevik.shared.api.MessengerApi
import com.selvevik.shared.api.MessengerWebSocket
import com.selvevik.shared.api.MessengerWebSocket.ConnectionState.CONNECTED
import com.selvevik.shared.model.WsEvent
import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.WebSockets
import messenger.stub.media.ShadowMediaRecorder
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.Assert.assertEquals
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Each test opens a direct chat through openChat. It then drives the signed-in user through the
 * screen and the partner through a MessengerApi, or through a socket of the partner's own, and
 * checks both what the screen shows and what the server returns.
 */
class ChatScreenTest : AppTestBase() {
    /**
     * Set by openChat from startApp. It serves the Robolectric shadows of started activities, the
     * cache directory and drawnColourOf, so it can only be used after openChat.
     */
    private lateinit var activity: Activity

    /**
     * [other] opens a direct chat with a new user [me] and sends [history] messages; [me] logs in
     * and opens it. Gives other's api and the chat id.
     */
    private fun openChat(me: String, other: String, history: Int = 0): Pair<MessengerApi, Long> {
        // [me] is registered first so its id can be named as a member when [other] creates the
        // chat.
        val myId = otherUser(me).second
        val api = otherUser(other).first
        // createChat answers with a JSON object whose "id" holds the new chat id.
        val chatId = runBlocking { api.createChat("direct", "", listOf(myId))["id"]!!.jsonPrimitive.long }
        // The history is sent before the app starts, so it reaches the screen through the list the
        // app loads, as "old 1" up to "old [history]".
        runBlocking { repeat(history) { api.sendMessage(chatId, "old ${it + 1}", null) } }
        activity = startApp().get()
        logIn(me)
        waitForText(other)
        val ws = GlobalContext.get().get<MessengerWebSocket>()
        // Because the socket is CONNECTED before the chat opens, whatever the partner does later
        // reaches the screen over the socket.
        compose.waitUntil(10_000) { ws.connectionState.value == CONNECTED }
        compose.onNodeWithText(other).performClick()
        // Returns only once "Message" is on screen, so callers act on the opened chat.
        waitForText("Message")
        return api to chatId
    }

    /**
     * Finds the one node that accepts text; if a second editable field is on screen, actions on it
     * fail.
     */
    private fun input() = compose.onNode(hasSetTextAction())
    /**
     * Waits up to 10 seconds until no node shows [text]; waitUntil throws on timeout.
     */
    private fun gone(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    private fun send(text: String) {
        input().performTextInput(text)
        compose.onNodeWithContentDescription("Send").performClick()
        waitForText(text)
    }
    private fun menu(text: String, item: String) {
        // The same text can show in more than one node, for instance in the pinned bar, and the
        // long press goes to the first of them.
        compose.onAllNodesWithText(text).onFirst().performTouchInput { longClick() }
        waitForText(item)
        // The menu item must be the only node with that text.
        compose.onNodeWithText(item).performClick()
    }

    @Test fun sendReplyEditDeleteAndNoEmptyMessage() {
        val (bob, chatId) = openChat("ann", "bob")
        // The server's message texts as the partner sees them, in the order getMessages returns.
        val texts = { runBlocking { bob.getMessages(chatId) }.map { it.text } }
        // A message of blanks is typed and Send is tapped. The later check for only "hello" shows
        // nothing was sent for it, and clearing the field keeps the blanks out of "hello".
        input().performTextInput("   ")
        compose.onNodeWithContentDescription("Send").performClick()
        input().performTextClearance()
        send("hello")
        assertEquals(listOf("hello"), texts())
        // Matches any node whose state description ends in "read", the mark an own message gets
        // once it is read.
        val read = SemanticsMatcher("read") { it.config.getOrNull(SemanticsProperties.StateDescription)?.endsWith("read") == true }
        runBlocking { bob.markRead(chatId) }
        // bob's markRead reaches ann's screen and turns a tick to read.
        compose.waitUntil(10_000) { compose.onAllNodes(read).fetchSemanticsNodes().isNotEmpty() }
        runBlocking { bob.sendMessage(chatId, "question", null) }
        waitForText("question")
        // A new message from bob must not clear the read mark on ann's own message.
        compose.onNode(read).assertExists()
        menu("question", "Reply")
        waitForText("Reply to bob")
        send("answer")
        val msgs = runBlocking { bob.getMessages(chatId) }
        // The server holds hello, question, answer in that order, so index 2 (answer) must point
        // at index 1 (question).
        assertEquals(msgs[1].id, msgs[2].replyTo)
        menu("hello", "Edit")
        // The field is cleared after Edit, so the typed text alone replaces the message.
        input().performTextClearance()
        send("hello again")
        menu("hello again", "Delete")
        gone("hello again")
        // After the edit and the delete, the server holds only bob's question and ann's answer.
        assertEquals(listOf("question", "answer"), texts())
    }

    @Test fun reactTranslateForwardSearchAndPin() {
        val (dan, chatId) = openChat("cid", "dan")
        // The signed-in user's id, needed so eve can open a chat with cid.
        val me = GlobalContext.get().get<ApiConfig>().userId.value!!
        val eve = otherUser("eve").first
        // eve's chat with cid exists before forwarding, so eve is offered as a target.
        val eveChat = runBlocking { eve.createChat("direct", "", listOf(me))["id"]!!.jsonPrimitive.long }
        runBlocking { dan.sendMessage(chatId, "fact", null) }
        waitForText("fact")
        // A long press shows the quick reactions, and 👍 is tapped from there.
        compose.onNodeWithText("fact").performTouchInput { longClick() }
        compose.onNodeWithText("👍").performClick()
        waitForText("👍 1")
        // A plain tap on the message brings up the picker that holds 🔥.
        compose.onNodeWithText("fact").performClick()
        compose.onNodeWithText("🔥").performClick()
        waitForText("🔥 1")
        // Tapping one's own reaction chip takes the reaction back, so the chip disappears.
        compose.onNodeWithText("🔥 1").performClick()
        gone("🔥 1")
        menu("fact", "Translate")
        waitForText("[ru] fact")
        menu("fact", "Forward")
        waitForText("eve")
        compose.onNodeWithText("eve").performClick()
        // Polls eve's chat over HTTP until the forwarded copy is there.
        compose.waitUntil(10_000) { runBlocking { eve.getMessages(eveChat) }.any { it.text == "fact" } }
        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText("Search").performClick()
        // "FAC" must find "fact": the test expects search to ignore case and to match part of a
        // word, giving "1 found".
        compose.onNodeWithText("Search in chat").performTextInput("FAC")
        compose.onNodeWithContentDescription("Find").performClick()
        waitForText("1 found")
        compose.onNodeWithContentDescription("Close search").performClick()
        menu("fact", "Pin")
        // After pinning, "fact" shows twice: in the message and in the pinned bar.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("fact").fetchSemanticsNodes().size == 2 }
        compose.onNodeWithContentDescription("Pinned").assertExists()
    }

    @Test fun olderPagesTypingDraftAndNickname() {
        val (fay, chatId) = openChat("gus", "fay", history = 60)
        // The newest message shows first; "old 1" is on an older page.
        waitForText("old 60")
        // Each retry scrolls to the top again, because every loaded page adds items above. The
        // loop ends once "old 1" is shown.
        compose.waitUntil(10_000) {
            compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
            compose.onAllNodesWithText("old 1").fetchSemanticsNodes().isNotEmpty()
        }
        // A token for fay, so the test can open a socket of its own as the partner, apart from the
        // app's socket signed in as gus.
        val auth = runBlocking { fay.login("fay", "secret1") }
        val ws = MessengerWebSocket(ApiConfig(server.baseUrl, server.wsUrl).apply { setAuth(auth.token, auth.userId) })
        val scope = CoroutineScope(Dispatchers.IO)
        ws.connect(HttpClient { install(WebSockets) }, scope)
        compose.waitUntil(10_000) { ws.connectionState.value == CONNECTED }
        // UNDISPATCHED starts the collector at once, so it is listening before the text is typed
        // and cannot miss the Typing event.
        val typing = scope.async(start = CoroutineStart.UNDISPATCHED) { ws.events.filterIsInstance<WsEvent.Typing>().first() }
        input().performTextInput("draft text")
        // Typing into the field must send a Typing event for this chat, which fay's socket
        // receives within 10 seconds.
        assertEquals(chatId, runBlocking { withTimeout(10_000) { typing.await() } }.chatId)
        runBlocking { ws.sendTyping(chatId) }
        // fay's typing reaches gus's screen.
        waitForText("печатает")
        // Cancelling the scope stops fay's socket and its collector.
        scope.cancel()
        compose.onNodeWithContentDescription("Back").performClick()
        // Leaving the chat with text in the field keeps that text as a draft, shown in the chat
        // list.
        waitForText("Draft: draft text")
        compose.onNodeWithText("fay").performClick()
        // Reopening the chat puts the draft back in the field.
        waitForText("draft text")
        // The second tap on "fay", made inside the chat, opens the Nickname field.
        compose.onNodeWithText("fay").performClick()
        compose.onNodeWithText("Nickname").performTextClearance()
        compose.onNodeWithText("Nickname").performTextInput("Fay B")
        compose.onNodeWithText("Save").performClick()
        waitForText("Fay B")
    }

    /** The colour drawn at the centre of the node whose description holds [description]. */
    private fun drawnColourOf(description: String): Int {
        val bounds = compose.onNodeWithContentDescription(description, substring = true).fetchSemanticsNode().boundsInWindow
        return drawnPixel(activity, bounds.center.x.toInt(), bounds.center.y.toInt())
    }

    /**
     * Native graphics make Robolectric draw real pixels, which drawnColourOf reads.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun pickedPictureIsDrawnAndPollIsVoted() {
        val (hal, chatId) = openChat("ida", "hal")
        val file = File.createTempFile("red", ".png")
        // An 8 by 8 all-red PNG, so any pixel of the drawn picture is red.
        file.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        compose.onNodeWithContentDescription("Attach").performClick()
        compose.onNodeWithText("Галерея (фото)").performClick()
        // The gallery picker that the screen launched is taken from the shadow and answered with
        // the file's Uri.
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // Retries until the picture's node exists and is drawn red at its centre; a missing node
        // counts as not yet drawn.
        compose.waitUntil(10_000) { runCatching { drawnColourOf(file.name) == Color.RED }.getOrDefault(false) }
        // The upload reached the server as the chat's only message, with type image/png.
        assertEquals("image/png", runBlocking { hal.getMessages(chatId) }.single().fileType)
        compose.onNodeWithContentDescription("Attach").performClick()
        compose.onNodeWithText("Создать опрос").performClick()
        compose.onNodeWithText("Question").performTextInput("Lunch?")
        compose.onNodeWithText("Options, one per line").performTextInput("Pizza\nSushi")
        compose.onNodeWithText("Create").performClick()
        waitForText("📊 Lunch?")
        // Options read "option · votes", and tapping Pizza while it has 0 votes casts the user's
        // vote.
        compose.onNodeWithText("Pizza · 0").performClick()
        waitForText("Pizza · 1")
        // Option index 1 is Sushi, so hal's vote shows as "Sushi · 1".
        runBlocking { hal.votePoll(hal.getPolls(chatId).single().id, 1) }
        waitForText("Sushi · 1")
        compose.onNodeWithContentDescription("Attach").performClick()
        compose.onNodeWithText("Видео-кружок (до 5 мин)").performClick()
        // The camera intent names, in EXTRA_OUTPUT, the Uri where the clip must be written.
        val camera = shadowOf(activity).nextStartedActivityForResult
        val clip = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        // 64 bytes are written there as the recording, and the result below carries no data
        // because the clip already sits at that Uri.
        activity.contentResolver.openOutputStream(clip)!!.use { it.write(ByteArray(64)) }
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null)
        // The clip is sent under its file name.
        waitForText(clip.lastPathSegment!!)
        assertEquals(true, runBlocking { hal.getMessages(chatId) }.last().hasVideo)
        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText("Gallery").performClick()
        // The gallery tile's description must hold the file name followed by ", "; waiting on that
        // longer text is how the gallery tile is singled out.
        compose.waitUntil(10_000) { runCatching { drawnColourOf("${file.name}, ") == Color.RED }.getOrDefault(false) }
    }

    @Test fun voiceMessageIsSentAndACancelledOneIsNot() {
        // The permission is granted before the app starts, so a tap on the microphone records at
        // once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val (jo, chatId) = openChat("kim", "jo")
        // Voice recordings are files in the cache directory whose names start with "voice_".
        fun voiceFiles() = activity.cacheDir.list()!!.filter { it.startsWith("voice_") }.toSet()
        compose.onNodeWithContentDescription("Запись голосового").performClick()
        // "0:01" shows that one second has been recorded, and the sleep adds another before
        // stopping.
        waitForText("0:01")
        Thread.sleep(1_000)
        compose.onNodeWithContentDescription("Стоп и отправить").performClick()
        compose.waitUntil(10_000) { runBlocking { jo.getMessages(chatId) }.isNotEmpty() }
        val voice = runBlocking { jo.getMessages(chatId) }.single()
        // The sent voice message carries audio of type audio/mp4.
        assertEquals(true to "audio/mp4", voice.hasAudio to voice.fileType)
        waitForText(voice.fileName!!)
        // The set of voice files after the sent message; a cancelled recording must leave this set
        // unchanged.
        val kept = voiceFiles()
        compose.onNodeWithContentDescription("Запись голосового").performClick()
        waitForText("0:01")
        compose.onNodeWithContentDescription("Отмена записи").performClick()
        compose.waitForIdle()
        assertEquals(kept, voiceFiles())
        // The server still holds only the one voice message that was sent.
        assertEquals(1, runBlocking { jo.getMessages(chatId) }.size)
    }

    @Test fun aFailingMicrophoneOrALeftChatFreesTheRecorderAndSendsNothing() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val (lu, chatId) = openChat("mo", "lu")
        fun voiceFiles() = activity.cacheDir.list()!!.filter { it.startsWith("voice_") }
        val mic = "Запись голосового"
        // unreleased is a static count of recorders not yet released, so it is reset before this
        // test uses it.
        ShadowMediaRecorder.unreleased = 0
        try {
            // With fault "busy", a tap on the microphone leaves the microphone button in place,
            // with no recorder held and no file made.
            ShadowMediaRecorder.fault = "busy"
            compose.onNodeWithContentDescription(mic).performClick()
            compose.onNodeWithContentDescription(mic).assertExists()
            assertEquals(0 to emptyList<String>(), ShadowMediaRecorder.unreleased to voiceFiles())
            // With fault "silent", a recording is started and stopped, and the recorder must still
            // be released.
            ShadowMediaRecorder.fault = "silent"
            compose.onNodeWithContentDescription(mic).performClick()
            compose.onNodeWithContentDescription("Стоп и отправить").performClick()
            compose.waitForIdle()
            assertEquals(0, ShadowMediaRecorder.unreleased)
        } finally { ShadowMediaRecorder.fault = null }
        val before = voiceFiles()
        compose.onNodeWithContentDescription(mic).performClick()
        // "0:00" shows that recording has started.
        waitForText("0:00")
        // Leaving the chat while recording must release the recorder, leave no new file and send
        // nothing.
        compose.onNodeWithContentDescription("Back").performClick()
        waitForText("Chats")
        assertEquals(0 to before, ShadowMediaRecorder.unreleased to voiceFiles())
        assertEquals(emptyList<Any>(), runBlocking { lu.getMessages(chatId) })
    }
}

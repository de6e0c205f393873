/*
 * Calls from MainActivity against the stand-in server, with a second user on its own socket: an
 * outgoing video call from a direct chat (offer, answer and candidates through the server into the
 * app's WebRtcManager, timer, mute, camera, hang up, history), an audio call the callee declines,
 * an incoming call declined, an incoming call accepted, answered and hung up by the caller, and an
 * incoming call that comes while the PIN lock shows opens once it is unlocked.
 */
package com.selvevik.android.ui.screen

import android.os.Looper
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.selvevik.android.App
import com.selvevik.android.AppTestBase
import com.selvevik.android.data.CallHistoryRepository
import com.selvevik.shared.api.ApiConfig
import com.selvevik.shared.api.MessengerApi
import com.selvevik.shared.api.MessengerWebSocket
import com.selvevik.shared.model.WsEvent
import com.selvevik.shared.viewmodel.CallViewModel
import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.WebSockets
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.webrtc.PeerConnection

/**
 * No GraphicsMode is set here because none of these tests read drawn pixels.
 */
class CallScreenTest : AppTestBase() {
    private val app get() = RuntimeEnvironment.getApplication()

    /** A second user with a live socket; every event it receives lands in [events]. */
    private inner class Peer(val name: String) {
        val config = ApiConfig(server.baseUrl, server.wsUrl)
        val api = MessengerApi(HttpClient(), config)
        // Properties initialize in declaration order, so the token is set on config before the
        // init block builds the socket from it.
        val id = runBlocking { api.register(name, "secret1") }.also { config.setAuth(it.token, it.userId) }.userId
        // A copy-on-write list is used because the collector appends on an IO thread while the
        // test thread reads.
        val events = CopyOnWriteArrayList<WsEvent>()

        init {
            val ws = MessengerWebSocket(config)
            val scope = CoroutineScope(Dispatchers.IO)
            scope.launch { ws.events.collect { events += it } }
            ws.connect(HttpClient { install(WebSockets) }, scope)
            awaitSocket(ws)
        }

        // Polls [events] for up to 10 seconds and returns the earliest matching event. A later
        // event of the same kind is never returned. reified lets the `is T` check work at run
        // time.
        inline fun <reified T : WsEvent> await(crossinline match: (T) -> Boolean = { true }): T {
            until { events.any { it is T && match(it) } }
            return events.first { it is T && match(it) } as T
        }

        fun signal(type: String) = await<WsEvent.CallSignal> { it.signalType == type }

        // Int values stay JSON numbers and every other value is sent as its toString(). For
        // example, "sdpMLineIndex" to 0 is sent as the number 0.
        fun send(callId: String, type: String, vararg data: Pair<String, Any>) = runBlocking {
            api.sendCallSignal(callId, type, buildJsonObject {
                data.forEach { (k, v) -> if (v is Int) put(k, v) else put(k, v.toString()) }
            })
        }
    }

    /** Waits for [done] while the main looper runs (the app hands work to Dispatchers.Main). */
    fun until(done: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); done() }

    /**
     * Polls every 20 ms for up to 10 seconds and returns whether or not the socket connected.
     */
    private fun awaitSocket(ws: MessengerWebSocket) {
        val end = System.currentTimeMillis() + 10_000
        while (ws.connectionState.value != MessengerWebSocket.ConnectionState.CONNECTED && System.currentTimeMillis() < end) Thread.sleep(20)
    }

    /**
     * Registers [name] through the API, saves the session (and [pin], if any) as the app does, and
     * starts the app anew.
     */
    private fun startSignedIn(name: String, pin: String? = null): Long {
        val auth = runBlocking { MessengerApi(HttpClient(), ApiConfig(server.baseUrl, server.wsUrl)).register(name, "secret1") }
        // The session and PIN are saved before app.onCreate, so the new Koin graph starts from
        // them.
        App.saveSession(app, auth.token, auth.userId, name)
        pin?.let { PinManager.setPin(app, it) }
        GlobalContext.stopKoin()
        app.onCreate()
        startApp()
        waitForText(if (pin == null) "Chats" else "Enter PIN")
        // The type argument of get() is inferred as MessengerWebSocket from awaitSocket's
        // parameter. Incoming calls can reach the app only after it connects.
        awaitSocket(GlobalContext.get().get())
        return auth.userId
    }

    private fun shows(description: String) = compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty()

    /**
     * The test waits first because performClick on a missing node fails at once.
     */
    private fun click(description: String) {
        compose.waitUntil(10_000) { shows(description) }
        compose.onNodeWithContentDescription(description).performClick()
    }

    /**
     * The call screen counts as closed only when neither button nor the "Звонок завершён" text
     * shows. A declined call shows that text before closing.
     */
    private fun awaitCallScreenClosed() = compose.waitUntil(10_000) {
        !shows("Завершить") && !shows("Отклонить") &&
            compose.onAllNodesWithText("Звонок завершён").fetchSemanticsNodes().isEmpty()
    }

    private fun sdpOf(signal: WsEvent.CallSignal) = (signal.data as JsonObject)["sdp"]!!.jsonPrimitive.content

    @Test fun outgoingVideoCallSignalsThroughTheServerAndHangUpIsLogged() {
        val bob = Peer("call_bob")
        // The count before the call lets drop(before) isolate the connection this call creates.
        val before = PeerConnection.created.size
        val (me, incoming) = callFromChat(bob, "call_amy", "Video call")
        assertEquals(me to "video", incoming.callerId to incoming.type)
        waitForText("Вызов...")
        // bob accepts before any offer exists. The app sends its offer only after this acceptance.
        runBlocking { bob.api.answerCall(incoming.callId, true) }

        // The app's offer carries its camera and microphone; its peer connection uses the TURN servers.
        val offer = sdpOf(bob.signal("offer"))
        // The SDP is passed as the message so that a failure prints it.
        assertTrue(offer, "m=video" in offer && "m=audio" in offer)
        val pc = PeerConnection.created.drop(before).single()
        // Every ICE server must carry a non-empty username.
        assertTrue(pc.config.iceServers.run { isNotEmpty() && all { it.username.isNotEmpty() } })
        assertEquals(offer, pc.localDescription!!.description)

        val candidate = "candidate:7 1 udp 2122260223 10.0.0.7 40000 typ host"
        bob.send(incoming.callId, "answer", "type" to "answer", "sdp" to "v=0\r\nm=audio 9 RTP 111\r\nm=video 9 RTP 96\r\n")
        bob.send(incoming.callId, "ice", "candidate" to candidate, "sdpMid" to "0", "sdpMLineIndex" to 0)
        // The candidate appears in the remote description's text only once the app has applied
        // both the answer and the candidate.
        until { pc.remoteDescription?.description?.contains(candidate) == true }
        val ice = bob.signal("ice").data as JsonObject
        assertTrue(ice["candidate"]!!.jsonPrimitive.content.startsWith("candidate:"))
        assertEquals(0, ice["sdpMLineIndex"]!!.jsonPrimitive.int)
        // "00:02" means at least two seconds have passed, which is why durationSec >= 2 holds
        // below.
        waitForText("00:02")

        // single() throws unless exactly one sender track of each kind exists.
        val (audio, video) = listOf("audio", "video").map { k -> pc.senders.map { it.track()!! }.single { it.kind() == k } }
        click("Микрофон")
        click("Камера")
        until { !audio.enabled() && !video.enabled() }

        click("Завершить")
        bob.signal("hangup")
        awaitCallScreenClosed()
        val entry = CallHistoryRepository.all(app).single()
        assertEquals(listOf<Any>(bob.id, "call_bob", "video", "out", "completed"),
            listOf(entry.peerId, entry.peerName, entry.type, entry.direction, entry.status))
        assertTrue(entry.durationSec >= 2)
    }

    @Test fun audioCallDeclinedByTheCalleeEndsAndIsLoggedAsCancelled() {
        val gil = Peer("call_gil")
        val incoming = callFromChat(gil, "call_hal", "Audio call").second
        assertEquals("audio", incoming.type)
        assertTrue(!shows("Камера"))

        runBlocking { gil.api.answerCall(incoming.callId, false) }
        waitForText("Звонок завершён")
        awaitCallScreenClosed()
        val entry = CallHistoryRepository.all(app).single()
        // durationSec is compared inside a List<Any>, where an Int 0 would not equal a Long 0, so
        // the literal must be 0L.
        assertEquals(listOf<Any>(gil.id, "out", "cancelled", 0L), listOf(entry.peerId, entry.direction, entry.status, entry.durationSec))
    }

    /**
     * Signs in as [myName], opens the direct chat [peer] makes with the app's user and presses the
     * [button] of its top bar; gives the app user's id and the call that reaches [peer].
     */
    private fun callFromChat(peer: Peer, myName: String, button: String): Pair<Long, WsEvent.IncomingCall> {
        val me = startSignedIn(myName)
        // The peer creates the chat so that it shows up in the app's open list.
        runBlocking { peer.api.createChat("direct", "", listOf(me)) }
        waitForText(peer.name)
        compose.onNodeWithText(peer.name).performClick()
        click(button)
        // await's type argument is inferred from the return type as WsEvent.IncomingCall.
        return me to peer.await()
    }

    @Test fun incomingCallOpensTheCallScreenAndDeclineIsLogged() {
        val cat = Peer("call_cat")
        val me = startSignedIn("call_dan")
        runBlocking { cat.api.startCall(me, "audio") }
        waitForText("Входящий звонок")
        waitForText("call_cat")
        // The caller gets CallEnded with reason "declined", while the app logs the call as
        // "missed".
        click("Отклонить")

        assertEquals("declined", cat.await<WsEvent.CallEnded>().reason)
        awaitCallScreenClosed()
        val entry = CallHistoryRepository.all(app).single()
        assertEquals(listOf<Any>(cat.id, "in", "audio", "missed"), listOf(entry.peerId, entry.direction, entry.type, entry.status))
    }

    @Test fun acceptedIncomingCallAnswersTheOfferAndTheCallersHangUpIsLogged() {
        val eve = Peer("call_eve")
        val before = PeerConnection.created.size
        val me = startSignedIn("call_fay")
        val callId = runBlocking { eve.api.startCall(me, "audio") }["call_id"]!!.jsonPrimitive.content
        waitForText("Входящий звонок")
        // As the callee, the app waits for eve's offer after accepting. This is the reverse of the
        // outgoing test, where the app sends the offer.
        click("Принять")
        eve.await<WsEvent.CallAccepted>()

        val offer = "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\n"
        eve.send(callId, "offer", "type" to "offer", "sdp" to offer)
        val answer = sdpOf(eve.signal("answer"))
        val pc = PeerConnection.created.drop(before).single()
        assertEquals(offer, pc.remoteDescription!!.description)
        // For an audio-only offer, the app's answer must carry audio and no video.
        assertTrue(answer, "m=audio" in answer && "m=video" !in answer)
        eve.signal("ice")
        waitForText("00:01")

        eve.send(callId, "hangup")
        awaitCallScreenClosed()
        val entry = CallHistoryRepository.all(app).single()
        assertEquals(listOf<Any>(eve.id, "in", "completed"), listOf(entry.peerId, entry.direction, entry.status))
    }

    @Test fun anIncomingCallWhileThePinLockShowsOpensOnceUnlocked() {
        val ida = Peer("call_ida")
        val me = startSignedIn("call_joe", pin = "2468")
        runBlocking { ida.api.startCall(me, "audio") }
        // The incoming state is reached while the lock still shows, so the call screen below
        // proves it opens once the PIN is accepted.
        until { GlobalContext.get().get<CallViewModel>().state.value is CallViewModel.CallState.Incoming }
        compose.onNodeWithText("PIN").performTextInput("2468")
        compose.onNodeWithText("Unlock").performClick()
        waitForText("Входящий звонок")
        waitForText("call_ida")
    }
}

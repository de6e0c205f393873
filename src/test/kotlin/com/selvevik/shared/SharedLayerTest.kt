/*
 * Tests the shared layer without any UI. Each user gets a Koin container built from sharedModule
 * and a DriverFactory on the Robolectric application, all pointed at one StubServer started for
 * the whole class. user() registers through AuthViewModel, connects that container's socket and
 * records every event it delivers in a list kept per container. Tests act as one user through view
 * models and repositories and as another through MessengerApi. They then wait on a StateFlow with
 * await, or on the recorded events with event. Containers, collectors and sockets are closed after
 * each test, while the server and the name counter last across tests.
 */
package com.selvevik.shared

import android.app.Application
import com.selvevik.shared.api.ApiConfig
import com.selvevik.shared.api.MessengerApi
import com.selvevik.shared.api.MessengerWebSocket
import com.selvevik.shared.cache.DriverFactory
import com.selvevik.shared.di.sharedModule
import com.selvevik.shared.model.WsEvent
import com.selvevik.shared.model.UserSettings
import com.selvevik.shared.repository.ChatRepository
import com.selvevik.shared.repository.MessageRepository
import com.selvevik.shared.viewmodel.AuthViewModel
import com.selvevik.shared.viewmodel.CallViewModel
import com.selvevik.shared.viewmodel.ChatViewModel
import com.selvevik.shared.viewmodel.SettingsViewModel
import io.ktor.client.HttpClient
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import messenger.stub.StubServer
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.Koin
import org.koin.dsl.koinApplication
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The shared layer as sharedModule joins it, one Koin container per user, against the in-process stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SharedLayerTest {
    /**
     * Shared by every test in the class. The server starts before the first test and stops after
     * the last. n keeps usernames unique on that server, because registrations made by earlier
     * tests remain.
     */
    companion object {
        lateinit var server: StubServer
        @BeforeClass @JvmStatic fun start() { server = StubServer().start() }
        @AfterClass @JvmStatic fun stop() = server.stop()
        private var n = 0
    }

    /**
     * SupervisorJob keeps one failing socket or collector from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val koins = mutableListOf<Koin>()
    /**
     * Cancelling the scope first stops the sockets and event collectors before their containers
     * are closed.
     */
    @After fun tearDown() { scope.cancel(); koins.forEach { it.close() } }

    private fun client(url: String = server.baseUrl): Koin = koinApplication {
        modules(
            sharedModule(url, url.replaceFirst("http", "ws") + "/ws"),
            module { single { DriverFactory(RuntimeEnvironment.getApplication()) } },
        )
    }.koin.also { koins += it }

    /**
     * Events recorded by user(), keyed by container; event() reads them.
     */
    private val received = mutableMapOf<Koin, MutableList<WsEvent>>()

    /** A registered, signed-in user with a connected socket, whose events are all recorded. */
    private fun user(): Pair<Koin, Long> = runBlocking {
        val k = client()
        // n is raised before the name is built, so names run user1x, user2x and so on, and the
        // password uses the same raised n, giving pw1, pw2 and so on.
        k.get<AuthViewModel>().register("user${++n}x", "pw$n")
        val ws = k.get<MessengerWebSocket>()
        val log = Collections.synchronizedList(mutableListOf<WsEvent>()).also { received[k] = it }
        // UNDISPATCHED subscribes before connect is called, so no event from the start of the
        // connection is lost.
        scope.launch(start = CoroutineStart.UNDISPATCHED) { ws.events.collect { log += it } }
        ws.connect(k.get<HttpClient>(), scope)
        // Suspends until the socket reports CONNECTED, so events that others cause after user()
        // returns reach the log.
        ws.connectionState.first { it == MessengerWebSocket.ConnectionState.CONNECTED }
        // register has set the user id in this container's ApiConfig.
        k to k.get<ApiConfig>().userId.value!!
    }

    /**
     * Waits up to 15 seconds for a value matching [pred]; on timeout it fails, naming the last
     * value seen.
     */
    private fun <T> await(flow: StateFlow<T>, pred: (T) -> Boolean) =
        runBlocking { withTimeoutOrNull(15_000) { flow.first(pred) } ?: throw AssertionError("still ${flow.value}") }
    /**
     * Polls the log every 20 ms for up to 15 seconds. It searches every event recorded since
     * user(), so it can return one that arrived before the call; callers that need a particular
     * one filter by id.
     */
    private inline fun <reified E : WsEvent> Koin.event(crossinline pred: (E) -> Boolean = { true }): E = runBlocking {
        val log = received.getValue(this@event)
        withTimeoutOrNull(15_000) {
            var found: E? = null
            while (found == null) {
                // Iterating a synchronized list needs its lock, which Collections.synchronizedList
                // takes on the list itself.
                found = synchronized(log) { log.filterIsInstance<E>().firstOrNull { pred(it) } }
                if (found == null) delay(20)
            }
            found
        } ?: throw AssertionError("no ${E::class.simpleName} among $log")
    }
    private fun Koin.api() = get<MessengerApi>()

    @Test fun registerLoginAndTheServersErrors() = runBlocking<Unit> {
        val auth = client().get<AuthViewModel>()
        auth.register("carol", "pw")
        assertEquals(AuthViewModel.AuthState.Success("carol"), auth.state.value)
        // A second registration of the same name is refused.
        auth.register("carol", "other")
        assertTrue(auth.state.value is AuthViewModel.AuthState.Error)
        auth.login("carol", "wrong")
        assertTrue((auth.state.value as AuthViewModel.AuthState.Error).message.isNotBlank())
        // An empty password is refused as well.
        auth.login("carol", "")
        assertTrue(auth.state.value is AuthViewModel.AuthState.Error)
        auth.login("carol", "pw")
        assertEquals(AuthViewModel.AuthState.Success("carol"), auth.state.value)
        auth.logout()
        // Logout clears the token in the container that auth came from, which is the last one
        // built.
        assertEquals(null, koins.last().get<ApiConfig>().token.value)
    }

    @Test fun chatsMessagesAndSettingsFromServerThenFromCacheWhenOffline() = runBlocking<Unit> {
        val (a, aId) = user()
        val (b, _) = user()
        val chatId = b.api().createChat("direct", "", listOf(aId))["id"]!!.jsonPrimitive.long
        b.api().sendMessage(chatId, "kept", null)
        a.get<ChatRepository>().loadChats()
        val name = b.api().getMe()["username"]!!.jsonPrimitive.content
        assertEquals(listOf(name), a.get<ChatRepository>().chats.value.map { it.displayName })
        a.get<MessageRepository>().loadMessages(chatId)
        // The chats, messages and settings loaded here are what the offline container must find.
        a.get<SettingsViewModel>().update(UserSettings(theme = "dark"))
        // Another container on the same cache, with no server behind it (a restart offline).
        val offline = client("http://127.0.0.1:1")
        // The offline container is given a's token and id.
        offline.get<ApiConfig>().setAuth(a.get<ApiConfig>().token.value!!, aId)
        offline.get<ChatRepository>().loadChats()
        assertEquals(listOf(name), offline.get<ChatRepository>().chats.value.map { it.displayName })
        offline.get<MessageRepository>().loadMessages(chatId)
        assertEquals(listOf("kept"), offline.get<MessageRepository>().messages.value.map { it.text })
        offline.get<SettingsViewModel>().load()
        assertEquals("dark", offline.get<SettingsViewModel>().settings.value.theme)
    }

    @Test fun messageActionsArriveThroughTheSocket() = runBlocking<Unit> {
        val (a, aId) = user()
        val (b, _) = user()
        val chatId = b.api().createChat("direct", "", listOf(aId))["id"]!!.jsonPrimitive.long
        val vm = a.get<ChatViewModel>()
        // observeEvents starts before openChat, so the chat's socket events update vm.messages.
        vm.observeEvents(scope)
        vm.openChat(chatId)
        val first = b.api().sendMessage(chatId, "hello", null)["id"]!!.jsonPrimitive.long
        await(vm.messages) { list -> list.any { it.id == first && it.text == "hello" } }
        vm.send("re", replyTo = first)
        // The reply names its original and carries the original's text.
        await(vm.messages) { list -> list.any { it.text == "re" && it.replyTo == first && it.replyText == "hello" } }
        b.api().editMessage(first, "hello!")
        await(vm.messages) { list -> list.any { it.id == first && it.text == "hello!" && it.edited } }
        b.api().addReaction(first, "👍")
        await(vm.messages) { list -> list.any { it.id == first && it.reactions == mapOf("👍" to 1) } }
        b.api().forwardMessage(first, chatId)
        // A forwarded copy arrives as a new message with forwardedFrom set.
        await(vm.messages) { list -> list.any { it.id != first && it.text == "hello!" && it.forwardedFrom != null } }
        b.api().markRead(chatId)
        // After b marks the chat read, every message in a's list is read.
        await(vm.messages) { list -> list.all { it.read } }
        b.api().deleteMessage(first)
        await(vm.messages) { list -> list.none { it.id == first } }
        b.get<MessengerWebSocket>().sendTyping(chatId)
        // b's typing, sent over b's own socket, reaches a's typingUsers.
        await(vm.typingUsers) { it.isNotEmpty() }
        b.api().pinMessage(chatId, vm.messages.value.first { it.text == "re" }.id)
        await(vm.pinnedMessage) { it?.text == "re" }
    }

    @Test fun anotherChatShowsNoneOfTheFormerOneAndAFailedReloadKeepsEventsComing() = runBlocking<Unit> {
        val (a, aId) = user()
        val (b, _) = user()
        val (c, _) = user()
        val first = b.api().createChat("direct", "", listOf(aId))["id"]!!.jsonPrimitive.long
        val second = c.api().createChat("direct", "", listOf(aId))["id"]!!.jsonPrimitive.long
        val old = c.api().sendMessage(second, "old", null)["id"]!!.jsonPrimitive.long
        // Delivered before the view model listens, so the second chat has nothing cached.
        a.event<WsEvent.MessageReceived> { it.id == old }
        val vm = a.get<ChatViewModel>()
        vm.observeEvents(scope)
        vm.openChat(first)
        val pinned = b.api().sendMessage(first, "one", null)["id"]!!.jsonPrimitive.long
        b.api().pinMessage(first, pinned)
        b.get<MessengerWebSocket>().sendTyping(first)
        await(vm.pinnedMessage) { it != null }
        await(vm.typingUsers) { it.isNotEmpty() }
        // The second chat's fetch fails (the session is refused by HTTP; the socket stays).
        a.get<ApiConfig>().setAuth("expired", aId)
        // openChat(second) throws, yet the first chat's messages, pin and typing users must
        // already be cleared.
        assertTrue(runCatching { vm.openChat(second) }.isFailure)
        assertEquals(Triple(emptyList<Any>(), null, emptySet<Long>()), Triple(vm.messages.value, vm.pinnedMessage.value, vm.typingUsers.value))
        // An edit to a message that never loaded must not add it; only the new message may show.
        c.api().editMessage(old, "old!")
        c.api().sendMessage(second, "new", null)
        await(vm.messages) { list -> list.map { it.text } == listOf("new") }
    }

    @Test fun pollsAndVotesAsEvents() = runBlocking<Unit> {
        val (a, aId) = user()
        val (b, _) = user()
        val chatId = b.api().createChat("group", "club", listOf(aId))["id"]!!.jsonPrimitive.long
        b.api().createPoll(chatId, "Tea?", listOf("yes", "no"))
        val poll = a.event<WsEvent.PollCreated> { it.chatId == chatId }
        // The options keep the order they were given in.
        assertEquals(listOf("yes", "no"), poll.options)
        a.api().votePoll(poll.pollId, 1)
        // votes holds a count per option: a's vote for index 1 gives [0, 1], and b's vote then
        // gives [0, 2].
        assertEquals(listOf(0, 1), b.event<WsEvent.PollUpdate>().votes)
        b.api().votePoll(poll.pollId, 1)
        assertEquals(listOf(0, 2), a.api().getPolls(chatId).single().votes)
    }

    @Test fun groupRolesAndKick() = runBlocking<Unit> {
        val (owner, _) = user()
        val (_, bId) = user()
        val (c, cId) = user()
        val chats = owner.get<ChatRepository>()
        val chatId = chats.createChat("group", "team", listOf(bId, cId))["id"]!!.jsonPrimitive.long
        // The owner makes b an admin.
        chats.setRole(chatId, bId, "admin")
        // A plain member may not kick.
        assertTrue(c.get<ChatRepository>().kick(chatId, bId).containsKey("error"))
        chats.kick(chatId, cId)
        val roles = owner.api().getMembers(chatId).associate { it["user_id"]!!.jsonPrimitive.long to it["role"]!!.jsonPrimitive.content }
        // Once the owner is left out, only b remains, so c was kicked.
        assertEquals(setOf(bId), roles.keys - roles.filterValues { it == "owner" }.keys)
        assertEquals("admin", roles[bId])
    }

    @Test fun settingsAreSavedToTheServerAndLoadedAgain() = runBlocking<Unit> {
        val (a, _) = user()
        val vm = a.get<SettingsViewModel>()
        vm.load()
        // Changes three fields of the loaded settings and saves them to the server.
        vm.update(vm.settings.value.copy(theme = "dark", accent = "#ff9500", bubbleGlass = true))
        assertEquals("dark", a.api().getSettings().theme)
        val again = client()
        // A fresh container with the same session must load the same settings back.
        again.get<ApiConfig>().setAuth(a.get<ApiConfig>().token.value!!, a.get<ApiConfig>().userId.value!!)
        again.get<SettingsViewModel>().load()
        assertEquals(vm.settings.value, again.get<SettingsViewModel>().settings.value)
    }

    @Test fun callBetweenTwoUsersAsEvents() = runBlocking<Unit> {
        val (a, _) = user()
        val (b, bId) = user()
        val caller = a.get<CallViewModel>()
        caller.startCall(bId, "video")
        val incoming = b.event<WsEvent.IncomingCall>()
        // The callee's incoming call has the id held in the caller's Outgoing state.
        assertEquals((caller.state.value as CallViewModel.CallState.Outgoing).callId, incoming.callId)
        b.get<CallViewModel>().acceptCall(incoming.callId)
        a.event<WsEvent.CallAccepted> { it.callId == incoming.callId }
        caller.sendSignal(incoming.callId, "offer", buildJsonObject { put("sdp", "v=0") })
        // The offer's data reaches b unchanged.
        assertEquals("v=0", b.event<WsEvent.CallSignal> { it.signalType == "offer" }.data!!.jsonObject["sdp"]!!.jsonPrimitive.content)
        assertTrue(a.api().getTurnCredentials().credential.isNotEmpty())
        caller.hangup(incoming.callId)
        // Hanging up reaches b as a CallSignal of type "hangup" for the same call.
        b.event<WsEvent.CallSignal> { it.signalType == "hangup" && it.callId == incoming.callId }
    }

    @Test fun socketReconnectsAfterTheServerDropsIt() = runBlocking<Unit> {
        val (a, aId) = user()
        val (b, _) = user()
        val ws = a.get<MessengerWebSocket>()
        // The server closes a's socket, and the client must go DISCONNECTED and then CONNECTED
        // again by itself.
        server.dropSockets(aId)
        await(ws.connectionState) { it == MessengerWebSocket.ConnectionState.DISCONNECTED }
        await(ws.connectionState) { it == MessengerWebSocket.ConnectionState.CONNECTED }
        b.api().createChat("direct", "", listOf(aId))
        // An event sent after the drop arrives, so the new connection delivers.
        a.event<WsEvent.NewChat>()
    }

    @Test fun meAppVersionPushSubscriptionAndContacts() = runBlocking<Unit> {
        val (a, aId) = user()
        assertEquals(aId, a.api().getMe()["id"]!!.jsonPrimitive.long)
        // The server reports app version 1.
        assertEquals(1, a.api().getAppVersion())
        assertTrue(!a.api().subscribePush("{\"endpoint\":\"x\"}").containsKey("error"))
        val (_, bId) = user()
        a.api().setContactNickname(bId, "Bee")
        // Contacts map each user id, written as a string, to its nickname.
        assertEquals(mapOf("$bId" to "Bee"), a.api().getContacts())
    }
}

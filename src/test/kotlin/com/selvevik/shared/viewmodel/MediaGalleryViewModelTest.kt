/*
 * MediaGalleryViewModel against the in-process stand-in server: each tab pages by its cursor to its
 * end (a page asked for twice at once comes once), switchTab loads a tab once, and a failed page is
 * reported without touching the lists.
 */
package com.selvevik.shared.viewmodel

import android.app.Application
import com.selvevik.shared.api.ApiConfig
import com.selvevik.shared.api.MessengerApi
import com.selvevik.shared.model.MediaTab
import io.ktor.client.HttpClient
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import messenger.stub.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Uploads [name] as a file message of [chatId] the way UploadManager does (raw body). */
fun uploadRaw(baseUrl: String, token: String, chatId: Long, name: String, type: String) = runBlocking {
    HttpClient().use {
        it.post("$baseUrl/api/upload-bin?chat_id=$chatId&file_name=$name&file_type=$type") {
            bearerAuth(token); setBody(byteArrayOf(1, 2, 3))
        }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MediaGalleryViewModelTest {
    private val server = StubServer().start()
    private fun user(name: String): Triple<MessengerApi, Long, String> {
        val config = ApiConfig(server.baseUrl, server.wsUrl)
        val api = MessengerApi(HttpClient(), config)
        val auth = runBlocking { api.register(name, "secret1") }
        config.setAuth(auth.token, auth.userId)
        return Triple(api, auth.userId, auth.token)
    }

    @After fun stop() = server.stop()

    /** Runs [action], then waits until no request runs and [done] holds. */
    private fun MediaGalleryViewModel.step(action: MediaGalleryViewModel.() -> Unit, done: (MediaGalleryViewModel.State) -> Boolean): MediaGalleryViewModel.State {
        action()
        val until = System.currentTimeMillis() + 10_000
        while (state.value.loading || !done(state.value)) { assertTrue(System.currentTimeMillis() < until); Thread.sleep(20) }
        return state.value
    }

    @Test fun eachTabPagesToItsEnd() {
        val (api, _, token) = user("ann")
        val (_, bobId) = user("bob")
        val chatId = runBlocking { api.createChat("direct", "", listOf(bobId)) }["id"]!!.jsonPrimitive.long
        repeat(52) { uploadRaw(server.baseUrl, token, chatId, "p$it.png", "image/png") }
        uploadRaw(server.baseUrl, token, chatId, "a.pdf", "application/pdf")
        runBlocking { api.sendMessage(chatId, "see https://example.org/x and https://example.org/y", null) }

        val vm = MediaGalleryViewModel(api, chatId)
        // A second call while the first page is on its way (a scroll event) asks for nothing more.
        var s = vm.step({ loadMore(); loadMore() }) { it.media.isNotEmpty() }
        Thread.sleep(300)
        assertEquals(50, vm.state.value.media.size)
        assertEquals(listOf("p51.png", false), listOf(s.media.first().fileName, s.mediaEnd))
        s = vm.step({ loadMore() }) { it.mediaEnd }
        assertEquals(listOf(52, true, "p0.png"), listOf(s.media.size, s.mediaEnd, s.media.last().fileName))
        vm.loadMore()   // the end was reached: nothing more is asked for
        assertEquals(s, vm.state.value)

        s = vm.step({ switchTab(MediaTab.FILES) }) { it.filesEnd }
        assertEquals(listOf(listOf("a.pdf"), true, MediaTab.FILES), listOf(s.files.map { it.fileName }, s.filesEnd, s.tab))
        s = vm.step({ switchTab(MediaTab.LINKS) }) { it.linksEnd }
        assertEquals(listOf("https://example.org/x", "https://example.org/y"), s.links.map { it.url })
        vm.switchTab(MediaTab.MEDIA)   // already loaded: kept, not fetched again
        assertEquals(s.copy(tab = MediaTab.MEDIA), vm.state.value)
    }

    @Test fun aRefusedPageIsAnErrorAndChangesNothing() {
        val (api, _, _) = user("cat")
        val vm = MediaGalleryViewModel(api, 999)
        val s = vm.step({ loadMore() }) { it.error != null }
        assertEquals(listOf(0, false), listOf(s.media.size, s.mediaEnd))
    }
}

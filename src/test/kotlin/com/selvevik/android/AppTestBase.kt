/*
 * Base of the app's Robolectric tests: one in-process stand-in server per test class, App pointed
 * at it through the messenger.url setting, MainActivity started as the launcher starts it, and
 * Koin stopped after each test (App starts it per Application).
 */
package com.selvevik.android

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.selvevik.shared.api.ApiConfig
import com.selvevik.shared.api.MessengerApi
import io.ktor.client.HttpClient
import kotlinx.coroutines.runBlocking
import messenger.stub.StubServer
import org.junit.After
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    companion object {
        lateinit var server: StubServer

        @BeforeClass @JvmStatic
        fun startServer() {
            server = StubServer().start()
            System.setProperty("messenger.url", server.baseUrl)
        }

        @AfterClass @JvmStatic
        fun stopServer() = server.stop()
    }

    @get:Rule val compose = createEmptyComposeRule()

    @After fun stopKoin() = GlobalContext.stopKoin()

    /** The colour [activity]'s window draws at ([x], [y]) (needs GraphicsMode NATIVE). */
    fun drawnPixel(activity: Activity, x: Int, y: Int): Int {
        val root = activity.window.decorView
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        return bmp.getPixel(x, y)
    }

    /** Starts MainActivity (App is already created by Robolectric from the manifest). */
    fun startApp() = Robolectric.buildActivity(MainActivity::class.java).setup()

    /** Waits, with the main looper running, until [text] shows. */
    fun waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 10_000) =
        compose.waitUntil(timeoutMs) {
            compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
        }

    /** Fills in the login screen once it shows and presses [button] ("Log in" or "Register"). */
    fun logIn(name: String, password: String = "secret1", button: String = "Log in") {
        waitForText("Log in")
        compose.onNodeWithText("Username").performTextInput(name)
        compose.onNodeWithText("Password").performTextInput(password)
        compose.onNodeWithText(button).performClick()
    }

    /** A second user, driven through the app's own MessengerApi against the stand-in server. */
    fun otherUser(username: String, password: String = "secret1"): Pair<MessengerApi, Long> {
        val config = ApiConfig(server.baseUrl, server.wsUrl)
        val api = MessengerApi(HttpClient(), config)
        val auth = runBlocking { api.register(username, password) }
        config.setAuth(auth.token, auth.userId)
        return api to auth.userId
    }
}

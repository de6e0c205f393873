/*
 * New chat from the chat list's action: a direct chat after the partner's password is verified
 * (a wrong one is refused), and a group with a name and chosen members.
 */
package com.selvevik.android.ui.screen

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.espresso.Espresso
import com.selvevik.android.AppTestBase
import com.selvevik.shared.api.MessengerApi
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/** Starts the app and logs [name] (registered with otherUser) in on its login screen. */
fun AppTestBase.logInAs(name: String) {
    startApp()
    logIn(name)
    waitForText("Chats")
}

fun AppTestBase.signInAs(name: String): Pair<MessengerApi, Long> = otherUser(name).also { logInAs(name) }

/** Types [text] into the field labelled or hinted [label]. */
fun AppTestBase.typeInto(label: String, text: String) =
    compose.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)

class NewChatScreenTest : AppTestBase() {
    @Test fun directChatNeedsThePartnersPassword() {
        val (partner, partnerId) = otherUser("nc_partner", "partnerpw")
        val (_, myId) = signInAs("nc_me")
        compose.onNodeWithContentDescription("New chat").performClick()
        typeInto("Поиск пользователей", "nc_p")
        waitForText("nc_partner")
        compose.onNodeWithText("nc_partner").performClick()
        typeInto("Partner's password", "wrong")
        compose.onNodeWithText("Verify").performClick()
        waitForText("wrong username or password")
        assertEquals(emptyList<Any>(), runBlocking { partner.getChats() })

        compose.onNode(hasSetTextAction() and hasText("Partner's password")).performTextReplacement("partnerpw")
        compose.onNodeWithText("Verify").performClick()
        // The chat is made and opens: the new-chat screen is gone.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Новый чат").fetchSemanticsNodes().isEmpty() }
        val chatId = runBlocking { partner.getChats() }.single()["id"].toString().toLong()
        assertEquals(setOf(myId, partnerId), runBlocking { partner.getMembers(chatId) }.map { it["user_id"].toString().toLong() }.toSet())
    }

    @Test fun groupWithNameAndMembers() {
        val (ann, annId) = otherUser("grp_ann")
        val (_, bobId) = otherUser("grp_bob")
        val (_, myId) = signInAs("grp_me")
        compose.onNodeWithContentDescription("New chat").performClick()
        compose.onNodeWithText("Группа").performClick()
        typeInto("Название группы", "Book club")
        typeInto("Поиск пользователей", "grp_")
        waitForText("grp_bob")
        compose.onNodeWithText("grp_ann").performClick()
        compose.onNodeWithText("grp_bob").performClick()
        waitForText("Выбрано: ", substring = true)
        compose.onNodeWithText("Create").performClick()
        // The group is made and opens; back in the chat list, it is listed.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Новая группа").fetchSemanticsNodes().isEmpty() }
        Espresso.pressBack()
        waitForText("Book club")
        val chat = runBlocking { ann.getChats() }.single()
        assertEquals("\"Book club\"", chat["name"].toString())
        val members = runBlocking { ann.getMembers(chat["id"].toString().toLong()) }
        assertEquals(setOf(myId, annId, bobId), members.map { it["user_id"].toString().toLong() }.toSet())
    }
}

/*
 * Group info from the chat screen's menu: the members are listed, the owner changes a role and
 * kicks a member, and the server holds the result.
 */
package com.selvevik.android.ui.screen

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.selvevik.android.AppTestBase
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.Assert.assertEquals
import org.junit.Test

/** Opens [chatName] from the chat list and picks [item] from the chat screen's menu. */
fun AppTestBase.openFromChatMenu(chatName: String, item: String) {
    // Waits for the chat to be listed before tapping it.
    waitForText(chatName)
    compose.onNodeWithText(chatName).performClick()
    // The chat screen counts as open once its "More" button exists; the menu is then opened and
    // [item] is picked.
    compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("More").fetchSemanticsNodes().isNotEmpty() }
    compose.onNodeWithContentDescription("More").performClick()
    waitForText(item)
    compose.onNodeWithText(item).performClick()
}

class GroupInfoScreenTest : AppTestBase() {
    @Test fun membersAreListedARoleChangesAndOneIsKicked() {
        val (_, annId) = otherUser("gi_ann")
        val (_, bobId) = otherUser("gi_bob")
        val (me, _) = otherUser("gi_owner")
        // gi_owner creates the group with gi_ann and gi_bob, so it has three members, with
        // gi_owner as owner.
        val chatId = runBlocking { me.createChat("group", "Team", listOf(annId, bobId)) }["id"]!!.jsonPrimitive.long
        logInAs("gi_owner")
        openFromChatMenu("Team", "Group info")
        waitForText("gi_bob")
        // The count of three includes the owner.
        compose.onNodeWithText("Группа · 3 members").assertExists()
        compose.onNodeWithText("owner").assertExists()

        // Each member row has an actions button described as "Actions " followed by the username.
        compose.onNodeWithContentDescription("Actions gi_ann").performClick()
        compose.onNodeWithText("Make admin").performClick()
        waitForText("admin")
        compose.onNodeWithContentDescription("Actions gi_bob").performClick()
        compose.onNodeWithText("Kick").performClick()
        // Kicking gi_bob removes his row.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("gi_bob").fetchSemanticsNodes().isEmpty() }

        // Maps each username to its role as the server holds it: gi_bob must be gone and gi_ann
        // must be admin.
        val roles = runBlocking { me.getMembers(chatId) }.associate { it["username"]!!.jsonPrimitive.content to it["role"]!!.jsonPrimitive.content }
        assertEquals(mapOf("gi_owner" to "owner", "gi_ann" to "admin"), roles)
    }
}

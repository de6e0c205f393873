/*
 * Checks that CacheManager round-trips chats, messages and settings through the database that
 * DriverFactory builds for the Robolectric application. JUnit makes a new test instance for each
 * method, so each test gets its own CacheManager from the field initializer. Each test writes
 * through the cache and then reads back, asserting what comes back and in what order.
 */
package com.selvevik.shared.cache

import android.app.Application
import com.selvevik.shared.model.ChatType
import com.selvevik.shared.model.Message
import com.selvevik.shared.model.UserSettings
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Round trips through the real Android SQLite driver that DriverFactory(context) builds. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CacheManagerTest {
    private val cache = CacheManager(DriverFactory(RuntimeEnvironment.getApplication()))
    /**
     * Parses a JSON literal into the JsonObject that insertChat takes; decodeFromString throws if
     * the text is not a JSON object.
     */
    private fun obj(s: String) = Json.decodeFromString<JsonObject>(s)
    /**
     * Messages go to chat 1 unless told otherwise and carry the text "m<id>", so a test varies
     * only the id, the timestamp and the chat.
     */
    private fun msg(id: Long, ts: Long, chatId: Long = 1) = Message(id = id, chatId = chatId, senderId = 7, text = "m$id", ts = ts)

    @Test fun chatsKeepTheirFieldsAndDefaultMissingOnes() {
        // The expected result maps "group" to ChatType.GROUP and reads pinned_msg_id, last_msg,
        // last_msg_time and unread back as pinnedMsgId, lastMessage, lastMessageTime and unread.
        cache.insertChat(obj("""{"id":1,"name":"g","type":"group","pinned_msg_id":5,"last_msg":"hi","last_msg_time":"10:00","unread":3}"""))
        cache.insertChat(obj("""{"id":2,"unread":"x"}"""))
        // A chat without an id is expected to be dropped, which is why the keys are only 1 and 2.
        cache.insertChat(obj("""{"name":"no id"}"""))
        val chats = cache.getAllChats().associateBy { it.id }
        assertEquals(setOf(1L, 2L), chats.keys)
        val g = chats.getValue(1)
        assertEquals(listOf(ChatType.GROUP, "hi", "10:00", 3, 5L), listOf(g.type, g.lastMessage, g.lastMessageTime, g.unread, g.pinnedMsgId))
        val d = chats.getValue(2)
        assertEquals(listOf(ChatType.DIRECT, null, 0), listOf(d.type, d.name, d.unread))
        cache.clearChats()
        assertTrue(cache.getAllChats().isEmpty())
    }

    @Test fun messagesComeOldestFirstWithinTheNewestLimit() {
        cache.insertMessage(msg(3, 300).copy(edited = true, hasFile = true, fileName = "a.png", reactions = mapOf("👍" to 2, "🔥" to 1)))
        cache.insertMessage(msg(1, 100))
        cache.insertMessage(msg(2, 200).copy(replyTo = 1, replySender = "ann", replyText = "m1"))
        cache.insertMessage(msg(9, 50, chatId = 2))
        // The messages were inserted in the order 3, 1, 2, so the order comes from ts, not from
        // insertion. A limit of 2 keeps the two newest (ts 200 and 300) and lists them oldest
        // first. Message 9 in chat 2 never shows up, even though it has the oldest ts.
        assertEquals(listOf(2L, 3L), cache.getMessages(1, limit = 2).map { it.id })
        val all = cache.getMessages(1)
        assertEquals(listOf(1L, 2L, 3L), all.map { it.id })
        assertEquals(Triple(1L, "ann", "m1"), all[1].let { Triple(it.replyTo, it.replySender, it.replyText) })
        val last = all[2]
        assertTrue(last.edited && last.hasFile && !last.hasAudio)
        assertEquals(mapOf("👍" to 2, "🔥" to 1), last.reactions)

        // The new map replaces the old one entirely, so the 👍 and 🔥 counts are gone.
        cache.updateReactions(3, mapOf("❤️" to 1))
        assertEquals(mapOf("❤️" to 1), cache.getMessages(1).last().reactions)
        cache.deleteMessage(2)
        assertEquals(listOf(1L, 3L), cache.getMessages(1).map { it.id })
    }

    @Test fun evictionRemovesOnlyMessagesOlderThanTheCutoff() {
        val now = System.currentTimeMillis()
        val day = 24L * 60 * 60 * 1000
        cache.insertMessage(msg(1, now - 40 * day))
        cache.insertMessage(msg(2, now - 20 * day))
        cache.insertMessage(msg(3, now))
        // Messages are 40 days, 20 days and 0 days old. For this to pass, the default age limit
        // must lie between 20 and 40 days.
        cache.evictOldMessages()
        assertEquals(listOf(2L, 3L), cache.getMessages(1).map { it.id })
        // With a 10-day cutoff, the 20-day-old message goes too.
        cache.evictOldMessages(maxAgeDays = 10)
        assertEquals(listOf(3L), cache.getMessages(1).map { it.id })
    }

    @Test fun settingsArePerUserAndReplaced() {
        assertNull(cache.getSettings(1))
        cache.insertSettings(1, UserSettings(theme = "dark", accent = "#ff0000", avatarType = "icon", avatarIcon = "cat"))
        // Writing the same user again replaces the whole record, so avatarType and avatarIcon go
        // back to the UserSettings defaults instead of keeping "icon" and "cat".
        cache.insertSettings(1, UserSettings(theme = "system", accent = "#00ff00"))
        assertEquals(UserSettings(theme = "system", accent = "#00ff00"), cache.getSettings(1))
        assertNull(cache.getSettings(2))
    }
}

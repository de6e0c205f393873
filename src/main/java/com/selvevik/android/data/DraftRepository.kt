/*
 * Keeps one draft per chat under the key "draft_" plus the chat id. Setting empty text deletes the
 * key, so get returns "" both when no draft exists and after a draft is cleared.
 */
package com.selvevik.android.data

import android.content.Context
import android.content.SharedPreferences

/** Per-chat text drafts, persisted across process restarts in SharedPreferences. */
object DraftRepository {

    private const val PREF_NAME = "messenger_drafts"

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    private fun key(chatId: Long) = "draft_$chatId"

    fun get(ctx: Context, chatId: Long): String =
        prefs(ctx).getString(key(chatId), "") ?: ""

    fun set(ctx: Context, chatId: Long, text: String) {
        val p = prefs(ctx)
        if (text.isEmpty()) p.edit().remove(key(chatId)).apply()
        else p.edit().putString(key(chatId), text).apply()
    }

    /** All non-empty drafts as chatId → text. */
    fun all(ctx: Context): Map<Long, String> {
        // Other keys, non-string values and ids that fail to parse are skipped. For example,
        // "draft_42" becomes 42, while "draft_x" is dropped.
        return prefs(ctx).all
            .mapNotNull { (k, v) ->
                if (!k.startsWith("draft_") || v !is String || v.isEmpty()) return@mapNotNull null
                val id = k.removePrefix("draft_").toLongOrNull() ?: return@mapNotNull null
                id to v
            }
            .toMap()
    }
}

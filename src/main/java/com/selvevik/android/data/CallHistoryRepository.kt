/*
 * Stores the whole call log as one JSON string, so each add decodes every entry, appends the new
 * one and encodes the list again.
 */
package com.selvevik.android.data

import android.content.Context
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** Журнал вызовов в SharedPreferences (JSON-массив). */
object CallHistoryRepository {
    private const val PREFS = "call_history_v1"
    private const val KEY = "entries"
    /**
     * ignoreUnknownKeys lets stored entries that carry extra fields still decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    fun all(context: Context): List<CallHistoryEntry> {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)
            ?: return emptyList()
        // Unreadable JSON gives an empty list instead of an exception, and the next add then
        // overwrites it.
        return runCatching { json.decodeFromString<List<CallHistoryEntry>>(raw) }.getOrElse { emptyList() }
    }

    fun add(context: Context, entry: CallHistoryEntry) {
        val current = all(context).toMutableList()
        current += entry
        // Держим не больше 200 записей.
        val trimmed = if (current.size > 200) current.takeLast(200) else current
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY, json.encodeToString(trimmed))
            .apply()
    }

    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .remove(KEY).apply()
    }
}

/*
 * Holds the current user's settings in a state flow, filled first from the local cache and then
 * from the server; updates go to the server before the cache and the flow.
 */
package com.selvevik.shared.repository

import com.selvevik.shared.api.ApiConfig
import com.selvevik.shared.api.MessengerApi
import com.selvevik.shared.cache.CacheManager
import com.selvevik.shared.model.UserSettings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class SettingsRepository(
    private val api: MessengerApi,
    private val cache: CacheManager,
    private val config: ApiConfig
) {
    private val _settings = MutableStateFlow(UserSettings())
    val settings: StateFlow<UserSettings> = _settings

    suspend fun load() {
        // Without a user id nothing is loaded, and the flow keeps its default settings.
        val userId = config.userId.value ?: return
        cache.getSettings(userId)?.let { _settings.value = it }
        try {
            val remote = api.getSettings()
            cache.insertSettings(userId, remote)
            _settings.value = remote
        } catch (e: Exception) {
            // On failure the cached settings stay in place
        }
    }

    suspend fun update(settings: UserSettings) {
        // The server call comes first, so if it throws, neither the cache nor the flow changes.
        api.updateSettings(settings)
        val userId = config.userId.value ?: return
        cache.insertSettings(userId, settings)
        _settings.value = settings
    }
}

/*
 * Exposes the repository's settings flow and forwards load and update to it, so callers see both
 * results through settings.
 */
package com.selvevik.shared.viewmodel

import com.selvevik.shared.model.UserSettings
import com.selvevik.shared.repository.SettingsRepository
import kotlinx.coroutines.flow.StateFlow

class SettingsViewModel(private val settingsRepo: SettingsRepository) {
    val settings: StateFlow<UserSettings> = settingsRepo.settings

    suspend fun load() { settingsRepo.load() }
    suspend fun update(settings: UserSettings) { settingsRepo.update(settings) }
}

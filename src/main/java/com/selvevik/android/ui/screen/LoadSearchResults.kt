/*
 * Searches users through the API and exposes both progress and results as Compose state that the
 * caller observes.
 */
package com.selvevik.android.ui.screen

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

import com.selvevik.shared.api.MessengerApi
import com.selvevik.shared.model.User

internal suspend fun loadSearchResults(api: MessengerApi, query: String, isLoadingState: MutableState<Boolean>, usersState: MutableState<List<User>>) {
    var isLoading by isLoadingState
    var users by usersState
    isLoading = true
    try {
        users = api.searchUsers(query)
    } catch (_: Exception) {}
    // Reached after success or a caught exception, so a failed search keeps the previous user
    // list.
    isLoading = false
}

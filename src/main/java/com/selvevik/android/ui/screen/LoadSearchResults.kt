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
import kotlinx.coroutines.CancellationException

internal suspend fun loadSearchResults(api: MessengerApi, query: String, isLoadingState: MutableState<Boolean>, usersState: MutableState<List<User>>) {
    var isLoading by isLoadingState
    var users by usersState
    isLoading = true
    try {
        users = api.searchUsers(query)
    } catch (e: Exception) {
        // A search cancelled by a newer one leaves the loading flag to that one.
        if (e is CancellationException) throw e
        // The previous query's users do not match this one.
        users = emptyList()
    }
    isLoading = false
}

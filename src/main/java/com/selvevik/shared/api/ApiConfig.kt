/*
 * The server's addresses and the signed-in user's credentials, shared by the HTTP client, the
 * socket and the repositories. token and userId are StateFlows, so a login or logout reaches every
 * reader at once.
 */
package com.selvevik.shared.api

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class ApiConfig(
    val baseUrl: String,
    val wsUrl: String,
) {
    private val _token = MutableStateFlow<String?>(null)
    val token: StateFlow<String?> = _token

    private val _userId = MutableStateFlow<Long?>(null)
    val userId: StateFlow<Long?> = _userId

    fun setAuth(token: String, userId: Long) {
        _token.value = token
        _userId.value = userId
    }

    fun clearAuth() {
        _token.value = null
        _userId.value = null
    }

    fun isLoggedIn(): Boolean = _token.value != null
}

/*
 * Logs in or registers through the API and, on success, stores the returned token and user id in
 * the shared config, which logout clears and the logged-in check reads.
 */
package com.selvevik.shared.repository

import com.selvevik.shared.api.ApiConfig
import com.selvevik.shared.api.MessengerApi
import com.selvevik.shared.model.AuthResponse

class AuthRepository(
    private val api: MessengerApi,
    private val config: ApiConfig
) {
    suspend fun login(username: String, password: String): AuthResponse {
        val resp = api.login(username, password)
        // If the API call throws, this step is skipped and the stored auth stays as it was.
        config.setAuth(resp.token, resp.userId)
        return resp
    }

    suspend fun register(username: String, password: String): AuthResponse {
        val resp = api.register(username, password)
        config.setAuth(resp.token, resp.userId)
        return resp
    }

    fun logout() {
        config.clearAuth()
    }

    fun isLoggedIn(): Boolean = config.isLoggedIn()
}

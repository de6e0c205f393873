/*
 * Runs login, registration, session restore and logout through one state flow that a UI can
 * observe. Each network call first sets Loading, then ends in Success with the returned username
 * or in Error with the exception's message. Restore and logout set the state directly, without a
 * Loading step.
 */
package com.selvevik.shared.viewmodel

import com.selvevik.shared.repository.AuthRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class AuthViewModel(private val authRepo: AuthRepository) {
    private val _state = MutableStateFlow<AuthState>(AuthState.Idle)
    val state: StateFlow<AuthState> = _state

    suspend fun login(username: String, password: String) {
        _state.value = AuthState.Loading
        try {
            val resp = authRepo.login(username, password)
            _state.value = AuthState.Success(resp.username)
        } catch (e: Exception) {
            // An exception with a null message falls back to this fixed text.
            _state.value = AuthState.Error(e.message ?: "Login failed")
        }
    }

    suspend fun register(username: String, password: String) {
        _state.value = AuthState.Loading
        try {
            val resp = authRepo.register(username, password)
            _state.value = AuthState.Success(resp.username)
        } catch (e: Exception) {
            _state.value = AuthState.Error(e.message ?: "Registration failed")
        }
    }

    fun restoreSession(username: String) {
        // Sets Success straight away, with no repository call and no Loading step.
        _state.value = AuthState.Success(username)
    }

    fun logout() {
        authRepo.logout()
        _state.value = AuthState.Idle
    }

    sealed class AuthState {
        data object Idle : AuthState()
        data object Loading : AuthState()
        data class Success(val username: String) : AuthState()
        data class Error(val message: String) : AuthState()
    }
}

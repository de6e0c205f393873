/*
 * Builds the Koin dependency graph from two URLs. The config feeds the HTTP and socket clients,
 * the driver factory feeds the cache manager, repositories take the clients and cache, and view
 * models take repositories. Each get() resolves a constructor parameter by its type, so every
 * parameter type must be registered here or in another loaded module.
 */
package com.selvevik.shared.di

import com.selvevik.shared.api.ApiConfig
import com.selvevik.shared.api.MessengerApi
import com.selvevik.shared.api.MessengerWebSocket
import com.selvevik.shared.cache.CacheManager
import com.selvevik.shared.cache.DriverFactory
import com.selvevik.shared.repository.AuthRepository
import com.selvevik.shared.repository.CallRepository
import com.selvevik.shared.repository.ChatRepository
import com.selvevik.shared.repository.MessageRepository
import com.selvevik.shared.repository.SettingsRepository
import com.selvevik.shared.viewmodel.AuthViewModel
import com.selvevik.shared.viewmodel.CallViewModel
import com.selvevik.shared.viewmodel.ChatListViewModel
import com.selvevik.shared.viewmodel.ChatViewModel
import com.selvevik.shared.viewmodel.SettingsViewModel
import io.ktor.client.HttpClient
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import org.koin.dsl.module

/**
 * Shared module that wires the networking, cache, repository
 * and view model layers as singletons.
 */
fun sharedModule(baseUrl: String, wsUrl: String) = module {
    single { ApiConfig(baseUrl, wsUrl) }

    single {
        HttpClient {
            install(ContentNegotiation) {
                // With ignoreUnknownKeys, responses that carry extra fields still decode instead
                // of throwing.
                json(Json { ignoreUnknownKeys = true })
            }
            // Without this plugin the shared client cannot open websocket sessions.
            install(WebSockets)
        }
    }

    single { MessengerApi(get(), get()) }
    single { MessengerWebSocket(get()) }
    single { DriverFactory() }
    single { CacheManager(get()) }

    single { AuthRepository(get(), get()) }
    single { ChatRepository(get(), get()) }
    single { MessageRepository(get(), get()) }
    single { SettingsRepository(get(), get(), get()) }
    single { CallRepository(get()) }

    // Because view models are single, their state lasts as long as the container and is shared by
    // every screen that injects them.
    single { AuthViewModel(get()) }
    single { ChatListViewModel(get()) }
    single { ChatViewModel(get(), get(), get()) }
    single { CallViewModel(get()) }
    single { SettingsViewModel(get()) }
}

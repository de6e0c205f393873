/*
 * Starts Koin with the shared module and an Android database driver, then restores a saved login
 * from private preferences. The companion's save and clear methods write and wipe the same
 * "messenger_auth" file that onCreate reads, so the three key names must stay the same in all of
 * them.
 */
package com.selvevik.android

import android.app.Application
import android.content.Context
import com.selvevik.shared.api.ApiConfig
import com.selvevik.shared.cache.DriverFactory
import com.selvevik.shared.di.sharedModule
import com.selvevik.shared.viewmodel.AuthViewModel
import org.koin.android.ext.android.inject
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.dsl.module

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // The server is a setting: the system property messenger.url, else the built-in address.
        val serverUrl = System.getProperty("messenger.url") ?: "https://messenger.example"
        // Koin must start before the inject delegates below, because they resolve from this
        // container.
        startKoin {
            androidContext(this@App)
            modules(
                sharedModule(
                    baseUrl = serverUrl,
                    wsUrl   = serverUrl.replaceFirst("http", "ws") + "/ws",
                ),
                module {
                    single { DriverFactory(androidContext()) }
                }
            )
        }

        // Restore persisted auth session on launch
        val prefs = getSharedPreferences("messenger_auth", MODE_PRIVATE)
        val token    = prefs.getString("token", null)
        val userId   = prefs.getLong("userId", -1L)
        val username = prefs.getString("username", null)
        // All three values must be present and userId must be positive, since getLong returns the
        // -1 default when no id is stored.
        if (token != null && userId > 0 && username != null) {
            val apiConfig: ApiConfig by inject()
            // Auth is set on ApiConfig before the view model restores the session, so the
            // credentials are in place first.
            apiConfig.setAuth(token, userId)
            val authVm: AuthViewModel by inject()
            authVm.restoreSession(username)
        }
    }

    companion object {
        fun saveSession(context: Context, token: String, userId: Long, username: String) {
            context.getSharedPreferences("messenger_auth", MODE_PRIVATE).edit()
                .putString("token", token)
                .putLong("userId", userId)
                .putString("username", username)
                .apply()
        }
        fun clearSession(context: Context) {
            context.getSharedPreferences("messenger_auth", MODE_PRIVATE).edit().clear().apply()
        }
    }
}

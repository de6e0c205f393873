/*
 * Navigation destination for the chat list, the screen reached after login, wiring its three
 * actions to pushes of a chat, settings or new-chat destination.
 */
package com.selvevik.android.navigation

import android.app.Activity
import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.selvevik.android.ui.screen.ChatListScreen

internal class ChatListDestination(
    private val context: Context,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val act = context as? Activity
        BackHandler(enabled = false) {
            act?.finish()
        }
        // A chat id is put into the route path, so chat 42 opens "chat/42".
        ChatListScreen(
            onChatClick = { chatId ->
                navController.navigate("chat/$chatId") {
                    // Single-top keeps a repeated tap from stacking two copies of the same
                    // destination on top of each other.
                    launchSingleTop = true
                }
            },
            onSettings = {
                navController.navigate("settings") {
                    // Same guard against duplicate settings entries.
                    launchSingleTop = true
                }
            },
            onNewChat = {
                navController.navigate("newChat") {
                    launchSingleTop = true
                }
            },
        )
    }
}

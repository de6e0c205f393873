/*
 * Shows the new-chat screen, going back by popping the stack or moving on to a chosen chat.
 */
package com.selvevik.android.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.selvevik.android.ui.screen.NewChatScreen

internal class NewChatDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val onBack = remember(navController) { { navController.popBackStack(); Unit } }
        val onChatCreated = remember(navController) {
            { chatId: Long -> navController.navigate("chat/$chatId") { popUpTo("chatList") }; Unit }
        }
        NewChatScreen(onBack = onBack, onChatCreated = onChatCreated)
    }
}

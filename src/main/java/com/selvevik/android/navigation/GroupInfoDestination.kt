/*
 * Shows the group info screen for the chatId in the back-stack entry, with a back action that pops
 * the navigation stack.
 */
package com.selvevik.android.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.selvevik.android.ui.screen.GroupInfoScreen

internal class GroupInfoDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Composes nothing only if the entry has no arguments bundle; an absent key gives 0.
        val chatId = entry.arguments?.getLong("chatId") ?: return
        val onBack = remember(navController) { { navController.popBackStack(); Unit } }
        GroupInfoScreen(chatId = chatId, onBack = onBack)
    }
}

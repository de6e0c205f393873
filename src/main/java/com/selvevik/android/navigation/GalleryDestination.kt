/*
 * Navigation destination that reads a chat id from its back-stack arguments and shows that chat's
 * media gallery.
 */
package com.selvevik.android.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.selvevik.android.ui.screen.MediaGalleryScreen

internal class GalleryDestination(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // With no arguments bundle nothing is drawn; with a bundle lacking the key, Bundle.getLong
        // yields 0.
        entry.arguments?.let {
            val chatId = it.getLong("chatId")
            MediaGalleryScreen(
                chatId = chatId,
                onBack = { navController.popBackStack() },
            )
        }
    }
}

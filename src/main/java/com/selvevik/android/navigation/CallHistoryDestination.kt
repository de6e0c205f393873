/*
 * Navigation destination showing the call history screen, whose back action pops the current entry
 * off the back stack.
 */
package com.selvevik.android.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.selvevik.android.ui.screen.CallHistoryScreen

internal class CallHistoryDestination(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Back returns to whatever destination opened the history, since nothing else is pushed
        // here.
        CallHistoryScreen(
            onBack = { navController.popBackStack() },
        )
    }
}

/*
 * Shows the call screen with a back action that pops the stack, returning to whichever screen
 * navigated to "call".
 */
package com.selvevik.android.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.selvevik.android.ui.screen.CallScreen

internal class CallDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Keyed on navController, so CallScreen gets the same callback across recompositions.
        val onBack = remember(navController) { { navController.popBackStack(); Unit } }
        CallScreen(onDismiss = onBack)
    }
}

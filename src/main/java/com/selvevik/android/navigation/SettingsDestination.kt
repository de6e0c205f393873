/*
 * Shows the settings screen and connects its back, logout and call-history actions to navigation
 * and the auth view model.
 */
package com.selvevik.android.navigation

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.selvevik.android.App
import com.selvevik.android.ui.screen.SettingsScreen
import com.selvevik.shared.viewmodel.AuthViewModel

internal class SettingsDestination(
    private val navController: NavHostController,
    private val context: Context,
    private val authVm: AuthViewModel,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val onBack = remember(navController) { { navController.popBackStack(); Unit } }
        // Clears the stored session through App.clearSession before telling authVm to log out;
        // this callback does no navigation itself.
        val onLogout = remember(context, authVm) {
            {
                App.clearSession(context)
                authVm.logout()
            }
        }
        // launchSingleTop stops a second call-history entry from being pushed when one is already
        // on top.
        val onCallHistory = remember(navController) {
            { navController.navigate("callHistory") { launchSingleTop = true } }
        }
        SettingsScreen(onBack = onBack, onLogout = onLogout, onCallHistory = onCallHistory)
    }
}

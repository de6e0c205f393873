/*
 * Navigation destination that draws the login screen and, once login succeeds, replaces it with
 * the chat list.
 */
package com.selvevik.android.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.selvevik.android.ui.screen.LoginScreen
import com.selvevik.shared.viewmodel.AuthViewModel

internal class LoginDestination(
    private val authVm: AuthViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        LoginScreen(
            viewModel = authVm,
            onLoggedIn = {
                navController.navigate("chatList") {
                    // Removes login and everything above it from the back stack, so pressing back
                    // on the chat list does not return to login.
                    popUpTo("login") { inclusive = true }
                }
            },
        )
    }
}

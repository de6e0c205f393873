/*
 * Navigation destination that draws the login screen and, once login succeeds, replaces it with
 * the chat list.
 */
package com.selvevik.android.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.selvevik.android.ui.screen.LoginScreen
import com.selvevik.shared.viewmodel.AuthViewModel

internal class LoginRoute(
    private val authVm: AuthViewModel,
    private val navController: NavHostController,
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    override fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
        composer: Composer,
        changed: Int,
    ) {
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

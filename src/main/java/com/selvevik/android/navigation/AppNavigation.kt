/*
 * Builds the app's root screen: it takes the auth, chat, call and settings view models plus the
 * WebSocket, HTTP client and chat repository from the current Koin scope, then hosts every route
 * in one NavHost. Auth state drives the flow. Reaching Success connects the socket, starts event
 * observation and loads settings, while a second effect moves the back stack between login and
 * chat list. Call events from the chat view model are collected for the whole composition and
 * handed to CallEventCollector with the nav controller. A saved PIN lock, when set, replaces the
 * whole UI until it is unlocked.
 */
package com.selvevik.android.navigation

import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.selvevik.android.service.MessengerForegroundService
import com.selvevik.android.ui.screen.PinLockScreen
import com.selvevik.android.ui.screen.PinManager
import com.selvevik.shared.api.MessengerWebSocket
import com.selvevik.shared.repository.ChatRepository
import com.selvevik.shared.viewmodel.AuthViewModel
import com.selvevik.shared.viewmodel.CallViewModel
import com.selvevik.shared.viewmodel.ChatViewModel
import com.selvevik.shared.viewmodel.SettingsViewModel
import io.ktor.client.HttpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.koin.compose.currentKoinScope

@Composable
fun AppNavigation() {
    val scope = currentKoinScope()
    // Keying remember on the Koin scope keeps the same instances across recompositions and
    // resolves them again only if the scope object changes.
    val authVm = remember(scope) { scope.get<AuthViewModel>() }
    // WebSocket connection — must connect after login
    val ws = remember(scope) { scope.get<MessengerWebSocket>() }
    val httpClient = remember(scope) { scope.get<HttpClient>() }
    val chatVm = remember(scope) { scope.get<ChatViewModel>() }
    val callVm = remember(scope) { scope.get<CallViewModel>() }
    val settingsVm = remember(scope) { scope.get<SettingsViewModel>() }
    val chatRepo = remember(scope) { scope.get<ChatRepository>() }
    val authState by authVm.state.collectAsState()
    val navController = rememberNavController()
    val callState by callVm.state.collectAsState()
    // WebSocket scope with a SupervisorJob on the default dispatcher
    val wsScope = remember { CoroutineScope(SupervisorJob() + Dispatchers.Default) }
    val context = LocalContext.current
    // Connect WebSocket, observe events and load settings after successful auth
    LaunchedEffect(authState) {
        // The effect restarts on every authState change, so this block runs each time the state
        // becomes Success.
        if (authState is AuthViewModel.AuthState.Success) {
            ws.connect(httpClient, wsScope)
            chatVm.observeEvents(wsScope)
            // The foreground service keeps the socket while the app runs.
            ContextCompat.startForegroundService(context, Intent(context, MessengerForegroundService::class.java))
            settingsVm.load()
        }
    }
    // Observe call events from the chat view model
    LaunchedEffect(Unit) {
        // collect suspends here for as long as the composition lives. It sits above the PIN
        // return, so call events are still collected while the lock screen shows.
        chatVm.callEvent.collect(CallEventCollector(callVm, navController))
    }
    // Start destination based on auth state — set once based on initial state
    val startDest = remember {
        // With no key, this is computed on first composition only. Later auth changes reach the
        // navigator only through the effect below.
        if (authVm.state.value is AuthViewModel.AuthState.Success) "chatList" else "login"
    }

    // ─── PIN LOCK ───────────────────────────────────────────────────────
    // rememberSaveable keeps the lock across configuration changes. For example, a user who is
    // already signed in with a PIN enabled starts locked, while a signed-out user never does.
    var pinLocked by rememberSaveable { mutableStateOf(authVm.state.value is AuthViewModel.AuthState.Success && PinManager.isPinEnabled(context)) }

    if (pinLocked) {
        PinLockScreen(onUnlock = { pinLocked = false })
        // Returning early skips the navigation effect and the NavHost. Setting pinLocked to false
        // recomposes and builds them, reusing the navController created above.
        return
    }

    // ─── NAVIGATION STATE MACHINE ─────────────────────────────────────
    LaunchedEffect(authState) {
        when (authState) {
            is AuthViewModel.AuthState.Success -> {
                // Navigating only from login avoids pushing a duplicate chatList when Success
                // arrives while already past login. Popping login inclusively keeps Back from
                // returning to it.
                if (navController.currentDestination?.route == "login") {
                    navController.navigate("chatList") {
                        popUpTo("login") { inclusive = true }
                    }
                }
            }
            is AuthViewModel.AuthState.Idle -> {
                navController.navigate("login") {
                    // popUpTo(0) inclusive clears the entire back stack, so login is left as the
                    // only entry.
                    popUpTo(0) { inclusive = true }
                }
            }
            else -> {}
        }
    }

    NavHost(navController = navController, startDestination = startDest) {
        composable("login") { LoginDestination(authVm, navController)(this, it) }
        composable("chatList") { ChatListDestination(context, navController)(this, it) }
        // NavType.LongType means the {chatId} segment must parse as a Long for this route to
        // match.
        composable("chat/{chatId}", arguments = listOf(navArgument("chatId") { type = NavType.LongType })) {
            ChatDestination(navController, chatRepo, callVm, wsScope)(this, it)
        }
        composable("groupInfo/{chatId}", arguments = listOf(navArgument("chatId") { type = NavType.LongType })) { GroupInfoDestination(navController)(this, it) }
        composable("newChat") { NewChatDestination(navController)(this, it) }
        composable("settings") { SettingsDestination(navController, context, authVm)(this, it) }
        composable("call") { CallDestination(navController)(this, it) }
        composable("callHistory") { CallHistoryDestination(navController)(this, it) }
        composable("gallery/{chatId}", arguments = listOf(navArgument("chatId") { type = NavType.LongType })) { GalleryDestination(navController)(this, it) }
    }
    // A call that came in while the PIN lock showed opens its screen now that the graph is set.
    LaunchedEffect(Unit) {
        if (callState is CallViewModel.CallState.Incoming && navController.currentBackStackEntry?.destination?.route != "call") {
            navController.navigate("call")
        }
    }
}

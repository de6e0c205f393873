/*
 * Renders the chat screen for the chatId in a back-stack entry and links its actions to navigation
 * and call setup. invoke builds remembered callbacks for going back, opening group info or the
 * gallery, and starting a call, then passes them to ChatScreen. startCall reads the repository's
 * current chat list, prepares the call on callVm, navigates to "call", then launches
 * StartCallTask on wsScope.
 */
package com.selvevik.android.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.selvevik.android.ui.screen.ChatScreen
import com.selvevik.shared.repository.ChatRepository
import com.selvevik.shared.viewmodel.CallViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ChatDestination(
    private val navController: NavHostController,
    private val chatRepo: ChatRepository,
    private val callVm: CallViewModel,
    private val wsScope: CoroutineScope,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Skips composing only when the entry has no arguments bundle, since Bundle.getLong
        // returns 0 for a missing key.
        val chatId = entry.arguments?.getLong("chatId") ?: return
        val onBack = remember(navController) { { navController.popBackStack(); Unit } }
        val onInfo = remember(navController, chatId) {
            { navController.navigate("groupInfo/$chatId") { launchSingleTop = true } }
        }
        // The keys cover every captured value, so the call lambda is rebuilt whenever any of them
        // changes.
        val onCall = remember(chatRepo, chatId, callVm, navController, wsScope) {
            { type: String -> startCall(chatRepo, callVm, navController, wsScope, chatId, type) }
        }
        val onGallery = remember(navController, chatId) {
            { navController.navigate("gallery/$chatId") { launchSingleTop = true } }
        }
        ChatScreen(chatId = chatId, onBack = onBack, onInfoClick = onInfo, onCall = onCall, onGalleryClick = onGallery)
    }

    /** Starts an outgoing call to the chat's partner; does nothing if the chat has no partner. */
    private fun startCall(
        chatRepo: ChatRepository,
        callVm: CallViewModel,
        navController: NavHostController,
        wsScope: CoroutineScope,
        chatId: Long,
        type: String,
    ) {
        // Reads the chat list as it is at click time, so an unknown or not yet loaded chatId also
        // returns without starting a call.
        val chat = chatRepo.chats.value.find { it.id == chatId }
        val partnerId = chat?.partnerId ?: return
        val calleeName = chat.displayName ?: chat.name ?: ""
        callVm.prepareOutgoingCall(partnerId, type, calleeName)
        // The call screen is shown first; session preparation then runs asynchronously on wsScope
        // rather than inside the click handler.
        navController.navigate("call")
        wsScope.launch {
            StartCallTask(callVm, partnerId, type).run()
        }
    }
}

/*
 * Routes WebSocket events to the call view model; an incoming call also opens the call screen (once
 * the navigation graph is set), a call end is left to the call screen when it is open, and every
 * non-call event is ignored.
 */
package com.selvevik.android.navigation

import androidx.navigation.NavHostController
import com.selvevik.shared.model.WsEvent
import com.selvevik.shared.viewmodel.CallViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

internal class CallEventCollector(
    private val callVm: CallViewModel,
    private val navController: NavHostController,
) : FlowCollector<WsEvent> {
    override suspend fun emit(value: WsEvent) {
        when (val event = value) {
            is WsEvent.IncomingCall -> {
                callVm.onIncomingCall(event.callId, event.callerId, event.callerName, event.type)
                // Navigation must run on the main thread, whatever dispatcher the flow is
                // collected on.
                withContext(Dispatchers.Main) {
                    // No entry means no graph yet (the PIN lock shows): AppNavigation opens the call
                    // screen once the lock is gone.
                    val current = navController.currentBackStackEntry?.destination?.route ?: return@withContext
                    // Avoids pushing a second call screen when one is already on top.
                    if (current != "call") {
                        navController.navigate("call")
                    }
                }
            }
            is WsEvent.CallAccepted -> {
                callVm.onCallAccepted(event.callId)
            }
            is WsEvent.CallEnded -> {
                // An open call screen ends the call itself after logging it (CallSignalCollector);
                // ending it here first would leave nothing to log.
                if (navController.currentBackStackEntry?.destination?.route != "call") {
                    callVm.onCallEnded(event.callId, event.reason)
                }
            }
            else -> Unit
        }
    }
}

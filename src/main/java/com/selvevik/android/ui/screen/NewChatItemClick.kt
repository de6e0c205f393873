/*
 * Handles a tap on a user by reading the current tab from Compose state. It then either launches a
 * coroutine that creates a direct chat, flags the user for verification, or updates the member
 * selection. Every change is written back through the passed state holders.
 */
package com.selvevik.android.ui.screen

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

import com.selvevik.android.data.VerifiedPartners
import com.selvevik.shared.model.User
import com.selvevik.shared.repository.ChatRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

// Tab 0 opens a direct chat (verified partners only); other tabs toggle group membership.
internal fun newChatItemClick(
    user: User, scope: CoroutineScope, isSelected: Boolean,
    selectedTabState: MutableIntState, chatRepo: ChatRepository,
    onChatCreated: (Long) -> Unit,
    verifyTargetState: MutableState<User?>,
    selectedMembersState: MutableState<Set<User>>
) {
    val selectedTab by selectedTabState
    var verifyTarget by verifyTargetState
    var selectedMembers by selectedMembersState
    if (selectedTab == 0) {
        if (VerifiedPartners.isVerified(user.username)) {
            scope.launch {
                try {
                    val result = chatRepo.createChat("direct", "", listOf(user.id))
                    // The callback fires only when the response has a numeric id. A non-primitive
                    // or non-numeric id throws, and the catch swallows it along with request
                    // failures.
                    result["id"]?.jsonPrimitive?.long?.let { onChatCreated(it) }
                } catch (_: Exception) {}
            }
        } else verifyTarget = user
    } else {
        // The set toggles based on the caller's isSelected flag, and adding a user already present
        // leaves the set unchanged.
        selectedMembers = if (isSelected) selectedMembers - user else selectedMembers + user
    }
}

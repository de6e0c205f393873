/*
 * The parts of GroupInfoScreen: its title, the header (avatar, name, type and member count), the
 * loading indicator and one member row, whose menu changes the member's role through
 * ChatRepository.setRole or kicks the member through KickMemberAction. Both write the result back
 * into the screen's member list state.
 */
package com.selvevik.android.ui.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selvevik.android.ui.component.AvatarImage
import com.selvevik.shared.api.ApiConfig
import com.selvevik.shared.api.MessengerApi
import com.selvevik.shared.model.Chat
import com.selvevik.shared.model.MemberRole
import com.selvevik.shared.repository.ChatRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/**
 * Title text for the group info screen.
 */
@Composable
fun GroupInfoTitle() = Text("Group info")

/**
 * Fills the width with 24dp padding so the spinner sits centred in a band of its own instead of at
 * the start edge.
 */
@Composable
fun LoadingIndicator() = Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
    CircularProgressIndicator()
}

/**
 * The member count is the size of the list as passed in, so chatType "group" with three entries
 * reads "group · 3 members". When chat is null the avatar gets a null partnerId.
 */
@Composable
fun GroupInfoHeader(chatName: String, chat: Chat?, apiConfig: ApiConfig, chatType: String, members: List<MemberInfo>) {
    Column(Modifier.fillMaxWidth().padding(bottom = 16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        AvatarImage(chatName, chat?.partnerId, apiConfig.baseUrl, size = 80.dp)
        Text(chatName, style = MaterialTheme.typography.headlineSmall)
        Text("$chatType · ${members.size} members", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** One member; its menu (not on the own row) sets a role or kicks the member. */
@Composable
fun MemberRow(
    m: MemberInfo, apiConfig: ApiConfig, scope: CoroutineScope, api: MessengerApi, chatId: Long,
    members: MutableState<List<MemberInfo>>,
) {
    // Only role changes go through ChatRepository; a kick goes through KickMemberAction with the
    // MessengerApi instead.
    val chatRepo = koinInject<ChatRepository>()
    // Whether this row's menu is open, remembered separately for each row.
    var menu by remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        AvatarImage(m.username, m.id, apiConfig.baseUrl, size = 40.dp)
        Spacer(Modifier.width(12.dp))
        // The weight takes all remaining width, which pushes the actions button to the row's end.
        Column(Modifier.weight(1f)) {
            Text(m.username)
            Text(m.role, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // Ends the Row's content early on the signed-in user's own row, so the avatar and name are
        // drawn but no button or menu. When userId is null no id matches and every row gets the
        // menu.
        if (m.id == apiConfig.userId.value) return@Row
        Box {
            IconButton(onClick = { menu = true }) { Icon(Icons.Default.MoreVert, contentDescription = "Actions ${m.username}") }
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                // Offers every MemberRole except the current one by comparing lowercase enum names
                // with m.role. A role string in any other case matches no entry, so then every
                // entry is offered.
                MemberRole.entries.map { it.name.lowercase() }.filter { it != m.role }.forEach { role ->
                    DropdownMenuItem(text = { Text("Make $role") }, onClick = {
                        menu = false
                        scope.launch {
                            // The list is changed only when the result map has no "error" key, and
                            // then only for this member's role, through copy. An exception is
                            // swallowed, so the list and the shown role stay as they were.
                            try {
                                if (chatRepo.setRole(chatId, m.id, role)["error"] == null)
                                    members.value = members.value.map { if (it.id == m.id) it.copy(role = role) else it }
                            } catch (_: Exception) {}
                        }
                    })
                }
                // Closes the menu first, then builds a KickMemberAction over the same scope and
                // list state and runs it at once.
                DropdownMenuItem(text = { Text("Kick") }, onClick = { menu = false; KickMemberAction(scope, api, chatId, m, members)() })
            }
        }
    }
}

/*
 * The parts of NewChatScreen: the back button, the partner verification dialog (the partner's
 * password is checked by the server before a direct chat is made), direct chat creation, the
 * group creation action of the app bar, and one row of the user search results, whose tap goes
 * through newChatItemClick.
 */
package com.selvevik.android.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.selvevik.android.ui.component.AvatarImage
import com.selvevik.shared.api.ApiConfig
import com.selvevik.shared.api.MessengerApi
import com.selvevik.shared.model.User
import com.selvevik.shared.repository.ChatRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

@Composable
fun BackButton(onBack: () -> Unit) {
    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
}

/** Asks for [user]'s password; [onConfirm] runs only when the server accepts it. */
@Composable
fun VerifyPartnerDialog(user: User, onDismiss: () -> Unit, onConfirm: (User) -> Unit, api: MessengerApi) {
    var password by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                scope.launch(Dispatchers.Main.immediate) {
                    // The server answers {"error": ...} for a wrong password.
                    error = try {
                        api.verifyPartner(user.username, password)["error"]?.jsonPrimitive?.contentOrNull
                    } catch (e: Exception) { e.message ?: "failed" }
                    if (error == null) onConfirm(user)
                }
            }, enabled = password.isNotEmpty()) { Text("Verify") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Verify ${user.username}") },
        text = {
            OutlinedTextField(
                value = password,
                onValueChange = { password = it; error = null },
                label = { Text("Partner's password") },
                visualTransformation = PasswordVisualTransformation(),
                isError = error != null,
                supportingText = error?.let { { Text(it) } },
                singleLine = true,
            )
        },
    )
}

/** Creates a direct chat with [u] and opens it (on the main thread); a failed request is swallowed. */
suspend fun createChat(chatRepo: ChatRepository, u: User, onChatCreated: (Long) -> Unit) {
    withContext(Dispatchers.Main.immediate) {
        try {
            chatRepo.createChat("direct", "", listOf(u.id))["id"]?.jsonPrimitive?.long?.let(onChatCreated)
        } catch (_: Exception) {}
    }
}

/** On the group tab: creates a group named [groupName] with [selectedMembers] and opens it. */
@Composable
fun CreateGroupAction(
    scope: CoroutineScope, chatRepo: ChatRepository, onChatCreated: (Long) -> Unit,
    selectedTab: Int, selectedMembers: Set<User>, groupName: String,
) {
    if (selectedTab != 1) return
    TextButton(
        onClick = {
            scope.launch(Dispatchers.Main.immediate) {
                try {
                    chatRepo.createChat("group", groupName.trim(), selectedMembers.map { it.id })["id"]
                        ?.jsonPrimitive?.long?.let(onChatCreated)
                } catch (_: Exception) {}
            }
        },
        enabled = groupName.isNotBlank() && selectedMembers.isNotEmpty(),
    ) { Text("Create") }
}

@Composable
fun UserListItem(
    user: User, scope: CoroutineScope, chatRepo: ChatRepository, onChatCreated: (Long) -> Unit,
    selectedMembersState: MutableState<Set<User>>, selectedTabState: MutableIntState,
    verifyTargetState: MutableState<User?>, apiConfig: ApiConfig,
) {
    val isSelected = user in selectedMembersState.value
    Row(
        Modifier.fillMaxWidth().clickable {
            newChatItemClick(user, scope, isSelected, selectedTabState, chatRepo, onChatCreated, verifyTargetState, selectedMembersState)
        }.padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AvatarImage(user.username, user.id, apiConfig.baseUrl, size = 40.dp)
        Spacer(Modifier.width(12.dp))
        Text(user.username, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        if (selectedTabState.intValue == 1) Checkbox(checked = isSelected, onCheckedChange = null)
    }
}

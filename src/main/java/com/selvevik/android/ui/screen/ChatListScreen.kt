/*
 * The chat list: ChatListViewModel's chats (the repository shows cached chats first, then the
 * server's), each with avatar, name, last message as plain text (or the chat's saved draft), time
 * and unread count. A `new_chat` socket event reloads the same repository flow (ChatViewModel), so
 * the list updates by itself. The top bar opens settings; the button opens a new chat.
 */
package com.selvevik.android.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.selvevik.android.data.DraftRepository
import com.selvevik.android.ui.component.AvatarImage
import com.selvevik.shared.api.ApiConfig
import com.selvevik.shared.markdown.renderPlain
import com.selvevik.shared.model.Chat
import com.selvevik.shared.viewmodel.ChatListViewModel
import org.koin.compose.koinInject

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatListScreen(onChatClick: (Long) -> Unit, onSettings: () -> Unit, onNewChat: () -> Unit) {
    val vm = koinInject<ChatListViewModel>()
    val config = koinInject<ApiConfig>()
    val context = LocalContext.current
    val chats by vm.chats.collectAsState()
    val error by vm.error.collectAsState()
    // Read again whenever the list changes or the screen comes back from a chat.
    val drafts = remember(chats) { DraftRepository.all(context) }
    LaunchedEffect(Unit) { vm.load() }
    Scaffold(
        topBar = {
            TopAppBar(title = { Text("Chats") }, actions = {
                IconButton(onClick = onSettings) { Icon(Icons.Default.Settings, contentDescription = "Settings") }
            })
        },
        floatingActionButton = {
            FloatingActionButton(onClick = onNewChat) { Icon(Icons.Default.Edit, contentDescription = "New chat") }
        },
    ) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding)) {
            error?.let { item { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp)) } }
            items(chats, key = { it.id }) { chat ->
                ChatRow(chat, drafts[chat.id], config.baseUrl) { onChatClick(chat.id) }
            }
        }
    }
}

@Composable
private fun ChatRow(chat: Chat, draft: String?, baseUrl: String, onClick: () -> Unit) {
    val name = chat.displayName ?: chat.name ?: ""
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        AvatarImage(name = name, userId = chat.partnerId, baseUrl = baseUrl)
        Column(Modifier.weight(1f)) {
            Text(name, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (draft != null) {
                Text("Draft: $draft", color = MaterialTheme.colorScheme.error, maxLines = 1, overflow = TextOverflow.Ellipsis)
            } else {
                Text(
                    renderPlain(chat.lastMessage ?: ""), color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Column(horizontalAlignment = Alignment.End) {
            Text(chat.lastMessageTime ?: "", style = MaterialTheme.typography.labelSmall)
            if (chat.unread > 0) {
                Text(
                    chat.unread.toString(), color = MaterialTheme.colorScheme.onPrimary,
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.background(MaterialTheme.colorScheme.primary, CircleShape).padding(horizontal = 7.dp, vertical = 2.dp),
                )
            }
        }
    }
}

/*
 * Shows the details of one chat: its name, a type label and the member list. The chat comes from
 * the repository's observed chat list, so the header updates whenever that list changes. Members
 * are fetched once per chatId from MessengerApi and kept in local Compose state. A loading flag
 * switches the list between an indicator and member rows, and each row also gets the API, the
 * scope and the chatId.
 */
package com.selvevik.android.ui.screen

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.selvevik.shared.api.ApiConfig
import com.selvevik.shared.api.MessengerApi
import com.selvevik.shared.model.Chat
import com.selvevik.shared.model.ChatType
import com.selvevik.shared.repository.ChatRepository

import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.long

import org.koin.compose.koinInject

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupInfoScreen(chatId: Long, onBack: () -> Unit) {
    val chatRepo = koinInject<ChatRepository>()
    val apiConfig = koinInject<ApiConfig>()
    val api = koinInject<MessengerApi>()
    val chats by chatRepo.chats.collectAsState()
    // Keyed on both the chat list and chatId, so the lookup reruns when either changes; it is null
    // while the chat is absent from the list.
    val chat: Chat? = remember(chats, chatId) {
        chats.find { it.id == chatId }
    }
    val scope = rememberCoroutineScope()

    // Falls back from displayName to name, then to a generated label such as "Chat #42" when
    // chatId is 42.
    val chatName = chat?.displayName ?: chat?.name ?: "Chat #$chatId"
    // A null chat or any unlisted type gets the generic label.
    val chatType = when (chat?.type) {
        ChatType.GROUP -> "Группа"
        ChatType.CHANNEL -> "Канал"
        ChatType.DIRECT -> "Личный чат"
        else -> "Чат"
    }
    val membersState = remember { mutableStateOf<List<MemberInfo>>(emptyList()) }
    var members by membersState
    var loadingMembers by remember { mutableStateOf(true) }

    // Keyed on chatId, so a new id cancels the running fetch and starts another one.
    LaunchedEffect(chatId) {
        loadingMembers = true
        try {
            val raw = api.getMembers(chatId)
            // Missing fields get defaults: id 0, empty username, role "member".
            members = raw.map { m ->
                MemberInfo(
                    id = m["user_id"]?.jsonPrimitive?.long ?: 0L,
                    username = m["username"]?.jsonPrimitive?.contentOrNull ?: "",
                    role = m["role"]?.jsonPrimitive?.contentOrNull ?: "member",
                )
            }
        } catch (e: Exception) {
            // A fetch cancelled for a newer chat id leaves the spinner to that fetch.
            if (e is CancellationException) throw e
        }
        // This runs after success or a swallowed failure, so the spinner always ends and an empty
        // list shows instead.
        loadingMembers = false
    }

    Scaffold(
        topBar = { TopAppBar(title = { GroupInfoTitle() }, navigationIcon = { BackButton(onBack) }) },
    ) { padding ->
        LazyColumn(
            Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
        ) {
            item {
                GroupInfoHeader(chatName, chat, apiConfig, chatType, members)
            }

            if (loadingMembers) {
                item { LoadingIndicator() }
            } else {
                // Rows are keyed by member id, so Compose keeps each row's state when the list
                // changes.
                items(members, key = { it.id }) { m ->
                    MemberRow(m, apiConfig, scope, api, chatId, membersState)
                }
            }
        }
    }
}

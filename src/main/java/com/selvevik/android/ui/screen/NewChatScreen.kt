/*
 * Runs a screen for starting a one-to-one chat or a group chat. All of its state lives in
 * `remember` holders in `NewChatScreen`, and the child composables read and change it through
 * lambdas. Typing in the search field launches `loadSearchResults` on the screen's coroutine scope,
 * which fills `users` and toggles `isLoading`. Each found user is drawn by `UserListItem`, which
 * gets the state holders of the selection set, the tab index and `verifyTarget`. A non-null
 * `verifyTarget` shows the verification dialog; confirming it leads to `createChat`. In group
 * mode, `CreateGroupAction` in the app bar receives the chosen members and the typed group name.
 */
package com.selvevik.android.ui.screen

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selvevik.android.data.VerifiedPartners
import com.selvevik.shared.api.ApiConfig
import com.selvevik.shared.api.MessengerApi
import com.selvevik.shared.model.User
import com.selvevik.shared.repository.ChatRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

@Composable
fun NewChatScreen(
    onBack: () -> Unit,
    onChatCreated: (Long) -> Unit,
) {
    // The API, its config and the chat repository come from Koin, so the caller passes only
    // navigation callbacks.
    val api: MessengerApi = koinInject()
    val apiConfig: ApiConfig = koinInject()
    val chatRepo: ChatRepository = koinInject()
    // Plain `remember` keeps these values across recompositions but not across configuration
    // changes or process death.
    var query by remember { mutableStateOf("") }
    val usersState = remember { mutableStateOf(listOf<User>()) }
    val isLoadingState = remember { mutableStateOf(false) }
    val users by usersState
    val isLoading by isLoadingState
    // Coroutines launched here are cancelled when the screen leaves composition, which stops
    // pending searches and chat creation.
    val scope = rememberCoroutineScope()
    // The search still running, cancelled when a newer one starts so its answer cannot land last.
    var searchJob by remember { mutableStateOf<Job?>(null) }
    // 0 means a personal chat and 1 means a group, matching the tab order built below.
    val selectedTabState = remember { mutableIntStateOf(0) }
    var selectedTab by selectedTabState
    var groupName by remember { mutableStateOf("") }
    // `selectedMembers` is kept when the tab changes, so switching to the personal tab and back
    // keeps the selection.
    val selectedMembersState = remember { mutableStateOf(setOf<User>()) }
    val selectedMembers by selectedMembersState
    // Holds the user whose verification dialog is open; null hides the dialog.
    val verifyTargetState = remember { mutableStateOf<User?>(null) }
    var verifyTarget by verifyTargetState

    // On confirm, the user is marked verified and the dialog is cleared before chat creation
    // starts, so the dialog closes even while `createChat` is still running.
    verifyTarget?.let { user ->
        VerifyPartnerDialog(
            user = user,
            onDismiss = { verifyTarget = null },
            onConfirm = { u ->
                VerifiedPartners.markVerified(u.username)
                verifyTarget = null
                scope.launch { createChat(chatRepo, u, onChatCreated) }
            },
            api = api,
        )
    }

    // The app bar action gets the current tab, members and name on every recomposition, so it
    // always acts on the latest selection.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (selectedTab == 0) "Новый чат" else "Новая группа") },
                navigationIcon = { BackButton(onBack) },
                actions = {
                    CreateGroupAction(scope, chatRepo, onChatCreated, selectedTab, selectedMembers, groupName)
                },
            )
        },
    ) { padding ->
        Column(modifier = Modifier
            .fillMaxSize()
            .padding(padding)) {
            TabRow(selectedTabIndex = selectedTab) {
                // A tab's index in this list is the value stored in `selectedTab`, so reordering
                // it changes what 0 and 1 mean.
                listOf("Личный", "Группа").forEachIndexed { i, title ->
                    Tab(selected = selectedTab == i, onClick = { selectedTab = i },
                        text = { Text(title) })
                }
            }

            // The group name field and the selection summary appear only on the group tab.
            if (selectedTab == 1) {
                OutlinedTextField(
                    value = groupName,
                    onValueChange = { groupName = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    placeholder = { Text("Название группы") },
                    singleLine = true,
                )
                // For example, selected users "ann" and "bob" produce the summary line ending in
                // "ann, bob".
                if (selectedMembers.isNotEmpty()) {
                    Text(
                        "Выбрано: ${selectedMembers.joinToString(", ") { it.username }}",
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            OutlinedTextField(
                value = query,
                onValueChange = { q ->
                    query = q
                    // Search starts from two characters
                    if (q.length >= 2) {
                        // Each qualifying keystroke starts a new search. A query shorter than two
                        // characters leaves `users` and `isLoading` as they were.
                        searchJob?.cancel()
                        searchJob = scope.launch { loadSearchResults(api, q, isLoadingState, usersState) }
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                placeholder = { Text("Поиск пользователей") },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                singleLine = true,
            )

            // The progress bar appears only while `isLoading` is set by the search callback.
            if (isLoading) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())

            LazyColumn {
                // Every row gets the same scope, repository and selection state, so choosing
                // members or opening a chat from a row uses this screen's state.
                items(users) { user ->
                    UserListItem(
                        user = user,
                        scope = scope,
                        chatRepo = chatRepo,
                        onChatCreated = onChatCreated,
                        selectedMembersState = selectedMembersState,
                        selectedTabState = selectedTabState,
                        verifyTargetState = verifyTargetState,
                        apiConfig = apiConfig,
                    )
                }
            }
        }
    }
}

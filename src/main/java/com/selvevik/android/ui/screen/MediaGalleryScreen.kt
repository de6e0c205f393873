/*
 * Shows one chat's media gallery: media, files and links tabs over a MediaGalleryViewModel made
 * here with the Koin MessengerApi on the screen's coroutine scope. The first page loads once at
 * first; reaching the last row of a tab that has more loads its next page. A tap opens the file or
 * link through OpenUriAction; files are served at {baseUrl}/api/files/{msgId}?token=.
 */
package com.selvevik.android.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import com.selvevik.android.ui.component.fileUrl
import com.selvevik.shared.api.ApiConfig
import com.selvevik.shared.api.MessengerApi
import com.selvevik.shared.model.MediaItem
import com.selvevik.shared.model.MediaTab
import com.selvevik.shared.viewmodel.MediaGalleryViewModel
import org.koin.compose.koinInject
import java.text.DateFormat
import java.util.Date

/** The address the server serves an uploaded file at, for the signed-in user. */
fun fileUrl(config: ApiConfig, msgId: Long) = fileUrl(config.baseUrl, config.token.value, msgId)

/**
 * Formats epoch milliseconds with the default locale's short date and time style in the device's
 * time zone.
 */
fun galleryDate(ms: Long): String = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(ms))

@Composable
fun MediaGalleryScreen(chatId: Long, onBack: () -> Unit) {
    val api: MessengerApi = koinInject()
    val config: ApiConfig = koinInject()
    val scope = rememberCoroutineScope()
    // A new chatId makes a new view model. It works on the screen's composition scope, so its
    // loads are cancelled when the screen leaves composition.
    val vm = remember(chatId) { MediaGalleryViewModel(api, chatId, scope) }
    // Keyed on the view model, so the first page is requested once for each view model, not on
    // every recomposition.
    LaunchedEffect(vm) { vm.loadMore() }
    val state by vm.state.collectAsState()
    val uriHandler = LocalUriHandler.current
    // The item opened last is shown selected when the user comes back.
    var opened by remember { mutableStateOf<Long?>(null) }
    // Records the message id before opening, so the row is still highlighted when the user comes
    // back.
    val open = { msgId: Long, url: String -> opened = msgId; OpenUriAction(uriHandler, url)() }
    // The finished flag of the tab on show; only this flag decides whether reaching the last row
    // asks for more.
    val end = when (state.tab) {
        MediaTab.MEDIA -> state.mediaEnd
        MediaTab.FILES -> state.filesEnd
        MediaTab.LINKS -> state.linksEnd
    }
    // Composed with a list's last row: asks for the next page unless the tab is finished.
    val atEnd = @Composable { size: Int -> if (!end) LaunchedEffect(state.tab, size) { vm.loadMore() } }

    Scaffold(topBar = { TopAppBar(title = { Text("Media") }, navigationIcon = { BackButton(onBack) }) }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The tab index and the labels below both use the enum ordinal, so the label list must
            // keep MediaTab's order; ordinal 1 reads "Files".
            TabRow(selectedTabIndex = state.tab.ordinal) {
                MediaTab.entries.forEach { t ->
                    Tab(selected = state.tab == t, onClick = { vm.switchTab(t) },
                        text = { Text(listOf("Media", "Files", "Links")[t.ordinal]) })
                }
            }
            // The bar shows above the current list while a page loads, without hiding what is
            // already loaded.
            if (state.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
            // An error shows as text above the list, and the items loaded before it stay visible.
            state.error?.let { Text(it, Modifier.padding(16.dp), color = MaterialTheme.colorScheme.error) }
            when (state.tab) {
                // Three fixed columns, keyed by message id so tiles keep their identity and
                // selection when later pages are appended.
                MediaTab.MEDIA -> LazyVerticalGrid(GridCells.Fixed(3), Modifier.fillMaxSize()) {
                    itemsIndexed(state.media, key = { _, it -> it.msgId }) { i, it ->
                        MediaGalleryTile(state.media, it.fileName, galleryDate(it.createdAt), it.msgId == opened,
                            config.token.value != null, { open(it.msgId, fileUrl(config, it.msgId)) }, i)
                        // The effect is keyed on tab and list size, so it fires once per size: at
                        // 30 items it loads with key 30, and once the list grows to 60 the new
                        // last row loads again with key 60.
                        if (i == state.media.lastIndex) atEnd(state.media.size)
                    }
                }
                // Both media and file items can be tapped only while a token is set, because their
                // addresses carry it.
                MediaTab.FILES -> LazyColumn(Modifier.fillMaxSize()) {
                    itemsIndexed(state.files, key = { _, it -> it.msgId }) { i, it ->
                        MediaGalleryFileRow(state.files, it.fileName, "${it.fileType} · ${galleryDate(it.createdAt)}",
                            it.msgId == opened, config.token.value != null, { open(it.msgId, fileUrl(config, it.msgId)) }, i)
                        if (i == state.files.lastIndex) atEnd(state.files.size)
                    }
                }
                MediaTab.LINKS -> LazyColumn(Modifier.fillMaxSize()) {
                    // The key joins message id and url, so two links from one message get
                    // different keys. Links open their own url and are not gated on the token.
                    itemsIndexed(state.links, key = { _, it -> "${it.msgId} ${it.url}" }) { i, it ->
                        ListItem(headlineContent = { Text(it.url, color = MaterialTheme.colorScheme.primary) },
                            supportingContent = { Text(galleryDate(it.createdAt)) },
                            modifier = Modifier.clickable { open(it.msgId, it.url) })
                        // Same last-row check as the other tabs, here keyed on the links list's
                        // size.
                        if (i == state.links.lastIndex) atEnd(state.links.size)
                    }
                }
            }
        }
    }
}

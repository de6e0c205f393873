/*
 * The local call log (CallHistoryRepository), newest first: peer, audio or video, incoming or
 * outgoing, when, how long and how it ended; the top bar clears it.
 */
package com.selvevik.android.ui.screen

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.CallMade
import androidx.compose.material.icons.automirrored.filled.CallReceived
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.selvevik.android.data.CallHistoryRepository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CallHistoryScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    var entries by remember { mutableStateOf(CallHistoryRepository.all(context).sortedByDescending { it.ts }) }
    val format = remember { SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()) }
    Scaffold(topBar = {
        TopAppBar(
            title = { Text("Call history") },
            navigationIcon = {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
            },
            actions = { TextButton(onClick = { CallHistoryRepository.clear(context); entries = emptyList() }) { Text("Clear") } },
        )
    }) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding)) {
            if (entries.isEmpty()) item { Text("No calls", Modifier.padding(16.dp)) }
            items(entries) { e ->
                val incoming = e.direction == "in"
                ListItem(
                    headlineContent = { Text(e.peerName) },
                    supportingContent = {
                        Text("${if (e.type == "video") "Video" else "Audio"} · ${format.format(Date(e.ts))} · " +
                            "%d:%02d · ${e.status}".format(e.durationSec / 60, e.durationSec % 60))
                    },
                    leadingContent = {
                        Icon(
                            if (incoming) Icons.AutoMirrored.Filled.CallReceived else Icons.AutoMirrored.Filled.CallMade,
                            contentDescription = if (incoming) "Incoming" else "Outgoing",
                            tint = if (e.status == "missed") MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                        )
                    },
                )
            }
        }
    }
}

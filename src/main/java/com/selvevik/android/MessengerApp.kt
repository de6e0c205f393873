/*
 * The app's root composable, drawn by MainActivity: MessengerTheme around AppNavigation, with the
 * in-app browser laid over everything while InAppBrowserState.url is set. Its close button (or
 * Back) clears the url, which removes the browser again.
 */
package com.selvevik.android

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.selvevik.android.navigation.AppNavigation
import com.selvevik.android.ui.component.InAppBrowserState
import com.selvevik.android.ui.theme.MessengerTheme

@Composable
fun MessengerApp() {
    MessengerTheme {
        Box(Modifier.fillMaxSize()) {
            AppNavigation()
            InAppBrowserState.url.value?.let { InAppBrowser(it) }
        }
    }
}

/** A WebView showing [url] under a bar with the address and a close button. */
@Composable
private fun InAppBrowser(url: String) {
    BackHandler { InAppBrowserState.close() }
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surface).systemBarsPadding()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { InAppBrowserState.close() }) {
                Icon(Icons.Default.Close, contentDescription = "Close")
            }
            Text(url, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(end = 12.dp))
        }
        AndroidView(
            factory = { WebView(it).apply { webViewClient = WebViewClient(); settings.javaScriptEnabled = true } },
            update = { if (it.url != url) it.loadUrl(url) },
            modifier = Modifier.fillMaxSize(),
        )
    }
}

/*
 * Turns one fixed url into a no-argument click action that asks the UriHandler to open it.
 */
package com.selvevik.android.ui.screen

import androidx.compose.ui.platform.UriHandler

@Suppress("FunctionName")
internal class OpenUriAction(private val uriHandler: UriHandler, private val url: String) :
    Function0<Unit> {
    override operator fun invoke() {
        uriHandler.openUri(url)
    }
}

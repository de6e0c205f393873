/*
 * Holds one shared, observable browser address; open sets it, close clears it, and composables
 * reading url recompose on each change.
 */
package com.selvevik.android.ui.component

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf

/**
 * Process-wide state for the in-app browser.
 * [url] holds the address to show, or null when the browser is closed.
 */
object InAppBrowserState {
    private val _url = mutableStateOf<String?>(null)
    val url: State<String?> = _url

    fun open(url: String) { _url.value = url }
    fun close() { _url.value = null }
}

/*
 * Shows a text button whose click sets the shared forwardingMsg state to null, with its label
 * content supplied by dismissButtonLabel.
 */
package com.selvevik.android.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.selvevik.shared.model.Message

class ForwardDismissButton(private val forwardingMsg: MutableState<Message?>) {
    @Composable
    fun Content() {
        TextButton(onClick = { forwardingMsg.value = null }, content = dismissButtonLabel())
    }
}

/** The label of the forward dialog's dismiss button. */
fun dismissButtonLabel(): @Composable RowScope.() -> Unit = { Text("Cancel") }

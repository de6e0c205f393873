/*
 * Shows an attachment dropdown whose picker items open the system content picker with a MIME
 * filter, while the last two items hand control to caller callbacks. A chosen Uri goes through the
 * shared launcher callback to onFilePicked, and then the menu is dismissed; a cancelled pick
 * returns null and changes nothing.
 */
package com.selvevik.android.ui.component

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Poll
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Holds no visibility state, so the caller must clear expanded inside onDismiss; the omitted
 * callbacks default to no-ops, yet their items still dismiss.
 */
@Composable
fun MediaPickerMenu(
    expanded: Boolean,
    onDismiss: () -> Unit,
    onFilePicked: (Uri) -> Unit,
    onPollCreate: () -> Unit = {},
    onVideoCircle: () -> Unit = {},
) {
    // One launcher serves photos, videos and files; the MIME filter is chosen per menu item
    val galleryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { onFilePicked(it); onDismiss() }
    }

    DropdownMenu(expanded = expanded, onDismissRequest = onDismiss) {
        // Launching only opens the picker, so the menu stays expanded until a non-null Uri comes
        // back.
        DropdownMenuItem(text = { Text("Галерея (фото)") }, leadingIcon = { Icon(Icons.Default.Image, null) },
            onClick = { galleryLauncher.launch("image/*") })
        DropdownMenuItem(text = { Text("Видео") }, leadingIcon = { Icon(Icons.Default.VideoLibrary, null) },
            onClick = { galleryLauncher.launch("video/*") })
        DropdownMenuItem(text = { Text("Файл") }, leadingIcon = { Icon(Icons.Default.AttachFile, null) },
            onClick = { galleryLauncher.launch("*/*") })
        // Unlike the picker items, this dismisses at once, right after the callback.
        DropdownMenuItem(text = { Text("Видео-кружок (до 5 мин)") }, leadingIcon = { Icon(Icons.Default.Videocam, null) },
            onClick = { onVideoCircle(); onDismiss() })
        // The divider sets poll creation apart from the media items.
        HorizontalDivider()
        DropdownMenuItem(text = { Text("Создать опрос") }, leadingIcon = { Icon(Icons.Default.Poll, null) },
            onClick = { onPollCreate(); onDismiss() })
    }
}

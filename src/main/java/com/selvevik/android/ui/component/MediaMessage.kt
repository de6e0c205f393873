/*
 * Shows the file of a media message from the server's file address
 * ({baseUrl}/api/files/{msgId}?token=…): an image inline through coil, any other file (voice,
 * video, document) as a row with its name. A tap opens the address in the in-app browser.
 */
package com.selvevik.android.ui.component

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.selvevik.shared.model.Message

/** The address the server serves an uploaded file at. */
fun fileUrl(baseUrl: String, token: String?, msgId: Long) = "$baseUrl/api/files/$msgId?token=$token"

@Composable
fun MediaMessage(msg: Message, baseUrl: String, token: String, isOwn: Boolean) {
    val url = fileUrl(baseUrl, token, msg.msgIdForFile ?: msg.id)
    val name = msg.fileName ?: "file"
    val open = Modifier.clickable { InAppBrowserState.open(url) }
    if (msg.fileType?.startsWith("image/") == true) {
        AsyncImage(
            model = url,
            contentDescription = name,
            contentScale = ContentScale.Crop,
            modifier = Modifier.size(220.dp).clip(RoundedCornerShape(8.dp)).then(open),
        )
    } else {
        val tint = if (isOwn) Color.White else MaterialTheme.colorScheme.primary
        Row(open, verticalAlignment = Alignment.CenterVertically) {
            val icon = when {
                msg.hasAudio -> Icons.Default.Mic
                msg.hasVideo -> Icons.Default.Videocam
                else -> Icons.Default.AttachFile
            }
            Icon(icon, contentDescription = null, tint = tint)
            Spacer(Modifier.width(6.dp))
            Text(name, color = tint, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

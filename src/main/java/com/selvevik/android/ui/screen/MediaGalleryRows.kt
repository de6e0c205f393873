/*
 * The gallery's rows for the item at [index] of [items]: MediaGalleryTile is a square
 * media tile (the image thumbnail, or a play sign over a video), MediaGalleryFileRow a file
 * row with its name and details. [selected] highlights the item; [enabled] lets a tap open it.
 */
package com.selvevik.android.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.selvevik.shared.model.MediaItem
import org.koin.compose.koinInject

/**
 * Padding of 1dp leaves thin gaps between grid cells, and the aspect ratio keeps every tile
 * square.
 */
@Composable
fun MediaGalleryTile(
    items: List<MediaItem>, title: String, subtitle: String, selected: Boolean, enabled: Boolean,
    onClick: () -> Unit, index: Int,
) {
    // The caller passes the index it got from itemsIndexed over this same list, so it is in range.
    val item = items[index]
    // An unselected tile gets a 0dp transparent border, so selecting a tile adds a frame without
    // changing its size.
    Box(
        Modifier.padding(1.dp).aspectRatio(1f).background(MaterialTheme.colorScheme.surfaceVariant)
            .border(if (selected) 2.dp else 0.dp, if (selected) MaterialTheme.colorScheme.primary else Color.Transparent)
            .clickable(enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The image address comes from the injected ApiConfig; the description joins title and
        // subtitle with a comma.
        AsyncImage(fileUrl(koinInject(), item.msgId), "$title, $subtitle", contentScale = ContentScale.Crop)
        // Any type not starting with "image/", such as "video/mp4", gets a play sign over the
        // thumbnail; "image/png" gets none.
        if (!item.fileType.startsWith("image/")) Icon(Icons.Default.PlayArrow, contentDescription = null)
    }
}

@Composable
fun MediaGalleryFileRow(
    items: List<MediaItem>, title: String, subtitle: String, selected: Boolean, enabled: Boolean,
    onClick: () -> Unit, index: Int,
) {
    // Selection is shown by the container colour instead of a border; the item itself is never
    // read here.
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = { Text(subtitle) },
        leadingContent = { Icon(Icons.AutoMirrored.Filled.InsertDriveFile, contentDescription = null) },
        colors = ListItemDefaults.colors(
            containerColor = if (selected) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surface,
        ),
        modifier = Modifier.clickable(enabled, onClick = onClick),
    )
    // Dividers go only between rows: with three items, lastIndex is 2, so rows 0 and 1 get one and
    // the last row does not.
    if (index < items.lastIndex) HorizontalDivider()
}

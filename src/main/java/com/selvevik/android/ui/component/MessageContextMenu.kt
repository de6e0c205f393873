/*
 * Shows the long-press menu for one message: a row of seven reaction emojis, a divider, then the
 * action items. Every choice calls its own callback and then onDismiss, so the caller owns the
 * expanded flag and must clear it in onDismiss for the menu to close. Edit and delete appear only
 * for the user's own messages.
 */
package com.selvevik.android.ui.component

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Forward
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvevik.android.ui.theme.BgPrimary

// Emoji picker comes first at top, then menu items below
private val REACTION_EMOJIS = listOf("👍", "❤️", "😂", "😮", "😢", "🔥", "👎")

/**
 * The menu keeps no state of its own; visibility follows expanded on each recomposition. Because
 * onPin and onTranslate default to no-ops, their items still render and still close the menu when
 * the caller passes nothing.
 */
@Composable
fun MessageContextMenu(
    expanded: Boolean,
    onDismiss: () -> Unit,
    isOwn: Boolean,
    isGroup: Boolean = false,
    onReact: (String) -> Unit,
    onReply: () -> Unit,
    onForward: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onPin: () -> Unit = {},
    onTranslate: () -> Unit = {},
) {
    // onDismissRequest covers taps outside the menu and the back press; the same onDismiss is also
    // called after every item click.
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismiss,
        // Anchor relative to the message bubble (no offset)
        offset = DpOffset(0.dp, 0.dp),
        shape = RoundedCornerShape(8.dp),
        containerColor = BgPrimary,
        shadowElevation = 4.dp,
    ) {
        // ── Emoji row at top ─────────────────────────────────────────────────
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each emoji sends its own string to onReact, so tapping the third one sends "😂".
            // onReact runs before onDismiss, so the reaction is reported even though the menu
            // closes on the same click.
            REACTION_EMOJIS.forEach { emoji ->
                Text(
                    text = emoji,
                    modifier = Modifier
                        .clickable { onReact(emoji); onDismiss() }
                        .padding(horizontal = 4.dp, vertical = 2.dp),
                    fontSize = 22.sp,
                )
            }
        }

        HorizontalDivider()

        // ── Action items ────────────────────────────────────────────────────
        DropdownMenuItem(
            text = { Text("Reply") },
            leadingIcon = { Icon(Icons.AutoMirrored.Filled.Reply, contentDescription = null) },
            onClick = { onReply(); onDismiss() },
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
        )
        DropdownMenuItem(
            text = { Text("Forward") },
            leadingIcon = { Icon(Icons.AutoMirrored.Filled.Forward, contentDescription = null) },
            onClick = { onForward(); onDismiss() },
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
        )
        // Pin and translate are shown for every message, whatever isOwn says.
        DropdownMenuItem(
            text = { Text("Pin") },
            leadingIcon = { Icon(Icons.Default.PushPin, contentDescription = null) },
            onClick = { onPin(); onDismiss() },
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
        )
        DropdownMenuItem(
            text = { Text("Translate") },
            leadingIcon = { Icon(Icons.Default.Translate, contentDescription = null) },
            onClick = { onTranslate(); onDismiss() },
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
        )
        // When isOwn is false, the menu ends after the translate item.
        if (isOwn) {
            DropdownMenuItem(
                text = { Text("Edit") },
                leadingIcon = { Icon(Icons.Default.Edit, contentDescription = null) },
                onClick = { onEdit(); onDismiss() },
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
            )
            // Only this item overrides its colors, giving its text the theme's error color; the
            // other items use the default item colors.
            DropdownMenuItem(
                text = { Text("Delete") },
                leadingIcon = { Icon(Icons.Default.Delete, contentDescription = null) },
                onClick = { onDelete(); onDismiss() },
                colors = MenuDefaults.itemColors(
                    textColor = MaterialTheme.colorScheme.error,
                ),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
            )
        }
    }
}

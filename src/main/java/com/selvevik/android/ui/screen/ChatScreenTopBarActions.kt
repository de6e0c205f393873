/*
 * Draws the trailing action buttons of a chat top bar inside a row. Non-group chats get two call
 * buttons that pass "audio" or "video" to onCall, and every chat gets an overflow button that
 * opens a dropdown. The class never reads the caller's MutableState holders. It hands them, with
 * its own remembered menu flag, to MoreMenuContent, so any writes made there reach the caller.
 * Content is an extension on RowScope declared inside the class, so it is called from a Row with
 * the instance in scope, for example with(actions) { Content() }. Each button remembers its own
 * interaction source, which drives a press scale applied through graphicsLayer.
 */
package com.selvevik.android.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

import com.selvevik.android.ui.component.rememberPressScale
import com.selvevik.android.ui.theme.BgSecondary
import com.selvevik.android.ui.theme.DarkBgSecondary
import com.selvevik.android.ui.theme.DarkTextSecondary
import com.selvevik.android.ui.theme.TextSecondary
import com.selvevik.shared.model.Message

class ChatScreenTopBarActions internal constructor(
    private val isDark: Boolean,
    private val isGroup: Boolean,
    private val onCall: (String) -> Unit,
    private val onGallery: () -> Unit,
    private val onGroupInfo: () -> Unit,
    private val showSearch: MutableState<Boolean>,
    private val searchQuery: MutableState<String>,
    private val searchResults: MutableState<List<Message>>,
    private val searchPerformed: MutableState<Boolean>,
    private val showProfileSheet: MutableState<Boolean>,
) {
    @Composable
    fun RowScope.Content() {
        // Both colours are chosen once per composition from isDark and are shared by every button
        // below.
        val iconBg = if (isDark) DarkBgSecondary else BgSecondary
        val iconTint = if (isDark) DarkTextSecondary else TextSecondary
        // Padding comes before size, so each button takes 40dp of width, and the circular
        // background fills only the inner 36dp square.
        val iconMod = Modifier
            .padding(horizontal = 2.dp)
            .size(36.dp)
            .background(iconBg, CircleShape)

        // Group chats skip both call buttons and show only the overflow menu.
        if (!isGroup) {
            // Call button
            run {
                // The run block keeps each button's interactionSource and scale names apart, and
                // remember keeps the same source across recompositions at this call position.
                val interactionSource = remember { MutableInteractionSource() }
                // The returned scale is applied equally to both axes, so the icon shrinks or grows
                // uniformly.
                val scale = rememberPressScale(interactionSource)
                IconButton(
                    onClick = { onCall("audio") },
                    modifier = iconMod.graphicsLayer(scaleX = scale, scaleY = scale),
                    interactionSource = interactionSource,
                ) { CallIcon(iconTint) }
            }
            // Video call button
            run {
                // This follows the same pattern as the audio button, but onCall receives "video".
                val interactionSource = remember { MutableInteractionSource() }
                val scale = rememberPressScale(interactionSource)
                IconButton(
                    onClick = { onCall("video") },
                    modifier = iconMod.graphicsLayer(scaleX = scale, scaleY = scale),
                    interactionSource = interactionSource,
                ) { VideoIcon(iconTint) }
            }
        }

        // More menu
        val showMoreMenu = remember { mutableStateOf(false) }
        // The Box anchors the DropdownMenu to the overflow button, so the menu opens from the
        // button's top-start corner.
        Box(contentAlignment = Alignment.TopStart) {
            run {
                val interactionSource = remember { MutableInteractionSource() }
                val scale = rememberPressScale(interactionSource)
                IconButton(
                    onClick = { showMoreMenu.value = true },
                    modifier = iconMod.graphicsLayer(scaleX = scale, scaleY = scale),
                    interactionSource = interactionSource,
                ) { MoreIcon(iconTint) }
            }
            // The menu stays open while showMoreMenu is true, and dismissing it by an outside tap
            // or back press resets the flag to false.
            DropdownMenu(
                expanded = showMoreMenu.value,
                onDismissRequest = { showMoreMenu.value = false },
            ) {
                // The menu's own flag goes in together with the caller's search and profile state
                // holders, so changes made inside the menu reach both this menu and the caller.
                MoreMenuContent(
                    showGallery = onGallery,
                    isGroup = isGroup,
                    showGroupInfo = onGroupInfo,
                    showProfileSheet = showProfileSheet,
                    showMoreMenu = showMoreMenu,
                    showSearch = showSearch,
                    searchQuery = searchQuery,
                    searchResults = searchResults,
                    searchPerformed = searchPerformed,
                )
            }
        }
    }
}

@Composable
internal fun CallIcon(tint: Color) = Icon(Icons.Default.Call, contentDescription = "Audio call", tint = tint)

@Composable
internal fun VideoIcon(tint: Color) = Icon(Icons.Default.Videocam, contentDescription = "Video call", tint = tint)

@Composable
internal fun MoreIcon(tint: Color) = Icon(Icons.Default.MoreVert, contentDescription = "More", tint = tint)

/**
 * The overflow menu's items: the gallery, group info (groups) or the partner's profile (direct
 * chats), and search in the chat, which starts empty. Each item closes the menu first.
 */
@Composable
internal fun MoreMenuContent(
    showGallery: () -> Unit,
    isGroup: Boolean,
    showGroupInfo: () -> Unit,
    showProfileSheet: MutableState<Boolean>,
    showMoreMenu: MutableState<Boolean>,
    showSearch: MutableState<Boolean>,
    searchQuery: MutableState<String>,
    searchResults: MutableState<List<Message>>,
    searchPerformed: MutableState<Boolean>,
) {
    val item: @Composable (String, () -> Unit) -> Unit = { label, action ->
        DropdownMenuItem(text = { Text(label) }, onClick = { showMoreMenu.value = false; action() })
    }
    item("Gallery", showGallery)
    if (isGroup) item("Group info", showGroupInfo) else item("Profile") { showProfileSheet.value = true }
    item("Search") {
        searchQuery.value = ""
        searchResults.value = emptyList()
        searchPerformed.value = false
        showSearch.value = true
    }
}

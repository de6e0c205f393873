/*
 * Renders the top bar of a chat: an avatar, the chat name cut to one line, and below it a status
 * line showing typing, online or offline. The constructor takes fixed display values and two
 * Compose states. Content reads typingUsers, so a change in who is typing recomposes the header. A
 * tap writes showRenameDialog, which whoever holds that state observes.
 */
package com.selvevik.android.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvevik.android.ui.component.AvatarImage
import com.selvevik.android.ui.component.PulsingOnlineDot
import com.selvevik.android.ui.component.TypingDots
import com.selvevik.android.ui.theme.DarkTextMuted
import com.selvevik.android.ui.theme.Green500
import com.selvevik.android.ui.theme.TextMuted
import com.selvevik.shared.api.ApiConfig
import com.selvevik.shared.model.Chat

internal class ChatHeaderContent(
    private val isGroup: Boolean,
    private val showRenameDialog: MutableState<Boolean>,
    private val chatName: String,
    private val chat: Chat?,
    private val apiConfig: ApiConfig,
    private val isDark: Boolean,
    private val typingUsers: State<Set<Long>>
) {
        @Composable
        fun Content() {
            Row(
                modifier = Modifier.clickable {
                    // Only one-to-one chats react to a tap; in a group the click does nothing.
                    if (!isGroup) showRenameDialog.value = true
                },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Avatar im Header
                AvatarImage(
                    name = chatName,
                    userId = chat?.partnerId,
                    baseUrl = apiConfig.baseUrl,
                    size = 40.dp,
                )
                Spacer(Modifier.width(10.dp))
                Column(modifier = Modifier,
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start) {
                    Text(
                        text = chatName,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    // Status-Anzeige (tippt / online / offline)
                    val chatPartnerId = chat?.partnerId
                    val lastSeen = chat?.partnerLastSeen
                    // A partner counts as online if last seen under 120,000 ms (two minutes) ago,
                    // e.g. 90 s ago is online and 150 s ago is offline. The clock is read only
                    // during composition, so the label does not flip until something recomposes
                    // the header.
                    val isOnline = lastSeen != null && (System.currentTimeMillis() - lastSeen) < 120_000L
                    // Order matters: typing is checked first, so it shows even in groups. A null
                    // result, for a group or a missing partner, hides the whole status row.
                    val statusText = when {
                        typingUsers.value.isNotEmpty() -> "печатает..."
                        isGroup -> null
                        chatPartnerId == null -> null
                        isOnline -> "в сети"
                        else -> "не в сети"
                    }
                    val statusColor = when {
                        typingUsers.value.isNotEmpty() -> MaterialTheme.colorScheme.primary
                        // The colour is chosen by comparing against the online literal, so this
                        // string must stay identical to the one in the when above and the check at
                        // the dot.
                        statusText == "в сети" -> Green500
                        else -> if (isDark) DarkTextMuted else TextMuted
                    }
                    if (statusText != null) {
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                            // While typing, the label is drawn without the trailing dots of
                            // statusText, and animated TypingDots take their place. The ellipsis
                            // version only keeps statusText non-null.
                            if (typingUsers.value.isNotEmpty()) {
                                Text(text = "печатает", color = statusColor, fontSize = 12.sp)
                                TypingDots(statusColor, 5.dp)
                            } else {
                                // The pulsing green dot appears only next to the online label,
                                // never for offline.
                                if (statusText == "в сети") PulsingOnlineDot(Green500, 7.dp)
                                Text(text = statusText, color = statusColor, fontSize = 12.sp)
                            }
                        }
                    }
                }
            }
        }
}

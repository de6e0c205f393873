/*
 * Draws a small floating button with a down arrow that launches an animated scroll of the list to
 * its last item. The scope and list state are fields and also keys to remember, so the click
 * lambda is rebuilt only when one of them changes. The container color follows isDark and the icon
 * uses the theme's onSurface color.
 */
package com.selvevik.android.ui.screen

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.selvevik.android.ui.theme.HeaderBgDark
import com.selvevik.android.ui.theme.HeaderBgLight
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ChatScrollFabContent(
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val isDark: Boolean,
) {
    @Composable
    fun AnimatedVisibilityScope.Content() {
        SmallFloatingActionButton(
            onClick = remember(scope, listState) { { scrollToLastItem(scope, listState) } },
            containerColor = if (isDark) HeaderBgDark else HeaderBgLight,
            contentColor = MaterialTheme.colorScheme.onSurface,
            elevation = FloatingActionButtonDefaults.elevation(
                defaultElevation = 4.dp,
            ),
            content = { Icon(Icons.Default.KeyboardArrowDown, contentDescription = "Scroll down") },
        )
    }

    // Scrolls to the last item, if the list has any.
    private fun scrollToLastItem(scope: CoroutineScope, listState: LazyListState) {
        // The count is read at tap time: with 5 items it scrolls to index 4, while with 0 items
        // the index is -1, takeIf yields null and nothing scrolls.
        scope.launch { listState.layoutInfo.totalItemsCount.minus(1).takeIf { it >= 0 }?.let { listState.animateScrollToItem(it) } }
    }
}

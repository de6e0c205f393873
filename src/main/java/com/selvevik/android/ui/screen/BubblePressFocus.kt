package com.selvevik.android.ui.screen

/**
 * Position and key of a pressed bubble.
 */
internal data class BubblePressFocus(
    /** Y of the press point. */
    val pressY: Float,
    /** Key of the item that was pressed. */
    val itemKey: Any,
)

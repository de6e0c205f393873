/*
 * Defines the app's fixed light and dark palette as top-level Color constants, paired by a Dark
 * name prefix, plus two extension functions that derive lighter or darker shades from any color.
 * The theme builder reads these constants when it assembles its Material color schemes.
 */
package com.selvevik.android.ui.theme

import androidx.compose.ui.graphics.Color
import kotlin.ranges.coerceIn

val BgDeep = Color(0xFFF7F7F8)
val BgPrimary = Color(0xFFFFFFFF)
val BgSecondary = Color(0xFFF0F1F3)
val BgTertiary = Color(0xFFE4E6EA)

val DarkBgDeep = Color(0xFF0F1419)
val DarkBgPrimary = Color(0xFF1A2332)
val DarkBgSecondary = Color(0xFF151E2B)
val DarkBgTertiary = Color(0xFF233040)

val BgChat = Color(0xFFE8E0D4)
val DarkBgChat = Color(0xFF0B1018)

val TextPrimary = Color(0xFF1A1A1A)
val TextSecondary = Color(0xFF65676B)
val TextMuted = Color(0xFF8E8E93)
val DarkTextPrimary = Color(0xFFE7E9EA)
val DarkTextSecondary = Color(0xFF8899A6)
val DarkTextMuted = Color(0xFF5C6D7E)

val SentBubbleStart = Color(0xFF3B82F6)
val SentBubbleEnd = Color(0xFF60A5FA)
val SentBubbleLight = Color(0xFF3B82F6)
val SentBubbleDark = Color(0xFF2563EB)
val SentBubbleDarkEnd = Color(0xFF3B82F6)
val ReceivedBubbleLight = Color(0xFFFFFFFF)
val ReceivedBubbleDark = Color(0xFF1E2A3A)

val Blue500 = Color(0xFF3B82F6)
val Blue400 = Color(0xFF60A5FA)
val Blue600 = Color(0xFF2563EB)
val Green500 = Color(0xFF34C759)
val Red500 = Color(0xFFFF3B30)
val Amber500 = Color(0xFFFF9500)
val Cyan500 = Color(0xFF06B6D4)

val Pink500 = Color(0xFFEC4899)

val BorderLight = Color(0x14000000)
val BorderDark = Color(0x14FFFFFF)

val HeaderBgLight = Color(0xD1FFFFFF)
val HeaderBgDark = Color(0xD91A2332)

val White = Color(0xFFFFFFFF)

/**
 * Moves each RGB channel toward 1 by the fraction pct of its remaining distance and keeps alpha.
 * For example, red 0.2 with pct 0.5 becomes 0.2 + 0.8 × 0.5 = 0.6, and coerceIn clamps the result
 * if pct is outside 0..1.
 */
fun Color.lighten(pct: Float): Color = Color(
    red = (red + (1f - red) * pct).coerceIn(0f, 1f),
    green = (green + (1f - green) * pct).coerceIn(0f, 1f),
    blue = (blue + (1f - blue) * pct).coerceIn(0f, 1f),
    alpha = alpha
)

/**
 * Scales each RGB channel by 1 − pct and keeps alpha, so pct 0.5 turns 0.6 into 0.3. A pct above 1
 * would give a negative value, which is clamped to 0.
 */
fun Color.darken(pct: Float): Color = Color(
    red = (red * (1f - pct)).coerceIn(0f, 1f),
    green = (green * (1f - pct)).coerceIn(0f, 1f),
    blue = (blue * (1f - pct)).coerceIn(0f, 1f),
    alpha = alpha
)

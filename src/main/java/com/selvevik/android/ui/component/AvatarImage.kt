/*
 * Draws a circular user avatar with either a remote picture or a gradient disc showing initials,
 * plus extra decoration for online users. getAvatarGradient picks the gradient colour pair from
 * the name, so the same name always gets the same colours. AvatarImage tracks whether the remote
 * image has loaded in local state and shows the initials until it has. When online, two infinite
 * transitions drive a slow pulse of the avatar and a spinning ring around it, and a status dot is
 * added.
 */
package com.selvevik.android.ui.component

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import kotlin.math.abs

// Avatar gradient pairs, picked by the hash of the name
private val avatarGradients = listOf(
    Color(0xFF3B82F6) to Color(0xFF8B5CF6),
    Color(0xFFEC4899) to Color(0xFFF97316),
    Color(0xFF10B981) to Color(0xFF06B6D4),
    Color(0xFFF59E0B) to Color(0xFFEF4444),
    Color(0xFFA855F7) to Color(0xFF3B82F6),
    Color(0xFFFB7185) to Color(0xFFF43F5E),
    Color(0xFF06B6D4) to Color(0xFF3B82F6),
)

/**
 * Returns a gradient pair chosen by the name's hash, so a given name always maps to the same pair;
 * an empty name always gets the first pair.
 */
fun getAvatarGradient(name: String): Pair<Color, Color> {
    if (name.isEmpty()) return avatarGradients[0]
    // The remainder of a negative hash is negative, so abs brings it back into range: a hash of
    // -10 gives -10 % 7 = -3, which becomes index 3.
    val index = abs(name.hashCode() % avatarGradients.size)
    return avatarGradients[index]
}

@Composable
fun AvatarImage(
    name: String,
    userId: Long? = null,
    baseUrl: String = "",
    isOnline: Boolean = false,
    size: Dp = 52.dp,
    modifier: Modifier = Modifier,
) {
    // Stays false until the image request succeeds, and is set back to false on error, so the
    // initials show whenever no picture is displayed.
    var imageLoaded by remember { mutableStateOf(false) }
    val (gradStart, gradEnd) = getAvatarGradient(name)

    // When offline, the start and target are both 1, so the avatar keeps a constant scale of 1
    // even though the transition keeps running.
    val breathScale by rememberInfiniteTransition(label = "avatar-breath").animateFloat(
        initialValue = 1f,
        targetValue = if (isOnline) 1.04f else 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(2000, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "breath"
    )

    // Makes one full turn every 8 seconds at a constant speed, then restarts from 0 without any
    // visible jump.
    val ringRotation by rememberInfiniteTransition(label = "avatar-ring").animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(8000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "ring-rotation"
    )

    // Online avatars get 6dp of extra room, 3dp on each side, for the ring. For example, a 52dp
    // avatar sits in a 58dp box.
    Box(modifier = modifier.size(size + if (isOnline) 6.dp else 0.dp), contentAlignment = Alignment.Center) {
        // Rotating gradient ring for online users
        if (isOnline) {
            Canvas(modifier = Modifier.fillMaxSize().graphicsLayer(rotationZ = ringRotation)) {
                val greenGradient = Brush.sweepGradient(
                    colors = listOf(Color(0xFF22C55E), Color(0xFF06B6D4), Color(0xFF3B82F6), Color(0xFF22C55E))
                )
                // The radius is reduced by half the stroke width, so the stroke's outer edge
                // exactly meets the canvas edge. In a 58dp box, the radius is 27.75dp and the
                // stroke spans 26.5dp to 29dp.
                drawCircle(
                    brush = greenGradient,
                    radius = (this.size.minDimension - 2.5.dp.toPx()) / 2f,
                    style = Stroke(width = 2.5.dp.toPx())
                )
            }
        }

        // Avatar circle (with breathing animation)
        Box(
            modifier = Modifier
                .size(size)
                .graphicsLayer(
                    scaleX = breathScale,
                    scaleY = breathScale
                ),
            contentAlignment = Alignment.TopStart
        ) {
            // Gradient background with initials until the image has loaded
            if (!imageLoaded) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(CircleShape)
                        .background(
                            Brush.linearGradient(listOf(gradStart, gradEnd))
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // Shows the first two characters of the name in upper case, so "anna" becomes
                    // "AN"; an empty name shows no text.
                    Text(
                        text = name.take(2).uppercase(),
                        color = Color.White,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.W600
                    )
                }
            }

            // Without a user id or a base URL, no request is made, so imageLoaded stays false and
            // the initials remain.
            if (userId != null && baseUrl.isNotEmpty()) {
                // Placed after the initials box so it draws on top of it, and clipped to the same
                // circle.
                AsyncImage(
                    model = "$baseUrl/api/avatar/$userId",
                    contentDescription = name,
                    modifier = Modifier.fillMaxSize().clip(CircleShape),
                    onSuccess = { imageLoaded = true },
                    onError = { imageLoaded = false },
                    contentScale = ContentScale.Crop
                )
            }

            // Green dot in bottom-right
            if (isOnline) {
                // A 14dp white disc holding a 10dp green disc, which leaves a 2dp white border. It
                // sits inside the scaled box, so it pulses along with the avatar.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .size(14.dp)
                        .clip(CircleShape)
                        .background(Color.White),
                    contentAlignment = Alignment.Center
                ) {
                    Box(
                        modifier = Modifier
                            .size(10.dp)
                            .clip(CircleShape)
                            .background(Color(0xFF22C55E))
                    )
                }
            }
        }

    }
}

/*
 * Draws the player overlay: a translucent black scrim over the whole video, a back bubble in the
 * top-start corner, and a centred row of rewind, play/pause and forward controls. It keeps no
 * state of its own. It reads isPlaying to choose the icon and label, and each button only calls
 * its callback.
 */
package com.obbetra.hisnkids.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.obbetra.hisnkids.ui.theme.KidsPalette

/**
 * Overlay over the video: back in the corner, then −10 s, play/pause and +10 s in the middle.
 * [onSeekBy] gets the step in milliseconds (negative to go back).
 */
@Composable
fun KidsPlayerControls(
    isPlaying: Boolean,
    onPlayPause: () -> Unit,
    onSeekBy: (Long) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The 25% black scrim keeps the white icons readable over bright frames.
    Box(modifier = modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.25f))) {
        // TopStart follows layout direction, so in a right-to-left layout the back button sits at
        // the top right.
        BubbleButton(
            color = KidsPalette.Sun,
            onClick = onBack,
            modifier = Modifier.align(Alignment.TopStart).padding(10.dp),
            content = backIcon
        )
        Row(
            modifier = Modifier.align(Alignment.Center),
            horizontalArrangement = Arrangement.spacedBy(24.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // No clamping is done here; onSeekBy receives the raw −10 000 or +10 000 ms.
            IconButton(onClick = { onSeekBy(-10_000L) }, content = replay10Icon)
            // The play button is larger and coloured. Its content description switches with
            // isPlaying for screen readers.
            BubbleButton(color = KidsPalette.Coral, onClick = onPlayPause, modifier = Modifier.size(56.dp)) {
                Icon(
                    imageVector = if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    contentDescription = if (isPlaying) "إيقاف مؤقت" else "تشغيل",
                    modifier = Modifier.size(34.dp),
                    tint = Color.White
                )
            }
            IconButton(onClick = { onSeekBy(10_000L) }, content = forward10Icon)
        }
    }
}

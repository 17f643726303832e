/*
 * Draws a child's avatar as a coloured circle with its icon centred inside, looking the id up
 * through AvatarHelper.
 */
package com.obbetra.hisnkids.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun ChildAvatarView(
    avatarId: String,
    modifier: Modifier = Modifier,
    size: Dp = 48.dp
) {
    // Unrecognised ids fall back to the first catalogue avatar, so any id still yields something
    // to draw.
    val avatar = AvatarHelper.getAvatar(avatarId)
    // The size is set before clipping and the background, so the circle is cut to exactly that
    // size.
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(avatar.backgroundColor),
        contentAlignment = Alignment.Center
    ) {
        // The icon takes 60% of the circle, so at the default 48.dp it is 28.8.dp wide, leaving
        // 9.6.dp on each side.
        Icon(
            imageVector = avatar.icon,
            contentDescription = avatar.nameArabic,
            modifier = Modifier.size(size * 0.6f),
            tint = avatar.iconColor
        )
    }
}

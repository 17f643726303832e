/*
 * Describes one selectable avatar: a stable id, an Arabic label, an icon and colours, with the
 * icon tinted white unless another colour is given.
 */
package com.obbetra.hisnkids.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class AvatarDescriptor(
    val id: String,
    val nameArabic: String,
    val icon: ImageVector,
    val backgroundColor: Color,
    val iconColor: Color = Color.White
)

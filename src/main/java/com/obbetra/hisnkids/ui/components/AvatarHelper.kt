/*
 * Holds the fixed catalogue of avatars and resolves a stored avatar id to the descriptor to draw.
 */
package com.obbetra.hisnkids.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoStories
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.Face3
import androidx.compose.material.icons.filled.NightsStay
import androidx.compose.material.icons.filled.Pets
import androidx.compose.material.icons.filled.RocketLaunch
import androidx.compose.material.icons.filled.Star
import androidx.compose.ui.graphics.Color

object AvatarHelper {

    /**
     * Order matters because the first entry is the fallback in getAvatar, and ids must stay unique
     * since lookup takes the first match; lion and cat share the Pets icon and differ only by
     * label and colour.
     */
    val ALL_AVATARS = listOf(
        AvatarDescriptor("child_boy",   "طفل",    Icons.Filled.Face,       Color(0xFF2196F3)),
        AvatarDescriptor("child_girl",  "طفلة",   Icons.Filled.Face3,      Color(0xFFE91E63)),
        AvatarDescriptor("star",        "نجمة",   Icons.Filled.Star,       Color(0xFFFFB300)),
        AvatarDescriptor("moon",        "قمر",    Icons.Filled.NightsStay, Color(0xFF5C6BC0)),
        AvatarDescriptor("lion",        "أسد",    Icons.Filled.Pets,       Color(0xFFFF7043)),
        AvatarDescriptor("cat",         "قطة",    Icons.Filled.Pets,       Color(0xFF26A69A)),
        AvatarDescriptor("rocket",      "صاروخ",  Icons.Filled.RocketLaunch, Color(0xFFAB47BC)),
        AvatarDescriptor("book",        "كتاب",   Icons.Filled.AutoStories, Color(0xFF43A047)),
    )

    /**
     * Unknown ids do not fail: getAvatar("dragon") finds no match and returns the child_boy entry;
     * the list must stay non-empty or first() throws.
     */
    fun getAvatar(id: String): AvatarDescriptor =
        ALL_AVATARS.firstOrNull { it.id == id } ?: ALL_AVATARS.first()
}

/*
 * Supplies a white 24 dp cloud-download icon with an Arabic description for an offline-library
 * badge.
 */
package com.obbetra.hisnkids.ui.components

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * The BoxScope receiver is unused in the body, but it lets callers hand this lambda directly to a
 * Box content block.
 */
internal val offlineLibraryBadgeIcon: @Composable BoxScope.() -> Unit = {
    androidx.compose.material3.Icon(
        imageVector = Icons.Filled.CloudDownload,
        contentDescription = "مكتبتي بدون إنترنت",
        modifier = Modifier.size(24.dp),
        tint = Color.White,
    )
}

/*
 * Holds fixed text slots for a dialog asking which child is watching now. The close label takes a
 * RowScope receiver so it fits button content.
 */
package com.obbetra.hisnkids.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// Empty content slot
internal val switchChildEmptyContent: @Composable () -> Unit = { }

/**
 * The title style comes from the current MaterialTheme's titleLarge, made bold.
 */
internal val switchChildTitle: @Composable () -> Unit = {
    androidx.compose.material3.Text(
        "من يشاهد الآن؟ 👦👧",
        fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
        style = androidx.compose.material3.MaterialTheme.typography.titleLarge,
    )
}

internal val switchChildCloseLabel: @Composable RowScope.() -> Unit = { androidx.compose.material3.Text("إغلاق") }

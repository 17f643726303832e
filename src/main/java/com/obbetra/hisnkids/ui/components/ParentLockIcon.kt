/*
 * Provides a small lock icon marking parent-only controls, usable in any composable slot that
 * takes no receiver.
 */
package com.obbetra.hisnkids.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * This icon is 22 dp with a fixed opaque tint, smaller than the player control icons.
 */
internal val parentLockIcon: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            imageVector = Icons.Filled.Lock,
            contentDescription = "ولي الأمر",
            modifier = Modifier.size(22.dp),
            tint = Color(0xFF5B4B7A)
        )
    }
